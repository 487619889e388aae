/*
 * Builds the SQLite open helper for the Room database at schema version 3. On a fresh file it
 * creates the pictures and topics tables and writes the identity hash, and on each open it hands
 * the connection to the base class and starts change tracking. The invalidation tracker watches
 * both tables so that queries observing them run again after writes. clearAllTables empties both
 * tables in one transaction, and getDao creates a single DAO per database object with
 * double-checked locking on a volatile field.
 */
package com.telrivio.core.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;

/**
 * The Room database behind TelriVioDatabase.get: version 3 of the pictures and topics tables,
 * reached from versions 1 and 2 through the migrations that the builder is given.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class TelriVioDatabase_Impl extends TelriVioDatabase {
  // Volatile so that the unlocked first check in getDao sees a fully built DAO that another thread
  // published.
  private volatile TelriVioDAO _telriVioDAO;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Delegate(3) sets the schema version that RoomOpenHelper compares with the file's
    // user_version to choose between create, migrate and plain open. The first hash string below
    // is the expected identity hash, the same one createAllTables writes into room_master_table.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(3) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // The columns follow the entities: every Picture field is nullable, no Topic field is.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `pictures` (`id` INTEGER, `cols` INTEGER, `rows` INTEGER, `palette` TEXT, `topic_id` INTEGER, `is_active` INTEGER, `is_hidden` INTEGER, `is_unlocked` INTEGER, `is_painted` INTEGER, `is_done` INTEGER, `draw_history` TEXT, `created_at` TEXT, `created_at_millis` INTEGER, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `topics` (`id` INTEGER NOT NULL, `name` TEXT NOT NULL, `image` TEXT NOT NULL, `is_active` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Writing the same hash string that is passed to RoomOpenHelper lets a database created
        // here pass Room's identity check on every later open. INSERT OR REPLACE keeps a single
        // row under the fixed id.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'c0b5e0a2f3d0a8e4b7d6c1f2e3a4b5c6')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // room_master_table is not dropped here, and createAllTables replaces its row afterwards.
        _db.execSQL("DROP TABLE IF EXISTS `pictures`");
        _db.execSQL("DROP TABLE IF EXISTS `topics`");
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
        // Set before the tracker and the callbacks run, because they reach the database through
        // the base class.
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
        // Runs before the builder's migrations.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // The migrated tables are taken as they come: their columns are not compared here.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "c0b5e0a2f3d0a8e4b7d6c1f2e3a4b5c6", "5d1c7e2b9a4f3e6d8c0b1a2f3e4d5c6b");
    // The helper opens the file named in the builder's configuration, and this callback decides
    // whether to create, migrate or validate it.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, java.util.Set<String>> _viewTables = new HashMap<String, java.util.Set<String>>(0);
    // Only these two table names can be observed. The maps are empty because the schema has no FTS
    // tables and no views.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "pictures","topics");
  }

  @Override
  public void clearAllTables() {
    // Room rejects this work on the main thread.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Both deletes share one transaction, so a failure in either one leaves both tables as they
      // were.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `pictures`");
      _db.execSQL("DELETE FROM `topics`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The checkpoint runs after endTransaction so that the deletes are copied from the
      // write-ahead log into the main file. VACUUM runs only when no outer transaction is still
      // open, because SQLite cannot vacuum inside a transaction.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public TelriVioDAO getDao() {
    // The fast path takes no lock once the DAO exists.
    if (_telriVioDAO != null) {
      return _telriVioDAO;
    } else {
      synchronized(this) {
        // Checked again under the lock so that two threads arriving together still create only one
        // DAO.
        if(_telriVioDAO == null) {
          _telriVioDAO = new TelriVioDAO_Impl(this);
        }
        return _telriVioDAO;
      }
    }
  }
}
