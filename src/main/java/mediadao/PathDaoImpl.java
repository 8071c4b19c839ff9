package mediadao;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.cyvifen.android.filter_internal_media.database.tables.PathMovieDbTable;

import java.util.List;

public final class PathDaoImpl implements PathDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<PathMovieDbTable> __insertionAdapterOfPathMovieDbTable;

  private final SharedSQLiteStatement __preparedStmtOfDeleteOlderThan;

  public PathDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPathMovieDbTable = new EntityInsertionAdapter<PathMovieDbTable>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `PathMovieDbTable` (`Path`,`shortHash`,`startTime`) VALUES (?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PathMovieDbTable value) {
        if (value.Path == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.Path);
        }
        if (value.shortHash == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.shortHash);
        }
        stmt.bindLong(3, value.startTime);
      }
    };
    this.__preparedStmtOfDeleteOlderThan = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM PathMovieDbTable WHERE startTime < ? - ?";
      }
    };
  }

  @Override
  public void insert(List<PathMovieDbTable> paths) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfPathMovieDbTable.insert(paths);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public PathMovieDbTable getByPath(String path) {
    final String _sql = "SELECT * FROM PathMovieDbTable WHERE Path = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    if (path == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, path);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      if (!_cursor.moveToFirst()) {
        return null;
      }
      return new PathMovieDbTable(
          _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "Path")),
          _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "shortHash")),
          _cursor.getLong(CursorUtil.getColumnIndexOrThrow(_cursor, "startTime")));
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
