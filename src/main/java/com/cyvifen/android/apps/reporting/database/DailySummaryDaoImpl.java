/*
 * Runs the SQL for the DAILY_USAGE table on a Room database. One shared delete statement and one
 * insertion adapter are built once in the constructor and reused, while the read query borrows a
 * pooled statement on each call. Each write runs in its own transaction, and every statement or
 * cursor is released in finally so pooled objects go back even when SQLite throws. Day values are
 * YYYY-MM-DD text, so comparing them with date(...) as strings matches calendar order.
 */
package com.cyvifen.android.apps.reporting.database;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

public final class DailySummaryDaoImpl implements DailySummaryDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<DailySummary> __insertionAdapterOfDailySummary;

  private final SharedSQLiteStatement __preparedStmtOfDeleteBefore;

  public DailySummaryDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfDailySummary = new EntityInsertionAdapter<DailySummary>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE turns a second insert for a day already stored, the primary key, into an
        // overwrite, so refreshing a day updates its total instead of failing.
        return "INSERT OR REPLACE INTO `DAILY_USAGE`(`day`,`duration`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DailySummary value) {
        if (value.day == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.day);
        }
        stmt.bindLong(2, value.duration);
      }
    };
    this.__preparedStmtOfDeleteBefore = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Modifiers apply in order: the epoch seconds become a UTC time, step back 14 days, then
        // shift to local time; if the bound time falls on local day D, rows for D-14 and earlier
        // are deleted and D-13 survives.
        return "DELETE from DAILY_USAGE where day <= date(?, 'unixepoch', '-14 day', 'localtime')";
      }
    };
  }

  @Override
  public void deleteBefore(long lastEnd) {
    // Refuses to run when the current thread is inside a suspending Room transaction.
    this.__db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = this.__preparedStmtOfDeleteBefore.acquire();
    _stmt.bindLong(1, lastEnd);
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
  public void insert(DailySummary dailySummary) {
    this.__db.assertNotSuspendingTransaction();
    this.__db.beginTransaction();
    try {
      this.__insertionAdapterOfDailySummary.insert(dailySummary);
      this.__db.setTransactionSuccessful();
    } finally {
      this.__db.endTransaction();
    }
  }

  @Override
  public long[] getDurationsSince(long timeSeconds) {
    final String _sql = "SELECT duration from DAILY_USAGE where day >= date(?, 'unixepoch', '-14 day', 'localtime')";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, timeSeconds);
    this.__db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(this.__db, _statement, false);
    try {
      // The array is sized from the row count up front, then filled in cursor order.
      final long[] _result = new long[_cursor.getCount()];
      int _index = 0;
      while(_cursor.moveToNext()) {
        _result[_index] = _cursor.getLong(0);
        _index ++;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
