/*
 * on retries a busy port every half second, rethrowing BindException when time runs out; readAll
 * drains a stream.
 */
package com.quararex.inote.lenovo.stub;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetSocketAddress;

/**
 * Part of the stand-in servers: starts one on its port, waiting while another stand-in on this
 * machine still holds the port, and reads request bodies.
 */
class Listen {

	/** Starts a server on the port that hands requests under path to handler; waits up to seconds for the port. */
	static HttpServer on(int port, String path, HttpHandler handler, int seconds) throws IOException, InterruptedException {
		for (int tries = 0;; tries++) {
			try {
				HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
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

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int len; (len = in.read(buffer)) != -1;) {
			out.write(buffer, 0, len);
		}
		return out.toByteArray();
	}
}
