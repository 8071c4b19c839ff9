package com.cyvifen.android.apps.reporting.database;

import android.database.Cursor;

import androidx.room.h_2;

public final class DailySummaryDaoImpl implements DailySummaryDao {
  private final h_2 __db;

  private final o0.b_2<DailySummary> __insertionAdapterOfDailySummary;

  private final o0.e_2 __deletionAdapterOfDailySummary;

  public DailySummaryDaoImpl(h_2 __db) {
    this.__db = __db;
    this.__insertionAdapterOfDailySummary = new o0.b_2<DailySummary>(__db) {
      @Override
      public String d() {
        // OR REPLACE: a second insert for the same day overwrites the old total instead of
        // failing.
        return "INSERT OR REPLACE INTO `DAILY_USAGE`(`day`,`duration`) VALUES (?,?)";
      }

      @Override
      public void g(q0.f_2 stmt, DailySummary value) {
        if (value.day == null) {
          stmt.V(1);
        } else {
          stmt.H(1, value.day);
        }
        stmt.r0(2, value.duration);
      }
    };
    this.__deletionAdapterOfDailySummary = new o0.e_2(__db) {
      @Override
      public String d() {
        // Removes the total for the day 14 days before lastEnd and every earlier day. The argument
        // is read as seconds since the epoch; day strings compare correctly as text.
        return "DELETE from DAILY_USAGE where day <= date(?, 'unixepoch', '-14 day', 'localtime')";
      }
    };
  }

  @Override
  public void deleteBefore(long lastEnd) {
    this.__db.b();
    final q0.f_2 _stmt = this.__deletionAdapterOfDailySummary.a();
    _stmt.r0(1, lastEnd);
    this.__db.c();
    try {
      _stmt.M();
      this.__db.r();
    } finally {
      this.__db.h();
      this.__deletionAdapterOfDailySummary.f(_stmt);
    }
  }

  @Override
  public void insert(DailySummary dailySummary) {
    this.__db.b();
    this.__db.c();
    try {
      this.__insertionAdapterOfDailySummary.h(dailySummary);
      this.__db.r();
    } finally {
      this.__db.h();
    }
  }

  @Override
  public long[] getDurationsSince(long firstBeforeCalculateRefresh) {
    // No ORDER BY, so durations come back in whatever order SQLite returns. There is one per
    // stored day from 14 days before the argument onward.
    final String _sql = "SELECT duration from DAILY_USAGE where day >= date(?, 'unixepoch', '-14 day', 'localtime')";
    final o0.d_2 _statement = o0.d_2.c(_sql, 1);
    int _argIndex = 1;
    _statement.r0(_argIndex, firstBeforeCalculateRefresh);
    this.__db.b();
    final Cursor _cursor = p0.b_2.b(this.__db, _statement, false);
    try {
      final long[] _result = new long[_cursor.getCount()];
      int _index = 0;
      while(_cursor.moveToNext()) {
        _result[_index] = _cursor.getLong(0);
        _index ++;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.g();
    }
  }
}
