package com.cyvifen.android.tcp_direct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import com.cyvifen.android.netsvpn.CyviFenApplication;
import com.cyvifen.android.netsvpn.NetServiceHelper;
import com.cyvifen.android.netsvpn.NsVpnService;
import com.cyvifen.android.netsvpn.NsVpnServiceTest.OwnerShadow;
import com.cyvifen.android.netsvpn.VpnTunnel;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import app.updater.ConfigKeys;
import vpnserver.DomainCheckProxy;
import vpnserver.TcpRelay;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = OwnerShadow.class)   // the VPN test's: one owner for every connection
public class TcpDirectTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() {
        // each test has its own files folder; the class keeps the first one it saw
        ReflectionHelpers.setStaticField(TcpDomainDecide.class, "filesDirPrefix",
                RuntimeEnvironment.getApplication().getFilesDir().getAbsolutePath() + File.separator);
        // the VPN server (and so its domain-check proxy) is this machine
        NetServiceHelper.getInstance(null).activeTunnel = ReflectionHelpers.callConstructor(VpnTunnel.class,
                from(String.class, "127.0.0.1"), from(int.class, 8000));
        ConfigKeys.PROXY_ENABLED.setValue("1");
    }

    @After
    public void tearDown() {
        // settings and the VPN helper are statics other tests share
        for (ConfigKeys.Entry key : new ConfigKeys.Entry[]{ConfigKeys.PROXY_ENABLED, ConfigKeys.DOMAIN_TO_EDIT,
                ConfigKeys.STORED_LEVEL_KEY, ConfigKeys.TCP_RELAY_HOST}) {
            key.setValue(null);
        }
        ReflectionHelpers.setStaticField(NetServiceHelper.class, "instance", null);
    }

    private static String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(RuntimeEnvironment.getApplication().getFilesDir(), name).toPath()));
    }

    @Test
    public void modeSwitchReachesTheNativeLoop() throws Exception {
        ReflectionHelpers.setStaticField(FirewallNativeService.class, "rimonMode", null);
        FirewallNativeService.setVpnStatus(true, false);
        TcpDirectManagement.start();
        // the stand-in's loop returns the status it keeps
        for (int i = 0; i < 100 && FirewallNativeService.startMainLoop(null, -1, -1, null, null, false) != 0; i++) {
            Thread.sleep(50);
        }
        assertEquals(0, FirewallNativeService.startMainLoop(null, -1, -1, null, null, false));
        assertEquals(Boolean.FALSE, FirewallNativeService.getRimonMode());

        // the VPN, up again with the proxy on, reports its status as it refreshes and builds; the
        // mode stays as applied, so the next settings update restarts nothing
        CyviFenApplication.InstallationState.setInstalled(true);
        NsVpnService.refreshUseInterface(true);
        Robolectric.buildService(NsVpnService.class).get().createFirewallThread().run();
        for (android.os.ParcelFileDescriptor end : NsVpnService.vpnPipe) {
            end.close();
        }
        NsVpnService.vpnPipe = null;
        assertEquals(Boolean.FALSE, FirewallNativeService.getRimonMode());
    }

    @Test
    public void sendDskpReturnsTheOwningApp() {
        OwnerShadow.ownerUid = 10123;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setPackagesForUid(10123, "com.example.browser");
        byte[] src = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, -1, 10, 0, 0, 6};
        byte[] dst = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, -1, 93, -72, -40, 34};
        String owner = new Skap().sendDskp(6, src, Short.reverseBytes((short) 40000), dst, Short.reverseBytes((short) 443));
        assertEquals("com.example.browser", owner);

        // an IPv4 connection after an IPv6 one is looked up by its own address
        byte[] src6 = {-3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 6};
        new Skap().sendDskp(6, src6, Short.reverseBytes((short) 40001), src6, Short.reverseBytes((short) 443));
        new Skap().sendDskp(6, new byte[]{10, 0, 0, 6}, Short.reverseBytes((short) 40002), new byte[]{93, -72, -40, 34}, Short.reverseBytes((short) 443));
        assertEquals("10.0.0.6", OwnerShadow.lastLocal.getAddress().getHostAddress());
    }

    @Test
    public void blockedHostIsDecidedBlockAndStaysBlockFromTheCache() throws Exception {
        try (DomainCheckProxy proxy = new DomainCheckProxy("blocked.example")) {
            TcpDomainDecide decide = new TcpDomainDecide();
            assertEquals(2, decide.getDomainDecide("blocked.example", "blocked.example"));
            assertEquals(0, decide.getDomainDecide("open.example", "open.example"));
        }
        // the proxy is gone: a new instance answers from the domain_decided file
        assertEquals(2, new TcpDomainDecide().getDomainDecide("blocked.example", "blocked.example"));
    }

    @Test
    public void noProxyAnswerForOverAMinuteBlocks() throws Exception {
        try (DomainCheckProxy proxy = new DomainCheckProxy()) {
            assertEquals(0, new TcpDomainDecide().getDomainDecide("first.example", "first.example"));
        }
        TcpDomainDecide decide = new TcpDomainDecide();
        assertEquals(0, decide.getDomainDecide("second.example", "second.example"));
        ShadowSystemClock.advanceBy(61, TimeUnit.SECONDS);
        assertEquals(2, decide.getDomainDecide("third.example", "third.example"));
    }

    @Test
    public void domainToEditSettingLoadsRuleFilesAndRedirects() throws Exception {
        ConfigKeys.DOMAIN_TO_EDIT.setValue("localhost,^.*\\.search\\.example$,plain.example;");
        // before any instance exists, as the settings update calls them
        TcpDomainDecide.setDomainToEdit();
        TcpDomainDecide.updateDomainIfNeeded();
        assertEquals("localhost,^.*\\.search\\.example$,plain.example;", read("domain_to_edit"));
        assertEquals("localhost,127.0.0.1;", read("domain_to_ip"));

        try (DomainCheckProxy proxy = new DomainCheckProxy()) {
            new TcpDomainDecide();
            TcpDomainDecide decide = new TcpDomainDecide();
            assertEquals(1, RedirectionEntry.allEntries.size());
            assertEquals(1, decide.getDomainDecide("www.search.example", "www.search.example"));
            assertEquals(0, decide.getDomainDecide("other.example", "other.example"));
            assertEquals("127.0.0.1", decide.getProtectIp("plain.example"));
        }

        // the rules removed by an empty setting stay removed for the next instance
        ConfigKeys.DOMAIN_TO_EDIT.setValue("");
        TcpDomainDecide.setDomainToEdit();
        new TcpDomainDecide();
        assertEquals(0, RedirectionEntry.allEntries.size());
    }

    @Test
    public void proxyThatNeverAnswersGivesUp() throws Exception {
        // the proxy's port takes the connection and sends nothing
        try (ServerSocket silent = new ServerSocket(DomainCheckProxy.PORT, 50, InetAddress.getByName("127.0.0.1"))) {
            TcpDomainDecide decide = new TcpDomainDecide();
            Thread asking = new Thread(() -> decide.getDomainDecide("slow.example", "slow.example"));
            asking.start();
            asking.join(10000);
            assertFalse("the decision returned", asking.isAlive());
        }
    }

    @Test
    public void ruleWithFlagBit0IsOffWhileRestricted() throws Exception {
        ConfigKeys.DOMAIN_TO_EDIT.setValue("localhost,plain.example!plain.example!1;");
        TcpDomainDecide.setDomainToEdit();
        try (DomainCheckProxy proxy = new DomainCheckProxy()) {
            TcpDomainDecide decide = new TcpDomainDecide();
            ConfigKeys.STORED_LEVEL_KEY.setValue("2");
            assertEquals(0, decide.getDomainDecide("plain.example", "plain.example"));
            ConfigKeys.STORED_LEVEL_KEY.setValue("0");
            assertEquals(1, decide.getDomainDecide("plain.example", "plain.example"));
        }
    }

    @Test
    public void ipToIntKeepsAddressesFrom128Up() {
        assertEquals(0xC0A80102, TcpDomainDecide.ipToInt("192.168.1.2"));
        assertEquals(0x0A000006, TcpDomainDecide.ipToInt("10.0.0.6"));
    }

    @Test
    public void relayConnectsOnlyWhenAskedAndCarriesNotices() throws Exception {
        ConfigKeys.TCP_RELAY_HOST.setValue("localhost");
        SSLContext saved = SSLContext.getDefault();
        try (TcpRelay relay = new TcpRelay(tmp.getRoot())) {
            SSLContext.setDefault(relay.clientContext);
            // not in mobile mode: the relay stays closed
            Skap.ConnectIfNeeded();
            Thread.sleep(500);
            assertEquals(0, relay.connections.get());

            ShadowSystemClock.advanceBy(11, TimeUnit.SECONDS);
            TcpClient client = TcpClient.getInstance();
            client.connectIfNeeded();
            for (int i = 0; i < 100 && !client.isSocketConnected(); i++) {
                Thread.sleep(50);
            }
            ByteBuffer buffer = ByteBuffer.allocate(200);
            NsVpnService.buildPacket(true, buffer, 443, 10123, new byte[]{93, -72, -40, 34}, "com.example.browser".getBytes());
            client.sendBytes(buffer);
            TcpRelay.Notice notice = relay.notices.poll(5, TimeUnit.SECONDS);
            assertNotNull(notice);
            assertEquals("93.184.216.34", notice.address.getHostAddress());
            assertEquals(443, notice.port);
            assertEquals("com.example.browser", notice.token);
            client.stopClient();

            // the relay's certificate names localhost, not the address: nothing is carried
            ConfigKeys.TCP_RELAY_HOST.setValue("127.0.0.1");
            ShadowSystemClock.advanceBy(11, TimeUnit.SECONDS);
            client.connectIfNeeded();
            for (int i = 0; i < 100 && !client.isSocketConnected(); i++) {
                Thread.sleep(50);
            }
            NsVpnService.buildPacket(true, buffer, 443, 10123, new byte[]{93, -72, -40, 34}, "com.example.browser".getBytes());
            client.sendBytes(buffer);
            assertNull(relay.notices.poll(1, TimeUnit.SECONDS));
            client.stopClient();
        } finally {
            SSLContext.setDefault(saved);
        }
    }
}
