/*
 * Names files inside one directory by key and trims that directory in the background. The
 * constructor rejects a null path or an existing non-directory with IOException and creates the
 * directory. It then starts a CleanupRunnable thread when at least one of maxSize and maxAge is
 * positive. That thread reads the package-private maxSize, cacheDir, isExpired and listFiles.
 */
package net.youmi.android.cache.file;

import java.io.File;
import java.io.IOException;

/**
 * 目录中的文件缓存，按总大小和生命周期在后台清理
 */
public class FileCache {
    /**
     * Any value of zero or below means no size limit; otherwise it is a byte total summed over
     * file lengths.
     */
    long maxSize = -1;
    // 生命周期，单位ms
    private long maxAge = -1;
    File cacheDir;

    public FileCache(File cacheDir, long maxSize, long maxAge) throws IOException {

        if (cacheDir == null) {
            throw new IOException("directory must not be null");
        }

        if (cacheDir.exists() == true && cacheDir.isDirectory() == false) {
            throw new IOException("please set a file cache directory");
        }

        this.cacheDir = cacheDir;
        this.maxSize = maxSize;
        this.maxAge = maxAge;

        this.ensureDirectory();

        this.startCleanup();
    }

    boolean isExpired(File f) {

        if (f != null && maxAge != -1 && maxAge > 0) {
            long now = System.currentTimeMillis();
            // Example: with maxAge 3,600,000 ms, a file last modified two hours ago has a diff of
            // 7,200,000 and is expired; a maxAge of zero or below never expires a file.
            long diff = now - f.lastModified();
            if (diff > maxAge) {
                return true;
            }
        }
        return false;
    }

    private void ensureDirectory() {
        try {
            if (cacheDir != null && cacheDir.exists() == false) {
                cacheDir.mkdirs();
            }
        } catch (Throwable t) {

        }
    }

    private void startCleanup() {
        try {

            if ((maxSize != -1 || maxAge != -1) && (maxSize > 0 || maxAge > 0)) {
                CleanupRunnable r = new CleanupRunnable(this);
                Thread t = new Thread(r);
                t.start();
            }

        } catch (Throwable t) {

        }
    }

    public String getFilePath(String key) {
        return this.cacheDir.getAbsolutePath() + "/" + key;
    }

    public File[] listFiles() {
        return this.cacheDir.listFiles();
    }

    public File getFile(String key) {
        File f = null;
        try {
            String path = getFilePath(key);
            f = new File(path);
        } catch (Throwable t) {

        }
        return f;
    }

}
