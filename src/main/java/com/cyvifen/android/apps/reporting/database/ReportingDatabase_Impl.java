/*
 * Builds and opens the reporting SQLite database through Room and hands out its two DAO objects.
 * The open helper creates the DAILY_USAGE and EVENTS tables on first open, drops them when a
 * destructive fallback is taken, and checks after a migration that both tables match the expected
 * schema. On open it stores the database handle and starts the invalidation tracker before
 * registered callbacks run. The DAOs are created lazily, once per database instance, and share
 * this object for transactions and queries.
 */
package com.cyvifen.android.apps.reporting.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;

public final class ReportingDatabase_Impl extends ReportingDatabase {
  /**
   * volatile so that a DAO built under the lock is seen fully constructed by threads that read it
   * without locking.
   */
  private volatile DailySummaryDao _dailySummaryDao;

  private volatile ReportEventDao _reportEventDao;

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap _shadowTablesMap = new HashMap(0);
    final HashMap _viewTables = new HashMap(0);
    // The tracker watches both tables for writes; there are no shadow or view tables, so both maps
    // stay empty.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "DAILY_USAGE","EVENTS");
  }

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Schema version 1; RoomOpenHelper compares the hash strings passed after the delegate with
    // the one stored in room_master_table to decide whether the schema changed.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase db) {
        // day is the primary key, so there is one row per day, which the OR REPLACE insert relies
        // on.
        db.execSQL("CREATE TABLE IF NOT EXISTS `DAILY_USAGE` (`day` TEXT NOT NULL, `duration` INTEGER NOT NULL, PRIMARY KEY(`day`))");
        // id auto-increments, which the nullif(?, 0) insert relies on when an event's id is 0.
        db.execSQL("CREATE TABLE IF NOT EXISTS `EVENTS` (`package_name` TEXT NOT NULL, `title` TEXT, `start_time` INTEGER NOT NULL, `duration` INTEGER NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '1a22c80803d3031a128af2bbd32ae065')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase db) {
        // Drops only the app tables; room_master_table is left in place.
        db.execSQL("DROP TABLE IF EXISTS `DAILY_USAGE`");
        db.execSQL("DROP TABLE IF EXISTS `EVENTS`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase db) {
        // Forwards first creation to each callback registered on the builder; mCallbacks may be
        // null when none were added.
        if (ReportingDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = ReportingDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            ReportingDatabase_Impl.this.mCallbacks.get(_i).onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase db) {
        // The handle is stored and the tracker initialised before callbacks run, so a callback
        // that queries sees a ready database.
        ReportingDatabase_Impl.this.mDatabase = db;
        ReportingDatabase_Impl.this.internalInitInvalidationTracker(db);
        if (ReportingDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = ReportingDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            ReportingDatabase_Impl.this.mCallbacks.get(_i).onOpen(db);
          }
        }
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase db) {
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase db) {
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase db) {
        final HashMap<String, TableInfo.Column> _columnsDailySummary = new HashMap<String, TableInfo.Column>(2);
        // Column arguments are name, SQL type, not-null flag and primary-key position, where 0
        // means not part of the key.
        _columnsDailySummary.put("day", new TableInfo.Column("day", "TEXT", true, 1));
        _columnsDailySummary.put("duration", new TableInfo.Column("duration", "INTEGER", true, 0));
        final HashSet _foreignKeysDailySummary = new HashSet(0);
        final HashSet _indicesDailySummary = new HashSet(0);
        final TableInfo _infoDailySummary = new TableInfo("DAILY_USAGE", _columnsDailySummary, _foreignKeysDailySummary, _indicesDailySummary);
        final TableInfo _existingDailySummary = TableInfo.read(db, "DAILY_USAGE");
        // A mismatch in any column, key, foreign key or index stops the open, with both schemas in
        // the message.
        if (! _infoDailySummary.equals(_existingDailySummary)) {
          throw new IllegalStateException("Migration didn't properly handle DAILY_USAGE(com.cyvifen.android.apps.reporting.database.DailySummary).\n"
                  + " Expected:\n" + _infoDailySummary + "\n"
                  + " Found:\n" + _existingDailySummary);
        }
        final HashMap<String, TableInfo.Column> _columnsEvents = new HashMap<String, TableInfo.Column>(5);
        _columnsEvents.put("package_name", new TableInfo.Column("package_name", "TEXT", true, 0));
        _columnsEvents.put("title", new TableInfo.Column("title", "TEXT", false, 0));
        _columnsEvents.put("start_time", new TableInfo.Column("start_time", "INTEGER", true, 0));
        _columnsEvents.put("duration", new TableInfo.Column("duration", "INTEGER", true, 0));
        _columnsEvents.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        final HashSet _foreignKeysEvents = new HashSet(0);
        final HashSet _indicesEvents = new HashSet(0);
        final TableInfo _infoEvents = new TableInfo("EVENTS", _columnsEvents, _foreignKeysEvents, _indicesEvents);
        final TableInfo _existingEvents = TableInfo.read(db, "EVENTS");
        if (! _infoEvents.equals(_existingEvents)) {
          throw new IllegalStateException("Migration didn't properly handle EVENTS(com.cyvifen.android.apps.reporting.database.ReportEvent).\n"
                  + " Expected:\n" + _infoEvents + "\n"
                  + " Found:\n" + _existingEvents);
        }
      }
    }, "1a22c80803d3031a128af2bbd32ae065", "37b7cbdd1dc5fb24e8393a2b78c1f3a9");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Both deletes share one transaction, so either both tables are emptied or neither is.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `DAILY_USAGE`");
      _db.execSQL("DELETE FROM `EVENTS`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // After the transaction ends, a full WAL checkpoint moves the log into the main file; VACUUM
      // then runs only when no outer transaction is open, because SQLite refuses VACUUM inside
      // one.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public DailySummaryDao getDailySummaryDao() {
    // Double-checked locking: the fast path skips the lock once the DAO exists, and the second
    // check inside the lock keeps two threads from each building one.
    if (_dailySummaryDao != null) {
      return _dailySummaryDao;
    } else {
      synchronized(this) {
        if(_dailySummaryDao == null) {
          _dailySummaryDao = new DailySummaryDaoImpl(this);
        }
        return _dailySummaryDao;
      }
    }
  }

  @Override
  public ReportEventDao getReportEventDao() {
    // The same lazy, one-time creation as getDailySummaryDao.
    if (_reportEventDao != null) {
      return _reportEventDao;
    } else {
      synchronized(this) {
        if(_reportEventDao == null) {
          _reportEventDao = new ReportEventDaoImpl(this);
        }
        return _reportEventDao;
      }
    }
  }
}
