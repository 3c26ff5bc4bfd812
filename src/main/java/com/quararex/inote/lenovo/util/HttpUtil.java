/*
 * Sends HTTP requests to the app's server, adding the user token from Inote under the auth header.
 * GET, DELETE and JSON POST go through HttpManager.executeRequest and return its response text. An
 * optional version becomes a quoted If-Match header. uploadFile instead writes a
 * multipart/form-data body by hand over HttpURLConnection and returns the raw response stream.
 */
package com.quararex.inote.lenovo.util;

import com.quararex.inote.lenovo.Inote;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class HttpUtil {

	private final static String CONTENT_TYPE = "application/json";
	public final static String CUSTOM_OLD_HEAD_NAME =  "auth";
	
	public static String get(String url) throws Exception
	{
		return getWithHeader(url, null);
	}
	
	public static String getWithHeader(String url, Map<String, String> header) throws Exception
	{		
		HttpGet httpRequest = new HttpGet(url);
		httpRequest.setHeader("Cache-Control", "no-cache");
		httpRequest.setHeader(CUSTOM_OLD_HEAD_NAME,Inote.getUserToken());
		if (header != null)
		{
			for (String key : header.keySet())
			{
				// Caller headers are set after the defaults, and setHeader replaces, so a caller
				// entry named auth or Cache-Control overrides the default value.
				httpRequest.setHeader(key, header.get(key));
			}
		}
		
		String result = null; 
		// A SocketException triggers one retry with the same request object; if the retry fails or
		// an Error is thrown, null is returned. Other exceptions propagate to the caller.
		try{
			result=HttpManager.executeRequest(httpRequest);
		}catch (SocketException ex) {
			// retry once on socket failure
			try {
				result=HttpManager.executeRequest(httpRequest);
			} catch (Exception exx) {
			}
			
		} catch (Error er) { }
		return result;
	}
	
	public static String delete(String url, String version) throws Exception
	{
		HttpDelete httpRequest = new HttpDelete(url);
		httpRequest.setHeader(CUSTOM_OLD_HEAD_NAME, Inote.getUserToken());
		httpRequest.setHeader("Content-Type", CONTENT_TYPE);
		// Example: version "5" gives the header value "version:5" wrapped in double quotes.
		if (version != null) httpRequest.setHeader("If-Match", String.format("\"version:%s\"", version));
		
		String text = HttpManager.executeRequest(httpRequest);
		return text;
	}
	
	public static String post(String url, String version, JSONObject params) throws Exception
	{
		return postWithHeader(url, version, params, null); 		
	}
	
	public static String postWithHeader(String url, String version, JSONObject params, Map<String, String> header) throws Exception
	{
		HttpPost httpRequest = new HttpPost(url);
		httpRequest.setHeader(CUSTOM_OLD_HEAD_NAME, Inote.getUserToken());
		httpRequest.setHeader("Content-Type", CONTENT_TYPE);
		if (header != null)
		{
			for (String key : header.keySet())
			{
				httpRequest.setHeader(key, header.get(key));
			}
		}
		if (version != null) httpRequest.setHeader("If-Match", "\"version:" + version + "\"");
		// params must be non-null; its JSON text is sent UTF-8 encoded.
		httpRequest.setEntity(new StringEntity(params.toString(), "UTF-8"));
		String text = HttpManager.executeRequest(httpRequest);
		return text;
	}
	
	
	/**
	 * 以entity的方式post到服务器
	 */
	public static String postEncryEntity(String url,String json) throws Exception{
		HttpPost httpRequest = new HttpPost(url);		
		
		String at = Inote.getUserToken();
		// The token header is added only when a token exists; no Content-Type is set here, unlike
		// the JSON post methods.
		if(at!=null){
			httpRequest.setHeader(CUSTOM_OLD_HEAD_NAME, Inote.getUserToken());
		}
		httpRequest.setEntity(new StringEntity(json));		
		String text = HttpManager.executeRequest(httpRequest);
		// Called only after executeRequest has returned the response text.
		httpRequest.abort();
		return  text;		
	}
	
	public static InputStream uploadFile(String uploadUrl,List<NameValuePair> kv, InputStream stream, String type, String name) throws Exception
	{
		String lineEnd = "\r\n";
		String twoHyphens = "--";
		String boundary = "*****";
		
		URL url = new URL(uploadUrl);
		HttpURLConnection con = (java.net.HttpURLConnection) url.openConnection();
		con.setDoInput(true);
		con.setDoOutput(true);
		con.setUseCaches(false);
		// Chunked streaming lets the body be sent without knowing its total length in advance.
		con.setChunkedStreamingMode(5);		
		con.setRequestMethod("POST");
		con.setConnectTimeout(60000);

		con.addRequestProperty("Connection", "Keep-Alive");
		con.addRequestProperty("charset", "UTF-8");
		con.addRequestProperty(CUSTOM_OLD_HEAD_NAME, Inote.getUserToken());
		con.addRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
		con.addRequestProperty("User-agent", Inote.userAgent);
		DataOutputStream ds = new DataOutputStream(con.getOutputStream());
		
		// Body layout: an opening boundary, then each form field followed by a boundary line, then
		// the file part, and finally the closing boundary "--*****--".
		ds.writeBytes(twoHyphens + boundary + lineEnd);
		
		//data
		for (NameValuePair pair : kv)
		{
			ds.writeBytes("Content-Disposition: form-data; name=\"" + pair.getName() + "\"" + lineEnd + lineEnd);
			// Field values are written as UTF-8 bytes, while names and headers go through
			// writeBytes, which keeps only the low byte of each char.
			ds.write(pair.getValue().getBytes("UTF-8"));
			ds.writeBytes(lineEnd + twoHyphens + boundary + lineEnd);
		}
		
		//stream
		ds.writeBytes("Content-Disposition: form-data; name=\"" + type +"\";filename=\"" +
		                    name + "\"" + lineEnd);				
		ds.writeBytes(lineEnd);
		
		int bufferSize = 1024;
		byte[] buffer = new byte[bufferSize];
		int length = -1;
		
		// Copies the caller's stream in 1024-byte chunks until read returns -1.
		while ((length = stream.read(buffer)) != -1)
		{
			ds.write(buffer, 0, length);					
		}
		
		ds.writeBytes(lineEnd);
		ds.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
		
		// The caller's input stream is closed here, so it cannot be reused after the upload.
		stream.close();
		ds.flush();
		ds.close();
		InputStream inputStream = null;
		try
		{
			// HttpURLConnection throws here for error statuses such as 404 or 500; the exception
			// is logged and null is returned, otherwise the caller owns and must close the stream.
			inputStream = con.getInputStream();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return inputStream;
	}
}
