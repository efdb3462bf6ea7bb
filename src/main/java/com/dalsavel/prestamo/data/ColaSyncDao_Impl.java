/*
 * Manages the cola_sync table, a queue of pending changes in which each entry holds a table name,
 * row id, uuid, operation and fecha and is ordered by ascending id. lote reads the lowest ids up
 * to a limit, confirmar deletes every entry up to a given id, and descartarDesde deletes the tail
 * of the queue from a given id. A caller can therefore take a batch, process it and confirm the
 * highest id it returned. pendientes is a Flow of the queue size that updates on every change, and
 * ultimoId reports the highest id present. Both delete statements are compiled once and shared
 * between calls.
 */
package com.dalsavel.prestamo.data;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ColaSyncDao_Impl implements ColaSyncDao {
  // Database shared by every query and by both reusable delete statements.
  private final RoomDatabase db;

  // Reusable compiled DELETE of every entry with id at or below the bound.
  private final SharedSQLiteStatement sentenciaConfirmar;

  // Reusable compiled DELETE of the queue's tail starting at a given id.
  private final SharedSQLiteStatement sentenciaDescartarDesde;

  public ColaSyncDao_Impl(final RoomDatabase db) {
    this.db = db;
    this.sentenciaConfirmar = new SharedSQLiteStatement(db) {
      @Override
      public String createQuery() {
        // <= removes the given id and every lower one. Example: with ids 4, 7 and 9 queued,
        // confirmar(7) leaves only 9.
        final String _query = "DELETE FROM cola_sync WHERE id <= ?";
        return _query;
      }
    };
    this.sentenciaDescartarDesde = new SharedSQLiteStatement(db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM cola_sync WHERE id >= ?";
        return _query;
      }
    };
  }

  @Override
  public Object confirmar(final long hastaId, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // acquire hands out the shared statement; it is bound before the transaction starts and
        // given back by release in the outer finally, even if the delete or the commit throws.
        final SupportSQLiteStatement _stmt = sentenciaConfirmar.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, hastaId);
        try {
          db.beginTransaction();
          try {
            // The deleted-row count is ignored, so confirming an id that is already gone does
            // nothing and raises no error.
            _stmt.executeUpdateDelete();
            db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            db.endTransaction();
          }
        } finally {
          sentenciaConfirmar.release(_stmt);
        }
      }
    }, $completion);
  }

  // Deletes entries with id greater than or equal to desdeId; desdeId itself goes too.
  @Override
  public Object descartarDesde(final long desdeId, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // Same acquire, bind, transaction and release order as confirmar, using the >= statement.
        // Example: with ids 4, 7 and 9 queued, descartarDesde(7) leaves only 4.
        final SupportSQLiteStatement _stmt = sentenciaDescartarDesde.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, desdeId);
        try {
          db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            db.endTransaction();
          }
        } finally {
          sentenciaDescartarDesde.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Flow<Integer> pendientes() {
    // COUNT(*) returns one row, so the 0 branch below is only a fallback.
    final String _sql = "SELECT COUNT(*) FROM cola_sync";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Re-queries and emits a new count whenever cola_sync is written.
    return CoroutinesRoom.createFlow(db, false, new String[]{"cola_sync"}, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final Integer _result;
          if (_cursor.moveToFirst()) {
            final int _tmp;
            _tmp = _cursor.getInt(0);
            _result = _tmp;
          } else {
            _result = 0;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The statement lives as long as the Flow and is released only when the callable is
        // finalized.
        _statement.release();
      }
    });
  }

  @Override
  public Object lote(final int limite, final Continuation<? super List<CambioPendiente>> $completion) {
    // Ordered by ascending id, so a batch starts at the lowest ids; limite 0 gives an empty list,
    // and in SQLite a negative limite means no limit.
    final String _sql = "SELECT * FROM cola_sync ORDER BY id LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, limite);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<List<CambioPendiente>>() {
      @Override
      public List<CambioPendiente> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          // Columns are found by name, so SELECT * tolerates any column order; a missing column
          // throws.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfTabla = CursorUtil.getColumnIndexOrThrow(_cursor, "tabla");
          final int _cursorIndexOfFilaId = CursorUtil.getColumnIndexOrThrow(_cursor, "filaId");
          final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
          final int _cursorIndexOfOperacion = CursorUtil.getColumnIndexOrThrow(_cursor, "operacion");
          final int _cursorIndexOfFecha = CursorUtil.getColumnIndexOrThrow(_cursor, "fecha");
          final List<CambioPendiente> _result = new ArrayList<CambioPendiente>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final CambioPendiente _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpTabla;
            _tmpTabla = _cursor.getString(_cursorIndexOfTabla);
            final long _tmpFilaId;
            _tmpFilaId = _cursor.getLong(_cursorIndexOfFilaId);
            final String _tmpUuid;
            _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
            final String _tmpOperacion;
            _tmpOperacion = _cursor.getString(_cursorIndexOfOperacion);
            final long _tmpFecha;
            _tmpFecha = _cursor.getLong(_cursorIndexOfFecha);
            _item = new CambioPendiente(_tmpId,_tmpTabla,_tmpFilaId,_tmpUuid,_tmpOperacion,_tmpFecha);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object ultimoId(final Continuation<? super Long> $completion) {
    // Highest id in the queue; passing it to confirmar would remove every entry present when it
    // was read.
    final String _sql = "SELECT MAX(id) FROM cola_sync";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<Long>() {
      @Override
      public Long call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final Long _result;
          // MAX returns one row even on an empty table, so the outer else is only a fallback.
          if (_cursor.moveToFirst()) {
            final Long _tmp;
            // An empty queue therefore returns 0, not null.
            if (_cursor.isNull(0)) {
              _tmp = 0L;
            } else {
              _tmp = _cursor.getLong(0);
            }
            _result = _tmp;
          } else {
            _result = 0L;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // This DAO needs no type converters; every column maps to a long, int or String.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
