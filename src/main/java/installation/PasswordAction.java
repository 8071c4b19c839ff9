package installation;

import android.app.Activity;
import android.widget.RadioButton;

import com.cyvifen.android.netsvpn.R;
import com.cyvifen.android.netsvpn.SharedPreferencesManager;

import app.checklist.CheckListManager;
import app.installation.InstallAction;

/**
 * Asks whether removing the protection needs a password (DynamicScreenBuilder's uninstall
 * protection screen) and records the answer under "UninstallProtection".
 */
public class PasswordAction extends InstallAction
{
	public static final String KEY_PROTECTION = "UninstallProtection";

	public PasswordAction(CheckListManager flow)
	{
		super("PASSWORD", 120, 124, R.string.sc_install_pre_pass_text1, -5, -1, flow);
		setListener(action -> installationFlow.installView.showUninstallProtectionScreen());
	}

	@Override
	protected boolean checkCondition(boolean isLast, boolean checkOnly)
	{
		return SharedPreferencesManager.contains(KEY_PROTECTION);
	}

	@Override
	protected void execute(Activity activity, boolean isLast)
	{
		RadioButton agree = activity.findViewById(R.id.agree);
		SharedPreferencesManager.getInstance().putBoolean(KEY_PROTECTION, agree != null && agree.isChecked());
		setCompleted(true);
		flow.showNext();
	}
}
