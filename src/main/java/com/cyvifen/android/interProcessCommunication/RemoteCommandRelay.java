package com.cyvifen.android.interProcessCommunication;

import android.content.Intent;

import com.cyvifen.android.netsvpn.CyviFenApplication;

import java.util.ArrayList;

import logging.Log2;

/**
 * While another CyviFen install is the one running, plugin commands are handed to it instead of
 * being sent from here: the plugin answers the app that activated it.
 */
public class RemoteCommandRelay {

    public static final String ACTION_RELAY_COMMANDS = "com.cyvifen.android.ACTION_RELAY_COMMANDS";

    public static boolean shouldRelay() {
        try {
            return CyviFenApplication.isOtherCyviFenRunning();
        } catch (Throwable th) {
            return false;
        }
    }

    public static void relayCommands(ArrayList commands, String targetPackageName) {
        try {
            final Intent intent = new Intent(ACTION_RELAY_COMMANDS)
                    .putExtra("COMMANDS", commands)
                    .putExtra("TARGET_PACKAGE", targetPackageName);
            CyviFenApplication.instance.sendBroadcast(intent);
        } catch (Throwable th) {
            Log2.error("RemoteCommandRelay", "relayCommands " + th);
        }
    }
}
