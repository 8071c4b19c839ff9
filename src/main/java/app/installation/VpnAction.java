package app.installation;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;

import com.cyvifen.android.netsvpn.CyviFenApplication;
import com.cyvifen.android.netsvpn.R;
import com.cyvifen.android.utils.Utils;

import actions.ScreenActions;
import app.checklist.CheckListManager;

/**
 * VPN consent: passes once the system holds the user's consent for the app's VPN, and asks for
 * it with the system's VPN dialog. Its screen is DynamicScreenBuilder's pre-VPN screen.
 */
public class VpnAction extends ScreenActionBase
{
	static final int REQUEST_VPN = 1;

	public VpnAction(CheckListManager flow)
	{
		super("VPN", 110, 114, R.string.sc_install_pre_vpn_text1, R.string.sc_install_pre_vpn_text2, -1, flow);
		setScreenActions(ScreenActions.vpn);
		setListener(action -> installationFlow.installView.showPreVpnScreen());
	}

	@Override
	protected boolean checkCondition(boolean isLast, boolean checkOnly)
	{
		return VpnService.prepare(CyviFenApplication.instance) == null;
	}

	@Override
	protected void openSettings(Activity activity)
	{
		Intent consent = VpnService.prepare(activity);
		if (consent != null)
			Utils.startActivityForResultSafe(activity, consent, REQUEST_VPN);
	}
}
