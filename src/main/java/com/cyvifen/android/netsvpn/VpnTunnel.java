package com.cyvifen.android.netsvpn;

import android.net.TrafficStats;
import android.os.SystemClock;

import com.cyvifen.android.utils.Utils;

import app.updater.ConfigKeys;
import app.updater.SettingsUpdater;
import logging.Logger;

import java.io.IOException;
import java.net.ConnectException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.PortUnreachableException;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class VpnTunnel {
    private static String clientId;
    private static volatile long countersStartTime;
    private static volatile long packetsToTunnel;
    private static volatile long packetsFromTunnel;
    public static volatile long bytesToTunnel;
    private static volatile long bytesFromTunnel;
    static volatile long bytesOfProtocol;
    static volatile long bytesOfFiltrationApp;
    String serverHost;
    int serverPort;
    private final InetSocketAddress serverAddress;
    private DatagramChannel channel;
    private boolean connected;
    private int vpnStat;
    private long lastStopTime; // by exception
    private long retryAfter;

    private long lastPingTime;

    private final long startTime;

    private int testsSent;
    private int answeredTests;
    private boolean testing;
    private boolean waitingForTestResponse;
    private long lastTestTime;
    private boolean waitingForResponse;

    private String ip4Subnet = "10.0.0.6";
    private String ip6Subnet = "fddb:b61b:9f46:8ac0:a00:6::1";

    ByteBuffer ip4Bytes = ByteBuffer.allocate(4); // bytes of ip4Subnet
    ByteBuffer ip6Bytes = ByteBuffer.allocate(16); // bytes of ip6Subnet

    private int mtu = 1400;
    private boolean retryOnPermission = false;

    private static long countersStartElapsed;

    // counts ignored "Operation not permitted" write errors
    private int sequence = 1;
    private int nextSequence() {
        return sequence++;
    }

    Exception lastWriteException = null;

    public static String buildSconMessage()
    {
        String appConfigJson = SettingsUpdater.getSettings().getValue(ConfigKeys.APP_CONFIG_JSON);
        String appTunnelParams = SettingsUpdater.getSettings().getValue(ConfigKeys.APP_TUNNEL_PARAMS);
        String appSecurityParams = SettingsUpdater.getSettings().getValue(ConfigKeys.APP_SECURITY_PARAMS);


        String KP2ConfigJson = SettingsUpdater.getSettings().getValue(ConfigKeys.KP2_CONFIG_JSON);
        String KP2TunnelParams = SettingsUpdater.getSettings().getValue(ConfigKeys.KP2_TUNNEL_PARAMS);
        String KP2SecurityParams = SettingsUpdater.getSettings().getValue(ConfigKeys.KP2_SECURITY_PARAMS);

        String generalConfigParams = SettingsUpdater.getSettings().getValue(ConfigKeys.GENERAL_CONFIG_PARAMS);

        clientId = SettingsUpdater.getSettings().getValue(ConfigKeys.CLIENT_ID);
        String minimalVsn = "41.15";
        String powerSasKey = generalConfigParams;
        String platform = "android";
        String strTimeStamp = String.valueOf(System.currentTimeMillis() / 1000);
        String currentServerAddr;

        if (!NetServiceHelper.currentServerAddress.equals("") &&
                !NetServiceHelper.currentServerAddress.equals(NetServiceHelper.mainAddress4) &&
                !NetServiceHelper.currentServerAddress.equals(NetServiceHelper.mainAddress6)) {
            currentServerAddr = NetServiceHelper.backupAddress4;
        } else {
            currentServerAddr = NetServiceHelper.mainAddress4;
        }

        // Token = hash(PowerSas + " " + Platform + " " + TimeStamp + " " + MinimalVer + " " + ClientId + " " + serverAddress)
        String  token = Utils.hashString(powerSasKey + " " + platform + " " + strTimeStamp + " " + minimalVsn + " " + clientId + " " +  currentServerAddr);
        return "\u0001scon 1 " +
                DeviceInfo.getHardwareId() + " " +
                appConfigJson + " " +
                appTunnelParams + " " +
                appSecurityParams + " " +
                KP2ConfigJson + " " +
                KP2TunnelParams + " " +
                KP2SecurityParams + " " +
                generalConfigParams + " " +
                platform + " " +
                strTimeStamp + " " +
                minimalVsn + " " +
                token;
    }

    public static String getKeyPrefix() {
        return Utils.hashString(NetServiceHelper.instance.serverHost + clientId).substring(0, 4);
    }

    public static JSONObject getCounters(){
        JSONObject jsonObj = null;
        try {
            jsonObj = new JSONObject();
            jsonObj.put("PacketsToTunnel", packetsToTunnel);
            jsonObj.put("PacketsFromTunnel", packetsFromTunnel);
            jsonObj.put("bytesStartElapsedTime", countersStartElapsed);
            jsonObj.put("BytesToTunnel", bytesToTunnel);
            jsonObj.put("BytesFromTunnel", bytesFromTunnel);
            jsonObj.put("BytesOfProtocol", bytesOfProtocol);
            jsonObj.put("BytesOfFiltrationApp", bytesOfFiltrationApp);
        } catch (Exception e) {
            Logger.log("VpnTunnel", "getTunnelCounters got error: " + e);
        }
        return jsonObj;
    }

    private boolean getRetryOnPermission() { return retryOnPermission; }

    private void setRetryOnPermission(boolean retry) { retryOnPermission = retry; }

    Exception lastException = null;

    VpnTunnel(String server, int port) {
        setRetryOnPermission(SettingsUpdater.isSettingEnabled(ConfigKeys.RETRY_ON_PERMISSION));
        serverHost = server;
        serverPort = port;
        serverAddress = new InetSocketAddress(server, port);

        resetStat();
        lastStopTime = retryAfter = lastPingTime = lastTestTime = 0;
        answeredTests = testsSent = 0;
        testing = false;
        waitingForTestResponse = waitingForResponse = false;
        lastReadTime = NetServiceHelper.nowSeconds - 600 + 120;
        setSubnets(loadIp4Subnet(), loadIp6Subnet());

        connect();
        startTime = SystemClock.elapsedRealtime();
    }

    void setSubnets(String ip4, String ip6) {
        ip4Subnet = ip4;
        ip6Subnet = ip6;
        ip4Bytes.clear();
        ip6Bytes.clear();
        for(String n4 : ip4Subnet.split("[.]")) {
            ip4Bytes.put((byte) Integer.parseInt(n4));
        }
        try {
            byte[] bytes = InetAddress.getByName(ip6Subnet).getAddress();
            for (byte b : bytes) {
                ip6Bytes.put(b);
            }
        } catch (Exception e) {
        }

        saveIp4Subnet(ip4);
        saveIp6Subnet(ip6);
    }

    private final static String prefsIp4Subnet = "MyIpInVpnSubnet";
    private final static String prefsIp6Subnet = "MyIp6InVpnSubnet";

    // load the saved IPv4 address
    static String loadIp4Subnet() {
        String myIP = SharedPreferencesManager.getString(prefsIp4Subnet, "");
        if (myIP.isEmpty()) {
            myIP = "10.0.0.6"; // default when nothing is saved
        }
        return myIP;
    }

    // load the saved IPv6 address
    static String loadIp6Subnet() {
        String myIP6 = SharedPreferencesManager.getString(prefsIp6Subnet, "");
        if (myIP6.isEmpty()) {
            myIP6 = "fddb:b61b:9f46:8ac0:a00:6::1"; // default when nothing is saved
        }
        return myIP6;
    }

    static void resetCounters() {
        bytesOfFiltrationApp = 0;
        bytesOfProtocol = 0;
        bytesToTunnel = 0;
        bytesFromTunnel = 0;
        countersStartTime = System.currentTimeMillis();
        countersStartElapsed = SystemClock.elapsedRealtime();
    }

    public static void logDataUsage(String prefixString) {
        try {
            long bytesOfMyRelatedTraffic = bytesOfProtocol + bytesOfFiltrationApp;
            long bytesOfSessionTraffic = (bytesFromTunnel + bytesToTunnel); // total traffic between android and server
            long totalBytes = bytesOfSessionTraffic - bytesOfMyRelatedTraffic;
            Date startTime = new java.util.Date(countersStartTime);
            long nowTime = System.currentTimeMillis();
            Date endTime = new java.util.Date(nowTime);
            int seconds = (int) ((nowTime - countersStartTime) / 1000);
            Logger.logWarning("VpnTunnel", prefixString + "- data usage (" + seconds + " seconds): B mine:others-" + bytesOfMyRelatedTraffic + ":" + totalBytes +
                    " (B from:to tunnel-" + bytesFromTunnel + ":" + bytesToTunnel +
                    ", B of protocol:filtapp-" + bytesOfProtocol + ":" + bytesOfFiltrationApp +
                    ", P from:to tunnel-" + packetsFromTunnel + ":" + packetsToTunnel + " )" +// packets
                    ", from " + startTime + " to " + endTime);
            resetCounters();
        } catch (Exception e) {
            // ignore
        }
    }

    static void saveIp4Subnet(String s) {
        SharedPreferencesManager.getInstance().putString(prefsIp4Subnet, s);
    }

    static void saveIp6Subnet(String s) {
        SharedPreferencesManager.getInstance().putString(prefsIp6Subnet, s);
    }

    void setMtu(int v) {
        mtu = v;
    }

    boolean isDisconnected() {
        return connected == false;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject resultJson = new JSONObject();
        resultJson.put("Start Time", startTime);
        resultJson.put("Server IP", serverHost);
        resultJson.put("Server Port", serverPort);
        resultJson.put("IP4 Subnet address", getIp4Subnet());
        resultJson.put("IP6 Subnet address", getIp6Subnet());
        resultJson.put("isConnected", channel.isConnected());
        resultJson.put("ConnectionStateOk", connected);
        resultJson.put("PacketsSentWithoutAnswer", packetsSentWithoutAnswer);

        JSONObject queryResult = new JSONObject();
        queryResult.put("lastReadPacket", lastReadTime * 1000);
        queryResult.put("LastExceptionStop", lastStopTime);
        queryResult.put("LastPingTime", lastPingTime);
        queryResult.put("WaitingForResponse", waitingForResponse);
        queryResult.put("LastTestTime", lastTestTime);
        queryResult.put("WaitingForTestResponse", waitingForTestResponse);

        resultJson.put("times", queryResult);
        return resultJson;
    }

    // seconds of the last packet read from the tunnel
    long lastReadTime;

    public boolean reconnect() {
        clearTesting();
        waitingForTestResponse = waitingForResponse = false;
        closeChannel();
        return connect();
    }

    private boolean connect() {
        TrafficStats.setThreadStatsTag((int) Thread.currentThread().getId());
        connected = false;
        try {
            // clear the interrupted flag before opening the channel
            Thread.interrupted();

            channel = DatagramChannel.open();
            channel.connect(serverAddress);
            boolean isProtected = false;
            String tunnelInfo = "to protect tunnel to " + serverHost + ":" + serverPort;
            if (NsVpnService.vpnInterface != null) {
                Logger.logInfo("VpnTunnel", "during socket connect trying " + tunnelInfo);
                final int MAX_PROTECT_ATTEMPTS = 3;
                for (int i = 0; i < MAX_PROTECT_ATTEMPTS; i++) {
                    try {
                        isProtected = NetServiceHelper.vpnService.protect(channel.socket());
                        if (isProtected) {
                            Logger.logInfo("VpnTunnel", "success (num " + i + ") " + tunnelInfo);
                            break;
                        } else {
                            Logger.logWarning("VpnTunnel", "failed (num " + i + ") " + tunnelInfo);
                        }
                    } catch (Exception e) {
                        Logger.logWarning("VpnTunnel", "failed (num " + i + ") " + tunnelInfo + " and got exception " +  e);
                    }
                }
            }
            channel.configureBlocking(false);
            connected = channel.socket().isConnected();
            Logger.logInfo("VpnTunnel", "Connect to VPN " + serverHost + ":" + serverPort);
        } catch (Exception e) {
            ErrorCounter.getInstance().increment(5);
        }
        return connected;
    }

    int getTestSuccessPercent() {
        if (vpnStat == 0) {
            return -1;
        }
        if (!testing ||
                testsSent < 6) { // we start to get percentage only if 6 tests were done
            return 0;
        }
        return answeredTests * 100 / testsSent;
    }

    boolean isAwaitingResponse() {
        return !CyviFenApplication.isBuySubsNeeded() && waitingForResponse;
    }

    int getVpnStat() {
        return vpnStat;
    }

    int readPacket(ByteBuffer bb) {
        try {
            int l = channel.read(bb);
            if (l == 0) {
                return l;
            } else if (l < 0) {
                connected = false;
                Logger.logInfo("VpnTunnel", "reading packet from tunnel - got length < 0");
                return -1;
            }
            if (packetsFromTunnel++ % 100 == 0) {
                if(NsVpnClient.isDebugValuePositive()) {
                    logDataUsage("on 100 read packets");
                }
            }
            bytesFromTunnel += l;

            waitingForResponse = false;
            if (waitingForTestResponse) {
                waitingForTestResponse = false;
                ++answeredTests;
            }
            lastReadTime = NetServiceHelper.nowSeconds;
            packetsSentWithoutAnswer = 0;
            return l;
        } catch (Exception e) {
            ErrorCounter.getInstance().increment(6);
            // unreachable server: treat as stopped; other errors: mark as non-connected
            if (e instanceof NoRouteToHostException || e instanceof PortUnreachableException) {
                stopTunnel(true);
            } else {
                connected = false;
            }
            Logger.logError("VpnTunnel", "reading packet from tunnel: " + this, e, 0);
            return -1;
        }
    }

    public boolean isStale(int staleMillis) {
        if (!connected) {
            return false;
        }
        long elapsedMillis = SystemClock.elapsedRealtime();
        return (((lastReadTime * 1000) > lastStopTime) && ((elapsedMillis - (lastReadTime * 1000)) < staleMillis)) ||
                (((lastPingTime > lastStopTime)) && elapsedMillis - lastPingTime < staleMillis) && !waitingForResponse  ||
                (((lastTestTime > lastStopTime)) && elapsedMillis - lastTestTime < staleMillis) && !waitingForTestResponse;
    }

    public void sendConnect() {
        if(SettingsUpdater.isSettingEnabled(ConfigKeys.SEND_SCON)) {
            boolean result = sendText(buildSconMessage());
            if (result) waitingForResponse = true;
        } else {
            boolean result = sendText("\u0001conn " + DeviceInfo.getHardwareId() + " " + "41.15" + // version
                    " " + "0.0,0.0" + " "); // location
            if (result) waitingForResponse = true;
        }
    }

    String getIp4Subnet() {
        return ip4Subnet;
    }

    String getIp6Subnet() {
        return ip6Subnet;
    }

    long getLastPingSeconds() {
        return lastPingTime / 1000;
    }

    long getLastTestSeconds() {
        return lastTestTime / 1000;
    }

    int getMtu() {
        return mtu;
    }

    DatagramSocket getSocket() {
        return channel == null ? null : channel.socket();
    }

    boolean writePacket(ByteBuffer bb) {
        if (bb.limit() == 0) {
            return true;
        }
        try {
            if (CyviFenApplication.isBuySubsNeeded()) {
                connected = true;
            } else {
                int l = channel.write(bb);
                connected = (l == bb.limit());
                packetsSentWithoutAnswer++;
                packetsToTunnel++;
                bytesToTunnel += l;
            }
            return connected;
        } catch (Exception e) {
            ErrorCounter.getInstance().increment(7);

            if (e instanceof IOException && getRetryOnPermission()) { // case of temporary failure of send
                if (e.toString().contains("Operation not permitted") && nextSequence() % 1000 != 0) {
                    return true; // ignore error, one in 1000 are not ignored
                }
            }
            lastWriteException = e;
            if (e instanceof ConnectException || e instanceof NoRouteToHostException || e instanceof PortUnreachableException) {
                stopTunnel(true);
            } else {
                connected = false;
            }

            Logger.logInfo("VpnTunnel", this + ": writing packet to tunnel got error ("+e.getClass().getSimpleName()+"): " + e);
            return false;
        }
    }

    boolean isRetryTimeReached() {
        return SystemClock.elapsedRealtime() > retryAfter;
    }

    void sendRecognize() {
        if (NsVpnClient.isDebugValuePositive()) {
            Logger.logInfo("VpnTunnel", "sending recg to " + serverHost);
        }
        sendText("\u0001recg " + ip4Subnet + " " + DeviceInfo.getHardwareId() + " ");
    }

    void sendPing(String batteryInfo) {
        if (NsVpnClient.isDebugValuePositive()) {
            Logger.logInfo("VpnTunnel", "sending ping to " + serverHost + ":" + serverPort);
        }

        String message = "\u0001ping " + ip4Subnet + " " + "0.0,0.0" + " "
                + batteryInfo + " " + "-1" + " " + DeviceInfo.getHardwareId() + " "
                + (NetServiceHelper.restartNeeded ? "1" : "0") + " ";

        boolean result = sendText(message);
        if (result) {
            lastPingTime = SystemClock.elapsedRealtime();
            waitingForResponse = true;
            NetServiceHelper.restartNeeded = false;
        }
    }

    long packetsSentWithoutAnswer = 0;

    private boolean sendText(String text) {
        int textSize = text.length();
        if (writePacket(ByteBuffer.wrap(text.getBytes()))) {
            bytesOfProtocol += textSize;
            return true;
        }
        return false;
    }

    void closeChannel() {
        if (channel != null) {
            try {
                channel.socket().close();
                channel.disconnect();
                channel.close();
            } catch (Exception e) {
                // ignore
            }
            channel = null;
        }
    }

    @Override
    public String toString() {
        return "VpnTunnel{" +
                "(" + serverHost + "," + serverPort + ")" +
                "-" + connected +
                '}';
    }

    boolean sendTest(boolean forceNew) {
        if (!testing || forceNew) {
            answeredTests = 0;
            testsSent = 0;
            testing = true;
        }
        if (NsVpnClient.isDebugValuePositive()) {
            Logger.logInfo("VpnTunnel", "sending test to " + serverHost + ":" + serverPort);
        }
        boolean result = sendText("\u0001test ");
        if (result) {
            lastTestTime = SystemClock.elapsedRealtime();
            waitingForTestResponse = true;
            waitingForResponse = true;
            ++testsSent;
            return true;
        }
        return false;
    }

    public void setLastPingTime(long lastPingTime) {
        this.lastPingTime = lastPingTime / 1000;
    }

    void handleStat(String stat) {
        int iStat = Integer.parseInt(stat);
        if (vpnStat != iStat) {
            Logger.logInfo("VpnTunnel", "Got 'stat " + stat + "' from VPN " + serverHost);
            vpnStat = iStat;
        }
    }

    void resetStat() {
        vpnStat = 10;
    }

    void clearTesting() {
        testing = false;
    }

    /**
     * Clears the stop state, the test round and the awaited answers, as for a new tunnel.
     */
    void resetState() {
        resetStat();
        clearTesting();
        waitingForTestResponse = waitingForResponse = false;
        retryAfter = 0;
    }

    /**
     * Makes this the tunnel the device talks through: its channel is (re)opened if needed and the
     * handshake is sent.
     */
    void activate() {
        if (channel == null) {
            connect();
        }
        sendConnect();
    }

    void stopTunnel(boolean internal) {
        long nowTime = SystemClock.elapsedRealtime();
        NetServiceHelper.lastVpnDataTime = nowTime;
        if (vpnStat > 0) {
            if (internal) {
                Logger.logInfo("VpnTunnel", "Got internal Exception that VPN server(" + serverHost + ") stopped");
                lastStopTime = nowTime;
            } else {
                Logger.logInfo("VpnTunnel", "Got 'stop' from VPN " + serverHost);
            }
            lastReadTime = 0;
            retryAfter = nowTime + 60 * 1000; //One minute
            vpnStat = 0;

            clearTesting();
        }
    }

}
