/*
 * Implements PrestamoDao on a RoomDatabase. It maps Prestamo and Cuota objects to and from the
 * prestamos and cuotas tables, and reads CobroItem rows from a join that also takes in personas.
 * Writes go through insertion adapters, update adapters or shared delete statements, and each
 * write runs inside its own transaction on Room's coroutine executor. One-shot reads are suspend
 * calls: they bind arguments into a pooled RoomSQLiteQuery and map the cursor. The three Flow
 * reads re-run their query whenever a watched table changes. In every SQL string the column order
 * must match the bind indexes and the constructor argument order used when rows are mapped.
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
 * Final implementation of PrestamoDao. Only the interface methods and getRequiredConverters are
 * public, and every adapter and statement below is private and shared by all calls on one
 * instance.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class PrestamoDao_Impl implements PrestamoDao {
  // Database handle used by every adapter and query. The transactions, executors and table
  // invalidation that the methods below rely on all come from this one object.
  private final RoomDatabase __db;

  // Builds and binds the INSERT for a Prestamo. It is created once in the constructor and reused
  // by every insertarPrestamo call.
  private final EntityInsertionAdapter<Prestamo> __insertionAdapterOfPrestamo;

  // Inserts Cuota rows. insertarCuotas passes a whole list through it, so each element reuses the
  // same compiled statement.
  private final EntityInsertionAdapter<Cuota> __insertionAdapterOfCuota;

  // Runs the UPDATE matched on a Prestamo's id. Used only by actualizarPrestamo.
  private final EntityDeletionOrUpdateAdapter<Prestamo> __updateAdapterOfPrestamo;

  // Runs the UPDATE matched on a Cuota's id. Used only by actualizarCuota.
  private final EntityDeletionOrUpdateAdapter<Cuota> __updateAdapterOfCuota;

  // Shared DELETE of a prestamos row by id. Calling acquire and release around each use lets the
  // compiled statement be reused between calls.
  private final SharedSQLiteStatement __preparedStmtOfEliminarPrestamo;

  // Shared DELETE of every cuotas row with a given prestamoId.
  private final SharedSQLiteStatement __preparedStmtOfEliminarCuotas;

  // Only stores the database and builds the adapters. Each createQuery returns its SQL when the
  // statement is first needed, so nothing runs against the database here. The RoomDatabase passed
  // in must be the one that holds the prestamos, cuotas and personas tables.
  public PrestamoDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    // Insert adapter for prestamos. bind fills the 24 placeholders in exactly the order of the
    // column list in createQuery.
    this.__insertionAdapterOfPrestamo = new EntityInsertionAdapter<Prestamo>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // The column list holds 24 entries and bind fills placeholders 1 to 24 in that same order,
        // so adding or moving a column means changing both. nullif(?, 0) turns an id of 0 into
        // NULL, so when id is the table's integer key SQLite assigns one; any non-zero id is
        // inserted as given. OR ABORT makes a constraint clash throw and undo only this statement.
        return "INSERT OR ABORT INTO `prestamos` (`id`,`deudorId`,`garanteId`,`zonaId`,`grupoId`,`monto`,`tasaInteres`,`frecuencia`,`numeroCuotas`,`fechaInicio`,`tipoRecargo`,`valorRecargo`,`diasGracia`,`diaCobro`,`estado`,`creadoPor`,`uuid`,`capitalId`,`origen`,`nota`,`pagosAnteriores`,`tipo`,`interesFijo`,`compuesto`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final Prestamo entity) {
        // Placeholder 1 feeds nullif, so a Prestamo still holding id 0 is how a fresh record asks
        // for a new key.
        statement.bindLong(1, entity.getId());
        statement.bindLong(2, entity.getDeudorId());
        // Nullable Long fields need an explicit bindNull branch. bindLong takes a primitive, and
        // unboxing a null Long into it would throw NullPointerException.
        if (entity.getGaranteId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindLong(3, entity.getGaranteId());
        }
        if (entity.getZonaId() == null) {
          statement.bindNull(4);
        } else {
          statement.bindLong(4, entity.getZonaId());
        }
        if (entity.getGrupoId() == null) {
          statement.bindNull(5);
        } else {
          statement.bindLong(5, entity.getGrupoId());
        }
        // monto, tasaInteres and valorRecargo are stored as doubles. Values such as 0.1 are
        // therefore kept as the nearest binary fraction, not as exact decimals.
        statement.bindDouble(6, entity.getMonto());
        statement.bindDouble(7, entity.getTasaInteres());
        // frecuencia, tipoRecargo, estado and uuid are bound with bindString and no null check, so
        // their getters must return non-null text; bindString rejects null.
        statement.bindString(8, entity.getFrecuencia());
        statement.bindLong(9, entity.getNumeroCuotas());
        statement.bindLong(10, entity.getFechaInicio());
        statement.bindString(11, entity.getTipoRecargo());
        statement.bindDouble(12, entity.getValorRecargo());
        statement.bindLong(13, entity.getDiasGracia());
        // diaCobro is an Integer that may be null, and bindLong widens a present value to long.
        if (entity.getDiaCobro() == null) {
          statement.bindNull(14);
        } else {
          statement.bindLong(14, entity.getDiaCobro());
        }
        // estado drives every active-loan read below. Any text other than PAGADO, RENOVADO or
        // ANULADO keeps the loan in prestamosActivos, activosDeDeudor and abiertosActivos.
        statement.bindString(15, entity.getEstado());
        if (entity.getCreadoPor() == null) {
          statement.bindNull(16);
        } else {
          statement.bindLong(16, entity.getCreadoPor());
        }
        // uuid is written as-is on every insert; this class does not create or check it.
        statement.bindString(17, entity.getUuid());
        if (entity.getCapitalId() == null) {
          statement.bindNull(18);
        } else {
          statement.bindLong(18, entity.getCapitalId());
        }
        if (entity.getOrigen() == null) {
          statement.bindNull(19);
        } else {
          statement.bindString(19, entity.getOrigen());
        }
        if (entity.getNota() == null) {
          statement.bindNull(20);
        } else {
          statement.bindString(20, entity.getNota());
        }
        if (entity.getPagosAnteriores() == null) {
          statement.bindNull(21);
        } else {
          statement.bindString(21, entity.getPagosAnteriores());
        }
        if (entity.getTipo() == null) {
          statement.bindNull(22);
        } else {
          statement.bindString(22, entity.getTipo());
        }
        // interesFijo is an optional Double, so a loan without it stores NULL rather than 0.0, and
        // the two read back differently.
        if (entity.getInteresFijo() == null) {
          statement.bindNull(23);
        } else {
          statement.bindDouble(23, entity.getInteresFijo());
        }
        // compuesto is a nullable Boolean turned into 1, 0 or NULL before binding: true gives 1,
        // false gives 0 and null stays NULL. All three states therefore survive a round trip
        // through the readers below.
        final Integer _tmp;
        if (entity.getCompuesto() == null) {
          _tmp = null;
        } else {
          _tmp = entity.getCompuesto() ? 1 : 0;
        }
        if (_tmp == null) {
          statement.bindNull(24);
        } else {
          statement.bindLong(24, _tmp);
        }
      }
    };
    // Cuota insert adapter, following the same pattern as the Prestamo one. It has ten columns and
    // ten placeholders, and none of them take a null.
    this.__insertionAdapterOfCuota = new EntityInsertionAdapter<Cuota>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // The same nullif(?, 0) rule applies, so a Cuota built with id 0 gets a fresh key.
        // prestamoId is written as given, and nothing in this class checks that the loan row
        // exists.
        return "INSERT OR ABORT INTO `cuotas` (`id`,`prestamoId`,`numero`,`fechaVencimiento`,`capital`,`interes`,`recargo`,`montoPagado`,`estado`,`uuid`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final Cuota entity) {
        statement.bindLong(1, entity.getId());
        // Links the installment to its loan. eliminarCuotas, cuotasDePrestamo, cuotasLista,
        // contarPendientes and both joins all select on this value.
        statement.bindLong(2, entity.getPrestamoId());
        statement.bindLong(3, entity.getNumero());
        // The due date is a plain long. cobrosPendientes and cuotasPorCobrar keep rows whose value
        // is at most finDelDia, so callers must use the same time scale for both.
        statement.bindLong(4, entity.getFechaVencimiento());
        statement.bindDouble(5, entity.getCapital());
        statement.bindDouble(6, entity.getInteres());
        statement.bindDouble(7, entity.getRecargo());
        statement.bindDouble(8, entity.getMontoPagado());
        // In every read below, PAGADA, RENOVADA and ANULADA mark an installment as closed, and any
        // other text counts as pending.
        statement.bindString(9, entity.getEstado());
        statement.bindString(10, entity.getUuid());
      }
    };
    // Update adapter for prestamos. bind fills the 24 SET values and then repeats the id for the
    // WHERE clause.
    this.__updateAdapterOfPrestamo = new EntityDeletionOrUpdateAdapter<Prestamo>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Rewrites all 24 columns, id included, of the row whose id equals placeholder 25. If no
        // row has that id, nothing changes and no error is raised. OR ABORT throws on a constraint
        // clash and undoes only this statement.
        return "UPDATE OR ABORT `prestamos` SET `id` = ?,`deudorId` = ?,`garanteId` = ?,`zonaId` = ?,`grupoId` = ?,`monto` = ?,`tasaInteres` = ?,`frecuencia` = ?,`numeroCuotas` = ?,`fechaInicio` = ?,`tipoRecargo` = ?,`valorRecargo` = ?,`diasGracia` = ?,`diaCobro` = ?,`estado` = ?,`creadoPor` = ?,`uuid` = ?,`capitalId` = ?,`origen` = ?,`nota` = ?,`pagosAnteriores` = ?,`tipo` = ?,`interesFijo` = ?,`compuesto` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final Prestamo entity) {
        // Placeholders 1 to 24 repeat the insert binding exactly; only placeholder 25 is new.
        statement.bindLong(1, entity.getId());
        statement.bindLong(2, entity.getDeudorId());
        if (entity.getGaranteId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindLong(3, entity.getGaranteId());
        }
        if (entity.getZonaId() == null) {
          statement.bindNull(4);
        } else {
          statement.bindLong(4, entity.getZonaId());
        }
        if (entity.getGrupoId() == null) {
          statement.bindNull(5);
        } else {
          statement.bindLong(5, entity.getGrupoId());
        }
        statement.bindDouble(6, entity.getMonto());
        statement.bindDouble(7, entity.getTasaInteres());
        statement.bindString(8, entity.getFrecuencia());
        statement.bindLong(9, entity.getNumeroCuotas());
        statement.bindLong(10, entity.getFechaInicio());
        statement.bindString(11, entity.getTipoRecargo());
        statement.bindDouble(12, entity.getValorRecargo());
        statement.bindLong(13, entity.getDiasGracia());
        if (entity.getDiaCobro() == null) {
          statement.bindNull(14);
        } else {
          statement.bindLong(14, entity.getDiaCobro());
        }
        statement.bindString(15, entity.getEstado());
        if (entity.getCreadoPor() == null) {
          statement.bindNull(16);
        } else {
          statement.bindLong(16, entity.getCreadoPor());
        }
        statement.bindString(17, entity.getUuid());
        if (entity.getCapitalId() == null) {
          statement.bindNull(18);
        } else {
          statement.bindLong(18, entity.getCapitalId());
        }
        if (entity.getOrigen() == null) {
          statement.bindNull(19);
        } else {
          statement.bindString(19, entity.getOrigen());
        }
        if (entity.getNota() == null) {
          statement.bindNull(20);
        } else {
          statement.bindString(20, entity.getNota());
        }
        if (entity.getPagosAnteriores() == null) {
          statement.bindNull(21);
        } else {
          statement.bindString(21, entity.getPagosAnteriores());
        }
        if (entity.getTipo() == null) {
          statement.bindNull(22);
        } else {
          statement.bindString(22, entity.getTipo());
        }
        if (entity.getInteresFijo() == null) {
          statement.bindNull(23);
        } else {
          statement.bindDouble(23, entity.getInteresFijo());
        }
        // Same 1/0/NULL encoding for compuesto as the insert, so an update never turns a null flag
        // into false.
        final Integer _tmp;
        if (entity.getCompuesto() == null) {
          _tmp = null;
        } else {
          _tmp = entity.getCompuesto() ? 1 : 0;
        }
        if (_tmp == null) {
          statement.bindNull(24);
        } else {
          statement.bindLong(24, _tmp);
        }
        // The WHERE key is the entity's own id, and the SET assigns id that same value, so an
        // update through this adapter can never change a row's id.
        statement.bindLong(25, entity.getId());
      }
    };
    // Update adapter for cuotas. It sets ten columns and then binds the id again for the WHERE
    // clause.
    this.__updateAdapterOfCuota = new EntityDeletionOrUpdateAdapter<Cuota>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Same pattern as the prestamos update: ten SET columns, with the id again as placeholder
        // 11.
        return "UPDATE OR ABORT `cuotas` SET `id` = ?,`prestamoId` = ?,`numero` = ?,`fechaVencimiento` = ?,`capital` = ?,`interes` = ?,`recargo` = ?,`montoPagado` = ?,`estado` = ?,`uuid` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final Cuota entity) {
        statement.bindLong(1, entity.getId());
        statement.bindLong(2, entity.getPrestamoId());
        statement.bindLong(3, entity.getNumero());
        statement.bindLong(4, entity.getFechaVencimiento());
        statement.bindDouble(5, entity.getCapital());
        statement.bindDouble(6, entity.getInteres());
        statement.bindDouble(7, entity.getRecargo());
        statement.bindDouble(8, entity.getMontoPagado());
        statement.bindString(9, entity.getEstado());
        statement.bindString(10, entity.getUuid());
        // If the Cuota's id matches no row, the UPDATE changes nothing and does not throw.
        statement.bindLong(11, entity.getId());
      }
    };
    // Delete statement compiled once and handed out through acquire. Each acquire must be followed
    // by release so later calls can reuse it.
    this.__preparedStmtOfEliminarPrestamo = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Deletes from prestamos only. The loan's installments are removed separately, through
        // eliminarCuotas.
        final String _query = "DELETE FROM prestamos WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfEliminarCuotas = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Deletes every installment of the given loan in one statement. A prestamoId with no
        // installments deletes nothing and still succeeds.
        final String _query = "DELETE FROM cuotas WHERE prestamoId = ?";
        return _query;
      }
    };
  }

  // Suspends until the row is written and then yields the new rowid. Passing true to
  // CoroutinesRoom.execute runs the callable on Room's write path. The explicit begin and end pair
  // wraps the single insert, so a failure leaves the table untouched. Example: inserting a
  // Prestamo with id 0 into a table whose largest key is 41 normally returns 42.
  @Override
  public Object insertarPrestamo(final Prestamo prestamo,
      final Continuation<? super Long> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      @NonNull
      public Long call() throws Exception {
        // Order matters here. setTransactionSuccessful must come after the write and before
        // endTransaction, or endTransaction rolls the work back.
        __db.beginTransaction();
        try {
          // insertAndReturnId gives SQLite's rowid for the new row. If it throws,
          // setTransactionSuccessful is skipped and the finally block rolls back.
          final Long _result = __insertionAdapterOfPrestamo.insertAndReturnId(prestamo);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          // Runs on both paths: it commits when the transaction was marked successful and rolls
          // back otherwise. Any exception still reaches the suspended caller.
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Writes the whole list in one transaction, so either every Cuota is stored or, if any insert
  // aborts, none are. An empty list commits an empty transaction and changes nothing.
  @Override
  public Object insertarCuotas(final List<Cuota> cuotas,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // insert walks the list with one reused statement, binding ten values per element.
          // Example: if the third Cuota clashes on a constraint, rows one and two were already
          // written, but the rollback in finally removes them as well.
          __insertionAdapterOfCuota.insert(cuotas);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Applies the update adapter to one loan inside a write transaction and returns Unit. Callers
  // get no row count, so an unknown id passes unnoticed.
  @Override
  public Object actualizarPrestamo(final Prestamo prestamo,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // handle binds the entity and runs the UPDATE once. The number of affected rows it
          // reports is discarded here.
          __updateAdapterOfPrestamo.handle(prestamo);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Same transaction pattern as actualizarPrestamo, applied to one Cuota row matched by its id.
  @Override
  public Object actualizarCuota(final Cuota cuota, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __updateAdapterOfCuota.handle(cuota);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Deletes one loan by id inside a write transaction. The statement is acquired and its argument
  // bound before the transaction starts. The outer finally returns the statement for reuse even if
  // beginTransaction or the delete throws.
  @Override
  public Object eliminarPrestamo(final long id, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // acquire hands back the shared compiled statement, or a fresh one while the shared one is
        // in use, so two concurrent deletes do not overwrite each other's bound id.
        final SupportSQLiteStatement _stmt = __preparedStmtOfEliminarPrestamo.acquire();
        _stmt.bindLong(1, id);
        try {
          __db.beginTransaction();
          try {
            // executeUpdateDelete returns the number of rows removed, and that number is ignored
            // here. Deleting an id that does not exist therefore completes normally.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          // Releasing only after endTransaction keeps the statement reserved while this
          // transaction still uses it.
          __preparedStmtOfEliminarPrestamo.release(_stmt);
        }
      }
    }, $completion);
  }

  // Same acquire, bind, transaction and release sequence as eliminarPrestamo, but it removes all
  // installments tied to prestamoId. This delete and eliminarPrestamo are separate transactions,
  // so making them one atomic step is up to the caller.
  @Override
  public Object eliminarCuotas(final long prestamoId, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfEliminarCuotas.acquire();
        _stmt.bindLong(1, prestamoId);
        try {
          __db.beginTransaction();
          try {
            // Removes every matching row: with three installments for the loan it deletes three
            // rows, and with none it deletes zero and still commits.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfEliminarCuotas.release(_stmt);
        }
      }
    }, $completion);
  }

  // Returns a Flow that re-runs the query whenever the prestamos table is written through this
  // database, emitting a fresh list each time. Loans whose estado is PAGADO, RENOVADO or ANULADO
  // are left out, and the rest come highest id first.
  @Override
  public Flow<List<Prestamo>> prestamosActivos() {
    // A row with NULL estado is also excluded, because NULL NOT IN (...) evaluates to NULL rather
    // than true.
    final String _sql = "SELECT * FROM prestamos WHERE estado NOT IN ('PAGADO','RENOVADO','ANULADO') ORDER BY id DESC";
    // RoomSQLiteQuery.acquire takes a pooled query object sized for zero arguments. The Flow may
    // run the callable many times, so the query is released in finalize rather than after each
    // run.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // false means the read is not wrapped in a transaction. The table array lists what
    // invalidation watches, so writes that touch only cuotas do not trigger a new emission.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"prestamos"}, new Callable<List<Prestamo>>() {
      @Override
      @NonNull
      public List<Prestamo> call() throws Exception {
        // Passing false tells DBUtil.query not to copy the cursor into memory, and null means no
        // cancellation signal is attached.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up by name once per run, before the loop. A missing column
          // throws IllegalArgumentException, which surfaces through the Flow.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfDeudorId = CursorUtil.getColumnIndexOrThrow(_cursor, "deudorId");
          final int _cursorIndexOfGaranteId = CursorUtil.getColumnIndexOrThrow(_cursor, "garanteId");
          final int _cursorIndexOfZonaId = CursorUtil.getColumnIndexOrThrow(_cursor, "zonaId");
          final int _cursorIndexOfGrupoId = CursorUtil.getColumnIndexOrThrow(_cursor, "grupoId");
          final int _cursorIndexOfMonto = CursorUtil.getColumnIndexOrThrow(_cursor, "monto");
          final int _cursorIndexOfTasaInteres = CursorUtil.getColumnIndexOrThrow(_cursor, "tasaInteres");
          final int _cursorIndexOfFrecuencia = CursorUtil.getColumnIndexOrThrow(_cursor, "frecuencia");
          final int _cursorIndexOfNumeroCuotas = CursorUtil.getColumnIndexOrThrow(_cursor, "numeroCuotas");
          final int _cursorIndexOfFechaInicio = CursorUtil.getColumnIndexOrThrow(_cursor, "fechaInicio");
          final int _cursorIndexOfTipoRecargo = CursorUtil.getColumnIndexOrThrow(_cursor, "tipoRecargo");
          final int _cursorIndexOfValorRecargo = CursorUtil.getColumnIndexOrThrow(_cursor, "valorRecargo");
          final int _cursorIndexOfDiasGracia = CursorUtil.getColumnIndexOrThrow(_cursor, "diasGracia");
          final int _cursorIndexOfDiaCobro = CursorUtil.getColumnIndexOrThrow(_cursor, "diaCobro");
          final int _cursorIndexOfEstado = CursorUtil.getColumnIndexOrThrow(_cursor, "estado");
          final int _cursorIndexOfCreadoPor = CursorUtil.getColumnIndexOrThrow(_cursor, "creadoPor");
          final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
          final int _cursorIndexOfCapitalId = CursorUtil.getColumnIndexOrThrow(_cursor, "capitalId");
          final int _cursorIndexOfOrigen = CursorUtil.getColumnIndexOrThrow(_cursor, "origen");
          final int _cursorIndexOfNota = CursorUtil.getColumnIndexOrThrow(_cursor, "nota");
          final int _cursorIndexOfPagosAnteriores = CursorUtil.getColumnIndexOrThrow(_cursor, "pagosAnteriores");
          final int _cursorIndexOfTipo = CursorUtil.getColumnIndexOrThrow(_cursor, "tipo");
          final int _cursorIndexOfInteresFijo = CursorUtil.getColumnIndexOrThrow(_cursor, "interesFijo");
          final int _cursorIndexOfCompuesto = CursorUtil.getColumnIndexOrThrow(_cursor, "compuesto");
          // The list is sized to the row count so it never has to grow. With no matching rows the
          // loop never runs, and an empty list is emitted, never null.
          final List<Prestamo> _result = new ArrayList<Prestamo>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Prestamo _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpDeudorId;
            _tmpDeudorId = _cursor.getLong(_cursorIndexOfDeudorId);
            final Long _tmpGaranteId;
            // Nullable columns are checked with isNull first, because getLong on a NULL cell
            // typically returns 0 and a missing garanteId would otherwise read as id 0.
            if (_cursor.isNull(_cursorIndexOfGaranteId)) {
              _tmpGaranteId = null;
            } else {
              _tmpGaranteId = _cursor.getLong(_cursorIndexOfGaranteId);
            }
            final Long _tmpZonaId;
            if (_cursor.isNull(_cursorIndexOfZonaId)) {
              _tmpZonaId = null;
            } else {
              _tmpZonaId = _cursor.getLong(_cursorIndexOfZonaId);
            }
            final Long _tmpGrupoId;
            if (_cursor.isNull(_cursorIndexOfGrupoId)) {
              _tmpGrupoId = null;
            } else {
              _tmpGrupoId = _cursor.getLong(_cursorIndexOfGrupoId);
            }
            final double _tmpMonto;
            _tmpMonto = _cursor.getDouble(_cursorIndexOfMonto);
            final double _tmpTasaInteres;
            _tmpTasaInteres = _cursor.getDouble(_cursorIndexOfTasaInteres);
            final String _tmpFrecuencia;
            // Non-null text columns are read without isNull; a NULL cell would reach Prestamo as a
            // null String.
            _tmpFrecuencia = _cursor.getString(_cursorIndexOfFrecuencia);
            final int _tmpNumeroCuotas;
            _tmpNumeroCuotas = _cursor.getInt(_cursorIndexOfNumeroCuotas);
            final long _tmpFechaInicio;
            _tmpFechaInicio = _cursor.getLong(_cursorIndexOfFechaInicio);
            final String _tmpTipoRecargo;
            _tmpTipoRecargo = _cursor.getString(_cursorIndexOfTipoRecargo);
            final double _tmpValorRecargo;
            _tmpValorRecargo = _cursor.getDouble(_cursorIndexOfValorRecargo);
            final int _tmpDiasGracia;
            _tmpDiasGracia = _cursor.getInt(_cursorIndexOfDiasGracia);
            final Integer _tmpDiaCobro;
            if (_cursor.isNull(_cursorIndexOfDiaCobro)) {
              _tmpDiaCobro = null;
            } else {
              _tmpDiaCobro = _cursor.getInt(_cursorIndexOfDiaCobro);
            }
            final String _tmpEstado;
            _tmpEstado = _cursor.getString(_cursorIndexOfEstado);
            final Long _tmpCreadoPor;
            if (_cursor.isNull(_cursorIndexOfCreadoPor)) {
              _tmpCreadoPor = null;
            } else {
              _tmpCreadoPor = _cursor.getLong(_cursorIndexOfCreadoPor);
            }
            final String _tmpUuid;
            _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
            final Long _tmpCapitalId;
            if (_cursor.isNull(_cursorIndexOfCapitalId)) {
              _tmpCapitalId = null;
            } else {
              _tmpCapitalId = _cursor.getLong(_cursorIndexOfCapitalId);
            }
            final String _tmpOrigen;
            if (_cursor.isNull(_cursorIndexOfOrigen)) {
              _tmpOrigen = null;
            } else {
              _tmpOrigen = _cursor.getString(_cursorIndexOfOrigen);
            }
            final String _tmpNota;
            if (_cursor.isNull(_cursorIndexOfNota)) {
              _tmpNota = null;
            } else {
              _tmpNota = _cursor.getString(_cursorIndexOfNota);
            }
            final String _tmpPagosAnteriores;
            if (_cursor.isNull(_cursorIndexOfPagosAnteriores)) {
              _tmpPagosAnteriores = null;
            } else {
              _tmpPagosAnteriores = _cursor.getString(_cursorIndexOfPagosAnteriores);
            }
            final String _tmpTipo;
            if (_cursor.isNull(_cursorIndexOfTipo)) {
              _tmpTipo = null;
            } else {
              _tmpTipo = _cursor.getString(_cursorIndexOfTipo);
            }
            final Double _tmpInteresFijo;
            if (_cursor.isNull(_cursorIndexOfInteresFijo)) {
              _tmpInteresFijo = null;
            } else {
              _tmpInteresFijo = _cursor.getDouble(_cursorIndexOfInteresFijo);
            }
            final Boolean _tmpCompuesto;
            final Integer _tmp;
            // compuesto is decoded from its 1/0/NULL form: NULL gives null, 0 gives false and any
            // other integer gives true, so a stored 2 also reads as true.
            if (_cursor.isNull(_cursorIndexOfCompuesto)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(_cursorIndexOfCompuesto);
            }
            _tmpCompuesto = _tmp == null ? null : _tmp != 0;
            // Arguments must follow the Prestamo constructor's order. Swapping two fields of the
            // same type, such as monto and tasaInteres, would still compile but would silently mix
            // the values.
            _item = new Prestamo(_tmpId,_tmpDeudorId,_tmpGaranteId,_tmpZonaId,_tmpGrupoId,_tmpMonto,_tmpTasaInteres,_tmpFrecuencia,_tmpNumeroCuotas,_tmpFechaInicio,_tmpTipoRecargo,_tmpValorRecargo,_tmpDiasGracia,_tmpDiaCobro,_tmpEstado,_tmpCreadoPor,_tmpUuid,_tmpCapitalId,_tmpOrigen,_tmpNota,_tmpPagosAnteriores,_tmpTipo,_tmpInteresFijo,_tmpCompuesto);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Closing the cursor in finally frees it even when mapping throws, while the query
          // object stays alive for the next emission.
          _cursor.close();
        }
      }

      // Releases the pooled query only when the callable is garbage collected, since until then
      // the Flow keeps reusing it.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // One-shot suspend read of a debtor's open loans. personaId is compared with deudorId and the
  // same closed-state filter as prestamosActivos is applied. Rows come lowest id first, the
  // reverse of prestamosActivos.
  @Override
  public Object activosDeDeudor(final long personaId,
      final Continuation<? super List<Prestamo>> $completion) {
    final String _sql = "SELECT * FROM prestamos WHERE deudorId = ? AND estado NOT IN ('PAGADO','RENOVADO','ANULADO') ORDER BY id";
    // Pooled query with one argument. The argument is bound here, before execution, so the
    // callable only reads.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, personaId);
    // The cancellation signal lets cancelling the calling coroutine abort a running SQLite query
    // instead of waiting for it to finish.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // false keeps the read outside a transaction. The mapped list is handed back to the suspended
    // caller through $completion.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<Prestamo>>() {
      @Override
      @NonNull
      public List<Prestamo> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfDeudorId = CursorUtil.getColumnIndexOrThrow(_cursor, "deudorId");
          final int _cursorIndexOfGaranteId = CursorUtil.getColumnIndexOrThrow(_cursor, "garanteId");
          final int _cursorIndexOfZonaId = CursorUtil.getColumnIndexOrThrow(_cursor, "zonaId");
          final int _cursorIndexOfGrupoId = CursorUtil.getColumnIndexOrThrow(_cursor, "grupoId");
          final int _cursorIndexOfMonto = CursorUtil.getColumnIndexOrThrow(_cursor, "monto");
          final int _cursorIndexOfTasaInteres = CursorUtil.getColumnIndexOrThrow(_cursor, "tasaInteres");
          final int _cursorIndexOfFrecuencia = CursorUtil.getColumnIndexOrThrow(_cursor, "frecuencia");
          final int _cursorIndexOfNumeroCuotas = CursorUtil.getColumnIndexOrThrow(_cursor, "numeroCuotas");
          final int _cursorIndexOfFechaInicio = CursorUtil.getColumnIndexOrThrow(_cursor, "fechaInicio");
          final int _cursorIndexOfTipoRecargo = CursorUtil.getColumnIndexOrThrow(_cursor, "tipoRecargo");
          final int _cursorIndexOfValorRecargo = CursorUtil.getColumnIndexOrThrow(_cursor, "valorRecargo");
          final int _cursorIndexOfDiasGracia = CursorUtil.getColumnIndexOrThrow(_cursor, "diasGracia");
          final int _cursorIndexOfDiaCobro = CursorUtil.getColumnIndexOrThrow(_cursor, "diaCobro");
          final int _cursorIndexOfEstado = CursorUtil.getColumnIndexOrThrow(_cursor, "estado");
          final int _cursorIndexOfCreadoPor = CursorUtil.getColumnIndexOrThrow(_cursor, "creadoPor");
          final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
          final int _cursorIndexOfCapitalId = CursorUtil.getColumnIndexOrThrow(_cursor, "capitalId");
          final int _cursorIndexOfOrigen = CursorUtil.getColumnIndexOrThrow(_cursor, "origen");
          final int _cursorIndexOfNota = CursorUtil.getColumnIndexOrThrow(_cursor, "nota");
          final int _cursorIndexOfPagosAnteriores = CursorUtil.getColumnIndexOrThrow(_cursor, "pagosAnteriores");
          final int _cursorIndexOfTipo = CursorUtil.getColumnIndexOrThrow(_cursor, "tipo");
          final int _cursorIndexOfInteresFijo = CursorUtil.getColumnIndexOrThrow(_cursor, "interesFijo");
          final int _cursorIndexOfCompuesto = CursorUtil.getColumnIndexOrThrow(_cursor, "compuesto");
          // A debtor with no loans, or with only closed ones, gets an empty list.
          final List<Prestamo> _result = new ArrayList<Prestamo>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Prestamo _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpDeudorId;
            _tmpDeudorId = _cursor.getLong(_cursorIndexOfDeudorId);
            final Long _tmpGaranteId;
            if (_cursor.isNull(_cursorIndexOfGaranteId)) {
              _tmpGaranteId = null;
            } else {
              _tmpGaranteId = _cursor.getLong(_cursorIndexOfGaranteId);
            }
            final Long _tmpZonaId;
            if (_cursor.isNull(_cursorIndexOfZonaId)) {
              _tmpZonaId = null;
            } else {
              _tmpZonaId = _cursor.getLong(_cursorIndexOfZonaId);
            }
            final Long _tmpGrupoId;
            if (_cursor.isNull(_cursorIndexOfGrupoId)) {
              _tmpGrupoId = null;
            } else {
              _tmpGrupoId = _cursor.getLong(_cursorIndexOfGrupoId);
            }
            final double _tmpMonto;
            _tmpMonto = _cursor.getDouble(_cursorIndexOfMonto);
            final double _tmpTasaInteres;
            _tmpTasaInteres = _cursor.getDouble(_cursorIndexOfTasaInteres);
            final String _tmpFrecuencia;
            _tmpFrecuencia = _cursor.getString(_cursorIndexOfFrecuencia);
            final int _tmpNumeroCuotas;
            _tmpNumeroCuotas = _cursor.getInt(_cursorIndexOfNumeroCuotas);
            final long _tmpFechaInicio;
            _tmpFechaInicio = _cursor.getLong(_cursorIndexOfFechaInicio);
            final String _tmpTipoRecargo;
            _tmpTipoRecargo = _cursor.getString(_cursorIndexOfTipoRecargo);
            final double _tmpValorRecargo;
            _tmpValorRecargo = _cursor.getDouble(_cursorIndexOfValorRecargo);
            final int _tmpDiasGracia;
            _tmpDiasGracia = _cursor.getInt(_cursorIndexOfDiasGracia);
            final Integer _tmpDiaCobro;
            if (_cursor.isNull(_cursorIndexOfDiaCobro)) {
              _tmpDiaCobro = null;
            } else {
              _tmpDiaCobro = _cursor.getInt(_cursorIndexOfDiaCobro);
            }
            final String _tmpEstado;
            _tmpEstado = _cursor.getString(_cursorIndexOfEstado);
            final Long _tmpCreadoPor;
            if (_cursor.isNull(_cursorIndexOfCreadoPor)) {
              _tmpCreadoPor = null;
            } else {
              _tmpCreadoPor = _cursor.getLong(_cursorIndexOfCreadoPor);
            }
            final String _tmpUuid;
            _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
            final Long _tmpCapitalId;
            if (_cursor.isNull(_cursorIndexOfCapitalId)) {
              _tmpCapitalId = null;
            } else {
              _tmpCapitalId = _cursor.getLong(_cursorIndexOfCapitalId);
            }
            final String _tmpOrigen;
            if (_cursor.isNull(_cursorIndexOfOrigen)) {
              _tmpOrigen = null;
            } else {
              _tmpOrigen = _cursor.getString(_cursorIndexOfOrigen);
            }
            final String _tmpNota;
            if (_cursor.isNull(_cursorIndexOfNota)) {
              _tmpNota = null;
            } else {
              _tmpNota = _cursor.getString(_cursorIndexOfNota);
            }
            final String _tmpPagosAnteriores;
            if (_cursor.isNull(_cursorIndexOfPagosAnteriores)) {
              _tmpPagosAnteriores = null;
            } else {
              _tmpPagosAnteriores = _cursor.getString(_cursorIndexOfPagosAnteriores);
            }
            final String _tmpTipo;
            if (_cursor.isNull(_cursorIndexOfTipo)) {
              _tmpTipo = null;
            } else {
              _tmpTipo = _cursor.getString(_cursorIndexOfTipo);
            }
            final Double _tmpInteresFijo;
            if (_cursor.isNull(_cursorIndexOfInteresFijo)) {
              _tmpInteresFijo = null;
            } else {
              _tmpInteresFijo = _cursor.getDouble(_cursorIndexOfInteresFijo);
            }
            final Boolean _tmpCompuesto;
            final Integer _tmp;
            if (_cursor.isNull(_cursorIndexOfCompuesto)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(_cursorIndexOfCompuesto);
            }
            _tmpCompuesto = _tmp == null ? null : _tmp != 0;
            // Same column-to-constructor mapping as prestamosActivos. A change to Prestamo's
            // fields must be repeated in every Prestamo mapping block in this class.
            _item = new Prestamo(_tmpId,_tmpDeudorId,_tmpGaranteId,_tmpZonaId,_tmpGrupoId,_tmpMonto,_tmpTasaInteres,_tmpFrecuencia,_tmpNumeroCuotas,_tmpFechaInicio,_tmpTipoRecargo,_tmpValorRecargo,_tmpDiasGracia,_tmpDiaCobro,_tmpEstado,_tmpCreadoPor,_tmpUuid,_tmpCapitalId,_tmpOrigen,_tmpNota,_tmpPagosAnteriores,_tmpTipo,_tmpInteresFijo,_tmpCompuesto);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Unlike the Flow reads, this query runs once, so the pooled object is returned right
          // after the cursor closes.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Looks up one loan by id and yields null when no row matches, which is why call is marked
  // @Nullable.
  @Override
  public Object prestamoPorId(final long id, final Continuation<? super Prestamo> $completion) {
    final String _sql = "SELECT * FROM prestamos WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Prestamo>() {
      @Override
      @Nullable
      public Prestamo call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfDeudorId = CursorUtil.getColumnIndexOrThrow(_cursor, "deudorId");
          final int _cursorIndexOfGaranteId = CursorUtil.getColumnIndexOrThrow(_cursor, "garanteId");
          final int _cursorIndexOfZonaId = CursorUtil.getColumnIndexOrThrow(_cursor, "zonaId");
          final int _cursorIndexOfGrupoId = CursorUtil.getColumnIndexOrThrow(_cursor, "grupoId");
          final int _cursorIndexOfMonto = CursorUtil.getColumnIndexOrThrow(_cursor, "monto");
          final int _cursorIndexOfTasaInteres = CursorUtil.getColumnIndexOrThrow(_cursor, "tasaInteres");
          final int _cursorIndexOfFrecuencia = CursorUtil.getColumnIndexOrThrow(_cursor, "frecuencia");
          final int _cursorIndexOfNumeroCuotas = CursorUtil.getColumnIndexOrThrow(_cursor, "numeroCuotas");
          final int _cursorIndexOfFechaInicio = CursorUtil.getColumnIndexOrThrow(_cursor, "fechaInicio");
          final int _cursorIndexOfTipoRecargo = CursorUtil.getColumnIndexOrThrow(_cursor, "tipoRecargo");
          final int _cursorIndexOfValorRecargo = CursorUtil.getColumnIndexOrThrow(_cursor, "valorRecargo");
          final int _cursorIndexOfDiasGracia = CursorUtil.getColumnIndexOrThrow(_cursor, "diasGracia");
          final int _cursorIndexOfDiaCobro = CursorUtil.getColumnIndexOrThrow(_cursor, "diaCobro");
          final int _cursorIndexOfEstado = CursorUtil.getColumnIndexOrThrow(_cursor, "estado");
          final int _cursorIndexOfCreadoPor = CursorUtil.getColumnIndexOrThrow(_cursor, "creadoPor");
          final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
          final int _cursorIndexOfCapitalId = CursorUtil.getColumnIndexOrThrow(_cursor, "capitalId");
          final int _cursorIndexOfOrigen = CursorUtil.getColumnIndexOrThrow(_cursor, "origen");
          final int _cursorIndexOfNota = CursorUtil.getColumnIndexOrThrow(_cursor, "nota");
          final int _cursorIndexOfPagosAnteriores = CursorUtil.getColumnIndexOrThrow(_cursor, "pagosAnteriores");
          final int _cursorIndexOfTipo = CursorUtil.getColumnIndexOrThrow(_cursor, "tipo");
          final int _cursorIndexOfInteresFijo = CursorUtil.getColumnIndexOrThrow(_cursor, "interesFijo");
          final int _cursorIndexOfCompuesto = CursorUtil.getColumnIndexOrThrow(_cursor, "compuesto");
          final Prestamo _result;
          // moveToFirst returns false on an empty cursor, which leads to the null branch. If
          // several rows matched, only the first would be mapped.
          if (_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpDeudorId;
            _tmpDeudorId = _cursor.getLong(_cursorIndexOfDeudorId);
            final Long _tmpGaranteId;
            if (_cursor.isNull(_cursorIndexOfGaranteId)) {
              _tmpGaranteId = null;
            } else {
              _tmpGaranteId = _cursor.getLong(_cursorIndexOfGaranteId);
            }
            final Long _tmpZonaId;
            if (_cursor.isNull(_cursorIndexOfZonaId)) {
              _tmpZonaId = null;
            } else {
              _tmpZonaId = _cursor.getLong(_cursorIndexOfZonaId);
            }
            final Long _tmpGrupoId;
            if (_cursor.isNull(_cursorIndexOfGrupoId)) {
              _tmpGrupoId = null;
            } else {
              _tmpGrupoId = _cursor.getLong(_cursorIndexOfGrupoId);
            }
            final double _tmpMonto;
            _tmpMonto = _cursor.getDouble(_cursorIndexOfMonto);
            final double _tmpTasaInteres;
            _tmpTasaInteres = _cursor.getDouble(_cursorIndexOfTasaInteres);
            final String _tmpFrecuencia;
            _tmpFrecuencia = _cursor.getString(_cursorIndexOfFrecuencia);
            final int _tmpNumeroCuotas;
            _tmpNumeroCuotas = _cursor.getInt(_cursorIndexOfNumeroCuotas);
            final long _tmpFechaInicio;
            _tmpFechaInicio = _cursor.getLong(_cursorIndexOfFechaInicio);
            final String _tmpTipoRecargo;
            _tmpTipoRecargo = _cursor.getString(_cursorIndexOfTipoRecargo);
            final double _tmpValorRecargo;
            _tmpValorRecargo = _cursor.getDouble(_cursorIndexOfValorRecargo);
            final int _tmpDiasGracia;
            _tmpDiasGracia = _cursor.getInt(_cursorIndexOfDiasGracia);
            final Integer _tmpDiaCobro;
            if (_cursor.isNull(_cursorIndexOfDiaCobro)) {
              _tmpDiaCobro = null;
            } else {
              _tmpDiaCobro = _cursor.getInt(_cursorIndexOfDiaCobro);
            }
            final String _tmpEstado;
            _tmpEstado = _cursor.getString(_cursorIndexOfEstado);
            final Long _tmpCreadoPor;
            if (_cursor.isNull(_cursorIndexOfCreadoPor)) {
              _tmpCreadoPor = null;
            } else {
              _tmpCreadoPor = _cursor.getLong(_cursorIndexOfCreadoPor);
            }
            final String _tmpUuid;
            _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
            final Long _tmpCapitalId;
            if (_cursor.isNull(_cursorIndexOfCapitalId)) {
              _tmpCapitalId = null;
            } else {
              _tmpCapitalId = _cursor.getLong(_cursorIndexOfCapitalId);
            }
            final String _tmpOrigen;
            if (_cursor.isNull(_cursorIndexOfOrigen)) {
              _tmpOrigen = null;
            } else {
              _tmpOrigen = _cursor.getString(_cursorIndexOfOrigen);
            }
            final String _tmpNota;
            if (_cursor.isNull(_cursorIndexOfNota)) {
              _tmpNota = null;
            } else {
              _tmpNota = _cursor.getString(_cursorIndexOfNota);
            }
            final String _tmpPagosAnteriores;
            if (_cursor.isNull(_cursorIndexOfPagosAnteriores)) {
              _tmpPagosAnteriores = null;
            } else {
              _tmpPagosAnteriores = _cursor.getString(_cursorIndexOfPagosAnteriores);
            }
            final String _tmpTipo;
            if (_cursor.isNull(_cursorIndexOfTipo)) {
              _tmpTipo = null;
            } else {
              _tmpTipo = _cursor.getString(_cursorIndexOfTipo);
            }
            final Double _tmpInteresFijo;
            if (_cursor.isNull(_cursorIndexOfInteresFijo)) {
              _tmpInteresFijo = null;
            } else {
              _tmpInteresFijo = _cursor.getDouble(_cursorIndexOfInteresFijo);
            }
            final Boolean _tmpCompuesto;
            final Integer _tmp;
            if (_cursor.isNull(_cursorIndexOfCompuesto)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(_cursorIndexOfCompuesto);
            }
            _tmpCompuesto = _tmp == null ? null : _tmp != 0;
            _result = new Prestamo(_tmpId,_tmpDeudorId,_tmpGaranteId,_tmpZonaId,_tmpGrupoId,_tmpMonto,_tmpTasaInteres,_tmpFrecuencia,_tmpNumeroCuotas,_tmpFechaInicio,_tmpTipoRecargo,_tmpValorRecargo,_tmpDiasGracia,_tmpDiaCobro,_tmpEstado,_tmpCreadoPor,_tmpUuid,_tmpCapitalId,_tmpOrigen,_tmpNota,_tmpPagosAnteriores,_tmpTipo,_tmpInteresFijo,_tmpCompuesto);
          } else {
            // A missing id is not an error: the suspended caller receives null and must check for
            // it.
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

  // One-shot list of loans whose tipo is exactly 'ABIERTO' and whose estado is not closed. A loan
  // with NULL tipo never matches, because NULL = 'ABIERTO' is not true in SQL.
  @Override
  public Object abiertosActivos(final Continuation<? super List<Prestamo>> $completion) {
    // There is no ORDER BY, so the list comes in whatever order SQLite scans the rows.
    final String _sql = "SELECT * FROM prestamos WHERE tipo = 'ABIERTO' AND estado NOT IN ('PAGADO','RENOVADO','ANULADO')";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<Prestamo>>() {
      @Override
      @NonNull
      public List<Prestamo> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfDeudorId = CursorUtil.getColumnIndexOrThrow(_cursor, "deudorId");
          final int _cursorIndexOfGaranteId = CursorUtil.getColumnIndexOrThrow(_cursor, "garanteId");
          final int _cursorIndexOfZonaId = CursorUtil.getColumnIndexOrThrow(_cursor, "zonaId");
          final int _cursorIndexOfGrupoId = CursorUtil.getColumnIndexOrThrow(_cursor, "grupoId");
          final int _cursorIndexOfMonto = CursorUtil.getColumnIndexOrThrow(_cursor, "monto");
          final int _cursorIndexOfTasaInteres = CursorUtil.getColumnIndexOrThrow(_cursor, "tasaInteres");
          final int _cursorIndexOfFrecuencia = CursorUtil.getColumnIndexOrThrow(_cursor, "frecuencia");
          final int _cursorIndexOfNumeroCuotas = CursorUtil.getColumnIndexOrThrow(_cursor, "numeroCuotas");
          final int _cursorIndexOfFechaInicio = CursorUtil.getColumnIndexOrThrow(_cursor, "fechaInicio");
          final int _cursorIndexOfTipoRecargo = CursorUtil.getColumnIndexOrThrow(_cursor, "tipoRecargo");
          final int _cursorIndexOfValorRecargo = CursorUtil.getColumnIndexOrThrow(_cursor, "valorRecargo");
          final int _cursorIndexOfDiasGracia = CursorUtil.getColumnIndexOrThrow(_cursor, "diasGracia");
          final int _cursorIndexOfDiaCobro = CursorUtil.getColumnIndexOrThrow(_cursor, "diaCobro");
          final int _cursorIndexOfEstado = CursorUtil.getColumnIndexOrThrow(_cursor, "estado");
          final int _cursorIndexOfCreadoPor = CursorUtil.getColumnIndexOrThrow(_cursor, "creadoPor");
          final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
          final int _cursorIndexOfCapitalId = CursorUtil.getColumnIndexOrThrow(_cursor, "capitalId");
          final int _cursorIndexOfOrigen = CursorUtil.getColumnIndexOrThrow(_cursor, "origen");
          final int _cursorIndexOfNota = CursorUtil.getColumnIndexOrThrow(_cursor, "nota");
          final int _cursorIndexOfPagosAnteriores = CursorUtil.getColumnIndexOrThrow(_cursor, "pagosAnteriores");
          final int _cursorIndexOfTipo = CursorUtil.getColumnIndexOrThrow(_cursor, "tipo");
          final int _cursorIndexOfInteresFijo = CursorUtil.getColumnIndexOrThrow(_cursor, "interesFijo");
          final int _cursorIndexOfCompuesto = CursorUtil.getColumnIndexOrThrow(_cursor, "compuesto");
          final List<Prestamo> _result = new ArrayList<Prestamo>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Prestamo _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpDeudorId;
            _tmpDeudorId = _cursor.getLong(_cursorIndexOfDeudorId);
            final Long _tmpGaranteId;
            if (_cursor.isNull(_cursorIndexOfGaranteId)) {
              _tmpGaranteId = null;
            } else {
              _tmpGaranteId = _cursor.getLong(_cursorIndexOfGaranteId);
            }
            final Long _tmpZonaId;
            if (_cursor.isNull(_cursorIndexOfZonaId)) {
              _tmpZonaId = null;
            } else {
              _tmpZonaId = _cursor.getLong(_cursorIndexOfZonaId);
            }
            final Long _tmpGrupoId;
            if (_cursor.isNull(_cursorIndexOfGrupoId)) {
              _tmpGrupoId = null;
            } else {
              _tmpGrupoId = _cursor.getLong(_cursorIndexOfGrupoId);
            }
            final double _tmpMonto;
            _tmpMonto = _cursor.getDouble(_cursorIndexOfMonto);
            final double _tmpTasaInteres;
            _tmpTasaInteres = _cursor.getDouble(_cursorIndexOfTasaInteres);
            final String _tmpFrecuencia;
            _tmpFrecuencia = _cursor.getString(_cursorIndexOfFrecuencia);
            final int _tmpNumeroCuotas;
            _tmpNumeroCuotas = _cursor.getInt(_cursorIndexOfNumeroCuotas);
            final long _tmpFechaInicio;
            _tmpFechaInicio = _cursor.getLong(_cursorIndexOfFechaInicio);
            final String _tmpTipoRecargo;
            _tmpTipoRecargo = _cursor.getString(_cursorIndexOfTipoRecargo);
            final double _tmpValorRecargo;
            _tmpValorRecargo = _cursor.getDouble(_cursorIndexOfValorRecargo);
            final int _tmpDiasGracia;
            _tmpDiasGracia = _cursor.getInt(_cursorIndexOfDiasGracia);
            final Integer _tmpDiaCobro;
            if (_cursor.isNull(_cursorIndexOfDiaCobro)) {
              _tmpDiaCobro = null;
            } else {
              _tmpDiaCobro = _cursor.getInt(_cursorIndexOfDiaCobro);
            }
            final String _tmpEstado;
            _tmpEstado = _cursor.getString(_cursorIndexOfEstado);
            final Long _tmpCreadoPor;
            if (_cursor.isNull(_cursorIndexOfCreadoPor)) {
              _tmpCreadoPor = null;
            } else {
              _tmpCreadoPor = _cursor.getLong(_cursorIndexOfCreadoPor);
            }
            final String _tmpUuid;
            _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
            final Long _tmpCapitalId;
            if (_cursor.isNull(_cursorIndexOfCapitalId)) {
              _tmpCapitalId = null;
            } else {
              _tmpCapitalId = _cursor.getLong(_cursorIndexOfCapitalId);
            }
            final String _tmpOrigen;
            if (_cursor.isNull(_cursorIndexOfOrigen)) {
              _tmpOrigen = null;
            } else {
              _tmpOrigen = _cursor.getString(_cursorIndexOfOrigen);
            }
            final String _tmpNota;
            if (_cursor.isNull(_cursorIndexOfNota)) {
              _tmpNota = null;
            } else {
              _tmpNota = _cursor.getString(_cursorIndexOfNota);
            }
            final String _tmpPagosAnteriores;
            if (_cursor.isNull(_cursorIndexOfPagosAnteriores)) {
              _tmpPagosAnteriores = null;
            } else {
              _tmpPagosAnteriores = _cursor.getString(_cursorIndexOfPagosAnteriores);
            }
            final String _tmpTipo;
            if (_cursor.isNull(_cursorIndexOfTipo)) {
              _tmpTipo = null;
            } else {
              _tmpTipo = _cursor.getString(_cursorIndexOfTipo);
            }
            final Double _tmpInteresFijo;
            if (_cursor.isNull(_cursorIndexOfInteresFijo)) {
              _tmpInteresFijo = null;
            } else {
              _tmpInteresFijo = _cursor.getDouble(_cursorIndexOfInteresFijo);
            }
            final Boolean _tmpCompuesto;
            final Integer _tmp;
            if (_cursor.isNull(_cursorIndexOfCompuesto)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(_cursorIndexOfCompuesto);
            }
            _tmpCompuesto = _tmp == null ? null : _tmp != 0;
            _item = new Prestamo(_tmpId,_tmpDeudorId,_tmpGaranteId,_tmpZonaId,_tmpGrupoId,_tmpMonto,_tmpTasaInteres,_tmpFrecuencia,_tmpNumeroCuotas,_tmpFechaInicio,_tmpTipoRecargo,_tmpValorRecargo,_tmpDiasGracia,_tmpDiaCobro,_tmpEstado,_tmpCreadoPor,_tmpUuid,_tmpCapitalId,_tmpOrigen,_tmpNota,_tmpPagosAnteriores,_tmpTipo,_tmpInteresFijo,_tmpCompuesto);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          // The pooled query goes back after a single run, as in every one-shot read here.
          _statement.release();
        }
      }
    }, $completion);
  }

  // Fetches one installment by id and yields null when it is absent. All ten Cuota columns are
  // non-null and are read without isNull checks.
  @Override
  public Object cuotaPorId(final long id, final Continuation<? super Cuota> $completion) {
    final String _sql = "SELECT * FROM cuotas WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Cuota>() {
      @Override
      @Nullable
      public Cuota call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfPrestamoId = CursorUtil.getColumnIndexOrThrow(_cursor, "prestamoId");
          final int _cursorIndexOfNumero = CursorUtil.getColumnIndexOrThrow(_cursor, "numero");
          final int _cursorIndexOfFechaVencimiento = CursorUtil.getColumnIndexOrThrow(_cursor, "fechaVencimiento");
          final int _cursorIndexOfCapital = CursorUtil.getColumnIndexOrThrow(_cursor, "capital");
          final int _cursorIndexOfInteres = CursorUtil.getColumnIndexOrThrow(_cursor, "interes");
          final int _cursorIndexOfRecargo = CursorUtil.getColumnIndexOrThrow(_cursor, "recargo");
          final int _cursorIndexOfMontoPagado = CursorUtil.getColumnIndexOrThrow(_cursor, "montoPagado");
          final int _cursorIndexOfEstado = CursorUtil.getColumnIndexOrThrow(_cursor, "estado");
          final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
          final Cuota _result;
          // An empty cursor means the id is unknown, and the caller then receives null.
          if (_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpPrestamoId;
            _tmpPrestamoId = _cursor.getLong(_cursorIndexOfPrestamoId);
            final int _tmpNumero;
            _tmpNumero = _cursor.getInt(_cursorIndexOfNumero);
            final long _tmpFechaVencimiento;
            _tmpFechaVencimiento = _cursor.getLong(_cursorIndexOfFechaVencimiento);
            final double _tmpCapital;
            _tmpCapital = _cursor.getDouble(_cursorIndexOfCapital);
            final double _tmpInteres;
            _tmpInteres = _cursor.getDouble(_cursorIndexOfInteres);
            final double _tmpRecargo;
            _tmpRecargo = _cursor.getDouble(_cursorIndexOfRecargo);
            final double _tmpMontoPagado;
            _tmpMontoPagado = _cursor.getDouble(_cursorIndexOfMontoPagado);
            final String _tmpEstado;
            _tmpEstado = _cursor.getString(_cursorIndexOfEstado);
            final String _tmpUuid;
            _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
            // Constructor arguments follow the same order as the column list in the cuotas insert
            // adapter.
            _result = new Cuota(_tmpId,_tmpPrestamoId,_tmpNumero,_tmpFechaVencimiento,_tmpCapital,_tmpInteres,_tmpRecargo,_tmpMontoPagado,_tmpEstado,_tmpUuid);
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

  // Flow of one loan's installments in numero order, re-emitted whenever cuotas changes. Only
  // cuotas is watched, so an update to the parent Prestamo alone does not produce a new list.
  @Override
  public Flow<List<Cuota>> cuotasDePrestamo(final long prestamoId) {
    final String _sql = "SELECT * FROM cuotas WHERE prestamoId = ? ORDER BY numero";
    // prestamoId is bound once, when the Flow is built. Watching a different loan takes a new
    // call.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, prestamoId);
    return CoroutinesRoom.createFlow(__db, false, new String[] {"cuotas"}, new Callable<List<Cuota>>() {
      @Override
      @NonNull
      public List<Cuota> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfPrestamoId = CursorUtil.getColumnIndexOrThrow(_cursor, "prestamoId");
          final int _cursorIndexOfNumero = CursorUtil.getColumnIndexOrThrow(_cursor, "numero");
          final int _cursorIndexOfFechaVencimiento = CursorUtil.getColumnIndexOrThrow(_cursor, "fechaVencimiento");
          final int _cursorIndexOfCapital = CursorUtil.getColumnIndexOrThrow(_cursor, "capital");
          final int _cursorIndexOfInteres = CursorUtil.getColumnIndexOrThrow(_cursor, "interes");
          final int _cursorIndexOfRecargo = CursorUtil.getColumnIndexOrThrow(_cursor, "recargo");
          final int _cursorIndexOfMontoPagado = CursorUtil.getColumnIndexOrThrow(_cursor, "montoPagado");
          final int _cursorIndexOfEstado = CursorUtil.getColumnIndexOrThrow(_cursor, "estado");
          final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
          // A loan without installments emits an empty list, not null.
          final List<Cuota> _result = new ArrayList<Cuota>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Cuota _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpPrestamoId;
            _tmpPrestamoId = _cursor.getLong(_cursorIndexOfPrestamoId);
            final int _tmpNumero;
            _tmpNumero = _cursor.getInt(_cursorIndexOfNumero);
            final long _tmpFechaVencimiento;
            _tmpFechaVencimiento = _cursor.getLong(_cursorIndexOfFechaVencimiento);
            final double _tmpCapital;
            _tmpCapital = _cursor.getDouble(_cursorIndexOfCapital);
            final double _tmpInteres;
            _tmpInteres = _cursor.getDouble(_cursorIndexOfInteres);
            final double _tmpRecargo;
            _tmpRecargo = _cursor.getDouble(_cursorIndexOfRecargo);
            final double _tmpMontoPagado;
            _tmpMontoPagado = _cursor.getDouble(_cursorIndexOfMontoPagado);
            final String _tmpEstado;
            _tmpEstado = _cursor.getString(_cursorIndexOfEstado);
            final String _tmpUuid;
            _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
            _item = new Cuota(_tmpId,_tmpPrestamoId,_tmpNumero,_tmpFechaVencimiento,_tmpCapital,_tmpInteres,_tmpRecargo,_tmpMontoPagado,_tmpEstado,_tmpUuid);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The bound query lives as long as the Flow's callable and goes back to the pool only
        // here.
        _statement.release();
      }
    });
  }

  // One-shot counterpart of cuotasDePrestamo with the identical query. It returns the current list
  // to a suspended caller instead of a stream.
  @Override
  public Object cuotasLista(final long prestamoId, final Continuation<? super List<Cuota>> $completion) {
    // ORDER BY numero means installments 1, 2 and 3 come out in that order even if they were
    // inserted as 3, 1, 2.
    final String _sql = "SELECT * FROM cuotas WHERE prestamoId = ? ORDER BY numero";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, prestamoId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<Cuota>>() {
      @Override
      @NonNull
      public List<Cuota> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfPrestamoId = CursorUtil.getColumnIndexOrThrow(_cursor, "prestamoId");
          final int _cursorIndexOfNumero = CursorUtil.getColumnIndexOrThrow(_cursor, "numero");
          final int _cursorIndexOfFechaVencimiento = CursorUtil.getColumnIndexOrThrow(_cursor, "fechaVencimiento");
          final int _cursorIndexOfCapital = CursorUtil.getColumnIndexOrThrow(_cursor, "capital");
          final int _cursorIndexOfInteres = CursorUtil.getColumnIndexOrThrow(_cursor, "interes");
          final int _cursorIndexOfRecargo = CursorUtil.getColumnIndexOrThrow(_cursor, "recargo");
          final int _cursorIndexOfMontoPagado = CursorUtil.getColumnIndexOrThrow(_cursor, "montoPagado");
          final int _cursorIndexOfEstado = CursorUtil.getColumnIndexOrThrow(_cursor, "estado");
          final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
          final List<Cuota> _result = new ArrayList<Cuota>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Cuota _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpPrestamoId;
            _tmpPrestamoId = _cursor.getLong(_cursorIndexOfPrestamoId);
            final int _tmpNumero;
            _tmpNumero = _cursor.getInt(_cursorIndexOfNumero);
            final long _tmpFechaVencimiento;
            _tmpFechaVencimiento = _cursor.getLong(_cursorIndexOfFechaVencimiento);
            final double _tmpCapital;
            _tmpCapital = _cursor.getDouble(_cursorIndexOfCapital);
            final double _tmpInteres;
            _tmpInteres = _cursor.getDouble(_cursorIndexOfInteres);
            final double _tmpRecargo;
            _tmpRecargo = _cursor.getDouble(_cursorIndexOfRecargo);
            final double _tmpMontoPagado;
            _tmpMontoPagado = _cursor.getDouble(_cursorIndexOfMontoPagado);
            final String _tmpEstado;
            _tmpEstado = _cursor.getString(_cursorIndexOfEstado);
            final String _tmpUuid;
            _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
            _item = new Cuota(_tmpId,_tmpPrestamoId,_tmpNumero,_tmpFechaVencimiento,_tmpCapital,_tmpInteres,_tmpRecargo,_tmpMontoPagado,_tmpEstado,_tmpUuid);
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

  // One-shot list of every installment, across all loans, whose estado is not PAGADA, RENOVADA or
  // ANULADA, in no set order. These closed values use the feminine forms, unlike the PAGADO,
  // RENOVADO and ANULADO tested on prestamos.
  @Override
  public Object cuotasSinPagar(final Continuation<? super List<Cuota>> $completion) {
    // Installments with NULL estado are left out too, because NULL NOT IN (...) is not true.
    final String _sql = "SELECT * FROM cuotas WHERE estado NOT IN ('PAGADA','RENOVADA','ANULADA')";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<Cuota>>() {
      @Override
      @NonNull
      public List<Cuota> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfPrestamoId = CursorUtil.getColumnIndexOrThrow(_cursor, "prestamoId");
          final int _cursorIndexOfNumero = CursorUtil.getColumnIndexOrThrow(_cursor, "numero");
          final int _cursorIndexOfFechaVencimiento = CursorUtil.getColumnIndexOrThrow(_cursor, "fechaVencimiento");
          final int _cursorIndexOfCapital = CursorUtil.getColumnIndexOrThrow(_cursor, "capital");
          final int _cursorIndexOfInteres = CursorUtil.getColumnIndexOrThrow(_cursor, "interes");
          final int _cursorIndexOfRecargo = CursorUtil.getColumnIndexOrThrow(_cursor, "recargo");
          final int _cursorIndexOfMontoPagado = CursorUtil.getColumnIndexOrThrow(_cursor, "montoPagado");
          final int _cursorIndexOfEstado = CursorUtil.getColumnIndexOrThrow(_cursor, "estado");
          final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
          final List<Cuota> _result = new ArrayList<Cuota>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Cuota _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpPrestamoId;
            _tmpPrestamoId = _cursor.getLong(_cursorIndexOfPrestamoId);
            final int _tmpNumero;
            _tmpNumero = _cursor.getInt(_cursorIndexOfNumero);
            final long _tmpFechaVencimiento;
            _tmpFechaVencimiento = _cursor.getLong(_cursorIndexOfFechaVencimiento);
            final double _tmpCapital;
            _tmpCapital = _cursor.getDouble(_cursorIndexOfCapital);
            final double _tmpInteres;
            _tmpInteres = _cursor.getDouble(_cursorIndexOfInteres);
            final double _tmpRecargo;
            _tmpRecargo = _cursor.getDouble(_cursorIndexOfRecargo);
            final double _tmpMontoPagado;
            _tmpMontoPagado = _cursor.getDouble(_cursorIndexOfMontoPagado);
            final String _tmpEstado;
            _tmpEstado = _cursor.getString(_cursorIndexOfEstado);
            final String _tmpUuid;
            _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
            _item = new Cuota(_tmpId,_tmpPrestamoId,_tmpNumero,_tmpFechaVencimiento,_tmpCapital,_tmpInteres,_tmpRecargo,_tmpMontoPagado,_tmpEstado,_tmpUuid);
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

  // Counts the open installments of one loan. Example: five installments, two marked PAGADA and
  // one ANULADA, give 5 - 3 = 2.
  @Override
  public Object contarPendientes(final long prestamoId, final Continuation<? super Integer> $completion) {
    final String _sql = "SELECT COUNT(*) FROM cuotas WHERE prestamoId = ? AND estado NOT IN ('PAGADA','RENOVADA','ANULADA')";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, prestamoId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          // COUNT(*) always yields exactly one row, so the else branch is only a fallback. An
          // unknown prestamoId gives 0 through the count itself.
          if (_cursor.moveToFirst()) {
            final int _tmp;
            // The count is read by position 0 because the column has no alias to look up by name.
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

  // Flow of open installments due by finDelDia, each joined to its loan and that loan's debtor, so
  // every row carries nombres, apellidos and telefono. A zonaId limits the list to debtors of that
  // zone, and null returns every zone. Rows come earliest due date first and are re-emitted when
  // cuotas, prestamos or personas change.
  @Override
  public Flow<List<CobroItem>> cobrosPendientes(final long finDelDia, final Long zonaId) {
    // The zone test uses p.zonaId, the debtor's zone from personas, not the zonaId stored on the
    // loan. The inner joins drop any installment whose loan or debtor row is missing.
    final String _sql = "\n"
            + "        SELECT c.id AS cuotaId, c.prestamoId AS prestamoId, c.numero AS numero,\n"
            + "               c.fechaVencimiento AS fechaVencimiento, c.capital AS capital,\n"
            + "               c.interes AS interes, c.recargo AS recargo, c.montoPagado AS montoPagado,\n"
            + "               c.estado AS estado, p.nombres AS nombres, p.apellidos AS apellidos,\n"
            + "               p.telefono AS telefono\n"
            + "        FROM cuotas c\n"
            + "        INNER JOIN prestamos pr ON pr.id = c.prestamoId\n"
            + "        INNER JOIN personas p ON p.id = pr.deudorId\n"
            + "        WHERE c.estado NOT IN ('PAGADA','RENOVADA','ANULADA')\n"
            + "          AND c.fechaVencimiento <= ?\n"
            + "          AND (? IS NULL OR p.zonaId = ?)\n"
            + "        ORDER BY c.fechaVencimiento\n"
            + "    ";
    // Three placeholders: finDelDia first, then zonaId twice, once for the IS NULL test and once
    // for the comparison.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    // The due-date bound is inclusive: with finDelDia = 1000, an installment due at 1000 is listed
    // and one due at 1001 is not.
    _statement.bindLong(_argIndex, finDelDia);
    _argIndex = 2;
    // With zonaId null, both zone placeholders are NULL, so '? IS NULL' is true and every row
    // passes. With zonaId = 4 that test is false, and only debtors whose zonaId is 4 remain.
    if (zonaId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, zonaId);
    }
    _argIndex = 3;
    // The third placeholder must carry the same value as the second. If only the second were
    // bound, the third would stay NULL, and p.zonaId = NULL would match nothing.
    if (zonaId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, zonaId);
    }
    // All three joined tables are watched, so a change to a debtor's row in personas re-emits the
    // list with the new values.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"cuotas",
        "prestamos", "personas"}, new Callable<List<CobroItem>>() {
      @Override
      @NonNull
      public List<CobroItem> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Columns are read by position, matching the SELECT list from cuotaId at 0 to telefono
          // at 11. Reordering the SELECT means changing these indexes too.
          final List<CobroItem> _result = new ArrayList<CobroItem>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final CobroItem _item;
            final long _tmpCuotaId;
            _tmpCuotaId = _cursor.getLong(0);
            final long _tmpPrestamoId;
            _tmpPrestamoId = _cursor.getLong(1);
            final int _tmpNumero;
            _tmpNumero = _cursor.getInt(2);
            final long _tmpFechaVencimiento;
            _tmpFechaVencimiento = _cursor.getLong(3);
            final double _tmpCapital;
            _tmpCapital = _cursor.getDouble(4);
            final double _tmpInteres;
            _tmpInteres = _cursor.getDouble(5);
            final double _tmpRecargo;
            _tmpRecargo = _cursor.getDouble(6);
            final double _tmpMontoPagado;
            _tmpMontoPagado = _cursor.getDouble(7);
            final String _tmpEstado;
            _tmpEstado = _cursor.getString(8);
            final String _tmpNombres;
            _tmpNombres = _cursor.getString(9);
            final String _tmpApellidos;
            _tmpApellidos = _cursor.getString(10);
            final String _tmpTelefono;
            // Only telefono is checked for NULL. nombres and apellidos are read directly, so a
            // NULL there reaches CobroItem as a null String.
            if (_cursor.isNull(11)) {
              _tmpTelefono = null;
            } else {
              _tmpTelefono = _cursor.getString(11);
            }
            // CobroItem carries no uuid, unlike Cuota, and its arguments follow the SELECT order.
            _item = new CobroItem(_tmpCuotaId,_tmpPrestamoId,_tmpNumero,_tmpFechaVencimiento,_tmpCapital,_tmpInteres,_tmpRecargo,_tmpMontoPagado,_tmpEstado,_tmpNombres,_tmpApellidos,_tmpTelefono);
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

  // Flow of open installments due at or before finDelDia, earliest first. It has neither the
  // debtor join nor the zone filter of cobrosPendientes, and it watches only cuotas.
  @Override
  public Flow<List<Cuota>> cuotasPorCobrar(final long finDelDia) {
    // Example: with finDelDia = 500, open rows due at 300 and 500 are emitted in that order, while
    // a PAGADA row due at 200 is not.
    final String _sql = "SELECT * FROM cuotas WHERE estado NOT IN ('PAGADA','RENOVADA','ANULADA') AND fechaVencimiento <= ? ORDER BY fechaVencimiento";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, finDelDia);
    return CoroutinesRoom.createFlow(__db, false, new String[] {"cuotas"}, new Callable<List<Cuota>>() {
      @Override
      @NonNull
      public List<Cuota> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfPrestamoId = CursorUtil.getColumnIndexOrThrow(_cursor, "prestamoId");
          final int _cursorIndexOfNumero = CursorUtil.getColumnIndexOrThrow(_cursor, "numero");
          final int _cursorIndexOfFechaVencimiento = CursorUtil.getColumnIndexOrThrow(_cursor, "fechaVencimiento");
          final int _cursorIndexOfCapital = CursorUtil.getColumnIndexOrThrow(_cursor, "capital");
          final int _cursorIndexOfInteres = CursorUtil.getColumnIndexOrThrow(_cursor, "interes");
          final int _cursorIndexOfRecargo = CursorUtil.getColumnIndexOrThrow(_cursor, "recargo");
          final int _cursorIndexOfMontoPagado = CursorUtil.getColumnIndexOrThrow(_cursor, "montoPagado");
          final int _cursorIndexOfEstado = CursorUtil.getColumnIndexOrThrow(_cursor, "estado");
          final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
          final List<Cuota> _result = new ArrayList<Cuota>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Cuota _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpPrestamoId;
            _tmpPrestamoId = _cursor.getLong(_cursorIndexOfPrestamoId);
            final int _tmpNumero;
            _tmpNumero = _cursor.getInt(_cursorIndexOfNumero);
            final long _tmpFechaVencimiento;
            _tmpFechaVencimiento = _cursor.getLong(_cursorIndexOfFechaVencimiento);
            final double _tmpCapital;
            _tmpCapital = _cursor.getDouble(_cursorIndexOfCapital);
            final double _tmpInteres;
            _tmpInteres = _cursor.getDouble(_cursorIndexOfInteres);
            final double _tmpRecargo;
            _tmpRecargo = _cursor.getDouble(_cursorIndexOfRecargo);
            final double _tmpMontoPagado;
            _tmpMontoPagado = _cursor.getDouble(_cursorIndexOfMontoPagado);
            final String _tmpEstado;
            _tmpEstado = _cursor.getString(_cursorIndexOfEstado);
            final String _tmpUuid;
            _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
            _item = new Cuota(_tmpId,_tmpPrestamoId,_tmpNumero,_tmpFechaVencimiento,_tmpCapital,_tmpInteres,_tmpRecargo,_tmpMontoPagado,_tmpEstado,_tmpUuid);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The pooled query is returned only once this Flow's callable is collected.
        _statement.release();
      }
    });
  }

  // Returns every loan of a debtor regardless of estado, highest id first. Closed loans therefore
  // appear next to open ones, unlike in activosDeDeudor.
  @Override
  public Object prestamosDeCliente(final long personaId,
      final Continuation<? super List<Prestamo>> $completion) {
    final String _sql = "SELECT * FROM prestamos WHERE deudorId = ? ORDER BY id DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, personaId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<Prestamo>>() {
      @Override
      @NonNull
      public List<Prestamo> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfDeudorId = CursorUtil.getColumnIndexOrThrow(_cursor, "deudorId");
          final int _cursorIndexOfGaranteId = CursorUtil.getColumnIndexOrThrow(_cursor, "garanteId");
          final int _cursorIndexOfZonaId = CursorUtil.getColumnIndexOrThrow(_cursor, "zonaId");
          final int _cursorIndexOfGrupoId = CursorUtil.getColumnIndexOrThrow(_cursor, "grupoId");
          final int _cursorIndexOfMonto = CursorUtil.getColumnIndexOrThrow(_cursor, "monto");
          final int _cursorIndexOfTasaInteres = CursorUtil.getColumnIndexOrThrow(_cursor, "tasaInteres");
          final int _cursorIndexOfFrecuencia = CursorUtil.getColumnIndexOrThrow(_cursor, "frecuencia");
          final int _cursorIndexOfNumeroCuotas = CursorUtil.getColumnIndexOrThrow(_cursor, "numeroCuotas");
          final int _cursorIndexOfFechaInicio = CursorUtil.getColumnIndexOrThrow(_cursor, "fechaInicio");
          final int _cursorIndexOfTipoRecargo = CursorUtil.getColumnIndexOrThrow(_cursor, "tipoRecargo");
          final int _cursorIndexOfValorRecargo = CursorUtil.getColumnIndexOrThrow(_cursor, "valorRecargo");
          final int _cursorIndexOfDiasGracia = CursorUtil.getColumnIndexOrThrow(_cursor, "diasGracia");
          final int _cursorIndexOfDiaCobro = CursorUtil.getColumnIndexOrThrow(_cursor, "diaCobro");
          final int _cursorIndexOfEstado = CursorUtil.getColumnIndexOrThrow(_cursor, "estado");
          final int _cursorIndexOfCreadoPor = CursorUtil.getColumnIndexOrThrow(_cursor, "creadoPor");
          final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
          final int _cursorIndexOfCapitalId = CursorUtil.getColumnIndexOrThrow(_cursor, "capitalId");
          final int _cursorIndexOfOrigen = CursorUtil.getColumnIndexOrThrow(_cursor, "origen");
          final int _cursorIndexOfNota = CursorUtil.getColumnIndexOrThrow(_cursor, "nota");
          final int _cursorIndexOfPagosAnteriores = CursorUtil.getColumnIndexOrThrow(_cursor, "pagosAnteriores");
          final int _cursorIndexOfTipo = CursorUtil.getColumnIndexOrThrow(_cursor, "tipo");
          final int _cursorIndexOfInteresFijo = CursorUtil.getColumnIndexOrThrow(_cursor, "interesFijo");
          final int _cursorIndexOfCompuesto = CursorUtil.getColumnIndexOrThrow(_cursor, "compuesto");
          // A person with no loans gets an empty list.
          final List<Prestamo> _result = new ArrayList<Prestamo>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Prestamo _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpDeudorId;
            _tmpDeudorId = _cursor.getLong(_cursorIndexOfDeudorId);
            final Long _tmpGaranteId;
            if (_cursor.isNull(_cursorIndexOfGaranteId)) {
              _tmpGaranteId = null;
            } else {
              _tmpGaranteId = _cursor.getLong(_cursorIndexOfGaranteId);
            }
            final Long _tmpZonaId;
            if (_cursor.isNull(_cursorIndexOfZonaId)) {
              _tmpZonaId = null;
            } else {
              _tmpZonaId = _cursor.getLong(_cursorIndexOfZonaId);
            }
            final Long _tmpGrupoId;
            if (_cursor.isNull(_cursorIndexOfGrupoId)) {
              _tmpGrupoId = null;
            } else {
              _tmpGrupoId = _cursor.getLong(_cursorIndexOfGrupoId);
            }
            final double _tmpMonto;
            _tmpMonto = _cursor.getDouble(_cursorIndexOfMonto);
            final double _tmpTasaInteres;
            _tmpTasaInteres = _cursor.getDouble(_cursorIndexOfTasaInteres);
            final String _tmpFrecuencia;
            _tmpFrecuencia = _cursor.getString(_cursorIndexOfFrecuencia);
            final int _tmpNumeroCuotas;
            _tmpNumeroCuotas = _cursor.getInt(_cursorIndexOfNumeroCuotas);
            final long _tmpFechaInicio;
            _tmpFechaInicio = _cursor.getLong(_cursorIndexOfFechaInicio);
            final String _tmpTipoRecargo;
            _tmpTipoRecargo = _cursor.getString(_cursorIndexOfTipoRecargo);
            final double _tmpValorRecargo;
            _tmpValorRecargo = _cursor.getDouble(_cursorIndexOfValorRecargo);
            final int _tmpDiasGracia;
            _tmpDiasGracia = _cursor.getInt(_cursorIndexOfDiasGracia);
            final Integer _tmpDiaCobro;
            if (_cursor.isNull(_cursorIndexOfDiaCobro)) {
              _tmpDiaCobro = null;
            } else {
              _tmpDiaCobro = _cursor.getInt(_cursorIndexOfDiaCobro);
            }
            final String _tmpEstado;
            _tmpEstado = _cursor.getString(_cursorIndexOfEstado);
            final Long _tmpCreadoPor;
            if (_cursor.isNull(_cursorIndexOfCreadoPor)) {
              _tmpCreadoPor = null;
            } else {
              _tmpCreadoPor = _cursor.getLong(_cursorIndexOfCreadoPor);
            }
            final String _tmpUuid;
            _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
            final Long _tmpCapitalId;
            if (_cursor.isNull(_cursorIndexOfCapitalId)) {
              _tmpCapitalId = null;
            } else {
              _tmpCapitalId = _cursor.getLong(_cursorIndexOfCapitalId);
            }
            final String _tmpOrigen;
            if (_cursor.isNull(_cursorIndexOfOrigen)) {
              _tmpOrigen = null;
            } else {
              _tmpOrigen = _cursor.getString(_cursorIndexOfOrigen);
            }
            final String _tmpNota;
            if (_cursor.isNull(_cursorIndexOfNota)) {
              _tmpNota = null;
            } else {
              _tmpNota = _cursor.getString(_cursorIndexOfNota);
            }
            final String _tmpPagosAnteriores;
            if (_cursor.isNull(_cursorIndexOfPagosAnteriores)) {
              _tmpPagosAnteriores = null;
            } else {
              _tmpPagosAnteriores = _cursor.getString(_cursorIndexOfPagosAnteriores);
            }
            final String _tmpTipo;
            if (_cursor.isNull(_cursorIndexOfTipo)) {
              _tmpTipo = null;
            } else {
              _tmpTipo = _cursor.getString(_cursorIndexOfTipo);
            }
            final Double _tmpInteresFijo;
            if (_cursor.isNull(_cursorIndexOfInteresFijo)) {
              _tmpInteresFijo = null;
            } else {
              _tmpInteresFijo = _cursor.getDouble(_cursorIndexOfInteresFijo);
            }
            final Boolean _tmpCompuesto;
            final Integer _tmp;
            if (_cursor.isNull(_cursorIndexOfCompuesto)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(_cursorIndexOfCompuesto);
            }
            _tmpCompuesto = _tmp == null ? null : _tmp != 0;
            _item = new Prestamo(_tmpId,_tmpDeudorId,_tmpGaranteId,_tmpZonaId,_tmpGrupoId,_tmpMonto,_tmpTasaInteres,_tmpFrecuencia,_tmpNumeroCuotas,_tmpFechaInicio,_tmpTipoRecargo,_tmpValorRecargo,_tmpDiasGracia,_tmpDiaCobro,_tmpEstado,_tmpCreadoPor,_tmpUuid,_tmpCapitalId,_tmpOrigen,_tmpNota,_tmpPagosAnteriores,_tmpTipo,_tmpInteresFijo,_tmpCompuesto);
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

  // Collects every installment, in any estado, of every loan whose deudorId equals personaId. The
  // query joins through prestamos because a cuotas row stores only prestamoId.
  @Override
  public Object cuotasDeCliente(final long personaId, final Continuation<? super List<Cuota>> $completion) {
    // c.* returns only the cuotas columns, so the name lookups below find id, numero and the rest
    // on the cuotas side. There is no ORDER BY, so installments of different loans may come
    // interleaved.
    final String _sql = "\n"
            + "        SELECT c.* FROM cuotas c\n"
            + "        INNER JOIN prestamos p ON p.id = c.prestamoId\n"
            + "        WHERE p.deudorId = ?\n"
            + "    ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, personaId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<Cuota>>() {
      @Override
      @NonNull
      public List<Cuota> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfPrestamoId = CursorUtil.getColumnIndexOrThrow(_cursor, "prestamoId");
          final int _cursorIndexOfNumero = CursorUtil.getColumnIndexOrThrow(_cursor, "numero");
          final int _cursorIndexOfFechaVencimiento = CursorUtil.getColumnIndexOrThrow(_cursor, "fechaVencimiento");
          final int _cursorIndexOfCapital = CursorUtil.getColumnIndexOrThrow(_cursor, "capital");
          final int _cursorIndexOfInteres = CursorUtil.getColumnIndexOrThrow(_cursor, "interes");
          final int _cursorIndexOfRecargo = CursorUtil.getColumnIndexOrThrow(_cursor, "recargo");
          final int _cursorIndexOfMontoPagado = CursorUtil.getColumnIndexOrThrow(_cursor, "montoPagado");
          final int _cursorIndexOfEstado = CursorUtil.getColumnIndexOrThrow(_cursor, "estado");
          final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
          // Each matching installment appears once, because every cuota joins to the single loan
          // its prestamoId points at.
          final List<Cuota> _result = new ArrayList<Cuota>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Cuota _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpPrestamoId;
            _tmpPrestamoId = _cursor.getLong(_cursorIndexOfPrestamoId);
            final int _tmpNumero;
            _tmpNumero = _cursor.getInt(_cursorIndexOfNumero);
            final long _tmpFechaVencimiento;
            _tmpFechaVencimiento = _cursor.getLong(_cursorIndexOfFechaVencimiento);
            final double _tmpCapital;
            _tmpCapital = _cursor.getDouble(_cursorIndexOfCapital);
            final double _tmpInteres;
            _tmpInteres = _cursor.getDouble(_cursorIndexOfInteres);
            final double _tmpRecargo;
            _tmpRecargo = _cursor.getDouble(_cursorIndexOfRecargo);
            final double _tmpMontoPagado;
            _tmpMontoPagado = _cursor.getDouble(_cursorIndexOfMontoPagado);
            final String _tmpEstado;
            _tmpEstado = _cursor.getString(_cursorIndexOfEstado);
            final String _tmpUuid;
            _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
            _item = new Cuota(_tmpId,_tmpPrestamoId,_tmpNumero,_tmpFechaVencimiento,_tmpCapital,_tmpInteres,_tmpRecargo,_tmpMontoPagado,_tmpEstado,_tmpUuid);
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

  // Reports the type converter classes this DAO depends on. There are none, since compuesto's
  // Boolean is converted inline to 1, 0 or NULL.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
