package app.installation;

import android.app.Activity;
import android.content.Intent;

import com.cyvifen.android.netsvpn.AdminActivity;
import com.cyvifen.android.netsvpn.CyviFenApplication;
import com.cyvifen.android.netsvpn.R;
import com.cyvifen.android.utils.Utils;

import actions.ScreenActions;
import app.checklist.CheckListManager;

/**
 * Device admin: passes once the app's admin receiver is active, and opens AdminActivity, which
 * asks for the system's activation screen.
 */
public class AdminAction extends ScreenActionBase
{
	static final int REQUEST_ADMIN = 3;

	public AdminAction(CheckListManager flow)
	{
		super("ADMIN", 50, 54, R.string.sc_install_pre_admin, R.string.sc_install_pre_admin_subt, -1, flow);
		setScreenActions(ScreenActions.admin);
	}

	@Override
	protected boolean checkCondition(boolean isLast, boolean checkOnly)
	{
		return CyviFenApplication.InstallationState.adminInstalled();
	}

	@Override
	protected void openSettings(Activity activity)
	{
		// AdminActivity asks for admin and is closed by the admin receiver once it is enabled
		Utils.startActivityForResultSafe(activity, new Intent(activity, AdminActivity.class), REQUEST_ADMIN);
	}
}
