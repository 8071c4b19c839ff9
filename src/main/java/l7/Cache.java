package l7;

import java.io.File;

/**
 * Media held in the app's cache.
 */
public class Cache {
    /** One cached video, possibly still being filled. */
    public static class CacheEntry {
        private final File file;

        public CacheEntry(File file) {
            this.file = file;
        }

        /** Bytes cached so far. */
        public long length() {
            return file.length();
        }
    }
}
