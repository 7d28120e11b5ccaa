/*
 * Room database for a single table, contactsTech_table, at schema version 1. Room calls
 * createOpenHelper when the database is first needed. It wires in a RoomOpenHelper delegate that
 * creates, drops, validates and opens the table, then asks the configured factory for the SQLite
 * helper. onOpen stores the live handle and starts the invalidation tracker, which
 * createInvalidationTracker limits to this one table, so observers are told of writes to it.
 * contactDao hands out one lazily built ContactDaoImpl per database instance, and clearAllTables
 * empties the table off the main thread.
 */
package com.dalbelix.callername.sms.announcer.callerid.free.custRoomDatabase_dalbelix;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;

import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import dao.ContactDao;
import dao.ContactDaoImpl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Room-generated actual implementation/subclass of
 * DalbelixContactsRoomDatabase
 * 
 * This specifies how database should be 
 * handled 
 * In this case, how ContactDaoImpl gets 
 * attached to the database
 *
 * CallerMediaItem is its Room entity
 * 
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class DalbelixContactsRoomDatabase_Impl 
extends DalbelixContactsRoomDatabase {
  // Written once under the lock in contactDao; volatile so a thread that skips the lock sees a
  // fully built DAO.
  private volatile ContactDao _contactDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(final DatabaseConfiguration configuration) {
    // Delegate(1) is the schema version that RoomOpenHelper compares with the stored one to choose
    // create, migrate or validate. The two trailing strings are the identity hash and legacy hash
    // it checks against room_master_table.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(final SupportSQLiteDatabase _db) {
        // These columns must match the expected table built in onValidateSchema(); if one is changed without the
        // other, validation fails on open.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `contactsTech_table` (`contacts_Id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `contactNumber` TEXT, `gifPath` TEXT, `gifName` TEXT, `userName` TEXT, `isActive` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // This hash must stay equal to the first hash string passed to the RoomOpenHelper constructor below.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '34bd9acf0336ab7aea24f3858dab1b01')");
      }

      @Override
      public void dropAllTables(final SupportSQLiteDatabase _db) {
        // Only the data table is dropped, not room_master_table, and each registered callback is
        // then told of the destructive migration.
        _db.execSQL("DROP TABLE IF EXISTS `contactsTech_table`");
        // The callback list mCallbacks may be null, so each loop checks it before iterating.
        if (DalbelixContactsRoomDatabase_Impl.this.mCallbacks != null) {
          final int _size = DalbelixContactsRoomDatabase_Impl.this.mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            ((RoomDatabase.Callback) DalbelixContactsRoomDatabase_Impl.this.mCallbacks.get(_i)).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(final SupportSQLiteDatabase _db) {
        if (DalbelixContactsRoomDatabase_Impl.this.mCallbacks != null) {
          final int _size = DalbelixContactsRoomDatabase_Impl.this.mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            ((RoomDatabase.Callback) DalbelixContactsRoomDatabase_Impl.this.mCallbacks.get(_i)).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(final SupportSQLiteDatabase _db) {
        // The handle is stored before the invalidation tracker is set up and the callbacks run, so both see the opened database.
        DalbelixContactsRoomDatabase_Impl.this.mDatabase = _db;
        DalbelixContactsRoomDatabase_Impl.this.internalInitInvalidationTracker(_db);
        if (DalbelixContactsRoomDatabase_Impl.this.mCallbacks != null) {
          final int _size = DalbelixContactsRoomDatabase_Impl.this.mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            ((RoomDatabase.Callback) DalbelixContactsRoomDatabase_Impl.this.mCallbacks.get(_i)).onOpen(_db);
          }
        }
      }

      @Override
      public void onPostMigrate(final SupportSQLiteDatabase _db) {
      }

      @Override
      public void onPreMigrate(final SupportSQLiteDatabase _db) {
        // Drops Room's FTS content-sync triggers before a migration alters tables.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(final SupportSQLiteDatabase _db) {
        // Builds the expected shape of the table. Each Column gives name, type, not-null flag,
        // primary-key position (1 only for contacts_Id, 0 for the rest), no default value, and the
        // created-from-entity origin.
        final HashMap<String, TableInfo.Column> _columnsContactsTechTable = new HashMap<String, TableInfo.Column>(6);
        _columnsContactsTechTable.put("contacts_Id", new TableInfo.Column("contacts_Id", "INTEGER", true, 1, null, 1));
        _columnsContactsTechTable.put("contactNumber", new TableInfo.Column("contactNumber", "TEXT", false, 0, null, 1));
        _columnsContactsTechTable.put("gifPath", new TableInfo.Column("gifPath", "TEXT", false, 0, null, 1));
        _columnsContactsTechTable.put("gifName", new TableInfo.Column("gifName", "TEXT", false, 0, null, 1));
        _columnsContactsTechTable.put("userName", new TableInfo.Column("userName", "TEXT", false, 0, null, 1));
        _columnsContactsTechTable.put("isActive", new TableInfo.Column("isActive", "INTEGER", true, 0, null, 1));
        // No foreign keys or indices are expected, so an index present only in the live table also
        // fails validation.
        final HashSet<TableInfo.ForeignKey> _foreignKeysContactsTechTable = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesContactsTechTable = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoContactsTechTable = new TableInfo("contactsTech_table", _columnsContactsTechTable, _foreignKeysContactsTechTable, _indicesContactsTechTable);
        // Reads the table as it exists on disk. Any drift in name, columns, foreign keys or
        // indices, such as isActive losing NOT NULL, yields a failed result whose message prints
        // both shapes.
        final TableInfo _existingContactsTechTable = TableInfo.read(_db, "contactsTech_table");
        if (! _infoContactsTechTable.equals(_existingContactsTechTable)) {
          return new RoomOpenHelper.ValidationResult(false, "contactsTech_table(com.dalbelix.callername.sms.announcer.callerid.free.extras_dalbelix.TechContactRoomModT).\n"
                  + " Expected:\n" + _infoContactsTechTable + "\n"
                  + " Found:\n" + _existingContactsTechTable);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "34bd9acf0336ab7aea24f3858dab1b01", "9a771becf32b0ef4ecd613d70c71fe52");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // There are no FTS shadow tables and no views, so the tracker watches only contactsTech_table.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "contactsTech_table");
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Maps the DAO to the converter classes ContactDaoImpl declares, so Room can check at database
    // build time that each was supplied to the builder.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(ContactDao.class, ContactDaoImpl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public void clearAllTables() {
    // Throws on the main thread unless the builder allowed main-thread queries, because the
    // delete, checkpoint and VACUUM below block on disk I/O.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `contactsTech_table`");
      super.setTransactionSuccessful();
    } finally {
      // endTransaction runs even if the delete throws, and it rolls back unless
      // setTransactionSuccessful was reached. The WAL checkpoint then writes committed pages back
      // to the main file.
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it is skipped while a caller still holds an
      // outer one.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public ContactDao contactDao() {
    // Fast path with no locking once the DAO exists. Otherwise the null check is repeated under
    // the lock, so two threads never build two DAOs.
    if (_contactDao != null) {
      return _contactDao;
    } else {
      synchronized(this) {
        if(_contactDao == null) {
          _contactDao = new ContactDaoImpl(this);
        }
        return _contactDao;
      }
    }
  }
}
