package com.cyvifen.android.installation_flow;

import app.checklist.CheckListManager;
import app.installation.InstallAction;

public class StageNavigator {

  String sourceId;
  String targetId;
  boolean pending = false;
  CheckListManager flowState;

  public StageNavigator(CheckListManager flowState) {
    this.flowState = flowState;
  }

  public boolean isPending() {
    return pending;
  }

  /**
   * Stores the target, then immediately applies it.
   */
  void select(String sourceId, String targetId) {
    setTarget(sourceId, targetId);
    applySelection();
  }

  void setTarget(String sourceId, String targetId) {
    pending = true;
    this.sourceId = sourceId;
    this.targetId = targetId;
  }

  /**
   * An empty or unmatched targetId falls back to index 0. An empty actions list fails at get(0).
   * lastStep restarts at 0 for the chosen action.
   */
  public void applySelection() {
    pending = false;
    flowState.currentIndex = 0;
    if (!targetId.equals("")) {
      for (Object item : flowState.actions) {
        InstallAction action = (InstallAction) item;
        if (action.name.equals(targetId)) {
          flowState.currentIndex = flowState.actions.indexOf(action);
          if (flowState.currentIndex == -1) {
            flowState.currentIndex = 0;
          }
          break;
        }
      }
    }
    flowState.setCurrentAction((InstallAction) flowState.actions.get(flowState.currentIndex));
    flowState.lastStep = 0;
    flowState.currentAction.startAction();
  }

}
