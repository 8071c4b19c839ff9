/*
 * Keeps three background services running and records liveness markers. Each broadcast starts a
 * thread that restarts NsVpnService, NsVpnCenter or AppsDetector when its instance is missing, or
 * when its flag is set and its worker thread has died. If the app is not running, the thread
 * instead relaunches the not-permitted screen for a few seconds. Otherwise it checks expiry, saves
 * a wall-clock alive mark at most once a minute, logs a device report at most once an hour, and
 * calls periodicCheck. periodicCheck writes an ok marker file while all three worker threads are
 * alive.
 */
package com.cyvifen.android.netsvpn;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import com.cyvifen.android.MyClassesHelper.ForegroundServiceHelper;
import com.cyvifen.android.apps.AppsDetector;
import com.cyvifen.android.apps.UserNotPermitted;
import com.cyvifen.android.apps.TimeUtil;
import com.cyvifen.android.utils.Utils;

import logging.Log2;

public class Survive extends BroadcastReceiver {
	/**
	 * A flag makes a dead worker thread a reason to restart its service. With the flag false, a
	 * service is restarted only when its instance is null.
	 */
	public static boolean vpnServiceFlag = false, appsDetectorFlag = false,
			vpnCenterFlag = false;
	/**
	 * Starts far below zero so the first hourly check passes right after boot: 0 > -100000000 +
	 * 3600000 holds.
	 */
	public static long lastReportTime = -100000000;

	static public void setFlags(boolean vpnServiceFlag, boolean appDetectorFlag,
			boolean vpnCenterFlag) {
		setVpnServiceFlag(vpnServiceFlag);
		setAppsDetectorFlag(appDetectorFlag);
		setVpnCenterFlag(vpnCenterFlag);
	}

	public static void setAppsDetectorFlag(boolean flag) {
		Survive.appsDetectorFlag = flag;
	}

	public static void setVpnCenterFlag(boolean flag) {
		Survive.vpnCenterFlag = flag;
	}

	public static void setVpnServiceFlag(boolean flag) {
		Survive.vpnServiceFlag = flag;
	}

	public synchronized void onReceive(
			final Context context,
			final Intent in) {
		try {
			// Nothing at all is done while another install is present.
			if (CyviFenApplication.otherCyviFenInstalled)
				return;
			// The work runs on a new thread because it can sleep for up to 7 s.
			new Thread() {
				public synchronized void run() {
					try {
						startAll();

						if (!CyviFenApplication.appRunning) {
							PowerManager pw = (PowerManager) CyviFenApplication.instance
									.getSystemService(Context.POWER_SERVICE);

							// show the not-permitted screen while the screen is on
							for (int i = 0; i < 14; i++) {
								// 14 passes, 500 ms apart: the screen is relaunched for about 7 s,
								// and only while the display is interactive.
								if (pw != null && pw.isInteractive())
									Utils.startActivity(
											CyviFenApplication.instance,
											new Intent(
													CyviFenApplication.instance,
													UserNotPermitted.class)
													.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
								
								SystemClock.sleep(500);						
							}

							// While the app is not running, none of the later checks run.
							return;
						}

						CyviFenApplication.ProtectionState.checkExpiredState();

						long realTime = TimeUtil.getCurrentTime();
						// Example: at realTime 1,000,000 the mark is saved and the deadline
						// becomes 1,060,000; broadcasts before that time do not write again.
						if (timeAliveDeadline < realTime) {
							timeAliveDeadline = realTime + 60000;
							SharedPreferencesManager.getInstance().putLong(
									"CurrentTimeAlive", realTime);
						}

						
						// The throttles below use elapsed time since boot, so wall-clock changes
						// do not shift them.
						long bootElapsedTime = SystemClock.elapsedRealtime();
						
						// 442 report, at most once per hour
						if (CyviFenApplication.needsModelCheck && bootElapsedTime > lastReportTime + 1 * 3600000)
						{
							// Set before logging, so a failure while building the report still
							// waits an hour before the next try.
							lastReportTime = bootElapsedTime;
							int endBootTime = (int)(SystemClock.elapsedRealtime()/1000);
							Log2.info("Survive", "442 report:" + endBootTime + ":" + (NetServiceHelper.forceRebootMode ? "1" : "0")  + ":" + NetServiceHelper.firstForceRebootTime + ":" + NetServiceHelper.activateForceRebootCounter + ":" + (int)((SystemClock.elapsedRealtime() - NetServiceHelper.lastForceRebootTime)/1000) + ":" 
											+ 4115 + ":" + Build.MANUFACTURER + ":" + Build.MODEL + ":" + Build.PRODUCT + ":" + Build.VERSION.RELEASE	+ ":" + Build.VERSION.SDK_INT);
						}
						// periodicCheck applies its own 20 s throttle on top of this.
						periodicCheck(bootElapsedTime);

					} catch (Throwable t) {
						Log2.debug("Survive", "On 'run' onReceive Survive " + t);
					}
				}
			}.start();

		} catch (Throwable t) {
		}
	}

	synchronized void startAll() {
		try {
			Log2.debug("Survive", "on survive start all");

			startServiceIfNeeded(NsVpnService.instance, vpnServiceFlag,
					NetServiceHelper.netThread, NsVpnService.class);
			// Only the first startAll in the process waits 500 ms after the VPN service before
			// starting the other two.
			if (firstStart) {
				firstStart = false;
				SystemClock.sleep(500);
			}

			startServiceIfNeeded(NsVpnCenter.instance, vpnCenterFlag,
					NsVpnCenter.centerThread, NsVpnCenter.class);
			startServiceIfNeeded(AppsDetector.instance, appsDetectorFlag,
					AppsDetector.detectorThread, AppsDetector.class);

		} catch (Throwable t) {
			Log2.debug("Survive", "On 'StartAll' " + t);
		}
	}

	void startServiceIfNeeded(Service service, boolean flag, Thread thread,
			Class serviceClass) {
		
		// In parent-app mode no service is ever started.
		if (CyviFenApplication.ProtectionState.isParentApp())
			return;
		
		try {
			// Example: instance present, flag false, thread dead gives no restart; the same case
			// with the flag true restarts the service.
			if (service == null || (flag && (thread == null || !thread.isAlive()))) {
				
				ForegroundServiceHelper.startService(new Intent(CyviFenApplication.instance, serviceClass));
				
				Log2.report("Survive", "starting service "+serviceClass.getSimpleName());
			}

		} catch (Throwable t) {
			Log2.debug("Survive", "StartServiceIfNeeded got error: " + Log.getStackTraceString(t));
		}
	}
	
	/**
	 * Process-wide; the first startAll clears it.
	 */
	public static boolean firstStart = true;
	
	/**
	 * Checks the center, net and detector threads and returns false if any is null or finished;
	 * the restart flags are not consulted.
	 */
	public static boolean areAllThreadsAlive()
	{
		if (!isThreadAlive(NsVpnCenter.centerThread)) return false;
		if (!isThreadAlive(NetServiceHelper.netThread)) return false;
		if (!isThreadAlive(AppsDetector.detectorThread)) return false;
		return true;
	}

	public static long unusedTime = 0;
	/**
	 * Elapsed time of the last check that found all threads alive. Failed checks leave it
	 * unchanged, so they repeat without the 20 s wait.
	 */
	public static long lastCheckTime = 0;
	public static long lastDropLogTime = 0;

	public static void notifyFirewallDrop(long bootElapsedTime) {
		try {
			// At most one log every 3 hours (10800000 ms) of elapsed time since boot.
			if (lastDropLogTime + 10800000 > bootElapsedTime) return;
			lastDropLogTime = bootElapsedTime;
			String data = Utils.readFile("status_file");
			// Keeps only the last 400 characters; shorter content is kept whole.
			data = data.substring(Math.max(data.length() - 400, 0));
			Log2.report("Survive", "notify firewall drop log: '" + data + "'");
		}
		catch (Exception e) {
			
		}
	}

	public static void periodicCheck(long bootElapsedTime) {
		try {
			if (!CyviFenApplication.ProtectionState.profileSet)
				return;
			
			// do not run check too often
			if (lastCheckTime + 20000 > bootElapsedTime) return;

			if (areAllThreadsAlive()) {
				lastCheckTime = bootElapsedTime;
				// One-byte marker written to ok_file only when every worker thread is alive.
				byte[] okValue = new byte[1];
				okValue[0] = 0x39;
				Utils.writeFile(0, "ok_file", okValue);
			}
			// Runs on every check that passes the throttle, whether or not the threads are alive.
			notifyFirewallDrop(bootElapsedTime);
		} catch (Throwable t) {
		}
	}
	
	public static boolean isThreadAlive(Thread thread) {
		return thread != null && thread.isAlive();
	}

	/**
	 * Wall-clock time from TimeUtil before which the alive mark is not rewritten; 0 lets the first
	 * broadcast write it.
	 */
	public static long timeAliveDeadline = 0;
}
