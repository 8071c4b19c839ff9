package com.cyvifen.android.design;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.WindowManager;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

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
}
