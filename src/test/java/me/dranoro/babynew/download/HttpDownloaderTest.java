/*
 * Tests HttpDownloader against a TestServer with 100 permits, so no half ever waits. Text
 * downloads are expected to rejoin lines with \n and to give null when the connection fails. Image
 * downloads are expected to decode the bitmap, store it as JPEG under external storage, and give
 * null for a 404.
 */
package me.dranoro.babynew.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import me.dranoro.babynew.TestServer;

@RunWith(RobolectricTestRunner.class)
public class HttpDownloaderTest {
	private TestServer server;

	@Before
	public void setUp() throws Exception {
		server = new TestServer(100);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void downloadReturnsLinesOrNullWhenUnreachable() throws Exception {
		// The CRLF line end and the missing final newline both come back as \n, as the expected
		// string shows.
		server.files.put("list.txt", "1,Twinkle\r\n2,Bee".getBytes("UTF-8"));
		assertEquals("1,Twinkle\n2,Bee\n", new HttpDownloader().download("http://media.example/babymusic/list.txt"));
		// 代理指向一个没有人监听的端口
		try (ServerSocket closed = new ServerSocket(0)) {
			// The socket closes when the block ends, leaving a port that refuses connections. The
			// proxy property stays changed until the next TestServer sets it.
			System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		}
		assertNull(new HttpDownloader().download("http://media.example/babymusic/list.txt"));
	}

	@Test
	public void downloadImageDecodesAndKeepsJpegOrReturnsNull() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		server.files.put("cover.png", png.toByteArray());
		Bitmap bmp = new HttpDownloader().downloadImage("cover.png", "babymusic");
		assertEquals(6, bmp.getWidth());
		assertEquals(4, bmp.getHeight());
		byte[] saved = Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "babymusic/cover.png").toPath());
		// FF D8 is the JPEG start-of-image marker, so the PNG bytes were re-encoded rather than
		// copied.
		assertEquals((byte) 0xFF, saved[0]);
		assertEquals((byte) 0xD8, saved[1]);
		assertNull(new HttpDownloader().downloadImage("missing.png", "babymusic"));
	}
}
