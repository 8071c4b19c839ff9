package installation;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Process;
import android.provider.Settings;

import com.cyvifen.android.netsvpn.CyviFenApplication;
import com.cyvifen.android.netsvpn.R;
import com.cyvifen.android.utils.Utils;

import app.checklist.CheckListManager;
import app.installation.AccessibilityAction2;

/**
 * Android 13 and later keep the accessibility setting of an app installed outside a store
 * restricted: the user first allows restricted settings on the app's info page, then turns the
 * service on. The step passes once the service is on.
 */
public class RestrictedSettingAction extends AccessibilityAction2
{
	static final String OP_RESTRICTED_SETTINGS = "android:access_restricted_settings";

	public RestrictedSettingAction(CheckListManager flow)
	{
		super("RESTRICTED_SETTING_IN_ACCESSIBILITY", 40, 44, R.string.sc_install_pre_restricted_setting,
				R.string.sc_install_pre_restricted_setting_subt, -1, flow);
	}

	/**
	 * When the system does not know the operation, nothing is restricted.
	 */
	static boolean isRestrictedSettingAllowed()
	{
		try
		{
			AppOpsManager appOps = (AppOpsManager) CyviFenApplication.instance.getSystemService(Context.APP_OPS_SERVICE);
			return appOps.unsafeCheckOpNoThrow(OP_RESTRICTED_SETTINGS, Process.myUid(),
					CyviFenApplication.getOwnPackageName()) != AppOpsManager.MODE_ERRORED;
		}
		catch (Throwable t)
		{
			return true;
		}
	}

	@Override
	protected void execute(Activity activity, boolean isLast)
	{
		if (isRestrictedSettingAllowed())
			super.execute(activity, isLast);
		else
			Utils.startActivitySafe(activity, new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
					Uri.parse("package:" + CyviFenApplication.getOwnPackageName())));
	}
}
