package com.quararex.inote.lenovo.stub;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Part of the stand-in servers: starts one on its port (443: https, with the key the tests trust),
 * waiting while another stand-in on this machine still holds the port, and reads request bodies.
 */
class Listen {

	/** Starts a server on the port that hands requests under path to handler; waits up to seconds for the port. */
	static HttpServer on(int port, String path, HttpHandler handler, int seconds) throws IOException, InterruptedException {
		for (int tries = 0;; tries++) {
			try {
				HttpServer server = port == 443 ? tls() : HttpServer.create(new InetSocketAddress(port), 0);
				server.createContext(path, handler);
				server.start();
				return server;
			} catch (BindException e) {
				if (tries == seconds * 2) {
					throw e;
				}
				Thread.sleep(500);
			}
		}
	}

	/** An https server on port 443 with the key in the store that the tests trust. */
	private static HttpServer tls() throws IOException {
		try {
			KeyStore keys = KeyStore.getInstance("PKCS12");
			char[] pass = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
			try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
				keys.load(in, pass);
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keys, pass);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(kmf.getKeyManagers(), null, null);
			HttpsServer server = HttpsServer.create(new InetSocketAddress(443), 0);
			server.setHttpsConfigurator(new HttpsConfigurator(context));
			return server;
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int len; (len = in.read(buffer)) != -1;) {
			out.write(buffer, 0, len);
		}
		return out.toByteArray();
	}
}
