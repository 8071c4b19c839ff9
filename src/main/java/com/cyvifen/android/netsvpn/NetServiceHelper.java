package com.cyvifen.android.netsvpn;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;

import com.cyvifen.android.apps.AppsDetector;
import com.cyvifen.android.custom_rom.manufacturers.lg.LgFeatures;
import com.cyvifen.android.network.NetworkState;
import com.cyvifen.android.screens.NeedToDoRebootAfterVpnRevoke;
import com.cyvifen.android.tcp_direct.TcpDirectManagement;
import com.cyvifen.android.utils.Utils;

import app.updater.ConfigKeys;
import app.updater.SettingsUpdater;

import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class NetServiceHelper {

    static Thread netThread;
    public static NsVpnService vpnService;
    public static long nowSeconds;
    static long allTestStartTime = -1;

    private static long addressChangeTime = -1;
    static String currentServerAddress = "";
    static String mainAddress4 = "";
    static String mainAddress6 = "";
    static String backupAddress4 = "";
    static String backupAddress6 = "";
    static int stateCounter = 0;
    private static long nextVpnRequestTime = 0;

    static long lastVpnDataTime = 0;

    static long lastPollTime = 0;
    // elapsedRealtime of the last packet the device sent into the tunnel
    static volatile long lastDeviceSendTime = 0;
    static boolean fwmarkFailed = false;
    static boolean restartNeeded = false;
    private static int disconnectCount = 0;
    private static int disconnectBackoff = 0;
    private static long firstDisconnectTime = 0;
    private static long lastDisconnectTime = 0;
    static int serverPort = 8000;
    private static long lastRebootNoticeTime = 0;
    private static boolean restrictionNoticeShown = false;

    private static Long nextPollCheckTime = 0L;
    private long lastReauthTime = 0;
    private static String mainAddressCache = "";
    private static String backupAddressCache = "";
    private long lastConfigureTime = 0;

    public static long reconnectDelay = 50;

    private static volatile boolean restartRequested;
    private static volatile int bug442TrialsCounter = 0;
    public static boolean forceRebootMode = false;

    public static long firstForceRebootTime = 0L;
    public static long activateForceRebootCounter = 0;
    public static long lastForceRebootTime = 0;
    private static volatile long lastBugTestTime=0;

    private static long lastRecgTime = 0;
    private static int tunnelTimeoutSeconds = 58;
    public static final byte[] serverIpBytes = new byte[]{ 10, 0, 0, 6 };

    VpnTunnel mainTunnel;
    VpnTunnel backupTunnel;
    private VpnTunnel standbyTunnel;
    private long backupSwitchDeadline; // after this time (seconds) the loop moves on to the other server
    private long switchToBackupTime; // until this time (seconds) the standby tunnel is not tested
    private FirewallProbe routeManager;
    public VpnTunnel activeTunnel;

    private ByteBuffer readBuffer;
    /**
     * this just tries to get the vpn address from primary
     */
    private Thread createVpnAddressThread(){

        return new Thread()
        {

            @Override
            public synchronized void run()
            {
                try
                {
                    logging.Logger.debug("NetServiceHelper", "trying to get vpn address from primary");
                    String serverColsed = requestVpnAddresses("0");
                    if (serverColsed.equals("register")) {
                        if (CyviFenApplication.ProtectionState.isExpired()) {
                            logging.Logger.debug("NetServiceHelper", "got register command from primary");
                            CyviFenApplication.setBuySubsNeeded(true, true);
                            NsVpnService.setInterfaceReleased(true);
                            NetServiceHelper.requestRestart(4);
                        }
                    }
                    else if (NetServiceHelper.isValidAddress(serverColsed))
                    {
                        dealVpnsData(serverColsed);
                    }
                    else
                    {
                        logging.Logger.debug("NetServiceHelper", "got unknown response from primary server: " + serverColsed);
                    }

                }
                catch (Exception e) {}
            }
        };

    }

    public static void loadSavedAddresses() {
        setCurrentServer(SharedPreferencesManager.getString("CurrentServerAddress", ""), false,false);
        mainAddress4 = SharedPreferencesManager.getString("MainServerAddress", "");
        backupAddress4 = SharedPreferencesManager.getString("BackupServerAddress", "");
        mainAddress6 = SharedPreferencesManager.getString("MainServerAddress6", "");
        backupAddress6 = SharedPreferencesManager.getString("BackupServerAddress6", "");

    }

    public static NetServiceHelper instance;

    public String serverHost;

    private NetServiceHelper(NsVpnService vpnService) {
        NetServiceHelper.vpnService = vpnService;

        if (netThread == null || !netThread.isAlive()) {

            handler =
                    new Handler(NetServiceHelper.vpnService);

            interruptNetThread();
            netThread = new Thread(NetServiceHelper.vpnService, "Net");
        }
    }

    public static JSONObject getStatusJson() throws JSONException {
        JSONObject status = new JSONObject();
        JSONObject vpnServer = new JSONObject();
        status.put("vpn_server", vpnServer);
        vpnServer.put("CurrentServerAddress", currentServerAddress);
        vpnServer.put("mainAddress", mainAddressCache);
        vpnServer.put("bacAddress", backupAddressCache);
        vpnServer.put("MainAddress4", mainAddress4);
        vpnServer.put("MainAddress6", mainAddress6);
        vpnServer.put("BackupAddress4", backupAddress4);
        vpnServer.put("BackupAddress6", backupAddress6);
        JSONObject ipVersion = new JSONObject();
        ipVersion.put("isV6", IpVersionTester.isIpv6());
        ipVersion.put("lastCheckResult", IpVersionTester.getLastCheckResult(false));
        status.put("ip_version", ipVersion);
        NetServiceHelper helper = NetServiceHelper.instance;
        status.put("active_tunnel", helper.activeTunnel == helper.mainTunnel ? "Main" : "Backup");
        status.put("elapseRealTime", SystemClock.elapsedRealtime());
        status.put("main_tunnel", NetServiceHelper.instance.mainTunnel.toJson());
        status.put("backup_tunnel", NetServiceHelper.instance.backupTunnel.toJson());
        status.put("counters", VpnTunnel.getCounters());
        return status;
    }

    static synchronized void refreshAddresses(boolean ipv6) {
        String mainAddress = ipv6 ? mainAddress6 : mainAddress4;
        String backupAddress = ipv6 ? backupAddress6 : backupAddress4;

        if (!(mainAddress.equals(mainAddressCache) && backupAddress.equals(backupAddressCache))) {
            mainAddressCache = mainAddress;
            backupAddressCache = backupAddress;
            setCurrentServer(currentServerAddress.equals(backupAddress) ? backupAddress : mainAddress, true,false);
            addressChangeTime = SystemClock.elapsedRealtime();
            logging.Logger.debug("NetServiceHelper","refreshAddresses(isV6:"+ipv6+") change addresses ("+currentServerAddress+","+mainAddress+","+backupAddress+
                    (NetServiceHelper.instance == null?" - NSH not initialed":
                            (NetServiceHelper.instance.activeTunnel ==null? " - ActiveTunnel is null":
                                    ", lastReadException: "+NetServiceHelper.instance.activeTunnel.lastException +", lastWriteException:"+NetServiceHelper.instance.activeTunnel.lastWriteException+")")));
            if (ipv6)
            {
                if (vpnService == null || !vpnService.ipv6Enabled)
                    IpVersionTester.getInstance().startCheck();
            }
        }
    }

    public static void checkLocalServerRoute() {

        if (!TcpDirectManagement.isMobileMode() && CyviFenApplication.InstallationState.adminInstalled()) {
            for (ImplVpnService.AddressPrefix addressPrefix : vpnService.getAddresses() ) {
                if (addressPrefix.equals("10.0.0.6")) {

                    NsVpnCenter.lastRouteRestartTime = SystemClock.elapsedRealtime();
                    requestRestart( 18);
                    break;
                }
            }
        }
    }

    private static void saveAddresses(String current, String main4, String main6, String backup4, String backup6) {
        SharedPreferencesManager.getInstance().putString("CurrentServerAddress", current).putString("MainServerAddress", main4)
                .putString("MainServerAddress6", main6).putString("BackupServerAddress", backup4)
                .putString("BackupServerAddress6", backup6);
    }

    private static synchronized void setCurrentServer(String address, boolean save, boolean clearSubnets) {
        currentServerAddress = address;
        if (save) {
            SharedPreferencesManager.getInstance().putString("CurrentServerAddress", currentServerAddress);
            if (clearSubnets) {
                SharedPreferencesManager.getInstance().putString("MyIpInVpnSubnet", "");
                SharedPreferencesManager.getInstance().putString("MyIp6InVpnSubnet", "");
            }
        }
    }

    public static void requestRestart(int reason) {
        logging.Logger.info("NetServiceHelper", "setRestartFromBeginingNeeded called - from: " + reason);
        restartRequested = true;
    }

    /**
     * After a revoke the next ping asks the server to restart the session, and a sleeping loop
     * wakes up to ask for the interface again.
     */
    static void onVpnRevoked() {
        restartNeeded = true;
        interruptNetThread();
    }

    static boolean isRouterMode() {

        return (NsVpnService.useInterface);
    }

    private static synchronized String requestVpnAddresses(String param) {
        try {
            ServerClient.ServerRequest request = new ServerClient.ServerRequest("get_vpn").withParam(param);
            ServerClient.sendRequest(request);
            if (request.success) {
                String result = request.response.get("data");
                if (result.length() > 0) {
                    logging.Logger.debug("NetServiceHelper", "got vpn addresses via regular request");
                    return result;
                }
            }
        } catch (Exception e) {

        }

        return "";
    }

    private synchronized void getVpnServer() {
        try {
            loadSavedAddresses();
            refreshAddresses(IpVersionTester.isIpv6());
            allVpnsFailed();

            if (!needVpnServerRequest()) {
                logging.Logger.info("NetServiceHelper","GetVpnServer no need to ask server for vpns");
                return;
            }

            Thread addressesThread = createVpnAddressThread();
            nextVpnRequestTime = SystemClock.elapsedRealtime() + 30000;
            if (currentServerAddress.length() == 0 || ElapsedTimer.isWithinSeconds(300)) {
                logging.Logger.debug("NetServiceHelper","running on this thread when getting vpn addresses");
                addressesThread.run();
            } else {
                addressesThread.start();
            }
        } catch (Exception e) {
            logging.Logger.info("NetServiceHelper","GetVpnServer "+e);
        }
    }

    private static synchronized void resetBugTimers(long now) {
        lastBugTestTime=0;
        lastPollTime=now;
    }

    public static void interruptNetThread() {
        try {
            if (netThread == null)
                return;
            Thread.State state = netThread.getState();
            if (state == Thread.State.TIMED_WAITING || state == Thread.State.WAITING) {
                netThread.interrupt();
                logging.Logger.debug("NetServiceHelper","interrupting net thread : is "+state+" state");
            }
        } catch (Exception e) {
        }
    }

    private boolean needVpnServerRequest() {
        long now = SystemClock.elapsedRealtime();
        return   (nextVpnRequestTime < now)
                && (currentServerAddress.isEmpty()
                || mainAddress4.isEmpty() || backupAddress4.isEmpty() || mainAddress6.isEmpty() || backupAddress6.isEmpty()
                || now < 5 * 60000
                || lastVpnDataTime + 3 * 60 * 60_000L > now
                || ElapsedTimer.isWithinSeconds(300)
        );
    }

    private boolean allVpnsFailed() {
        try {
            if (AppsDetector.screenOn && activeTunnel != null && standbyTunnel != null
                    && activeTunnel.lastReadTime + 600 < nowSeconds
                    && standbyTunnel.lastReadTime + 600 < nowSeconds
                    && activeTunnel.packetsSentWithoutAnswer > 100
                    && standbyTunnel.packetsSentWithoutAnswer > 10
                    && NetworkState.isConnected()
                    && SystemClock.uptimeMillis()>600_000)
            {
                ElapsedTimer.markNow();
                logging.Logger.debug("NetServiceHelper", "testing for all vpns failure-got failure");
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    private static boolean isValidAddress(String str) {
        boolean result = false;

        try {
            if (str != null && (str.contains(".") || str.contains(":"))) {
                result = true;
            }
        } catch (Exception e) {}

        return result;
    }

    private void showRebootNotification() {

        try {
                Utils.startActivitySafely(CyviFenApplication.instance,new Intent(CyviFenApplication.instance.getApplicationContext(), NeedToDoRebootAfterVpnRevoke.class)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra("EXTRA_MESSAGE_STRING", String.format(CyviFenApplication.instance.getResources().getString(R.string.background_data_restriction), CyviFenApplication.AppBranding.getAppName())));

        } catch (Throwable e) {}
    }

    private synchronized void sendRestrictionNotice() {
        try {
            if (!restrictionNoticeShown) {
                restrictionNoticeShown = true;
                showRebootNotification();
            } else {
                long now = SystemClock.elapsedRealtime();
                if (now-lastRebootNoticeTime > 0) {
                    lastRebootNoticeTime = now + 10_000;
                    handler.sendEmptyMessage(R.string.background_data_restriction);
                }
            }
        } catch (Throwable e) {}
    }

    private void runReadLoop() {
        if (activeTunnel.serverHost.length() ==0) {
            logging.Logger.debug("NetServiceHelper","no host to start loop with. returning ");
            SystemClock.sleep(1000);
            requestRestart(7);
            return;
        }
        else
        {
            logging.Logger.debug("NetServiceHelper","starting vpn server loop with server "+activeTunnel.serverHost);
        }

        try
        {
            Thread.interrupted();
        }
        catch (Exception e) {}

        NsVpnService.readLoopStarted = true;

        // seconds spent idle since the last handled packet, used to grow the sleep time
        float idleSeconds = 0;
        for (int i = 0; ; i++)
        {
            try {
                if (!Survive.vpnServiceFlag) {
                    break;
                }

                boolean weDidTheIteration = false;

                if (i%100 == 0) {
                    updateNowSeconds();
                }

                if (isRouterMode()) {
                    Boolean result = vpnService.readAndForwardPackets();
                    if (result == null) {
                        requestRestart(8);
                        break;
                    }
                    else if (result.equals(true)) {
                        lastPollTime = nowSeconds * 1000;
                        lastDeviceSendTime = SystemClock.elapsedRealtime();
                        weDidTheIteration = true;
                    }
                }
                readBuffer.clear();
                int length = activeTunnel.readPacket(readBuffer);
                if (length > 0) {
                    if (nowSeconds <= switchToBackupTime) {
                        standbyTunnel.clearTesting();
                    }
                    String packetReceived = null;

                    if (readBuffer.get(0) == 1) {
                        VpnTunnel.bytesOfProtocol += length;
                        packetReceived = new String(readBuffer.array(), 1, --length);
                        if (NsVpnClient.isDebugValuePositive()) {
                            String log = packetReceived;
                            if (addressChangeTime > 0 ) {
                                long now = SystemClock.elapsedRealtime();
                                long restartVpn =now - addressChangeTime;
                                addressChangeTime = -1;
                                log = "(cahnge IPV - restartVpn: "+restartVpn+" ms";
                                if (allTestStartTime>0){
                                    long allTest = now-allTestStartTime;
                                    log += ", allTest: "+allTest;
                                    allTestStartTime =-1;
                                }
                                log += ")";
                            }

                            logging.Logger.debug("NetServiceHelper", "got packet from " + activeTunnel.serverHost + ":" + activeTunnel.serverPort+" - "+log);
                        }

                        if (packetReceived.startsWith("stat ")) {
                            activeTunnel.handleStat(packetReceived.substring("stat ".length()).trim());
                        } else if (packetReceived.startsWith("blck ")) {
                            vpnService.onBlockUri(packetReceived.substring("blck ".length()));
                        }
                        else if (packetReceived.equals("recg ")) {
                            if (NetServiceHelper.lastRecgTime < nowSeconds) {
                                activeTunnel.sendRecognize();
                                NetServiceHelper.lastRecgTime = nowSeconds;
                            }
                        } else if (packetReceived.startsWith("noti ")) {
                            showServerNotification(packetReceived.substring("noti ".length()));
                        }
                        else if (packetReceived.startsWith("cmds ")) {
                            CyviFenApplication.storage.handleCommands(packetReceived.substring("cmds ".length()));
                        }
                        else if (packetReceived.startsWith("configure ")) {
                            logging.Logger.debug("NetServiceHelper", "got configure packet from " + activeTunnel.serverHost + ":" + packetReceived);
                            if (lastConfigureTime + 2000 < SystemClock.elapsedRealtime()) {
                                lastConfigureTime = SystemClock.elapsedRealtime();
                                applyConfigure(packetReceived.substring("configure ".length()).trim());
                            }
                        } else if (packetReceived.equals("register ")) {
                            logging.Logger.debug("NetServiceHelper", "got 'register' packet from vpn server");
                            CyviFenApplication.setBuySubsNeeded(true, true);
                            NsVpnService.setInterfaceReleased(true);
                            NetServiceHelper.requestRestart(9);
                            break;
                        } else if (packetReceived.equals("reauth ")) {
                            logging.Logger.debug("NetServiceHelper", "got reauth packet from " + activeTunnel.serverHost);
                            if (lastReauthTime + 3000 < SystemClock.uptimeMillis()) {
                                lastReauthTime = SystemClock.uptimeMillis();
                                activeTunnel.sendConnect();
                            }
                        }
                        else if (packetReceived.equals("stop ")) {
                            activeTunnel.stopTunnel(false);
                            logging.Logger.debug("NetServiceHelper", "got message STOP from my vpn "+activeTunnel.serverHost);

                            break;

                        }
                        else if (packetReceived.startsWith("notRimon")){
                            cleanSavedVpnsAndIps();
                            NetServiceHelper.requestRestart( 10);
                            break;
                        }

                        weDidTheIteration = true;
                    } else {
                        // send whatever we got from tunnel
                        if (isRouterMode()) {
                            if (!vpnService.writeToInterface(readBuffer, length)) {
                                requestRestart(11);
                                break;
                            }
                        }
                        weDidTheIteration = true;
                    }
                    readBuffer.clear();
                } else if (length < 0) {
                    logging.Logger.debug("NetServiceHelper","got length below zero when reading from tunnel "+activeTunnel.serverHost +",exception: "+activeTunnel.lastException);
                }

                if (activeTunnel.isDisconnected() || standbyTunnel.isDisconnected()) {
                    requestRestart(12);
                    logging.Logger.debug("NetServiceHelper", "connection state failure - aborting");
                    break;
                }
                if (standbyTunnel.isAwaitingResponse()) {
                    readBuffer.clear();
                    int readStat = standbyTunnel.readPacket(readBuffer);
                    if (readStat > 0) {
                        String statMessage = new String(readBuffer.array(), 0, readStat);
                        if (statMessage.startsWith("\u0001stat ")) {
                            standbyTunnel.handleStat(statMessage.substring("\u0001stat ".length()).trim());
                            if (standbyTunnel.getTestSuccessPercent() == 100) {
                                logging.Logger.debug("NetServiceHelper", "got second tunnel 100 percents");
                                break;
                            }
                        } else if (statMessage.equals("\u0001stop ")) {
                            standbyTunnel.stopTunnel(false);
                        }
                    }
                }

                if (activeTunnel.isAwaitingResponse() && standbyTunnel.isRetryTimeReached() &&
                        nowSeconds > activeTunnel.getLastPingSeconds() + 3) {
                    IpVersionTester.getInstance().setStatus(4);
                    activeTunnel.sendPing(isRouterMode()?"1":"0");
                    standbyTunnel.sendTest(standbyTunnel.isAwaitingResponse());
                    if (routeManager.checkFirewall()) {
                        routeManager.switchPort(activeTunnel.serverPort);
                        requestRestart(13);
                        break;
                    }
                } else {
                    if (nowSeconds > activeTunnel.getLastPingSeconds() + tunnelTimeoutSeconds) {
                        activeTunnel.sendPing(isRouterMode()?"1":"0");
                    }
                    if (nowSeconds > switchToBackupTime && standbyTunnel.isRetryTimeReached() && nowSeconds > standbyTunnel.getLastTestSeconds() + 3) {
                        standbyTunnel.sendTest(standbyTunnel.isAwaitingResponse());
                    }
                    // firewall test
                    if (activeTunnel.serverPort != 8000) {
                        if (routeManager.isFirewallBlockedSince(nowSeconds)) {
                            routeManager.switchPort(activeTunnel.serverPort);
                            requestRestart(14);
                            break;
                        }
                    }
                }

                if (activeTunnel.getVpnStat() == 0) {
                    logging.Logger.debug("NetServiceHelper", "active tunnel stopped");
                    break;
                }

                if (!weDidTheIteration) {
                    updateNowSeconds();
                    long sleepTime = 30;
                    if (nextPollCheckTime < nowSeconds) {
                        nextPollCheckTime = nowSeconds + 30;
                        vpnService.cleanNatTable();
                        Survive.periodicCheck(SystemClock.elapsedRealtime());
                        adjustTimeout();
                        if (nowSeconds>backupSwitchDeadline || allVpnsFailed()) {//check for backupSwitchDeadline b4 allVpnsFailed to save time
                            if (nowSeconds>backupSwitchDeadline) {
                                logging.Logger.debug("NetServiceHelper", "going to next vpn");
                            }
                            else {
                                logging.Logger.debug("NetServiceHelper", "all vpns failure");
                            }
                            NsVpnService.setInterfaceReleased(true);
                            requestRestart( 15);
                            restartNeeded = true;
                            break;
                        }
                        if (CyviFenApplication.needsModelCheck)
                        {
                            checkBug442();
                        }
                    }

                    // the longer the loop stays idle, the longer it sleeps
                    if (AppsDetector.screenOn){
                        if (idleSeconds < 0.05F)
                        {
                            sleepTime = 5;
                        }
                        else if (idleSeconds < 0.5F) {
                            sleepTime = 10;
                        }
                        else if (idleSeconds >= 1.0F) {
                            if (idleSeconds < 10.0F) {
                                sleepTime = 70;
                            }
                            else if (idleSeconds < 30.0F) {
                                sleepTime = 100;
                            }
                            else {
                                sleepTime = 150;
                            }
                        }

                    }
                    else if (idleSeconds >= 1.0F)
                    {
                        if (idleSeconds < 10.0F) {
                            sleepTime = 200;
                        }else
                        {
                            sleepTime = 10000;
                        }
                    }

                    sleepQuietly(sleepTime);
                    idleSeconds += sleepTime / 1000.0F;
                } else {
                    idleSeconds = 0;
                }
            }
            catch (Throwable e) {
                logging.Logger.exception("NetServiceHelper", "at end of ReadLoop", e, -1);
                SystemClock.sleep(200);
            }
            finally {
                try {
                    if (activeTunnel.getVpnStat() == 0)
                        ElapsedTimer.markNow();
                } catch (Exception e) {}

                if (restartRequested) {
                    logging.Logger.debug("NetServiceHelper","restart from the beginning needed");
                    break;
                }

            }
        }
    }

    private static void updateNowSeconds() {
        nowSeconds = SystemClock.elapsedRealtime() / 1000;
    }

    public static NetServiceHelper getInstance(NsVpnService vpnService) {
        if (instance == null) {
            instance = new NetServiceHelper(vpnService);
            // started once instance is set: the thread's run reads it
            if (netThread != null && netThread.getState() == Thread.State.NEW) {
                netThread.start();
            }
        }
        return instance;
    }

    public Handler handler;

    public String getServerHost() {
        try
        {
            return activeTunnel.serverHost;
        }
        catch (Exception e)
        {
            return "0.0.0.0";
        }
    }

    public String getLocalAddress() {
        try
        {
            return activeTunnel.getIp4Subnet();
        }
        catch (Exception e)
        {
            return "0.0.0.0";
        }
    }

    public void resetInstance() {
        interruptNetThread();
        netThread = null;
        handler = null;
        instance = null;
    }

    public synchronized void runNetService() {
        TrafficStats.setThreadStatsTag((int)Thread.currentThread().getId());

        try
        {
            logging.Logger.info("NetServiceHelper","on netServiceHelper run function");
            NsVpnService.setInterfaceReleased(true);
            readBuffer = ByteBuffer.allocate(3000);
            NsVpnService.setTunnelReady(false);

            routeManager = FirewallProbe.getInstance();

        }
        catch (Throwable e)
        {
        }

        while (true)
        {
            try
            {
                while (Survive.vpnServiceFlag || NsVpnService.isVpnStateRecent() ) {
                    logging.Logger.debug("NetServiceHelper","starting main loop");
                    restartRequested = false;

                    updateNowSeconds();

                    vpnService.insistOnVpnFd(false);
                    onDisconnected();

                    if (TcpDirectManagement.isMobileMode()) {
                        if (!isRouterMode()) {
                            return;
                        }
                        logging.Logger.info("NetServiceHelper","nsvpnservice running as home router");
                        vpnService.buildInterface(2);
                        while (true) {

                            readBuffer.clear();
                            try {
                                int readCount= NsVpnService.vpnInputStream.read(readBuffer.array());
                                if (readCount > 0) {
                                    try {
                                        readBuffer.position(0);
                                        readBuffer.limit(readCount);
                                        NsVpnService.firewallPipeOut.write(readBuffer.array(),0,readCount);
                                    }
                                    catch (Exception e){}
                                }
                            } catch (Throwable e) {
                                requestRestart( 6);
                                break;
                            }
                            if (restartRequested)
                            {
                                break;
                            }
                        }
                    }
                    else
                    {
                        restartNetThread();
                        serverPort = routeManager.getPortForNetwork(NetworkState.getInstance().getNetworkType());

                        routeManager.stopTest();

                        setActiveTunnel(new VpnTunnel(currentServerAddress, serverPort));
                        if (currentServerAddress.equals(mainAddressCache)) {
                            mainTunnel = activeTunnel;
                            backupTunnel = new VpnTunnel(backupAddressCache, serverPort);
                            standbyTunnel = backupTunnel;

                            // we're on main address which is better so we should stick to it
                            switchToBackupTime = Long.MAX_VALUE;
                            backupSwitchDeadline = nowSeconds + 24*3600;
                        } else {
                            backupTunnel = activeTunnel;

                            mainTunnel = new VpnTunnel(mainAddressCache, serverPort);
                            standbyTunnel = mainTunnel;
                            backupSwitchDeadline = nowSeconds + 30*60;
                            switchToBackupTime = nowSeconds + 10*60 + new Random().nextInt(100);
                        }

                        IpVersionTester.getInstance().setStatus(3);
                        while (true)
                        {
                            try
                            {
                                updateNowSeconds();

                                vpnService.buildInterface(0);
                                runReadLoop();
                                routeManager.stopTest();
                                if (restartRequested) {
                                    logging.Logger.debug("NetServiceHelper","restarting from beginning");
                                    break;
                                }
                                if ((activeTunnel.getVpnStat() == 0 || standbyTunnel.getTestSuccessPercent() == 100)
                                        && standbyTunnel.isRetryTimeReached()) {
                                    switchVpnServer();
                                }
                            }
                            catch (Exception e)
                            {
                                logging.Logger.exception("NetServiceHelper", "in run loop - after ReadLoop", e, -1);
                            }
                            finally
                            {
                                long time= SystemClock.elapsedRealtime();
                                disconnectCount++;

                                if (disconnectCount == 1)firstDisconnectTime=time;

                                sleepQuietly(disconnectBackoff + 1);

                                if ((lastDisconnectTime + 10000 > time)) {
                                    disconnectBackoff += 100;
                                } else {
                                    disconnectBackoff = 0;
                                }

                                if(disconnectCount == 10 && (firstDisconnectTime + 60000 > time))
                                {
                                    ElapsedTimer.markNow();
                                }
                                else if (disconnectCount > 20) {
                                    disconnectCount = 0;
                                    disconnectBackoff = 0;
                                    if (firstDisconnectTime + 120000 > time) {
                                        logging.Logger.debug("NetServiceHelper", "error: 20 times out of read loop during less than 2 minutes");
                                        stopVpnSelf();
                                        return;
                                    }
                                }

                                lastDisconnectTime = time;

                                // stop when another net thread has taken over or the service may no longer run
                                if (netThread != Thread.currentThread() || !(Survive.vpnServiceFlag || NsVpnService.isVpnStateRecent())) {
                                    logging.Logger.debug("NetServiceHelper", "finish vpn service: " +
                                            (!Survive.vpnServiceFlag ? "not allowed to continue vpn service" : "there is a new thread waiting to start"));
                                    stopVpnSelf();
                                    return;
                                }
                            }
                        }
                    }
                    NsVpnService.closeInterface();
                    closeTunnels();
                }
                logging.Logger.info("NetServiceHelper","on NetServiceHelper, run: stopping netService Helper ");
                LgFeatures.setServiceRunning(false);
                return;
            }

            catch (Throwable e) {
                try {
                    String message = e.getMessage();
                    if (message == null)
                        message = "VpnService main catch without message";
                    else
                        message = "VpnService main catch: " + message;
                    logging.Logger.debug("NetServiceHelper",message);
                    logging.Logger.exception("NetServiceHelper","at end of RunLoop", e, -1);
                } catch (Throwable ignored) {}

                SystemClock.sleep(1000);
            }

        }
    }

    private void setActiveTunnel(VpnTunnel tunnel) {
        activeTunnel =  tunnel;
        logging.Logger.getInstance().onActiveTunnelChanged();
    }

    private void switchVpnServer() {
        logging.Logger.debug("NetServiceHelper", "switching vpn server");
        standbyTunnel.clearTesting();
        if (activeTunnel.equals(mainTunnel)) {
            setCurrentServer(backupAddressCache, true, true);
            setActiveTunnel(backupTunnel);
            standbyTunnel = mainTunnel;
            switchToBackupTime = nowSeconds + 600 + new Random().nextInt(100);
            long now = nowSeconds;
            if (now + 1800 < backupSwitchDeadline) {
                backupSwitchDeadline = now + 1800;
            }
            logging.Logger.warn("NetServiceHelper", "switching to backup vpn server " + backupAddressCache);
        } else {
            setCurrentServer(mainAddressCache, true, true);
            setActiveTunnel(mainTunnel);
            standbyTunnel = backupTunnel;
            switchToBackupTime = Long.MAX_VALUE;
            logging.Logger.warn("NetServiceHelper", "switching to main vpn server " + mainAddressCache);
        }
        NsVpnService.closeInterface();
        activeTunnel.resetState();
        standbyTunnel.resetState();
        activeTunnel.activate();
        restartNeeded = true;
        lastVpnDataTime = SystemClock.elapsedRealtime();
    }

    private void applyConfigure(String customPartWithCR) {
        logging.Logger.debug("NetServiceHelper","validating conf with params "+customPartWithCR);

        String ip4Subnet=null, ip6Subnet=null;
        int mtu  =0;

        if (SettingsUpdater.isSettingEnabled(ConfigKeys.staticSubnetEnabled)) {
            String[] params = customPartWithCR.split(" ");
            serverHost = params[0];

            ip4Subnet = SettingsUpdater.getSettings().getString(ConfigKeys.staticIp4Subnet);
            ip6Subnet = SettingsUpdater.getSettings().getString(ConfigKeys.staticIp6Subnet);
            mtu = 1400;
        }
        else {
            String[] params = customPartWithCR.split(" ");
            for (String p : params) {
                p = p.trim();
                if (p.length() == 0) continue;
                params = p.split(",");
                try {
                    switch (params[0]) {
                        case "m":
                            mtu = Integer.parseInt(params[1]);
                            break;
                        case "a":
                            ip4Subnet = params[1];
                            break;
                        case "6":
                            ip6Subnet = params[1];
                            break;
                    }
                } catch (Exception e) {
                    logging.Logger.debug("NetServiceHelper", "wrong 'configure' packet");
                    return;
                }
            }
        }
        activeTunnel.setSubnets(ip4Subnet,ip6Subnet);
        NsVpnService.setInterfaceReleased(true);

        if (mtu != 0)
            activeTunnel.setMtu(mtu);
        vpnService.buildInterface(0);
    }

    private void adjustTimeout() {
        if (lastRecgTime + 60 < nowSeconds) {
            // no recg for a minute: raise the ping timeout back toward 58 seconds
            tunnelTimeoutSeconds += 10;
            if (tunnelTimeoutSeconds > 58) {
                tunnelTimeoutSeconds = 58;
            }
        } else {
            tunnelTimeoutSeconds -= 30;
            // never below 10 seconds
            if (tunnelTimeoutSeconds < 10) {
                tunnelTimeoutSeconds = 10;
            }
        }
    }

    private static void cleanSavedVpnsAndIps() {
        try {
            logging.Logger.info("NetServiceHelper", "cleanSavedVpnsAndIps cleaning all");
            saveAddresses("","","","","");
            VpnTunnel.saveIp4Subnet("");
            VpnTunnel.saveIp6Subnet("");

        } catch (Throwable e) {
            logging.Logger.info("NetServiceHelper","On 'cleanSavedVpnsAndIps' "+e);
        }

    }

    private static synchronized void dealVpnsData(String data) {
        try
        {
            JSONObject response = new JSONObject(data );
            String newMainAddress4 = response.optString("main_ip4","");
            String newMainAddress6 = response.optString("main_ip6","");
            String newBackupAddress4 = response.optString("bac_ip4",newMainAddress4);
            String newBackupAddress6 = response.optString("bac_ip6",newMainAddress6);
            boolean reconnect = !currentServerAddress.equals(newMainAddress4) && !currentServerAddress.equals(newMainAddress6);

            mainAddress4 = newMainAddress4;
            mainAddress6 = newMainAddress6;

            backupAddress4 = newBackupAddress4;
            backupAddress6 = newBackupAddress6;

            refreshAddresses(IpVersionTester.isIpv6());

            saveAddresses(currentServerAddress, mainAddress4, mainAddress6, backupAddress4, backupAddress6);
            lastVpnDataTime = 0;
            logging.Logger.debug("NetServiceHelper","got new vpn addresses: "+data);

            IpVersionTester.getInstance().setStatus(2);

            if (reconnect)
            {
                NsVpnService.setInterfaceReleased(true);
                NetServiceHelper.requestRestart(5);
                interruptNetThread();
            }
        }
        catch (Exception e)
        {
            logging.Logger.warn("NetServiceHelper","on DealVpnsData "+e);
        }
    }

    public static void refreshVpnAddresses(String param) {
        try
        {
            String data = requestVpnAddresses(param);
            if (isValidAddress(data))
            {
                dealVpnsData(data);
            }

        }
        catch (Throwable e)
        {}
    }

    private void sleepQuietly(long baseSleepTime) {
        try {
            Thread.sleep(baseSleepTime);
        }
        catch (InterruptedException e) {
            Thread.interrupted();
        }
    }

    private void closeTunnels() {
        try{
            if (activeTunnel != null) {
                activeTunnel.closeChannel();
            }

            if (standbyTunnel != null) {
                standbyTunnel.closeChannel();
            }

            FirewallProbe.getInstance().stopTest();
        }
        catch (Throwable e)
        {}

    }
    private static synchronized void activateForceReboot(long TimeFromLastPacket)
    {
        if (!forceRebootMode) {
            forceRebootMode = true;
            activateForceRebootCounter++;
            lastForceRebootTime=SystemClock.elapsedRealtime();
            if (firstForceRebootTime == 0 )firstForceRebootTime=lastForceRebootTime;
            logging.Logger.warn("NetServiceHelper", "442 bug: activating force reboot mode : TimeFromLastPacket(msec)-" + TimeFromLastPacket+":ActivateForceRebootCounter-"+activateForceRebootCounter);
        }
    }
    private static synchronized long timeSinceLastPacket() {
        long now =SystemClock.elapsedRealtime();
        long res= (now - NetServiceHelper.lastPollTime);
        if (res < 0  || (res == now))
        {
            res=0;
        }

        return res;
    }
    private static synchronized boolean shouldTestBug442(long TimeFromLastPacket) {

        long now =SystemClock.elapsedRealtime();

        boolean locked;
        try {
            KeyguardManager keyguardManager = (KeyguardManager) CyviFenApplication.instance.getSystemService(Context.KEYGUARD_SERVICE);
            locked = keyguardManager != null && keyguardManager.inKeyguardRestrictedInputMode();
        } catch (Exception e) {
            locked = false;
        }

        if (!AppsDetector.screenOn || locked || !CyviFenApplication.ProtectionState.isProtectionLevelHigh() || !NetworkState.isConnected() || NsVpnService.vpnInterface == null || bug442TrialsCounter > 200 ) {

            resetBugTimers(now);
            logging.Logger.debug("NetServiceHelper", "not testing 442 bug because not needed. zeroize params");
            return false;
        }

        if (!(now >= 5*60*1000 && CyviFenApplication.InstallationState.getInstallationTime()+5 *60*1000<=now &&  TimeFromLastPacket >= 5 * 60 * 1000)){
            logging.Logger.debug("NetServiceHelper", "not testing 442 bug because not needed.");
            return false;
        }

        return true;
    }
    private static synchronized boolean updateForceRebootMode(long TimeFromLastPacket) {

        if (TimeFromLastPacket < 7.5*60*1000) //if packet received, exit force Reboot mode
        {
            if (forceRebootMode) {
                logging.Logger.warn("NetServiceHelper", "stopping force reboot mode. 442 report duration msec:" + (SystemClock.elapsedRealtime() - lastForceRebootTime)+",times="+activateForceRebootCounter);
                lastForceRebootTime=0;
            }
            forceRebootMode=false;
        }
        return forceRebootMode;
    }
    private static synchronized void testBug442Connectivity(long TimeFromLastPacket) {

            Thread t = new Thread() {
            @Override
            public synchronized void run() {
                try {

                    for (int i =0; i < 2 ; i++)//test port 80 connectivity
                    {
                        bug442TrialsCounter++;
                        logging.Logger.debug("NetServiceHelper", "testing if bug 442-sending packets. TrialsCounter-"+bug442TrialsCounter+", msec from last packet="+timeSinceLastPacket());
                        try
                        {
                            Socket socket=new Socket(ServerClient.ServerInfo.getHost(), 80);
                            socket.close();
                        }
                        catch (Exception e){}
                        SystemClock.sleep(2000);
                        if (!updateForceRebootMode(timeSinceLastPacket())) {break;}
                    }

                    lastBugTestTime = SystemClock.elapsedRealtime();

                } catch (Exception e) {
                }
            }
        };
        t.start();
    }
    private void checkBug442() {
        try {
            long TimeFromLastPacket=timeSinceLastPacket();
            updateForceRebootMode(TimeFromLastPacket);
            if (! shouldTestBug442(TimeFromLastPacket))return;
            if (TimeFromLastPacket > 7.5 * 60 * 1000 && (lastBugTestTime + 2 * 60 * 1000 > SystemClock.elapsedRealtime()))
            {
                activateForceReboot(TimeFromLastPacket);
            }
            else
            {
                updateForceRebootMode(TimeFromLastPacket);
            }

            if (TimeFromLastPacket > 5 * 60 * 1000) {
                testBug442Connectivity(TimeFromLastPacket);
            }
            else
            {
                logging.Logger.debug("NetServiceHelper", "not testing actively if bug 442 for now. sec from last packet="+TimeFromLastPacket);
            }
        }
        catch (Exception e)
        {
        }
    }
    public static void showServerNotification(String data) {
        String[] parts = data.split("\u0002");

        if (parts.length < 6) {
            return;
        }
        ContextWrapper context = NetServiceHelper.vpnService;
        if (context == null) {
            context = CyviFenApplication.instance;
        }

        int requestCode = 0;
        Intent intent = null;
        switch (parts[5]) {
            case "in_app_next_page":
                String url = parts[4];
                int i = url.indexOf('?');
                if (i >= 0) {
                    url = url.substring(i);
                }
                intent = WebSite.createNextPageIntent(context, requestCode, url, false);
                break;
            case "default":
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(parts[4]));
                break;
            case "webview":
                intent = WebSite.createWebViewIntent(context,0, true);
                intent.putExtra(WebSite.class + ".url", parts[4]);
                break;
            default:
                return;
        }
        try {
                UserNotification.showNotification(context, parts[0], parts[1], parts[2], parts[3], intent);
        } catch (Throwable e) {
        }
    }

    private void restartNetThread() {
        ServerClient.setNetThread(netThread);
        getVpnServer();
    }

    private void stopVpnSelf() {
        logging.Logger.debug("NetServiceHelper","stopping vpnservice self thread");
        NsVpnService.setInterfaceReleased(true);
        NsVpnService.closeInterface();

        closeTunnels();

    }

    private void onDisconnected() {
        try {
            logging.Logger.debug("NetServiceHelper", "on deal disconnected");
            NsVpnService.closeInterface();
            long time = SystemClock.elapsedRealtime();
            reconnectDelay = 50;
            while (!NetworkState.isConnected()) {

                boolean hasActiveNetwork = NetworkState.hasActiveNetwork();
                if (!CyviFenApplication.needsModelCheck || hasActiveNetwork) {
                    vpnService.ensureInterface(true);
                }

                if (hasActiveNetwork
                        && AppsDetector.screenOn
                        && (SystemClock.elapsedRealtime()>2*60*1000))
                {
                    sendRestrictionNotice();
                }
                sleepQuietly(reconnectDelay);
                if (reconnectDelay<60*1000) reconnectDelay*=2;

                try {

                    long time2 = SystemClock.elapsedRealtime();
                    if ((time + 10 * 1000) < time2) {
                        time=time2;

                        try {
                            int counter = 0;
                            byte[] buffer = new byte[1500];
                            while (NsVpnService.vpnInputStream.read(buffer)>0) {
                                counter++;
                            }
                            if (counter > 0)
                                logging.Logger.debug("NetServiceHelper","clear "+counter+" interface packets while sleeping ");
                        }
                        catch (Exception e) {}
                    }
                }
                catch (Exception e)
                {}
            }
            NsVpnService.closeInterface();
            logging.Logger.debug("NetServiceHelper", "out of deal disconnected");
        }
        catch (Exception e){}
    }

    abstract static class ElapsedTimer
    {
        private static long lastMarkTime;
        static synchronized void markNow()
        {
            lastMarkTime = SystemClock.elapsedRealtime();
        }
        static boolean isWithinSeconds(int seconds)
        {
            return lastMarkTime + seconds * 1000L > SystemClock.elapsedRealtime();
        }
    }
}
