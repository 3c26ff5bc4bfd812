/*
 * Finds the ASR and NLP server addresses for this device and caches them. getName drives the flow.
 * If service.txt is missing from the app's files directory, fetchFromNameService queries the name
 * service over HTTP, turns its JSON array into lines of name,ip,asrport,nlpport, encrypts the text
 * with AesUtil and writes the file. If nothing is in memory yet, loadLocalCache reads and decrypts
 * the file and passes each line to setClientInfo, which fills up to four slots of ipAddresses,
 * asrPorts and nlpPorts. The getters only read those arrays, so they return null until getName has
 * loaded the cache.
 */
package com.quararex.asr.recoginition.function;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.quararex.asr.recoginition.crypto.AesUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * resolve server address
 * 
 * 
 */
public class ServerAddressResolver {
	private final String logTag = ServerAddressResolver.class.getName();
	// application context
	private Context context = null;

	// Get instance through public static ServerAddressResolver
	private static ServerAddressResolver instance = null;

	// the list of client information, including client asr and nlp ports and
	// address
	private HashMap<Integer, String> clientInfos = null;

	// ASR server ports list
	private String asrPorts[] = null;

	// NLP server ports list
	private String nlpPorts[] = null;

	// asr server IP address list
	private String ipAddresses[] = null;

	//counter of asr server entries
	private int entryCount = 0;

	private ServerAddressResolver(Context context) {
		this.context = context;
		clientInfos = new HashMap<Integer, String>();
	}

	/**
	 * Only the first context passed is stored; it is used later for file and telephony access.
	 */
	public static ServerAddressResolver getInstance(Context context) {
		synchronized (ServerAddressResolver.class) {
			if (instance == null) {
				instance = new ServerAddressResolver(context);
			}
		}

		return instance;
	}

	/**
	 * Resolve server address from service provider and save to local file;
	 * 
	 * @param file
	 */
	private void fetchFromNameService(File file) {
		Logger.log(logTag,"PullDataFromNameService in..");

		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);

		String deviceId = tm.getDeviceId();

		String phoneNumber = tm.getLine1Number();

		String simSerialNumber = tm.getSimSerialNumber();

		String subscriberId = tm.getSubscriberId();

		Logger.log(logTag,deviceId + "#" + phoneNumber + "#" + simSerialNumber
				+ "#" + subscriberId);

		// return [{"ip":string, "asrport","int","nlpport","int","name":String}]

		HttpParams params = new BasicHttpParams();

		// Connection attempts give up after 4 seconds and socket reads after 5; a timeout surfaces
		// as an IOException that is only printed.
		HttpConnectionParams.setConnectionTimeout(params, 4 * 1000);

		HttpConnectionParams.setSoTimeout(params, 5 * 1000);

		HttpClient httpClient = new DefaultHttpClient(params);

		String httpUrl = "http://names.example:8080/nameservice/addr?"
				+ "imsi=" + subscriberId + "&" + "nettype=" + subscriberId;

		HttpGet httpGet = new HttpGet(httpUrl);

		HttpEntity httpEntity = null;

		try {

			HttpResponse response = httpClient.execute(httpGet);
			Header[] headers = response.getAllHeaders();

			HashMap<String, String> hshEntries = new HashMap<String, String>();
			for (int i = 0; i < headers.length; i++) {
				hshEntries.put(headers[i].getName(), headers[i].getValue());
			}

			httpEntity = response.getEntity();
			InputStream inputStream = httpEntity.getContent();

			BufferedReader in = new BufferedReader(new InputStreamReader(
					inputStream));
			String line = null;
			StringBuffer sb = new StringBuffer();
			// readLine strips line endings, so a multi-line body is joined into one string before
			// JSON parsing.
			while ((line = in.readLine()) != null) {
				sb.append(line);
			}

			JSONArray jsonArray = null;

			try {
				jsonArray = new JSONArray(sb.toString());
				Logger.log(logTag,"length = " + jsonArray.length());
				
				String content = "";

				// Each element must have ip, asrport, nlpport and name; a missing key throws
				// JSONException, which abandons the whole response and writes no file.
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject ipAddr = jsonArray.getJSONObject(i);

					Logger.log(logTag,ipAddr.toString());

					String ip = ipAddr.getString("ip").trim();

					int asrport = ipAddr.getInt("asrport");

					int nlpport = ipAddr.getInt("nlpport");

					String name = ipAddr.getString("name");

					Logger.log(logTag,"ipAddress = " + ip);
					Logger.log(logTag,"asrPort = " + asrport);
					Logger.log(logTag,"nlpport = " + nlpport);
					Logger.log(logTag,"name = " + name);

					// Example: name n, ip x, asrport 5000 and nlpport 6000 become the line
					// "n,x,5000,6000" followed by CR LF; setClientInfo later splits on commas in
					// the same field order.
					content += name + "," + ip + "," + asrport + ","
							+ nlpport + "\r\n";

				}
				
				Logger.log(logTag,"cacheStr in = " + content);
				String cached = content;
				
				/** encrypt the cache content **/
				try {
					cached = AesUtil.encrypt("CACHE_KEY_PLACEHOLDER", cached);
				} catch (Exception e) {
					e.printStackTrace();
				}

				// The file is written only after a successful parse, so any network or JSON
				// failure leaves it absent and the next getName call queries the service again.
				if (!file.exists()) {
					file.createNewFile();
				}

				Logger.log(logTag,"saveFile = " + file);

				try {
					FileOutputStream fo = new FileOutputStream(file);
					fo.write(cached.getBytes());
					fo.close();
				} catch (Exception e) {
					e.printStackTrace();
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

			httpClient.getConnectionManager().shutdown();

		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Load server address information from local cache;
	 * 
	 * @param file
	 *            : local cache file
	 */
	private void loadLocalCache(File file) {

		Logger.log(logTag,"getLocalData in");

		String cacheStr = "";

		try {
			FileInputStream fo = new FileInputStream(file);
			ByteArrayOutputStream bstream = new ByteArrayOutputStream();
			// Reads the whole file in 5 KB chunks; an open or read failure is printed, and
			// cacheStr keeps whatever was read before it.
			byte[] buf = new byte[5 * 1024];
			int r;
			while ((r = fo.read(buf)) != -1) {
				bstream.write(buf, 0, r);
			}
			cacheStr = bstream.toString();

			bstream.close();
			fo.close();

		} catch (IOException e1) {
			e1.printStackTrace();
		}

		Logger.log(logTag,"cacheStr encrypt out = " + cacheStr);

		// decrypt the cache content
		try {
			cacheStr = AesUtil.decrypt("CACHE_KEY_PLACEHOLDER", cacheStr);
		} catch (Exception e) {
			e.printStackTrace();
		}

		Logger.log(logTag,"cacheStr decrypt out = " + cacheStr);

		// split always returns at least one element, so setClientInfo runs at least once and
		// clientInfos is non-empty afterwards; getName therefore never reloads the file later in
		// the same instance.
		String strList[] = cacheStr.split("\n");

		// The arrays are allocated once with four slots, which caps how many servers the getters
		// can see; later entries are still stored in clientInfos.
		if (null == this.nlpPorts) {
			this.nlpPorts = new String[4];
		}

		if (null == this.asrPorts) {
			this.asrPorts = new String[4];
		}

		if (null == this.ipAddresses) {
			this.ipAddresses = new String[4];
		}

		for (int i = 0; i < strList.length; i++) {
			setClientInfo(entryCount, strList[i]);
		}

	}

	/**
	 * Set server information in local cache;
	 * 
	 * @param index
	 *            -- asr server id
	 * @param content
	 *            -- server information
	 */
	private void setClientInfo(int index, String content) {
		Logger.log(logTag,"setClientInfo in");
		Logger.log(logTag,"setClientInfo in + content = " + content);
		Logger.log(logTag,"setClientInfo in + index = " + index);

		// Every line goes into clientInfos, malformed ones included, keyed by index.
		clientInfos.put(index, content);

		String[] serverInfo = content.split(",");

		// Only lines with at least four comma-separated fields fill the arrays, and only while
		// entryCount is below the array length of 4. entryCount is incremented for every line, so
		// a malformed line leaves its slot null: with lines "x" then "n,x,5000,6000", slot 0 stays
		// null and slot 1 is filled.
		if (content.indexOf(",") >= 0 && serverInfo.length >= 4
				&& entryCount < ipAddresses.length
				&& entryCount < asrPorts.length
				&& entryCount < nlpPorts.length) {

			Logger.log(logTag,"name = " + serverInfo[0]);

			Logger.log(logTag,"ipAddress = " + serverInfo[1]);
			ipAddresses[entryCount] = serverInfo[1];

			Logger.log(logTag,"asrPort = " + serverInfo[2]);
			asrPorts[entryCount] = serverInfo[2];

			Logger.log(logTag,"nlpport = " + serverInfo[3]);
			nlpPorts[entryCount] = serverInfo[3];
		}

		entryCount++;

	}

	/**
	 * Get server information like ip address and ports;
	 */
	public final String getName(int index) {
		Logger.log(logTag,"getClientInfo in..");

		File cacheFile = new File(context.getFilesDir().getAbsolutePath(),
				"service.txt");

		// fetchFromNameService only writes the file and leaves clientInfos empty, so the next
		// check loads the entries from disk.
		if (!cacheFile.exists()) {
			fetchFromNameService(cacheFile);
		}

		if (clientInfos == null || clientInfos.size() == 0) {
			loadLocalCache(cacheFile);
		}

		Logger.log(logTag,"hashClientInfo =" + clientInfos);
		Logger.log(logTag,"hashClientInfo.size() = " + clientInfos.size());

		if (clientInfos == null || clientInfos.size() == 0) {
			return null;
		} else {
			// Returns the entry stored under key 0, the first cached line, whatever index is
			// passed.
			return clientInfos.get(0);
		}
	}

	public final String getAsrPort(int index) {
		if (asrPorts == null) {
			return null;
		} else {
			// Only slot 0 is read and the index argument is not used; the slot is null if the
			// first cached line was malformed.
			return asrPorts[0];
		}
	}

	public final String getNlpPort(int index) {
		if (nlpPorts == null) {
			return null;
		} else {
			return nlpPorts[0];
		}
	}

	public final String getIpAddress(int index) {
		if (ipAddresses == null) {
			return null;
		} else {
			return ipAddresses[0];
		}
	}

}
