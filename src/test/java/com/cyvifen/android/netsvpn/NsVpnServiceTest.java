package com.cyvifen.android.netsvpn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import com.cyvifen.android.apps.AppInfo;
import com.cyvifen.android.apps.AppsDetector;
import com.cyvifen.android.apps.AppsStore;
import com.cyvifen.android.apps.BlockerPopup;
import com.cyvifen.android.apps.BlockerPopupService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import app.updater.ConfigKeys;
import vpnserver.VpnUdpServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {NsVpnServiceTest.TunBuilderShadow.class, NsVpnServiceTest.ProtectShadow.class, NsVpnServiceTest.OwnerShadow.class})
public class NsVpnServiceTest {

    /** The host's TUN device: establish() hands out an interface; the test reads and writes its packets. */
    @Implements(VpnService.Builder.class)
    public static class TunBuilderShadow {
        @RealObject VpnService.Builder builder;

        @Implementation protected VpnService.Builder addAddress(String address, int prefix) { return builder; }
        @Implementation protected VpnService.Builder addRoute(String address, int prefix) { return builder; }
        @Implementation protected VpnService.Builder addDnsServer(String address) { return builder; }
        @Implementation protected VpnService.Builder addDisallowedApplication(String pkg) { return builder; }

        @Implementation
        protected ParcelFileDescriptor establish() throws IOException {
            return ParcelFileDescriptor.open(tun.file, ParcelFileDescriptor.MODE_READ_WRITE);
        }
    }

    /** protect() of a DatagramSocket reaches a libcore method the host JVM lacks. */
    @Implements(VpnService.class)
    public static class ProtectShadow extends ShadowVpnService {
        @Implementation protected boolean protect(DatagramSocket socket) { return true; }
    }

    @Implements(ConnectivityManager.class)
    public static class OwnerShadow extends ShadowConnectivityManager {
        public static int ownerUid;
        public static InetSocketAddress lastLocal;

        @Implementation
        protected int getConnectionOwnerUid(int protocol, InetSocketAddress local, InetSocketAddress remote) {
            lastLocal = local;
            return ownerUid;
        }
    }

    /**
     * The interface's two directions: packets the device sends (read by the VPN, 0 when none, as a
     * non-blocking TUN gives) and packets the VPN writes back to the device.
     */
    static class Tun {
        final File file;
        final BlockingQueue<byte[]> fromDevice = new LinkedBlockingQueue<>();
        final BlockingQueue<byte[]> toDevice = new LinkedBlockingQueue<>();
        final FileInputStream in;
        final FileOutputStream out;

        Tun() throws IOException {
            file = File.createTempFile("tun", ".dev");
            file.deleteOnExit();
            in = new FileInputStream(file) {
                @Override public int read(byte[] b) {
                    byte[] p = fromDevice.poll();
                    if (p == null) return 0;
                    System.arraycopy(p, 0, b, 0, p.length);
                    return p.length;
                }
                @Override public void close() { }
            };
            out = new FileOutputStream(file) {
                @Override public void write(byte[] b, int off, int len) {
                    byte[] p = new byte[len];
                    System.arraycopy(b, off, p, 0, len);
                    toDevice.add(p);
                }
                @Override public void close() { }
            };
        }

        /** Puts the host's ends in place of the streams the VPN opened on the interface. */
        void attach() {
            if (NsVpnService.vpnInterface != null && NsVpnService.vpnInputStream != in) {
                NsVpnService.vpnInputStream = in;
                ReflectionHelpers.setStaticField(NsVpnService.class, "vpnOutputStream", out);
            }
        }
    }

    static Tun tun;
    private VpnUdpServer server;
    private static final int ALLOWED_UID = 10123, BLOCKED_UID = 10124;

    @Before
    public void setUp() throws Exception {
        tun = new Tun();
        // UserNotification keeps the NotificationManager of the first test's application
        ReflectionHelpers.setStaticField(UserNotification.class, "notificationManager", null);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
        // an installed, protecting app whose screen is on; no helper left by another test
        CyviFenApplication.InstallationState.setInstalled(true);
        NsVpnService.refreshUseInterface(true);
        AppsDetector.screenOn = true;
        AppsDetector.keyguardLocked = false;
        if (NetServiceHelper.instance != null) {
            NetServiceHelper.instance.resetInstance();
        }
        ShadowVpnService.setPrepareResult(null);  // consent given
        SharedPreferencesManager.getInstance().putString("CurrentServerAddress", "127.0.0.3")
                .putString("MainServerAddress", "127.0.0.3").putString("BackupServerAddress", "127.0.0.3");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setPackagesForUid(ALLOWED_UID, "com.example.allowed");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setPackagesForUid(BLOCKED_UID, "com.example.blocked");
        AppsStore store = new AppsStore("test");
        AppInfo allowed = new AppInfo("com.example.allowed");
        allowed.setPermissions(AppInfo.CATEGORY_ALLOWED, false, false);
        AppInfo blocked = new AppInfo("com.example.blocked");
        blocked.setPermissions(AppInfo.CATEGORY_BLOCKED, false, false);
        store.apps.put(allowed.packageName, allowed);
        store.apps.put(blocked.packageName, blocked);
        AppsDetector.currentAppsStore = store;
    }

    @After
    public void tearDown() throws Exception {
        Survive.setFlags(false, false, false);
        NetServiceHelper.requestRestart(0);
        Thread net = NetServiceHelper.netThread;
        if (net != null) {
            net.interrupt();
            net.join(10000);
        }
        if (NetServiceHelper.instance != null) {
            NetServiceHelper.instance.resetInstance();
        }
        NsVpnService.closeInterface();
        if (server != null) {
            server.close();
        }
    }

    /** Starts the service as Survive does and waits until it runs. */
    private void startVpn() throws Exception {
        server = new VpnUdpServer("127.0.0.3", 8000);
        Survive.setFlags(true, false, false);
        Robolectric.buildService(NsVpnService.class).create().startCommand(0, 1);
        awaitVpn();
    }

    /** Waits until the loop reads the host's interface and its tunnel has made the handshake. */
    private void awaitVpn() throws Exception {
        for (int i = 0; i < 200 && !(NsVpnService.readLoopStarted && NsVpnService.vpnInterface != null); i++) {
            Thread.sleep(50);
        }
        assertNotNull("interface built", NsVpnService.vpnInterface);
        tun.attach();
        // the server asks the new client to authenticate; the handshake reaches it
        String control;
        do {
            control = server.controls.poll(10, TimeUnit.SECONDS);
        } while (control != null && !control.startsWith("scon "));
        assertNotNull("scon sent", control);
    }

    static int sum16(byte[] b, int off, int len, int sum) {
        for (int i = 0; i < len; i += 2) {
            sum += ((b[off + i] & 0xff) << 8) | (i + 1 < len ? b[off + i + 1] & 0xff : 0);
        }
        return sum;
    }

    static int fold(int sum) {
        while ((sum >> 16) != 0) sum = (sum & 0xffff) + (sum >> 16);
        return ~sum & 0xffff;
    }

    /** An IPv4 UDP packet with correct header and UDP checksums. */
    static byte[] udp4(int[] src, int[] dst, int srcPort, int dstPort, String text) {
        byte[] data = text.getBytes();
        int udpLength = 8 + data.length;
        byte[] p = new byte[20 + udpLength];
        p[0] = 0x45;
        p[2] = (byte) (p.length >> 8);
        p[3] = (byte) p.length;
        p[8] = 64;
        p[9] = 17;
        for (int i = 0; i < 4; i++) {
            p[12 + i] = (byte) src[i];
            p[16 + i] = (byte) dst[i];
        }
        int ip = fold(sum16(p, 0, 20, 0));
        p[10] = (byte) (ip >> 8);
        p[11] = (byte) ip;
        p[20] = (byte) (srcPort >> 8); p[21] = (byte) srcPort;
        p[22] = (byte) (dstPort >> 8); p[23] = (byte) dstPort;
        p[24] = (byte) (udpLength >> 8); p[25] = (byte) udpLength;
        System.arraycopy(data, 0, p, 28, data.length);
        int udp = udpChecksum(p);
        p[26] = (byte) (udp >> 8);
        p[27] = (byte) udp;
        return p;
    }

    /** The UDP checksum of an IPv4 packet, its checksum field counted as zero. */
    static int udpChecksum(byte[] p) {
        byte[] copy = p.clone();
        copy[26] = 0;
        copy[27] = 0;
        int udpLength = copy.length - 20;
        int sum = sum16(copy, 12, 8, 17 + udpLength);
        return fold(sum16(copy, 20, udpLength, sum));
    }

    @Test
    public void allowedAppPacketReachesTheServerAndItsReplyComesBack() throws Exception {
        startVpn();
        OwnerShadow.ownerUid = ALLOWED_UID;
        byte[] packet = udp4(new int[]{10, 0, 0, 6}, new int[]{10, 1, 1, 1}, 40000, 53, "hello");
        tun.fromDevice.add(packet);

        assertArrayEquals(packet, server.packets.poll(10, TimeUnit.SECONDS));
        byte[] reply = tun.toDevice.poll(10, TimeUnit.SECONDS);
        assertNotNull("reply written to the interface", reply);
        assertArrayEquals(new byte[]{10, 0, 0, 6}, java.util.Arrays.copyOfRange(reply, 16, 20));
        // the owner's package was told to the server before the packet
        assertNotNull(server.records.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void revokedDestroyedVpnForwardsAgainAfterSurvive() throws Exception {
        startVpn();
        OwnerShadow.ownerUid = ALLOWED_UID;
        NsVpnService.readLoopStarted = false;
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));  // the client answers one reauth in 3 s
        // the system revokes and stops the service; Survive starts what is missing
        NsVpnService.instance.onRevoke();
        NsVpnService.instance.onDestroy();
        new Survive().startAll();
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(NsVpnService.class.getName())) {
                Robolectric.buildService(NsVpnService.class, i).create().startCommand(0, 2);
            }
        }
        awaitVpn();
        byte[] packet = udp4(new int[]{10, 0, 0, 6}, new int[]{10, 1, 1, 1}, 40003, 53, "again");
        tun.fromDevice.add(packet);
        assertArrayEquals(packet, server.packets.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void rewrittenSourceGetsValidChecksums() throws Exception {
        startVpn();
        OwnerShadow.ownerUid = ALLOWED_UID;
        // a socket still bound to an older address: the source becomes the tunnel's address
        tun.fromDevice.add(udp4(new int[]{10, 0, 0, 9}, new int[]{10, 1, 1, 1}, 40001, 53, "odd!!"));

        byte[] sent = server.packets.poll(10, TimeUnit.SECONDS);
        assertNotNull(sent);
        assertArrayEquals(new byte[]{10, 0, 0, 6}, java.util.Arrays.copyOfRange(sent, 12, 16));
        assertEquals(0, fold(sum16(sent, 0, 20, 0)) & 0xffff);
        assertEquals(udpChecksum(sent), ((sent[26] & 0xff) << 8) | (sent[27] & 0xff));

        // an owner whose package is not in the app store is rewritten the same way
        OwnerShadow.ownerUid = 10125;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setPackagesForUid(10125, "com.example.unlisted");
        tun.fromDevice.add(udp4(new int[]{10, 0, 0, 9}, new int[]{10, 1, 1, 1}, 40004, 53, "who?"));
        sent = server.packets.poll(10, TimeUnit.SECONDS);
        assertNotNull(sent);
        assertArrayEquals(new byte[]{10, 0, 0, 6}, java.util.Arrays.copyOfRange(sent, 12, 16));
    }

    @Test
    public void serverBlockMessageKeepsItsWholeAddress() throws Exception {
        startVpn();
        NsVpnService.lastPopupTime = 0;  // another test's popup is no limit here
        String url = "https://filter.example/block?package=com.example.blocked&cause=app";
        server.sendControl("blck " + url);
        // the block popup's pending intent carries the address the server sent
        Intent popup = new Intent(RuntimeEnvironment.getApplication(), BlockerPopup.class);
        PendingIntent pending = null;
        for (int i = 0; i < 200 && pending == null; i++) {
            Thread.sleep(50);
            pending = PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, popup,
                    PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        }
        assertNotNull("block popup prepared", pending);
        assertEquals(url + "&save_request=1&block_app=1", shadowOf(pending).getSavedIntent().getStringExtra("Url"));
    }

    @Test
    public void tunnelStatusAnswersWhileTheBugCheckWaits() throws Exception {
        NsVpnService.vpnInterface = ParcelFileDescriptor.open(tun.file, ParcelFileDescriptor.MODE_READ_WRITE);
        ReflectionHelpers.callStaticMethod(NsVpnService.VpnBugChecker.class, "startCheck");
        Thread.sleep(200);
        // as an interface build calls it: 50 tries 10 ms apart
        Thread waiting = new Thread(NsVpnService::waitForTun0);
        waiting.setDaemon(true);
        waiting.start();
        waiting.join(2000);
        assertFalse(waiting.isAlive());
    }

    @Test
    public void procNetReadsCloseTheirFiles() {
        ReflectionHelpers.setStaticField(NsVpnService.class, "procNetFiles", new File[]{new File("/proc/net/tcp")});
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 50; i++) {
            ReflectionHelpers.callStaticMethod(NsVpnService.class, "readProcNetFile",
                    ReflectionHelpers.ClassParameter.from(int.class, 0), ReflectionHelpers.ClassParameter.from(boolean.class, true));
        }
        assertTrue(new File("/proc/self/fd").list().length < open + 25);
    }

    @Test
    public void blockedAppPacketIsDroppedAndNotified() throws Exception {
        startVpn();
        OwnerShadow.ownerUid = BLOCKED_UID;
        tun.fromDevice.add(udp4(new int[]{10, 0, 0, 6}, new int[]{10, 1, 1, 1}, 40002, 53, "nope"));

        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        for (int i = 0; i < 200 && shadowOf(nm).getAllNotifications().isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertFalse("block notification posted", shadowOf(nm).getAllNotifications().isEmpty());
        assertNull(server.packets.poll(500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void ipv6FlowsOfOneAddressHaveTheirOwnKeys() {
        byte[] ip = new byte[16];
        ip[0] = (byte) 0xfd;
        ip[15] = 1;
        assertNotEquals(NsVpnService.ipv6Key(ip, (short) 40000), NsVpnService.ipv6Key(ip, (short) 40001));
        assertEquals(NsVpnService.ipv6Key(ip, (short) 40000), NsVpnService.ipv6Key(ip.clone(), (short) 40000));
    }

    @Test
    public void consentIsAskedUntilGiven() throws Exception {
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
        NsVpnService service = Robolectric.buildService(NsVpnService.class).create().get();
        NsVpnService.popUpIntent = new Intent(RuntimeEnvironment.getApplication(), PopUpFromService.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Thread insisting = new Thread(() -> service.insistOnVpnFd(false));
        insisting.start();

        Intent started = null;
        for (int i = 0; i < 100 && started == null; i++) {
            Thread.sleep(50);
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertNotNull("consent screen started", started);
        assertEquals(PopUpFromService.class.getName(), started.getComponent().getClassName());

        // the user accepts the system dialog
        ShadowVpnService.setPrepareResult(null);
        PopUpFromService popUp = Robolectric.buildActivity(PopUpFromService.class).get();
        ReflectionHelpers.callInstanceMethod(popUp, "onActivityResult",
                ReflectionHelpers.ClassParameter.from(int.class, 1),
                ReflectionHelpers.ClassParameter.from(int.class, Activity.RESULT_OK),
                ReflectionHelpers.ClassParameter.from(Intent.class, null));
        insisting.join(5000);
        assertFalse(insisting.isAlive());
        assertTrue(NsVpnService.vpnLost);
    }

    @Test
    public void repeatedRevokesCloseTheNetwork() {
        ConfigKeys.NETWORK_CLOSE_REVOKE_COUNT.setValue("2");
        manufacturer.features.ManufacturerFeaturesManager.getInstance();  // as the app's start does
        NsVpnService service = Robolectric.buildService(NsVpnService.class).create().get();
        android.net.wifi.WifiManager wifi = (android.net.wifi.WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);

        service.onRevoke();
        assertTrue("the next ping asks for a restart", NetServiceHelper.restartNeeded);
        service.onRevoke();

        Intent popup;
        do {
            popup = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (popup != null && !popup.getComponent().getClassName().equals(BlockerPopupService.class.getName()));
        assertNotNull("network-closed popup", popup);
        assertEquals(12, popup.getIntExtra("BlockType", 0));
        assertFalse(wifi.isWifiEnabled());
        ConfigKeys.NETWORK_CLOSE_REVOKE_COUNT.setValue("0");
    }

    @Test
    public void surviveRestartsMissingServices() {
        NsVpnService.instance = null;
        NsVpnCenter.instance = null;
        AppsDetector.instance = null;
        Survive.setFlags(true, true, true);
        new Survive().startAll();

        java.util.Set<String> started = new java.util.HashSet<>();
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            started.add(i.getComponent().getClassName());
        }
        assertTrue(started.contains(NsVpnService.class.getName()));
        assertTrue(started.contains(NsVpnCenter.class.getName()));
        assertTrue(started.contains(AppsDetector.class.getName()));
    }

    @Test
    public void centerThreadRunsWhileFlagged() throws Exception {
        Survive.setVpnCenterFlag(true);
        Robolectric.buildService(NsVpnCenter.class).create().startCommand(0, 1);
        assertTrue(Survive.isThreadAlive(NsVpnCenter.centerThread));
        Survive.setVpnCenterFlag(false);
        for (int i = 0; i < 100 && NsVpnCenter.centerThread.isAlive(); i++) {
            NsVpnCenter.interruptCenter();
            NsVpnCenter.centerThread.join(100);
        }
        assertFalse(Survive.isThreadAlive(NsVpnCenter.centerThread));
    }

    @Test
    public void vpnReceiverMarksScreenOnAndChecksAudio() {
        audio.AudioMonitor.screenOn = false;
        android.media.AudioManager am = (android.media.AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        shadowOf(am).setIsMusicActive(true);
        // USER_PRESENT reaches VpnReceiver through the center's run-time registration
        Robolectric.buildService(NsVpnCenter.class).create();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(audio.AudioMonitor.screenOn);
        assertTrue(audio.AudioMonitor.audioPlaying);
    }

    @Test
    public void timeChangeCorrectsByTheDriftSinceTheSavedChangeOfThisBoot() throws Exception {
        android.content.ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        for (int boot : new int[]{4, 3}) {
            // since the change saved in boot 3 the wall clock moved an hour further than the boot clock
            android.provider.Settings.Global.putInt(resolver, android.provider.Settings.Global.BOOT_COUNT, 3);
            TimeChangeReceiver.lastChangeTimeSystemClock = android.os.SystemClock.elapsedRealtime() - 10000;
            TimeChangeReceiver.lastChangeTimeSystem = System.currentTimeMillis() - 10000 - 3600000;
            TimeChangeReceiver.saveLastChangeTimes();
            android.provider.Settings.Global.putInt(resolver, android.provider.Settings.Global.BOOT_COUNT, boot);
            TimeChangeReceiver.lastChangeTimeSystem = 0;
            TimeChangeReceiver.lastChangeTimeSystemClock = 0;
            long before = com.cyvifen.android.apps.TimeUtil.getCurrentTime() - System.currentTimeMillis();
            new TimeChangeReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent(Intent.ACTION_TIME_CHANGED));
            long after = com.cyvifen.android.apps.TimeUtil.getCurrentTime() - System.currentTimeMillis();
            assertEquals(boot == 3 ? -3600000 : 0, after - before, 1000);
            // the receiver saves its new base on a thread of its own
            for (int i = 0; i < 100 && SharedPreferencesManager.getInt("lastChangeBootCount", 0) != boot; i++) {
                Thread.sleep(20);
            }
        }
    }

    @Test
    public void firewallProbeMovesToTheAlternatePortThatAnswers() throws Exception {
        server = new VpnUdpServer("127.0.0.2", 53);
        NetServiceHelper.currentServerAddress = "127.0.0.2";
        NetServiceHelper.serverPort = 8000;
        FirewallProbe probe = FirewallProbe.getInstance();
        boolean answered = probe.checkFirewall();
        for (int i = 0; i < 150 && !answered; i++) {
            Thread.sleep(100);
            answered = probe.checkFirewall();
        }
        assertTrue("three replies on port 53", answered);
        probe.switchPort(8000);
        android.net.NetworkInfo network = com.cyvifen.android.network.NetworkMonitor.getInstance().getActiveNetworkInfo();
        assertEquals(53, probe.getPortForNetwork(network));
        probe.switchPort(53);  // back to 8000 for the other tests
        assertEquals(8000, probe.getPortForNetwork(network));
    }
}
