package app.installation;

import android.app.Activity;

import com.cyvifen.android.installation_flow.InstallationFlow;
import com.cyvifen.android.netsvpn.R;
import com.cyvifen.android.utils.Utils;

import app.checklist.ActionListener;
import app.checklist.CheckListManager;

import logging.Log2;

/**
 * One step of the install checklist, with a primary (preview) screen and a secondary screen,
 * identified by screen numbers.
 */
public abstract class InstallAction
{
	public String name;
	public int primaryScreen;
	public int secondaryScreen;
	public int attempts = 0 ;
	public String message = "";
	public ActionListener callback = null;
	private ActionListener pendingCallback = null;

	public final int titleRes;
	public final int subtitleRes;

	protected CheckListManager flow;
	protected InstallationFlow installationFlow;

	final int maxRetries;
	protected int failures = 0;

	private boolean completed = false;
	protected boolean checkPassed = false;

	protected InstallAction(String name, int primaryScreen, int secondaryScreen, int maxRetries, CheckListManager flow)
	{
		// Title and subtitle default to -5 when not given.
		this(name, primaryScreen, secondaryScreen, -5, -5, maxRetries, flow);
	}

	public InstallAction(String name, int primaryScreen, int secondaryScreen, int titleRes, int subtitleRes, int maxRetries, CheckListManager flow)
	{
		this.name = name;
		this.primaryScreen = primaryScreen;
		this.secondaryScreen = secondaryScreen;
		this.titleRes = titleRes;
		this.subtitleRes = subtitleRes;
		this.maxRetries = maxRetries;

		setFlow(flow);
	}

	protected abstract boolean checkCondition (boolean isLast, boolean checkOnly);

	private void setFlow(CheckListManager flow)
	{
		this.flow = flow;
		if (flow == null)
			return;
		this.installationFlow = flow.getFlow();
	}

	protected abstract void execute(Activity activity, boolean isLast);

	/**
	 * Marks the action completed unless it is the final "FINISH" action.
	 */
	void markCompletion()
	{
		try
		{
			// "FINISH" is always set not completed. Every other name is set completed.
			setCompleted(!name.equals("FINISH"));
		}
		catch (Throwable ignored) {}
	}

	public void showCurrentAction()
	{
		Utils.writeLog("Action", "Show - CurrentAction " + (flow.currentAction == null ? "null" : flow.currentAction.name), 0);
		try
		{
			Log2.log("Action", "install: on action " + flow.currentAction.name +
					"(showed " + flow.currentAction.failures + " times) showing screen " + flow.lastStep);
			
			// Reaching the secondary screen counts the action as completed.
			if (flow.lastStep == secondaryScreen)
			{
				flow.currentAction.markCompletion();
			}

			// Only screens numbered in tens are logged, e.g. 30 but not 34.
			if (flow.lastStep % 10 == 0) 
				InstallationFlow.logFirebaseEvent(flow.currentAction.buildScreenKey(true, true, flow.lastStep));
			installationFlow.goToScreen();
		}
		catch (Throwable e)
		{
			Utils.logException(e, "Action", "Show - CurrentAction " + (flow.currentAction == null ? "null" : flow.currentAction.name), 0);
		}
	}

	public void startAction()
	{
		Utils.writeLog("Action", "Start - CurrentAction: " + (flow.currentAction == null ? "null" : flow.currentAction.name) + ", CurrentScreen: " + flow.lastStep, 0);
		try
		{
			setCompleted(checkPassed = checkSuccess(true, false));

			if (isCompleted())
				flow.showNext();
			else
			{
				// Already on one of this action's screens moves to the secondary one. Otherwise
				// primary, unless it is -1. E.g. (30,34): 30 goes to 34, anything else to 30.
				if (matchesScreen(flow.lastStep))
					flow.lastStep = secondaryScreen;
				else if (primaryScreen != -1)
					flow.lastStep = primaryScreen;
				else
					flow.lastStep = secondaryScreen;
				showCurrentAction();
			}
		}
		catch (Throwable e)
		{
			Utils.logException(e, "Action", "Start - CurrentAction " + (flow.currentAction == null ? "null" : flow.currentAction.name) +
					"-got exception: " + e, 0);
		}
		finally
		{
			// Counts every start, passed or not. checkSuccess compares this count against
			// maxRetries.
			failures++;
		}
	}

	@Override
    public boolean equals(Object other)
    {
        if (this == other)
            return true;
		if (!(other instanceof InstallAction))
			return false;
		InstallAction otherAction = (InstallAction) other;
        return (primaryScreen == otherAction.primaryScreen) &&
	        (secondaryScreen == otherAction.secondaryScreen) && name.equals(otherAction.name);
    }

	public boolean checkAndRecord(boolean isLast, boolean checkOnly)
	{
		checkPassed = checkSuccess(isLast, checkOnly);
		// Only a failed check clears completion. A pass leaves the current state unchanged.
		if (!checkPassed)
		{
			setCompleted(false);
		}

		return checkPassed;
	}

	public void refresh(boolean isLast, boolean checkOnly) {
		// Unlike checkAndRecord, this sets completion both ways.
		setCompleted(checkSuccess(isLast, checkOnly));
	}


	/**
	 * Also records if success is new
	 */
	public final boolean checkSuccess(boolean isLast, boolean checkOnly)
	{
		boolean success = false;
		try
		{
			// True only once failures exceeds a positive maxRetries, e.g. with 6 from the 7th
			// start on. A value of 0 or less never triggers it.
			boolean shouldExecute = maxRetries > 0 && failures > maxRetries;
			success = checkCondition(shouldExecute, checkOnly);
			if (success)
				recordScreenShown(false, isLast, !shouldExecute);
		}
		catch (Throwable e)
		{
			// An exception counts as a failed check.
			Log2.log("Action", "CheckSucces - " + name + " (" +
					(isLast ? "manually" : "automatically") + ") - got error: " + e);
		}

		return success;
	}

	public void handleResult(Activity activity, int result)
	{
		// A negative result skips straight to the next action.
		if (result < 0)
			flow.showNext();
		else
		{
			String actionName = name;
			// The primary screen shows the preview and is tracked with a "PRE_" prefix. Any other
			// result runs the action.
			if (isPrimaryScreen(result))
			{
				showScreen(activity, null);
				actionName = "PRE_" + actionName;
			}
			else
			{
				performAction(activity, false);
			}
			installationFlow.trackScreen(actionName, "Manual");
		}
	}

	protected void showContinueButton()
	{
		installationFlow.installView.setContent(titleRes, subtitleRes, R.string.button_continue);
	}


	public CheckListManager getFlow()
	{
		return flow;
	}

	public boolean isCompleted()
	{
		return completed;
	}

	/**
	 * @return is this action's screen
	 */
	public boolean matchesScreen(int action)
	{
		return primaryScreen == action || secondaryScreen == action;
	}

	/**
	 * @param action - action index
	 * @return is this action's preview screen
	 */
	public boolean isPrimaryScreen(int action)
	{
		return action == primaryScreen;
	}


	public String buildScreenKey(boolean isLast, boolean checkSuccess, int actionIndex)
	{
		// The index is zero-padded to three digits, e.g. 34, manual, success, "ACCESSIBILITY"
		// gives "034ms_ACCESSIBILITY".
		return String.format("%03d", actionIndex) + (isLast ? "m" : "a") + (checkSuccess ? "s" : "f") + "_" + name;
	}

	public final void performAction(Activity activity, boolean isLast)
	{
		execute(activity, isLast);
	}

	public void showScreen(Activity activity, Runnable doWhenFinish)
	{
		InstallationFlow.pendingScreen = this;
		if (InstallationFlow.newUiEnabled)
			installationFlow.loadPreScreen(this, doWhenFinish);
		else
		{
			try {
				if (callback != null)
					callback.onAction(this);
				else
					showContinueButton();
			}
			catch (Exception ignored) {}
		}
	}

	/**
	 * Record the screen logs to firebase, once per action name.
	 */
	public void recordScreenShown(boolean checkOnly, boolean isLast, boolean checkSuccess)
	{
		// Logs at most once per action name across all actions, always under the secondary screen
		// number. checkOnly suppresses it.
		if (!checkOnly && !CheckListManager.getSentFirebaseLogs().contains(name))
		{
			CheckListManager.recordFirebaseLog(name);
			InstallationFlow.logFirebaseEvent(buildScreenKey(isLast, checkSuccess, secondaryScreen));
		}
	}

	/**
	 * Mark the action as done (either found or executed).
	 */
	public void setCompleted(boolean completed)
	{
		this.completed = completed;
	}

	@Override
	public String toString()
	{
		return "Action {" + name + "(" + primaryScreen + "," + secondaryScreen + ")" + "}";
	}

	protected void setPendingListener(ActionListener callback)
	{
		pendingCallback = callback;
	}

	public void notifyListener()
	{
		if (pendingCallback != null)
			pendingCallback.onAction(this);
	}

	public void setListener(ActionListener callback)
	{
		this.callback = callback;
	}

	public final void setInstallationFlow(InstallationFlow flow)
	{
		// Replaced only when the new flow is not equal to the current one.
		if (!installationFlow.equals(flow)) installationFlow = flow;
	}
}
