package com.cyvifen.android.filter_internal_media.database;

import android.text.format.DateUtils;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.cyvifen.android.apps.TimeUtil;
import com.cyvifen.android.netsvpn.CyviFenApplication;
import com.cyvifen.android.utils.ThreadPool;

import mediacache.HashCache;
import mediacache.PathCache;
import mediadao.MovieDao;
import mediadao.PathDao;

public abstract class AppMediaDatabase extends RoomDatabase {
    private static AppMediaDatabase instance;

    public abstract PathDao pathDao();

    public abstract MovieDao movieDao();

    public static void cleanOldRecords() {
        long now = TimeUtil.now();
        // Rows written more than a week before now leave both tables.
        getInstance().pathDao().deleteOlderThan(now, DateUtils.WEEK_IN_MILLIS);
        getInstance().movieDao().deleteOlderThan(now, DateUtils.WEEK_IN_MILLIS);
    }

    /**
     * Built lazily under the class lock, so threads reaching it first together share one instance.
     * Version changes without a migration drop all data, and queries may run on the main thread.
     */
    public static synchronized AppMediaDatabase getInstance() {
        if (instance == null) {
            instance = Room
                    .databaseBuilder(CyviFenApplication.getInstance().getApplicationContext(), AppMediaDatabase.class, "movies")
                    .fallbackToDestructiveMigration()
                    .allowMainThreadQueries()
                    .build();
        }
        return instance;
    }

    public static void runInBackground(Runnable action) {
        ThreadPool.getExecutor().execute(action);
    }

    /**
     * Writes out what the path and hash caches still hold.
     */
    public static void flushPendingWork() {
        PathCache.getInstance().flush();
        HashCache.getInstance().flush();
    }
}
