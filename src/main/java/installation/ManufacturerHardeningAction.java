package installation;

import android.app.Activity;

import com.cyvifen.android.netsvpn.R;

import app.checklist.CheckListManager;
import app.installation.InstallAction;
import manufacturer.features.ManufacturerFeaturesManager;

/**
 * The manufacturer's protection (its manager plugin): installs the plugin when missing and
 * activates its capabilities. It passes once the manager is active, when no activation is
 * needed, or after three tries so that the installation is not held up.
 */
public class ManufacturerHardeningAction extends InstallAction
{
	public ManufacturerHardeningAction(CheckListManager flow)
	{
		super("MANUFACTURER_HARDENING", 80, 84, R.string.sc_install_pre_hardening, R.string.sc_install_pre_hardening_subt, 3, flow);
	}

	@Override
	protected boolean checkCondition(boolean isLast, boolean checkOnly)
	{
		ManufacturerFeaturesManager features = ManufacturerFeaturesManager.getInstance();
		return isLast || features.isManagerActive() || !features.shouldActivate(false, false);
	}

	@Override
	protected void execute(Activity activity, boolean isLast)
	{
		ManufacturerFeaturesManager features = ManufacturerFeaturesManager.getInstance();
		features.installManagerIfNeeded();
		features.activateCapabilitiesIfNeeded(true);
	}
}
