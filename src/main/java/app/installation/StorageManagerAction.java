package app.installation;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.Settings;

import com.cyvifen.android.netsvpn.CyviFenApplication;
import com.cyvifen.android.netsvpn.NsVpnClient;
import com.cyvifen.android.netsvpn.R;
import com.cyvifen.android.utils.Utils;

import app.checklist.CheckListManager;

import actions.ScreenActions;

public class StorageManagerAction extends ScreenActionBase
{
	private static boolean storageGranted = false;

	public StorageManagerAction(CheckListManager flow)
	{
		// Screens 250/254. maxRetries of -1 means checkCondition never gets the forced-pass
		// argument.
		super("STORAGE_MANAGER", 250, 254,
				R.string.sc_install_pre_storage_manager, 0, -1, flow);
		setScreenActions(ScreenActions.storageManager);
	}

	public static boolean isAllFilesAccessMissing()
	{
		// Checked only from Android 12. Earlier versions always count as granted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
			return !Environment.isExternalStorageManager();

		return false;
	}

	private static void openAllFilesSettings()
	{
		if (isAllFilesAccessMissing())
		{
			try
			{
				Intent intent;
				Uri uri = Uri.parse("package:com.cyvifen.android.netsvpn");
				intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, uri);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				CyviFenApplication.instance.getApplicationContext().startActivity(intent);
			}
			catch (Exception ex) {}
		}
	}

	@Override
	protected void showInstructions(final Activity activity, boolean isLast)
	{
		SystemClock.sleep(500);
		Utils.showMessage(String.format(activity.getResources().getString(R.string.enable_usage_access_for_filtration_turn_on), CyviFenApplication.AppBranding.getAppName()), activity);
		openAllFilesSettings();

		final long TIME_OUT = 20000;


		new Thread()
		{
			public void run()
			{
				try
				{
					// Polls every 500 ms for up to 20 s. On timeout it stops without recording
					// anything.
					long startTime = SystemClock.elapsedRealtime();
					do
					{
						if (startTime + TIME_OUT > SystemClock.elapsedRealtime())
							SystemClock.sleep(500);
						else
							return; //TIMEOUT
					} while (isAllFilesAccessMissing());

					// Once granted, it logs, closes the activity and reopens the client to
					// continue the flow.
					recordScreenShown(false, true, true);
					activity.finish();
					storageGranted = true;

					Utils.startPopActivity(activity, new Intent(activity, NsVpnClient.class), R.string.pop_activity_installtion_flow_type);
				}
				catch (Throwable ignored)
				{}
			}
		}.start();

		// Moves on right away on the calling thread. It does not wait for the watcher.
		SystemClock.sleep(300);
		flow.showNext();
	}


	@Override
	protected boolean canSkip(boolean isLast)
	{
		// This step may always be skipped.
		return true;
	}

	@Override
	protected void openSettings(Activity activity)
	{
		openAllFilesSettings();
	}

	@Override
	protected boolean checkCondition(boolean isLast, boolean checkOnly)
	{
		return !isAllFilesAccessMissing();
	}
}
