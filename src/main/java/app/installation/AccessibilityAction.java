package app.installation;

import android.app.Activity;
import android.os.Build;
import android.os.SystemClock;

import com.cyvifen.android.accessibility.MyAccessibilityService;
import com.cyvifen.android.apps.AppsDetector;
import com.cyvifen.android.installation_flow.InstallationFlow;
import com.cyvifen.android.netsvpn.CyviFenApplication;
import com.cyvifen.android.netsvpn.R;
import com.cyvifen.android.netsvpn.SharedPreferencesManager;
import com.cyvifen.android.utils.Utils;

import app.checklist.CheckListManager;

import foreground.ForegroundState;

public class AccessibilityAction extends InstallAction
{
	public static boolean waitingForService = false;
	public static long lastEnableTime = 0;
	public static boolean promptPending = true;
	public static boolean serviceRequired = true;
	public static boolean installerWaiting = false;

	/**
	 * Single instance. The flow from the first call is kept and later arguments are ignored.
	 */
	private static InstallAction instance = null;

	private AccessibilityAction(CheckListManager flow)
	{
		// Screens 30/34. After 6 failures checkCondition gets the forced-pass argument.
		super("ACCESSIBILITY", 30, 34,
				R.string.sc_install_pre_accessibility_text,
				R.string.sc_install_pre_accessibility_text_subt,
				6, flow);

	}

	public static InstallAction getInstance(CheckListManager flow)
	{
		if (instance == null)
		{
			instance = new AccessibilityAction(flow);
		}

		return instance;
	}

	@Override
	protected boolean checkCondition(boolean shouldExecute, boolean checkOnly)
	{
		if (shouldExecute)
		{
			// Passes once retries run out. The prompt is also stored as off under
			// "PushAccessibilityScreen".
			SharedPreferencesManager.getInstance().putBoolean("PushAccessibilityScreen", promptPending = false);
			return true;
		}
		else
		{
			// Passes when the service is not required, which happens after settings could not be
			// opened, or when it is enabled.
			return !serviceRequired || MyAccessibilityService.isEnabled();
		}
	}

	@Override
	protected void execute(final Activity activity, boolean shouldExecute)
	{
		// Already enabled and admin not installed: advance instead of prompting again.
		if (MyAccessibilityService.isEnabled() && !CyviFenApplication.InstallationState.adminInstalled())
		{
			if (flow.currentAction instanceof AccessibilityAction)
				flow.showNext();
			if (flow.currentAction instanceof AccessibilityAction2)
				flow.currentAction.showCurrentAction();
		}
		else
		{

			try
			{
				installationFlow.showToast(String.format(activity.getString(R.string.enable_accessibility_for_filtration), CyviFenApplication.AppBranding.getAppName()), CyviFenApplication.instance.getApplicationContext());
				SystemClock.sleep(2000);

				try
				{
					waitingForService = true;
					lastEnableTime = System.currentTimeMillis();
					Utils.startActivity(activity, ForegroundState.getAccessibilityIntent(false));
				}
				catch (Exception e)
				{
					Utils.logException(e, "ActionAccessibility", "exception in start accessibility activity - " + e, 2);
					// If settings can't be opened, the requirement is dropped so checkCondition
					// passes.
					serviceRequired = false;
				}


				// Polls every 500 ms for up to 60 s, then gives up silently.
				final long TIME_OUT = 60000;
				new Thread()
				{
					public void run()
					{
						try
						{
							boolean settingsRequested = false;
							long startTime = SystemClock.elapsedRealtime();
							do
							{
								if (startTime + TIME_OUT > SystemClock.elapsedRealtime())
									SystemClock.sleep(500);
								else
									return; //TIMEOUT

								if (MyAccessibilityService.isEnabled())
								{
									setCompleted(true);
									recordScreenShown(false, true, true);
									// On API 33 and later the restricted-setting step is skipped
									// before restarting the flow.
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
									{
										flow.skipRestrictedSetting();
										installerWaiting = false;
										InstallationFlow.startFlow(activity);
									}
									else
									{
										activity.finish();
										InstallationFlow.startFlow(activity);

									}
									return;
								}
								else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
								{
									// A null from checkRestrictedSetting counts as no.
									// settingsRequested limits the relaunch to once per watcher.
									installerWaiting = true;
									Boolean showSettings = AppsDetector.checkRestrictedSetting();
									if ((showSettings != null) && showSettings && (!settingsRequested))
									{
										try
										{
											flow.updateAccessibility();
											activity.finish();
											InstallationFlow.launchInstallationActivity(activity, -2);
											settingsRequested = true;
										}
										catch (Exception ignored) {}
										SystemClock.sleep(200);
									}
								}
							} while (true);
						}
						catch (Throwable ignored) {}
					}
				}.

						start();
			}
			catch (Throwable ignored) {}

			SystemClock.sleep(300);
		}
	}

}
