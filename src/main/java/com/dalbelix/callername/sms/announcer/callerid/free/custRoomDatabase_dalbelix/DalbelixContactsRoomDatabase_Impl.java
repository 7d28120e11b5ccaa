package com.dalbelix.callername.sms.announcer.callerid.free.custRoomDatabase_dalbelix;

import androidx.room.i_2;
import androidx.room.o_2;
import androidx.room.r_2;
import androidx.room.s_2;

import b1.g_2;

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
 * TechContactRoomModT is a Room entity 
 * 
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class DalbelixContactsRoomDatabase_Impl 
extends DalbelixContactsRoomDatabase {
  // volatile to support the double-checked creation in contactDao().
  private volatile ContactDao _contactDao;

  @Override
  protected c1.c_2 h(final i_2 configuration) {
    final s_2 _openCallback = new s_2(configuration, new s_2.a_2(1) {
      @Override
      public void a(final c1.b_2 _db) {
        // These columns must match the expected table built in g(); if one is changed without the
        // other, validation fails on open.
        _db.t("CREATE TABLE IF NOT EXISTS `contactsTech_table` (`contacts_Id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `contactNumber` TEXT, `gifPath` TEXT, `gifName` TEXT, `userName` TEXT, `isActive` INTEGER NOT NULL)");
        _db.t("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // This hash must stay equal to the first hash string passed to the s_2 constructor below.
        _db.t("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '34bd9acf0336ab7aea24f3858dab1b01')");
      }

      @Override
      public void b(final c1.b_2 _db) {
        _db.t("DROP TABLE IF EXISTS `contactsTech_table`");
        // The callback list h may be null, so each loop checks it before iterating.
        if (DalbelixContactsRoomDatabase_Impl.this.h != null) {
          final int _size = DalbelixContactsRoomDatabase_Impl.this.h.size();
          for (int _i = 0; _i < _size; _i++) {
            ((r_2.b_2) DalbelixContactsRoomDatabase_Impl.this.h.get(_i)).b(_db);
          }
        }
      }

      @Override
      protected void c(final c1.b_2 _db) {
        if (DalbelixContactsRoomDatabase_Impl.this.h != null) {
          final int _size = DalbelixContactsRoomDatabase_Impl.this.h.size();
          for (int _i = 0; _i < _size; _i++) {
            ((r_2.b_2) DalbelixContactsRoomDatabase_Impl.this.h.get(_i)).a(_db);
          }
        }
      }

      @Override
      public void d(final c1.b_2 _db) {
        // The handle is stored before t() and the callbacks run, so both see the opened database.
        DalbelixContactsRoomDatabase_Impl.this.a = _db;
        DalbelixContactsRoomDatabase_Impl.this.t(_db);
        if (DalbelixContactsRoomDatabase_Impl.this.h != null) {
          final int _size = DalbelixContactsRoomDatabase_Impl.this.h.size();
          for (int _i = 0; _i < _size; _i++) {
            ((r_2.b_2) DalbelixContactsRoomDatabase_Impl.this.h.get(_i)).c(_db);
          }
        }
      }

      @Override
      public void e(final c1.b_2 _db) {
      }

      @Override
      public void f(final c1.b_2 _db) {
        b1.c_2.a(_db);
      }

      @Override
      protected s_2.b_2 g(final c1.b_2 _db) {
        final HashMap<String, g_2.a_2> _columnsContactsTechTable = new HashMap<String, g_2.a_2>(6);
        // These mirror the CREATE TABLE statement: contacts_Id and isActive are NOT NULL, and
        // contacts_Id is primary key position 1.
        _columnsContactsTechTable.put("contacts_Id", new g_2.a_2("contacts_Id", "INTEGER", true, 1, null, 1));
        _columnsContactsTechTable.put("contactNumber", new g_2.a_2("contactNumber", "TEXT", false, 0, null, 1));
        _columnsContactsTechTable.put("gifPath", new g_2.a_2("gifPath", "TEXT", false, 0, null, 1));
        _columnsContactsTechTable.put("gifName", new g_2.a_2("gifName", "TEXT", false, 0, null, 1));
        _columnsContactsTechTable.put("userName", new g_2.a_2("userName", "TEXT", false, 0, null, 1));
        _columnsContactsTechTable.put("isActive", new g_2.a_2("isActive", "INTEGER", true, 0, null, 1));
        final HashSet<g_2.b_2> _foreignKeysContactsTechTable = new HashSet<g_2.b_2>(0);
        final HashSet<g_2.d_2> _indicesContactsTechTable = new HashSet<g_2.d_2>(0);
        final g_2 _infoContactsTechTable = new g_2("contactsTech_table", _columnsContactsTechTable, _foreignKeysContactsTechTable, _indicesContactsTechTable);
        final g_2 _existingContactsTechTable = g_2.a(_db, "contactsTech_table");
        // Any difference from the table on disk gives a failure result that carries both
        // descriptions.
        if (! _infoContactsTechTable.equals(_existingContactsTechTable)) {
          return new s_2.b_2(false, "contactsTech_table(com.dalbelix.callername.sms.announcer.callerid.free.extras_dalbelix.TechContactRoomModT).\n"
                  + " Expected:\n" + _infoContactsTechTable + "\n"
                  + " Found:\n" + _existingContactsTechTable);
        }
        return new s_2.b_2(true, null);
      }
    }, "34bd9acf0336ab7aea24f3858dab1b01", "9a771becf32b0ef4ecd613d70c71fe52");
    final c1.c_2.b_2 _sqliteConfig = c1.c_2.b_2.a(configuration.b)
        .c(configuration.c)
        .b(_openCallback)
        .a();
    final c1.c_2 _helper = configuration.a.a(_sqliteConfig);
    return _helper;
  }

  @Override
  protected o_2 g() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new o_2(this, _shadowTablesMap, _viewTables, "contactsTech_table");
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> n() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Converters are registered per DAO class, here only for ContactDao.
    _typeConvertersMap.put(ContactDao.class, ContactDaoImpl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public ContactDao contactDao() {
    if (_contactDao != null) {
      return _contactDao;
    } else {
      // Created once under the lock; later calls return the cached DAO without locking.
      synchronized(this) {
        if(_contactDao == null) {
          _contactDao = new ContactDaoImpl(this);
        }
        return _contactDao;
      }
    }
  }
}
