package com.quararex.inote.lenovo.util;

import com.quararex.inote.lenovo.Inote;
import com.quararex.inote.lenovo.exception.ApiRequestErrorException;
import com.quararex.inote.lenovo.exception.NotConnectException;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * Holds the app's one HTTP client and runs requests on it.
 */
public class HttpManager {

	private static CloseableHttpClient httpClient = createClient();

	/**
	 * http, and https through TlsSocketFactory: httpclient's own SSL socket factory clashes with the
	 * older org.apache.http.conn.ssl classes of the platform.
	 */
	private static CloseableHttpClient createClient() {
		Registry<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory> create()
				.register("http", PlainConnectionSocketFactory.getSocketFactory())
				.register("https", new TlsSocketFactory()).build();
		return HttpClients.custom().setConnectionManager(new PoolingHttpClientConnectionManager(registry)).build();
	}

	/**
	 * Lays the platform's default TLS over the connection, checking the certificate and that it
	 * names the host.
	 */
	private static class TlsSocketFactory implements LayeredConnectionSocketFactory {

		@Override
		public Socket createSocket(HttpContext context) {
			return new Socket();
		}

		@Override
		public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host, InetSocketAddress remoteAddress,
				InetSocketAddress localAddress, HttpContext context) throws IOException {
			if (localAddress != null) {
				socket.bind(localAddress);
			}
			socket.connect(remoteAddress, connectTimeout);
			return createLayeredSocket(socket, host.getHostName(), remoteAddress.getPort(), context);
		}

		@Override
		public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context) throws IOException {
			SSLSocket tls = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, target, port, true);
			SSLParameters parameters = tls.getSSLParameters();
			parameters.setEndpointIdentificationAlgorithm("HTTPS");
			tls.setSSLParameters(parameters);
			tls.startHandshake();
			return tls;
		}
	}

	/**
	 * Runs the request and returns the body of a 2xx answer; any other status throws
	 * ApiRequestErrorException with the status code as its errorCode.
	 */
	public static String executeRequest(HttpUriRequest request) throws IOException {
		if (!Inote.isConnected()) {
			throw new NotConnectException("no connected");
		}
		HttpResponse response = httpClient.execute(request);
		int status = response.getStatusLine().getStatusCode();
		HttpEntity entity = response.getEntity();
		String body = entity == null ? "" : EntityUtils.toString(entity, "UTF-8");
		if (status < 200 || status >= 300) {
			throw new ApiRequestErrorException(String.valueOf(status));
		}
		return body;
	}

	/**
	 * Drops the old client with its connections, e.g. after the user changed.
	 */
	public static synchronized void recreateHttpManager() {
		CloseableHttpClient old = httpClient;
		httpClient = createClient();
		try {
			old.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
