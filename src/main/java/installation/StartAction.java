package installation;

import android.app.Activity;

import com.cyvifen.android.netsvpn.R;
import com.cyvifen.android.netsvpn.SharedPreferencesManager;

import app.checklist.CheckListManager;
import app.installation.InstallAction;

/**
 * The welcome screen of the installation (old UI): it passes once the user went on from it.
 */
public class StartAction extends InstallAction
{
	public StartAction(CheckListManager flow)
	{
		super("START", 10, 14, R.string.sc_install_start_title, R.string.sc_install_start_subtitle, -1, flow);
	}

	@Override
	protected boolean checkCondition(boolean isLast, boolean checkOnly)
	{
		return SharedPreferencesManager.getBoolean("InstallStarted", false);
	}

	@Override
	protected void execute(Activity activity, boolean isLast)
	{
		SharedPreferencesManager.getInstance().putBoolean("InstallStarted", true);
		setCompleted(true);
		flow.showNext();
	}
}
