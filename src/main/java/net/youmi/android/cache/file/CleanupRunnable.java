/*
 * Runs on its own thread to trim the cache directory, swallowing every error. It deletes each file
 * older than the cache's maxAge. When maxSize is positive, it then sorts the remaining files with
 * CacheFileComparator and deletes from the front of that order until their total length fits
 * maxSize.
 */
package net.youmi.android.cache.file;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * 删除过期文件，并在超过最大容量时按排序顺序删除文件
 */
class CleanupRunnable implements Runnable {
	final FileCache cache;

	CleanupRunnable(FileCache cache) {
		this.cache = cache;
	}

	@Override
	public void run() {
		try {
			File dir = this.cache.cacheDir;
			if (dir.exists() || dir.mkdirs()) {
				File[] files = this.cache.listFiles();
				if (files != null && files.length > 0) {
					List<File> list = new ArrayList<File>();
					long totalSize = 0;
					for (int i = 0; i < files.length; i++) {
						File f = files[i];
						if (this.cache.isExpired(f)) {
							try {
								f.delete();
							} catch (Throwable t) {

							}
						} else {
							if (f.exists()) {
								if (this.cache.maxSize != -1
										&& this.cache.maxSize > 0) {
									long len = f.length();
									totalSize += len;
									list.add(f);
								}
							}
						}
					}
					Collections.sort(list, new CacheFileComparator(this.cache));
					Iterator<File> it = list.iterator();
					// 最多删除的次数
					int reTryDelete = 10000;
					// Example: maxSize 100 and kept files of 60, 50 and 40 bytes make 150;
					// deleting a first sorted file of 60 leaves 90 and ends the loop. The counter
					// bounds the number of passes.
					while (totalSize > this.cache.maxSize && it.hasNext()) {
						try {
							File file = it.next();
							totalSize = totalSize - file.length();
							it.remove();
							try {
								file.delete();
							} catch (Throwable t) {

							}
						} catch (Throwable t) {

						}
						reTryDelete--;
						if (reTryDelete < 0) {
							break;
						}
					}

				}
			}
		} catch (Throwable t) {
		}
	}
}
