package installation;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.cyvifen.android.netsvpn.CyviFenApplication;
import com.cyvifen.android.netsvpn.R;
import com.cyvifen.android.utils.Utils;

import actions.ScreenActions;
import app.checklist.CheckListManager;
import app.installation.ScreenActionBase;

/**
 * Display over other apps: passes once the permission is granted, and opens the app's page of
 * the overlay settings.
 */
public class OverlayAction extends ScreenActionBase
{
	public OverlayAction(CheckListManager flow)
	{
		super("OVERLAY", 20, 24, R.string.sc_install_pre_overlay, R.string.sc_install_pre_overlay_subt, -1, flow);
		setScreenActions(ScreenActions.overlay);
	}

	@Override
	protected boolean checkCondition(boolean isLast, boolean checkOnly)
	{
		return Settings.canDrawOverlays(CyviFenApplication.instance);
	}

	@Override
	protected void openSettings(Activity activity)
	{
		Utils.startActivitySafe(activity, new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
				Uri.parse("package:" + CyviFenApplication.getOwnPackageName())));
	}
}
