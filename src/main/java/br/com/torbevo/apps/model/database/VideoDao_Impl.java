/*
 * Room-backed data access for `video` rows, mapping VideoModel's id and progressSeconds to and
 * from SQL. Writes go through adapters or a pooled statement built once in the constructor, and
 * each runs inside its own transaction on the shared RoomDatabase; the lookup builds a fresh query
 * per call and maps cursor rows back to VideoModel.
 */
package br.com.torbevo.apps.model.database;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import br.com.torbevo.apps.model.VideoModel;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class VideoDao_Impl implements VideoDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<VideoModel> __insertionAdapterOfVideoModel;

  private final EntityDeletionOrUpdateAdapter<VideoModel> __updateAdapterOfVideoModel;

  // One compiled DELETE reused across calls; every acquire must be paired with a release.
  private final SharedSQLiteStatement __preparedStmtOfDeleteById;

  public VideoDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfVideoModel = new EntityInsertionAdapter<VideoModel>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT: a duplicate id violates the primary key, so the insert throws and that
        // statement is rolled back.
        return "INSERT OR ABORT INTO `video` (`id`,`progressSeconds`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, VideoModel entity) {
        // A null id binds NULL, which the NOT NULL id column rejects, so the insert fails.
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getId());
        }
        statement.bindLong(2, entity.getProgressSeconds());
      }
    };
    this.__updateAdapterOfVideoModel = new EntityDeletionOrUpdateAdapter<VideoModel>(__db) {
      @Override
      public String createQuery() {
        // Binds id at slot 1 (SET) and slot 3 (WHERE), so the matched row keeps its key and only
        // progressSeconds changes; when no row matches, nothing changes.
        return "UPDATE OR ABORT `video` SET `id` = ?,`progressSeconds` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, VideoModel entity) {
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getId());
        }
        statement.bindLong(2, entity.getProgressSeconds());
        if (entity.getId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getId());
        }
      }
    };
    this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM video WHERE id = ?";
        return _query;
      }
    };
  }

  @Override
  public void insert(final VideoModel videoModel) {
    // Rejects use inside a suspending transaction; the insert commits only if no exception escapes
    // before setTransactionSuccessful.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfVideoModel.insert(videoModel);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final VideoModel videoModel) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfVideoModel.handle(videoModel);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteById(final String id) {
    __db.assertNotSuspendingTransaction();
    // Acquired before the transaction and released in finally after it ends, so the pooled
    // statement returns even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteById.acquire();
    // SQL `id = NULL` matches nothing, so a null id deletes no rows.
    if (id == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindString(1, id);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteById.release(_stmt);
    }
  }

  // Returns a list, but id is the primary key, so it holds at most one element and is empty when
  // no row matches, including for a null id.
  @Override
  public List<VideoModel> getById(final String id) {
    final String _sql = "SELECT * FROM video WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    if (id == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, id);
    }
    __db.assertNotSuspendingTransaction();
    // false leaves the cursor uncopied, and null passes no cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfProgressSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "progressSeconds");
      final List<VideoModel> _result = new ArrayList<VideoModel>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final VideoModel _item;
        final String _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getString(_cursorIndexOfId);
        }
        final long _tmpProgressSeconds;
        // getLong is read without a null check because progressSeconds is NOT NULL.
        _tmpProgressSeconds = _cursor.getLong(_cursorIndexOfProgressSeconds);
        _item = new VideoModel(_tmpId,_tmpProgressSeconds);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      // Returns the query object to Room's shared pool; it must not be used after this.
      _statement.release();
    }
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
