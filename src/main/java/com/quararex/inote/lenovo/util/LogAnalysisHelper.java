/*
 * Keeps an append-only action log in a file named log under the .maikulog/ external directory and
 * hands it back as one JSON-like array. Callers append one object per line without a trailing
 * comma. getAllLogItems joins the lines with commas and wraps them in brackets, and deleteLogFile
 * starts the log over.
 */
package com.quararex.inote.lenovo.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LogAnalysisHelper {
    
    /**
     * Creates the directory and the file when they are absent, so every caller reads or appends to
     * the same file.
     */
    private static File getLogFile() throws IOException{
        IOUtil.buildLocalDir(".maikulog/");
        File file = new File(IOUtil.getExternalFile(".maikulog/"), "log");
        return IOUtil.createFile(file);
    }

    /**
     * 
     * @param logItem json格式的字符串，注意后面的逗号不要添加，获取全部的log的时候会自动在尾部加上
     */
    public static void addLogItem(String logItem) throws IOException {
        FileWriter fw = null;
        try {
            File file = getLogFile();
            // The second argument opens the file in append mode, so earlier items are kept.
            fw = new FileWriter(file, true);
            BufferedWriter bw = new BufferedWriter(fw);
            bw.append(logItem);
            bw.flush();
        } catch (Exception e) {
        } finally {
            if (null != fw) {
                fw.close();
            }
        }
    }
    
    public static void addActionLogItem(String action) {
        try {
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
            String time = df.format(new Date());
            String data = "";
            // Each item ends with a newline so getAllLogItems sees exactly one item per line; Data
            // is always written empty here.
            String item = String.format("{Type:\"Action\", Date:\"%s\", Action:\"%s\", Data:\"%s\"}\n", time, action, data);
            addLogItem(item);
        } catch (Exception ex) {

        }
    }

    public static String getAllLogItems() throws IOException {
        InputStream is = null;
        StringBuilder sb = new StringBuilder();
        InputStreamReader inputreader;
        try {
            File file = getLogFile();
            if (null == file) {
                return "";
            }
            is = new FileInputStream(file);
            inputreader = new InputStreamReader(is, "UTF-8");
            BufferedReader buffreader = new BufferedReader(inputreader);
            String line;
            // Example: lines {A} and {B} become "{A},{B}," and then "[{A},{B}]"; a blank line
            // would add an empty element.
            while ((line = buffreader.readLine()) != null) {
                sb.append(line).append(",");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != is) {
                is.close();
            }
        }
        String result = sb.toString();

        // An empty file yields an empty string rather than "[]".
        if (result.length() == 0) {
            result = "";
        } else if (result.endsWith(",")) {
            result = "[" + result.substring(0, result.length() - 1) + "]";
        }
        
        return result;
    }
    
    public static void deleteLogFile() {
        File file = new File(IOUtil.getExternalFile(".maikulog/"), "log");
        if (file != null && file.exists()) 
            file.delete();
    }
}
