/*
 * Handles a broadcast by exiting when another install is present, then resetting the blocker
 * popup. It also logs a note soon after boot, flags the screen as on and checks whether audio is
 * playing.
 */
package com.cyvifen.android.netsvpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.cyvifen.android.apps.BlockerPopupService;

import audio.AudioMonitor;

import logging.Log2;

public class VpnReceiver extends BroadcastReceiver {

    public VpnReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    	try {
            // Ends this process when another CyviFen install is present; nothing below runs.
            if (CyviFenApplication.otherCyviFenInstalled) {
                android.os.Process.killProcess(android.os.Process.myPid());
            }
            
            // Called with -1 and null on every broadcast that gets this far.
            BlockerPopupService.updatePopup(-1, null);
	
    		// Logs only within the first 3 minutes (180000 ms) of elapsed time since boot.
    		if (SystemClock.elapsedRealtime() < 180000)	Log2.info("VpnReceiver", "just booted");
    		
    		AudioMonitor.screenOn = true;
    		AudioMonitor.checkIfAudioPlaying("VpnReceiver");
            
            
    	}
    	catch (Exception e) {
    	}
    }

}
