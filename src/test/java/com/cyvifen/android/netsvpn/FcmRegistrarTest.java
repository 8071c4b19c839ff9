package com.cyvifen.android.netsvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import standin.AppServer;
import standin.TestServer;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class FcmRegistrarTest {

    private AppServer server;

    @After
    public void tearDown() {
        if (server != null) server.stop();
    }

    /** A received registration id is sent (trf) until the server confirms it, then recorded as sent. */
    @Test
    public void registrationIdReachesServer() throws Exception {
        server = TestServer.start(null, null);

        FcmRegistrar.getInstance().onRegidReceived("token-1");

        assertTrue(TestServer.await(() -> "token-1".equals(SharedPreferencesManager.getString("registration_id_sent", ""))));
        assertEquals("token-1", server.registrations.get(DeviceInfo.getHardwareId()));
    }
}
