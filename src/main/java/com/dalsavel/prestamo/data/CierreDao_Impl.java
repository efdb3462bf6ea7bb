/*
 * Implements CierreDao for the cash-closing records in the cierres table, reading and writing them
 * through Room on one shared RoomDatabase. Writes go through two adapters built once in the
 * constructor, and each write call runs inside its own transaction. One-shot reads bind their
 * arguments, run on a background coroutine with a cancellation signal, and map a single row into a
 * CierreCaja or return null. Two list queries return Flows that join collector names from usuarios
 * and re-run whenever either table changes. cobradoEntre reads the pagos table instead, totalling
 * one collector's payments over a time window.
 */
package com.dalsavel.prestamo.data;

import android.database.Cursor;
import android.os.CancellationSignal;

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
public final class CierreDao_Impl implements CierreDao {
  // Database that every query, adapter and transaction in this class runs against.
  private final RoomDatabase db;

  // Builds and binds the INSERT for one CierreCaja; it is created once and reused by every
  // insertar call.
  private final EntityInsertionAdapter<CierreCaja> adaptadorInsercion;

  // Builds and binds the UPDATE keyed by id; it is used by actualizar.
  private final EntityDeletionOrUpdateAdapter<CierreCaja> adaptadorActualizacion;

  public CierreDao_Impl(final RoomDatabase db) {
    this.db = db;
    this.adaptadorInsercion = new EntityInsertionAdapter<CierreCaja>(db) {
      @Override
      protected String createQuery() {
        // nullif(?, 0) sends an id of 0 as NULL, so an entity still holding id 0 is never stored
        // under key 0; any other id is written as given. OR ABORT makes a constraint conflict,
        // such as a repeated key, fail the statement with an exception instead of replacing the
        // row.
        return "INSERT OR ABORT INTO `cierres` (`id`,`cobradorId`,`inicio`,`fin`,`esperado`,`contado`,`diferencia`,`estado`,`aprobadoPor`,`creado`,`uuid`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement, final CierreCaja entity) {
        // Placeholder positions follow the column list in the SQL one for one, so adding or
        // reordering a column means changing both the SQL and these binds.
        statement.bindLong(1, entity.getId());
        statement.bindLong(2, entity.getCobradorId());
        statement.bindLong(3, entity.getInicio());
        statement.bindLong(4, entity.getFin());
        statement.bindDouble(5, entity.getEsperado());
        statement.bindDouble(6, entity.getContado());
        statement.bindDouble(7, entity.getDiferencia());
        statement.bindString(8, entity.getEstado());
        // aprobadoPor is the one nullable value bound here; a missing approver is stored as SQL
        // NULL rather than a number.
        if (entity.getAprobadoPor() == null) {
          statement.bindNull(9);
        } else {
          statement.bindLong(9, entity.getAprobadoPor());
        }
        statement.bindLong(10, entity.getCreado());
        statement.bindString(11, entity.getUuid());
      }
    };
    this.adaptadorActualizacion = new EntityDeletionOrUpdateAdapter<CierreCaja>(db) {
      @Override
      protected String createQuery() {
        // Every column, id included, is overwritten, and the trailing WHERE id = ? picks the row;
        // since both id slots get the same value, the key itself never changes.
        return "UPDATE OR ABORT `cierres` SET `id` = ?,`cobradorId` = ?,`inicio` = ?,`fin` = ?,`esperado` = ?,`contado` = ?,`diferencia` = ?,`estado` = ?,`aprobadoPor` = ?,`creado` = ?,`uuid` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement, final CierreCaja entity) {
        statement.bindLong(1, entity.getId());
        statement.bindLong(2, entity.getCobradorId());
        statement.bindLong(3, entity.getInicio());
        statement.bindLong(4, entity.getFin());
        statement.bindDouble(5, entity.getEsperado());
        statement.bindDouble(6, entity.getContado());
        statement.bindDouble(7, entity.getDiferencia());
        statement.bindString(8, entity.getEstado());
        if (entity.getAprobadoPor() == null) {
          statement.bindNull(9);
        } else {
          statement.bindLong(9, entity.getAprobadoPor());
        }
        statement.bindLong(10, entity.getCreado());
        statement.bindString(11, entity.getUuid());
        // The twelfth placeholder is the WHERE key; if no row has this id the update matches
        // nothing, and actualizar raises no error.
        statement.bindLong(12, entity.getId());
      }
    };
  }

  @Override
  public Object insertar(final CierreCaja c, final Continuation<? super Long> $completion) {
    // Passing true runs the callable on Room's transaction executor; the suspend result is the id
    // that insertAndReturnId returns for the new row.
    return CoroutinesRoom.execute(db, true, new Callable<Long>() {
      @Override
      public Long call() throws Exception {
        // setTransactionSuccessful is reached only when the insert did not throw, so
        // endTransaction in finally commits on success and rolls back on any exception.
        db.beginTransaction();
        try {
          final Long _result = adaptadorInsercion.insertAndReturnId(c);
          db.setTransactionSuccessful();
          return _result;
        } finally {
          db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object actualizar(final CierreCaja c, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        db.beginTransaction();
        try {
          // handle binds the entity and executes the UPDATE; the affected-row count it returns is
          // discarded.
          adaptadorActualizacion.handle(c);
          db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object porId(final long id, final Continuation<? super CierreCaja> $completion) {
    // Looks up one closing by its id; the result is null when no row matches.
    final String _sql = "SELECT * FROM cierres WHERE id = ?";
    // acquire takes a pooled statement sized for one argument; it is released in the finally
    // below, so each call uses it exactly once.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    // The signal lets cancelling the calling coroutine interrupt a query that is still running.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<CierreCaja>() {
      @Override
      public CierreCaja call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          // Columns are found by name, so SELECT * works whatever the table's column order; a
          // missing column throws rather than reading the wrong field.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfCobradorId = CursorUtil.getColumnIndexOrThrow(_cursor, "cobradorId");
          final int _cursorIndexOfInicio = CursorUtil.getColumnIndexOrThrow(_cursor, "inicio");
          final int _cursorIndexOfFin = CursorUtil.getColumnIndexOrThrow(_cursor, "fin");
          final int _cursorIndexOfEsperado = CursorUtil.getColumnIndexOrThrow(_cursor, "esperado");
          final int _cursorIndexOfContado = CursorUtil.getColumnIndexOrThrow(_cursor, "contado");
          final int _cursorIndexOfDiferencia = CursorUtil.getColumnIndexOrThrow(_cursor, "diferencia");
          final int _cursorIndexOfEstado = CursorUtil.getColumnIndexOrThrow(_cursor, "estado");
          final int _cursorIndexOfAprobadoPor = CursorUtil.getColumnIndexOrThrow(_cursor, "aprobadoPor");
          final int _cursorIndexOfCreado = CursorUtil.getColumnIndexOrThrow(_cursor, "creado");
          final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
          final CierreCaja _result;
          // Only the first row is read; an empty cursor yields null.
          if (_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpCobradorId;
            _tmpCobradorId = _cursor.getLong(_cursorIndexOfCobradorId);
            final long _tmpInicio;
            _tmpInicio = _cursor.getLong(_cursorIndexOfInicio);
            final long _tmpFin;
            _tmpFin = _cursor.getLong(_cursorIndexOfFin);
            final double _tmpEsperado;
            _tmpEsperado = _cursor.getDouble(_cursorIndexOfEsperado);
            final double _tmpContado;
            _tmpContado = _cursor.getDouble(_cursorIndexOfContado);
            final double _tmpDiferencia;
            _tmpDiferencia = _cursor.getDouble(_cursorIndexOfDiferencia);
            final String _tmpEstado;
            _tmpEstado = _cursor.getString(_cursorIndexOfEstado);
            final Long _tmpAprobadoPor;
            // isNull is checked first so that a NULL approver becomes null rather than a number.
            if (_cursor.isNull(_cursorIndexOfAprobadoPor)) {
              _tmpAprobadoPor = null;
            } else {
              _tmpAprobadoPor = _cursor.getLong(_cursorIndexOfAprobadoPor);
            }
            final long _tmpCreado;
            _tmpCreado = _cursor.getLong(_cursorIndexOfCreado);
            final String _tmpUuid;
            _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
            _result = new CierreCaja(_tmpId,_tmpCobradorId,_tmpInicio,_tmpFin,_tmpEsperado,_tmpContado,_tmpDiferencia,_tmpEstado,_tmpAprobadoPor,_tmpCreado,_tmpUuid);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // Closing the cursor and releasing the statement in finally returns both even when
          // mapping a row throws.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object ultimo(final long cobradorId, final Continuation<? super CierreCaja> $completion) {
    // Picks the collector's closing with the greatest fin, the latest period end; null means the
    // collector has no closings, and rows that tie on fin come back in no defined order.
    final String _sql = "SELECT * FROM cierres WHERE cobradorId = ? ORDER BY fin DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, cobradorId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<CierreCaja>() {
      @Override
      public CierreCaja call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfCobradorId = CursorUtil.getColumnIndexOrThrow(_cursor, "cobradorId");
          final int _cursorIndexOfInicio = CursorUtil.getColumnIndexOrThrow(_cursor, "inicio");
          final int _cursorIndexOfFin = CursorUtil.getColumnIndexOrThrow(_cursor, "fin");
          final int _cursorIndexOfEsperado = CursorUtil.getColumnIndexOrThrow(_cursor, "esperado");
          final int _cursorIndexOfContado = CursorUtil.getColumnIndexOrThrow(_cursor, "contado");
          final int _cursorIndexOfDiferencia = CursorUtil.getColumnIndexOrThrow(_cursor, "diferencia");
          final int _cursorIndexOfEstado = CursorUtil.getColumnIndexOrThrow(_cursor, "estado");
          final int _cursorIndexOfAprobadoPor = CursorUtil.getColumnIndexOrThrow(_cursor, "aprobadoPor");
          final int _cursorIndexOfCreado = CursorUtil.getColumnIndexOrThrow(_cursor, "creado");
          final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
          final CierreCaja _result;
          // LIMIT 1 leaves at most one row, so a collector with several closings still gets a
          // single result.
          if (_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpCobradorId;
            _tmpCobradorId = _cursor.getLong(_cursorIndexOfCobradorId);
            final long _tmpInicio;
            _tmpInicio = _cursor.getLong(_cursorIndexOfInicio);
            final long _tmpFin;
            _tmpFin = _cursor.getLong(_cursorIndexOfFin);
            final double _tmpEsperado;
            _tmpEsperado = _cursor.getDouble(_cursorIndexOfEsperado);
            final double _tmpContado;
            _tmpContado = _cursor.getDouble(_cursorIndexOfContado);
            final double _tmpDiferencia;
            _tmpDiferencia = _cursor.getDouble(_cursorIndexOfDiferencia);
            final String _tmpEstado;
            _tmpEstado = _cursor.getString(_cursorIndexOfEstado);
            final Long _tmpAprobadoPor;
            if (_cursor.isNull(_cursorIndexOfAprobadoPor)) {
              _tmpAprobadoPor = null;
            } else {
              _tmpAprobadoPor = _cursor.getLong(_cursorIndexOfAprobadoPor);
            }
            final long _tmpCreado;
            _tmpCreado = _cursor.getLong(_cursorIndexOfCreado);
            final String _tmpUuid;
            _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
            _result = new CierreCaja(_tmpId,_tmpCobradorId,_tmpInicio,_tmpFin,_tmpEsperado,_tmpContado,_tmpDiferencia,_tmpEstado,_tmpAprobadoPor,_tmpCreado,_tmpUuid);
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
  public Object cobradoEntre(final long cobradorId, final long desde, final long hasta,
      final Continuation<? super Double> $completion) {
    // Sums payments in the half-open window desde <= fecha < hasta, so windows that share a
    // boundary count each payment once. Example: desde 1000, hasta 2000 and payments of 50.0 at
    // 1000, 20.0 at 1999 and 30.0 at 2000 give 70.0. COALESCE turns the NULL that SUM yields over
    // no rows into 0.
    final String _sql = "\n        SELECT COALESCE(SUM(monto), 0) FROM pagos\n        WHERE cobradorId = ? AND fecha >= ? AND fecha < ?\n    ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, cobradorId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, desde);
    _argIndex = 3;
    _statement.bindLong(_argIndex, hasta);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<Double>() {
      @Override
      public Double call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final Double _result;
          // An aggregate query returns one row, so the 0.0 branch is only a fallback.
          if (_cursor.moveToFirst()) {
            final double _tmp;
            _tmp = _cursor.getDouble(0);
            _result = _tmp;
          } else {
            _result = 0.0;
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
  public Flow<List<CierreFila>> pendientesRevision() {
    // LEFT JOIN keeps closings whose cobradorId has no usuarios row and shows 'Sin nombre' for
    // them; only rows with estado REVISION are listed, latest fin first.
    final String _sql = "\n    SELECT c.id AS id, COALESCE(u.nombre, 'Sin nombre') AS cobrador, c.fin AS fin,\n           c.esperado AS esperado, c.contado AS contado, c.diferencia AS diferencia, c.estado AS estado\n    FROM cierres c\n    LEFT JOIN usuarios u ON u.id = c.cobradorId\n "
            + "WHERE c.estado = 'REVISION' ORDER BY c.fin DESC";
    // The statement has no arguments and lives as long as the Flow; it is released only in
    // finalize below, because the callable runs again on each change.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The Flow re-runs the query whenever cierres or usuarios is written, so a renamed user or a
    // new closing updates the list.
    return CoroutinesRoom.createFlow(db, false, new String[]{"cierres",
        "usuarios"}, new Callable<List<CierreFila>>() {
      @Override
      public List<CierreFila> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          // Indexes are fixed positions matching the SELECT's column order, 0 for id through 6 for
          // estado; reordering the selected columns means changing these numbers.
          final int _cursorIndexOfId = 0;
          final int _cursorIndexOfCobrador = 1;
          final int _cursorIndexOfFin = 2;
          final int _cursorIndexOfEsperado = 3;
          final int _cursorIndexOfContado = 4;
          final int _cursorIndexOfDiferencia = 5;
          final int _cursorIndexOfEstado = 6;
          // getCount sizes the list up front; no matching rows gives an empty list, not null.
          final List<CierreFila> _result = new ArrayList<CierreFila>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final CierreFila _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpCobrador;
            _tmpCobrador = _cursor.getString(_cursorIndexOfCobrador);
            final long _tmpFin;
            _tmpFin = _cursor.getLong(_cursorIndexOfFin);
            final double _tmpEsperado;
            _tmpEsperado = _cursor.getDouble(_cursorIndexOfEsperado);
            final double _tmpContado;
            _tmpContado = _cursor.getDouble(_cursorIndexOfContado);
            final double _tmpDiferencia;
            _tmpDiferencia = _cursor.getDouble(_cursorIndexOfDiferencia);
            final String _tmpEstado;
            _tmpEstado = _cursor.getString(_cursorIndexOfEstado);
            _item = new CierreFila(_tmpId,_tmpCobrador,_tmpFin,_tmpEsperado,_tmpContado,_tmpDiferencia,_tmpEstado);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Only the cursor is closed here, because the statement is needed for later emissions.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Returns the pooled statement once the callable object is finalized by the garbage
        // collector.
        _statement.release();
      }
    });
  }

  @Override
  public Flow<List<CierreFila>> historial() {
    // Same join and columns as pendientesRevision but with no estado filter: the 30 closings with
    // the latest fin, whatever their state.
    final String _sql = "\n    SELECT c.id AS id, COALESCE(u.nombre, 'Sin nombre') AS cobrador, c.fin AS fin,\n           c.esperado AS esperado, c.contado AS contado, c.diferencia AS diferencia, c.estado AS estado\n    FROM cierres c\n    LEFT JOIN usuarios u ON u.id = c.cobradorId\n ORDER BY c.fin DESC LIMIT 30";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Re-emits on writes to either joined table, as pendientesRevision does.
    return CoroutinesRoom.createFlow(db, false, new String[]{"cierres",
        "usuarios"}, new Callable<List<CierreFila>>() {
      @Override
      public List<CierreFila> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          // Positional indexes again follow the SELECT order, 0 for id through 6 for estado.
          final int _cursorIndexOfId = 0;
          final int _cursorIndexOfCobrador = 1;
          final int _cursorIndexOfFin = 2;
          final int _cursorIndexOfEsperado = 3;
          final int _cursorIndexOfContado = 4;
          final int _cursorIndexOfDiferencia = 5;
          final int _cursorIndexOfEstado = 6;
          final List<CierreFila> _result = new ArrayList<CierreFila>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final CierreFila _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpCobrador;
            _tmpCobrador = _cursor.getString(_cursorIndexOfCobrador);
            final long _tmpFin;
            _tmpFin = _cursor.getLong(_cursorIndexOfFin);
            final double _tmpEsperado;
            _tmpEsperado = _cursor.getDouble(_cursorIndexOfEsperado);
            final double _tmpContado;
            _tmpContado = _cursor.getDouble(_cursorIndexOfContado);
            final double _tmpDiferencia;
            _tmpDiferencia = _cursor.getDouble(_cursorIndexOfDiferencia);
            final String _tmpEstado;
            _tmpEstado = _cursor.getString(_cursorIndexOfEstado);
            _item = new CierreFila(_tmpId,_tmpCobrador,_tmpFin,_tmpEsperado,_tmpContado,_tmpDiferencia,_tmpEstado);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Released here rather than after each query, because the callable runs once per emission.
        _statement.release();
      }
    });
  }

  // No type converters are needed: every field maps directly to a long, double or String column.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
