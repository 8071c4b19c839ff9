package com.cyvifen.android.netsvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailabilityLight;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;

import standin.AppServer;
import standin.TestServer;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(shadows = FcmRegistrarTest.ShadowGoogleApiAvailability.class)
public class FcmRegistrarTest {

    /** The device's Google Play services (the host's part): reported present. */
    @Implements(GoogleApiAvailabilityLight.class)
    public static class ShadowGoogleApiAvailability {
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }
    }

    private AppServer server;

    @After
    public void tearDown() {
        if (server != null) server.stop();
    }

    /** The registrar, started as runMainInit starts it, sends the messaging token (trf) until the server confirms it. */
    @Test
    public void registrationIdReachesServer() throws Exception {
        Settings.Secure.putString(CyviFenApplication.appContext.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        server = TestServer.start(null, null);

        FcmRegistrar registrar = FcmRegistrar.getInstance();

        assertTrue(TestServer.await(() -> {
            ShadowLooper.idleMainLooper();   // the token task calls its listener on the main thread
            return !SharedPreferencesManager.getString("registration_id_sent", "").isEmpty();
        }));
        String token = registrar.getRegid(false);
        assertEquals(token, SharedPreferencesManager.getString("registration_id_sent", ""));
        assertEquals(token, server.registrations.get("a1b2c3d4e5f60718"));
    }
}
