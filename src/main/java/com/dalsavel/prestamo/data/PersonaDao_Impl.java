/*
 * Stores and reads Persona rows of the personas table through Room and feeds the client lists with
 * live queries. Each write (insertar, actualizar, eliminar) runs in its own transaction through
 * CoroutinesRoom.execute, using statement objects built once in the constructor and reused on
 * every call. The one-shot reads (porId, buscarPorCedula, usosComoPersona) take a pooled
 * RoomSQLiteQuery, bind it, run it away from the caller's thread and give the query back in a
 * finally block. The two client-list queries return Flows that rerun one bound query whenever
 * zonas, prestamos, cuotas or personas change, so that query stays alive as long as the Flow's
 * callable does. All instance methods share the single RoomDatabase given to the constructor.
 */
package com.dalsavel.prestamo.data;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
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

/**
 * Each DAO method here runs exactly one SQL statement and maps its columns by hand, with no other
 * logic.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class PersonaDao_Impl implements PersonaDao {
  // Database behind every statement, transaction and table-watching Flow in this class; it comes
  // from the caller and is never closed here.
  private final RoomDatabase __db;

  // Compiled INSERT for a Persona; the adapter keeps the compiled statement and reuses it across
  // calls instead of preparing the SQL again each time.
  private final EntityInsertionAdapter<Persona> __insertionAdapterOfPersona;

  // Compiled UPDATE that matches rows by id; handle() reports how many rows changed.
  private final EntityDeletionOrUpdateAdapter<Persona> __updateAdapterOfPersona;

  // Shared compiled DELETE by id; each acquire must be paired with a release, which eliminar does
  // in its outer finally.
  private final SharedSQLiteStatement __preparedStmtOfEliminar;

  public PersonaDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPersona = new EntityInsertionAdapter<Persona>(__db) {
      @Override
      protected String createQuery() {
        // nullif(?, 0) sends NULL in place of an id of 0, so a Persona built with id 0 is not
        // stored with a literal 0 and its key comes from SQLite; any other id is stored as given.
        // With OR ABORT a constraint failure throws and leaves existing rows unchanged.
        return "INSERT OR ABORT INTO `personas` (`id`,`cedula`,`nombres`,`apellidos`,`fechaNacimiento`,`sexo`,`estadoCivil`,`telefono`,`direccion`,`ocupacion`,`fotoPerfil`,`fotoCedulaFrente`,`fotoCedulaReverso`,`zonaId`,`archivado`,`uuid`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement, final Persona entity) {
        // Placeholder numbers follow the column list in createQuery one for one; reordering either
        // side without the other stores values in the wrong columns.
        statement.bindLong(1, entity.getId());
        // cedula, nombres, apellidos and uuid are bound with no null check, so these fields are
        // expected to be present; the columns that allow absence bind SQL NULL in the branches
        // below.
        statement.bindString(2, entity.getCedula());
        statement.bindString(3, entity.getNombres());
        statement.bindString(4, entity.getApellidos());
        if (entity.getFechaNacimiento() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getFechaNacimiento());
        }
        if (entity.getSexo() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getSexo());
        }
        if (entity.getEstadoCivil() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getEstadoCivil());
        }
        if (entity.getTelefono() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getTelefono());
        }
        if (entity.getDireccion() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getDireccion());
        }
        if (entity.getOcupacion() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getOcupacion());
        }
        if (entity.getFotoPerfil() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getFotoPerfil());
        }
        if (entity.getFotoCedulaFrente() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getFotoCedulaFrente());
        }
        if (entity.getFotoCedulaReverso() == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, entity.getFotoCedulaReverso());
        }
        if (entity.getZonaId() == null) {
          statement.bindNull(14);
        } else {
          statement.bindLong(14, entity.getZonaId());
        }
        // The boolean is stored as the integer 1 or 0; the readers in this class turn any non-zero
        // value back into true.
        final int _tmp = entity.getArchivado() ? 1 : 0;
        statement.bindLong(15, _tmp);
        statement.bindString(16, entity.getUuid());
      }
    };
    this.__updateAdapterOfPersona = new EntityDeletionOrUpdateAdapter<Persona>(__db) {
      @Override
      protected String createQuery() {
        // Every column, id included, is rewritten from the entity and the row is chosen by WHERE
        // id, so the stored row takes all of the object's current values; an entity whose id
        // matches no row changes nothing.
        return "UPDATE OR ABORT `personas` SET `id` = ?,`cedula` = ?,`nombres` = ?,`apellidos` = ?,`fechaNacimiento` = ?,`sexo` = ?,`estadoCivil` = ?,`telefono` = ?,`direccion` = ?,`ocupacion` = ?,`fotoPerfil` = ?,`fotoCedulaFrente` = ?,`fotoCedulaReverso` = ?,`zonaId` = ?,`archivado` = ?,`uuid` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement, final Persona entity) {
        // Parameter 1 writes back the id the row already has, because it reads the same getter as
        // the WHERE parameter 17.
        statement.bindLong(1, entity.getId());
        statement.bindString(2, entity.getCedula());
        statement.bindString(3, entity.getNombres());
        statement.bindString(4, entity.getApellidos());
        if (entity.getFechaNacimiento() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getFechaNacimiento());
        }
        if (entity.getSexo() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getSexo());
        }
        if (entity.getEstadoCivil() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getEstadoCivil());
        }
        if (entity.getTelefono() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getTelefono());
        }
        if (entity.getDireccion() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getDireccion());
        }
        if (entity.getOcupacion() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getOcupacion());
        }
        if (entity.getFotoPerfil() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getFotoPerfil());
        }
        if (entity.getFotoCedulaFrente() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getFotoCedulaFrente());
        }
        if (entity.getFotoCedulaReverso() == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, entity.getFotoCedulaReverso());
        }
        if (entity.getZonaId() == null) {
          statement.bindNull(14);
        } else {
          statement.bindLong(14, entity.getZonaId());
        }
        final int _tmp = entity.getArchivado() ? 1 : 0;
        statement.bindLong(15, _tmp);
        statement.bindString(16, entity.getUuid());
        // Picks the row to update; since it equals parameter 1, an update never changes a row's
        // id.
        statement.bindLong(17, entity.getId());
      }
    };
    this.__preparedStmtOfEliminar = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM personas WHERE id = ?";
        return _query;
      }
    };
  }

  @Override
  public Object insertar(final Persona persona, final Continuation<? super Long> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      public Long call() throws Exception {
        __db.beginTransaction();
        try {
          // insertAndReturnId returns the rowid SQLite reports for the new row, which is how a
          // caller that passed id 0 learns the key that was given.
          final Long _result = __insertionAdapterOfPersona.insertAndReturnId(persona);
          // Marking success before endTransaction makes it commit; if the insert throws, this line
          // is skipped and endTransaction rolls the insert back.
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object actualizar(final Persona persona, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // handle binds the entity and runs the UPDATE; its row count is dropped, so the caller
          // cannot tell whether any row matched.
          __updateAdapterOfPersona.handle(persona);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object eliminar(final long id, final Continuation<? super Unit> $completion) {
    // Deletes by id inside a transaction and completes with Unit.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // The shared statement is taken before the transaction and released in the outer finally,
        // so it returns for reuse even if the delete or the commit throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfEliminar.acquire();
        _stmt.bindLong(1, id);
        try {
          __db.beginTransaction();
          try {
            // executeUpdateDelete returns how many rows were removed; the count is discarded, so
            // deleting an id that has no row completes normally.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfEliminar.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object porId(final long id, final Continuation<? super Persona> $completion) {
    final String _sql = "SELECT * FROM personas WHERE id = ?";
    // The query comes from Room's shared pool, sized for one argument, and must be released; the
    // finally in call() does this after the cursor is closed.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    // Handed to CoroutinesRoom.execute, which ties it to the calling coroutine's cancellation.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // false: a single read needs no transaction.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Persona>() {
      @Override
      public Persona call() throws Exception {
        // With the false flag DBUtil does not copy the cursor into memory first; rows are read
        // straight from the open cursor.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // SELECT * fixes no column order, so each index is looked up by name; a missing column
          // throws here rather than mapping the wrong values.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfCedula = CursorUtil.getColumnIndexOrThrow(_cursor, "cedula");
          final int _cursorIndexOfNombres = CursorUtil.getColumnIndexOrThrow(_cursor, "nombres");
          final int _cursorIndexOfApellidos = CursorUtil.getColumnIndexOrThrow(_cursor, "apellidos");
          final int _cursorIndexOfFechaNacimiento = CursorUtil.getColumnIndexOrThrow(_cursor, "fechaNacimiento");
          final int _cursorIndexOfSexo = CursorUtil.getColumnIndexOrThrow(_cursor, "sexo");
          final int _cursorIndexOfEstadoCivil = CursorUtil.getColumnIndexOrThrow(_cursor, "estadoCivil");
          final int _cursorIndexOfTelefono = CursorUtil.getColumnIndexOrThrow(_cursor, "telefono");
          final int _cursorIndexOfDireccion = CursorUtil.getColumnIndexOrThrow(_cursor, "direccion");
          final int _cursorIndexOfOcupacion = CursorUtil.getColumnIndexOrThrow(_cursor, "ocupacion");
          final int _cursorIndexOfFotoPerfil = CursorUtil.getColumnIndexOrThrow(_cursor, "fotoPerfil");
          final int _cursorIndexOfFotoCedulaFrente = CursorUtil.getColumnIndexOrThrow(_cursor, "fotoCedulaFrente");
          final int _cursorIndexOfFotoCedulaReverso = CursorUtil.getColumnIndexOrThrow(_cursor, "fotoCedulaReverso");
          final int _cursorIndexOfZonaId = CursorUtil.getColumnIndexOrThrow(_cursor, "zonaId");
          final int _cursorIndexOfArchivado = CursorUtil.getColumnIndexOrThrow(_cursor, "archivado");
          final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
          final Persona _result;
          // moveToFirst is false on an empty result, which leads to the null result below; only
          // the first row is mapped.
          if (_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpCedula;
            _tmpCedula = _cursor.getString(_cursorIndexOfCedula);
            final String _tmpNombres;
            _tmpNombres = _cursor.getString(_cursorIndexOfNombres);
            final String _tmpApellidos;
            _tmpApellidos = _cursor.getString(_cursorIndexOfApellidos);
            final String _tmpFechaNacimiento;
            // Each nullable column checks isNull first, so a SQL NULL always becomes a Java null
            // rather than whatever the getter returns for NULL.
            if (_cursor.isNull(_cursorIndexOfFechaNacimiento)) {
              _tmpFechaNacimiento = null;
            } else {
              _tmpFechaNacimiento = _cursor.getString(_cursorIndexOfFechaNacimiento);
            }
            final String _tmpSexo;
            if (_cursor.isNull(_cursorIndexOfSexo)) {
              _tmpSexo = null;
            } else {
              _tmpSexo = _cursor.getString(_cursorIndexOfSexo);
            }
            final String _tmpEstadoCivil;
            if (_cursor.isNull(_cursorIndexOfEstadoCivil)) {
              _tmpEstadoCivil = null;
            } else {
              _tmpEstadoCivil = _cursor.getString(_cursorIndexOfEstadoCivil);
            }
            final String _tmpTelefono;
            if (_cursor.isNull(_cursorIndexOfTelefono)) {
              _tmpTelefono = null;
            } else {
              _tmpTelefono = _cursor.getString(_cursorIndexOfTelefono);
            }
            final String _tmpDireccion;
            if (_cursor.isNull(_cursorIndexOfDireccion)) {
              _tmpDireccion = null;
            } else {
              _tmpDireccion = _cursor.getString(_cursorIndexOfDireccion);
            }
            final String _tmpOcupacion;
            if (_cursor.isNull(_cursorIndexOfOcupacion)) {
              _tmpOcupacion = null;
            } else {
              _tmpOcupacion = _cursor.getString(_cursorIndexOfOcupacion);
            }
            final String _tmpFotoPerfil;
            if (_cursor.isNull(_cursorIndexOfFotoPerfil)) {
              _tmpFotoPerfil = null;
            } else {
              _tmpFotoPerfil = _cursor.getString(_cursorIndexOfFotoPerfil);
            }
            final String _tmpFotoCedulaFrente;
            if (_cursor.isNull(_cursorIndexOfFotoCedulaFrente)) {
              _tmpFotoCedulaFrente = null;
            } else {
              _tmpFotoCedulaFrente = _cursor.getString(_cursorIndexOfFotoCedulaFrente);
            }
            final String _tmpFotoCedulaReverso;
            if (_cursor.isNull(_cursorIndexOfFotoCedulaReverso)) {
              _tmpFotoCedulaReverso = null;
            } else {
              _tmpFotoCedulaReverso = _cursor.getString(_cursorIndexOfFotoCedulaReverso);
            }
            final Long _tmpZonaId;
            // This check matters most for the Long: Cursor.getLong does not report NULL (SQLite
            // cursors return 0), so without it a person with no zone would appear to have zonaId
            // 0.
            if (_cursor.isNull(_cursorIndexOfZonaId)) {
              _tmpZonaId = null;
            } else {
              _tmpZonaId = _cursor.getLong(_cursorIndexOfZonaId);
            }
            final boolean _tmpArchivado;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfArchivado);
            // Any non-zero stored value reads as archived; 0 reads as not archived.
            _tmpArchivado = _tmp != 0;
            final String _tmpUuid;
            _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
            // Arguments must follow the order of Persona's constructor; swapping two of the many
            // String fields would still compile yet put data in the wrong properties.
            _result = new Persona(_tmpId,_tmpCedula,_tmpNombres,_tmpApellidos,_tmpFechaNacimiento,_tmpSexo,_tmpEstadoCivil,_tmpTelefono,_tmpDireccion,_tmpOcupacion,_tmpFotoPerfil,_tmpFotoCedulaFrente,_tmpFotoCedulaReverso,_tmpZonaId,_tmpArchivado,_tmpUuid);
          } else {
            // No matching row: the call completes with null instead of throwing.
            _result = null;
          }
          return _result;
        } finally {
          // The cursor is closed before the pooled query is released, so the query is reused only
          // after nothing reads from it; both steps run on success, on no match and on an
          // exception.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object buscarPorCedula(final String cedula,
      final Continuation<? super Persona> $completion) {
    final String _sql = "SELECT * FROM personas WHERE cedula = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // Compared with =, so a cedula written with different spacing or punctuation does not match.
    _statement.bindString(_argIndex, cedula);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Persona>() {
      @Override
      public Persona call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfCedula = CursorUtil.getColumnIndexOrThrow(_cursor, "cedula");
          final int _cursorIndexOfNombres = CursorUtil.getColumnIndexOrThrow(_cursor, "nombres");
          final int _cursorIndexOfApellidos = CursorUtil.getColumnIndexOrThrow(_cursor, "apellidos");
          final int _cursorIndexOfFechaNacimiento = CursorUtil.getColumnIndexOrThrow(_cursor, "fechaNacimiento");
          final int _cursorIndexOfSexo = CursorUtil.getColumnIndexOrThrow(_cursor, "sexo");
          final int _cursorIndexOfEstadoCivil = CursorUtil.getColumnIndexOrThrow(_cursor, "estadoCivil");
          final int _cursorIndexOfTelefono = CursorUtil.getColumnIndexOrThrow(_cursor, "telefono");
          final int _cursorIndexOfDireccion = CursorUtil.getColumnIndexOrThrow(_cursor, "direccion");
          final int _cursorIndexOfOcupacion = CursorUtil.getColumnIndexOrThrow(_cursor, "ocupacion");
          final int _cursorIndexOfFotoPerfil = CursorUtil.getColumnIndexOrThrow(_cursor, "fotoPerfil");
          final int _cursorIndexOfFotoCedulaFrente = CursorUtil.getColumnIndexOrThrow(_cursor, "fotoCedulaFrente");
          final int _cursorIndexOfFotoCedulaReverso = CursorUtil.getColumnIndexOrThrow(_cursor, "fotoCedulaReverso");
          final int _cursorIndexOfZonaId = CursorUtil.getColumnIndexOrThrow(_cursor, "zonaId");
          final int _cursorIndexOfArchivado = CursorUtil.getColumnIndexOrThrow(_cursor, "archivado");
          final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
          final Persona _result;
          // Same row mapping as porId; a change to the personas columns has to be made in both
          // places.
          if (_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpCedula;
            _tmpCedula = _cursor.getString(_cursorIndexOfCedula);
            final String _tmpNombres;
            _tmpNombres = _cursor.getString(_cursorIndexOfNombres);
            final String _tmpApellidos;
            _tmpApellidos = _cursor.getString(_cursorIndexOfApellidos);
            final String _tmpFechaNacimiento;
            if (_cursor.isNull(_cursorIndexOfFechaNacimiento)) {
              _tmpFechaNacimiento = null;
            } else {
              _tmpFechaNacimiento = _cursor.getString(_cursorIndexOfFechaNacimiento);
            }
            final String _tmpSexo;
            if (_cursor.isNull(_cursorIndexOfSexo)) {
              _tmpSexo = null;
            } else {
              _tmpSexo = _cursor.getString(_cursorIndexOfSexo);
            }
            final String _tmpEstadoCivil;
            if (_cursor.isNull(_cursorIndexOfEstadoCivil)) {
              _tmpEstadoCivil = null;
            } else {
              _tmpEstadoCivil = _cursor.getString(_cursorIndexOfEstadoCivil);
            }
            final String _tmpTelefono;
            if (_cursor.isNull(_cursorIndexOfTelefono)) {
              _tmpTelefono = null;
            } else {
              _tmpTelefono = _cursor.getString(_cursorIndexOfTelefono);
            }
            final String _tmpDireccion;
            if (_cursor.isNull(_cursorIndexOfDireccion)) {
              _tmpDireccion = null;
            } else {
              _tmpDireccion = _cursor.getString(_cursorIndexOfDireccion);
            }
            final String _tmpOcupacion;
            if (_cursor.isNull(_cursorIndexOfOcupacion)) {
              _tmpOcupacion = null;
            } else {
              _tmpOcupacion = _cursor.getString(_cursorIndexOfOcupacion);
            }
            final String _tmpFotoPerfil;
            if (_cursor.isNull(_cursorIndexOfFotoPerfil)) {
              _tmpFotoPerfil = null;
            } else {
              _tmpFotoPerfil = _cursor.getString(_cursorIndexOfFotoPerfil);
            }
            final String _tmpFotoCedulaFrente;
            if (_cursor.isNull(_cursorIndexOfFotoCedulaFrente)) {
              _tmpFotoCedulaFrente = null;
            } else {
              _tmpFotoCedulaFrente = _cursor.getString(_cursorIndexOfFotoCedulaFrente);
            }
            final String _tmpFotoCedulaReverso;
            if (_cursor.isNull(_cursorIndexOfFotoCedulaReverso)) {
              _tmpFotoCedulaReverso = null;
            } else {
              _tmpFotoCedulaReverso = _cursor.getString(_cursorIndexOfFotoCedulaReverso);
            }
            final Long _tmpZonaId;
            if (_cursor.isNull(_cursorIndexOfZonaId)) {
              _tmpZonaId = null;
            } else {
              _tmpZonaId = _cursor.getLong(_cursorIndexOfZonaId);
            }
            final boolean _tmpArchivado;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfArchivado);
            _tmpArchivado = _tmp != 0;
            final String _tmpUuid;
            _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
            _result = new Persona(_tmpId,_tmpCedula,_tmpNombres,_tmpApellidos,_tmpFechaNacimiento,_tmpSexo,_tmpEstadoCivil,_tmpTelefono,_tmpDireccion,_tmpOcupacion,_tmpFotoPerfil,_tmpFotoCedulaFrente,_tmpFotoCedulaReverso,_tmpZonaId,_tmpArchivado,_tmpUuid);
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

  @Override
  public Object usosComoPersona(final long id, final Continuation<? super Integer> $completion) {
    final String _sql = "SELECT COUNT(*) FROM prestamos WHERE deudorId = ? OR garanteId = ?";
    // The two placeholders both receive the same id, one for deudorId and one for garanteId.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    _argIndex = 2;
    _statement.bindLong(_argIndex, id);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          // COUNT(*) always yields one row, so the 0 in the else branch would apply only if no row
          // came back.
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
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Flow<List<ClienteFila>> clientes(final String texto, final Long zonaId,
      final boolean archivado) {
    // zonaNombre is NULL when the person has no zone or the zone row is gone. Only loans where the
    // person is debtor are counted. For loans with estados PAGADO, ANULADO and one other non-null
    // value, prestamosActivos is 1 and prestamosTotal is 3; a NULL estado makes NOT IN yield NULL,
    // so such a loan is not counted as active. cuotasAtrasadas sums ATRASADA installments over all
    // of the debtor's loans.
    final String _sql = "\n"
            + "        SELECT pe.id AS id, pe.cedula AS cedula, pe.nombres AS nombres, pe.apellidos AS apellidos,\n"
            + "               pe.archivado AS archivado,\n"
            + "               (SELECT z.nombre FROM zonas z WHERE z.id = pe.zonaId) AS zonaNombre,\n"
            + "               (SELECT COUNT(*) FROM prestamos pr WHERE pr.deudorId = pe.id AND pr.estado NOT IN ('PAGADO','RENOVADO','ANULADO')) AS prestamosActivos,\n"
            + "               (SELECT COUNT(*) FROM prestamos pr WHERE pr.deudorId = pe.id) AS prestamosTotal,\n"
            + "               (SELECT COUNT(*) FROM cuotas c INNER JOIN prestamos pr ON pr.id = c.prestamoId\n"
            + "                  WHERE pr.deudorId = pe.id AND c.estado = 'ATRASADA') AS cuotasAtrasadas\n"
            + "        FROM personas pe\n"
            + "        WHERE pe.archivado = ?\n"
            + "          AND (? IS NULL OR pe.zonaId = ?)\n"
            + "          AND (pe.nombres LIKE '%' || ? || '%'\n"
            + "               OR pe.apellidos LIKE '%' || ? || '%'\n"
            + "               OR pe.cedula LIKE '%' || ? || '%')\n"
            + "        ORDER BY pe.nombres\n"
            + "    ";
    // Six placeholders in order: archivado, zone twice, search text three times.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 6);
    int _argIndex = 1;
    // Bound as 1 or 0 to match the stored form: true lists only archived persons, false only
    // non-archived ones.
    final int _tmp = archivado ? 1 : 0;
    _statement.bindLong(_argIndex, _tmp);
    _argIndex = 2;
    // zonaId fills both placeholders of (? IS NULL OR pe.zonaId = ?): null makes the first test
    // true and turns the zone filter off; a value keeps only persons in that zone, and persons
    // with NULL zonaId never match it.
    if (zonaId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, zonaId);
    }
    _argIndex = 3;
    if (zonaId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, zonaId);
    }
    _argIndex = 4;
    // texto sits inside '%' || ? || '%', so an empty string matches every row with a non-null
    // nombres, apellidos or cedula, e.g. "an" matches both "Ana" and "Juan". A % or _ typed in
    // texto acts as a LIKE wildcard, and SQLite's LIKE ignores ASCII case by default.
    _statement.bindString(_argIndex, texto);
    _argIndex = 5;
    _statement.bindString(_argIndex, texto);
    _argIndex = 6;
    _statement.bindString(_argIndex, texto);
    // The table list tells Room's invalidation tracker what to watch; a write to any of these
    // tables reruns call() and emits a fresh list. A query that starts reading another table must
    // add it here, or the Flow will not refresh on changes to it.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"zonas",
        "prestamos",
        "cuotas",
        "personas"}, new Callable<List<ClienteFila>>() {
      @Override
      public List<ClienteFila> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Indices are fixed because the SELECT list is explicit; they must stay in step with the
          // order of the columns named in the SQL.
          final int _cursorIndexOfId = 0;
          final int _cursorIndexOfCedula = 1;
          final int _cursorIndexOfNombres = 2;
          final int _cursorIndexOfApellidos = 3;
          final int _cursorIndexOfArchivado = 4;
          final int _cursorIndexOfZonaNombre = 5;
          final int _cursorIndexOfPrestamosActivos = 6;
          final int _cursorIndexOfPrestamosTotal = 7;
          final int _cursorIndexOfCuotasAtrasadas = 8;
          // Sized from the row count; with no matching rows the emitted list is empty, never null.
          final List<ClienteFila> _result = new ArrayList<ClienteFila>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ClienteFila _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpCedula;
            _tmpCedula = _cursor.getString(_cursorIndexOfCedula);
            final String _tmpNombres;
            _tmpNombres = _cursor.getString(_cursorIndexOfNombres);
            final String _tmpApellidos;
            _tmpApellidos = _cursor.getString(_cursorIndexOfApellidos);
            final boolean _tmpArchivado;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfArchivado);
            _tmpArchivado = _tmp_1 != 0;
            final String _tmpZonaNombre;
            if (_cursor.isNull(_cursorIndexOfZonaNombre)) {
              _tmpZonaNombre = null;
            } else {
              _tmpZonaNombre = _cursor.getString(_cursorIndexOfZonaNombre);
            }
            final int _tmpPrestamosActivos;
            // COUNT(*) subqueries always give a number, so the count columns are read without a
            // null check.
            _tmpPrestamosActivos = _cursor.getInt(_cursorIndexOfPrestamosActivos);
            final int _tmpPrestamosTotal;
            _tmpPrestamosTotal = _cursor.getInt(_cursorIndexOfPrestamosTotal);
            final int _tmpCuotasAtrasadas;
            _tmpCuotasAtrasadas = _cursor.getInt(_cursorIndexOfCuotasAtrasadas);
            // Arguments must follow the order of ClienteFila's constructor.
            _item = new ClienteFila(_tmpId,_tmpCedula,_tmpNombres,_tmpApellidos,_tmpArchivado,_tmpZonaNombre,_tmpPrestamosActivos,_tmpPrestamosTotal,_tmpCuotasAtrasadas);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The same bound query is rerun for every emission, so it cannot be released after one call;
      // it goes back to the pool only when this callable is finalized.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Flow<List<ClienteFila>> clientesSinAtraso(final Long zonaId) {
    // cuotasAtrasadas is the literal 0 so rows keep the ClienteFila shape used by clientes; the
    // NOT EXISTS filter already ensures each returned person has no late installment.
    final String _sql = "\n"
            + "        SELECT pe.id AS id, pe.cedula AS cedula, pe.nombres AS nombres, pe.apellidos AS apellidos,\n"
            + "               pe.archivado AS archivado,\n"
            + "               (SELECT z.nombre FROM zonas z WHERE z.id = pe.zonaId) AS zonaNombre,\n"
            + "               (SELECT COUNT(*) FROM prestamos pr WHERE pr.deudorId = pe.id AND pr.estado NOT IN ('PAGADO','RENOVADO','ANULADO')) AS prestamosActivos,\n"
            + "               (SELECT COUNT(*) FROM prestamos pr WHERE pr.deudorId = pe.id) AS prestamosTotal,\n"
            + "               0 AS cuotasAtrasadas\n"
            + "        FROM personas pe\n"
            + "        WHERE pe.archivado = 0\n"
            + "          AND (? IS NULL OR pe.zonaId = ?)\n"
            + "          AND NOT EXISTS (\n"
            + "              SELECT 1 FROM cuotas c INNER JOIN prestamos pr ON pr.id = c.prestamoId\n"
            + "              WHERE pr.deudorId = pe.id AND c.estado = 'ATRASADA'\n"
            + "          )\n"
            + "        ORDER BY pe.nombres\n"
            + "    ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // Same two-placeholder zone filter as in clientes: null disables it, a value keeps only that
    // zone.
    if (zonaId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, zonaId);
    }
    _argIndex = 2;
    if (zonaId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, zonaId);
    }
    // Watches the same four tables as clientes, since the subqueries and the NOT EXISTS read all
    // of them.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"zonas",
        "prestamos",
        "personas",
        "cuotas"}, new Callable<List<ClienteFila>>() {
      @Override
      public List<ClienteFila> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = 0;
          final int _cursorIndexOfCedula = 1;
          final int _cursorIndexOfNombres = 2;
          final int _cursorIndexOfApellidos = 3;
          final int _cursorIndexOfArchivado = 4;
          final int _cursorIndexOfZonaNombre = 5;
          final int _cursorIndexOfPrestamosActivos = 6;
          final int _cursorIndexOfPrestamosTotal = 7;
          final int _cursorIndexOfCuotasAtrasadas = 8;
          final List<ClienteFila> _result = new ArrayList<ClienteFila>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ClienteFila _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpCedula;
            _tmpCedula = _cursor.getString(_cursorIndexOfCedula);
            final String _tmpNombres;
            _tmpNombres = _cursor.getString(_cursorIndexOfNombres);
            final String _tmpApellidos;
            _tmpApellidos = _cursor.getString(_cursorIndexOfApellidos);
            final boolean _tmpArchivado;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfArchivado);
            _tmpArchivado = _tmp != 0;
            final String _tmpZonaNombre;
            if (_cursor.isNull(_cursorIndexOfZonaNombre)) {
              _tmpZonaNombre = null;
            } else {
              _tmpZonaNombre = _cursor.getString(_cursorIndexOfZonaNombre);
            }
            final int _tmpPrestamosActivos;
            _tmpPrestamosActivos = _cursor.getInt(_cursorIndexOfPrestamosActivos);
            final int _tmpPrestamosTotal;
            _tmpPrestamosTotal = _cursor.getInt(_cursorIndexOfPrestamosTotal);
            final int _tmpCuotasAtrasadas;
            _tmpCuotasAtrasadas = _cursor.getInt(_cursorIndexOfCuotasAtrasadas);
            _item = new ClienteFila(_tmpId,_tmpCedula,_tmpNombres,_tmpApellidos,_tmpArchivado,_tmpZonaNombre,_tmpPrestamosActivos,_tmpPrestamosTotal,_tmpCuotasAtrasadas);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // No custom type converters are needed: every column maps with plain cursor getters and
  // bindings, so the list is empty.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
