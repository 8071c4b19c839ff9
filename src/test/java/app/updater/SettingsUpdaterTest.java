package app.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import device.DeviceState;
import standin.AppServer;
import standin.TestServer;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SettingsUpdaterTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private AppServer server;

    @After
    public void tearDown() throws Exception {
        awaitUpdaterEnd();
        if (server != null) server.stop();
    }

    /** The update runs on its own thread. */
    private static boolean awaitUpdaterEnd() throws InterruptedException {
        return TestServer.await(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getClass().getName().startsWith(SettingsUpdater.class.getName() + "$")));
    }

    private void serve(String settingsJson) throws Exception {
        File settings = tmp.newFile("settings.json");
        Files.write(settings.toPath(), settingsJson.getBytes(StandardCharsets.UTF_8));
        server = TestServer.start(settings, null);
    }

    private static String setting(SettingFlags.Flag flag) {
        return SettingsUpdater.getSettings().get(flag);
    }

    /** A payload marked okokok is stored and applied; a bad step (the pattern) does not stop the next. */
    @Test
    public void storesAndAppliesAcceptedSettings() throws Exception {
        serve("{\"" + SettingFlags.LAST_PARAM.key + "\":\"okokok\",\"" + SettingFlags.HTML_UPDATES.key + "\":\"h1,5\","
                + "\"" + SettingFlags.SUGGEST_INSTALL_PATTERN.key + "\":\"(\",\"" + SettingFlags.DEVICE_STATE.key + "\":\"3\"}");

        SettingsUpdater.updateSettingsNow(false);

        assertTrue(TestServer.await(() -> DeviceState.getState() == 3));
        assertEquals("h1,5", setting(SettingFlags.HTML_UPDATES));
        assertEquals("(", setting(SettingFlags.SUGGEST_INSTALL_PATTERN));
        assertTrue(server.getRequests().stream().anyMatch(r -> "update_settings".equals(r.get("cmd"))));
    }

    @Test
    public void payloadWithoutOkokokChangesNothing() throws Exception {
        String before = setting(SettingFlags.HTML_UPDATES);
        serve("{\"" + SettingFlags.LAST_PARAM.key + "\":\"partial\",\"" + SettingFlags.HTML_UPDATES.key + "\":\"h2,7\"}");

        SettingsUpdater.updateSettingsNow(false);

        assertTrue(TestServer.await(() -> "partial".equals(SettingFlags.LAST_PARAM.getValue())));
        assertTrue(awaitUpdaterEnd());
        assertEquals(before, setting(SettingFlags.HTML_UPDATES));
    }
}
