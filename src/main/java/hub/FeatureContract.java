package hub;

import java.util.ArrayList;

/**
 * What the manager hub needs from a maker's features: the plugin package it manages and the
 * status commands the hub sends to that plugin.
 */
public interface FeatureContract {

    String getManagerPackage();

    /**
     * Commands in the form SendCommands.addCommandToList builds. None by default: features that
     * have no plugin have nothing to ask.
     */
    default ArrayList getStatusCommands() {
        return new ArrayList();
    }
}
