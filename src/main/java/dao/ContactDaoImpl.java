/*
 * Turns ContactDao calls into SQL on contactsTech_table. Three statement adapters, made once in
 * the constructor, bind a CallerMediaItem into prepared insert, delete and update statements, and
 * share bindColumns for the five value columns. Each write runs in its own transaction.
 * getAllItems builds a LiveData that reruns the select and maps every row to a new CallerMediaItem
 * whenever Room sees the table change.
 */
package dao;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import entities.CallerMediaItem;

/**
 * Room's implementation of ContactDao over contactsTech_table.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class ContactDaoImpl implements ContactDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<CallerMediaItem> __insertionAdapterOfCallerMediaItem;

  private final EntityDeletionOrUpdateAdapter<CallerMediaItem> __deletionAdapterOfCallerMediaItem;

  private final EntityDeletionOrUpdateAdapter<CallerMediaItem> __updateAdapterOfCallerMediaItem;

  public ContactDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfCallerMediaItem = new EntityInsertionAdapter<CallerMediaItem>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) binds a zero id as NULL, leaving the key for the database to choose; OR
        // ABORT makes a constraint conflict throw instead of replacing a row.
        return "INSERT OR ABORT INTO `contactsTech_table` (`contacts_Id`,`contactNumber`,`gifPath`,`gifName`,`userName`,`isActive`) VALUES (nullif(?, 0),?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CallerMediaItem value) {
        stmt.bindLong(1, value.getContactId());
        // Columns 2 to 6 come from bindColumns, in the order the query lists them.
        bindColumns(stmt, value, 2);
      }
    };
    this.__deletionAdapterOfCallerMediaItem = new EntityDeletionOrUpdateAdapter<CallerMediaItem>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `contactsTech_table` WHERE `contacts_Id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CallerMediaItem value) {
        // Rows are matched on contacts_Id alone; the item's other fields play no part.
        stmt.bindLong(1, value.getContactId());
      }
    };
    this.__updateAdapterOfCallerMediaItem = new EntityDeletionOrUpdateAdapter<CallerMediaItem>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `contactsTech_table` SET `contacts_Id` = ?,`contactNumber` = ?,`gifPath` = ?,`gifName` = ?,`userName` = ?,`isActive` = ? WHERE `contacts_Id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CallerMediaItem value) {
        stmt.bindLong(1, value.getContactId());
        bindColumns(stmt, value, 2);
        // The seventh placeholder is the WHERE id, bound from the same value as column 1, so an
        // update never moves a row to another id.
        stmt.bindLong(7, value.getContactId());
      }
    };
  }

  /** Binds the five columns after the id, from the given index on. */
  private static void bindColumns(SupportSQLiteStatement stmt, CallerMediaItem value, int first) {
    // The order must match the queries: number, url (gifPath), gifName, name (userName). With
    // first = 2 they take indexes 2 to 5, and isActive takes 6 as 1 or 0.
    String[] texts = {value.getNumber(), value.getUrl(), value.getGifName(), value.getName()};
    for (int i = 0; i < texts.length; i++) {
      // bindString does not accept null, so a missing value is bound as SQL NULL instead.
      if (texts[i] == null) {
        stmt.bindNull(first + i);
      } else {
        stmt.bindString(first + i, texts[i]);
      }
    }
    stmt.bindLong(first + texts.length, value.isActive() ? 1 : 0);
  }

  @Override
  public void insert(final CallerMediaItem item) {
    // Rejects calls made from inside a coroutine-based Room transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfCallerMediaItem.insert(item);
      // Reached only if the insert did not throw; otherwise endTransaction in finally rolls the
      // insert back.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final CallerMediaItem item) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle runs the delete for this one item; no matching row means nothing is removed,
      // without an error.
      __deletionAdapterOfCallerMediaItem.handle(item);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final CallerMediaItem item) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfCallerMediaItem.handle(item);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public LiveData<List<CallerMediaItem>> getAllItems() {
    // The statement comes from Room's pool once and is reused by every rerun of the callable;
    // finalize below gives it back.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM contactsTech_table", 0);
    // inTransaction is false, so each rerun queries outside a transaction; the callable runs off
    // the main thread whenever contactsTech_table is invalidated while the LiveData has an active
    // observer.
    return __db.getInvalidationTracker().createLiveData(new String[]{"contactsTech_table"}, false, new Callable<List<CallerMediaItem>>() {
      @Override
      public List<CallerMediaItem> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Columns are looked up by name, so a missing column throws instead of reading the wrong
          // one.
          final int _cursorIndexOfContactId = CursorUtil.getColumnIndexOrThrow(_cursor, "contacts_Id");
          final int _cursorIndexOfNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "contactNumber");
          final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "gifPath");
          final int _cursorIndexOfGifName = CursorUtil.getColumnIndexOrThrow(_cursor, "gifName");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "userName");
          final int _cursorIndexOfActive = CursorUtil.getColumnIndexOrThrow(_cursor, "isActive");
          final List<CallerMediaItem> _result = new ArrayList<CallerMediaItem>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final CallerMediaItem _item = new CallerMediaItem();
            _item.setContactId(_cursor.getInt(_cursorIndexOfContactId));
            _item.setNumber(_cursor.getString(_cursorIndexOfNumber));
            _item.setUrl(_cursor.getString(_cursorIndexOfUrl));
            _item.setGifName(_cursor.getString(_cursorIndexOfGifName));
            _item.setName(_cursor.getString(_cursorIndexOfName));
            // isActive is stored as an integer, and any non-zero value reads as true.
            _item.setActive(_cursor.getInt(_cursorIndexOfActive) != 0);
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor is closed even if mapping a row throws.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Returns the shared statement to Room's pool once the callable is garbage collected.
        _statement.release();
      }
    });
  }

  public static List<Class<?>> getRequiredConverters() {
    // No type converters are needed; every column maps to a plain string, integer or boolean.
    return Collections.emptyList();
  }
}
