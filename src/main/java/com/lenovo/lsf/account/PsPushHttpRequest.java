package com.lenovo.lsf.account;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.http.AndroidHttpClient;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.StringReader;

import javax.net.ssl.SSLHandshakeException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

class PsPushHttpRequest {
    static final String TAG = "RK_PUSHSDK";
    /**
     * Used as both the connect timeout and the socket read timeout of the plain-HTTP clients. The
     * AndroidHttpClient path sets no timeouts of its own.
     */
    private static final int DEFAULTTIMEOUT = 10 * 1000;
    /**
     * Selects the AndroidHttpClient path in the https methods; when it is false, they delegate to
     * the plain-HTTP methods.
     */
    private static boolean isSSL = true;


    public PsPushHttpRequest(boolean logf) {
    }

    public PsPushHttpReturn executeHttpPost(Context context, String url, String post, String contenttype) {
        PsPushHttpReturn pushReturn = new PsPushHttpReturn();
        if (PsLogUtil.getDebugLevel(context) > 0) {
            Log.i(TAG, "URL: " + url.replace("https://", "http://"));
            if (post != null && !post.contains("password=") && !post.contains("onekpass=")) {
                Log.i(TAG, "POST: " + post);
            }
        }
        try {
            // Only spaces are percent-encoded; for example, "a b" becomes "a%20b". Any other
            // character that is illegal in a URI makes the HttpPost constructor throw, which ends
            // in the catch.
            url = url.replaceAll(" ", "%20");
            if(post!=null){
                post = post.replaceAll(" ", "%20");
            }
            HttpParams params = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(params, DEFAULTTIMEOUT);
            HttpConnectionParams.setSoTimeout(params, DEFAULTTIMEOUT);
            HttpClientParams.setRedirecting(params, true);

            // A new client is made for every call, so no connections or cookies carry over between
            // requests. It is shut down only after the body has been read in full.
            DefaultHttpClient httpClient = new DefaultHttpClient(params);
            HttpPost httppost = new HttpPost(url.replace("https://", "http://"));
            httppost.addHeader("Content-Type", contenttype);
            StringEntity reqEntity = new StringEntity(post);
            httppost.setEntity(reqEntity);
            HttpResponse response = httpClient.execute(httppost);

            int code = response.getStatusLine().getStatusCode();
            if (PsLogUtil.getDebugLevel(context) > 0)
                Log.i(TAG, "ResponseCode: " + String.valueOf(code));
            // The body is held fully in memory, so the reader set below stays valid after the
            // client is shut down.
            String body = EntityUtils.toString(response.getEntity());

            if (PsLogUtil.getDebugLevel(context) > 0)
                Log.i(TAG, "Responsebody: " + body);

            httpClient.getConnectionManager().shutdown();
            pushReturn.setCode(code);
            pushReturn.setBody(body);
            pushReturn.setReader(new StringReader(body));
        } catch (Exception e) {
            Log.i(TAG, "PsPushHttpRequest.executeHttpPost() Exception : " + e.getMessage());
            // On failure this method never sets the code, so the code keeps whatever
            // PsPushHttpReturn starts with. Only the body and the reader are reset to empty.
            pushReturn.setBody("");
            pushReturn.setReader(new StringReader(""));
        }

        return pushReturn;
    }

    public PsPushHttpReturn executeHttpGet(Context context, String url) {
        PsPushHttpReturn pushReturn = new PsPushHttpReturn();
        if (PsLogUtil.getDebugLevel(context) > 0)
            Log.i(TAG, "URL: " + url.replace("https://", "http://"));

        try {
            url = url.replaceAll(" ", "%20");
            HttpParams params = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(params, DEFAULTTIMEOUT);
            HttpConnectionParams.setSoTimeout(params, DEFAULTTIMEOUT);
            HttpClientParams.setRedirecting(params, true);

            DefaultHttpClient httpClient = new DefaultHttpClient(params);
            HttpGet httpget = new HttpGet(url.replace("https://", "http://"));
            HttpResponse response = httpClient.execute(httpget);
            int code = response.getStatusLine().getStatusCode();
            if (PsLogUtil.getDebugLevel(context) > 0)
                Log.i(TAG, "ResponseCode: " + String.valueOf(code));

            String body = EntityUtils.toString(response.getEntity());
            if (PsLogUtil.getDebugLevel(context) > 0)
                Log.i(TAG, "Responsebody: " + body);

            httpClient.getConnectionManager().shutdown();
            pushReturn.setCode(code);
            pushReturn.setBody(body);
            pushReturn.setReader(new StringReader(body));
        } catch (Exception e) {
            Log.i(TAG, "PsPushHttpRequest.executeHttpGet() Exception : " + e.getMessage());
            pushReturn.setBody("");
            pushReturn.setReader(new StringReader(""));
        }
        return pushReturn;
    }

    public PsPushHttpReturn executeHttpGetInputStream(Context context, String url) {
        PsPushHttpReturn pushReturn = new PsPushHttpReturn();
        // Preset to -1 so that a failed request reports -1. executeHttpPost and executeHttpGet
        // instead leave the code unset on failure.
        pushReturn.setCode(-1);

        if (PsLogUtil.getDebugLevel(context) > 0)
            Log.i(TAG, "URL: " + url);

        try {
            url = url.replaceAll(" ", "%20");
            HttpParams params = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(params, DEFAULTTIMEOUT);
            HttpConnectionParams.setSoTimeout(params, DEFAULTTIMEOUT);
            HttpClientParams.setRedirecting(params, true);

            DefaultHttpClient httpClient = new DefaultHttpClient(params);
            HttpGet httpget = new HttpGet(url);
            HttpResponse response = httpClient.execute(httpget);
            int code = response.getStatusLine().getStatusCode();
            if (PsLogUtil.getDebugLevel(context) > 0)
                Log.i(TAG, "ResponseCode: " + String.valueOf(code));

            // The whole body is buffered into a byte array before shutdown, so the returned
            // ByteArrayInputStream never depends on the closed connection.
            byte[] buff = EntityUtils.toByteArray(response.getEntity());
            httpClient.getConnectionManager().shutdown();
            pushReturn.setCode(code);
            pushReturn.setStream(new ByteArrayInputStream(buff));
        } catch (Exception e) {
            Log.i(TAG, "PsPushHttpRequest.executeHttpGetInputStream() Exception :" + e.getMessage());
            // Failure yields a one-byte stream, not an empty one, so callers must check for code
            // -1 before reading it.
            byte[] buff = {0};
            pushReturn.setStream(new ByteArrayInputStream(buff));
        }
        return pushReturn;
    }

    public PsPushHttpReturn executeHttpsPost(Context context, String url, String post, String contentType) {
        PsPushHttpReturn pushReturn = new PsPushHttpReturn();

        if (PsLogUtil.getDebugLevel(context) > 0) {
            Log.i(TAG, "URL: " + url);
            if (post != null && !post.contains("password=") && !post.contains("onekpass=")) {
                Log.i(TAG, "POST: " + post);
            }
        }

        // The fallback checks for a WAP connection first, then isSSL. In both cases
        // executeHttpPost sends over plain http and logs the URL and the POST data a second time.
        if (isWap(context)) {
            Log.i(TAG, "Connect is WAP");
            pushReturn = executeHttpPost(context, url, post, contentType);
        } else if (!isSSL) {
            Log.i(TAG, "Can not SSL");
            pushReturn = executeHttpPost(context, url, post, contentType);
        } else {
            AndroidHttpClient httpClient = null;
            try {
                url = url.replaceAll(" ", "%20");
                // Unlike executeHttpPost, this path uses post without a null check. A null post
                // throws here and is reported through the catch as code -1.
                post = post.replaceAll(" ", "%20");
                // AndroidHttpClient must be closed after use, and the finally block closes it on
                // success and on failure alike.
                httpClient = AndroidHttpClient.newInstance("Android-Push/0.1");
                HttpPost httppost = new HttpPost(url);
                httppost.addHeader("Content-Type", contentType);
                StringEntity reqEntity = new StringEntity(post);
                httppost.setEntity(reqEntity);
                HttpResponse response = httpClient.execute(httppost);

                int code = response.getStatusLine().getStatusCode();
                String body = EntityUtils.toString(response.getEntity());

                pushReturn.setCode(code);
                pushReturn.setBody(body);
                pushReturn.setReader(new StringReader(body));

                {
                    if (PsLogUtil.getDebugLevel(context) > 0)
                        Log.i(TAG, "ResponseCode: " + String.valueOf(code));
                    if (PsLogUtil.getDebugLevel(context) > 0)
                        Log.i(TAG, "Responsebody: " + body);
                }

            } catch (Exception e) {
                Log.i(TAG, "PsPushHttpRequest.executeHttpsPost() Exception : " + e.getMessage());
                // -2 marks a failed TLS handshake, apart from every other error (-1). This lets
                // callers tell a handshake failure from timeouts or other network errors.
                if (e instanceof SSLHandshakeException) {
                    pushReturn.setCode(-2);
                } else {
                    pushReturn.setCode(-1);
                }
                pushReturn.setBody("");
                pushReturn.setReader(new StringReader(""));
            } finally {
                if (httpClient != null)
                    httpClient.close();
            }
        }
        return pushReturn;
    }

    public PsPushHttpReturn executeHttpsGet(Context context, String url) {
        PsPushHttpReturn pushReturn = new PsPushHttpReturn();

        if (PsLogUtil.getDebugLevel(context) > 0)
            Log.i(TAG, "URL: " + url);
        // Same fallback as executeHttpsPost: WAP first, then isSSL, delegating to executeHttpGet.
        if (isWap(context)) {
            Log.i(TAG, "Connect is WAP");
            pushReturn = executeHttpGet(context, url);
        } else if (!isSSL) {
            Log.i(TAG, "Can not SSL");
            pushReturn = executeHttpGet(context, url);
        } else {
            AndroidHttpClient httpClient = null;
            try {
                url = url.replaceAll(" ", "%20");
                httpClient = AndroidHttpClient.newInstance("Android-Push/0.1");
                HttpGet httpget = new HttpGet(url);
                HttpResponse response = httpClient.execute(httpget);

                int code = response.getStatusLine().getStatusCode();
                String body = EntityUtils.toString(response.getEntity());

                pushReturn.setCode(code);
                pushReturn.setBody(body);
                pushReturn.setReader(new StringReader(body));

                if (PsLogUtil.getDebugLevel(context) > 0)
                    Log.i(TAG, "ResponseCode: " + String.valueOf(code));
                if (PsLogUtil.getDebugLevel(context) > 0)
                    Log.i(TAG, "Responsebody: " + body);

            } catch (Exception e) {
                Log.i(TAG, "PsPushHttpRequest.executeHttpsGet() Exception : " + e.getMessage());
                if (e instanceof SSLHandshakeException) {
                    pushReturn.setCode(-2);
                } else {
                    pushReturn.setCode(-1);
                }
                pushReturn.setBody("");
                pushReturn.setReader(new StringReader(""));
            } finally {
                if (httpClient != null)
                    httpClient.close();
            }
        }
        return pushReturn;
    }

    /**
     * Returns true only for a network typed "mobile" whose extra info (the APN name on mobile)
     * contains "wap" at an index above zero. "cmwap" gives index 2 and counts, but an APN that is
     * exactly "wap" gives index 0 and does not.
     */
    private boolean isWap(Context context) {
        boolean bwap = false;
        try {
            ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connManager != null) {
                NetworkInfo info = connManager.getActiveNetworkInfo();
                if ((info != null) && (info.getTypeName().toLowerCase().equals("mobile")) && (info.getExtraInfo().toLowerCase().indexOf("wap") > 0)) {
                    bwap = true;
                }
            }
        }catch (Exception e){

        }
        // Any exception, such as a null extra info string, leaves bwap false, so the https methods
        // then go on to the SSL path.
        return bwap;
    }

}
