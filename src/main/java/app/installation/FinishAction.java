package app.installation;

import android.app.Activity;

import com.cyvifen.android.netsvpn.CyviFenApplication;
import com.cyvifen.android.netsvpn.NsVpnClient;
import com.cyvifen.android.netsvpn.R;

import app.checklist.CheckListManager;

/**
 * The last step: it never passes by itself. Its action records the installation as done, closes
 * the flow and opens the website, where a subscription is bought when one is needed; the purchase
 * gate itself (CyviFenApplication.isBuySubsNeeded) is left as it is.
 */
public class FinishAction extends InstallAction
{
	public FinishAction(CheckListManager flow)
	{
		super("FINISH", 150, 154, R.string.sc_install_finish, R.string.sc_install_finish_subt, -1, flow);
	}

	@Override
	protected boolean checkCondition(boolean isLast, boolean checkOnly)
	{
		return false;
	}

	@Override
	protected void execute(Activity activity, boolean isLast)
	{
		CyviFenApplication.InstallationState.setInstalled(true);
		activity.finish();
		NsVpnClient.launchWebSite(activity);
	}
}
