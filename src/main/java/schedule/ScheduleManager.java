package schedule;

import com.cyvifen.android.apps.AppsUpdateTask;

/** Re-arms the scheduled work kept across restarts: the server's next app-list change time. */
public class ScheduleManager {

    public static void reload() {
        AppsUpdateTask.AutoChangeScheduler.scheduleIfDue();
    }
}
