package popups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.cyvifen.android.apps.AppsDetector;
import com.cyvifen.android.netsvpn.R;
import com.cyvifen.android.screens.SuggestInstallApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PopScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void pagesCarryTheirTexts() {
        View notConnected = PopScreens.ScreenBuilder.createPopup(null, "notConnected");
        assertEquals(app.getString(R.string.not_connected_title), text(notConnected, R.id.block_page_main_text));
        assertEquals(app.getString(R.string.not_connected_subtext1), text(notConnected, R.id.block_page_secondary_text));
        assertEquals(app.getString(R.string.not_connected_subtext2), text(notConnected, R.id.block_page_secondary_text_2));
        assertEquals(app.getString(R.string.not_connected_subtext3), text(notConnected, R.id.block_page_secondary_text_3));

        View update = PopScreens.ScreenBuilder.createPopup(v -> { }, "updateApp");
        assertEquals(app.getString(R.string.update_app_page_title), text(update, R.id.block_page_main_text));
        assertTrue(text(update, R.id.block_page_secondary_text).length() > 0);
    }

    @Test
    public void showScreenOpensSuggestInstallOnly() {
        PopScreens.showScreen(PopScreens.ScreenId.vpnDisconnect);
        assertNull(shadowOf(app).getNextStartedActivity());

        PopScreens.showScreen(PopScreens.ScreenId.suggestApp);
        assertEquals(SuggestInstallApp.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void popupHeldBackSixSecondsAfterAnotherSource() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        AppsDetector.lastUsageAccessPrompt = SystemClock.elapsedRealtime();

        assertFalse(PopScreens.canShowPopup(PopScreens.ScreenId.popupService));
        assertTrue(PopScreens.canShowPopup(PopScreens.ScreenId.appsDetector));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(PopScreens.canShowPopup(PopScreens.ScreenId.popupService));
    }
}
