/*
 * Serves one context through Listen; answer ignores method, path suffix and body, so every request
 * under it gets status 200 and JSON of the same shape.
 */
package com.quararex.inote.lenovo.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stands in for the speech module's name service (http://names.example:8080/nameservice/addr),
 * which ServerAddressResolver asks where the recognition server is: it answers
 * [{"ip","asrport","nlpport","name"}] with the address of this machine the request came in on and
 * its own port for both services (the speech engine stand-in recognizes locally).
 */
public class NameServer {

	private final HttpServer server;

	private NameServer(int port) throws IOException, InterruptedException {
		server = Listen.on(port, "/nameservice/addr", this::answer, 60);
	}

	/**
	 * Starts the server on port 8080, the port of the module's URL; waits up to a minute while
	 * another stand-in on this machine still holds the port.
	 */
	public static NameServer start() throws IOException, InterruptedException {
		return new NameServer(8080);
	}

	public void stop() {
		server.stop(0);
	}

	private void answer(HttpExchange exchange) throws IOException {
		int port = exchange.getLocalAddress().getPort();
		String ip = exchange.getLocalAddress().getAddress().getHostAddress();
		byte[] body = String.format("[{\"ip\":\"%s\",\"asrport\":%d,\"nlpport\":%d,\"name\":\"asr\"}]",
				ip, port, port).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
