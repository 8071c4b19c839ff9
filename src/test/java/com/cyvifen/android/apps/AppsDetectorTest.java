package com.cyvifen.android.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;

import com.cyvifen.android.custom_rom.manufacturers.samsung.SendCommands;
import com.cyvifen.android.netsvpn.ShowBlockNotifications;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AppsDetectorTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppsDetector.currentAppsStore = new AppsStore("self");
        AppsDetector.foregroundState.set("", "");
        AppsDetector.lastEventTime = 0;
        AppsStore.DEFAULT_ACTION = AppsStore.ACTION_ALLOW;
        com.cyvifen.android.apps.blockpage.BlockWhenVpnOff.onVpnEstablished();   // a VPN test before may have closed it
        com.cyvifen.android.netsvpn.CyviFenApplication.InstallationState.setInstalled(true);
    }

    private AppInfo addApp(String pkg, int category) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app.getPackageManager()).setApplicationIcon(pkg, new ColorDrawable());
        AppInfo appInfo = new AppInfo(pkg);
        appInfo.setPermissions(category, false, false);
        AppsDetector.currentAppsStore.apps.put(pkg, appInfo);
        return appInfo;
    }

    private void bringToFront(String pkg) {
        UsageStatsManager usm = app.getSystemService(UsageStatsManager.class);
        shadowOf(usm).addEvent(ShadowUsageStatsManager.EventBuilder.buildEvent().setPackage(pkg)
                .setClass(pkg + ".MainActivity").setTimeStamp(System.currentTimeMillis() - 1000)
                .setEventType(UsageEvents.Event.ACTIVITY_RESUMED).build());
        AppsDetector.poll(app);
    }

    @Test
    public void blockedAppInFrontOpensBlockPageAndListedNotification() {
        addApp("com.example.game", AppInfo.CATEGORY_BLOCKED);

        bringToFront("com.example.game");

        assertEquals("com.example.game", AppsDetector.foregroundState.packageName);
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(BlockerPopup.class.getName(), page.getComponent().getClassName());
        assertEquals("list", page.getStringExtra("Cause"));
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertNotNull(shadowOf(nm).getNotification(10000));

        ShowBlockNotifications list = Robolectric.buildActivity(ShowBlockNotifications.class).setup().get();
        ListView listView = list.getListView();
        assertEquals(1, listView.getAdapter().getCount());
    }

    /** Samsung's plugin answering multipleUsersSupported=false does not stop detection. */
    @Test
    public void samsungMultiUserAnswerLeavesDetectionRunning() {
        addApp("com.example.game", AppInfo.CATEGORY_BLOCKED);
        long id = SendCommands.createIntent(new ArrayList(), "com.ssplgn.main").getLongExtra("INTENT_ID", 0);
        ArrayList answer = new ArrayList(Arrays.asList(new ArrayList(Arrays.asList("multipleUsersSupported", false, null))));
        app.sendBroadcast(new Intent("com.ssplgn.main.api.ACTION_FINISHED").putExtra("INTENT_ID", id).putExtra("RETURN_VALUES", answer));
        shadowOf(android.os.Looper.getMainLooper()).idle();

        bringToFront("com.example.game");

        assertEquals("list", shadowOf(app).getNextStartedActivity().getStringExtra("Cause"));
    }

    @Test
    public void allowedAppInFrontOpensNothing() {
        addApp("com.example.reader", AppInfo.CATEGORY_ALLOWED);

        bringToFront("com.example.reader");

        assertEquals("com.example.reader", AppsDetector.foregroundState.packageName);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void decisionCauses() {
        AppsDetector.BlockDecision d = new AppsDetector.BlockDecision();
        AppInfo a = new AppInfo("p");
        d.reset("p");

        a.setPermissions(AppInfo.CATEGORY_ALLOWED, true, true);
        d.decide(a, false, false, AppsStore.ACTION_ALLOW, false);
        assertFalse(d.blocked);
        d.decide(a, true, false, AppsStore.ACTION_ALLOW, false);
        assertEquals("time_table", d.cause);
        a.setPermissions(AppInfo.CATEGORY_ALLOWED, true, false);
        d.decide(a, true, false, AppsStore.ACTION_ALLOW, false);
        assertFalse("time table applies only to selective apps", d.blocked);
        d.decide(a, false, true, AppsStore.ACTION_ALLOW, false);
        assertEquals("time_table", d.cause);

        a.setPermissions(AppInfo.CATEGORY_UNKNOWN, false, false);
        d.decide(a, false, false, AppsStore.ACTION_ALLOW, false);
        assertFalse(d.blocked);
        d.decide(a, false, false, AppsStore.ACTION_BLOCK, false);
        assertEquals("default", d.cause);

        a.setPermissions(AppInfo.CATEGORY_BLOCKED, false, false);
        d.decide(a, false, false, AppsStore.ACTION_ALLOW, false);
        assertTrue(d.blocked);
        assertEquals("list", d.cause);

        a.replaceIndex(AppInfo.LIST_GROUP, 3);
        d.decide(a, false, false, AppsStore.ACTION_ALLOW, false);
        assertEquals("group_list", d.cause);
        a.replaceIndex(AppInfo.LIST_USER, 0);
        d.decide(a, false, false, AppsStore.ACTION_ALLOW, false);
        assertEquals("user_list", d.cause);

        a.setContentFilter(7, true);
        d.decide(a, false, false, AppsStore.ACTION_ALLOW, false);
        assertEquals("content", d.cause);
    }

    @Test
    public void blockNotificationRateLimitIsFifteenMinutes() {
        AppInfo game = addApp("com.example.game", AppInfo.CATEGORY_BLOCKED);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofHours(1));

        bringToFront("com.example.game");
        assertTrue(AppsDetector.isNotificationRateLimited(game));

        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMinutes(14));
        assertTrue(AppsDetector.isNotificationRateLimited(game));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertFalse(AppsDetector.isNotificationRateLimited(game));
    }

    @Test
    public void networkClosedOverlayShowsNotConnectedPage() {
        org.robolectric.shadows.ShadowWindowManagerImpl wm = (org.robolectric.shadows.ShadowWindowManagerImpl)
                shadowOf((android.view.WindowManager) app.getSystemService(android.content.Context.WINDOW_SERVICE));

        Robolectric.buildService(BlockerPopupService.class,
                new Intent().putExtra("BlockType", BlockerPopupService.TYPE_NETWORK_CLOSED)).create().startCommand(0, 1);
        assertEquals(1, wm.getViews().size());
        android.widget.TextView title = wm.getViews().get(0).findViewById(com.cyvifen.android.netsvpn.R.id.block_page_main_text);
        assertEquals(app.getString(com.cyvifen.android.netsvpn.R.string.not_connected_title), title.getText().toString());

        BlockerPopupService.updatePopup(-1, null);
        assertEquals("shown again, not twice", 1, wm.getViews().size());
        BlockerPopupService.updatePopup(0, null);
        assertEquals(0, wm.getViews().size());
    }
}
