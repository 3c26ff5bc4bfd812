package com.quararex.inote.lenovo.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Stands in for the client update service at https://api.note.example/clientupdate.ashx and
 * https://api.notes.example/clientupdate.ashx that SettingListActivity and WelcomeActivity ask,
 * and for the download it points to. It is given the newest version and its file:
 * clientupdate.ashx?CurrentVersion=x compares x with that version number by number and answers
 * {@code <UpdateResult NeedUpdate="true|false"><CurrentVersion value=".."/><FileUrl value=".."/></UpdateResult>};
 * the FileUrl, on the host that was asked, serves the file.
 */
public class UpdateServer implements HttpHandler {

	private final HttpServer server;
	private final String version;
	private final Path file;

	private UpdateServer(int port, String version, Path file) throws IOException, InterruptedException {
		this.version = version;
		this.file = file;
		server = Listen.on(port, "/", this, 60);
	}

	/**
	 * Starts the server on port 443 (https), the port of the app's URLs; waits up to a minute while another
	 * stand-in on this machine still holds the port.
	 */
	public static UpdateServer start(String version, Path file) throws IOException, InterruptedException {
		return new UpdateServer(443, version, file);
	}

	public void stop() {
		server.stop(0);
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String query = ex.getRequestURI().getQuery();
		byte[] out;
		int status = 200;
		if ("/clientupdate.ashx".equals(path)) {
			String current = null;
			for (String pair : query == null ? new String[0] : query.split("&")) {
				if (pair.startsWith("CurrentVersion=")) {
					current = pair.substring("CurrentVersion=".length());
				}
			}
			if (current == null) {
				status = 400;
				out = new byte[0];
			} else {
				String url = "https://" + ex.getRequestHeaders().getFirst("Host") + "/download/"
						+ file.getFileName();
				out = ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<UpdateResult NeedUpdate=\""
						+ (compare(version, current) > 0) + "\">\n  <CurrentVersion value=\"" + version
						+ "\" />\n  <FileUrl value=\"" + url + "\" />\n</UpdateResult>\n")
						.getBytes(StandardCharsets.UTF_8);
			}
		} else if (("/download/" + file.getFileName()).equals(path)) {
			out = Files.readAllBytes(file);
		} else {
			status = 404;
			out = new byte[0];
		}
		ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
		OutputStream os = ex.getResponseBody();
		os.write(out);
		os.close();
	}

	/** Compares dotted versions number by number; a missing part counts as 0. */
	static int compare(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int p = i < x.length ? Integer.parseInt(x[i].trim()) : 0;
			int q = i < y.length ? Integer.parseInt(y[i].trim()) : 0;
			if (p != q) {
				return p < q ? -1 : 1;
			}
		}
		return 0;
	}
}
