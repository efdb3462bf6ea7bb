/*
 * Reads and writes zonas and their grupos through Room. Three adapters built once in the
 * constructor hold the INSERT and UPDATE SQL and bind entity fields into it; insertarZona,
 * insertarGrupo and actualizarZona each run one adapter inside a database transaction through
 * CoroutinesRoom.execute. zonas and gruposDeZona return Flows that re-run their query whenever
 * their table changes, while porNombre is a one-shot lookup. The boolean activa is stored as 1 or
 * 0 and turned back into a boolean on read.
 */
package com.dalsavel.prestamo.data;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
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

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ZonaDao_Impl implements ZonaDao {
  private final RoomDatabase db;

  // Holds the zonas INSERT and its binding, reused for every insertarZona call.
  private final EntityInsertionAdapter<Zona> __insertionAdapterOfZona;

  private final EntityInsertionAdapter<Grupo> __insertionAdapterOfGrupo;

  private final EntityDeletionOrUpdateAdapter<Zona> __updateAdapterOfZona;

  // All three adapters are created here against the same database, so they exist before any DAO
  // method runs.
  public ZonaDao_Impl(final RoomDatabase __db) {
    this.db = __db;
    this.__insertionAdapterOfZona = new EntityInsertionAdapter<Zona>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL so SQLite assigns the next rowid, while a
        // nonzero id is inserted as given; OR ABORT makes a constraint violation, such as a
        // duplicate id, fail the statement with an exception.
        return "INSERT OR ABORT INTO `zonas` (`id`,`nombre`,`activa`,`uuid`) VALUES (nullif(?, 0),?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final Zona entity) {
        statement.bindLong(1, entity.getId());
        statement.bindString(2, entity.getNombre());
        // activa is stored as 1 for true and 0 for false; the readers below treat any nonzero
        // value as true.
        final int _tmp = entity.getActiva() ? 1 : 0;
        statement.bindLong(3, _tmp);
        statement.bindString(4, entity.getUuid());
      }
    };
    this.__insertionAdapterOfGrupo = new EntityInsertionAdapter<Grupo>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Same nullif rule: a Grupo with id 0 gets a generated id, and its zonaId is stored as
        // given.
        return "INSERT OR ABORT INTO `grupos` (`id`,`zonaId`,`nombre`) VALUES (nullif(?, 0),?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final Grupo entity) {
        statement.bindLong(1, entity.getId());
        statement.bindLong(2, entity.getZonaId());
        statement.bindString(3, entity.getNombre());
      }
    };
    this.__updateAdapterOfZona = new EntityDeletionOrUpdateAdapter<Zona>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Rows are matched by id, which is bound both as the new id (position 1) and in the WHERE
        // clause (position 5), so the id itself never changes; a Zona whose id matches no row
        // changes nothing.
        return "UPDATE OR ABORT `zonas` SET `id` = ?,`nombre` = ?,`activa` = ?,`uuid` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final Zona entity) {
        statement.bindLong(1, entity.getId());
        statement.bindString(2, entity.getNombre());
        final int _tmp = entity.getActiva() ? 1 : 0;
        statement.bindLong(3, _tmp);
        statement.bindString(4, entity.getUuid());
        statement.bindLong(5, entity.getId());
      }
    };
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public Object insertarZona(final Zona zona, final Continuation<? super Long> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Long>() {
      @Override
      @NonNull
      public Long call() throws Exception {
        // If the insert throws, setTransactionSuccessful is skipped and endTransaction in the
        // finally block rolls the transaction back.
        db.beginTransaction();
        try {
          // insertAndReturnId yields the rowid of the new row, which is the generated id when
          // zona.id was 0.
          final Long _result = __insertionAdapterOfZona.insertAndReturnId(zona);
          db.setTransactionSuccessful();
          return _result;
        } finally {
          db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object insertarGrupo(final Grupo grupo, final Continuation<? super Long> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Long>() {
      @Override
      @NonNull
      public Long call() throws Exception {
        db.beginTransaction();
        try {
          // Returns the new grupo's rowid, generated when grupo.id was 0.
          final Long _result = __insertionAdapterOfGrupo.insertAndReturnId(grupo);
          db.setTransactionSuccessful();
          return _result;
        } finally {
          db.endTransaction();
        }
      }
    }, $completion);
  }

  // Overwrites every column of the zona with the matching id inside a transaction; it returns
  // Unit, so callers are not told whether any row matched.
  @Override
  public Object actualizarZona(final Zona zona, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        db.beginTransaction();
        try {
          __updateAdapterOfZona.handle(zona);
          db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Flow<List<Zona>> zonas() {
    // All zonas are listed, active or not, sorted by nombre. The Flow re-runs this query whenever
    // the zonas table is invalidated.
    final String _sql = "SELECT * FROM zonas ORDER BY nombre";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return CoroutinesRoom.createFlow(db, false, new String[] {"zonas"}, new Callable<List<Zona>>() {
      @Override
      @NonNull
      public List<Zona> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          // Columns are looked up by name because SELECT * follows the table's column order; a
          // missing column throws instead of reading the wrong field.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfNombre = CursorUtil.getColumnIndexOrThrow(_cursor, "nombre");
          final int _cursorIndexOfActiva = CursorUtil.getColumnIndexOrThrow(_cursor, "activa");
          final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
          final List<Zona> _result = new ArrayList<Zona>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Zona _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpNombre;
            _tmpNombre = _cursor.getString(_cursorIndexOfNombre);
            final boolean _tmpActiva;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfActiva);
            _tmpActiva = _tmp != 0;
            final String _tmpUuid;
            _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
            _item = new Zona(_tmpId,_tmpNombre,_tmpActiva,_tmpUuid);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The statement stays acquired for the Flow's whole life because every re-run reuses it,
        // and it is released only when this Callable is finalized, unlike one-shot queries that
        // release it in finally.
        _statement.release();
      }
    });
  }

  @Override
  public Object porNombre(final String nombre, final Continuation<? super Zona> $completion) {
    // Both sides go through LOWER, so "norte" finds a zona stored as "Norte"; LIMIT 1 with no
    // ORDER BY keeps only one row when several names differ only in case, and which one is not
    // fixed.
    final String _sql = "SELECT * FROM zonas WHERE LOWER(nombre) = LOWER(?) LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, nombre);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<Zona>() {
      @Override
      @Nullable
      public Zona call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfNombre = CursorUtil.getColumnIndexOrThrow(_cursor, "nombre");
          final int _cursorIndexOfActiva = CursorUtil.getColumnIndexOrThrow(_cursor, "activa");
          final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
          final Zona _result;
          // The result is null when no zona matches the name.
          if (_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpNombre;
            _tmpNombre = _cursor.getString(_cursorIndexOfNombre);
            final boolean _tmpActiva;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfActiva);
            _tmpActiva = _tmp != 0;
            final String _tmpUuid;
            _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
            _result = new Zona(_tmpId,_tmpNombre,_tmpActiva,_tmpUuid);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Emits the grupos of one zona sorted by nombre and re-queries when the grupos table changes;
  // changes to the zonas table alone do not trigger a new emission.
  @Override
  public Flow<List<Grupo>> gruposDeZona(final long zonaId) {
    final String _sql = "SELECT * FROM grupos WHERE zonaId = ? ORDER BY nombre";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // zonaId is bound once, so it stays fixed for every re-run of this Flow.
    _statement.bindLong(_argIndex, zonaId);
    return CoroutinesRoom.createFlow(db, false, new String[] {"grupos"}, new Callable<List<Grupo>>() {
      @Override
      @NonNull
      public List<Grupo> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfZonaId = CursorUtil.getColumnIndexOrThrow(_cursor, "zonaId");
          final int _cursorIndexOfNombre = CursorUtil.getColumnIndexOrThrow(_cursor, "nombre");
          final List<Grupo> _result = new ArrayList<Grupo>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Grupo _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpZonaId;
            _tmpZonaId = _cursor.getLong(_cursorIndexOfZonaId);
            final String _tmpNombre;
            _tmpNombre = _cursor.getString(_cursorIndexOfNombre);
            _item = new Grupo(_tmpId,_tmpZonaId,_tmpNombre);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Same lifetime rule as in zonas: the bound statement is kept until the Callable itself is
        // finalized.
        _statement.release();
      }
    });
  }
}
