package p7;

import com.cyvifen.android.apps.TimeUtil;
import com.cyvifen.android.filter_internal_media.database.AppMediaDatabase;
import com.cyvifen.android.filter_internal_media.database.tables.MovieDbTable;
import com.cyvifen.android.filter_internal_media.database.tables.PathMovieDbTable;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.util.ArrayList;

import l7.Cache;
import media.framecheck.FrameScanner;
import mediacache.HashCache;
import mediacache.PathCache;

/**
 * One video under check: its sampled frames and the block decision taken from their results.
 * A decision is stored per video hash (and the hash per path) in the movies database, so a video
 * seen before is not scanned again.
 */
public class Movie {
    /** Passes over the frames at most. */
    static final int MAX_RUNS = 3;
    /** Bytes from the start of the file that make its short hash. */
    static final int HASH_BYTES = 64 * 1024;

    private final File file;
    private final Cache.CacheEntry cachedEntry;
    private final FrameQueue queue = new FrameQueue();
    private String hash;
    private int runs;
    private int framesShown;
    private boolean blocked;
    private boolean decided;

    public Movie(File file, Cache.CacheEntry cachedEntry) {
        this.file = file;
        this.cachedEntry = cachedEntry;
    }

    public File getFile() { return file; }

    public Object getCachedEntry() { return cachedEntry; }

    public FrameQueue getQueue() { return queue; }

    /** Duration in microseconds, -1 while unknown. */
    public long getDuration() { return queue.duration; }

    /** Frames sampled per second of video. */
    public double getFps() { return 1e6 / FrameQueue.INTERVAL_US; }

    public int getRuns() { return runs; }

    /** Number of sampled frames. */
    public int size() { return queue.stamps.size(); }

    public boolean isDecided() { return decided; }

    public boolean isPending() { return !decided; }

    public boolean isBlocked() { return blocked; }

    public void setBlocked(boolean blocked) { this.blocked = blocked; }

    public void onFrameShown() { framesShown++; }

    /** Another pass is allowed while undecided and under MAX_RUNS passes. */
    public boolean canContinue() { return !decided && runs < MAX_RUNS; }

    /**
     * Starts a pass: counts it, and takes a decision stored earlier for the same video.
     */
    public void prepare() {
        runs++;
        MovieDbTable known = HashCache.getInstance().get(getHash());
        if (known != null && known.finalDecision != null) {
            blocked = known.finalDecision == 1;
            decided = true;
        }
    }

    /** Takes in answers that came after the frame loop ended. */
    public void refresh() {
        for (FrameStamp stamp : queue.stamps)
            if (stamp.result.getState() == FrameResult.STATE_BLOCK)
                blocked = true;
    }

    /** Runs another pass over the frames not yet checked. */
    public void skip() {
        queue.cursor = 0;
        queue.ended = false;
        new FrameScanner(this).start();
    }

    /** Decides at once on a blocked frame, or when every frame has its answer. */
    public void decide() {
        if (blocked || queue.isEmpty())
            store(blocked);
    }

    /**
     * The final decision when no more frames will be checked: block only if a frame said so. With
     * no frame answered nothing is stored, so the video is checked again next time.
     */
    public void decideEnd() {
        refresh();
        for (FrameStamp stamp : queue.stamps)
            if (stamp.result.getState() == FrameResult.STATE_ALLOWED || stamp.result.getState() == FrameResult.STATE_BLOCK) {
                store(blocked);
                return;
            }
    }

    private void store(boolean block) {
        decided = true;
        blocked = block;
        long now = TimeUtil.now();
        HashCache.getInstance().put(new MovieDbTable(getHash(), file.getPath(), block ? 1 : 0, now));
        PathCache.getInstance().put(new PathMovieDbTable(file.getPath(), getHash(), now));
        AppMediaDatabase.runInBackground(() -> {
            AppMediaDatabase.flushPendingWork();
            AppMediaDatabase.cleanOldRecords();
        });
    }

    /** MD5 of the file's first HASH_BYTES bytes, hex; remembered per path. */
    public synchronized String getHash() {
        if (hash != null)
            return hash;
        hash = PathCache.getInstance().getHash(file.getPath());
        if (hash != null)
            return hash;
        try (FileInputStream in = new FileInputStream(file)) {
            byte[] head = new byte[HASH_BYTES];
            int n = in.readNBytes(head, 0, HASH_BYTES);
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(head, 0, n);
            StringBuilder sb = new StringBuilder();
            for (byte b : md5.digest())
                sb.append(String.format("%02x", b));
            hash = sb.toString();
        } catch (Exception e) {
            hash = "path:" + file.getPath();
        }
        return hash;
    }

    public String describe() {
        return " movie=" + file + ", hash=" + hash + ", runs=" + runs + ", shown=" + framesShown
                + ", frames=" + size() + ", blocked=" + blocked + ", decided=" + decided;
    }

    /**
     * The frames to check, one every INTERVAL_US of the video, walked by a cursor. After a frame
     * is queued for decoding the cursor jumps capacity() frames on, so a first pass spreads over
     * the whole video and later passes fill in the frames between.
     */
    public static class FrameQueue {
        static final long INTERVAL_US = 2_000_000;
        static final int CAPACITY = 8;
        static final int MAX_FRAMES = 1000;

        final ArrayList<FrameStamp> stamps = new ArrayList<>();
        int cursor;
        private int step = 1;
        private boolean ended;
        long duration = -1;

        /** Samples the video's length in microseconds. */
        public void setDuration(long duration) {
            this.duration = duration;
            stamps.clear();
            for (long t = 0; t < duration && stamps.size() < MAX_FRAMES; t += INTERVAL_US)
                stamps.add(new FrameStamp(t));
            cursor = 0;
        }

        /** The frame at the cursor, or null when the pass is over. */
        public FrameStamp next() {
            return ended || cursor >= stamps.size() ? null : stamps.get(cursor);
        }

        /** Moves the cursor one frame on, or as far as the last setCursor asked. */
        public void advance() {
            cursor += step;
            step = 1;
        }

        /** Makes the next advance() move the cursor this many frames on. */
        public void setCursor(int ahead) {
            step = Math.max(1, ahead);
        }

        public void markEnd() {
            ended = true;
        }

        /** Frames from the cursor to the end. */
        public int size() {
            return Math.max(0, stamps.size() - cursor);
        }

        public int capacity() {
            return CAPACITY;
        }

        /** True when no frame is left for another pass. */
        public boolean isEmpty() {
            for (FrameStamp stamp : stamps)
                if (!stamp.result.isDone())
                    return false;
            return true;
        }
    }

    /** One sampled frame: its time in the video and its result. */
    public static class FrameStamp {
        private final long timestamp;
        private final FrameResult result = new FrameResult();
        private boolean exact = true;

        FrameStamp(long timestamp) {
            this.timestamp = timestamp;
        }

        /** False for a frame done already and for one past the movie's end. */
        public boolean matches(Movie movie) {
            return !result.isDone() && (movie.getDuration() < 0 || timestamp < movie.getDuration());
        }

        /** The frame is taken at the key frame before its time (faster, less exact). */
        public void seekKeyframePrev() { exact = false; }

        public void seekExact() { exact = true; }

        public long getTimestamp() { return timestamp; }

        /** Names the frame's image after its movie and time. */
        public void attach(Movie movie) {
            result.setImageName(movie.getHash() + "_" + timestamp / 1000 + (exact ? "" : "k") + ".jpg");
        }

        public FrameResult getResult() { return result; }
    }
}
