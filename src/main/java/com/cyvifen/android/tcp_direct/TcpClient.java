/*
 * Holds the single relay socket Skap writes to. connectIfNeeded allows one attempt per 10 s and at
 * most one connect in flight, run on the thread pool. connectNewSocket closes the old socket,
 * opens a TLS socket with hostname checking to the configured relay host on port 1007, and
 * publishes it only once connected. sendBytes closes the socket on any error so a later
 * connectIfNeeded rebuilds it. lastActivityTime changes on connect and after each successful
 * write, and Skap reads it to decide whether to reconnect right away.
 */
package com.cyvifen.android.tcp_direct;

import android.net.TrafficStats;
import android.os.SystemClock;

import com.cyvifen.android.utils.ThreadPool;
import com.cyvifen.android.utils.Utils;

import app.updater.ConfigKeys;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import logging.Log2;

/**
 * Lazily created singleton holding one relay socket. It connects only when connectIfNeeded asks.
 */
public class TcpClient {

	public static final String TAG = "c";

	private static TcpClient instance;
	private long lastAttemptTime = 0;
	private long lastActivityTime = 0;
	/**
	 * Volatile because the pool thread writes it and caller threads read it.
	 */
	private volatile boolean connecting = false;
	private volatile Socket socket = null;

	private TcpClient() {

		super();

	}

	private void closeSocket() {

		try {

			if (getSocket() != null) {

				getSocket().close();

			}

			// Reached only if close did not throw. Clearing the reference makes isSocketConnected
			// report false.
			setSocket(null);

		} catch (Throwable e) {

			e.printStackTrace();

		}


	}

	private synchronized void connectAsync(final boolean useSslEncryption) {

		// Set before the task is queued, so a second connectIfNeeded arriving before the task runs
		// does not start another connect.
		setConnecting(true);
		ThreadPool.getExecutor().execute(() -> connectNewSocket(useSslEncryption));

	}

	public static TcpClient getInstance() {

		if (instance == null) {

			instance = new TcpClient();

		}

		return instance;

	}

	private long getLastAttemptTime() {

		return lastAttemptTime;

	}

	private Socket getSocket() {

		return socket;

	}

	private boolean isConnecting() {

		return connecting;

	}

	/**
	 * With an attempt at t=0, a call at 8 s is skipped and a call at 11 s tries again.
	 */
	private boolean isAttemptStale() {

		return SystemClock.elapsedRealtime() - getLastAttemptTime() > 10000;

	}

	/**
	 * Runs on a pool thread. Any previous socket is closed first, a socket that fails to connect is
	 * closed, and connecting is cleared in finally even on failure.
	 */
	private void connectNewSocket(boolean useSslEncryption) {

		Socket newSocket = null;

		try {

			TrafficStats.setThreadStatsTag((int) Thread.currentThread().getId());
			closeSocket();

			// The only caller passes true, so the connection is always TLS.
			newSocket = useSslEncryption ? SSLSocketFactory.getDefault().createSocket() : new Socket();

			if (newSocket instanceof SSLSocket) {

				// the relay's certificate must name the host connected to
				SSLParameters parameters = ((SSLSocket) newSocket).getSSLParameters();
				parameters.setEndpointIdentificationAlgorithm("HTTPS");
				((SSLSocket) newSocket).setSSLParameters(parameters);

			}

			// The read and connect timeouts are both 5 s, so a stalled relay fails within that
			// time.
			newSocket.setSoTimeout(5000);
			newSocket.setKeepAlive(true);
			newSocket.connect(new InetSocketAddress(ConfigKeys.get(ConfigKeys.TCP_RELAY_HOST), 1007), 5000); //will throw exception if not connected

			if (newSocket.isConnected()) {

				markActivity();
				setSocket(newSocket);

			}

		} catch (Throwable ex) {

			Utils.closeQuietly(newSocket);

			Log2.log(TAG, "on TcpClient createNewTcpSocketAndConnectIt: got error " + ex);

		} finally {

			setConnecting(false);

		}
	}

	private void markActivity() {

		lastActivityTime = SystemClock.elapsedRealtime();

	}

	private void markAttempt() {

		lastAttemptTime = SystemClock.elapsedRealtime();

	}

	private void setConnecting(boolean isConnecting) {

		connecting = isConnecting;

	}

	private void setSocket(Socket socket) {

		this.socket = socket;

	}

	synchronized void connectIfNeeded() {

		try {

			boolean socketIsDisconnected = !isSocketConnected();

			if (socketIsDisconnected && !isConnecting()) {

				// The attempt is stamped before connecting, so a failed connect still holds off
				// the next try for 10 s.
				if (isAttemptStale()) {

					markAttempt();
					connectAsync(true);

				}
			}

		} catch (Throwable ex) {

			Log2.log(TAG, "on TcpClient Connect: got error " + ex);

		}
	}

	long getLastActivityTime() {

		return lastActivityTime;

	}

	boolean isSocketConnected() {

		Socket socket = getSocket();

		return socket != null && !socket.isClosed() && socket.isConnected();

	}

	void sendBytes(ByteBuffer buffer) {

		try {

			// Expects the buffer in write mode as buildPacket left it. flip sets the limit to the
			// bytes written, and the write sends the array from index 0 to that limit. A null
			// socket throws, which is caught and handled like a write error.
			buffer.flip();
			getSocket().getOutputStream().write(buffer.array(), 0, buffer.limit());

			markActivity();

		} catch (Throwable ex) {

			closeSocket();

			Log2.log(TAG, "on TcpClient sendBytes: got error " + ex);

		}
	}

	void stopClient() {

		try {

			closeSocket();

		} catch (Throwable e) {

			Log2.log(TAG, "on TcpClient stopClient: got error " + e);

		}
	}
}
