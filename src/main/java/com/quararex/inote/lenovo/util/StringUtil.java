package com.quararex.inote.lenovo.util;

import android.content.Context;
import android.text.format.Formatter;

import java.security.MessageDigest;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

import org.jsoup.Jsoup;
import org.jsoup.safety.Cleaner;
import org.jsoup.safety.Whitelist;

public class StringUtil {
	private static final String BR = "&n;";

	/**
	 * 截取多少个字符，超出部分用replace代替
	 * 
	 * @param str
	 * @param length
	 * @param replace
	 * @return
	 */
	public static String left(final String str, final int length,
			final String replace) {
		String result = str;
		// Only longer strings are cut: the first length characters are kept and replace is
		// appended, so the result can be longer than length; a null str throws.
		if (result.length() > length) {
			result = result.substring(0, length);
			result = result + replace;
		}
		return result;
	}

	public static boolean hasText(String string) {
		return string != null && string.trim().length() > 0;
	}

	public static String getDataFormatFileName(String name) {
		// A new formatter on each call keeps this free of shared SimpleDateFormat state across
		// threads.
		SimpleDateFormat f = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
		String format = f.format(new Date());
		return name + format;
	}

	public static String getNoteDateFormatString(String time) {

		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");

		// The date at the start of the time string ("yyyy-MM-dd HH:mm:ss") is parsed, then formatted.
		String formate = f.format(f.parse(time, new ParsePosition(0)));

		return formate;
	}

	/**
	 * 判断是否为HtmlText
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isRichText(String context) {
		// An empty whitelist allows no tags, so any markup at all makes the text count as rich.
		// Cleaner.isValid checks the tags alone; Jsoup.isValid also fails on a bare "<" in plain text.
		return !new Cleaner(new Whitelist()).isValid(Jsoup.parseBodyFragment(context));
	}

	

	/**
	 * 去除html标签
	 * 
	 * @param context
	 * @param breakLine
	 *            是否使用换行符替代p和br标签
	 * @return
	 */
	public static String removeHtmlTag(String context, boolean breakLine) {
		if (context == null) {
			return "";
		}
		String content = context;
		if (breakLine) {
			// Order matters: paragraphs holding only line breaks or &nbsp; become one BR marker
			// before the generic p and br rules strip their tags.
			content = content.replaceAll(
					"<p[^>]*>\\s*?((\\r\\n)|<br\\s*\\/?>|(&nbsp;)+)+\\s*?<\\/p>",
					BR);
			content = content.replaceAll("<p[^>]*>\\s*?(&nbsp;)+\\s*?<\\/p>",
					BR);
			content = content.replaceAll("<p[^>]*>(\r\n)*", "");
			content = content.replaceAll("<br\\s*\\/?>", BR);
			content = content.replaceAll("<\\/p>", BR);
		}
		try {
			// Jsoup's text() folds whitespace, including newlines, so only the BR markers
			// added above survive as line breaks.
			content = Jsoup.parse(content).text();
			if (breakLine) {
				content = content.replaceAll(BR, "\n");
			}
		} catch (Exception e) {
			e.printStackTrace();
			content = "";
		}
		return content;
	}
	
	public static String getExtName(String s, char split){  
	    String ext="";  
	    // Splits at the first split char, not the last; a leading split char or a missing one
	    // gives a single space.
	    int i = s.indexOf(split);   
	    int leg = s.length();
	    if(i>0){
	    	
	    	if((i+1)==leg){
	    		ext=" ";
	    	}
	    	else{
	    		// The result keeps the split char, e.g. "a.tar.gz" with '.' gives ".tar.gz".
	    		ext = s.substring(i, s.length());
	    	}
	    }else{
	    	ext=" ";
	    }  
	    return ext;  
	}  
	
	 public static String md5(String s) {
	        try {
	        	
	            MessageDigest digest = MessageDigest.getInstance("MD5");
	            // getBytes() uses the platform default charset, so non-ASCII input can hash
	            // differently on other devices.
	            digest.update(s.getBytes());
	            byte messageDigest[] = digest.digest();
	            // Create Hex String
	            StringBuilder hexString = new StringBuilder();
	            for (int i=0; i<messageDigest.length; i++) {
	            	// Masking with 0xFF stops negative bytes from sign-extending, and the loop
	            	// pads to two hex digits, giving 32 characters for MD5.
	            	String h = Integer.toHexString(0xFF & messageDigest[i]);
	            	while(h.length() < 2)
	            		h = "0" + h;
	            	hexString.append(h);
	            }
	            return hexString.toString();
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	        return "";
	    }
 	public static String join(Collection<?> s, String delimiter) {
         StringBuilder builder = new StringBuilder();
         Iterator<?> iter = s.iterator();
         while (iter.hasNext()) {
             builder.append(iter.next());
             // Breaking here puts the delimiter only between items; an empty collection gives "".
             if (!iter.hasNext()) {
                 break;
             }
             builder.append(delimiter);
         }
         return builder.toString();
 	}
    public  static boolean isEmpty(String str) 
    { if (str == null || "".equals(str)) 
    	return  true; 
    else 
    	return false;
    } 
    
    public static String formatSize(Context context,long size){

 	   // The unit text and locale come from the given context.
 	   return	Formatter.formatFileSize(context,size);
    }

}
