/*
 * Stand-in for the media server that the app names, http://media.example/babymusic/.
 * It serves the files of FOLDER at /babymusic/NAME and answers 404 for a missing one.
 * The app reaches it through Java's proxy settings (http.proxyHost/http.proxyPort), so the
 * request line holds the absolute URL; only its path is matched.
 *
 * Run: java stubs/MediaServer.java FOLDER PORT
 */
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class MediaServer {
	public static void main(String[] args) throws Exception {
		File folder = new File(args[0]);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
		server.createContext("/babymusic/", exchange -> {
			String name = exchange.getRequestURI().getPath().substring("/babymusic/".length());
			File file = new File(folder, name);
			System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
			// only plain files directly in FOLDER are served
			if (name.contains("/") || !file.isFile()) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				exchange.sendResponseHeaders(200, file.length());
				try (OutputStream out = exchange.getResponseBody()) {
					Files.copy(file.toPath(), out);
				}
			}
			exchange.close();
		});
		server.start();
		System.out.println("media server on port " + args[1] + ", serving " + folder.getAbsolutePath());
	}
}
