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

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AuditoriaDao_Impl implements AuditoriaDao {
  // Database handle shared by the insertion adapter and every query; all reads and writes in this
  // class go through it.
  private final RoomDatabase __db;

  // Built once in the constructor and reused for every insert, so the INSERT statement text and
  // binding logic live in one place.
  private final EntityInsertionAdapter<Auditoria> __insertionAdapterOfAuditoria;

  public AuditoriaDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAuditoria = new EntityInsertionAdapter<Auditoria>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // `nullif(?, 0)` turns an id of 0 into NULL so SQLite assigns a fresh rowid. An entity
        // with id 0 gets the next id; one with id 42 is inserted as 42. Under OR ABORT, a clash
        // with an existing 42 aborts the statement and throws instead of replacing the row.
        return "INSERT OR ABORT INTO `auditoria` (`id`,`fecha`,`usuarioId`,`usuarioNombre`,`accion`,`entidad`,`entidadId`,`detalle`,`hashPrevio`,`hash`,`uuid`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final Auditoria entity) {
        // Bind positions 1 to 11 follow the column list in createQuery exactly; reordering either
        // side silently stores values in the wrong columns.
        statement.bindLong(1, entity.getId());
        statement.bindLong(2, entity.getFecha());
        // usuarioId is a nullable Long, so it is bound as SQL NULL instead of being unboxed, which
        // would throw on null.
        if (entity.getUsuarioId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindLong(3, entity.getUsuarioId());
        }
        // usuarioNombre, accion, detalle, hashPrevio, hash and uuid are bound without a null
        // check, so callers are expected to supply values for them.
        statement.bindString(4, entity.getUsuarioNombre());
        statement.bindString(5, entity.getAccion());
        // entidad and entidadId are optional and follow the same null-to-NULL pattern as
        // usuarioId.
        if (entity.getEntidad() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getEntidad());
        }
        if (entity.getEntidadId() == null) {
          statement.bindNull(7);
        } else {
          statement.bindLong(7, entity.getEntidadId());
        }
        statement.bindString(8, entity.getDetalle());
        statement.bindString(9, entity.getHashPrevio());
        statement.bindString(10, entity.getHash());
        statement.bindString(11, entity.getUuid());
      }
    };
  }

  @Override
  public Object insertar(final Auditoria auditoria, final Continuation<? super Long> $completion) {
    // The `true` flag runs the callable as a transactional write off the caller's thread; the
    // suspending caller resumes with the returned id.
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      @NonNull
      public Long call() throws Exception {
        // The insert only commits if insertAndReturnId returns normally. If it throws,
        // setTransactionSuccessful is skipped and endTransaction in the finally block rolls the
        // insert back.
        __db.beginTransaction();
        try {
          // Returns the rowid of the new row, so a caller that passed id 0 learns the id SQLite
          // assigned.
          final Long _result = __insertionAdapterOfAuditoria.insertAndReturnId(auditoria);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object ultimo(final Continuation<? super Auditoria> $completion) {
    // The newest row is chosen by highest id, not by the fecha timestamp; the two orders differ if
    // rows carry out-of-order dates.
    final String _sql = "SELECT * FROM auditoria ORDER BY id DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The cancellation signal is handed to execute so coroutine cancellation can reach the read;
    // the cursor query below itself is passed null.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Auditoria>() {
      @Override
      @Nullable
      public Auditoria call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up by name once per query. getColumnIndexOrThrow throws if
          // a column is missing, so the table schema must keep all eleven names.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfFecha = CursorUtil.getColumnIndexOrThrow(_cursor, "fecha");
          final int _cursorIndexOfUsuarioId = CursorUtil.getColumnIndexOrThrow(_cursor, "usuarioId");
          final int _cursorIndexOfUsuarioNombre = CursorUtil.getColumnIndexOrThrow(_cursor, "usuarioNombre");
          final int _cursorIndexOfAccion = CursorUtil.getColumnIndexOrThrow(_cursor, "accion");
          final int _cursorIndexOfEntidad = CursorUtil.getColumnIndexOrThrow(_cursor, "entidad");
          final int _cursorIndexOfEntidadId = CursorUtil.getColumnIndexOrThrow(_cursor, "entidadId");
          final int _cursorIndexOfDetalle = CursorUtil.getColumnIndexOrThrow(_cursor, "detalle");
          final int _cursorIndexOfHashPrevio = CursorUtil.getColumnIndexOrThrow(_cursor, "hashPrevio");
          final int _cursorIndexOfHash = CursorUtil.getColumnIndexOrThrow(_cursor, "hash");
          final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
          final Auditoria _result;
          // On an empty table moveToFirst is false and the method resolves to null, so callers
          // must handle a missing row.
          if (_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpFecha;
            _tmpFecha = _cursor.getLong(_cursorIndexOfFecha);
            final Long _tmpUsuarioId;
            if (_cursor.isNull(_cursorIndexOfUsuarioId)) {
              _tmpUsuarioId = null;
            } else {
              _tmpUsuarioId = _cursor.getLong(_cursorIndexOfUsuarioId);
            }
            final String _tmpUsuarioNombre;
            _tmpUsuarioNombre = _cursor.getString(_cursorIndexOfUsuarioNombre);
            final String _tmpAccion;
            _tmpAccion = _cursor.getString(_cursorIndexOfAccion);
            final String _tmpEntidad;
            if (_cursor.isNull(_cursorIndexOfEntidad)) {
              _tmpEntidad = null;
            } else {
              _tmpEntidad = _cursor.getString(_cursorIndexOfEntidad);
            }
            final Long _tmpEntidadId;
            if (_cursor.isNull(_cursorIndexOfEntidadId)) {
              _tmpEntidadId = null;
            } else {
              _tmpEntidadId = _cursor.getLong(_cursorIndexOfEntidadId);
            }
            final String _tmpDetalle;
            _tmpDetalle = _cursor.getString(_cursorIndexOfDetalle);
            final String _tmpHashPrevio;
            _tmpHashPrevio = _cursor.getString(_cursorIndexOfHashPrevio);
            final String _tmpHash;
            _tmpHash = _cursor.getString(_cursorIndexOfHash);
            final String _tmpUuid;
            _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
            // Constructor arguments follow the entity's field order; this must stay in step with
            // the Auditoria constructor.
            _result = new Auditoria(_tmpId,_tmpFecha,_tmpUsuarioId,_tmpUsuarioNombre,_tmpAccion,_tmpEntidad,_tmpEntidadId,_tmpDetalle,_tmpHashPrevio,_tmpHash,_tmpUuid);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // The cursor is closed and the pooled statement released even on failure; after release
          // the statement must not be touched again.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Flow<List<Auditoria>> buscar(final long desde, final long hasta, final String texto) {
    // The date range is half-open: with desde=1000 and hasta=2000, fecha 1000 matches and fecha
    // 2000 does not. texto is matched as a substring of any of the three text columns, and LIKE
    // wildcards inside texto are not escaped. At most the 500 highest ids are returned, newest
    // first.
    final String _sql = "\n"
            + "        SELECT * FROM auditoria\n"
            + "        WHERE fecha >= ? AND fecha < ?\n"
            + "          AND (usuarioNombre LIKE '%' || ? || '%'\n"
            + "               OR accion LIKE '%' || ? || '%'\n"
            + "               OR detalle LIKE '%' || ? || '%')\n"
            + "        ORDER BY id DESC\n"
            + "        LIMIT 500\n"
            + "    ";
    // Five placeholders: the two range bounds, then texto bound three times, once for each LIKE
    // clause.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 5);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, desde);
    _argIndex = 2;
    _statement.bindLong(_argIndex, hasta);
    _argIndex = 3;
    _statement.bindString(_argIndex, texto);
    _argIndex = 4;
    _statement.bindString(_argIndex, texto);
    _argIndex = 5;
    _statement.bindString(_argIndex, texto);
    // The Flow observes the `auditoria` table: each insert through this DAO invalidates it and
    // re-runs the callable, emitting a fresh list.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"auditoria"}, new Callable<List<Auditoria>>() {
      @Override
      @NonNull
      public List<Auditoria> call() throws Exception {
        // Each emission opens a new cursor on the same bound statement, which is why the statement
        // is not released here.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfFecha = CursorUtil.getColumnIndexOrThrow(_cursor, "fecha");
          final int _cursorIndexOfUsuarioId = CursorUtil.getColumnIndexOrThrow(_cursor, "usuarioId");
          final int _cursorIndexOfUsuarioNombre = CursorUtil.getColumnIndexOrThrow(_cursor, "usuarioNombre");
          final int _cursorIndexOfAccion = CursorUtil.getColumnIndexOrThrow(_cursor, "accion");
          final int _cursorIndexOfEntidad = CursorUtil.getColumnIndexOrThrow(_cursor, "entidad");
          final int _cursorIndexOfEntidadId = CursorUtil.getColumnIndexOrThrow(_cursor, "entidadId");
          final int _cursorIndexOfDetalle = CursorUtil.getColumnIndexOrThrow(_cursor, "detalle");
          final int _cursorIndexOfHashPrevio = CursorUtil.getColumnIndexOrThrow(_cursor, "hashPrevio");
          final int _cursorIndexOfHash = CursorUtil.getColumnIndexOrThrow(_cursor, "hash");
          final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
          // The list is pre-sized to the row count; with no matches the loop never runs and an
          // empty list is emitted, never null.
          final List<Auditoria> _result = new ArrayList<Auditoria>(_cursor.getCount());
          // moveToNext starts before the first row, so every row is visited once.
          while (_cursor.moveToNext()) {
            final Auditoria _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpFecha;
            _tmpFecha = _cursor.getLong(_cursorIndexOfFecha);
            final Long _tmpUsuarioId;
            if (_cursor.isNull(_cursorIndexOfUsuarioId)) {
              _tmpUsuarioId = null;
            } else {
              _tmpUsuarioId = _cursor.getLong(_cursorIndexOfUsuarioId);
            }
            final String _tmpUsuarioNombre;
            _tmpUsuarioNombre = _cursor.getString(_cursorIndexOfUsuarioNombre);
            final String _tmpAccion;
            _tmpAccion = _cursor.getString(_cursorIndexOfAccion);
            final String _tmpEntidad;
            if (_cursor.isNull(_cursorIndexOfEntidad)) {
              _tmpEntidad = null;
            } else {
              _tmpEntidad = _cursor.getString(_cursorIndexOfEntidad);
            }
            final Long _tmpEntidadId;
            if (_cursor.isNull(_cursorIndexOfEntidadId)) {
              _tmpEntidadId = null;
            } else {
              _tmpEntidadId = _cursor.getLong(_cursorIndexOfEntidadId);
            }
            final String _tmpDetalle;
            _tmpDetalle = _cursor.getString(_cursorIndexOfDetalle);
            final String _tmpHashPrevio;
            _tmpHashPrevio = _cursor.getString(_cursorIndexOfHashPrevio);
            final String _tmpHash;
            _tmpHash = _cursor.getString(_cursorIndexOfHash);
            final String _tmpUuid;
            _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
            _item = new Auditoria(_tmpId,_tmpFecha,_tmpUsuarioId,_tmpUsuarioNombre,_tmpAccion,_tmpEntidad,_tmpEntidadId,_tmpDetalle,_tmpHashPrevio,_tmpHash,_tmpUuid);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Only the cursor is closed per run; the statement must outlive individual emissions.
          _cursor.close();
        }
      }

      // The pooled statement is released only when this callable object is finalized, that is,
      // once the Flow and its query are no longer referenced.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Object todos(final Continuation<? super List<Auditoria>> $completion) {
    // Full table in ascending id order, with no limit, so the result grows with the table and is
    // loaded entirely into memory.
    final String _sql = "SELECT * FROM auditoria ORDER BY id";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // Read-only, non-transactional execution; the cancellation signal lets a cancelled coroutine
    // abandon the wait.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<Auditoria>>() {
      @Override
      @NonNull
      public List<Auditoria> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfFecha = CursorUtil.getColumnIndexOrThrow(_cursor, "fecha");
          final int _cursorIndexOfUsuarioId = CursorUtil.getColumnIndexOrThrow(_cursor, "usuarioId");
          final int _cursorIndexOfUsuarioNombre = CursorUtil.getColumnIndexOrThrow(_cursor, "usuarioNombre");
          final int _cursorIndexOfAccion = CursorUtil.getColumnIndexOrThrow(_cursor, "accion");
          final int _cursorIndexOfEntidad = CursorUtil.getColumnIndexOrThrow(_cursor, "entidad");
          final int _cursorIndexOfEntidadId = CursorUtil.getColumnIndexOrThrow(_cursor, "entidadId");
          final int _cursorIndexOfDetalle = CursorUtil.getColumnIndexOrThrow(_cursor, "detalle");
          final int _cursorIndexOfHashPrevio = CursorUtil.getColumnIndexOrThrow(_cursor, "hashPrevio");
          final int _cursorIndexOfHash = CursorUtil.getColumnIndexOrThrow(_cursor, "hash");
          final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
          // Pre-sizing matches buscar; an empty table yields an empty list rather than null.
          final List<Auditoria> _result = new ArrayList<Auditoria>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Auditoria _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpFecha;
            _tmpFecha = _cursor.getLong(_cursorIndexOfFecha);
            final Long _tmpUsuarioId;
            if (_cursor.isNull(_cursorIndexOfUsuarioId)) {
              _tmpUsuarioId = null;
            } else {
              _tmpUsuarioId = _cursor.getLong(_cursorIndexOfUsuarioId);
            }
            final String _tmpUsuarioNombre;
            _tmpUsuarioNombre = _cursor.getString(_cursorIndexOfUsuarioNombre);
            final String _tmpAccion;
            _tmpAccion = _cursor.getString(_cursorIndexOfAccion);
            final String _tmpEntidad;
            if (_cursor.isNull(_cursorIndexOfEntidad)) {
              _tmpEntidad = null;
            } else {
              _tmpEntidad = _cursor.getString(_cursorIndexOfEntidad);
            }
            final Long _tmpEntidadId;
            if (_cursor.isNull(_cursorIndexOfEntidadId)) {
              _tmpEntidadId = null;
            } else {
              _tmpEntidadId = _cursor.getLong(_cursorIndexOfEntidadId);
            }
            final String _tmpDetalle;
            _tmpDetalle = _cursor.getString(_cursorIndexOfDetalle);
            final String _tmpHashPrevio;
            _tmpHashPrevio = _cursor.getString(_cursorIndexOfHashPrevio);
            final String _tmpHash;
            _tmpHash = _cursor.getString(_cursorIndexOfHash);
            final String _tmpUuid;
            _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
            _item = new Auditoria(_tmpId,_tmpFecha,_tmpUsuarioId,_tmpUsuarioNombre,_tmpAccion,_tmpEntidad,_tmpEntidadId,_tmpDetalle,_tmpHashPrevio,_tmpHash,_tmpUuid);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          // Unlike buscar, this statement is single-use, so it is released as soon as the list is
          // built.
          _statement.release();
        }
      }
    }, $completion);
  }

  // No type converters are required because every column maps to a long, Long or String.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
