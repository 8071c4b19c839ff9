package mediadao;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.cyvifen.android.filter_internal_media.database.tables.MovieDbTable;

import java.util.List;

public final class MovieDaoImpl implements MovieDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<MovieDbTable> __insertionAdapterOfMovieDbTable;

  private final SharedSQLiteStatement __preparedStmtOfDeleteOlderThan;

  public MovieDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfMovieDbTable = new EntityInsertionAdapter<MovieDbTable>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `MovieDbTable` (`Hash`,`activePath`,`tempDecision`,`finalDecision`,`userDecision`,`StartTime`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, MovieDbTable value) {
        if (value.Hash == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.Hash);
        }
        if (value.activePath == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.activePath);
        }
        bindDecision(stmt, 3, value.tempDecision);
        bindDecision(stmt, 4, value.finalDecision);
        bindDecision(stmt, 5, value.userDecision);
        stmt.bindLong(6, value.StartTime);
      }
    };
    this.__preparedStmtOfDeleteOlderThan = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM MovieDbTable WHERE StartTime < ? - ?";
      }
    };
  }

  private static void bindDecision(SupportSQLiteStatement stmt, int index, Integer decision) {
    if (decision == null) {
      stmt.bindNull(index);
    } else {
      stmt.bindLong(index, decision);
    }
  }

  private static Integer readDecision(Cursor cursor, int index) {
    return cursor.isNull(index) ? null : cursor.getInt(index);
  }

  @Override
  public void insert(List<MovieDbTable> movies) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfMovieDbTable.insert(movies);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public MovieDbTable getByHash(String hash) {
    final String _sql = "SELECT * FROM MovieDbTable WHERE Hash = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    if (hash == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, hash);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      if (!_cursor.moveToFirst()) {
        return null;
      }
      final MovieDbTable _result = new MovieDbTable(
          _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "Hash")),
          _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "activePath")),
          readDecision(_cursor, CursorUtil.getColumnIndexOrThrow(_cursor, "finalDecision")),
          _cursor.getLong(CursorUtil.getColumnIndexOrThrow(_cursor, "StartTime")));
      _result.tempDecision = readDecision(_cursor, CursorUtil.getColumnIndexOrThrow(_cursor, "tempDecision"));
      _result.userDecision = readDecision(_cursor, CursorUtil.getColumnIndexOrThrow(_cursor, "userDecision"));
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int deleteOlderThan(long now, long maxAge) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteOlderThan.acquire();
    _stmt.bindLong(1, now);
    _stmt.bindLong(2, maxAge);
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteOlderThan.release(_stmt);
    }
  }
}
