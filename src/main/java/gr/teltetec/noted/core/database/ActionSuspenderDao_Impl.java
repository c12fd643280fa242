/*
 * Implements the suspender_action operations against a RoomDatabase. The constructor builds three
 * statement adapters once: insert, delete and update. Each adapter holds its SQL and binds a
 * SuspenderAction's fields to it. Every write method runs its adapter inside its own transaction.
 * findByName instead builds a one-argument query on each call, copies the first matching row into
 * a new SuspenderAction or returns null, and then frees the cursor and the pooled statement.
 */
package gr.teltetec.noted.core.database;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.database.Cursor;

@SuppressWarnings("unchecked")
public class ActionSuspenderDao_Impl implements ActionSuspenderDao {
  /**
   * Database that every adapter, transaction and query in this class runs against.
   */
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfSuspenderAction;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfSuspenderAction;

  private final EntityDeletionOrUpdateAdapter __updateAdapterOfSuspenderAction;

  public ActionSuspenderDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSuspenderAction = new EntityInsertionAdapter<SuspenderAction>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL so AUTOINCREMENT assigns a key: a new
        // SuspenderAction with id 0 gets the next free id, while one with id 5 is stored as 5. OR
        // ABORT makes a clash with an existing id fail the statement.
        return "INSERT OR ABORT INTO `suspender_action`(`id`,`name`,`minimum_interval`,`max_suspicious_action_count`,`last_action_date`,`suspicious_action_count`,`suspended_date`,`suspension_interval`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SuspenderAction value) {
        // Bind positions follow the column order of the INSERT above; reordering either one writes
        // values into the wrong columns.
        stmt.bindLong(1, value.getId());
        // name is the only nullable column, so it is the only field that needs a NULL branch; the
        // rest are primitives.
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        stmt.bindLong(3, value.getMinInterval());
        stmt.bindLong(4, value.getMaxSuspiciousActionCount());
        stmt.bindLong(5, value.getLastActionDate());
        stmt.bindLong(6, value.getSuspiciousActionCount());
        stmt.bindLong(7, value.getSuspendedDate());
        stmt.bindLong(8, value.getSuspensionInterval());
      }
    };
    this.__deletionAdapterOfSuspenderAction = new EntityDeletionOrUpdateAdapter<SuspenderAction>(__db) {
      @Override
      public String createQuery() {
        // Rows are matched by id alone, so an entity whose id is still 0 deletes nothing.
        return "DELETE FROM `suspender_action` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SuspenderAction value) {
        stmt.bindLong(1, value.getId());
      }
    };
    this.__updateAdapterOfSuspenderAction = new EntityDeletionOrUpdateAdapter<SuspenderAction>(__db) {
      @Override
      public String createQuery() {
        // Every column is rewritten, including id, and the target row is found by the id bound to
        // the ninth parameter.
        return "UPDATE OR ABORT `suspender_action` SET `id` = ?,`name` = ?,`minimum_interval` = ?,`max_suspicious_action_count` = ?,`last_action_date` = ?,`suspicious_action_count` = ?,`suspended_date` = ?,`suspension_interval` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SuspenderAction value) {
        stmt.bindLong(1, value.getId());
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        stmt.bindLong(3, value.getMinInterval());
        stmt.bindLong(4, value.getMaxSuspiciousActionCount());
        stmt.bindLong(5, value.getLastActionDate());
        stmt.bindLong(6, value.getSuspiciousActionCount());
        stmt.bindLong(7, value.getSuspendedDate());
        stmt.bindLong(8, value.getSuspensionInterval());
        // The WHERE id repeats parameter 1, so the row keeps its key.
        stmt.bindLong(9, value.getId());
      }
    };
  }

  @Override
  public long insert(SuspenderAction action) {
    // If the insert throws, setTransactionSuccessful is skipped and endTransaction in finally
    // rolls the write back.
    __db.beginTransaction();
    try {
      // Returns the rowid SQLite gave the new row, which equals the id column because id is an
      // INTEGER PRIMARY KEY.
      long _result = __insertionAdapterOfSuspenderAction.insertAndReturnId(action);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(SuspenderAction action) {
    __db.beginTransaction();
    try {
      // handle returns the number of affected rows, which is discarded here, so deleting a missing
      // row is silent.
      __deletionAdapterOfSuspenderAction.handle(action);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(SuspenderAction action) {
    __db.beginTransaction();
    try {
      __updateAdapterOfSuspenderAction.handle(action);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public SuspenderAction findByName(String name) {
    final String _sql = "SELECT * FROM suspender_action WHERE name LIKE ?;";
    // acquire takes a statement from a shared pool; release in the finally block returns it, and
    // skipping that would leak pooled statements.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null name binds NULL, and name LIKE NULL is never true, so this call returns null.
    if (name == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, name);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column positions are looked up once before reading, and each lookup throws if the column
      // is absent from the result.
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfMinInterval = _cursor.getColumnIndexOrThrow("minimum_interval");
      final int _cursorIndexOfMaxSuspiciousActionCount = _cursor.getColumnIndexOrThrow("max_suspicious_action_count");
      final int _cursorIndexOfLastActionDate = _cursor.getColumnIndexOrThrow("last_action_date");
      final int _cursorIndexOfSuspiciousActionCount = _cursor.getColumnIndexOrThrow("suspicious_action_count");
      final int _cursorIndexOfSuspendedDate = _cursor.getColumnIndexOrThrow("suspended_date");
      final int _cursorIndexOfSuspensionInterval = _cursor.getColumnIndexOrThrow("suspension_interval");
      final SuspenderAction _result;
      // Only the first row is read; with several matches and no ORDER BY, SQL does not fix which
      // row that is.
      if(_cursor.moveToFirst()) {
        _result = new SuspenderAction();
        // id is read with getInt because the entity stores it as an int.
        _result.setId(_cursor.getInt(_cursorIndexOfId));
        _result.setName(_cursor.getString(_cursorIndexOfName));
        _result.setMinInterval(_cursor.getLong(_cursorIndexOfMinInterval));
        _result.setMaxSuspiciousActionCount(_cursor.getInt(_cursorIndexOfMaxSuspiciousActionCount));
        _result.setLastActionDate(_cursor.getLong(_cursorIndexOfLastActionDate));
        _result.setSuspiciousActionCount(_cursor.getInt(_cursorIndexOfSuspiciousActionCount));
        _result.setSuspendedDate(_cursor.getLong(_cursorIndexOfSuspendedDate));
        _result.setSuspensionInterval(_cursor.getInt(_cursorIndexOfSuspensionInterval));
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed before the statement goes back to the pool, and this runs whether or
      // not a row was found.
      _cursor.close();
      _statement.release();
    }
  }
}
