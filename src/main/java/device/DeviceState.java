package device;

import com.cyvifen.android.netsvpn.SharedPreferencesManager;

/** The device state the server gives (DEVICE_STATE), kept in the preference DeviceState. */
public class DeviceState {

    private static int state = -1;

    public static synchronized void setState(int newState, boolean save) {
        state = newState;
        if (save) {
            SharedPreferencesManager.getInstance().putInt("DeviceState", newState);
        }
    }

    public static synchronized int getState() {
        if (state == -1) {
            state = SharedPreferencesManager.getInt("DeviceState", 0);
        }
        return state;
    }
}
