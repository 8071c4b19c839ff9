package installation;

import android.app.Activity;

import com.cyvifen.android.netsvpn.R;
import com.cyvifen.android.security.certificate.CertificateChecker;

import app.checklist.CheckListManager;
import app.installation.InstallAction;

/**
 * The filter's certificate: passes once the system installer reported it installed, and leads
 * the user there through CertificateChecker's dialog.
 */
public class CertificateAction extends InstallAction
{
	private int dialogMessage;

	public CertificateAction(CheckListManager flow)
	{
		super("CERT", 100, 104, -1, flow);
		dialogMessage = R.string.sc_install_pre_cert_subt;
	}

	public CertificateAction(int titleRes, int subtitleRes, CheckListManager flow)
	{
		super("CERT", 100, 104, titleRes, subtitleRes, -1, flow);
		dialogMessage = subtitleRes;
	}

	/**
	 * Without texts of its own, the step shows the default certificate screen.
	 */
	public void applyDefaults()
	{
		setListener(action -> installationFlow.installView.showTitleSubtitle(R.string.sc_install_pre_cert,
				R.string.sc_install_pre_cert_subt, R.string.button_continue));
	}

	@Override
	protected boolean checkCondition(boolean isLast, boolean checkOnly)
	{
		return CertificateChecker.isInstalled();
	}

	@Override
	protected void execute(Activity activity, boolean isLast)
	{
		CertificateChecker.showDialog(activity, dialogMessage);
	}
}
