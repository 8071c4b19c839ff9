/*
 * Implements the Room database declared by AppMediaDatabase: it creates, opens and checks the
 * schema of two tables, one keyed by file path and one keyed by hash, and hands out one DAO of
 * each kind. createOpenHelper builds a RoomOpenHelper whose delegate creates the tables on first
 * open, validates them after a migration and wires the invalidation tracker on every open.
 * createInvalidationTracker lists both tables so writes to them notify observers. clearAllTables
 * empties both tables in one transaction and then compacts the file.
 */
package com.cyvifen.android.filter_internal_media.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import mediadao.MovieDao;
import mediadao.MovieDaoImpl;
import mediadao.PathDao;
import mediadao.PathDaoImpl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AppMediaDatabase_Impl extends AppMediaDatabase {
  // Volatile so the unlocked first read in pathDao sees a fully built DAO published by another
  // thread.
  private volatile PathDao _pathDao;

  private volatile MovieDao _movieDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Schema version 12; RoomOpenHelper compares it with the stored version to choose between
    // creating, migrating or, with the destructive fallback set in AppMediaDatabase, dropping and
    // recreating the tables.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(12) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Path is the primary key and may not be null; shortHash may be null, and startTime is
        // required.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `PathMovieDbTable` (`Path` TEXT NOT NULL, `shortHash` TEXT, `startTime` INTEGER NOT NULL, PRIMARY KEY(`Path`))");
        _db.execSQL("CREATE UNIQUE INDEX `index_PathMovieDbTable_Path` ON `PathMovieDbTable` (`Path`)");
        _db.execSQL("CREATE  INDEX `index_PathMovieDbTable_shortHash` ON `PathMovieDbTable` (`shortHash`)");
        _db.execSQL("CREATE  INDEX `index_PathMovieDbTable_startTime` ON `PathMovieDbTable` (`startTime`)");
        // The three decision columns are nullable INTEGERs, so a row can exist before any decision
        // is recorded.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `MovieDbTable` (`Hash` TEXT NOT NULL, `activePath` TEXT, `tempDecision` INTEGER, `finalDecision` INTEGER, `userDecision` INTEGER, `StartTime` INTEGER NOT NULL, PRIMARY KEY(`Hash`))");
        _db.execSQL("CREATE UNIQUE INDEX `index_MovieDbTable_Hash` ON `MovieDbTable` (`Hash`)");
        _db.execSQL("CREATE  INDEX `index_MovieDbTable_activePath` ON `MovieDbTable` (`activePath`)");
        _db.execSQL("CREATE  INDEX `index_MovieDbTable_StartTime` ON `MovieDbTable` (`StartTime`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Row 42 stores the schema identity hash, which RoomOpenHelper checks on later opens to
        // detect a schema that no longer matches.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '07bde82344f850153b3041b2d6f8ff64')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Used for destructive migration; the master table stays, and its hash row is replaced
        // when createAllTables runs again.
        _db.execSQL("DROP TABLE IF EXISTS `PathMovieDbTable`");
        _db.execSQL("DROP TABLE IF EXISTS `MovieDbTable`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The database handle and invalidation tracker are set before user callbacks run, so those
        // callbacks can already query through Room.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Room's FTS sync triggers are dropped before migrations run so they cannot fire against
        // tables being changed.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      // Runs after a migration: it compares the expected columns, foreign keys and indices of each
      // table with what the database holds and throws IllegalStateException on the first mismatch.
      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsPathMovieDbTable = new HashMap<String, TableInfo.Column>(3);
        // Arguments are name, SQL type, not-null flag and position in the primary key, where 0
        // means not part of it; Path is the only key column, at position 1.
        _columnsPathMovieDbTable.put("Path", new TableInfo.Column("Path", "TEXT", true, 1));
        _columnsPathMovieDbTable.put("shortHash", new TableInfo.Column("shortHash", "TEXT", false, 0));
        _columnsPathMovieDbTable.put("startTime", new TableInfo.Column("startTime", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPathMovieDbTable = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPathMovieDbTable = new HashSet<TableInfo.Index>(3);
        _indicesPathMovieDbTable.add(new TableInfo.Index("index_PathMovieDbTable_Path", true, Arrays.asList("Path")));
        _indicesPathMovieDbTable.add(new TableInfo.Index("index_PathMovieDbTable_shortHash", false, Arrays.asList("shortHash")));
        _indicesPathMovieDbTable.add(new TableInfo.Index("index_PathMovieDbTable_startTime", false, Arrays.asList("startTime")));
        final TableInfo _infoPathMovieDbTable = new TableInfo("PathMovieDbTable", _columnsPathMovieDbTable, _foreignKeysPathMovieDbTable, _indicesPathMovieDbTable);
        final TableInfo _existingPathMovieDbTable = TableInfo.read(_db, "PathMovieDbTable");
        if (! _infoPathMovieDbTable.equals(_existingPathMovieDbTable)) {
          throw new IllegalStateException("Migration didn't properly handle PathMovieDbTable(com.cyvifen.android.filter_internal_media.database.tables.PathMovieDbTable).\n"
                  + " Expected:\n" + _infoPathMovieDbTable + "\n"
                  + " Found:\n" + _existingPathMovieDbTable);
        }
        final HashMap<String, TableInfo.Column> _columnsMovieDbTable = new HashMap<String, TableInfo.Column>(6);
        _columnsMovieDbTable.put("Hash", new TableInfo.Column("Hash", "TEXT", true, 1));
        _columnsMovieDbTable.put("activePath", new TableInfo.Column("activePath", "TEXT", false, 0));
        _columnsMovieDbTable.put("tempDecision", new TableInfo.Column("tempDecision", "INTEGER", false, 0));
        _columnsMovieDbTable.put("finalDecision", new TableInfo.Column("finalDecision", "INTEGER", false, 0));
        _columnsMovieDbTable.put("userDecision", new TableInfo.Column("userDecision", "INTEGER", false, 0));
        _columnsMovieDbTable.put("StartTime", new TableInfo.Column("StartTime", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMovieDbTable = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMovieDbTable = new HashSet<TableInfo.Index>(3);
        _indicesMovieDbTable.add(new TableInfo.Index("index_MovieDbTable_Hash", true, Arrays.asList("Hash")));
        _indicesMovieDbTable.add(new TableInfo.Index("index_MovieDbTable_activePath", false, Arrays.asList("activePath")));
        _indicesMovieDbTable.add(new TableInfo.Index("index_MovieDbTable_StartTime", false, Arrays.asList("StartTime")));
        final TableInfo _infoMovieDbTable = new TableInfo("MovieDbTable", _columnsMovieDbTable, _foreignKeysMovieDbTable, _indicesMovieDbTable);
        final TableInfo _existingMovieDbTable = TableInfo.read(_db, "MovieDbTable");
        if (! _infoMovieDbTable.equals(_existingMovieDbTable)) {
          throw new IllegalStateException("Migration didn't properly handle MovieDbTable(com.cyvifen.android.filter_internal_media.database.tables.MovieDbTable).\n"
                  + " Expected:\n" + _infoMovieDbTable + "\n"
                  + " Found:\n" + _existingMovieDbTable);
        }
      }
    }, "07bde82344f850153b3041b2d6f8ff64", "ae25f3c09b55c505fdbb3816691ad54f");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The factory from the builder configuration creates the helper; the file itself is opened
    // later, on the first request for a readable or writable database.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // There are no shadow tables or views, so only the two table names are observed for changes.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "PathMovieDbTable","MovieDbTable");
  }

  @Override
  public void clearAllTables() {
    // Throws on the main thread unless the builder allowed main-thread queries.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Both deletes share one transaction, so either both tables are emptied or neither is.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `PathMovieDbTable`");
      _db.execSQL("DELETE FROM `MovieDbTable`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // A full WAL checkpoint writes pending pages into the main file before VACUUM shrinks it.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it is skipped while an outer transaction is
      // still open.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public PathDao pathDao() {
    // Double-checked locking: the common path skips the lock, and the second null check inside it
    // stops two threads from each building a DAO.
    if (_pathDao != null) {
      return _pathDao;
    } else {
      synchronized(this) {
        if(_pathDao == null) {
          _pathDao = new PathDaoImpl(this);
        }
        return _pathDao;
      }
    }
  }

  @Override
  public MovieDao movieDao() {
    // Same lazy pattern as pathDao, sharing this instance's lock.
    if (_movieDao != null) {
      return _movieDao;
    } else {
      synchronized(this) {
        if(_movieDao == null) {
          _movieDao = new MovieDaoImpl(this);
        }
        return _movieDao;
      }
    }
  }
}
