package app.installation;

import android.app.Activity;

import com.cyvifen.android.accessibility.MyAccessibilityService;
import com.cyvifen.android.utils.Utils;

import app.checklist.CheckListManager;

import foreground.ForegroundState;

/**
 * A second accessibility step, for when the first one could not turn the service on: it passes
 * once the service is on (or no longer required) and opens the app's own page in the accessibility
 * settings.
 */
public class AccessibilityAction2 extends InstallAction
{
	public AccessibilityAction2(String name, int primaryScreen, int secondaryScreen, int titleRes, int subtitleRes, int maxRetries, CheckListManager flow)
	{
		super(name, primaryScreen, secondaryScreen, titleRes, subtitleRes, maxRetries, flow);
	}

	@Override
	protected boolean checkCondition(boolean isLast, boolean checkOnly)
	{
		return !AccessibilityAction.serviceRequired || MyAccessibilityService.isEnabled();
	}

	@Override
	protected void execute(Activity activity, boolean isLast)
	{
		Utils.startActivitySafe(activity, ForegroundState.getAccessibilityIntent(true));
	}
}
