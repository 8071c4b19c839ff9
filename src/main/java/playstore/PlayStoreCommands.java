package playstore;

import com.cyvifen.android.custom_rom.manufacturers.samsung.SendCommands;

/**
 * Results of the store commands (checkForUpdates, getPackageInstallDetailsFromPlayApi,
 * getPackageInstallUrlFromPlayApi, installShortcut) that SendCommands receives. By default each
 * result completes the CommandResult registered under its INTENT_ID.
 */
public class PlayStoreCommands {

    public interface ResultListener {
        void onResult(long intentId, Object returnValue, String exceptionText);
    }

    public static ResultListener resultListener = new ResultListener() {
        @Override
        public void onResult(long intentId, Object returnValue, String exceptionText) {
            SendCommands.IntentRegistry.getInstance().addResult(intentId, returnValue, exceptionText);
        }
    };
}
