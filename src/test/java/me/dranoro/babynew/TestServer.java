/*
 * Runs a local HTTP server on a free port and points the JVM's HTTP proxy properties at it, so the
 * app's plain-http requests arrive here. Each request is counted, and the name after /babymusic/
 * is looked up in files. Bodies go out in two halves, each waiting for a permit from halves, which
 * lets tests hold a download at 0% or 50%.
 */
package me.dranoro.babynew;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 测试用的媒体服务器: 经 http.proxyHost/http.proxyPort 接收 http://media.example/babymusic/NAME,
 * 回答 files 中的内容, 没有的回答 404. 文件分两半发送, 每一半先要 halves 的一个许可.
 */
public class TestServer {
	public final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
	public final AtomicInteger requests = new AtomicInteger();
	public final Semaphore halves;
	private final HttpServer server;

	public TestServer(int permits) throws IOException {
		halves = new Semaphore(permits);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/babymusic/", exchange -> {
			requests.incrementAndGet();
			byte[] body = files.get(exchange.getRequestURI().getPath().substring("/babymusic/".length()));
			if (body == null) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				exchange.sendResponseHeaders(200, body.length);
				OutputStream out = exchange.getResponseBody();
				for (int half = 0; half < 2; half++) {
					try {
						// Waits at most 20 seconds; the result is ignored, so after a timeout the
						// half is sent anyway.
						halves.tryAcquire(20, TimeUnit.SECONDS);
					} catch (InterruptedException e) {
						return;
					}
					// The second half takes the remainder: 10001 bytes go out as 5000, then 5001.
					out.write(body, half * (body.length / 2), half == 0 ? body.length / 2 : body.length - body.length / 2);
					out.flush();
				}
			}
			exchange.close();
		});
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	public void stop() {
		// Releasing plenty of permits frees any handler still waiting, so it can finish.
		halves.release(100);
		server.stop(0);
	}
}
