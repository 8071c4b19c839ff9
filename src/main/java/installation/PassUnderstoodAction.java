package installation;

import android.app.Activity;
import android.widget.CheckBox;

import com.cyvifen.android.netsvpn.R;
import com.cyvifen.android.netsvpn.SharedPreferencesManager;

import app.checklist.CheckListManager;
import app.installation.InstallAction;

/**
 * When the user chose no password for the removal (old UI), the user confirms with a checkbox
 * that anyone can then remove the protection. Without the check the screen is shown again.
 */
public class PassUnderstoodAction extends InstallAction
{
	private CheckBox understood;

	public PassUnderstoodAction(CheckListManager flow)
	{
		super("PASS_UNDERSTOOD", 130, 134, -1, flow);
		setListener(action -> {
			installationFlow.installView.showTitleSubtitle(R.string.sc_install_pre_pass_text1, null, null);
			understood = installationFlow.installView.createCheckBox(R.string.sc_install_pass_understood);
			installationFlow.installView.showButton(R.string.button_continue);
		});
	}

	@Override
	protected boolean checkCondition(boolean isLast, boolean checkOnly)
	{
		return SharedPreferencesManager.getBoolean(PasswordAction.KEY_PROTECTION, true)
				|| SharedPreferencesManager.getBoolean("PassUnderstood", false);
	}

	@Override
	protected void execute(Activity activity, boolean isLast)
	{
		if (understood != null && understood.isChecked())
		{
			SharedPreferencesManager.getInstance().putBoolean("PassUnderstood", true);
			setCompleted(true);
			flow.showNext();
		}
		else
		{
			flow.lastStep = primaryScreen;
			showCurrentAction();
		}
	}
}
