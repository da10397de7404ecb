/*
 * Stand-in for the portal's upload script: a small HTTP server on 127.0.0.1 that keeps the file
 * part of each multipart upload it receives and answers RECEPT_OK, or refuses the next uploads with
 * a server error as a portal that is down does. The app's destination setting ("another
 * destination" and its URL) points at url().
 */
package portal;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Portal {

	public final List<String> uploads = new CopyOnWriteArrayList<String>();
	/** How many of the next uploads to refuse. */
	public volatile int refuse;
	private final HttpServer server;

	public Portal() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			if (refuse > 0) {
				refuse--;
				exchange.sendResponseHeaders(500, -1);
				exchange.close();
				return;
			}
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
			int part = body.indexOf("name=\"androidData\"");
			int start = body.indexOf("\r\n\r\n", part) + 4;
			int end = body.lastIndexOf("\r\n--");
			uploads.add(part < 0 || end < start ? body : body.substring(start, end));
			byte[] answer = "RECEPT_OK".getBytes(StandardCharsets.ISO_8859_1);
			exchange.sendResponseHeaders(200, answer.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(answer);
			}
		});
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/upload";
	}

	public void stop() {
		server.stop(0);
	}
}
