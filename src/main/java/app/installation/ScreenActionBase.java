package app.installation;

import android.app.Activity;

import app.checklist.CheckListManager;

import automation.ScreenAction;

/**
 * A step granted on a system screen that the automation can also click through: screenActions are
 * its clicks there. By hand, execute shows the instructions and opens the screen; the automation
 * only opens it (startAction(Activity)).
 */
public abstract class ScreenActionBase extends InstallAction
{
	public ScreenAction[] screenActions;

	public ScreenActionBase(String name, int primaryScreen, int secondaryScreen, int titleRes, int subtitleRes, int maxRetries, CheckListManager flow)
	{
		super(name, primaryScreen, secondaryScreen, titleRes, subtitleRes, maxRetries, flow);
	}

	protected void setScreenActions(ScreenAction[] screenActions)
	{
		this.screenActions = screenActions;
	}

	/**
	 * Opens the system screen for the automation, over the given (background) activity.
	 */
	public void startAction(Activity activity)
	{
		openSettings(activity);
	}

	/**
	 * Once the retries ran out (isLast), a step that may be skipped is left behind.
	 */
	@Override
	protected void execute(Activity activity, boolean isLast)
	{
		if (isLast && canSkip(true))
		{
			setCompleted(true);
			flow.showNext();
			return;
		}
		showInstructions(activity, isLast);
	}

	protected void showInstructions(Activity activity, boolean isLast)
	{
		openSettings(activity);
	}

	protected boolean canSkip(boolean isLast)
	{
		return false;
	}

	protected abstract void openSettings(Activity activity);
}
