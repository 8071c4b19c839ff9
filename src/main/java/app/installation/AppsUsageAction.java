package app.installation;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.provider.Settings;

import com.cyvifen.android.netsvpn.CyviFenApplication;
import com.cyvifen.android.netsvpn.R;
import com.cyvifen.android.utils.Utils;

import actions.ScreenActions;
import app.checklist.CheckListManager;

/**
 * Usage access: passes once the system allows the app to read the usage statistics, and opens
 * the usage access settings.
 */
public class AppsUsageAction extends ScreenActionBase
{
	public AppsUsageAction(CheckListManager flow)
	{
		super("APPS_USAGE", 70, 74, R.string.sc_install_pre_apps_usage, R.string.sc_install_pre_apps_usage_subt, -1, flow);
		setScreenActions(ScreenActions.appsUsage);
	}

	public static boolean isUsageAccessGranted()
	{
		AppOpsManager appOps = (AppOpsManager) CyviFenApplication.instance.getSystemService(Context.APP_OPS_SERVICE);
		return appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(),
				CyviFenApplication.getOwnPackageName()) == AppOpsManager.MODE_ALLOWED;
	}

	@Override
	protected boolean checkCondition(boolean isLast, boolean checkOnly)
	{
		return isUsageAccessGranted();
	}

	@Override
	protected void openSettings(Activity activity)
	{
		Utils.startActivitySafe(activity, new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
	}
}
