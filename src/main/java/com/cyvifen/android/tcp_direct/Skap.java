/*
 * Callback the native loop calls for each new connection, and owner of a 60 s timer that keeps the
 * relay client connected in mobile mode and stopped otherwise. sendDskp finds the owning app's
 * UID: by source port before Android Q, and by the full address and port tuple from Q on. It turns
 * that UID into the string returned to native code. In mobile mode it also sends the relay a
 * packet pairing the destination with the package name.
 */
package com.cyvifen.android.tcp_direct;

import android.os.Build;
import android.os.SystemClock;

import com.cyvifen.android.netsvpn.NsVpnService;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import logging.Log2;

// callback object handed to the native main loop
public class Skap {

    /**
     * 16 bytes fits an IPv6 address. For an IPv4 address only the first 4 bytes are filled and
     * copied out.
     */
    private static final ByteBuffer sendBuffer = ByteBuffer.allocate(16);
    private static final ByteBuffer destBuffer = ByteBuffer.allocate(16);
    private static final ByteBuffer skapBuffer = ByteBuffer.allocate(NsVpnService.maxCauseLength);

    private static Timer tcpClientTimer = null;

    /**
     * Runs on the timer thread. Outside mobile mode it closes the relay socket, so the timer also
     * works as a shutdown path.
     */
    public static void ConnectIfNeeded() {

        try {

            boolean shouldConnect = TcpDirectManagement.isMobileMode();

            if (shouldConnect) {

                TcpClient.getInstance().connectIfNeeded();

            } else {

                TcpClient.getInstance().stopClient();

            }

        } catch (Throwable ex) {

            Log2.log("Skap", "on Skap ConnectIfNeeded: got error " + ex);

        }
    }

    private void SendSocketToPackageNotification(int uid, short destPort, byte[] ip, byte[] packageName) {

        // An empty package name sends nothing to the relay.
        if (packageName.length < 1) {

            return;

        }

        NsVpnService.buildPacket(true, getSkapBuffer(), destPort, uid, ip, packageName);

        TcpClient.getInstance().sendBytes(getSkapBuffer());
    }

    // called from the native main loop
    public synchronized String sendDskp(int protocol, byte[] srcAddress, short srcPort, byte[] destAddress, short destPort) {

        String result = "";

        try {

            // A reconnect is tried here only if the relay was used in the last 20 s. For example,
            // 5 s since the last send tries it, while 30 s leaves reconnecting to the timer.
            if (TcpDirectManagement.isMobileMode() && (SystemClock.elapsedRealtime() - TcpClient.getInstance().getLastActivityTime()) < 20000) {

                // the last activity was less than 20 seconds ago, so try to reconnect
                TcpClient.getInstance().connectIfNeeded();

            }

            // Outside mobile mode the lookup always runs. In mobile mode it runs only with a
            // connected socket, otherwise the result stays "".
            if (!TcpDirectManagement.isMobileMode() || TcpClient.getInstance().isSocketConnected()) {

                // Swaps the two bytes of each port, e.g. 0x5000 becomes 0x0050, which is 80.
                short port = Short.reverseBytes(srcPort);
                short reversedDestPort = Short.reverseBytes(destPort);
                int uid = 0;
                // A one-element array whose first element is read after buildPackageList and sent
                // as the package name.
                String[] packageName = {""};

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {

                    uid = NsVpnService.getUidForPacket(protocol, port);

                } else {

                    // Both shared buffers are rewound before each put. Copying up to the position
                    // trims the bytes to the address length, 4 or 16. An address longer than 16
                    // bytes overflows and is caught below.
                    ByteBuffer buffer = sendBuffer;
                    buffer.position(0);

                    ByteBuffer dstBuffer = destBuffer;
                    dstBuffer.position(0);

                    buffer.put(srcAddress);
                    dstBuffer.put(destAddress);

                    uid = NsVpnService.getUserIdOfApplication(protocol, Arrays.copyOf(buffer.array(), buffer.position()), port, Arrays.copyOf(dstBuffer.array(), dstBuffer.position()), reversedDestPort);

                }

                result = NsVpnService.buildPackageList(uid, packageName);

                if (TcpDirectManagement.isMobileMode()) {

                    NsVpnService.buildPackageList(uid, packageName);

                    // send the address with the UID and the package name that it belongs to
                    SendSocketToPackageNotification(uid, reversedDestPort, destAddress, packageName[0].getBytes());

                }
            }

        } catch (Throwable ex) {

            Log2.log("Skap", "on Skap run: got error " + ex);

        }

        // Never returns null to native code. Errors and a skipped lookup both return "".
        return result == null ? "" : result;
    }

    private static ByteBuffer getSkapBuffer() {

        return skapBuffer;

    }

    @SuppressWarnings("TimerTaskOutsideTimerClass")
    private static TimerTask getTimerTaskConnect() {

        return new TimerTask() {
            @Override
            public void run() {

                ConnectIfNeeded();

            }
        };
    }

    private static Timer getTimer() {

        return tcpClientTimer;

    }

    private static void setTimer(Timer timer) {

        Skap.tcpClientTimer = timer;

    }

    /**
     * Cancelling stops future runs, and clearing the reference lets the next start create a new
     * Timer.
     */
    static void stopSkapTcpClientTimer() {

        if (getTimer() != null) {

            getTimer().cancel();

        }

        setTimer(null);
    }

    static void startSkapTcpClientTimerIfNeeded() {

        try {

            if (getTimer() == null) {

                Timer timer;

                (timer = new Timer()).schedule(getTimerTaskConnect(), 0, 60000);

                setTimer(timer);
            }

        } catch (Throwable ex) {

            Log2.log("Skap", "on Skap startSkapTcpClientTimerIfNeeded: got error " + ex);

        }
    }
}
