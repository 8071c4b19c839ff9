package app.checklist;

import app.installation.InstallAction;

/**
 * Single abstract method, so a lambda can implement it.
 */
public interface ActionListener {
    void onAction(InstallAction installAction);
}
