package br.com.torbevo.apps.model.database;

import android.database.Cursor;

import androidx.room.a0_2;
import androidx.room.h_2;
import androidx.room.i_2;
import androidx.room.u_2;
import androidx.room.x_2;

import br.com.torbevo.apps.model.VideoModel;

import c1.a_2;
import c1.b_2;

import e1.n_2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class VideoDao_Impl implements VideoDao {
  private final u_2 __db;

  private final i_2<VideoModel> __insertionAdapterOfVideoModel;

  private final h_2<VideoModel> __updateAdapterOfVideoModel;

  private final a0_2 __preparedStmtOfDeleteById;

  public VideoDao_Impl(u_2 __db) {
    this.__db = __db;
    this.__insertionAdapterOfVideoModel = new i_2<VideoModel>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT: a duplicate id fails the statement instead of replacing the existing row.
        return "INSERT OR ABORT INTO `video` (`id`,`progressSeconds`) VALUES (?,?)";
      }

      @Override
      public void bind(n_2 statement, VideoModel entity) {
        // A null id takes its own branch; `id` is declared NOT NULL, so such a row cannot be
        // stored.
        if (entity.getId() == null) {
          statement.B0(1);
        } else {
          statement.k0(1, entity.getId());
        }
        statement.o0(2, entity.getProgressSeconds());
      }
    };
    this.__updateAdapterOfVideoModel = new h_2<VideoModel>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `video` SET `id` = ?,`progressSeconds` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(n_2 statement, VideoModel entity) {
        if (entity.getId() == null) {
          statement.B0(1);
        } else {
          statement.k0(1, entity.getId());
        }
        statement.o0(2, entity.getProgressSeconds());
        // The id is bound twice, once as the SET value (1) and once in WHERE (3). The row is
        // matched by id and its key is rewritten to itself.
        if (entity.getId() == null) {
          statement.B0(3);
        } else {
          statement.k0(3, entity.getId());
        }
      }
    };
    this.__preparedStmtOfDeleteById = new a0_2(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM video WHERE id = ?";
        return _query;
      }
    };
  }

  @Override
  public void insert(final VideoModel videoModel) {
    __db.assertNotSuspendingTransaction();
    // endTransaction in finally means a thrown insert never reaches setTransactionSuccessful and
    // is not committed.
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
      // If no row has this id, the UPDATE changes nothing.
      __updateAdapterOfVideoModel.handle(videoModel);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteById(final String id) {
    __db.assertNotSuspendingTransaction();
    final n_2 _stmt = __preparedStmtOfDeleteById.acquire();
    // With a null id, `id = ?` compares against NULL and matches no row.
    if (id == null) {
      _stmt.B0(1);
    } else {
      _stmt.k0(1, id);
    }
    __db.beginTransaction();
    try {
      _stmt.r();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Released after the transaction ends, even on failure, so the shared statement can be
      // acquired again.
      __preparedStmtOfDeleteById.release(_stmt);
    }
  }

  // `id` is the primary key, so the list holds at most one item; it is empty when nothing matches.
  @Override
  public List<VideoModel> getById(final String id) {
    final String _sql = "SELECT * FROM video WHERE id = ?";
    final x_2 _statement = x_2.j(_sql, 1);
    if (id == null) {
      _statement.B0(1);
    } else {
      _statement.k0(1, id);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = b_2.b(__db, _statement, false, null);
    try {
      // Columns are looked up by name, so SELECT * column order does not matter.
      final int _cursorIndexOfId = a_2.e(_cursor, "id");
      final int _cursorIndexOfProgressSeconds = a_2.e(_cursor, "progressSeconds");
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
        _tmpProgressSeconds = _cursor.getLong(_cursorIndexOfProgressSeconds);
        _item = new VideoModel(_tmpId,_tmpProgressSeconds);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Runs on every path, including exceptions, so the cursor and statement are always freed.
      _cursor.close();
      _statement.release();
    }
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
