/*
 * Supplies the concrete database behind AppDatabase. createOpenHelper wires a callback that
 * creates the schema on a new file, stores the identity hash, checks an existing file's schema
 * against the expected one, and forwards create and open events to any registered callbacks. The
 * invalidation tracker watches suspender_action. clearAllTables empties that table and compacts
 * the file. actionSuspenderDao lazily creates the one DAO instance tied to this database.
 */
package gr.teltetec.noted.core.database;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import java.util.HashMap;
import java.util.HashSet;

public class AppDatabase_Impl extends AppDatabase {
  private volatile ActionSuspenderDao _actionSuspenderDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The delegate's version 1 must equal the @Database version. The two hash strings passed after
    // the delegate are compared with the value stored in room_master_table when the file is
    // opened.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Column definitions mirror the entity: id is the autoincrementing key and name is the
        // only column allowed to be NULL.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `suspender_action` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT, `minimum_interval` INTEGER NOT NULL, `max_suspicious_action_count` INTEGER NOT NULL, `last_action_date` INTEGER NOT NULL, `suspicious_action_count` INTEGER NOT NULL, `suspended_date` INTEGER NOT NULL, `suspension_interval` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE keeps exactly one row, with id 42, holding the identity hash even if
        // this runs again.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"8b65945481ddfa0bb9a8b909c179f9b5\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Drops only the entity table; room_master_table is left in place.
        _db.execSQL("DROP TABLE IF EXISTS `suspender_action`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // mCallbacks holds callbacks registered on the builder and is null when none were added,
        // hence the check.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase is assigned before the invalidation tracker is initialised so the tracker and
        // later calls see the opened database.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // Expected schema. Each Column takes a name, a type, a not-null flag and a primary-key
        // position, where 1 marks id as the first key column and 0 means not part of the key.
        final HashMap<String, TableInfo.Column> _columnsSuspenderAction = new HashMap<String, TableInfo.Column>(8);
        _columnsSuspenderAction.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsSuspenderAction.put("name", new TableInfo.Column("name", "TEXT", false, 0));
        _columnsSuspenderAction.put("minimum_interval", new TableInfo.Column("minimum_interval", "INTEGER", true, 0));
        _columnsSuspenderAction.put("max_suspicious_action_count", new TableInfo.Column("max_suspicious_action_count", "INTEGER", true, 0));
        _columnsSuspenderAction.put("last_action_date", new TableInfo.Column("last_action_date", "INTEGER", true, 0));
        _columnsSuspenderAction.put("suspicious_action_count", new TableInfo.Column("suspicious_action_count", "INTEGER", true, 0));
        _columnsSuspenderAction.put("suspended_date", new TableInfo.Column("suspended_date", "INTEGER", true, 0));
        _columnsSuspenderAction.put("suspension_interval", new TableInfo.Column("suspension_interval", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSuspenderAction = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSuspenderAction = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSuspenderAction = new TableInfo("suspender_action", _columnsSuspenderAction, _foreignKeysSuspenderAction, _indicesSuspenderAction);
        final TableInfo _existingSuspenderAction = TableInfo.read(_db, "suspender_action");
        // Any difference in columns, foreign keys or indices from the table actually on disk
        // aborts opening with both descriptions in the message.
        if (! _infoSuspenderAction.equals(_existingSuspenderAction)) {
          throw new IllegalStateException("Migration didn't properly handle suspender_action(gr.teltetec.noted.core.database.SuspenderAction).\n"
                  + " Expected:\n" + _infoSuspenderAction + "\n"
                  + " Found:\n" + _existingSuspenderAction);
        }
      }
    }, "8b65945481ddfa0bb9a8b909c179f9b5", "c6a889225c9a657c6831379ad5fa5a39");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The factory in the configuration decides which SQLite helper implementation backs the
    // database.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Tracks writes to suspender_action so observers of that table can be told of changes.
    return new InvalidationTracker(this, "suspender_action");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, even though the builder allows other queries there.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `suspender_action`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The checkpoint and VACUUM run after endTransaction because VACUUM fails inside a
      // transaction. If the caller still holds an outer transaction, inTransaction stays true and
      // VACUUM is skipped.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public ActionSuspenderDao actionSuspenderDao() {
    // The volatile field lets the fast path skip locking; the second check under the lock keeps
    // two threads from each creating a DAO.
    if (_actionSuspenderDao != null) {
      return _actionSuspenderDao;
    } else {
      synchronized(this) {
        if(_actionSuspenderDao == null) {
          _actionSuspenderDao = new ActionSuspenderDao_Impl(this);
        }
        return _actionSuspenderDao;
      }
    }
  }
}
