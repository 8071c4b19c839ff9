package com.cyvifen.android.netsvpn;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Process;
import android.text.TextUtils;

import com.cyvifen.android.MyClassesHelper.HiddenActivity;
import com.cyvifen.android.apps.UserNotPermitted;
import com.cyvifen.android.custom_rom.activate_owner.OwnerJs;
import com.cyvifen.android.custom_rom.activate_owner.OwnerLoginScreen;
import com.cyvifen.android.installation_flow.InstallationFlow;
import com.cyvifen.android.interProcessCommunication.IpcFlag;
import com.cyvifen.android.screens.DisclosureActivity;
import com.cyvifen.android.utils.Utils;

import certs.CertUtil;
import app.updater.ConfigKeys;
import logging.Logger;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.List;

/**
 * Launch-routing activity. Each resume re-checks the disclosure gate, then passes the launch
 * intent to handleIntent, which finishes the activity on every path that does not throw.
 */
public class NsVpnClient extends HiddenActivity
{
	static boolean isResumed = true;

	private static IpcFlag debugValueStore;
	/**
	 * onActivityResult acts only on results that carry this code; any other code just finishes the
	 * activity.
	 */
	final int requestCode = 2; // 1 is for VPN
	public static NsVpnClient instance;
	public static boolean isActive;
	public static String cyvifenPackageName = "com.cyvifen.env";
	public static boolean isDebugValuePositive()
	{
		return getDebugValue() > 0;
	}

	public static boolean isDebugValueTwo()
	{
		return getDebugValue() == 2;
	}

	/**
	 * Blocks only while disclosure is enabled and not yet checked. With disclosure disabled this
	 * always returns false.
	 */
	public static boolean shouldNotRun()
	{
		if (DisclosureManager.enabled)
		{
			return !DisclosureManager.checked;
		}

		return false;
	}

	/**
	 * Runs on every resume. If isOtherCyviFenRunning is true the activity only finishes.
	 * Otherwise preferences are imported before the disclosure screen opens, so it sees the
	 * imported entries.
	 */
	private void checkAndStart()
	{
		if (shouldNotRun())
		{
			if (CyviFenApplication.isOtherCyviFenRunning())
			{
				Logger.warn("NsVpnClient", "set to DontRun");
				finish();
				return;
			} else
			{
				loadSharedPreferences();
				showDisclaimers();
			}
		} else
		{
			handleIntent(this, getIntent());
		}
	}

	public static void finishInstance()
	{
		if (NsVpnClient.instance != null)
			NsVpnClient.instance.finish();
	}

	public static void handleIntent(final Activity activity, Intent intent)
	{
		try
		{
			String action = intent.getAction();
			if (action != null)
			{
				if (action.equals("re-runAppBySelf"))
				{
					Logger.debug("NsVpnClient", "start after stopAppBySelf");
					SharedPreferencesManager.removeKeys(
							"StopAppBySelf",
							"UNINSTALLATION_ACTIVATED_KEY",
							"GET_ALL_ACTIVITIES",
							"GET_ALL_RECEIVERS",
							"GET_ALL_SERVICES"
					);
					try
					{
						// Re-initialises after the keys above are cleared. Any failure is ignored
						// so routing still continues.
						CyviFenApplication.instance.onCreate();
					}
					catch (Throwable t)
					{
					}
				}
			}

			// Handled before the install check, so the referrer is passed on even when the
			// activity then finishes. It is null when the extra is absent.
			String referrerData = intent.getStringExtra("REFERRER_FROM_PLUGIN");
			com.cyvifen.android.netsvpn.ReferrerCatcher.handleReferrer(referrerData);

			if (CyviFenApplication.otherCyviFenInstalled)
			{
				Logger.warn("NsVpnClient", "set to DontRun");
				activity.finish();
				return;
			}

			if (SharedPreferencesManager.getBoolean("StopAppBySelf", false))
			{
				Intent intentForPowerOffActivity = new Intent(CyviFenApplication.instance, ApplicationPowerOff.class);
				// NEW_TASK with CLEAR_TASK opens the power-off screen in a fresh task, so Back
				// does not return here.
				intentForPowerOffActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				Utils.startActivitySafe(activity, intentForPowerOffActivity);
				activity.finish();
				return;
			}

			if (CyviFenApplication.appRunning)
			{
				// The site or owner login opens only when admin is installed and no purchase is
				// needed. Every other case goes to the installation flow.
				if (CyviFenApplication.InstallationState.adminInstalled() && !CyviFenApplication.isBuySubsNeeded())
				{
					if (OwnerJs.isOnActivateOwnerProcess(false))
					{
						OwnerLoginScreen.startLoginScreen(activity);
					} else
					{
						launchWebSite(activity);
					}
				} else
				{
					try
					{
						// A present but empty "ac_c" removes the stored value. An absent extra
						// leaves it unchanged.
						if (intent.hasExtra("ac_c"))
						{
							String extra = intent.getStringExtra("ac_c");
							if (!TextUtils.isEmpty(extra))
								SharedPreferencesManager.getInstance().putString("ac_c", extra);
							else
								SharedPreferencesManager.getInstance().remove("ac_c");
						}
					} catch (Exception e)
					{
						Logger.info("NsVpnClient", "runApp got error2: " + e);
					}

					Logger.warn("NsVpnClient", "runApp - call to StartInstallation");
					// force_installation defaults to 0 when the extra is absent.
					InstallationFlow.startInstallation(intent.getIntExtra("force_installation", 0), activity, -2);
				}

				if (CyviFenApplication.ProtectionState.deviceLocked)
					CyviFenApplication.ProtectionState.onKeyguardUnlocked();

			} else
			{
				Intent errorDialogIntent = new Intent(activity, UserNotPermitted.class);
				Utils.startActivitySafe(activity, errorDialogIntent);
			}

			activity.finish();
		} catch (Exception e)
		{
		}
	}

	/**
	 * Creates the store on first use, then writes the same value to the IPC flag, the logger level
	 * and the "debugValue" preference.
	 */
	public static void setDebugValue(int value)
	{
		if (debugValueStore == null)
			initDebugValue();
		debugValueStore.setValue(value);
		Logger.getInstance().setDebugLevel(value);
		SharedPreferencesManager.getInstance().putString("debugValue", String.valueOf(value));
	}

	private void showDisclaimers()
	{
		try
		{
			Logger.info("NsVpnClient", "showAndGetDataDisclaimers - start DisclosureActivity");
			Intent intentForDataDisclaimers = new Intent(this, DisclosureActivity.class);
			intentForDataDisclaimers.putExtra("userAgree", false);
			intentForDataDisclaimers.putExtra("orig_intent", getIntent());
			startActivity(intentForDataDisclaimers);
		} catch (Exception e)
		{
		}
	}

	public static void launchWebSite(Context activity)
	{
		try
		{
			Intent webSite = WebSite.getLaunchIntent(CyviFenApplication.instance, Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			Utils.startActivitySafe(activity, webSite);
		} catch (Throwable e)
		{
		}
	}

	public static int getDefaultDebugValue()
	{
		return 0;
	}

	/**
	 * Returns 0 when the store is not created yet, its value is null, or the value is not an
	 * integer. So isDebugValuePositive and isDebugValueTwo read such values as off.
	 */
	public static int getDebugValue()
	{
		try
		{
			if (debugValueStore == null)
				return getDefaultDebugValue();
			String debugValueStr = debugValueStore.getValue();
			if (debugValueStr != null)
				return Integer.parseInt(debugValueStr);
		} catch (NumberFormatException e)
		{
			// empty
		}
		return getDefaultDebugValue();
	}

	/**
	 * Replaces any existing store with one holding the default 0.
	 */
	static void initDebugValue()
	{
		String value = String.valueOf(getDefaultDebugValue());
		SharedPreferencesManager.getInstance().putString("debugValue", value);
		debugValueStore = new IpcFlag("DEBUG", value);
	}

	public boolean isPackageInstalled(String packagename)
	{
		PackageManager pm = this.getPackageManager();
		List<ApplicationInfo> apps = pm.getInstalledApplications(PackageManager.GET_META_DATA);
		for (ApplicationInfo applicationInfo : apps)
		{
			if (applicationInfo.packageName.contains(packagename))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Imports only when the package is installed. Any failure is swallowed so the disclosure
	 * screen still shows.
	 */
	public void loadSharedPreferences()
	{
		try
		{
			if (isPackageInstalled(cyvifenPackageName))
			{
				Context newsparkContext = CyviFenApplication.instance.createPackageContext(cyvifenPackageName, Context.CONTEXT_INCLUDE_CODE);
				SharedPreferences sp = newsparkContext.getSharedPreferences("shared_prefs", Context.MODE_PRIVATE);
				if (sp != null)
				{
					loadEntriesFromPreferences(sp);
				}
			}

		} catch (Throwable t)
		{
			// empty
		}
	}

	// copies every ConfigKeys entry found in the given preferences into that entry
	public static void loadEntriesFromPreferences(SharedPreferences cyvifen_sp)
	{
		// f.get(null) reads static fields only; a non-static Entry field throws and is skipped.
		// Only keys present in the preferences overwrite an entry. A non-string value makes
		// getString throw, and that entry keeps its value.
		for (Field f : ConfigKeys.class.getDeclaredFields())
		{
			if (f.getType().equals(ConfigKeys.Entry.class))
			{
				try
				{
					ConfigKeys.Entry entry = (ConfigKeys.Entry) f.get(null);
					if ((entry != null) && (cyvifen_sp.contains(entry.key)))
					{
						String value = cyvifen_sp.getString(entry.key, "");
						Logger.info("NsVpnClient", "initializeEntriesFromSharedPreferences - change entry: " + entry.key + " value: " + value);
						entry.setValue(value);
					}
				} catch (Exception ex)
				{
					;
				}
			}
		}
	}

   
	/**
	 * With the matching code, the site launches whether or not the user accepted. Only RESULT_OK
	 * runs CertUtil.setup first.
	 */
	@Override
	protected void onActivityResult(final int requestCode, int resultCode, final Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == this.requestCode)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				CertUtil.setup(true, true);
			}
			// run site
			launchWebSite(this);
		}
		this.finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		try
		{
			super.onCreate(savedInstanceState);
			// instance is set only after super.onCreate succeeds; finishInstance depends on it.
			instance = this;
		} catch (Exception e)
		{
			// crash, log it
			Logger.info("NsVpnClient", "Error in dialog: " + e);
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (CyviFenApplication.otherCyviFenInstalled)
		{
			Process.killProcess(Process.myPid());
		}
	}

	@Override
	protected void onPause()
	{
		isResumed = false;
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		isResumed = true;
		super.onResume();
		CyviFenApplication.instance.runTask("NsVpnClient", this::checkAndStart);
	}

	/**
	 * runMainInit runs in the background, then handleIntent runs in onPostExecute with the first
	 * intent passed. Executing with no intent throws at params[0]. The weak reference keeps the
	 * task from holding the activity alive.
	 */
	public static class ActivityStartTask extends AsyncTask<Intent, Void, Intent>
	{
		WeakReference activityRef; // avoid memory leak

		public ActivityStartTask(Activity activity)
		{
			super();
			activityRef = new WeakReference(activity);
		}

		protected Intent runInBackground(Intent... params)
		{
			try
			{
				CyviFenApplication.instance.runMainInit();
			} catch (Exception e)
			{
				Logger.info("NsVpnClient", "MyAsyncTask - doInBackground got error: " + e);
			}

			return params[0];
		}

		protected void handleResult(Intent intent)
		{
			NsVpnClient.handleIntent((Activity) activityRef.get(), intent);
			super.onPostExecute(intent);
		}

		@Override
		protected Intent doInBackground(Intent... params)
		{
			return runInBackground(params);
		}

		@Override
		protected void onPostExecute(Intent intent)
		{
			handleResult(intent);
		}

		@Override
		protected void onPreExecute()
		{
			try
			{
				Activity activity = NsVpnClient.instance;
			} catch (Throwable t)
			{
			}
			super.onPreExecute();
		}
	}
}
