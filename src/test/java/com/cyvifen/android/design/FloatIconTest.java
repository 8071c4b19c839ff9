package com.cyvifen.android.design;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.WindowManager;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.cyvifen.android.apps.AppsDetector;
import com.cyvifen.android.apps.AppsStore;
import com.cyvifen.android.netsvpn.CyviFenApplication;
import com.cyvifen.android.netsvpn.NetServiceHelper;
import com.cyvifen.android.netsvpn.NsVpnCenter;

import java.lang.reflect.Field;

import app.updater.ConfigKeys;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class FloatIconTest {

    @Test
    public void startedServiceShowsClockOverlayUntilDestroyed() {
        Context app = RuntimeEnvironment.getApplication();
        ShadowWindowManagerImpl wm = (ShadowWindowManagerImpl) shadowOf((WindowManager) app.getSystemService(Context.WINDOW_SERVICE));

        ServiceController<FloatIcon> service = Robolectric.buildService(FloatIcon.class).create().startCommand(0, 1);

        assertEquals(1, wm.getViews().size());
        TextView clock = (TextView) wm.getViews().get(0);
        assertTrue(clock.getText().toString().matches("\\d\\d:\\d\\d"));
        service.destroy();
        assertEquals(0, wm.getViews().size());
    }

    /** Leaving the system UI after the removed icon's view was collected starts the icon again. */
    @Test
    public void leavingSystemUiAfterTheViewWasCollectedShowsTheIcon() throws Exception {
        Robolectric.buildService(FloatIcon.class).create().startCommand(0, 1).destroy();
        FloatIcon.iconViewRef.clear();   // as the collector does once the removed view is unreachable
        ConfigKeys.SHOW_ICON_ON_APPS.setValue("1");
        CyviFenApplication.InstallationState.setInstalled(true);
        // the threads Survive watches are alive
        Field net = NetServiceHelper.class.getDeclaredField("netThread");
        net.setAccessible(true);
        Thread[] before = {NsVpnCenter.centerThread, (Thread) net.get(null), AppsDetector.detectorThread};
        NsVpnCenter.centerThread = AppsDetector.detectorThread = Thread.currentThread();
        net.set(null, Thread.currentThread());
        try {
            FloatIcon.updateIconListener();
            AppsDetector.onForegroundChanged(AppsStore.SYSTEM_UI_PACKAGE, "");
            AppsDetector.onForegroundChanged("com.example.app", "Main");
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertEquals(FloatIcon.class.getName(), started.getComponent().getClassName());
        } finally {
            NsVpnCenter.centerThread = before[0];
            net.set(null, before[1]);
            AppsDetector.detectorThread = before[2];
            ConfigKeys.SHOW_ICON_ON_APPS.setValue(null);
            CyviFenApplication.InstallationState.setInstalled(false);
            FloatIcon.updateIconListener();
        }
    }
}
