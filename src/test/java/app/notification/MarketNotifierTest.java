package app.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;

import com.cyvifen.android.netsvpn.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MarketNotifierTest {

    @Test
    public void downloadStatusPostsItsNotification() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        PatternHolder.DownloadItem item = new PatternHolder.DownloadItem();
        item.packageName = "com.example.maps";
        item.displayName = "Maps";

        item.setState(MarketNotifier.DownloadState.STILL_NOT_START);
        assertNull(shadowOf(nm).getNotification(100));

        item.setState(MarketNotifier.DownloadState.DOWNLOAD_FINISH);
        Notification n = shadowOf(nm).getNotification(100);
        assertNotNull(n);
        assertEquals(app.getString(R.string.shop_notification_download_finished, "'Maps'"),
                n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // the manager is held weakly: once it is collected, later states still post
        Field ref = MarketNotifier.class.getDeclaredField("managerRef");
        ref.setAccessible(true);
        ((WeakReference) ref.get(null)).clear();
        item.setState(MarketNotifier.DownloadState.DOWNLOAD_STOPPED);
        assertEquals(app.getString(R.string.shop_notification_download_stopped, "'Maps'"),
                shadowOf(nm).getNotification(100).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
