/*
 * Fetches a settings payload from the server, or uses a supplied test string, and stores each
 * known setting once the payload carries a completion marker. It then runs a long chain of
 * refreshes so other parts of the app pick up the new values. startUpdate runs one background
 * sequence at a time: a fetch-and-apply, then a light and a full sync trigger with fixed pauses,
 * then a stamp in the elapsed-realtime store that isLastUpdateOlderThan reads. A second timestamp,
 * from TimeUtil, lives in shared preferences, and resetting it to zero schedules a retry. All
 * methods share one lazily created CyviFenPackages holding the settings.
 */
package app.updater;

import android.os.SystemClock;
import android.util.Log;

import com.cyvifen.android.accessibility.AccessibilityChecker;
import com.cyvifen.android.accessibility.AccessibilityMonitor;
import com.cyvifen.android.accessibility.MyAccessibilityService;
import com.cyvifen.android.apps.AppsDetector;
import com.cyvifen.android.apps.DealGoogleSettings;
import com.cyvifen.android.apps.TimeUtil;
import com.cyvifen.android.apps.reporting.AppsReport;
import com.cyvifen.android.custom_rom.manufacturers.lg.LgFeatures;
import com.cyvifen.android.custom_rom.manufacturers.lg.LgSettings;
import com.cyvifen.android.design.FloatIcon;
import com.cyvifen.android.interProcessCommunication.IpcFlag;
import com.cyvifen.android.netsvpn.HaganatHasara;
import com.cyvifen.android.netsvpn.CyviFenApplication;
import com.cyvifen.android.netsvpn.NsVpnService;
import com.cyvifen.android.netsvpn.ServerClient;
import com.cyvifen.android.netsvpn.SharedPreferencesManager;
import com.cyvifen.android.netsvpn.VpnSettings;
import com.cyvifen.android.netsvpn.VpnTunnel;
import com.cyvifen.android.netsvpn.WebSite;
import com.cyvifen.android.phone.MyBatteryReceiver;
import com.cyvifen.android.phone.NLServiceReceiver;
import com.cyvifen.android.screens.SuggestInstallApp;
import com.cyvifen.android.special_apps.whatsapp.WhatsAppManager;
import com.cyvifen.android.tasks.BackgroundTasks;
import com.cyvifen.android.tasks.Manager;
import com.cyvifen.android.tcp_direct.Skap;
import com.cyvifen.android.tcp_direct.TcpDirectManagement;
import com.cyvifen.android.tcp_direct.TcpDomainDecide;
import com.cyvifen.android.utils.Utils;

import device.DeviceState;

import java.util.regex.Pattern;

import location.LocationHelper;

import logging.Log2;

import manufacturer.features.ManufacturerFeaturesManager;

import org.json.JSONException;
import org.json.JSONObject;

import rules.RulesManager;

import sync.SyncTrigger;

import wallpaper.WallpaperUpdater;

public abstract class SettingsUpdater {
	
	/**
	 * Holds the current update sequence; startUpdate checks it so that only one sequence runs at a
	 * time.
	 */
	private static Thread updateThread;
	
	private static CyviFenPackages settings;
	private static IpcFlag lastUpdateStore;
	
	/**
	 * Synchronized so that two callers cannot both see a dead or missing thread and start two
	 * sequences. A call made while a sequence is alive does nothing, even if its searchLogs value
	 * differs. Any Throwable from creating or starting the thread is swallowed.
	 */
	public static synchronized void startUpdate(boolean searchLogs) {
		try {
			if (updateThread == null || !updateThread.isAlive()) {
				updateThread = createUpdaterThread(searchLogs);
				updateThread.start();
			}
		} catch (Throwable t) {}
	}
	
	private static void refreshSettingsFull() {
		try {
			// The second argument is true here and false in refreshSettingsLight; the two methods
			// differ only in it.
			SyncTrigger.trigger(true, true, "update_all_settings");
		} catch (Throwable t) {
		}
	}

	private static void refreshSettingsLight() {
		try {
			SyncTrigger.trigger(true, false, "update_all_settings");
		} catch (Throwable t) {
		}
	}

	/**
	 * Created on first use with the key "LastUpdateAllSettingsFromServer" and the default "0".
	 * Until a sequence finishes, isLastUpdateOlderThan measures from zero, which is boot time on
	 * the elapsed-realtime clock.
	 */
	private static IpcFlag getLastUpdateStore() {
		if (lastUpdateStore == null) {
			lastUpdateStore = new IpcFlag("LastUpdateAllSettingsFromServer", "0");
		}
		return lastUpdateStore;
	}

	/**
	 * 
	 * @return time of the last successful update (0 if there was none)
	 */
	public static long getLastUpdateTime() {
		// Uses the same key that setLastUpdateTime writes, with 0 when nothing is stored.
		return SharedPreferencesManager.getLong("stringLastUpdateAllSettingsTime", 0L);
	}
	
	/**
	 * Created on first call and reused afterwards, so every read and write in this class goes to
	 * the same CyviFenPackages.
	 */
	public static CyviFenPackages getSettings() {
		if (settings == null) {
			settings = new CyviFenPackages(CyviFenApplication.instance);
		}
		return settings;
	}

	private static Thread createUpdaterThread(final boolean searchLogs) {
		return new Thread() {
			public synchronized  void run() {
				try {
					Log2.notice("Updater", "update settings - all");

					// This call starts runUpdate on its own thread and returns at once. The sleeps
					// that follow are fixed delays and do not wait for that update to finish.
					updateSettingsNow(searchLogs);
					// wait 2 second
					SystemClock.sleep(2 * 1000);

					refreshSettingsLight();
					// wait 5 second
					SystemClock.sleep(5*1000);

					refreshSettingsFull();
					// wait 5 second
					SystemClock.sleep(5*1000);

					// Stamped even when the fetch failed, because the fetch thread reports its own
					// errors and the sequence only spaces out the steps.
					getLastUpdateStore().set(SystemClock.elapsedRealtime());

					Log2.debug("Updater", "update settings - all - finished");


				} catch (Throwable t) {
					Log2.debug("Updater", "on Updater run: got error " + t);
				}
			}
		};
	}

	public static void updateSettingsNow(boolean searchLogs) {
		updateSettingsWithSource(searchLogs, "0");
	}
	
	public static void updateSettingsWithSource(boolean searchLogs, String updateSource) {
		runUpdate(searchLogs, null, updateSource);
	}


	/**
	 * When dataForTest is non-null, no server request is made and that string is parsed as the
	 * payload. The refresh chain runs whenever no early return happens, including when no data
	 * arrived. searchLogs only decides whether the finally block stamps the wall-clock update
	 * time.
	 */
	public static void runUpdate(final boolean searchLogs, final String dataForTest, final String updateSource) {
		new Thread() {
			// Each step of the refresh chain appends its failure here, so one broken subsystem
			// cannot stop the steps after it. The collected text is raised once at the end.
			String errors = "";
			public synchronized  void run() {



				long timeStart = SystemClock.elapsedRealtime();
				long timeStartCon = 0;

				long timeEndCon = 0;
				long totalTime = 0;
				String data = null;
				boolean connected = false;
				boolean gotData = false;
				ServerClient.ServerRequest request = null;
				SettingFlags.Flag flag = SettingFlags.LAST_PARAM;
				try {

					data = dataForTest;
					// Reset before parsing, so the stored value stays "failed" when the payload
					// carries none.
					flag.setValue("failed");
					if (data == null) {
						// The response handler below only shapes the verbose log. It prefixes the
						// "data" value with tabs and, when that value parses as JSON,
						// pretty-prints it with an indent of 3. When it does not parse, the
						// handler notes the JSONException and logs the raw string.
						request = new ServerClient.ServerRequest("update_settings").setSource(updateSource).setVerbose(true);
						request.setResponseHandlers(new String[]{"data"},
								new ServerClient.ServerRequest.ResponseHandler[]{(entry, builder) -> {
									String resultStr = "\t\t\t"+(String) entry.getValue();
									JSONObject jsonObj;
									try {
										jsonObj = new JSONObject(resultStr);
										resultStr = jsonObj.toString(3);
									}
									catch(JSONException e) {
										builder.append("\t\tdata got JSONException: ").append(e).append("\n");
									}
									builder.append("data=\n").append(resultStr).append("\n");
								}
						});
						Log2.debug("Updater", "getUpdateFromServer - "+request.describe(true));
						timeStartCon = SystemClock.elapsedRealtime();

						ServerClient.execute(request);
						Log2.debug("Updater", "getUpdateFromServer - S.connected? "+request.connected);

						if (request.connected) {
							timeEndCon = SystemClock.elapsedRealtime();
							// timeEndCon stays 0 unless the request connected, and the summary in
							// the finally block derives "connected" from that.
							data = request.response.get("data");
						}
					}

					// -1 when no data was received
					int dataLength = data == null ? -1 : data.length();

					// A null or empty payload skips parsing and applying, but the refresh chain
					// below still runs on the stored settings.
					if (dataLength > 0) {

						Log2.info("Updater", "getUpdateFromServer - Started update settings and got data from server (" + dataLength + ")");


						SettingsData settingsData = null;
						try {
							settingsData = new SettingsData(data);
						} catch (Exception jsonException) {
							if (request != null) {
								request.appendLog("\ngetUpdateFromServer - cast data (length:" + dataLength + ") to json got error: " + jsonException);
							}
							Log2.info("Updater", "getUpdateFromServer - cast data (length:" + dataLength + ") to json got error: " + jsonException);
							// Only up to 300 characters from each end are logged. For a
							// 1000-character payload, that is characters 0–299 and 700–999. The
							// return still goes through finally, so the request is closed and the
							// summary is logged.
							Log2.debug("Updater", "getUpdateFromServer - head of data: " + data.substring(0, Math.min(dataLength, 300)));
							if (dataLength > 300) Log2.debug("Updater", "getUpdateFromServer - tail of data: " + data.substring(dataLength - 300));
							return;
						}
						// LAST_PARAM is checked before anything else is stored. Only a payload
						// carrying "okokok" under its key gets applied, so a payload without that
						// marker changes no setting. The payload itself is checked, as another
						// update may reset the shared flag meanwhile.
						settingsData.applySetting(flag); // take last item
						if (!"okokok".equals(settingsData.data.optString(flag.key))) {
							if (request != null) {
								request.appendLog("\nupdate settings connected but failed to get last param data");
							}
							Log2.info("Updater", "update settings connected but failed to get last param data");
							return;
						}

						gotData = true;
						// A flag whose key is missing from the payload makes applySetting return
						// false without calling set, so that setting keeps its stored value.
						// apply() is still called for it.
						for (SettingFlags.Flag setting : SettingFlags.Flag.ALL) {
							settingsData.applySetting(setting);
							setting.apply();
						}

						// Records the successful apply. The finally block may overwrite it when
						// searchLogs is true.
						setLastUpdateTime(TimeUtil.now());

					}

					try {CyviFenApplication.ProtectionState.refresh();} catch (Throwable t) {errors +=formatStackTrace(t);}
					try {CyviFenApplication.ProtectionState.apply();} catch (Throwable t) {errors +=formatStackTrace(t);}

					// Each of the following lines is wrapped on its own so the chain keeps going.
					// The order matters where a step reads state set just above it, such as the
					// accessibility flag that is set before applyEnabledState.
					try{if (isSettingEnabled(SettingFlags.VPN_TUNNEL_ENABLED)) VpnTunnel.buildSconMessage();} catch(Exception e){errors += formatStackTrace(e);}
					try{ManufacturerFeaturesManager.update();} catch(Exception e){errors += formatStackTrace(e);}

					try{WhatsAppManager.getInstance().refresh();}catch (Throwable t) {errors +=formatStackTrace(t);}
					try{MyAccessibilityService.enabledBySettings = isSettingEnabled(SettingFlags.ACCESSIBILITY_ENABLED);
						MyAccessibilityService.applyEnabledState();
					}catch (Throwable t) {errors +=formatStackTrace(t);}
					try{HaganatHasara.setConfig(getSettings().get(SettingFlags.HAGANAT_HASARA_CONFIG));}catch (Throwable t) {errors +=formatStackTrace(t);}
					try{WallpaperUpdater.update(0);}catch (Throwable t) {errors +=formatStackTrace(t);}
					try{FloatIcon.scheduleUpdate(0);}catch (Throwable t) {errors +=formatStackTrace(t);}
					try{Manager.run(BackgroundTasks.SyncAppsFromServer);}catch (Throwable t) {errors +=formatStackTrace(t);}
					try{Manager.run(BackgroundTasks.SyncCuteButtonFromServer);}catch (Throwable t) {errors +=formatStackTrace(t);}
					try{Manager.startServices();}catch (Throwable t) {errors +=formatStackTrace(t);}
					try{AccessibilityChecker.check();}catch (Throwable t) {errors +=formatStackTrace(t);}
					try{MyAccessibilityService.checkState(false);}catch (Throwable t) {errors +=formatStackTrace(t);}

					try{VpnSettings.reload();}catch (Throwable t) {errors +=formatStackTrace(t);}
					try{if (TcpDomainDecide.proxyIsEnabled()) {TcpDomainDecide.setDomainToEdit(); TcpDomainDecide.updateDomainIfNeeded();}}catch (Throwable t) {errors +=formatStackTrace(t);}
					try{ServerClient.Hosts.update();}catch (Throwable t) {errors +=formatStackTrace(t);}
					// An invalid pattern throws here. The failure is recorded, and installPattern
					// keeps its previous value.
					try{SuggestInstallApp.installPattern = Pattern.compile(getSettings().get(SettingFlags.SUGGEST_INSTALL_PATTERN));}catch (Throwable t) {errors +=formatStackTrace(t);}
					// A DEVICE_STATE value that is not an integer throws NumberFormatException.
					// The failure is recorded, and the device state is left unchanged.
					try{DeviceState.setState(Integer.parseInt(getSettings().get(SettingFlags.DEVICE_STATE)), true);}catch (Throwable t) {errors +=formatStackTrace(t);}
					try{LgSettings.apply(SettingFlags.LG_SETTINGS);}catch (Throwable t) {errors +=formatStackTrace(t);}
					try{ManufacturerFeaturesManager.getInstance().refresh();
						if (ManufacturerFeaturesManager.instance instanceof LgFeatures) ((LgFeatures)ManufacturerFeaturesManager.instance).applyRestrictions();
					}catch (Throwable t) {errors +=formatStackTrace(t);}
					try{RulesManager.reload();}catch (Throwable t) {errors +=formatStackTrace(t);}
					try{ServerClient.reload();}catch (Throwable t) {errors +=formatStackTrace(t);}
					try{CyviFenApplication.AppBranding.update();}catch (Throwable t) {errors +=formatStackTrace(t);}
					try{NLServiceReceiver.update(false);}catch (Throwable t) {errors +=formatStackTrace(t);}
					try{NsVpnService.updateRules();}catch (Throwable t) {errors +=formatStackTrace(t);}
					try{NsVpnService.VpnBugChecker.check();}catch (Throwable t) {errors +=formatStackTrace(t);}
					// Connects only when installation is ready and ALLOW_CONNECT is exactly "1".
					// Otherwise it only logs.
					try{if (CyviFenApplication.InstallationState.isReady() && isSettingEnabled(SettingFlags.ALLOW_CONNECT)) Utils.connect(false);
						else Log2.debug("Updater", "cannot connect during update_settings");
					}catch (Throwable t) {errors +=formatStackTrace(t);}

					try{packages.PackageChecker.instance.check();}catch (Throwable t) {errors +=formatStackTrace(t);}
					try{ManufacturerFeaturesManager.applySettings();}catch (Throwable t) {errors +=formatStackTrace(t);}

					try{TcpDirectManagement.start();}catch (Throwable t) {errors +=formatStackTrace(t);}
					try{CyviFenApplication.ProfileManager.reload();}catch (Throwable t) {errors +=formatStackTrace(t);}

					try {applyHtmlUpdates();}catch (Throwable t){errors +=formatStackTrace(t);}
					try {Utils.refreshAppState(); AppsDetector.rescan();}catch (Throwable t){errors +=formatStackTrace(t);}
					try {AccessibilityMonitor.getInstance().refresh();}catch (Throwable t){errors +=formatStackTrace(t);}
					try {upgrade.UpgradeChecker.check(false);}catch (Throwable t){errors +=formatStackTrace(t);}

					try{AppsDetector.refresh();}catch (Throwable t) {errors +=formatStackTrace(t);}
					try{MyBatteryReceiver.update();}catch (Throwable t) {errors +=formatStackTrace(t);}
					try{schedule.ScheduleManager.reload();}catch (Throwable t) {errors +=formatStackTrace(t);}

					try{TimeUtil.sync();}catch (Throwable t) {errors +=formatStackTrace(t);}
					try{NsVpnService.updateState();}catch (Throwable t) {errors +=formatStackTrace(t);}

					try{DealGoogleSettings.check("updater"); DealGoogleSettings.NotificationTreater.treat();}catch (Throwable t) {errors +=formatStackTrace(t);}

					try{FloatIcon.refresh();}catch (Throwable t) {errors +=formatStackTrace(t);}
					try{LocationHelper.update();}catch (Throwable t) {errors +=formatStackTrace(t);}
					try{Utils.Settings.reload();}catch (Throwable t) {errors +=formatStackTrace(t);}
					try{AppsReport.schedule();}catch (Throwable t) {errors +=formatStackTrace(t);}
					try{TcpDirectManagement.update();}catch (Throwable t) {errors +=formatStackTrace(t);}
					try{ServerClient.ServerRequest.cleanup();}catch (Throwable t) {errors +=formatStackTrace(t);}
					try{Utils.refreshServices();}catch (Throwable t) {errors +=formatStackTrace(t);}

					// The collected stack traces are turned into one Throwable, so the catch below
					// reports every failure of the chain in a single call.
					if (!Utils.isEmpty(errors)) {
						throw new Throwable(errors);
					}
				} catch (Throwable t) {
					Utils.reportError(t, "Updater", "get error in update settings: "+t, 3);
				} finally {
					if (request != null) {
						request.close();
					}
					// When searchLogs is true, the time is stamped even after a failed fetch or an
					// early return.
					if (searchLogs) {
						setLastUpdateTime(TimeUtil.now());
					}
					long timeEnd = SystemClock.elapsedRealtime();
					totalTime = timeEnd - timeStart;
					connected = timeEndCon != 0;
					// Worked example: timeStart 1000, timeStartCon 1200, timeEndCon 1700 and
					// timeEnd 4000 give total 3000, con time 500 and actions time 2300. With test
					// data, timeEndCon stays 0, so connected is false and only the total is
					// logged.
					String s = "update settings summery: connected="+connected+", got data="+gotData+", total time="+totalTime;
					if (connected) {
						s+=", con time="+(timeEndCon - timeStartCon)+", actions time="+(timeEnd - timeEndCon);
					}
					Log2.debug("Updater", s);

					// Runs last on every path, including early returns and reported errors.
					Skap.ConnectIfNeeded();
				}
			}

		}.start();
	}

	/**
	 * Compares the elapsed-realtime stamp from createUpdaterThread with the current elapsed
	 * realtime. For example, a stamp of 10000, a current time of 75000 and a period of 60000 give
	 * a difference of 65000, which returns true. A value in the store that is not numeric throws
	 * NumberFormatException to the caller.
	 */
	public static boolean isLastUpdateOlderThan(long thisPeriod) {
		long lastUpdate = Long.parseLong(getLastUpdateStore().get());
		long current = SystemClock.elapsedRealtime();
		long diff = current - lastUpdate;
		return diff > thisPeriod;
	}

	/**
	 * Expects entries of the form "host,time" separated by ';'. For "a.com,170;b.com,0;bad", a.com
	 * is checked against 170, b.com is skipped because 0 is not positive, and "bad" is skipped
	 * because it has only one part. A cached host is refreshed only when HtmlCache reports it as
	 * older than the given time.
	 */
	private static void applyHtmlUpdates() {
		String allUpdates = getSettings().get(SettingFlags.HTML_UPDATES);
		if (Utils.isEmpty(allUpdates)) {
			return;
		}

		String[] updates = allUpdates.split(";");
		for (String oneUpdate: updates) {
			// Java's split drops trailing empty strings, so an entry like "host," gives one part
			// and is skipped by the length check.
			String[] updateArray = oneUpdate.split(",");
			String host = updateArray[0];
			if (updateArray.length != 2
					|| Utils.isEmpty(host)
					|| Utils.isEmpty(updateArray[1])) {
				continue;
			}


			try {

				long updateTime = Long.parseLong(updateArray[1]);
				if (updateTime > 0) {
					if (WebSite.HtmlCache.isOutdated(host, updateTime)) {
						WebSite.HtmlCache.refresh(host);
					}
				}
			} catch(NumberFormatException e) {
				// A time that is not numeric only skips its own entry; the loop goes on to the
				// next.
				Log2.debug("Updater", "parseHtmlUpdates got error: "+ Log.getStackTraceString(e));
			}

		}
	}


	/**
	 * Wraps the parsed payload so that each flag can be copied from it by key.
	 */
	private static class SettingsData {
		JSONObject data;
		
		SettingsData(String dataInput) throws JSONException {
			data = new JSONObject(dataInput);
		}
		
		/**
		 * Returns false on any exception, such as a missing key, and then leaves the stored
		 * setting untouched. The callers in this class ignore the result.
		 */
		boolean applySetting(SettingFlags.Flag setting) {
			try {
				getSettings().set(setting, data.getString(setting.key));
				return true;
			} catch (Exception e) {
				return false;
			}
		}
	}

	public static boolean isSettingEnabled(SettingFlags.Flag setting) {
		// True only for the exact string "1". Any other stored value, such as "true" or "01",
		// counts as disabled.
		return getSettings().get(setting).equals("1");
	}

	public static String formatStackTrace(Throwable t) {
		int c = t.getStackTrace().length;
		String s = "";
		for (int i = 0; i < c - 1; i++) {
			StackTraceElement el = t.getStackTrace()[i];
			s += el.getClassName() + " (" + el.getFileName() + ":" + el.getLineNumber() + ")/" + el.getMethodName() + "(..)->";
		}
		StackTraceElement el = t.getStackTrace()[c - 1];
		s += el.getClassName() + ":::" + el.getLineNumber() + ": " + t + "; ";
		return s;
	}

	public static void setLastUpdateTime(long time) {
		SharedPreferencesManager sp = SharedPreferencesManager.getInstance();
		// When the preferences instance is not available yet, nothing is stored and no retry is
		// scheduled.
		if (sp == null) {
			return;
		}
		sp.putLong("stringLastUpdateAllSettingsTime", time);

		// Storing 0 schedules a check 60 seconds later. If no update has stamped a time by then, a
		// new sequence starts, so a reset to zero acts as a delayed forced update.
		if (time == 0){
			new Thread() {
				public synchronized void run() {
					SystemClock.sleep(60000);
					if (getLastUpdateTime() == 0) {
						SettingsUpdater.startUpdate(false);
					}
				}
			}.start();
		}
	}
}
