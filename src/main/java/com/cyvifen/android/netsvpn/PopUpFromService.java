package com.cyvifen.android.netsvpn;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;

import com.cyvifen.android.MyClassesHelper.HiddenActivity;
import com.cyvifen.android.apps.AppsDetector;
import com.cyvifen.android.apps.TransparentScreen;
import com.cyvifen.android.utils.Utils;

import logging.Logger;
import manufacturer.features.ManufacturerFeaturesManager;
import popups.PopScreens;

/**
 * Host for the VPN permission dialog. Its static state lets isPopUpNeeded decide whether another
 * launch is required.
 */
public class PopUpFromService extends HiddenActivity
{
	public static long lastDialogTime;

	/**
	 * Order matters: isPopUpNeeded treats CREATED through PAUSED as live by ordinal.
	 */
	public enum PopUpState { UNDEFINED, CREATED, STARTED, RESUMED, PAUSED, STOPPED, DESTROYED };

	public static PopUpState currentState = PopUpState.UNDEFINED;
	public static long stateChangeTime = 0;

	public static volatile int intentWaitCount = 0;

	public static long lastStartAttemptTime = 0;
	/**
	 * Post-decremented on cancel, so starting from 3 a cancelled dialog is reshown at most 3 times
	 * (3, 2, 1 pass; 0 stops).
	 */
	public static long remainingRetries = 3;

	int dialogRequestCode = 1;

	private void goHome()
	{
		Logger.debug("PopUpFromService", "GoHome");
		this.finish();
		CyviFenApplication.instance.launchHomeIntent();
	}

	static void restartCounters()
	{
		if (NsVpnClient.isDebugValuePositive())
			Logger.debug("PopUpFromService", "RestartCounters");
		intentWaitCount = 0;
		remainingRetries = 3;
	}

	static void setState(PopUpState state)
	{
		currentState = state;
		// elapsedRealtime keeps the timeouts independent of wall-clock changes.
		stateChangeTime = SystemClock.elapsedRealtime();
	}

	/**
	 * Never needed while the screen is off or the keyguard is locked. State older than 10 s counts
	 * as stale: it is reset and true is returned. After 2 or more intent waits, a relaunch happens
	 * only after 4 s. Otherwise a relaunch is needed when the state is UNDEFINED, STOPPED or
	 * DESTROYED.
	 */
	public static boolean isPopUpNeeded()
	{
		if (!AppsDetector.screenOn || AppsDetector.keyguardLocked)
			return false;
		if (getTimeSinceStateChange() > 10000L)
		{
			setState(PopUpState.UNDEFINED);
			restartCounters();
			return true;
		}
		if (intentWaitCount >= 2)
		{
			Logger.debug("PopUpFromService", "intent not received yet-" + intentWaitCount);
			long MAX_INTENT_WAIT_TIME = 4000L;
			if (getTimeSinceStateChange() > MAX_INTENT_WAIT_TIME)
			{
				setState(PopUpState.UNDEFINED);
				restartCounters();
				return true;
			}
			return false;
		}
		if ((currentState.ordinal() < PopUpState.CREATED.ordinal()) ||
			(currentState.ordinal() > PopUpState.PAUSED.ordinal()))
			return true;
		else
			return false;
	}

	public static long getTimeSinceStateChange()
	{
		return SystemClock.elapsedRealtime() - stateChangeTime;
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		try
		{
			// Set before the result check, so every result marks the interface released.
			NsVpnService.setInterfaceReleased(true);
			if (resultCode == Activity.RESULT_OK)
			{
				NsVpnService.vpnLost = true;
				goHome();
				ManufacturerFeaturesManager.instance.onStateChanged(true);
				Logger.debug("PopUpFromService", "user gave permission to use VPN fd");
			} else if (resultCode == Activity.RESULT_CANCELED)
			{
				Logger.debug("PopUpFromService", "activity of permit VPN cancled by user or by other screen");
				if (remainingRetries-- > 0)
				{
					checkAndStartVpnDialog();
				}
			}
		} catch (Exception ex)
		{
			// empty
		}
	}

	@Override
	public void onBackPressed()
	{
		try
		{
			goHome();
			Logger.debug("PopUpFromService", "user pressed BACK");
		} catch (Exception ex)
		{
			// empty
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		try
		{
			super.onCreate(savedInstanceState);
			Logger.debug("PopUpFromService", "onCreate");
			onGotNewIntent();
			TransparentScreen.popUpStartTime = SystemClock.elapsedRealtime();
			setState(PopUpState.CREATED);
			checkAndStartVpnDialog();
		} catch (Exception ex)
		{
			// empty
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		Logger.debug("PopUpFromService", "onDestroy");
		setState(PopUpState.DESTROYED);
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		onGotNewIntent();
		Logger.debug("PopUpFromService", "onNewIntent");
		checkAndStartVpnDialog();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		setState(PopUpState.PAUSED);
		Logger.debug("PopUpFromService", "onPause");
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		setState(PopUpState.RESUMED);
		Logger.debug("PopUpFromService", "onResume");
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		setState(PopUpState.STARTED);
		Logger.debug("PopUpFromService", "OnStart");
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		Logger.debug("PopUpFromService", "onStop");
		setState(PopUpState.STOPPED);
		// The popup never outlives onStop: it finishes, resets its counters and interrupts the net
		// thread.
		finish();
		restartCounters();
		NetServiceHelper.interruptNetThread();
	}

	void onGotNewIntent()
	{
		Logger.debug("PopUpFromService", "gotNewIntent");
		PopUpFromService.restartCounters();
	}

	synchronized void checkAndStartVpnDialog()
	{
		try
		{
			if (!PopScreens.canShowPopup(PopScreens.ScreenId.popupService))
				return;

			long now = SystemClock.elapsedRealtime();
			// Attempts within 500 ms of the previous one skip the dialog but still mark the
			// interface released.
			if (lastStartAttemptTime + 500 < now) // At least half a second from the last attempt
			{
				lastStartAttemptTime = now;
				lastDialogTime = now;
				Logger.debug("PopUpFromService", "check if need to start vpn dialog");
				// A missing prepare intent gets one build attempt per call.
				if (NsVpnService.prepareIntent == null)
					NsVpnService.prepareVpnIntent(NsVpnService.instance);
				if (NsVpnService.prepareIntent == null)
				{
					Logger.debug("PopUpFromService", "no need to start vpn dialog. finishing PopUpFromService");
					finish();
				}
				Logger.debug("PopUpFromService", "starting vpn dialog");
				Utils.startActivityForResultSafe(this, NsVpnService.prepareIntent, dialogRequestCode);
				SystemClock.sleep(1);
			}
			NsVpnService.setInterfaceReleased(true);
		} catch (Exception ex)
		{
			// empty
		}
	}
}
