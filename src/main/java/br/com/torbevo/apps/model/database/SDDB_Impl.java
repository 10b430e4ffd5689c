package br.com.torbevo.apps.model.database;

import androidx.room.f_2;
import androidx.room.o_2;
import androidx.room.w_2;

import e1.j_2;
import e1.k_2;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class SDDB_Impl extends SDDB {
  private volatile VideoDao _videoDao;

  @Override
  protected o_2 createInvalidationTracker() {
    // Only the `video` table is tracked; there are no shadow tables or views.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new o_2(this, _shadowTablesMap, _viewTables, "video");
  }

  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    final j_2 _db = super.getOpenHelper().getWritableDatabase();
    try {
      // The delete runs inside a transaction, so it commits only if setTransactionSuccessful is
      // reached.
      super.beginTransaction();
      _db.o("DELETE FROM `video`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Runs after endTransaction because SQLite refuses VACUUM inside an open transaction. The
      // returned object is closed at once; only the checkpoint's side effect matters.
      _db.u0("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.D0()) {
        _db.o("VACUUM");
      }
    }
  }

  @Override
  protected k_2 createOpenHelper(f_2 configuration) {
    final w_2 _openCallback = new w_2(configuration, new w_2.b_2(9) {
      @Override
      public void createAllTables(j_2 _db) {
        // IF NOT EXISTS makes a repeated call a no-op for tables that already exist.
        _db.o("CREATE TABLE IF NOT EXISTS `video` (`id` TEXT NOT NULL, `progressSeconds` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        _db.o("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The hash literal here also appears in the constructor arguments below; change both
        // together. Fixed id 42 with INSERT OR REPLACE keeps a single row.
        _db.o("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'e2d2254a22b18c56dcaa317b2b2c8e97')");
      }

      @Override
      public void dropAllTables(j_2 _db) {
        _db.o("DROP TABLE IF EXISTS `video`");
        // mCallbacks may be null, so callbacks are only notified when a list exists.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).b(_db);
          }
        }
      }

      @Override
      public void onCreate(j_2 _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).a(_db);
          }
        }
      }

      @Override
      public void onOpen(j_2 _db) {
        // Stored before the tracker and callbacks run, so they see the opened database.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).c(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(j_2 _db) {
        c1.b_2.a(_db);
      }

      @Override
      public void onPostMigrate(j_2 _db) {
      }

      @Override
      public w_2.c_2 onValidateSchema(j_2 _db) {
        final HashMap<String, c1.e_2.a_2> _columnsVideo = new HashMap<String, c1.e_2.a_2>(2);
        _columnsVideo.put("id", new c1.e_2.a_2("id", "TEXT", true, 1, null, 1));
        _columnsVideo.put("progressSeconds", new c1.e_2.a_2("progressSeconds", "INTEGER", true, 0, null, 1));
        final HashSet<c1.e_2.c_2> _foreignKeysVideo = new HashSet<c1.e_2.c_2>(0);
        final HashSet<c1.e_2.e_3> _indicesVideo = new HashSet<c1.e_2.e_3>(0);
        final c1.e_2 _infoVideo = new c1.e_2("video", _columnsVideo, _foreignKeysVideo, _indicesVideo);
        final c1.e_2 _existingVideo = c1.e_2.a(_db, "video");
        // If the expected description and the one read for `video` differ, the result is false and
        // carries both for diagnosis. Otherwise it is true with no message.
        if (!_infoVideo.equals(_existingVideo)) {
          return new w_2.c_2(false, "video(br.com.torbevo.apps.model.VideoModel).\n"
                  + " Expected:\n" + _infoVideo + "\n"
                  + " Found:\n" + _existingVideo);
        }
        return new w_2.c_2(true, null);
      }
    }, "e2d2254a22b18c56dcaa317b2b2c8e97", "1c367cd49ff543a2bd55569cea335f60");
    final k_2.b_2 _sqliteConfig = k_2.b_2.a(configuration.a)
        .c(configuration.b)
        .b(_openCallback)
        .a();
    final k_2 _helper = configuration.c.a(_sqliteConfig);
    return _helper;
  }

  @Override
  public List<b1.a_2> getAutoMigrations(
      Map<Class<Object>, Object> autoMigrationSpecs) {
    // No auto-migrations; an empty list is returned.
    return Arrays.asList();
  }

  @Override
  public Set<Class<Object>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<Object>> _autoMigrationSpecs = new HashSet<Class<Object>>();
    return _autoMigrationSpecs;
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // VideoDao_Impl reports an empty converter list.
    _typeConvertersMap.put(VideoDao.class, VideoDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public VideoDao getVideoDao() {
    // Double-checked locking. The field is volatile so other threads see a fully built DAO. The
    // second check inside the lock stops two threads each creating one.
    if (_videoDao != null) {
      return _videoDao;
    } else {
      synchronized(this) {
        if(_videoDao == null) {
          _videoDao = new VideoDao_Impl(this);
        }
        return _videoDao;
      }
    }
  }
}
