package app.installation;

import android.app.Activity;

import com.cyvifen.android.netsvpn.CyviFenApplication;
import com.cyvifen.android.netsvpn.R;
import com.cyvifen.android.netsvpn.SetAdmin;
import com.cyvifen.android.utils.Utils;

import actions.ScreenActions;
import app.checklist.CheckListManager;

/**
 * Device admin: passes once the app's admin receiver is active, and opens the system's
 * activation screen.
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
		Utils.startActivityForResultSafe(activity, SetAdmin.getAdminIntent(), REQUEST_ADMIN);
	}
}
