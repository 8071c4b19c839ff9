/*
 * Runs all SQL for the EVENTS table on a Room database, where each row is one usage event keyed by
 * an auto-assigned id. Most reads turn the bound epoch-seconds argument into a local calendar date
 * with date(?, 'unixepoch', 'localtime') and keep rows whose start_time maps to the same date,
 * then aggregate them or copy each row into a ReportEvent row type. Reads borrow a pooled
 * RoomSQLiteQuery and release it with the cursor in finally. The two writes reuse objects built in
 * the constructor and run inside their own transactions.
 */
package com.cyvifen.android.apps.reporting.database;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

public final class ReportEventDaoImpl implements ReportEventDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<ReportEvent> __insertionAdapterOfReportEvent;

  private final SharedSQLiteStatement __preparedStmtOfDeleteBefore;

  public ReportEventDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfReportEvent = new EntityInsertionAdapter<ReportEvent>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, which lets the AUTOINCREMENT key pick the next
        // id; OR ABORT makes a constraint failure, such as a null package_name against NOT NULL,
        // cancel this insert and throw.
        return "INSERT OR ABORT INTO `EVENTS`(`package_name`,`title`,`start_time`,`duration`,`id`) VALUES (?,?,?,?,nullif(?, 0))";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ReportEvent value) {
        // bindString rejects null, so null strings are bound as SQL NULL explicitly.
        if (value.getPackageName() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getPackageName());
        }
        if (value.title == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.title);
        }
        stmt.bindLong(3, value.getStartTime());
        stmt.bindLong(4, value.getDuration());
        // Bound as the fifth parameter, the one wrapped in nullif.
        stmt.bindLong(5, value.id);
      }
    };
    this.__preparedStmtOfDeleteBefore = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Removes every event whose local day is on or before timeSeconds's day, not only that single
        // day.
        return "DELETE from EVENTS where date(start_time, 'unixepoch', 'localtime') <= date(?, 'unixepoch', 'localtime')";
      }
    };
  }

  @Override
  public void insert(ReportEvent event) {
    this.__db.assertNotSuspendingTransaction();
    // Even a single-row insert is wrapped in a transaction; it commits only after
    // setTransactionSuccessful, and if the adapter throws, endTransaction rolls it back.
    this.__db.beginTransaction();
    try {
      this.__insertionAdapterOfReportEvent.insert(event);
      this.__db.setTransactionSuccessful();
    } finally {
      this.__db.endTransaction();
    }
  }

  @Override
  public DailySummary getDailySummary(long timeSeconds) {
    // SQLite lets the WHERE clause use the day alias because EVENTS has no day column. Grouping by
    // that single day yields one row when the day has events and none otherwise. Example: events
    // of 600 and 300 seconds on the bound day give a summary with duration 900.
    final String _sql = "SELECT date(start_time, 'unixepoch', 'localtime') as day, sum(duration) as duration from EVENTS where day = date(?, 'unixepoch', 'localtime') group by day";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, timeSeconds);
    this.__db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(this.__db, _statement, false);
    try {
      final int _cursorIndexOfDay = CursorUtil.getColumnIndexOrThrow(_cursor, "day");
      final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
      final DailySummary _result;
      // No row means the day has no events, and null is returned rather than a zero total.
      if(_cursor.moveToFirst()) {
        _result = new DailySummary();
        _result.day = _cursor.getString(_cursorIndexOfDay);
        _result.duration = _cursor.getLong(_cursorIndexOfDuration);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public long getLastEventTimeOfDay(long timeSeconds) {
    // An aggregate without GROUP BY always returns one row, so an empty day reaches getLong on a
    // NULL value rather than the else branch.
    final String _sql = "SELECT max(start_time) from EVENTS where date(start_time, 'unixepoch', 'localtime') = date(?, 'unixepoch', 'localtime') ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, timeSeconds);
    this.__db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(this.__db, _statement, false);
    try {
      final long _result;
      if(_cursor.moveToFirst()) {
        _result = _cursor.getLong(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public ReportEvent.PackageLastStart[] getLastStartsByPackage(long timeSeconds, int max) {
    // GROUP BY package_name with max(start_time) gives one row per package, and SQLite fills the
    // bare duration column from the row holding that maximum. Each entry therefore pairs a
    // package's latest start that day with that event's own duration. Packages are then ordered
    // newest first and cut to max rows.
    final String _sql = "SELECT package_name, max(start_time) as start_time, duration from EVENTS where date(start_time, 'unixepoch', 'localtime') = date(?, 'unixepoch', 'localtime') GROUP by package_name ORDER by start_time DESC limit ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, timeSeconds);
    _argIndex = 2;
    // Bound as the LIMIT value; SQLite treats a negative limit as no limit.
    _statement.bindLong(_argIndex, max);
    this.__db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(this.__db, _statement, false);
    try {
      final int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "package_name");
      final int _cursorIndexOfStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "start_time");
      final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
      // The array is sized from the cursor's row count and filled in row order, so the query's
      // ordering is kept.
      final ReportEvent.PackageLastStart[] _result = new ReportEvent.PackageLastStart[_cursor.getCount()];
      int _index = 0;
      while(_cursor.moveToNext()) {
        final ReportEvent.PackageLastStart _item;
        _item = new ReportEvent.PackageLastStart();
        _item.packageName = _cursor.getString(_cursorIndexOfPackageName);
        _item.startTime = _cursor.getLong(_cursorIndexOfStartTime);
        _item.duration = _cursor.getLong(_cursorIndexOfDuration);
        _result[_index] = _item;
        _index ++;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public long getEarliestEventTime() {
    // There is no date filter here: min(start_time) covers every stored event, and the extra
    // duration column is not read.
    final String _sql = "SELECT min(start_time) as start_time, duration from EVENTS";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    this.__db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(this.__db, _statement, false);
    try {
      final long _result;
      // Column 0 holds the minimum; an aggregate without GROUP BY returns one row even on an empty
      // table.
      if(_cursor.moveToFirst()) {
        _result = _cursor.getLong(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public ReportEvent.DurationPkgHour[] getDurationByPackageHour(long timeSeconds) {
    // strftime('%H', ...) gives the local hour as two-digit text, so descending text order is also
    // descending hour order. Example: one package used 600 seconds at 09:10 and 300 at 09:40 local
    // time, which yields one row with hour '09' and duration 900, placed after any hour '10' rows.
    // Within an hour, larger totals come first and ties fall back to package name.
    final String _sql = "SELECT package_name, strftime('%H',datetime(start_time, 'unixepoch', 'localtime')) as hour, sum(duration) as duration from EVENTS where date(start_time, 'unixepoch', 'localtime') = date(?, 'unixepoch', 'localtime') group by package_name,hour order by hour desc,duration desc, package_name asc ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, timeSeconds);
    this.__db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(this.__db, _statement, false);
    try {
      final int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "package_name");
      final int _cursorIndexOfHour = CursorUtil.getColumnIndexOrThrow(_cursor, "hour");
      final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
      final ReportEvent.DurationPkgHour[] _result = new ReportEvent.DurationPkgHour[_cursor.getCount()];
      int _index = 0;
      while(_cursor.moveToNext()) {
        final ReportEvent.DurationPkgHour _item;
        _item = new ReportEvent.DurationPkgHour();
        // Only packageName, hour and duration are set; title stays null, which toString skips.
        _item.packageName = _cursor.getString(_cursorIndexOfPackageName);
        _item.hour = _cursor.getString(_cursorIndexOfHour);
        _item.duration = _cursor.getLong(_cursorIndexOfDuration);
        _result[_index] = _item;
        _index ++;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void deleteBefore(long timeSeconds) {
    this.__db.assertNotSuspendingTransaction();
    // The shared statement is compiled once and handed out by acquire; releasing it in finally
    // returns it even if the delete throws.
    final SupportSQLiteStatement _stmt = this.__preparedStmtOfDeleteBefore.acquire();
    _stmt.bindLong(1, timeSeconds);
    this.__db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      this.__db.setTransactionSuccessful();
    } finally {
      this.__db.endTransaction();
      this.__preparedStmtOfDeleteBefore.release(_stmt);
    }
  }

  @Override
  public long getFirstEventTimeOfDay(long timeSeconds) {
    // The same single-row aggregate as getLastEventTimeOfDay, with min instead of max.
    final String _sql = "SELECT min(start_time) from EVENTS where date(start_time, 'unixepoch', 'localtime') = date(?, 'unixepoch', 'localtime') ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, timeSeconds);
    this.__db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(this.__db, _statement, false);
    try {
      final long _result;
      if(_cursor.moveToFirst()) {
        _result = _cursor.getLong(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public ReportEvent.DurationPkg[] getTopPackageDurations(long timeSeconds, int topCount) {
    // Sums durations per package for the day and keeps the topCount largest totals, largest first;
    // packages with equal totals have no set order.
    final String _sql = "SELECT package_name, sum(duration) as duration from EVENTS where date(start_time, 'unixepoch', 'localtime') = date(?, 'unixepoch', 'localtime') group by package_name ORDER by duration DESC limit ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, timeSeconds);
    _argIndex = 2;
    _statement.bindLong(_argIndex, topCount);
    this.__db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(this.__db, _statement, false);
    try {
      final int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "package_name");
      final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
      final ReportEvent.DurationPkg[] _result = new ReportEvent.DurationPkg[_cursor.getCount()];
      int _index = 0;
      while(_cursor.moveToNext()) {
        final ReportEvent.DurationPkg _item;
        _item = new ReportEvent.DurationPkg();
        _item.packageName = _cursor.getString(_cursorIndexOfPackageName);
        _item.duration = _cursor.getLong(_cursorIndexOfDuration);
        _result[_index] = _item;
        _index ++;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public ReportEvent.DurationPkgHour[] getDurationByTitleHour(long timeSeconds) {
    // title <> '' drops empty titles, and rows with a NULL title drop out too, since comparing
    // NULL yields NULL rather than true. Rows group by title and hour, so one title used across
    // several packages forms a single row.
    final String _sql = "SELECT title, strftime('%H',datetime(start_time, 'unixepoch', 'localtime')) as hour, sum(duration) as duration from EVENTS where title <> '' AND date(start_time, 'unixepoch', 'localtime') = date(?, 'unixepoch', 'localtime') group by title,hour order by hour desc,duration desc, package_name asc ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, timeSeconds);
    this.__db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(this.__db, _statement, false);
    try {
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfHour = CursorUtil.getColumnIndexOrThrow(_cursor, "hour");
      final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
      final ReportEvent.DurationPkgHour[] _result = new ReportEvent.DurationPkgHour[_cursor.getCount()];
      int _index = 0;
      while(_cursor.moveToNext()) {
        final ReportEvent.DurationPkgHour _item;
        _item = new ReportEvent.DurationPkgHour();
        // Fills title instead of packageName, so the same row type prints the title and omits the
        // package.
        _item.title = _cursor.getString(_cursorIndexOfTitle);
        _item.hour = _cursor.getString(_cursorIndexOfHour);
        _item.duration = _cursor.getLong(_cursorIndexOfDuration);
        _result[_index] = _item;
        _index ++;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int hasEventsOnDay(long timeSeconds) {
    // EXISTS yields exactly 0 or 1, which the caller compares with 1.
    final String _sql = "SELECT EXISTS(SELECT 1 FROM EVENTS where date(start_time, 'unixepoch', 'localtime') = date(?, 'unixepoch', 'localtime'))";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, timeSeconds);
    this.__db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(this.__db, _statement, false);
    try {
      final int _result;
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
