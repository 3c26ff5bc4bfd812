package com.quararex.inote.lenovo.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for the feedback service at https://help.service.example/Feedback/Post that
 * FeedbackActivity posts to: takes the form field "data" (the feedback as JSON), keeps each
 * message with the client's User-agent, and answers 400 to anything else.
 */
public class FeedbackServer implements HttpHandler {

	private final HttpServer server;
	private final List<JSONObject> received = new ArrayList<JSONObject>();

	private FeedbackServer(int port) throws IOException, InterruptedException {
		server = Listen.on(port, "/", this, 60);
	}

	/**
	 * Starts the server on port 443 (https), the port of the app's URLs; waits up to a minute while another
	 * stand-in on this machine still holds the port.
	 */
	public static FeedbackServer start() throws IOException, InterruptedException {
		return new FeedbackServer(443);
	}

	public void stop() {
		server.stop(0);
	}

	/** The messages received so far, each with "desc", "email" and "userAgent". */
	public synchronized List<JSONObject> received() {
		return new ArrayList<JSONObject>(received);
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String data = null;
		if ("POST".equals(ex.getRequestMethod()) && "/Feedback/Post".equals(ex.getRequestURI().getPath())) {
			String body = new String(Listen.readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
			for (String pair : body.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0 && "data".equals(pair.substring(0, eq))) {
					data = URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
				}
			}
		}
		int status = 400;
		if (data != null) {
			try {
				JSONObject message = new JSONObject(data);
				message.put("userAgent", ex.getRequestHeaders().getFirst("User-agent"));
				synchronized (this) {
					received.add(message);
				}
				status = 200;
			} catch (JSONException e) {
				// not JSON: 400
			}
		}
		byte[] out = (status == 200 ? "{\"result\":true}" : "{\"result\":false}").getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(status, out.length);
		OutputStream os = ex.getResponseBody();
		os.write(out);
		os.close();
	}
}
