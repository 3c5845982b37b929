/*
 * Orders files by last-modified time, oldest first, so sorting with it gives the deletion order.
 */
package net.youmi.android.cache.file;

import java.io.File;
import java.util.Comparator;

/**
 * 清理时的删除顺序: 最早修改的文件排在前面
 */
class CacheFileComparator implements Comparator<File> {
	final FileCache cache;

	CacheFileComparator(FileCache cache) {
		this.cache = cache;
	}

	@Override
	public int compare(File f1, File f2) {
		long m1 = f1.lastModified();
		long m2 = f2.lastModified();
		// Comparing avoids the int overflow that subtracting two long times could cause.
		return m1 < m2 ? -1 : (m1 == m2 ? 0 : 1);
	}
}
