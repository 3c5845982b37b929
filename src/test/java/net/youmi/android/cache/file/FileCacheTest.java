/*
 * Tests FileCache construction. It creates a missing folder, maps names to absolute paths inside
 * it, and rejects a plain file or null with IOException. The cleanup tests set modification times
 * by hand, then poll until the expected files vanish, because cleanup runs on another thread.
 */
package net.youmi.android.cache.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileCacheTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void makesFolderAndRefusesPlainFileOrNull() throws Exception {
		File dir = new File(tmp.getRoot(), "cache");
		// In the tests below the second argument acts as a byte limit and the third as a maximum
		// age in ms; -1 is passed for a limit not under test.
		FileCache cache = new FileCache(dir, -1, -1);
		assertTrue(dir.isDirectory());
		assertEquals(new File(dir, "a.jpg").getAbsolutePath(), cache.getFilePath("a.jpg"));
		assertEquals(new File(dir, "a.jpg").getAbsoluteFile(), cache.getFile("a.jpg"));
		for (File bad : new File[] { tmp.newFile("plain"), null }) {
			try {
				new FileCache(bad, -1, -1);
				fail("accepted " + bad);
			} catch (IOException expected) {
			}
		}
	}

	@Test
	public void cleanupDeletesExpiredFiles() throws Exception {
		long now = System.currentTimeMillis();
		File old = file("old", 10, now - 60000);
		File fresh = file("fresh", 10, now);
		// old is 60 s old against a 30 s limit and fresh is 0 s, so only old should go.
		new FileCache(tmp.getRoot(), -1, 30000);
		waitUntilGone(old);
		assertTrue(fresh.exists());
	}

	@Test
	public void cleanupDeletesOldestFirstUntilMaxSizeFits() throws Exception {
		long now = System.currentTimeMillis();
		File newest = file("a", 10, now - 1000);
		File oldest = file("b", 10, now - 3000);
		File middle = file("c", 10, now - 2000);
		// Three 10-byte files total 30, over the 15 limit. Deleting the oldest, b, leaves 20,
		// still over. Deleting the middle one, c, leaves 10, which fits, so the newest, a, stays.
		new FileCache(tmp.getRoot(), 15, -1);
		waitUntilGone(oldest);
		waitUntilGone(middle);
		assertTrue(newest.exists());
	}

	private File file(String name, int size, long modified) throws IOException {
		File f = new File(tmp.getRoot(), name);
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(new byte[size]);
		}
		// Set after closing the stream, since writing updates the modification time.
		f.setLastModified(modified);
		return f;
	}

	/** 清理在后台线程进行 */
	private static void waitUntilGone(File f) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		// Fails if the file still exists after 10 seconds.
		while (f.exists()) {
			assertTrue(f + " was not deleted", System.currentTimeMillis() < end);
			Thread.sleep(5);
		}
	}
}
