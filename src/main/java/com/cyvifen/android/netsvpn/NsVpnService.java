package com.cyvifen.android.netsvpn;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.TrafficStats;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.system.OsConstants;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.cyvifen.android.MyClassesHelper.ForegroundServiceHelper;
import com.cyvifen.android.apps.AppInfo;
import com.cyvifen.android.apps.AppMonitor;
import com.cyvifen.android.apps.AppsDetector;
import com.cyvifen.android.apps.AppsStore;
import com.cyvifen.android.apps.BlockerPopup;
import com.cyvifen.android.apps.BlockerPopupService;
import com.cyvifen.android.apps.blockpage.BlockWhenVpnOff;
import com.cyvifen.android.custom_rom.manufacturers.lg.LgFeatures;
import com.cyvifen.android.custom_rom.manufacturers.samsung.SamsungFeatures;
import com.cyvifen.android.network.NetworkState;
import com.cyvifen.android.tcp_direct.FirewallNativeService;
import com.cyvifen.android.tcp_direct.TcpDirectManagement;
import com.cyvifen.android.utils.Utils;

import app.updater.ConfigKeys;
import app.updater.SettingsUpdater;
import filtering.FilterLevel;
import logging.Logger;
import manufacturer.features.ManufacturerFeaturesManager;
import popups.PopScreens;
import protection.ProtectionState;
import urls.UrlBuilder;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("NewApi")
public class NsVpnService extends ImplVpnService implements Handler.Callback, Runnable,
        ForegroundServiceHelper.ServiceHost {

    private static boolean buildSleepEnabled = true;
    private static long fileReadTimeoutMs;
    private static long procNetMaxAgeMs;
    public static boolean useInterface = true;
    public static int tunnelMode;  // 0 when forwarding from the interface to the tunnel, 1 when writing from the tunnel to the interface
    private static Boolean supportsGrep;
    private boolean running = false;


    private static class ConnInfo {
        private boolean isSyn = false;
        private boolean fromOwnApp = false;
        private boolean allowed = true;
        private String packageName = "";  // source package name
        private boolean direct = false;
        int ipVersion = 0, ip4HeaderLength = 0, ip6HeaderLength = 5 * 8;
        byte[] localIp4 = new byte[]{0, 0, 0, 0}, remoteIp4 = new byte[]{0, 0, 0, 0}, localIp6 = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, remoteIp6 = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        byte protocol = 0;
        short localPort = 0, remotePort = 0;
        Boolean rewriteAddress = null;
        long expiryTime = 0;
        String key = "";
        private int extraFlags = 0;
        private int extraState = 0;
    };

    static class BackgroundReader extends Thread {
        private boolean sleeping = false;
        private final int index;

        BackgroundReader(int index) {
            super("BackgroundReading");
            this.index = index;
        }

        private void readLoop(int index){
            while (true) {
                try {
                    Thread.interrupted();
                    readProcNetFile(index, false);
                } catch (Throwable t1) { }
                try {
                    sleeping = true;
                    Thread.sleep(0x7fffffff);
                } catch (Throwable t3) { }
                sleeping = false;
            }
        }

        @Override
        public void run() {
            try {
                readLoop(index);
            } catch (Throwable exc) {
                Logger.debug("", "on BackgroundReading run got exception " + exc);
            }
        }


        @Override
        public void start() {
            try {
                if (!this.isAlive()) {
                    super.start();
                } else if (sleeping) {
                    this.interrupt();
                }
            } catch (Throwable exc) {
                Logger.debug("", "on BackgroundReading start got exception " + exc);
            }

        }
    }

    ;


    private static int restartCount;
    public static Intent prepareIntent;
    public static Intent popUpIntent;
    private static int lastNetworkCount = Integer.parseInt(ConfigKeys.get(ConfigKeys.NETWORK_CLOSE_REVOKE_COUNT));
    static boolean allowBypassEnabled = false;
    private static HashMap bypassMap = null;
    private static boolean allowBypassActive = false;
    private static String currentPackage = "";
    private static Date bypassExpiry = null;
    private static boolean bypassTimerRunning = false;
    private static int bypassWaitMs = -1;

    private ByteBuffer packetBuffer = null;
    private static final Map natTable = new HashMap();
    private static final Map lastBlockLogTime = new HashMap();


    public static boolean isIpv6Allowed() {
        int enableIpv6 = -1;
        IpVersionTester.Result aResult = null;
        try {
            enableIpv6 = Integer.parseInt(SettingsUpdater.getSettings().getValue(ConfigKeys.ENABLE_IPV6));
            if( enableIpv6 == 2){
                return true;
            }
            if (enableIpv6 < 1 ){
                return false;
            }

            aResult = IpVersionTester.detect(true);
            if (aResult == IpVersionTester.Result.IPV4) {
                return false;
            } else {
                return true;
            }
        } finally {
            if (NsVpnClient.isDebugValuePositive()) {
                Logger.debug("", "ipV6isAllowed - enableIp6: " + enableIpv6 + ",testResult: " + aResult);
            }
        }
    }

    private void writeResponsePacket(int aLength, ConnInfo aConnSocket, int aIptype) {
        int otherOffset = 0;
        boolean isIp4Packet = aIptype == 4;
        packetBuffer.position(tunnelMode == 0 ? (isIp4Packet ? 12 : 8) : (isIp4Packet ? 16 : 24));
        if (isIp4Packet) {
            packetBuffer.put(tunnelMode == 0 ? tunnelManager.activeTunnel.ip4Bytes.array() : aConnSocket.localIp4, 0, 4);

        } else {
            packetBuffer.put(tunnelMode == 0 ? tunnelManager.activeTunnel.ip6Bytes.array() : aConnSocket.localIp6, 0, 16);
        }
        if (isIp4Packet) {
            packetBuffer.put(10, (byte) 0); // zero checksum
            packetBuffer.put(11, (byte) 0);
            packetBuffer.position(0);
            packetBuffer.get(ipHeaderBuffer, 0, otherOffset + 5 * 4);
            long ipChecksum = Utils.ipChecksum(ipHeaderBuffer);
            packetBuffer.put(otherOffset + 10, (byte) ((ipChecksum >> 8) & 0xFF));
            packetBuffer.put(otherOffset + 11, (byte) (ipChecksum & 0xFF));
        }
        int headerLength = isIp4Packet ? aConnSocket.ip4HeaderLength : aConnSocket.ip6HeaderLength;
        int payloadLength = aLength - headerLength;
        int checksumOffset = 0;
        byte ipProtocol = aConnSocket.protocol;
        if (ipProtocol == 6) {
            checksumOffset = headerLength + 16;
        } else if (ipProtocol == 17) {
            checksumOffset = headerLength + 6;
        }
        if (checksumOffset != 0) {
            packetBuffer.put(checksumOffset, (byte) 0);
            packetBuffer.put(checksumOffset + 1, (byte) 0);
            packetBuffer.position(headerLength);
            packetBuffer.get(checksumBuffer, 0, payloadLength);
            // in mode 0 the source was rewritten above, so the pseudo header takes the new one
            byte[] srcIp = tunnelMode == 0 ? (isIp4Packet ? tunnelManager.activeTunnel.ip4Bytes.array() : tunnelManager.activeTunnel.ip6Bytes.array())
                    : (isIp4Packet ? aConnSocket.localIp4 : aConnSocket.localIp6);
            byte[] destIp = isIp4Packet ? aConnSocket.remoteIp4 : aConnSocket.remoteIp6;
            long checksum = Utils.transportChecksum(aConnSocket.protocol, payloadLength, srcIp, destIp, payloadLength % 2 == 1, checksumBuffer);
            packetBuffer.put(checksumOffset, (byte) ((checksum >> 8) & 255));
            packetBuffer.put(checksumOffset + 1, (byte) (checksum & 255));
        }
    }

    private static byte[] toMappedIpv6(byte[] aIp4Address) {
        byte[] aIp6Bytes = new byte[16];
        aIp6Bytes[10] = (byte) 0xff;
        aIp6Bytes[11] = (byte) 0xff;
        aIp6Bytes[12] = aIp4Address[0];
        aIp6Bytes[13] = aIp4Address[1];
        aIp6Bytes[14] = aIp4Address[2];
        aIp6Bytes[15] = aIp4Address[3];
        return aIp6Bytes;
    }


    private static int searchProcNet(int type, String portMatchString, boolean secondTime, int index) {
        int result = noUid;
        if (Utils.isEmpty(procNetContents[index])) {
            return result;
        }
        try {
            String pattern = ":" + portMatchString + " ";
            String contents = procNetContents[index];
            result = parsePortUid(contents, pattern, type, secondTime);

        } catch (Exception exc2) {
            result = noUid;
        }
        return result;
    }

    private static int searchGrepProcNet(int type, String portMatchString, boolean secondTime, int index) {
        int result = noUid;
        try {
            String pattern = ":" + portMatchString + " ";
            String command = "grep \"" + pattern + "\" " + procNetPaths[index];
            String output = Utils.runCommand(command, false);
            result = parsePortUid(output, pattern, type, secondTime);
        } catch (Exception exc2) {
            result = noUid;
        }
        return result;
    }


    public static boolean shouldDisallow(AppInfo app) {
        return app.getCategory() >= 4 && !app.packageName.equals(AppsStore.EXEMPT_PACKAGE);
    }

    private static String[] procNetPaths;
    private static File[] procNetFiles;

    public static class DisallowedAppsMap extends HashMap {
        String prefsKey = "AppsDisallowedFromVpnString";
        private final String separator = ";";

        public static DisallowedAppsMap getInstance() {
            if (disallowedApps2 == null) {
                disallowedApps2 = new DisallowedAppsMap();
            }
            return disallowedApps2;
        }

        void loadFromPrefs() {
            clear();
            String currentAppsString = SharedPreferencesManager.getString(prefsKey, "");

            String[] packageNameArray = currentAppsString.split(separator, 1000);
            for (String currentApp : packageNameArray) {
                if (!currentApp.isEmpty()) {
                    this.put(currentApp, true);
                }
            }
        }

        void ensureLoaded() {
            if (this.size() == 0) {
                loadFromPrefs();
            }
            if (!containsKey(CyviFenApplication.getOwnPackageName())) {
                this.put(CyviFenApplication.getOwnPackageName(), true);
            }
        }

        void saveToPrefs() {
            String stringifiedMap = serialize();
            SharedPreferencesManager.getInstance().putString(prefsKey, stringifiedMap);
        }


        String serialize() {
            StringBuilder outputBuffer = new StringBuilder();
            Iterator itr = disallowedApps2.keySet().iterator();
            while (itr.hasNext()) {
                String appName = (String) itr.next();
                outputBuffer.append(appName).append(separator);
            }

            return outputBuffer.toString();
        }

    }


    private void releaseTunnel() {
        try {
            if (tunnelManager != null) {
                tunnelManager.resetInstance();
            }
            tunnelManager = null;
        } catch (Exception e) {
        }
    }

    public static boolean isIpv6Address(String ipAddress) {
        return ipAddress.contains(":");
    }


    //IPv4
    public static long ipv4Key(byte[] ip, short port) {
        long address = bytesToInt(ip);
        return address * 65536 + port;
    }

    //IPv6
    public static String ipv6Key(byte[] ip, short port) {

        int word0 = bytesToInt(new byte[]{ip[0], ip[1], ip[2], ip[3]});
        int word1 = bytesToInt(new byte[]{ip[4], ip[5], ip[6], ip[7]});
        int word2 = bytesToInt(new byte[]{ip[8], ip[9], ip[10], ip[11]});
        int word3 = bytesToInt(new byte[]{ip[12], ip[13], ip[14], ip[15]});

        StringBuilder key = new StringBuilder();
        key.append("");
        key.append(word0);
        key.append(word1);
        key.append(word2);
        key.append(word3);
        key.append(':');
        key.append(port);

        return key.toString();
    }


    public static int bytesToInt(byte[] bytes) {
        int byte0 = bytes[0] * 16777216;
        int byte1 = bytes[1] * 65536;
        int byte2 = bytes[2] * 256;
        int byte3 = bytes[3];

        return byte0 + byte1 + byte2 + byte3;
    }


    private static int intToLittleEndian(int aInt) {
        ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.putInt(aInt).order(ByteOrder.LITTLE_ENDIAN);
        return buffer.getInt(0);
    }


    public static ByteBuffer buildPacket(boolean isCripto, ByteBuffer aSendBuffer, int aPort, int aMode,
                                         byte[] aIpAddress, byte[] aCommand) {
        aSendBuffer.clear();

        if (isCripto)
            aSendBuffer.putInt(0);
        String version = isCripto ? "" : "";
        byte[] aHexVer = version.getBytes();
        aSendBuffer.put(aHexVer).putInt(intToLittleEndian(1));
        if (aIpAddress.length == 4)
            aSendBuffer.put(toMappedIpv6(aIpAddress));
        else
            aSendBuffer.put(aIpAddress);
        aSendBuffer.putShort((short) aPort).put(aCommand);
        if (isCripto) {
            // Set message size
            aSendBuffer.putInt(0, Integer.reverseBytes(aSendBuffer.position() - 4));
        }
        return aSendBuffer;
    }

    private static int parsePortUid(String contents, String pattern, int type, boolean secondTime) {
        int dataIndex = 0;
        int repeats = 0;
        int portTextOffset = secondTime ? 38 : 14;
        int removeLast = secondTime ? 86 : 62;

        while (repeats < 5) {
            dataIndex = contents.indexOf(pattern, dataIndex);
            if (dataIndex == -1) {
                break;
            }

            if (contents.charAt(dataIndex + portTextOffset) == ':') {
                dataIndex += removeLast;
                try {
                    int uid = Integer.parseInt(contents.substring(dataIndex, dataIndex + 5).trim());
                    if (type == 1) {
                        tcpProcFirst = false;
                    } else {
                        udpProcFirst = false;
                    }
                    return uid;
                } catch (Exception exc) {
                }
            }

            dataIndex++;
            repeats++;
        }
        if (type == 1) {
            tcpProcFirst = !secondTime;
        } else {
            udpProcFirst = !secondTime;
        }
        return noUid;
    }


    static void restartVpn() {
        Logger.debug("", "restartVpn called");
        setInterfaceReleased(true);
        buildSleepEnabled = false;
        NetServiceHelper.requestRestart(16);
    }

    private static void scheduleBypassTimer(String aPackage, int aWaitMs) {

        Logger.debug("", "getAllowBypassTimer called - aPackage: " + aPackage + ",wait: " + aWaitMs);
        allowBypassActive = true;

        if (aWaitMs > 0) {
            long time = System.currentTimeMillis();
            time += aWaitMs;
            Date finishDate = new Date(time);
            bypassExpiry = finishDate;
            bypassWaitMs = aWaitMs;
            if (!bypassTimerRunning) {
                restartVpn();
            }
        }
        if (bypassTimerRunning) {
            return;
        }

        Timer timerResetVpn = new Timer("timer_allow_bypass");
        bypassTimerRunning = true;
        timerResetVpn.schedule(new TimerTask() {
            final String pkg = aPackage;
            final int waitMs = bypassWaitMs;

            @Override
            public void run() {
                bypassTimerRunning = false;
                long time = System.currentTimeMillis();
                java.util.Date now = new Date(time);
                // check if user changed packages
                if (currentPackage.equals(pkg)) {
                    long time2 = System.currentTimeMillis();
                    time2 += waitMs;
                    Date finishDate = new Date(time2);
                    if (finishDate.after(bypassExpiry)) {
                        bypassExpiry = finishDate;
                        scheduleBypassTimer(pkg, -1);
                    } else {
                        if (bypassExpiry.after(now)) {
                            // bypass still runs past this timer - restart the timer for the rest of the time
                            scheduleBypassTimer(pkg, -1);
                        }
                    }
                } else if (bypassExpiry.after(now)) {
                    // the timer went off after user changed screens. need to schedule a new timer for the period remaining
                    Logger.debug("", "getAllowBypassTimer - run - need to extend timer(pkg: " + pkg + ")");
                    scheduleBypassTimer(currentPackage, -1);
                } else {
                    allowBypassActive = false;
                    restartVpn();
                }
            }
        }, bypassExpiry);
    }



    public static final HashMap blockCounts = new HashMap();
    public static int maxCauseLength = 1400;
    static String topPackage = "";
    static String topAppName = "";
    static AppMonitor.Usage topAppInfo = null;



    private static String packageEntry(String pkg, String appName) {
        CharSequence domain = "";
        if (isUnderRateLimit(pkg)) {
            domain = formatCauseText(pkg);
        }
        return pkg + '\u0002' + appName + '\u0002' + String.valueOf(domain) + "";
    }


    private String ipv4Text(byte[] ip) {
        int offset = 0;
        String ipString = "";
        while (offset < ip.length) {
            int part_int = (ip[offset] & 0xff) << 24 | (ip[offset + 1] & 0xff) << 16 | (ip[offset + 2] & 0xff) << 8 | (ip[offset + 3] & 0xff);
            ipString = ipString + part_int;
            offset += 4;
        }

        return ipString;
    }

    // TCP header
    // 0                   1                   2                   3
    // 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1
    // +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
    // | Source Port | Destination Port |
    // +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
    // | Sequence Number |
    // +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
    // | Acknowledgment Number |
    // +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
    // | Data | 0 0 0| Flags | Window |
    // | Offset | | |
    // +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
    // | Checksum | Urgent Pointer |
    // +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
    // | TCP Options |
    // +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
    // | Padding |
    // +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
    // | data |
    // +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+

    public static boolean udpProcFirst = true;
    public static boolean tcpProcFirst = true;

    public static String getTunAddresses() {
        StringBuilder result = new StringBuilder();
        try {
            NetworkInterface tun0 = NetworkInterface.getByName("");
            if (tun0 != null) {

                Enumeration<InetAddress> addrEnum = tun0.getInetAddresses();
                while (addrEnum.hasMoreElements()) {
                    try {
                        InetAddress currentAddress = addrEnum.nextElement();
                        String address = currentAddress.toString();
                        int endIdx = address.indexOf('%');
                        if (endIdx < 0) {
                            endIdx = address.length();
                        }
                        address = address.substring(1, endIdx);//pass starting slash in name

                        result.append(address).append(", ");
                    } catch (Exception e) {
                        Logger.warn("", "getTun0Addresses - parse inetAddress get error: " + e);
                        result.append("parse inetAddress get error: ").append(e);
                    }
                }
            } else {
                result.append("tun0 not found");
            }
        } catch (Exception e) {
            Logger.warn("", "getTun0Addresses - got error: " + e);
            result = new StringBuilder(e.toString());
        }
        return result.toString();
    }

    public static boolean procNetDisabled = false;

    private static synchronized int lookupPortUid(int aIptype, short aPort) {
        int uid = noUid;
        try {
            boolean isFirst;
            if (aIptype == 1) {
                isFirst = tcpProcFirst;
            } else {
                isFirst = udpProcFirst;
            }
            uid = lookupUidInProc(aPort, aIptype, isFirst);
            if (uid == noUid) {
                uid = lookupUidInProc(aPort, aIptype, !isFirst);
            }
        } catch (Throwable ex) {
        }
        return uid;
    }


    public static synchronized int getUidForPacket(int aIptype, short aPort) {
        int uid;

        if (procNetDisabled) {
            uid = lookupPortUid(aIptype, aPort);

        } else {
            try {
                uid = ProcNetParser.getUidForAddress(aIptype, aPort);
            } catch (Throwable ex) {
                Logger.info("", "at TreatPacket ProcNetParser.getUidForAddress " + ex);
                uid = lookupPortUid(aIptype, aPort);
                procNetDisabled = true;
            }
        }
        return uid;
    }


    private boolean checkNetworkClosed() {
        try {
            int networkCount = Integer.parseInt(ConfigKeys.get(ConfigKeys.NETWORK_CLOSE_REVOKE_COUNT));
            if (networkCount != lastNetworkCount) {
                restartCount = 1;
            }
            lastNetworkCount = networkCount;
            if (networkCount <= 0) {
                return false;
            } else {
                return (restartCount >= networkCount);
            }
        } catch (NumberFormatException exc) {
            Logger.debug("", "networkNeedBeClosed got error: " + exc);
            return false;
        }
    }


    public static void clearNatTable() {
        try {
            natTable.clear();
        } catch (Exception exc) {
        }
    }

    public static synchronized int getUserIdOfApplication(int aIptype, byte[] aSourceIP, short aSourcePort, byte[] aDestinationIP, short aDestinationPort) {
        int result = 0;

        try {
            InetSocketAddress local = new InetSocketAddress(InetAddress.getByAddress(aSourceIP), (char) aSourcePort);
            InetSocketAddress remote = new InetSocketAddress(InetAddress.getByAddress(aDestinationIP), (char) aDestinationPort);
            int protocol = (aIptype == 0) ? OsConstants.IPPROTO_UDP : OsConstants.IPPROTO_TCP;
            result = NetworkState.getInstance().getConnectionOwnerUid(protocol, local, remote);
        } catch (Throwable ex) {
            Logger.debug("", "on NsVpnService getUserIdOfApplication: got error " + ex);
            result = 0;
        }
        return result;
    }


    private static boolean interfaceReleased = true;
    public static volatile ParcelFileDescriptor vpnInterface = null;
    public static volatile ParcelFileDescriptor[] vpnPipe = null;
    public static FileInputStream vpnInputStream;
    private static FileOutputStream vpnOutputStream;
    static FileOutputStream firewallPipeOut;

    private static NetServiceHelper tunnelManager;
    public static NsVpnService instance = null;


    public synchronized static void setInterfaceReleased(boolean released) {
        boolean allowNeedToBeReleasedFromOtherApps = SettingsUpdater.isSettingEnabled(ConfigKeys.ALLOW_INTERFACE_LOCK);
        if (!allowNeedToBeReleasedFromOtherApps) {
            released = true;
        }
        if (isInterfaceReleased() != released) {
            Logger.info("", "vpn interface " + (released ? "released" : "locked"));
        }
        interfaceReleased = released;
    }



    public static boolean isInterfaceUnneeded() {
        if (!(useInterface && !VpnBugChecker.isTun0Up()))
            return true;
        else return false;
    }

    public synchronized static void refreshUseInterface(boolean aForce) {
        try {
            boolean wasUsingInterface = useInterface;
            useInterface = !(CyviFenApplication.isBuySubsNeeded() && !AppsDetector.BlockDecision.isSubscriptionValid()) && CyviFenApplication.InstallationState.isInstalled() && CyviFenApplication.ProfileManager.isProtectionOn() && ProtectionState.enabled;
            try {
                if (TcpDirectManagement.isEnabled()) {
                    FirewallNativeService.setVpnStatus(useInterface, false);
                }
            } catch (Exception exc) {
                Logger.debug("", "setRestartFromBeginingNeeded got error: " + exc);
            }
            setInterfaceReleased(true);
            if (!(wasUsingInterface != useInterface || aForce)) {
                if (NsVpnClient.isDebugValuePositive()) {
                    StringBuilder message = new StringBuilder().append("need to use interface: ");
                    String answer = useInterface ? "yes" : "no, but value hasnt changed. aborting...";
                    Logger.info("", message.append(answer).toString());
                    return;
                } else {
                    return;
                }
            }
            StringBuilder message = new StringBuilder().append("need to use interface: ");
            String answer = useInterface ? "yes" : "";
            Logger.info("", message.append(answer).toString());
            if (!useInterface) {
                closeInterface();
                try {
                    AppsDetector.pollBackoff.setLevel(0);
                } catch (Exception exc2) {
                }
            } else {
                try {
                    AppsDetector.pollBackoff.setLevel(8);
                } catch (Exception e) {
                }
            }
        } catch (Throwable th) {
        }
    }


    public static boolean isVpnStateRecent() {
        if (SystemClock.elapsedRealtime() - CyviFenApplication.lastCreateTime < vpnStateWindowMs && !refreshScheduled) {
            refreshScheduled = true;
            Timer timer = new Timer("refresh_vpn_state");
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    NsVpnService.refreshUseInterface(true);
                    refreshScheduled = false;
                }
            }, vpnStateWindowMs + 20);
        }
        return SystemClock.elapsedRealtime() - CyviFenApplication.lastCreateTime < vpnStateWindowMs;
    }


    public static int vpnStateWindowMs = 1000 * 10;
    static boolean refreshScheduled = false;
    public static long lastPopupTime = 0;
    public static boolean interfaceNotAllowed = false;
    public static DisallowedAppsMap disallowedApps2 = null;

    public static boolean isInterfaceLocked() {
        if (isInterfaceReleased() && !isVpnStateRecent()) {
            return true;
        } else {
            return false;
        }
    }



    public static boolean isInterfaceReleased() {
        return interfaceReleased;
    }

    public static void waitForTun0() {
        int loopIter = 0;
        while (loopIter < 50) {
            try {
                if (!VpnBugChecker.isTun0Up()) {
                    Thread.sleep(10);
                    loopIter++;
                    continue;
                }
                Logger.warn("", "breaking CheckTun0Status loop. establish vpn: status=true loops=" + loopIter);
            } catch (Throwable e) {
                Logger.debug("", "breaking CheckTun0Status loop" + e);
            }
            break;
        }
    }

    private boolean handlePacket(int aLength, boolean doWrite) {
        ConnInfo aConnSocket = new ConnInfo();
        try {
            ConnInfo parsed = new ConnInfo();
            int aProtocol = parsePacket(parsed);
            // packets that could not be parsed are let through
            if (aProtocol >= 1) {
                int ipVersion = aProtocol < 3 ? 4 : 6;
                ConnInfo knownConn = (ConnInfo) natTable.get(parsed.key);

                if (knownConn != null && (!parsed.isSyn)) {  // if appropriate vals found and not syn
                    aConnSocket = knownConn;
                } else { // find out who sent the packet
                    try {
                        if (tunnelMode == 0 && (aProtocol == 2 || aProtocol == 4)) {
                            int iptype = 0;
                            if (parsed.protocol == 6) {
                                iptype = 1;
                            } else if (parsed.protocol != 17) {
                                iptype = -1;
                            }
                            parsed.packageName = "";
                            int ownerUid;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                ownerUid = getUserIdOfApplication(iptype, (ipVersion == 4 ? parsed.localIp4 : parsed.localIp6), parsed.localPort, (ipVersion == 4 ? parsed.remoteIp4 : parsed.remoteIp6), parsed.remotePort);
                            } else {
                                ownerUid = getUidForPacket(iptype, parsed.localPort);
                            }
                            if (CyviFenApplication.appUid == ownerUid) {
                                parsed.fromOwnApp = true;
                            }
                            String[] otherInfo = {""};
                            parsed.packageName = buildPackageList(ownerUid, otherInfo);
                            // an unknown owner or an app missing from the store is no direct app
                            AppInfo ownerApp = (AppInfo) AppsDetector.currentAppsStore.apps.get(parsed.packageName);
                            if (ownerApp != null && ownerApp.getCategory() == 2) {
                                parsed.direct = true;
                            }

                            // process the block
                            AppsDetector.BlockDecision aResult = new AppsDetector.BlockDecision();
                            aResult.reset(parsed.packageName);

                            checkPackageBlocked(parsed.fromOwnApp, aResult);
                            parsed.allowed = !aResult.blocked;
                            if (parsed.allowed) {
                                sendBlockResponse(ownerUid, parsed.localPort, otherInfo[0].getBytes(), ipVersion);
                            } else {
                                dealBlockData(parsed.packageName, aResult.cause);
                            }
                        }
                    } catch (Exception ex) {
                        return parsed.allowed && !parsed.direct;
                    }
                    aConnSocket = parsed;
                }

                if (!aConnSocket.direct) {
                    if (aConnSocket.rewriteAddress == null) {
                        aConnSocket.rewriteAddress = needsAddressCheck((ipVersion == 4 ? aConnSocket.localIp4 : aConnSocket.localIp6), ipVersion);
                    }

                    if (aConnSocket.rewriteAddress != null && aConnSocket.rewriteAddress) {
                        writeResponsePacket(aLength, aConnSocket, ipVersion);
                    }
                } else {
                    try {
                        packetBuffer.position(0).limit(aLength);
                        if (doWrite) {
                            firewallPipeOut.write(packetBuffer.array(), 0, aLength);
                        }
                    } catch (Exception ex) {
                    }
                }
                aConnSocket.expiryTime = SystemClock.elapsedRealtime() + 5 * 60 * 1000;

                if (aConnSocket.fromOwnApp) {
                    VpnTunnel.bytesOfFiltrationApp += aLength;
                }
            }
        } catch (Exception ex) {
            return aConnSocket.allowed && !aConnSocket.direct;
        }

        try {
            if (!aConnSocket.allowed) {
                Long lastLogged = (Long) lastBlockLogTime.get(aConnSocket.packageName);
                long now = SystemClock.elapsedRealtime();
                if (lastLogged == null || lastLogged + 3600 * 1000 < now) {
                    lastBlockLogTime.put(aConnSocket.packageName, now);
                    Logger.info("", "blocking packet from package " + aConnSocket.packageName);
                }
            }
        } catch (Exception ex) {
        }
        try {
            natTable.put(aConnSocket.key, aConnSocket);
        } catch (Exception ex) {
        }

        return aConnSocket.allowed && (aConnSocket.direct == false);
    }

    private static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    public static String bytesToHex(byte[] bytes, int maxLenth) {
        int outLenth = maxLenth <= 0 ? bytes.length : Math.min(maxLenth, bytes.length);
        char[] hexChars = new char[outLenth * 2];
        for (int j = 0; j < outLenth; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }


    public static String packetHexDump(ByteBuffer aPacketBuffer, int aIpType, int aMaxTextLen) {
        ByteBuffer buf = aPacketBuffer;
        int pos = buf.position();
        int offset = aIpType == 4 ? buf.getChar(2) : buf.getChar(4) + (5 * 8);
        String hex = bytesToHex(buf.array(), Math.min(aMaxTextLen, offset));


        buf.position(pos);
        return hex;
    }

    private int[] tunnelIpv6 = new int[0];
    private int tunnelIpv4 = -1;

    private void setTunnelIpv6(String aIPv6Addr) throws UnknownHostException {
        // Just filling the tunnelIpv6 value for further checks
        InetAddress tunnel_ip6 = InetAddress.getByName(aIPv6Addr);
        byte[] tunnel_ip6Bytes = tunnel_ip6.getAddress();
        ByteBuffer ip6buf = ByteBuffer.wrap(tunnel_ip6Bytes);
        int[] tunnel_ip6Ints = new int[4];
        for (int i = 0; i < 4; i++) {
            tunnel_ip6Ints[i] = ip6buf.getInt();
        }
        tunnelIpv6 = tunnel_ip6Ints;
    }

    private static int ipToInt(String address) {
        String[] parts = address.split("\\.");
        int result = 0;
        for (int shift = 3; shift >= 0; shift--) {
            result = (int) (Long.parseLong(parts[3 - shift]) << shift * 8 | result);
        }
        return result;
    }

    int ipCheckMode = -1;

    public boolean writeToInterface(ByteBuffer data, int aLengthp) {
        packetBuffer = data;
        tunnelMode = 1;
        if (handlePacket(aLengthp, false)) {
            packetBuffer.position(0).limit(aLengthp);
            try {
                vpnOutputStream.write(packetBuffer.array(), 0, aLengthp);
            } catch (Exception ex1) {
                setInterfaceReleased(true);
                Logger.error("", "exception on interface write", ex1, 0);
                closeInterface();
                return false;
            }
        } else {
            packetBuffer.clear();
        }
        return true;
    }

    boolean packetRead = false;

    public Boolean readAndForwardPackets() {
        if (packetBuffer == null) {
            packetBuffer = ByteBuffer.allocate(3000);
        }
        boolean fromBag = true;
        int ipVer = -1;
        tunnelMode = 0;

        for (int i = 0; i < 20; i++) {

            try {
                packetBuffer.clear();
                packetRead = false;
                int size;
                List<ByteBuffer> bag = packetBag;
                if( fromBag && bag.size()>0 && (bagTime + 10)> NetServiceHelper.nowSeconds ){
                    if( i==0) {
                        Logger.info("", "taking packets (" + bag.size() + ")from bag to resend them");
                    }
                    packetBuffer = bag.get(0);
                    size = packetBuffer.limit();
                    bag.remove(0);
                } else {
                    try {
                        size = vpnInputStream.read(packetBuffer.array());
                        ipVer = packetBuffer.get(0) / 16;
                        if (size > 0) {
                            //ipCheckMode = -1 when ignoring
                            if (ipCheckMode > 0) {
                                try {
                                    boolean areIpsEqual = true;
                                    int packetIp4 = -1;
                                    int[] packetIp6 = null;
                                    if (ipVer == 4) {
                                        packetIp4 = packetBuffer.getInt(12);
                                        areIpsEqual = (packetIp4 == tunnelIpv4);
                                    } else if (ipVer == 6) {
                                        packetIp6 = new int[4];
                                        packetBuffer.position(8);
                                        for (int i1 = 0; i1 < 4; i1++) {
                                            packetIp6[i1] = packetBuffer.getInt();
                                            if (tunnelIpv6[i1] != packetIp6[i1]) {
                                                areIpsEqual = false; // comparing using && operation causes the second statment not to be evaluated but we want it every time
                                            }
                                        }
                                    }
                                    if (!areIpsEqual) {
                                        // odd modes and ipv6 packets are logged
                                        if (ipCheckMode % 2 == 1 || ipVer == 6) {
                                            String packetIp, tunnelip;
                                            // writing values to be logged
                                            if (ipVer == 4) {
                                                packetIp = "packetIpToInt: " + packetIp4;
                                                tunnelip = "" + tunnelIpv4;
                                            } else {
                                                packetIp = "" + Arrays.toString(packetIp6);
                                                tunnelip = "" + Arrays.toString(tunnelIpv6);
                                            }
                                            Logger.info("", "ReadFromInterface - " + packetIp + ", " + tunnelip + ", tunnel addresses: {" + NsVpnService.getTunAddresses() + "}, packet: " + NsVpnService.packetHexDump(packetBuffer, ipVer, 100));
                                        }
                                        if (ipCheckMode > 1) {
                                            // skip this packet
                                            continue;
                                        }
                                    }
                                } catch (Exception exc) {
                                    Log.e("", "ReadFromInterface got error: " + exc);
                                }
                            }
                            packetBuffer.position(0).limit(size);
                            packetRead = true;
                        }
                    } catch (Exception exc) {
                        setInterfaceReleased(true);
                        Logger.error("", "exception on interface read:", exc, 0);
                        closeInterface();
                        return null;
                    }
                }

                if (size == 0 ) {
                    // no more packets for now
                    return i > 0;
                }

                // handle packet and forward
                if (fromBag) {
                    // each packet, from the system or from the bag, has its own version
                    ipVer = packetBuffer.get(0) / 16;

                    if (handlePacket(size, true) && !( ipVer == 6 && !ipv6Supported)) {
                        // reset buffer
                        packetBuffer.position(0).limit(size);
                        if (needsNetworkUpdate) {
                            needsNetworkUpdate = false;
                            tunnelManager.activeTunnel.sendPing(NetServiceHelper.isRouterMode() ? "1" : "0");
                        }
                        if (!tunnelManager.activeTunnel.writePacket(packetBuffer)) {

                            packetBuffer.position(0).limit(size);
                            SystemClock.sleep(900);
                            try {
                                Logger.info("", "exception on tunnel(" + tunnelManager.activeTunnel + ") write: " + tunnelManager.activeTunnel.lastWriteException);
                            } catch (Exception e) {
                            }
                            fromBag = false;
                        }
                    }
                }

                if (!fromBag && packetRead) {
                    addPacketToBag();
                }
            } catch (Exception exc) {
                break;
            }
        }

        return Boolean.FALSE;
    }

    public void addPacketToBag() {
        try {
            if ((bagTime + 10) < NetServiceHelper.nowSeconds) {
                packetBag.clear();
            }
            List<ByteBuffer> bag = packetBag;
            if (bag.size() < 20) {
                // keep a copy of the packet so it can be sent again later
                ByteBuffer aBufferClone = (ByteBuffer) ByteBuffer.wrap(packetBuffer.array().clone()).position(0).limit(packetBuffer.limit());

                bag.add(aBufferClone);
                bagTime = NetServiceHelper.nowSeconds;
            }
        } catch (Exception e) {
        } finally {
            packetRead = false;
        }
    }



    public void closeNatSocket(){
        try {
            FirewallProbe.prepare();
            FirewallProbe.close();
        } catch (Exception e) {
        }
    }



    void sleepQuietly(Thread t, long aMillis) {
        try {
            Thread.sleep(aMillis);
        } catch (InterruptedException e) {
        }
    }


    @Override
    public Service getService() {
        return this;
    }

    @Override
    public void setRunning(boolean running) {
        this.running = running;
    }

    @Override
    public boolean isRunning() {
        return running;
    }


    void addDnsServers(ImplVpnService.Builder builder, ConfigKeys.Key whichSetting) {
        String servers = "";
        try {
            servers = SettingsUpdater.getSettings().getValue(whichSetting);
            if (!servers.isEmpty()) {
                for (String tunnel_dns : servers.split(";")) {
                    builder.addDnsServer(tunnel_dns);
                }
                Logger.info("", "added DNS servers '" + servers + "'");
            } else {
                Logger.info("", "not adding DNS servers because not needed");
            }
        } catch (Exception e) {
            Logger.error("", "trying to add dns servers to vpn '" + servers + "'", e, 0);
        }
    }

    void addRoutes(ImplVpnService.Builder builder) {
        try {
            String configSubNetIp = ConfigKeys.get(ConfigKeys.ROUTES);
            if ( !TextUtils.isEmpty(configSubNetIp) ) {
                for (String config_subNet : configSubNetIp.split(";")) {
                    try {
                        String ip_and_mask = config_subNet;
                        Logger.debug("", "addRoutesToVpn - inset route into VPN: " + ip_and_mask);
                        try {
                            String[] parts = ip_and_mask.split("/");
                            if( isIpv6Address(parts[0])) {
                                if( ipv6Enabled) {
                                    builder.addRoute(parts[0], Integer.parseInt(parts[1]));
                                }
                            } else {
                                builder.addRoute(parts[0], Integer.parseInt(parts[1]));
                            }
                        } catch (Exception e) {
                            Logger.debug("", "addRoutesToVpn - inset route into VPN got error (route: " + config_subNet + "): " + e);
                        }
                    } catch (Exception e) {
                    }
                }
            }
        } catch (Exception e) {
        }

        if( !VpnRoutes.isEnabled()) {
            try {
                builder.addRoute("0.0.0.0", 0);
                Logger.warn("", "finally added the whole network to builder because no route exists");
            } catch (Throwable t1) {
            }
            return;
        }
        boolean success = false;
        try {
            if (VpnRoutes.routes == null) {
                VpnRoutes.routes = new ArrayList();
            }
            if (VpnRoutes.routes.isEmpty()) {
                VpnRoutes.load();
                if (VpnRoutes.routes.isEmpty()) {
                    Logger.debug("", "on NsVpnService, addRoutesToVpn cannot find vpn routes");
                    try {
                        builder.addRoute("0.0.0.0", 0);
                        Logger.warn("", "finally added the whole network to builder because no route exists");
                    } catch (Throwable t1) {
                    }
                    return;
                }
            }
            long startApplyTime = SystemClock.elapsedRealtime();
            int counterOfAddedRoutes = 0;
            Iterator routeIterator = VpnRoutes.routes.iterator();
            while (routeIterator.hasNext()) {
                VpnRoutes.Route currRoute = (VpnRoutes.Route) routeIterator.next();
                try {
                    if( !isIpv6Address(currRoute.address) || ipv6Enabled) {

                        builder.addRoute(currRoute.address, currRoute.prefixLength);
                        counterOfAddedRoutes++;
                        success = true;
                    }

                } catch (Exception exc) {
                    Logger.info("", "tried to add route '" + currRoute.address + "'/" + currRoute.prefixLength + " : " + exc);
                }
            }
            Logger.info("", "rules added=" + counterOfAddedRoutes + "/" + VpnRoutes.routes.size() + " duration ApplyRules=" + (SystemClock.elapsedRealtime() - startApplyTime));
        } catch (Throwable e) {
            Logger.warn("", "addRoutesToVpn " + e);
        }
        if (success) {
            try {
                if (SettingsUpdater.isSettingEnabled(ConfigKeys.ADD_EXTRA_ROUTES)) {
                    builder.addRoute("", 24);
                    builder.addRoute("", 24);
                    builder.addRoute("", 24);
                    builder.addRoute("", 24);
                    builder.addRoute("", 24);
                    builder.addRoute("", 24);
                    builder.addRoute("", 24);
                }
            } catch (Throwable e2) {
            }
        } else {
            try {
                builder.addRoute("0.0.0.0", 0);
                Logger.warn("", "finally added the whole network to builder because no route exists");
            } catch (Throwable t1) {
            }
        }
    }

    public static HashMap accessToastTimes = new HashMap();

    @Override
    public boolean handleMessage(Message message) {
        int what = -1;
        try {
            what = message.what;
            int length = Toast.LENGTH_SHORT;
            String text;
            if (what == R.string.background_data_restriction) {
                length = Toast.LENGTH_LONG;
                text = String.format(CyviFenApplication.instance.getResources().getString(R.string.background_data_restriction), CyviFenApplication.AppBranding.getAppName());
            } else if (what == R.string.accessibility_protected_suspicious_activity) {
                long time = System.currentTimeMillis();
                Long lastAccessTime = (Long) accessToastTimes.get(message.arg1);
                if (lastAccessTime != null && time <= lastAccessTime + 10000) {
                    return true;
                }
                accessToastTimes.put(message.arg1, time);
                text = String.format(CyviFenApplication.instance.getResources().getString(R.string.accessibility_protected_suspicious_activity), CyviFenApplication.AppBranding.getAppName(), "" + message.arg1);
                length = Toast.LENGTH_LONG;
            } else if (what == 5001) {
                text = (String) message.obj;
                length = message.arg1;
            } else {
                text = CyviFenApplication.instance.getResources().getString(what);
            }
            Toast.makeText(this, text, length).show();
        } catch (Exception e) {
            Logger.debug("", "handleMessage(" + what + ") got error: " + e);
        }
        return true;
    }


    private static long[] lastReadTimes;
    static private BackgroundReader[] readerThreads;
    private static final String[] procNetContents;
    public static String[] protocolNames = {"tcp", "tcp6", "udp", "udp6"};

    static {
        int fIndex = protocolNames.length;
        procNetContents = new String[fIndex];
        for (int i = 0; i < fIndex; i++) {
            procNetContents[i] = "";
        }
    }

    public static int noUid = -1;
    // the uid lookup and the background readers share readBuffer
    private static synchronized boolean readProcNetFile(int index, boolean onTime) {
        try (InputStream is = new BufferedInputStream(new FileInputStream(procNetFiles[index]))) {
            procNetContents[index] = "";
            long startTime = SystemClock.elapsedRealtime();
            for (bytesRead = is.read(readBuffer); bytesRead != -1; bytesRead = is.read(readBuffer)) {
                procNetContents[index] += new String(readBuffer, 0, bytesRead);
                if (onTime) {
                    long passedTimeMil = SystemClock.elapsedRealtime() - startTime;
                    if (passedTimeMil > fileReadTimeoutMs) {
                        return false;
                    }
                }
            }
            if ((!onTime) && (SystemClock.elapsedRealtime() - startTime) < fileReadTimeoutMs)
                lastReadTimes[index] = 0;
            return true;
        } catch (Throwable e) {
            return false;
        }
    }


    public static byte[] readBuffer = new byte[100000];
    public static InputStream procNetStream = null;
    public static int bytesRead = 0;

    public static void loadTimeouts() {
        procNetMaxAgeMs = Long.parseLong(SettingsUpdater.getSettings().getValue(ConfigKeys.PROC_NET_MAX_AGE));
        fileReadTimeoutMs = Long.parseLong(SettingsUpdater.getSettings().getValue(ConfigKeys.PROC_NET_READ_TIMEOUT));
    }

    private void initProcNet() {
        setSupportGrep();
        loadTimeouts();
        int length = protocolNames.length;
        procNetPaths = new String[length];
        procNetFiles = new File[length];
        readerThreads = new BackgroundReader[length];
        lastReadTimes = new long[length];
        for (int i = 0; i < length; i++) {
            procNetPaths[i] = "/proc/net/" + protocolNames[i];
            procNetFiles[i] = new File(procNetPaths[i]);
            lastReadTimes[i] = -procNetMaxAgeMs;
            readerThreads[i] = new BackgroundReader(i);
        }
    }



    @Override
    public String getName() {
        return "";
    }

    public static void setSupportGrep() {
        if (supportsGrep == null) {
            try {
                String answer = Utils.runCommand("", true).trim().toLowerCase();
                supportsGrep = answer.startsWith("grep:");
            } catch (Exception exc) {
                supportsGrep = Boolean.FALSE;
            } finally {
                Logger.warn("", "setSupportGrep - set to: " + supportsGrep);
            }
        }
    }


    private static int lookupUidInProc(short aPort, int aIpType, boolean aProcFirst) {
        int iptype = aIpType;
        int typeOffset;
        if (iptype == 1) {
            typeOffset = 0;
        } else {
            typeOffset = 2;
        }
        if (aProcFirst) {
            ++typeOffset;
        }
        try {
            String portMatch = String.format("", Short.valueOf(aPort));
            int result = searchProcNet(iptype, portMatch, aProcFirst, typeOffset);
            if (result > noUid) {
                return result;
            }
            long now = SystemClock.elapsedRealtime();
            if ((now - lastReadTimes[typeOffset]) > procNetMaxAgeMs) {
                if (readProcNetFile(typeOffset, supportsGrep)) {
                    return searchProcNet(iptype, portMatch, aProcFirst, typeOffset);
                }
                lastReadTimes[typeOffset] = SystemClock.elapsedRealtime();
            }
            readerThreads[typeOffset].start();
            return searchGrepProcNet(iptype, portMatch, aProcFirst, typeOffset);
        } catch (Throwable ex3) {
            Logger.debug("", "on NsVpnService, getFileAndSearchInIt: " + ex3);
            return noUid;
        }
    }

    private Boolean needsAddressCheck(byte[] ipv, int ipType) {
        if (tunnelMode == 1) {
            return null;
        }
        byte[] realIp = ((ipType == 4) ? tunnelManager.activeTunnel.ip4Bytes : tunnelManager.activeTunnel.ip6Bytes).array();
        for (int i = 0; i < realIp.length; i++) {
            if (ipv[i] != realIp[i]) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }


    public static String buildPackageList(int uid, String[] content) {
        String aResult = null, packageNameAsToken = "";
        try {
            if (uid > 0) {
                String[] aPackageNames = Utils.getPackageManager().getPackagesForUid(uid);
                if (aPackageNames != null && aPackageNames.length > 0) {
                    topPackage = "";
                    topAppName = "";
                    topAppInfo = null;

                    long topTimestamp = 0;

                    for (String currentPackageName : aPackageNames) {
                        topAppInfo = AppMonitor.getUsage(currentPackageName);
                        if (topAppInfo != null) {
                            if (topAppInfo.lastUsedTime > topTimestamp) {
                                topPackage = currentPackageName;
                                topAppName = topAppInfo.appName;
                                topTimestamp = topAppInfo.lastUsedTime;
                            }
                        }
                    }

                    if (topPackage.length() > 0) {
                        packageNameAsToken += packageEntry(topPackage, topAppName);
                    }

                    for (String currentPackageName : aPackageNames) {

                        if (aResult == null) {
                            aResult = currentPackageName;
                        }
                        if (!currentPackageName.equals(topPackage)) {
                            topAppInfo = AppMonitor.getUsage(currentPackageName);
                            String topAppNameCurr = topAppInfo == null ? "" : topAppInfo.appName;
                            packageNameAsToken += packageEntry(currentPackageName, topAppNameCurr);
                        }
                    }
                }
            }

            if (packageNameAsToken.length() > (maxCauseLength)) {
                packageNameAsToken = packageNameAsToken.substring(0, maxCauseLength);
            }
            if (packageNameAsToken.endsWith("")) {
                packageNameAsToken = packageNameAsToken.substring(0, packageNameAsToken.length() - 1);

            }
        } catch (Exception e) {
        } finally {
            content[0] = packageNameAsToken;
        }
        return aResult;
    }


    public String describeConnection(ConnInfo aPacket) {
        return ipv4Text(aPacket.ipVersion == 4 ? aPacket.localIp4 : aPacket.localIp6) +
                ":" +
                ipv4Text(aPacket.ipVersion == 4 ? aPacket.remoteIp4 : aPacket.remoteIp6);
    }

    public void cleanNatTable() {
        try {
            long now = SystemClock.elapsedRealtime();
            List<String> removeList = new ArrayList();
            for (Map.Entry entry : (Set<Map.Entry>) natTable.entrySet()) {
                if (((ConnInfo) entry.getValue()).expiryTime < now) {
                    removeList.add((String) entry.getKey());
                }
            }
            for (String currentKey : removeList) {
                natTable.remove(currentKey);
            }
            if (NsVpnClient.isDebugValuePositive()) {
                Logger.info("", "cleaned " + removeList.size() + " nat sockets. remained - " + natTable.size());
            }
        } catch (Exception e) {
        }
    }


    private void checkPackageBlocked(boolean aCurrPackageVpn, AppsDetector.BlockDecision aResult) {
        try {
            if (aCurrPackageVpn || aResult.packageName.length() == 0) {
                aResult.blocked = Boolean.FALSE;
                return;
            }
            AppsStore appsStore = AppsDetector.currentAppsStore;
            AppInfo app = (AppInfo) appsStore.apps.get(aResult.packageName);
            if (app == null) {
                aResult.blocked = Boolean.FALSE;
                return;
            }

            if (FilterLevel.get() == 2) {
                aResult.blocked = Boolean.TRUE;
                return;
            }

            if (app.contentFilterId != -1 && app.isContentBlocked()) {
                aResult.blocked = Boolean.TRUE;
                aResult.cause = "content";
                return;
            }

            AppsStore.Filter aFilter = appsStore.filter;

            aResult.decide(app, (aFilter.timeTableActive && !app.isSystemApp() && aFilter.isActive()), (aFilter.usageLimitActive && !app.isSystemApp() && aFilter.isActive()), AppsStore.DEFAULT_ACTION, false);
        } catch (Exception e) {
            return;
        }
    }

    private void sendBlockResponse(int ownerUid, short monitorRemotePort, byte[] causesArray, int ipType) {
        if (causesArray.length < 1) {
            return;
        }
        byte[] monitorRemoteIp = (ipType == 4) ? tunnelManager.activeTunnel.ip4Bytes.array() : tunnelManager.activeTunnel.ip6Bytes.array();

        sendBuffer = buildPacket(false,
                sendBuffer,
                monitorRemotePort,
                ownerUid,
                monitorRemoteIp,
                causesArray);

        sendBuffer.flip();
        tunnelManager.activeTunnel.writePacket(sendBuffer);

        sendBuffer.flip();
        tunnelManager.activeTunnel.writePacket(sendBuffer);
    }

    private ByteBuffer sendBuffer;
    private final byte[] ipHeaderBuffer = new byte[50];
    private final byte[] checksumBuffer = new byte[3000];

    private int parsePacket(ConnInfo aConnSocket) {
        int result = 0;
        try {
            aConnSocket.isSyn = false;
            aConnSocket.ipVersion = packetBuffer.get(0) / 0x10;

            if (aConnSocket.ipVersion == 4) {
                aConnSocket.ip4HeaderLength = 4 * (packetBuffer.get(0) & 0x0F);
                if (aConnSocket.ip4HeaderLength < 20) {
                    result = 0;
                } else {

                    if (tunnelMode == 0) {
                        packetBuffer.position(12);
                        packetBuffer.get(aConnSocket.localIp4, 0, 4);
                        packetBuffer.position(16);
                        packetBuffer.get(aConnSocket.remoteIp4, 0, 4);
                    } else {
                        packetBuffer.position(16);
                        packetBuffer.get(aConnSocket.localIp4, 0, 4);
                        packetBuffer.position(12);
                        packetBuffer.get(aConnSocket.remoteIp4, 0, 4);
                    }

                    aConnSocket.protocol = packetBuffer.get(9);
                    if (aConnSocket.protocol == 6 || aConnSocket.protocol == 17) {
                        int p = 0;
                        int extra = tunnelMode == 0 ? 0 : 2;
                        p = aConnSocket.ip4HeaderLength + extra;
                        aConnSocket.localPort = packetBuffer.getShort(p);
                        aConnSocket.remotePort = packetBuffer.getShort(p + 2);
                        aConnSocket.isSyn = (aConnSocket.protocol == 6) && ((packetBuffer.get(aConnSocket.ip4HeaderLength + 13) & 0x02) == 2);
                        aConnSocket.key = "" + ipv4Key(aConnSocket.localIp4, aConnSocket.localPort);
                        result = 2;
                    } else {
                        aConnSocket.key = describeConnection(aConnSocket);
                        result = 1;
                    }
                }

            } else if (aConnSocket.ipVersion == 6) {
                if( !ipv6Supported )
                {
                    return 0;
                }
                if (tunnelMode == 0) {
                    packetBuffer.position(8);
                    packetBuffer.get(aConnSocket.localIp6, 0, 16);
                    packetBuffer.position(24);
                    packetBuffer.get(aConnSocket.remoteIp6, 0, 16);
                } else {
                    packetBuffer.position(24);
                    packetBuffer.get(aConnSocket.localIp6, 0, 16);
                    packetBuffer.position(8);
                    packetBuffer.get(aConnSocket.remoteIp6, 0, 16);
                }
                aConnSocket.protocol = packetBuffer.get(6);
                if (aConnSocket.protocol == 6 || aConnSocket.protocol == 17) {
                    int p = 0;
                    int extra = tunnelMode == 0 ? 0 : 2;
                    p = aConnSocket.ip6HeaderLength + extra;
                    aConnSocket.localPort = packetBuffer.getShort(p);
                    aConnSocket.remotePort = packetBuffer.getShort(p + 2);
                    aConnSocket.isSyn = (aConnSocket.protocol == 6) && ((packetBuffer.get(aConnSocket.ip6HeaderLength + 13) & 0x02) == 2);
                    aConnSocket.key = ipv6Key(aConnSocket.localIp6, aConnSocket.localPort);
                    result = 4;
                } else {
                    aConnSocket.key = describeConnection(aConnSocket);
                    result = 3;
                }
            }
        } catch (Exception e) {
            result = 0;
        }
        return result;
    }

    public static long lastBuildTime = 0;

    public static boolean isUnderRateLimit(String aPkg) {
        Integer count = 0;
        try {
            HashMap counts = blockCounts;
            Integer current = (Integer) counts.get(aPkg);
            if (current != null) {
                count = current;
            }
            count = count.intValue() + 1;
            counts.put(aPkg, count);
            if (counts.size() > 1000) {
                counts.clear();
            }
        } catch (Exception e1) {
        }
        return count <= 10;
    }


    public static synchronized void screenChanged(String aPackage, String aClass) {
        if (vpnInterface == null || bypassMap == null) {
            return;
        }

        currentPackage = aPackage;

        try {
            if (!bypassMap.containsKey(aPackage)) {
                return;
            }
            if (!((HashMap) bypassMap.get(aPackage)).containsKey(aClass)) {
                return;
            }

            Integer waitInMin = (Integer) ((HashMap) bypassMap.get(aPackage)).get(aClass);
            if (waitInMin == null) {
                return;
            }

            int waitInMs = waitInMin * 1000;
            scheduleBypassTimer(aPackage, waitInMs);
        } catch (Exception exc) {
            Logger.debug("", "screenChanged(map: " + bypassMap + ",aPackage: " + aPackage + ",aClass: " + aClass + ") got error: " + exc);
            return;
        }
    }

    public static void updateAllowBypass() {
        String entryData = null;
        try {
            entryData = ConfigKeys.get(ConfigKeys.ALLOW_BYPASS);
            Logger.warn("", "updateAllowBypass - entryData: " + entryData);
            allowBypassEnabled = entryData.equals("1");
            bypassMap = null;
            if (allowBypassEnabled) {
                return;
            }

            if (TextUtils.isEmpty(entryData)) {
                return;
            }

            if (entryData.startsWith("0")) {
                return;
            }

            String[] required = entryData.split(";");
            bypassExpiry = new Date(System.currentTimeMillis());
            bypassMap = new HashMap();
            for (String currEntry : required) {
                String[] entryParts = currEntry.split(",");
                if (!bypassMap.containsKey(entryParts[0])) {
                    bypassMap.put(entryParts[0], new HashMap(1));
                }
                ((HashMap) bypassMap.get(entryParts[0])).put(entryParts[1], Integer.parseInt(entryParts[2]));
            }
        } catch (Exception exc) {
            Logger.warn("", "updateAllowBypass (entryData: " + entryData + ") get error: " + exc);
        }
    }


    public static CharSequence formatCauseText(String aCauseString) {
        Utils.TextFormat stripCode = Utils.TextFormat.EMPTY;
        return Utils.formatText(aCauseString, stripCode);
    }

    public static synchronized boolean prepareVpnIntent(VpnService aVpnService) {
        try {
            Logger.info("", "on PrepareVpnIntent");
            prepareIntent = prepareVpn(aVpnService);
            if (prepareIntent == null) {
                Logger.info("", "on PrepareVpnIntent got vs=null");
                vpnLost = true;
                return false;
            } else {
                Logger.info("", "on PrepareVpnIntent got vs=Intent");
                vpnLost = false;
                return true;
            }
        } catch (Exception exc) {
            Logger.info("", "PrepareVpnIntent got execption:" + exc);
            return true;
        }
    }

    public static Intent prepareVpn(Context aContext) {
        Intent intent = null;
        try {
            intent = VpnService.prepare(aContext);
        } catch (Throwable t) {
            Logger.debug("", "prepareVPN got error: " + t);
        }
        return intent;
    }

    public static String blockCauseText(Context context, String causeType) {
        String text = "";
        if (causeType.equals("list")) {
            text = context.getString(R.string.block_cause_list_blocked);
        } else if (causeType.contains("content")) {
            text = context.getString(R.string.block_cause_web);
        } else if (causeType.contains("default")) {
            text = context.getString(R.string.block_cause_list_default);
        } else if (causeType.contains("user_list")) {
            text = context.getString(R.string.block_cause_list_black);
        } else if (causeType.contains("group_list")) {
            text = context.getString(R.string.block_cause_list_group);
        } else if (causeType.contains("time_table")) {
            text = context.getString(R.string.block_cause_timetable2);
        }
        return text;
    }



    public static synchronized void closeInterface() {
        try {
            try {
                Thread.interrupted();
            } catch (Exception exc) {
            }
            if (!isInterfaceLocked()) {
                Logger.info("", "not closing interface because of flag");
            } else {
                StringBuilder sb = new StringBuilder();
                sb.append("closing interface - ");
                sb.append((vpnInterface == null && vpnInputStream == null && vpnOutputStream == null) ? "already closed" : "done");
                Logger.info("", sb.toString());
                try {
                    if (vpnInterface != null) {
                        BlockWhenVpnOff.onVpnClosed();
                        vpnInterface.close();
                        vpnInterface = null;
                        if (vpnPipe != null) {
                            vpnPipe[0].close();
                            vpnPipe[0] = null;
                            vpnPipe[1].close();
                            vpnPipe[1] = null;
                            vpnPipe = null;
                            FirewallNativeService.setVpnStatus(false, false);
                        }
                    }
                } catch (Throwable th) {
                }
                Utils.closeQuietly(vpnInputStream);
                vpnInputStream = null;
                Utils.closeQuietly(vpnOutputStream);
                vpnOutputStream = null;
                Utils.closeQuietly(firewallPipeOut);
                firewallPipeOut = null;
            }
        } catch (Throwable th2) {
        }
        ImplVpnService service = NetServiceHelper.vpnService;
        if (service != null) {
            service.onInterfaceClosed();
        }
    }

    public static volatile boolean vpnLost = false;

    public static final List packetBag = new ArrayList();
    public static boolean needsNetworkUpdate = false;
    public static long bagTime = 0L;

    public synchronized void insistOnVpnFd(boolean stolen) {
        // loop until we manage to get vpn fd
        if (!useInterface) {
            return;
        }
        if( !prepareVpnIntent(this)) {
            return;
        }
        Logger.info("", "");
        try {
            if (stolen) {
                Logger.info("", "vpn interface stolen");
            }

            PopUpFromService.restartCounters();
            while (true) {
                if (PopScreens.canShowPopup(PopScreens.ScreenId.popupService) && PopUpFromService.isPopUpNeeded()) {
                    if (!prepareVpnIntent(this)) {
                        if (NsVpnClient.isDebugValuePositive()) {
                            Logger.warn("", "no need to pop service because FD id mine");
                        }
                        break;
                    }
                    if (NsVpnClient.isDebugValuePositive()) {
                        Logger.warn("", "starting PopUpFromService");
                    }
                    PopUpFromService.lastDialogTime = SystemClock.elapsedRealtime();
                    PopUpFromService.intentWaitCount++;
                    Utils.startActivity(this, popUpIntent);
                }
                sleepQuietly(Thread.currentThread(), 1000);
                if (vpnLost) {
                    break;
                }
            }

        } catch (Throwable t) {
            Logger.warn("", "on InsistOnGettingVpnFd :" + t);
        } finally {
            if (stolen) {
                Logger.info("", "returned vpn interface back");
            }
        }
    }


    public Thread createFirewallThread() {
        if (TcpDirectManagement.isPipeMode() && vpnPipe == null) {
            try {
                vpnPipe = ParcelFileDescriptor.createPipe();
                firewallPipeOut = new FileOutputStream(vpnPipe[1].getFileDescriptor());
                return new Thread() {
                    @Override
                    public synchronized void run() {
                        try {
                            FirewallNativeService.setVpnStatus(true, false);
                            FirewallNativeService.startMainNdkLoop(NsVpnService.instance, NsVpnService.vpnInterface.getFd(),
                                    NsVpnService.vpnPipe[0].getFd(), TcpDirectManagement.isEnabled());
                        } catch (Exception e1) {
                        }
                    }
                };
            } catch (Exception e1) {
                return null;
            }
        }
        return null;
    }


    public synchronized boolean buildInterface(int fake) {
        try {
            Logger.debug("", "on BuildInterface, fake=" + fake + ", TimesOfBuildInterface=" + NetServiceHelper.stateCounter);

            if (!isInterfaceLocked() && vpnInterface != null) {
                Logger.info("", "not building interface because of flag");
                return true;
            }

            setInterfaceReleased(true);
            closeInterface();
            closeNatSocket();

            if (CyviFenApplication.needsModelCheck) {
                SystemClock.sleep(1500);
            } else {
                if (buildSleepEnabled) {
                    try {
                        int buildCount = NetServiceHelper.stateCounter;
                        long sleptMillisec;
                        if (buildCount > 1) {
                            // need at least 2 seconds between builds
                            long currentTime = SystemClock.elapsedRealtime();
                            long passedSinceLastBuild = currentTime - lastBuildTime;
                            long needleftToSleep = 2000L - passedSinceLastBuild;
                            sleptMillisec = Math.max(0L, needleftToSleep);
                        } else if (buildCount == 1) {
                            sleptMillisec = 100;
                        } else {
                            sleptMillisec = 0;
                        }
                        StringBuilder message = new StringBuilder().append("sleeping ").append(sleptMillisec).append(" ms between interface builds");
                        Logger.info("", message.toString());
                        SystemClock.sleep(sleptMillisec);
                    } catch (Throwable exc) {

                    }
                } else {
                    buildSleepEnabled = true;
                }
            }

            if (!useInterface && !isVpnStateRecent()) {
                Logger.info("", "not using interface because not needed");
                LgFeatures.setVpnDialogPending(false);
                return true;
            }

            int TunnelMTU;
            String IP_SUBNET;
            try {
                TunnelMTU = tunnelManager.activeTunnel.getMtu();
                IP_SUBNET = tunnelManager.activeTunnel.getIp4Subnet();
            } catch (Throwable e) {
                Logger.debug("", "on NsVpnService BuildInterface got exception " + e + ", setting mtu and ip from historic values");
                IP_SUBNET = VpnTunnel.loadIp4Subnet();
                TunnelMTU = 1400;
            }
            String currentBuildState = "building interface: " + ((fake > 0) ? ("fake (" + fake + ")") : ("real")) + "," + IP_SUBNET + "," + TunnelMTU;
            Logger.info("", currentBuildState);

            ImplVpnService.Builder builder = new ImplVpnService.Builder()
                    .setMtu(TunnelMTU)
                    .addAddress(IP_SUBNET, 32)
                    .setSession(CyviFenApplication.AppBranding.getAppName());
            tunnelIpv4 = ipToInt(IP_SUBNET);

            String ipv6LogText = "";
            try {
                ipv6Supported = SettingsUpdater.isSettingEnabled(ConfigKeys.SUPPORT_IPV6);
                ipv6Enabled = isIpv6Allowed();

                Logger.debug("", "BuildInterface - enableIp6: " + ipv6Enabled + ",supportIp6: " + ipv6Supported);
                if( ipv6Enabled ) {
                    String ipv6Subnet = VpnTunnel.loadIp6Subnet();
                    if( ipv6Supported ) {
                        try {
                            ipv6Subnet = tunnelManager.activeTunnel.getIp6Subnet();
                            ipv6LogText = ipv6Subnet;
                        } catch (Exception e) {
                            ipv6LogText = ipv6Subnet + " (exception: " + e + ")";
                        }
                    }else {
                        ipv6LogText = ipv6Subnet + " (default address)";
                    }
                    Logger.debug("", "BuildInterface - addAddress(" + ipv6LogText + ")");
                    builder.addAddress(ipv6Subnet, 128);
                    setTunnelIpv6(ipv6Subnet);
                }
            } catch (Exception e) {
                Logger.debug("", "BuildInterface - addAddress(" + ipv6LogText + ") got error: " + e);
            }


            try {

                addDnsServers(builder, ConfigKeys.DNS_SERVERS);
                if(ipv6Enabled) {
                    addDnsServers(builder, ConfigKeys.DNS_SERVERS_IPV6);
                }

                addRoutes(builder);

                if( !interfaceNotAllowed) {
                    boolean fromStorage;

                    DisallowedAppsMap disallowedApps = DisallowedAppsMap.getInstance();
                    if (AppsDetector.currentAppsStore != null && AppsDetector.currentAppsStore.apps != null) {
                        disallowedApps.clear();
                        for (AppInfo currentApp : (Collection<AppInfo>) AppsDetector.currentAppsStore.apps.values()) {
                            if (NsVpnService.shouldDisallow(currentApp)) {
                                builder.addDisallowedApplication(currentApp.packageName);
                                disallowedApps.put(currentApp.packageName, Boolean.TRUE);
                            }
                        }
                        disallowedApps.saveToPrefs();
                        fromStorage = false;
                    } else {
                        disallowedApps.ensureLoaded();
                        for (String currentApp : (Set<String>) disallowedApps.keySet()) {
                            builder.addDisallowedApplication(currentApp);
                        }
                        fromStorage = true;
                    }
                    Logger.warn("", "on NsVpnService, BuildInterface: counterOfDisallowedApps=" + disallowedApps.size() + ", fromPrefsStorage=" + fromStorage);
                }
            } catch (Throwable t) {
                Logger.debug("", "on NsVpnService BuildInterface got exception " + t);
            }

            if (allowBypassEnabled || allowBypassActive) {
                Logger.debug("", "BuildInterface - allow bypass");
                builder.allowBypass();
            }

            ipCheckMode = Integer.parseInt(ConfigKeys.get(ConfigKeys.PACKET_IP_CHECK_MODE));

            vpnInterface = builder.establish();

            NetServiceHelper.stateCounter++;

            if (vpnInterface == null) {
                Logger.warn("", "tried to establish vpn interface but got null");
                closeInterface();
                vpnLost = false;
                insistOnVpnFd(true);
                return false;
            }

            Logger.getInstance().onVpnEstablished();
            waitForTun0();
            BlockWhenVpnOff.onVpnEstablished();
            LgFeatures.setVpnDialogPending(false);

            if (fake == 1) {
                Logger.debug("", "BuildInterface: fake OK");
                return true;
            }

            if (!vpnInterface.getFileDescriptor().valid()) {
                throw new Exception("not valid fd");
            }
            vpnInputStream = new FileInputStream(vpnInterface.getFileDescriptor());
            vpnOutputStream = new FileOutputStream(vpnInterface.getFileDescriptor());

            if (TcpDirectManagement.isPipeMode()) {
                Thread firewallThread = createFirewallThread();
                if (firewallThread != null) {
                    firewallThread.start();
                }
            }

            if (vpnInterface != null && vpnInputStream != null && fake == 0 && !IP_SUBNET.equals("10.0.0.6")) {
                setInterfaceReleased(false);
            }

            if (fake == 2) {
                Logger.debug("", "BuildInterface - fake with NDK thread");
                return true;
            }

            // protect main tunnel socket
            try {
                if (!protect(tunnelManager.mainTunnel.getSocket())) {
                    Logger.info("", "failed to protect main tunnel socket");
                }
            } catch (Exception ex) {
                Logger.error("", "trying to protect main tunnel socket", ex, 0);
            }

            // protect backup tunnel socket
            try {
                if (!protect(tunnelManager.backupTunnel.getSocket())) {
                    Logger.info("", "failed to protect backup tunnel socket");
                }
            } catch (Exception ex) {
                Logger.error("", "trying to protect backup tunnel socket", ex, 0);
            }

            // protect nat socket
            try {
                FirewallProbe.prepare();
                if (!protect(FirewallProbe.getChannel())) {
                    Logger.info("", "failed to protect nat socket");
                }
            } catch (Exception ex) {
                Logger.error("", "trying to protect nat socket", ex, 0);
            }

            // protect logger socket
            try {
                if (!Logger.getInstance().protectSocket(this)) {
                    Logger.info("", "failed to protect logger socket");
                }
            } catch (Exception ex) {
                Logger.error("", "trying to protect logger socket", ex, 0);
            }

            Logger.info("", "new interface: my new ip " + IP_SUBNET);
            VpnBugChecker.startCheck();
            return true;
        } catch (Throwable t) {
            setInterfaceReleased(true);
            Logger.info("", "got exception on build interface-" + t.getCause() + "," + t);
            if (t.toString().contains("android.permission.INTERACT_ACROSS_USERS")) {
                interfaceNotAllowed = true;
            } else if (t.toString().contains("interface fwmark rule add tun0") && CyviFenApplication.needsModelCheck) {
                NetServiceHelper.fwmarkFailed = true;
            }
            closeInterface();
            return false;
        } finally {
            lastBuildTime = SystemClock.elapsedRealtime();
        }
    }


    public void ensureInterface(boolean fake) {
        try {
            if (vpnInterface != null) {
                return;
            }
            buildInterface(fake ? 1 : 0);
        } catch (Exception ex) {
            return;
        }
    }

    public synchronized void onBlockUri(String aDataUri) {
        try {

            Uri uri = Uri.parse(aDataUri);

            String pkg = Utils.nullToEmpty(uri.getQueryParameter("package"));
            AppInfo app = (AppInfo) AppsDetector.currentAppsStore.apps.get(pkg);
            if (app == null || isBlockRateLimited(app)) {
                return;
            }

            String blockCauseText = "";

            String blockCause = Utils.nullToEmpty(uri.getQueryParameter("cause"));
            if (!blockCause.equals("")) {
                blockCauseText = blockCauseText(this, blockCause);
            }

            showBlockNotification(aDataUri, app, pkg, blockCause, blockCauseText);

        } catch (Exception e1) {
        }
    }

    synchronized
    public void dealBlockData(String aPackage, String aCause) {
        try {
            if (aPackage.length() == 0) {
                return;
            }

            AppInfo app = (AppInfo) AppsDetector.currentAppsStore.apps.get(aPackage);
            if (app == null || isBlockRateLimited(app)) {
                return;
            }
            String aUrlString = UrlBuilder.build("block_app", "block", "uid", "", "cause", aCause, "list", "",  "level", "", "package", aPackage);
            showBlockNotification(aUrlString, app, aPackage, aCause, blockCauseText(this, aCause));
        } catch (Exception exc) {
            Logger.debug("", "DealInternalSocketBlockData " + exc);
        }
    }

    public boolean isBlockRateLimited(AppInfo aApp) {
        try {
            if (aApp.lastBlockTime + 15 * 60L > NetServiceHelper.nowSeconds ||
                    (aApp.contentFilterId != -1 && aApp.isContentBlocked())) {

                return true;
            }
            if(lastPopupTime + 10000 > SystemClock.elapsedRealtime()){
                return true;
            }
        } catch (Exception exc) {

        }
        lastPopupTime = SystemClock.elapsedRealtime();
        return false;
    }



    public void showBlockNotification(String  aUrlStr, AppInfo aApp, String aPackage, String aCauseType, String aCauseText ) {
        try {
            if (aUrlStr.length() > 0 && aUrlStr.contains("blockpage.example")) {
                int offset = aUrlStr.indexOf('?');
                if (offset != -1) {
                    aUrlStr = WebConfig.Server.baseUrl + "/mobile.php?" + aUrlStr.substring(offset + 1);
                }
            }

            PendingIntent pendingIntent;
            Intent savePageIntent;
            if (SettingsUpdater.isSettingEnabled(ConfigKeys.DISABLE_BLOCK_POPUP)) {
                pendingIntent = null;
                savePageIntent = null;
            } else {
                savePageIntent = new Intent(this, BlockerPopup.class)
                        .putExtra("BlockedPackage", aPackage)
                        .putExtra("AppsData", "")
                        .putExtra("Cause", aCauseType)
                        .putExtra("Time", "")
                        .putExtra("Url", aUrlStr + "&save_request=1" + "&block_app=1")
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                pendingIntent = PendingIntent.getActivity(this, 0, savePageIntent, PendingIntent.FLAG_CANCEL_CURRENT | CyviFenApplication.pendingIntentFlags);
            }

            UserNotification.getInstance().addOrUpdateEntry(this, aApp, aPackage, aCauseText, aCauseType, pendingIntent, savePageIntent);
        } catch (Exception exc) {

        }
    }

    @Override
    public void onCreate() {
        try {
            super.onCreate();
            instance = this;
            prepareVpnIntent(this);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                initProcNet();
            }
            VpnBugChecker.loadTimeouts();
        } catch (Throwable e1) {
            Logger.debug("", "on NsVpnService onCreate got exception " + e1);
        }
        updateAllowBypass();
    }

    @Override
    public void onDestroy() {
        try {
            setRunning(false);
            // a Net thread still running keeps its helper and releases it as it ends
            if (!Survive.isThreadAlive(NetServiceHelper.netThread)) {
                releaseTunnel();
            }
            Logger.info("", "NsVpnService on destroy");
        } catch (Exception e1) {
        }
    }

    @Override
    public void onRevoke() {
        super.onRevoke();
        try {
            CyviFenApplication.instance.onVpnRevoked();
            vpnLost = false;
            setInterfaceReleased(true);
            NetServiceHelper.requestRestart(17);
            closeInterface();
            NetServiceHelper.onVpnRevoked();
            if (SystemClock.elapsedRealtime() > 120000L) {
                restartCount++;
                if (checkNetworkClosed()) {
                    ForegroundServiceHelper.startService(new Intent(CyviFenApplication.instance,
                            BlockerPopupService.class).putExtra("BlockType", 12));
                    ManufacturerFeaturesManager.instance.setNetworkEnabled(false);
                    NetworkCloser.closeNetwork();
                }
            }
            Logger.info("", "on revoke: vpn interface stolen");
        } catch (Throwable e1) {
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            ForegroundServiceHelper.startForegroundIfNeeded(this, intent);
            // set before the helper starts the Net thread, which uses it
            popUpIntent = new Intent(getApplicationContext(), PopUpFromService.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            tunnelManager = NetServiceHelper.getInstance(this);
            Logger.info("", "NsVpnsService on start command");
        } catch (Throwable e1) {
            Logger.debug("", "on NsVpnService onStartCommand got exception " + e1);
        }
        return START_STICKY;
    }

    @Override
    public synchronized void run() {
        try {
            Logger.info("", "NsVpnService on run");
            sendBuffer = ByteBuffer.allocate(1500);
            // the Net thread may run before onStartCommand stores the helper
            NetServiceHelper helper = tunnelManager = NetServiceHelper.instance;
            helper.runNetService();
            // a later service's helper may have taken over: release only the one run here
            if (tunnelManager == helper) {
                releaseTunnel();
            }
        } catch (Throwable e1) {
        }
    }

    boolean ipv6Enabled;
    boolean ipv6Supported;

    public static volatile boolean readLoopStarted = false;

    public static void setTunnelReady(boolean ready) {
        readLoopStarted = ready;
    }

    /**
     * Reloads the rules the settings give the interface; the next build applies them.
     */
    public static void updateRules() {
        updateAllowBypass();
        VpnRoutes.routes = null;
        if (procNetFiles != null) {
            loadTimeouts();
        }
    }

    public static void updateState() {
        refreshUseInterface(false);
    }

    public abstract static class VpnBugChecker {
        private static long lastReportTime;
        private static long previousReportTime;
        private static int testTimeoutMs;
        private static int screenOffTimeoutMs;
        static Thread checkThread;

        private static void checkIfBugHappens(CheckState state) {
            try {
                Logger.debug("", "" + (state == null ? "NULL" : (Object) Long.valueOf(state.interfaceHash)));
                UsageSnapshot.tracked.clear();
                for (int i = 0; i < 4; i++) {
                    addForegroundApp();
                    sleepInterruptibly(1000L);
                }
                Boolean samsungBug = isSamsungBugDetected();
                if (samsungBug != null && samsungBug && isOriginalInterface(state.interfaceHash) && reportBug("REASON_TUN0_FAILURE", state)) {
                    return;
                }
                while (true) {
                    long now = SystemClock.elapsedRealtime();
                    if (!NsVpnService.useInterface || wasPacketSent(state.createTime) || !isOriginalInterface(state.interfaceHash)) {
                        break;
                    }
                    if (!NetworkState.isConnected()) {
                        state.lastNoNetworkTime = now;
                        sleepInterruptibly(3000L);
                        continue;
                    }
                    if (AppsDetector.screenOn) {
                        state.lastScreenOnTime = now;
                        if (state.screenOnTimeoutPassed(now) && reportBug("REASON_TEST_MAX_TIME", state)) {
                            return;
                        }
                        addForegroundApp();
                        if (hasUsageChanged() && reportBug("REASON_APPS_USAGE", state)) {
                            return;
                        }
                        sleepInterruptibly(3000L);
                        continue;
                    }
                    state.lastScreenOffTime = now;
                    if (state.screenOffTimeoutPassed(now) && reportBug("REASON_TEST_MAX_TIME_SCREEN_OFF", state)) {
                        return;
                    }
                    sleepInterruptibly(3000L);
                }
                Logger.debug("", "TestVpnBug: CheckIfBugHappens finished OK  UseInterface=" + NsVpnService.useInterface
                        + ", WasPacketSentFromDevice=" + wasPacketSent(state.createTime) + ", isOriginalInterface=" + isOriginalInterface(state.interfaceHash));
            } catch (Throwable e1) {
                Logger.error("", "", e1, 0);
            }
        }

        static synchronized boolean isTun0Up() {
            return getTun0Status() != null && getTun0Status();
        }

        static synchronized Boolean getTun0Status() {
            Boolean status = null;
            try {
                NetworkInterface tun0 = NetworkInterface.getByName("");
                if (tun0 != null) {
                    status = tun0.isUp();
                }
            } catch (Throwable e1) {
                Logger.debug("", "CheckTun0StatusWithNull " + e1);
            }
            return status;
        }

        private static synchronized Thread createCheckThread(final CheckState state) {
            return new Thread() {
                @Override
                public synchronized void run() {
                    try {
                        VpnBugChecker.checkIfBugHappens(state);
                    } catch (Throwable e1) {
                    }
                }
            };
        }

        static synchronized void addForegroundApp() {
            try {
                String packageName = AppsDetector.foregroundApp.packageName;
                if (UsageSnapshot.tracked.containsKey(packageName)) {
                    return;
                }
                int uid = 0;
                try {
                    uid = Utils.getPackageManager().getApplicationInfo(packageName, 0).uid;
                } catch (Throwable e1) {
                }
                if (uid > 0 && isTrackable(packageName)) {
                    UsageSnapshot.tracked.put(packageName, new UsageSnapshot(packageName, uid));
                }
            } catch (Throwable e1) {
            }
        }

        static synchronized Boolean isSamsungBugDetected() {
            try {
                ManufacturerFeaturesManager features = ManufacturerFeaturesManager.instance;
                if (features instanceof SamsungFeatures) {
                    Boolean working = ((SamsungFeatures) features).isVpnWorking();
                    if (working == null) {
                        return null;
                    }
                    return !working;
                }
            } catch (Throwable e1) {
            }
            return null;
        }

        static boolean hasUsageChanged() {
            try {
                if (CyviFenApplication.usageCheckDisabled) {
                    return false;
                }
                for (UsageSnapshot snapshot : (Collection<UsageSnapshot>) UsageSnapshot.tracked.values()) {
                    snapshot.refresh();
                    Logger.debug("", "printing values: " + snapshot.packageName + ", " + snapshot.startTime + ", " + snapshot.startTxBytes + ", " + snapshot.currentTxBytes);
                    if (snapshot.currentTxBytes > snapshot.startTxBytes) {
                        Logger.debug("", "got bug by screen usagedata changed:" + (snapshot.currentTxBytes - snapshot.startTxBytes));
                        return true;
                    }
                }
            } catch (Throwable e1) {
                Logger.debug("", "LoopAllPackagesInMapAndCheckIfChanged " + e1);
            }
            return false;
        }

        private static synchronized boolean reportBug(String reason, CheckState state) {
            if (canReport()) {
                try {
                    long now = SystemClock.elapsedRealtime();
                    Logger.warn("",
                            "" + state.interfaceHash + ";" + reason + ";" + CheckState.secondsSince(state.createTime, now) + ";"
                            + CheckState.secondsSince(state.lastNoNetworkTime, now) + ";" + CheckState.secondsSince(state.lastScreenOffTime, now) + ";"
                            + CheckState.secondsSince(state.lastScreenOnTime, now) + ";" + SettingsUpdater.getSettings().getValue(ConfigKeys.VPN_BUG_REPORT_EXTRA) + ";");
                } catch (Throwable e1) {
                }
                try {
                    NsVpnService.setInterfaceReleased(true);
                    NetServiceHelper.requestRestart(19);
                    markReported();
                } catch (Exception e1) {
                }
                return true;
            }
            return false;
        }

        static boolean sleepInterruptibly(long millis) {
            try {
                Thread.sleep(millis);
                return false;
            } catch (InterruptedException e1) {
                return true;
            }
        }

        private static synchronized void startCheck() {
            try {
                int hashCode = NsVpnService.vpnInterface.hashCode();
                CheckState state = new CheckState(SystemClock.elapsedRealtime(), hashCode);
                stopCheck();
                (checkThread = createCheckThread(state)).start();
            } catch (Throwable e1) {
            }
        }

        static boolean wasPacketSent(long time) {
            return time <= NetServiceHelper.lastDeviceSendTime;
        }

        static void stopCheck() {
            try {
                Thread thread = checkThread;
                if (thread != null) {
                    thread.interrupt();
                }
            } catch (Throwable e1) {
            }
        }

        static Boolean isTrackable(String packageName) {
            try {
                if (packageName.equals(CyviFenApplication.getOwnPackageName())) {
                    return Boolean.FALSE;
                }
                try {
                    Utils.getPackageManager().getApplicationInfo(packageName, 0);
                } catch (Exception e1) {
                    return Boolean.FALSE;
                }
                try {
                    if (NsVpnService.shouldDisallow((AppInfo) AppsDetector.currentAppsStore.apps.get(packageName))) {
                        return Boolean.FALSE;
                    }
                } catch (Throwable e1) {
                    return Boolean.FALSE;
                }
                AbstractMap disallowed = NsVpnService.disallowedApps2;
                if (disallowed != null && disallowed.containsKey(packageName)) {
                    return Boolean.FALSE;
                }
            } catch (Throwable e1) {
            }
            return Boolean.TRUE;
        }

        static synchronized boolean isOriginalInterface(long interfaceHash) {
            return interfaceHash == NsVpnService.vpnInterface.hashCode();
        }

        static boolean canReport() {
            boolean allowed = true;
            try {
                if (SystemClock.elapsedRealtime() - previousReportTime <= 180000L) {
                    allowed = false;
                }
            } catch (Throwable e1) {
            }
            return allowed;
        }

        private static int toSeconds(long millis) {
            return (int) (millis / 1000L);
        }

        static void markReported() {
            previousReportTime = lastReportTime;
            lastReportTime = SystemClock.elapsedRealtime();
        }

        public static void check() {
            loadTimeouts();
        }

        public static void loadTimeouts() {
            testTimeoutMs = Integer.parseInt(SettingsUpdater.getSettings().getValue(ConfigKeys.VPN_BUG_TIMEOUT));
            screenOffTimeoutMs = Integer.parseInt(SettingsUpdater.getSettings().getValue(ConfigKeys.VPN_BUG_SCREEN_OFF_TIMEOUT));
        }

        static class CheckState {
            long interfaceHash;
            long createTime;
            long lastNoNetworkTime;
            long lastScreenOffTime;
            long lastScreenOnTime;

            CheckState(long startTime, int hash) {
                interfaceHash = hash;
                createTime = startTime;
                lastNoNetworkTime = startTime;
                lastScreenOffTime = startTime;
                lastScreenOnTime = startTime;
            }

            static long secondsSince(long time, long now) {
                return VpnBugChecker.toSeconds(Math.max(0L, now - time));
            }

            boolean screenOnTimeoutPassed(long now) {
                return now - createTime > VpnBugChecker.testTimeoutMs && now - lastNoNetworkTime > VpnBugChecker.testTimeoutMs
                        && now - lastScreenOffTime > VpnBugChecker.testTimeoutMs;
            }

            boolean screenOffTimeoutPassed(long now) {
                return now - createTime > VpnBugChecker.testTimeoutMs && now - lastNoNetworkTime > VpnBugChecker.testTimeoutMs
                        && now - lastScreenOnTime > VpnBugChecker.screenOffTimeoutMs;
            }
        }

        static class UsageSnapshot {
            static final HashMap tracked = new HashMap();
            String packageName;
            int uid;
            long startTime;
            long startTxBytes;
            long currentTxBytes;

            UsageSnapshot(String packageName, int uid) {
                this.packageName = packageName;
                this.uid = uid;
                startTime = SystemClock.elapsedRealtime();
                currentTxBytes = startTxBytes = readTxBytes();
            }

            long readTxBytes() {
                try {
                    return TrafficStats.getUidTxBytes(uid);
                } catch (Throwable e1) {
                    return 0L;
                }
            }

            void refresh() {
                currentTxBytes = readTxBytes();
            }
        }
    }
}
