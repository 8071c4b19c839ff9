package popups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.cyvifen.android.apps.AppsDetector;
import com.cyvifen.android.netsvpn.R;
import com.cyvifen.android.screens.DisclosureActivity;
import com.cyvifen.android.screens.SuggestInstallApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;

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

    private static View button(Activity screen, int text) {
        ArrayList<View> found = new ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(found, screen.getString(text), View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    /** The disclaimer's refuse button sits below the other and leaves only a disclosure that may be refused. */
    @Test
    public void disclaimerRefuseButton() {
        Activity screen = Robolectric.buildActivity(DisclosureActivity.class).setup().visible().get();
        assertTrue(button(screen, R.string.disclaimer_refuse_button).getTop() >= button(screen, R.string.disclaimer_button).getBottom());
        button(screen, R.string.disclaimer_refuse_button).performClick();   // accessibility: refusable
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

        button(screen, R.string.disclaimer_button).performClick();
        button(screen, R.string.disclaimer_button).performClick();
        button(screen, R.string.disclaimer_refuse_button).performClick();   // privacy: not refusable
        assertNull(shadowOf(app).getNextStartedActivity());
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
