package media.framecheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import org.robolectric.RuntimeEnvironment;

import app.updater.ConfigKeys;

import com.cyvifen.android.apps.TimeUtil;
import com.cyvifen.android.filter_internal_media.database.AppMediaDatabase;
import com.cyvifen.android.filter_internal_media.database.tables.MovieDbTable;
import com.cyvifen.android.filter_internal_media.database.tables.PathMovieDbTable;

import imagecheck.ImageCheckServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import mediacache.HashCache;
import mediacache.PathCache;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.util.DataSource;

import p7.FrameResult;
import p7.Movie;

@RunWith(RobolectricTestRunner.class)
public class FrameScannerTest {
    private static final long DAY_MS = 86_400_000L;
    private ImageCheckServer server;

    @Before
    public void startServer() throws IOException {
        server = new ImageCheckServer(50);
        ConfigKeys.IMAGE_CHECK_URL.setValue(server.url());
        // Robolectric's network is connected but offers no internet capability until given one.
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static Movie movie(String name) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(name.getBytes(StandardCharsets.UTF_8));
        }
        Movie movie = new Movie(file, null);
        movie.getQueue().setDuration(10_000_000);
        return movie;
    }

    /** Hands a solid-colour frame to the scanner's upload path and waits for the answer. */
    private static FrameResult check(Movie movie, int color) throws InterruptedException {
        Movie.FrameStamp stamp = movie.getQueue().next();
        stamp.attach(movie);
        Bitmap bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        new FrameScanner(movie).checkFrame(stamp, bitmap);
        for (int i = 0; i < 100 && stamp.getResult().getState() == FrameResult.STATE_PENDING; i++)
            Thread.sleep(100);
        return stamp.getResult();
    }

    @Test
    public void blockAnswerForAFrameBlocksTheMovieAndIsRemembered() throws Exception {
        Movie movie = movie("red.mp4");
        assertEquals(FrameResult.STATE_BLOCK, check(movie, Color.RED).getState());
        assertTrue(movie.isBlocked());
        assertTrue(movie.isDecided());

        Movie again = new Movie(movie.getFile(), null);
        again.prepare();
        assertTrue(again.isDecided());
        assertTrue(again.isBlocked());
    }

    @Test
    public void allowAnswerLeavesTheMovieOpenUntilItsEnd() throws Exception {
        Movie movie = movie("green.mp4");
        assertEquals(FrameResult.STATE_ALLOWED, check(movie, Color.GREEN).getState());
        assertFalse(movie.isDecided());
        movie.decideEnd();
        assertTrue(movie.isDecided());
        assertFalse(movie.isBlocked());
    }

    @Test
    public void laterPassChecksTheFramesTheFirstPassLeft() throws Exception {
        // the scanner skip() starts finds only an audio track, so its passes end without decoding
        DataSource.setFileDescriptorTransform((fd, offset) -> "clip");
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("clip"), MediaFormat.createAudioFormat("audio/raw", 8000, 1), new byte[0]);
        Movie movie = movie("clip.mp4");
        Movie.FrameQueue queue = movie.getQueue();
        check(movie, Color.GREEN);
        // the first pass jumps capacity() frames on, past the end of this 5-frame clip
        queue.setCursor(queue.capacity());
        queue.advance();
        assertNull(queue.next());
        queue.markEnd();

        movie.skip();
        Movie.FrameStamp stamp = queue.next();
        for (; stamp != null && !stamp.matches(movie); stamp = queue.next())
            queue.advance();
        assertNotNull(stamp);
        assertEquals(2_000_000, stamp.getTimestamp());
        for (int i = 0; i < 100 && !movie.isDecided(); i++)
            Thread.sleep(50);
    }

    @Test
    public void scanWithNoAnsweredFrameStoresNoDecision() throws Exception {
        Movie movie = movie("unanswered.mp4");
        movie.decideEnd();
        Movie again = new Movie(movie.getFile(), null);
        again.prepare();
        assertFalse(movie.isDecided() || again.isDecided());
    }

    @Test
    public void cachesFlushIntoTheMoviesDatabaseAndWeekOldRowsAreCleaned() {
        long now = TimeUtil.now();
        HashCache.getInstance().put(new MovieDbTable("old", "/old.mp4", 1, now - 8 * DAY_MS));
        HashCache.getInstance().put(new MovieDbTable("new", "/new.mp4", 0, now - DAY_MS));
        PathCache.getInstance().put(new PathMovieDbTable("/old.mp4", "old", now - 8 * DAY_MS));
        PathCache.getInstance().put(new PathMovieDbTable("/new.mp4", "new", now - DAY_MS));
        AppMediaDatabase.flushPendingWork();
        assertNotNull(AppMediaDatabase.getInstance().movieDao().getByHash("old"));

        AppMediaDatabase.cleanOldRecords();
        assertNull(AppMediaDatabase.getInstance().movieDao().getByHash("old"));
        assertNull(PathCache.getInstance().getHash("/old.mp4"));
        assertEquals(0, (int) AppMediaDatabase.getInstance().movieDao().getByHash("new").finalDecision);
        assertEquals("new", PathCache.getInstance().getHash("/new.mp4"));
    }
}
