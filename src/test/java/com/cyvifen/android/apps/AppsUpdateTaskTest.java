package com.cyvifen.android.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.cyvifen.android.netsvpn.CyviFenApplication;
import com.cyvifen.android.netsvpn.SharedPreferencesManager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import standin.AppServer;
import standin.TestServer;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AppsUpdateTaskTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private AppServer server;

    @After
    public void tearDown() {
        if (server != null) server.stop();
    }

    private void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** The sync sends one line per package and applies the reply's code to each entry. */
    @Test
    public void syncSendsPackagesAndAppliesCodes() throws Exception {
        File codes = tmp.newFile("codes.txt");
        Files.write(codes.toPath(), "com.example.video=02\ncom.example.maps=51\n".getBytes(StandardCharsets.UTF_8));
        server = TestServer.start(tmp.newFile("settings.json"), codes);
        // Not "self", which other tests sync in the background (runs of one list are rate limited).
        AppsStore list = new AppsStore("main");
        for (String pkg : new String[]{"com.example.video", "com.example.maps"}) {
            install(pkg);
            list.apps.put(pkg, new AppInfo(pkg));
        }

        new AppsUpdateTask(new ArrayList(Arrays.asList("com.example.video", "com.example.maps")), list, "0", "test").run();

        Map<String, String> sent = server.getRequests().stream().filter(r -> "main".equals(r.get("param"))).findFirst().get();
        assertEquals("apps", sent.get("cmd"));
        String[] lines = sent.get("packages_names").split(";");
        assertEquals(2, lines.length);
        assertEquals("com.example.video", lines[0].split(",")[0]);
        // "02": content 0 (blocked), flag 2 -> usage-limit and time-table blocking
        AppInfo video = list.get("com.example.video");
        assertEquals(0, video.getCategory());
        assertTrue(video.addBlocked && video.selectiveTimeTable);
        // "51": content 5 is remapped to 2, flag 1 -> neither
        AppInfo maps = list.get("com.example.maps");
        assertEquals(2, maps.getCategory());
        assertFalse(maps.addBlocked || maps.selectiveTimeTable);
    }

    /** A task built on another thread while a run waits for its reply leaves that run's packages to it. */
    @Test
    public void taskBuiltDuringARunKeepsThatRunsPackages() throws Exception {
        File codes = new File(tmp.getRoot(), "codes");
        // a pipe: the server's reply waits until the test writes the codes
        assertEquals(0, new ProcessBuilder("mkfifo", codes.getPath()).start().waitFor());
        server = TestServer.start(tmp.newFile("settings.json"), codes);
        AppsStore list = new AppsStore("held");
        install("com.example.video");
        list.apps.put("com.example.video", new AppInfo("com.example.video"));
        Thread run = new Thread(new AppsUpdateTask(new ArrayList(Arrays.asList("com.example.video")), list, "0", "test"));
        run.start();
        try {
            assertTrue(TestServer.await(() -> server.getRequests().stream().anyMatch(r -> "held".equals(r.get("param")))));
            new AppsUpdateTask(new ArrayList(Arrays.asList("com.example.maps", "com.example.chat")), new AppsStore("other"), "0", "test");
        } finally {
            Files.write(codes.toPath(), "com.example.video=02\n".getBytes(StandardCharsets.UTF_8));
        }
        run.join();
        assertEquals(0, list.get("com.example.video").getCategory());
    }

    /** A synced tt with the current slot set blocks the app marked for the time table when it comes to the front. */
    @Test
    public void syncedTimeTableBlocksMarkedApp() throws Exception {
        File codes = tmp.newFile("codes.txt");
        Files.write(codes.toPath(), "com.example.chat=12\n".getBytes(StandardCharsets.UTF_8));
        server = TestServer.start(tmp.newFile("settings.json"), codes);
        server.timeTable = "1".repeat(2016);
        AppsStore list = new AppsStore("timed");
        install("com.example.chat");
        list.apps.put("com.example.chat", new AppInfo("com.example.chat"));

        new AppsUpdateTask(new ArrayList(Arrays.asList("com.example.chat")), list, "0", "test").run();
        AppsDetector.currentAppsStore = list;
        CyviFenApplication.InstallationState.setInstalled(true);
        AppsDetector.onForegroundChanged("com.example.chat", "com.example.chat.Main");

        assertEquals("time_table", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("Cause"));
    }

    /** The server's next change time (seconds) is kept 2 minutes late, or 0 once past. */
    @Test
    public void nextAutoChangeTime() {
        long future = TimeUtil.now() / 1000 + 3600;
        AppsUpdateTask.AutoChangeScheduler.setNextChangeTime(String.valueOf(future));
        assertEquals(future * 1000 + 120000, SharedPreferencesManager.getLong("NextAutoChangeTime", -1L));

        AppsUpdateTask.AutoChangeScheduler.setNextChangeTime(String.valueOf(TimeUtil.now() / 1000 - 10));
        assertEquals(0, SharedPreferencesManager.getLong("NextAutoChangeTime", -1L));
    }
}
