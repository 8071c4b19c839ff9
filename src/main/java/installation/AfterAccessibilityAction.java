package installation;

import android.app.Activity;

import com.cyvifen.android.accessibility.MyAccessibilityService;
import com.cyvifen.android.installation_flow.InstallationAutomator;

import app.checklist.CheckListManager;
import app.installation.InstallAction;

/**
 * Once the accessibility service runs (older Android), the automation can turn the remaining
 * system settings on by itself: this step explains it and starts it. It passes when there is
 * nothing left to automate or the automation cannot run.
 */
public class AfterAccessibilityAction extends InstallAction
{
	public AfterAccessibilityAction(CheckListManager flow)
	{
		super("AFTER_ACCESSIBILITY", 60, 64, -1, flow);
		setListener(action -> installationFlow.installView.showAutoInstallationScreen(v -> installationFlow.onContinue(), null));
	}

	@Override
	protected boolean checkCondition(boolean isLast, boolean checkOnly)
	{
		return !InstallationAutomator.enabled || !MyAccessibilityService.isRunning()
				|| InstallationAutomator.getInstance(flow).allStagesDone();
	}

	@Override
	protected void execute(Activity activity, boolean isLast)
	{
		if (!InstallationAutomator.getInstance(flow).start())
		{
			setCompleted(true);
			flow.showNext();
		}
	}
}
