/*
 * Probes whether the server answers UDP on the alternate port, using one shared static socket that
 * is protected from the VPN, and keeps a per-network record of which server port to use.
 * checkFirewall starts a background test thread when no test is running or recently ended, and
 * otherwise reports whether that test got at least three replies; isFirewallBlockedSince limits
 * how often that check is repeated. The test thread sends a small packet every two seconds for up
 * to twenty seconds, counts replies whose first byte is 1, and closes the socket in its finally
 * block. switchPort stores the other port for the active network, and getPortForNetwork reads it
 * back, with 8000 as the default.
 */
package com.cyvifen.android.netsvpn;

import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.SystemClock;

import com.cyvifen.android.network.NetworkMonitor;
import com.cyvifen.android.utils.Utils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.channels.ClosedByInterruptException;
import java.util.HashMap;

import logging.Logger;

/**
 * Probes the server over UDP on the alternate port and counts the replies,
 * and remembers which server port to use for each network.
 */
public class FirewallProbe {
    /**
     * portsByNetwork has no initializer of its own, so the map assigned here while INSTANCE is
     * built is the one every later call uses.
     */
    private FirewallProbe() {
        portsByNetwork = new HashMap<>();
    }

    private static final FirewallProbe INSTANCE = new FirewallProbe();

    /**
     * These fields are shared between the test thread and callers. testStartTime of 0 means no
     * test has started since the last reset, and lastTestTime of 0 means none has finished since
     * then.
     */
    private static volatile boolean testRunning;
    private static volatile long testStartTime;
    private static volatile long lastTestTime;

    private static volatile int successCount;

    /**
     * A mutable holder, so switchPort can change an existing entry in place instead of replacing
     * it.
     */
    static class CachedPort {
        CachedPort(int p) {
            setPort(p);
        }

        private void setPort(int port) {
            this.port = port;
        }

        private int port;
    }

    /**
     * A raw map from the network key string to CachedPort, so every read casts its value.
     */
    private static HashMap portsByNetwork;

    private synchronized void cachePort(NetworkInfo network, int port) {
        if (port == 8000) {
            // The default port is not cached
            return;
        }

        try {
            // Past 100 entries the whole map is dropped rather than evicting single entries.
            if (portsByNetwork.size() > 100) {
                portsByNetwork.clear();
            }
            String networkKey = NetworkMonitor.getNetworkKey(network);
            portsByNetwork.put(networkKey, new CachedPort(port));
        } catch (Exception e) {
            // NO-OP
        }
    }

    private static final int PROBE_INTERVAL_SECONDS = 2;
    private static final int QUICK_TEST_TIMEOUT_SECONDS = 20;

    /**
     * 8000 maps to 53, and every other port maps to 8000; for example, 53 gives 8000 and 443 gives
     * 8000.
     */
    private static int alternatePort(int port) {
        return port == 8000 ? 53 : 8000;
    }

    /**
     * VpnService.protect keeps this socket's traffic outside the VPN tunnel. A failure is only
     * logged, and the socket is still used.
     */
    static synchronized void protectSocket(DatagramSocket sock) {
        try {
            if (!NetServiceHelper.vpnService.protect(sock)) {
                Logger.w("ProblematicNetworks", "cannot protect problematic network socket");
            }
        } catch (Exception e) {
            Logger.e("ProblematicNetworks", "cannot protect problematic network socket", e, 0);
        }
    }

    private static DatagramSocket firewallSocket = null;

    /**
     * Zeroing testStartTime makes the next checkFirewall call act as if no test has run.
     */
    private static void resetTestState() {
        testStartTime = lastTestTime = 0;
        successCount = 0;
    }

    private static volatile Thread testThread = null;

    private static final int NEEDED_SUCCESSFUL_ITERATIONS = 3;

    public static FirewallProbe getInstance() {
        return INSTANCE;
    }

    /**
     * Creates the socket lazily. It can still return null when reconnectSocket fails.
     */
    static DatagramSocket getSocket() {
        if (firewallSocket == null) {
            reconnectSocket();
        }
        return firewallSocket;
    }

    /**
     * Makes sure the probe socket exists (created and protected).
     */
    static void prepare() {
        getSocket();
    }

    /**
     * Unlike getSocket, this never creates the socket and may return null.
     */
    static DatagramSocket getChannel() {
        return firewallSocket;
    }

    static synchronized void close() {
        Utils.closeQuietly(firewallSocket);
        firewallSocket = null;
    }

    private static boolean hasEnoughSuccesses() {
        return successCount >= NEEDED_SUCCESSFUL_ITERATIONS;
    }

    /**
     * Closes the firewall socket and opens a new protected one.
     */
    static synchronized void reconnectSocket() {
        // Tags this thread's traffic with its thread id for TrafficStats accounting.
        TrafficStats.setThreadStatsTag((int) Thread.currentThread().getId());
        try {
            if (firewallSocket != null && firewallSocket.isConnected()) {
                try {
                    firewallSocket.disconnect();
                } catch (Exception ignored) {
                }
            }

            Utils.closeQuietly(firewallSocket);
            firewallSocket = null;

            // The new socket is not connected to any destination, because each probe packet
            // carries its own address.
            firewallSocket = new DatagramSocket();
            protectSocket(firewallSocket);
        } catch (Exception e) {
            Logger.e("ProblematicNetworks", "connecting firewall sock", e, 0);
            Utils.closeQuietly(firewallSocket);
            firewallSocket = null;
        }
    }

    /**
     * Starts the firewall test thread unless one is already running. The thread sends probe
     * packets to the alternate server port until {@value NEEDED_SUCCESSFUL_ITERATIONS} replies
     * arrive or the test times out.
     */
    private synchronized void startTest() {
        // Keeps a second caller from starting a parallel test while the current thread is alive.
        if (testRunning && testThread != null && testThread.isAlive()) {
            return;
        }
        testRunning = true;

        testThread = new Thread() {
            @Override
            public synchronized void run() {
                try {
                    resetTestState();
                    if (firewallSocket == null) {
                        reconnectSocket();
                    }

                    Logger.i(
                            "ProblematicNetworks",
                            "starting firewall test on host " +
                                    NetServiceHelper.currentServerAddress +
                                    ":" + alternatePort(NetServiceHelper.serverPort));

                    testStartTime = SystemClock.elapsedRealtime();
                    while (testStartTime + QUICK_TEST_TIMEOUT_SECONDS * 1000 > SystemClock.elapsedRealtime()) {
                        // The payload is six bytes, so the length 6 below sends all of it.
                        final byte[] packet = "\001test ".getBytes();
                        Logger.i(
                                "ProblematicNetworks",
                                "sending firewall test packet on host " +
                                        NetServiceHelper.currentServerAddress +
                                        ":" + alternatePort(NetServiceHelper.serverPort));
                        InetSocketAddress dest = new InetSocketAddress(
                                NetServiceHelper.currentServerAddress,
                                alternatePort(NetServiceHelper.serverPort));
                        // With a 3-second receive timeout and a 2-second sleep, a round without a
                        // reply takes about 5 seconds, so the 20-second window allows roughly four
                        // such rounds.
                        firewallSocket.setSoTimeout(3000);
                        protectSocket(firewallSocket);
                        firewallSocket.send(new DatagramPacket(
                                packet, 6,
                                dest));
                        // The buffer is fresh and zeroed each round, so a timed-out receive leaves
                        // byte 0 at 0 and does not count as a reply.
                        DatagramPacket inPacket = new DatagramPacket(new byte[10], 10);
                        try {
                            firewallSocket.receive(inPacket);
                        } catch (IOException e) {
                            Logger.w("ProblematicNetworks", "while on test of " +
                                    NetServiceHelper.currentServerAddress +
                                    ":" + alternatePort(NetServiceHelper.serverPort) +
                                    ", trying to receive from firewall socket" + e);
                        }
                        // Successes add up across rounds and need not be consecutive.
                        if (inPacket.getData()[0] == 1 && ++successCount >= NEEDED_SUCCESSFUL_ITERATIONS) {
                            // Enough replies were received, so the test is done.
                            return;
                        }
                        Thread.sleep(PROBE_INTERVAL_SECONDS * 1000);
                    }
                } catch (InterruptedException | ClosedByInterruptException e) {
                    // Reached after stopTest interrupts the thread. Clearing testStartTime here
                    // means the finally block does not record lastTestTime.
                    resetTestState();
                } catch (Exception e) {
                    Logger.w("ProblematicNetworks", "got exception while testing firewall " + e);
                } finally {
                    try {
                        if (firewallSocket != null) {
                            firewallSocket.disconnect();
                        }
                        Utils.closeQuietly(firewallSocket);
                        firewallSocket = null;
                    } catch (Exception ignored){
                    }
                    // An end time is recorded only for a test that actually started, which is what
                    // checkFirewall relies on.
                    if (testStartTime != 0) {
                        lastTestTime = SystemClock.elapsedRealtime();
                    }
                    testRunning = false;
                }
            }
        };
        testThread.start();
    }

    void stopTest() {
        try {
            if (testThread != null) {
                testThread.interrupt();
            }
            resetTestState();
        } catch (Exception ignored) {
        }
    }

    void switchPort(int port) {
        try {
            int alternatePort = alternatePort(port);
            Logger.i("ProblematicNetworks", "switching to  port " + alternatePort);
            NetworkInfo network = NetworkMonitor.getInstance().getActiveNetworkInfo();
            // An existing entry is updated in place. Otherwise cachePort stores nothing when the
            // port is 8000, and getPortForNetwork then returns 8000 anyway.
            CachedPort cached = (CachedPort) portsByNetwork.get(NetworkMonitor.getNetworkKey(network));
            if (cached != null) {
                cached.setPort(alternatePort);
            } else {
                cachePort(network, alternatePort);
            }
        } catch (Exception ignored) {
        }

        // Runs even when the lookup or caching above failed.
        NsVpnService.setInterfaceReleased(true);
    }

    /**
     * Returns the result of the current or recent firewall test, or starts a new test
     * when the last one ended more than {@value QUICK_TEST_TIMEOUT_SECONDS} seconds ago.
     * @return {@code true} if enough probe replies were received
     */
    synchronized boolean checkFirewall() {
        // The current time in seconds is stored, which isFirewallBlockedSince later compares
        // against.
        long elapsedRealtime = SystemClock.elapsedRealtime() / 1000;
        CyviFenApplication.lastResetTime = elapsedRealtime;
        // If a test started and has not finished (lastTestTime 0), or finished within the last
        // 20000 ms, its current count is returned. Otherwise a new test starts and this call
        // returns false.
        if (testStartTime != 0 && (lastTestTime == 0
                || lastTestTime + QUICK_TEST_TIMEOUT_SECONDS * 1000 >= SystemClock.elapsedRealtime())) {
            // A test is running or ended recently, return its result
            return hasEnoughSuccesses();
        }
        startTest();
        return false;
    }

    /**
     * Checks the firewall again when more than 300 seconds passed since the last check,
     * else returns the last result.
     * @param nowSeconds Current time in seconds
     * @return {@code true} if enough probe replies were received
     */
    synchronized boolean isFirewallBlockedSince(long nowSeconds) {
        // For example, with lastResetTime 1000, a nowSeconds of 1200 returns the stored result,
        // while 1301 runs checkFirewall again.
        if (nowSeconds > CyviFenApplication.lastResetTime + 300L) {
            return checkFirewall();
        } else {
            return hasEnoughSuccesses();
        }
    }

    /**
     * Returns 8000 when the network has no entry or the lookup throws.
     */
    int getPortForNetwork(NetworkInfo network) {
        try {
            CachedPort cached = (CachedPort) portsByNetwork.get(NetworkMonitor.getNetworkKey(network));
            if (cached == null) {
                return 8000;
            }
            return cached.port;
        } catch (Exception e) {
            return 8000;
        }
    }
}
