/*
 * Persists device key records in the llaves table and looks them up by keyId, both through Room
 * suspending calls. insertar writes one LlaveDispositivo inside a transaction and returns its row
 * id, and porKeyId reads back at most one matching row or null. The boolean activa is stored as an
 * integer, 1 or 0, and converted back to a boolean on read.
 */
package com.dalsavel.prestamo.data;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.coroutines.Continuation;

@SuppressWarnings({"unchecked", "deprecation"})
public final class LlaveDao_Impl implements LlaveDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<LlaveDispositivo> __insertionAdapterOfLlaveDispositivo;

  public LlaveDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfLlaveDispositivo = new EntityInsertionAdapter<LlaveDispositivo>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // nullif turns an id of 0 into NULL, so a new record built with id 0 gets its key from the
        // table; OR IGNORE skips a row that would break a uniqueness constraint instead of
        // throwing.
        return "INSERT OR IGNORE INTO `llaves` (`id`,`keyId`,`dispositivo`,`clavePublicaB64`,`activa`,`creada`) VALUES (nullif(?, 0),?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final LlaveDispositivo entity) {
        statement.bindLong(1, entity.getId());
        statement.bindString(2, entity.getKeyId());
        statement.bindString(3, entity.getDispositivo());
        statement.bindString(4, entity.getClavePublicaB64());
        // SQLite has no boolean type, so true is stored as 1 and false as 0.
        final int _tmp = entity.getActiva() ? 1 : 0;
        statement.bindLong(5, _tmp);
        statement.bindLong(6, entity.getCreada());
      }
    };
  }

  // Returns the new row id, or -1 when OR IGNORE skipped the row, so callers can tell a duplicate
  // from a fresh insert.
  @Override
  public Object insertar(final LlaveDispositivo llave,
      final Continuation<? super Long> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      @NonNull
      public Long call() throws Exception {
        // A transaction wraps the single insert so that the insert and the id it returns are
        // committed together.
        __db.beginTransaction();
        try {
          final Long _result = __insertionAdapterOfLlaveDispositivo.insertAndReturnId(llave);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object porKeyId(final String keyId,
      final Continuation<? super LlaveDispositivo> $completion) {
    // LIMIT 1 keeps the lookup to one row even if several records share a keyId.
    final String _sql = "SELECT * FROM llaves WHERE keyId = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, keyId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // Runs as a non-transactional read that coroutine cancellation can abort through the signal.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<LlaveDispositivo>() {
      @Override
      @Nullable
      public LlaveDispositivo call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfKeyId = CursorUtil.getColumnIndexOrThrow(_cursor, "keyId");
          final int _cursorIndexOfDispositivo = CursorUtil.getColumnIndexOrThrow(_cursor, "dispositivo");
          final int _cursorIndexOfClavePublicaB64 = CursorUtil.getColumnIndexOrThrow(_cursor, "clavePublicaB64");
          final int _cursorIndexOfActiva = CursorUtil.getColumnIndexOrThrow(_cursor, "activa");
          final int _cursorIndexOfCreada = CursorUtil.getColumnIndexOrThrow(_cursor, "creada");
          final LlaveDispositivo _result;
          // An empty cursor means no key has this keyId, and the method then returns null instead
          // of throwing.
          if (_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpKeyId;
            _tmpKeyId = _cursor.getString(_cursorIndexOfKeyId);
            final String _tmpDispositivo;
            _tmpDispositivo = _cursor.getString(_cursorIndexOfDispositivo);
            final String _tmpClavePublicaB64;
            _tmpClavePublicaB64 = _cursor.getString(_cursorIndexOfClavePublicaB64);
            final boolean _tmpActiva;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfActiva);
            // Any non-zero stored value reads as active, not just 1; for example, 2 also gives
            // true.
            _tmpActiva = _tmp != 0;
            final long _tmpCreada;
            _tmpCreada = _cursor.getLong(_cursorIndexOfCreada);
            _result = new LlaveDispositivo(_tmpId,_tmpKeyId,_tmpDispositivo,_tmpClavePublicaB64,_tmpActiva,_tmpCreada);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          // The statement is released after the single read, so each lookup acquires and binds its
          // own.
          _statement.release();
        }
      }
    }, $completion);
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
