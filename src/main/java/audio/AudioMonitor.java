package audio;

import android.content.Context;
import android.media.AudioManager;

import com.cyvifen.android.netsvpn.CyviFenApplication;

import logging.Logger;

/**
 * Keeps whether the screen is on and whether some app is playing audio.
 */
public abstract class AudioMonitor {

    public static volatile boolean screenOn = true;
    public static volatile boolean audioPlaying = false;

    public static void checkIfAudioPlaying(String caller) {
        try {
            AudioManager audioManager = (AudioManager) CyviFenApplication.instance.getSystemService(Context.AUDIO_SERVICE);
            boolean playing = audioManager != null && audioManager.isMusicActive();
            if (playing != audioPlaying) {
                Logger.debug("AudioMonitor", caller + ": audio " + (playing ? "started" : "stopped"));
            }
            audioPlaying = playing;
        } catch (Throwable t) {
            Logger.debug("AudioMonitor", caller + ": audio check got error: " + t);
        }
    }
}
