package com.cyvifen.android.apps.reporting.database;

import androidx.room.i_2;

import java.util.HashMap;
import java.util.HashSet;

public final class ReportingDatabase_Impl extends ReportingDatabase {
  private volatile DailySummaryDao _dailySummaryDao;

  private volatile ReportEventDao _reportEventDao;

  @Override
  protected androidx.room.e_2 f() {
    final HashMap _shadowTablesMap = new HashMap(0);
    final HashMap _viewTables = new HashMap(0);
    // These table names must match the tables created in the open callback below.
    return new androidx.room.e_2(this, _shadowTablesMap, _viewTables, "DAILY_USAGE","EVENTS");
  }

  @Override
  protected q0.c_2 g(androidx.room.a_2 configuration) {
    final i_2 _openCallback = new i_2(configuration, new i_2.a_2(1) {
      @Override
      public void a(q0.b_2 db) {
        // day holds the 'YYYY-MM-DD' text produced by SQLite date(), so it keys one row per day
        // and also sorts in calendar order.
        db.F("CREATE TABLE IF NOT EXISTS `DAILY_USAGE` (`day` TEXT NOT NULL, `duration` INTEGER NOT NULL, PRIMARY KEY(`day`))");
        // AUTOINCREMENT on id lets an insert pass 0 and receive a new key; package_name is NOT
        // NULL, title may be NULL.
        db.F("CREATE TABLE IF NOT EXISTS `EVENTS` (`package_name` TEXT NOT NULL, `title` TEXT, `start_time` INTEGER NOT NULL, `duration` INTEGER NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)");
        db.F("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // This hash string is the same as the first string passed after the callback; both must
        // change together with the schema.
        db.F("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '1a22c80803d3031a128af2bbd32ae065')");
      }

      @Override
      public void b(q0.b_2 db) {
        // Drops both tables, losing all stored events and totals.
        db.F("DROP TABLE IF EXISTS `DAILY_USAGE`");
        db.F("DROP TABLE IF EXISTS `EVENTS`");
      }

      @Override
      protected void c(q0.b_2 db) {
        if (ReportingDatabase_Impl.this.h != null && ReportingDatabase_Impl.this.h.size() > 0) {
          android.support.v4.media.a_2.a(ReportingDatabase_Impl.this.h.get(0));
          throw null;
        }
      }

      @Override
      public void d(q0.b_2 db) {
        ReportingDatabase_Impl.this.a = db;
        ReportingDatabase_Impl.this.n(db);
        if (ReportingDatabase_Impl.this.h != null && ReportingDatabase_Impl.this.h.size() > 0) {
          android.support.v4.media.a_2.a(ReportingDatabase_Impl.this.h.get(0));
          throw null;
        }
      }

      @Override
      public void e(q0.b_2 db) {
      }

      @Override
      public void f(q0.b_2 db) {
        p0.b_2.a(db);
      }

      @Override
      protected void g(q0.b_2 db) {
        // The expected columns mirror the CREATE TABLE statements above. If an existing table
        // differs, opening fails with IllegalStateException listing what was expected and found,
        // so change both places together.
        final HashMap<String, p0.c_2.a_2> _columnsDailySummary = new HashMap<String, p0.c_2.a_2>(2);
        _columnsDailySummary.put("day", new p0.c_2.a_2("day", "TEXT", true, 1));
        _columnsDailySummary.put("duration", new p0.c_2.a_2("duration", "INTEGER", true, 0));
        final HashSet _foreignKeysDailySummary = new HashSet(0);
        final HashSet _indicesDailySummary = new HashSet(0);
        final p0.c_2 _infoDailySummary = new p0.c_2("DAILY_USAGE", _columnsDailySummary, _foreignKeysDailySummary, _indicesDailySummary);
        final p0.c_2 _existingDailySummary = p0.c_2.a(db, "DAILY_USAGE");
        if (! _infoDailySummary.equals(_existingDailySummary)) {
          throw new IllegalStateException("Migration didn't properly handle DAILY_USAGE(com.cyvifen.android.apps.reporting.database.DailySummary).\n"
                  + " Expected:\n" + _infoDailySummary + "\n"
                  + " Found:\n" + _existingDailySummary);
        }
        final HashMap<String, p0.c_2.a_2> _columnsEvents = new HashMap<String, p0.c_2.a_2>(5);
        _columnsEvents.put("package_name", new p0.c_2.a_2("package_name", "TEXT", true, 0));
        _columnsEvents.put("title", new p0.c_2.a_2("title", "TEXT", false, 0));
        _columnsEvents.put("start_time", new p0.c_2.a_2("start_time", "INTEGER", true, 0));
        _columnsEvents.put("duration", new p0.c_2.a_2("duration", "INTEGER", true, 0));
        _columnsEvents.put("id", new p0.c_2.a_2("id", "INTEGER", true, 1));
        final HashSet _foreignKeysEvents = new HashSet(0);
        final HashSet _indicesEvents = new HashSet(0);
        final p0.c_2 _infoEvents = new p0.c_2("EVENTS", _columnsEvents, _foreignKeysEvents, _indicesEvents);
        final p0.c_2 _existingEvents = p0.c_2.a(db, "EVENTS");
        if (! _infoEvents.equals(_existingEvents)) {
          throw new IllegalStateException("Migration didn't properly handle EVENTS(com.cyvifen.android.apps.reporting.database.ReportEvent).\n"
                  + " Expected:\n" + _infoEvents + "\n"
                  + " Found:\n" + _existingEvents);
        }
      }
    }, "1a22c80803d3031a128af2bbd32ae065", "37b7cbdd1dc5fb24e8393a2b78c1f3a9");
    final q0.c_2.b_2 _sqliteConfig = q0.c_2.b_2.a(configuration.b).c(configuration.c).b(_openCallback).a();
    final q0.c_2 _helper = configuration.a.a(_sqliteConfig);
    return _helper;
  }

  /**
   * Checks without the lock first, then again under it, so at most one DAO is built when threads
   * race. The volatile field makes the built object visible to them.
   */
  @Override
  public DailySummaryDao getDailySummaryDao() {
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
