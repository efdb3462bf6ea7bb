/*
 * Runs read-only reporting queries over the pagos, cuotas, prestamos, zonas and usuarios tables
 * and maps the rows into ResumenPagos, ItemTotal, PagoFecha or a Double. Each method acquires a
 * pooled RoomSQLiteQuery and, where it takes dates, binds the half-open range [desde, hasta). It
 * then hands a Callable to CoroutinesRoom.execute, which runs it as a suspending call tied to a
 * cancellation signal. The Callable reads the cursor by column position in SELECT order, then
 * closes the cursor and releases the statement in a finally block, so the pooled query is returned
 * even when mapping throws. Wherever a balance is computed, the amount still owed on a cuota is
 * capital + interes + recargo - montoPagado.
 */
package com.dalsavel.prestamo.data;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.DBUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.coroutines.Continuation;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ReportesDao_Impl implements ReportesDao {
  // The database every query runs against, set once by the constructor and shared by all the
  // Callables below.
  private final RoomDatabase db;

  public ReportesDao_Impl(final RoomDatabase __db) {
    this.db = __db;
  }

  // Reports that no type converters are needed, since every column read here is a plain long, int,
  // double or string.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  // Totals the pagos whose fecha lies in [desde, hasta); the lower bound is inclusive and the
  // upper exclusive, so back-to-back ranges such as one day's start to the next day's start count
  // each pago exactly once.
  @Override
  public Object resumenPagos(final long desde, final long hasta,
      final Continuation<? super ResumenPagos> $completion) {
    // Without a GROUP BY the aggregate yields one row even when no pago matches; COUNT(*) is then
    // 0 and COALESCE turns the NULL sums into 0, giving (0, 0, 0).
    final String _sql = "\n"
            + "        SELECT COALESCE(SUM(monto), 0) AS total,\n"
            + "               COUNT(*) AS cantidad,\n"
            + "               COALESCE(SUM(descuento), 0) AS descuentos\n"
            + "        FROM pagos\n"
            + "        WHERE fecha >= ? AND fecha < ?\n"
            + "    ";
    // The 2 is the number of ? placeholders; arguments are bound 1-based in the order they appear
    // in the SQL.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, desde);
    _argIndex = 2;
    _statement.bindLong(_argIndex, hasta);
    // The signal lets the running query be cancelled when the calling coroutine is cancelled.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<ResumenPagos>() {
      @Override
      @Nullable
      public ResumenPagos call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final ResumenPagos _result;
          // Columns are read by position (0 total, 1 cantidad, 2 descuentos), matching the SELECT
          // list, so reordering the SQL means reordering these reads.
          if (_cursor.moveToFirst()) {
            final double _tmpTotal;
            _tmpTotal = _cursor.getDouble(0);
            final int _tmpCantidad;
            _tmpCantidad = _cursor.getInt(1);
            final double _tmpDescuentos;
            _tmpDescuentos = _cursor.getDouble(2);
            _result = new ResumenPagos(_tmpTotal,_tmpCantidad,_tmpDescuentos);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          // Releasing returns the statement to Room's pool, so each call of the method acquires a
          // fresh one.
          _statement.release();
        }
      }
    }, $completion);
  }

  // Sums pagos in [desde, hasta) per zona of the préstamo each belongs to, largest total first.
  @Override
  public Object cobradoPorZona(final long desde, final long hasta,
      final Continuation<? super List<ItemTotal>> $completion) {
    // The INNER JOIN drops pagos whose prestamoId matches no préstamo, while the LEFT JOIN keeps
    // préstamos with no matching zona; those all land in one group whose nombre is NULL.
    final String _sql = "\n"
            + "        SELECT z.nombre AS nombre, COALESCE(SUM(pg.monto), 0) AS total\n"
            + "        FROM pagos pg\n"
            + "        INNER JOIN prestamos pr ON pr.id = pg.prestamoId\n"
            + "        LEFT JOIN zonas z ON z.id = pr.zonaId\n"
            + "        WHERE pg.fecha >= ? AND pg.fecha < ?\n"
            + "        GROUP BY z.nombre\n"
            + "        ORDER BY total DESC\n"
            + "    ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, desde);
    _argIndex = 2;
    _statement.bindLong(_argIndex, hasta);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<List<ItemTotal>>() {
      @Override
      @NonNull
      public List<ItemTotal> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          // getCount presizes the list to the number of grouped rows.
          final List<ItemTotal> _result = new ArrayList<ItemTotal>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ItemTotal _item;
            final String _tmpNombre;
            // A NULL nombre from the LEFT JOIN becomes a null name in ItemTotal rather than being
            // skipped, so consumers must handle a null label.
            if (_cursor.isNull(0)) {
              _tmpNombre = null;
            } else {
              _tmpNombre = _cursor.getString(0);
            }
            final double _tmpTotal;
            _tmpTotal = _cursor.getDouble(1);
            _item = new ItemTotal(_tmpNombre,_tmpTotal);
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

  // Sums pagos in [desde, hasta) per cobrador, largest total first.
  @Override
  public Object cobradoPorCobrador(final long desde, final long hasta,
      final Continuation<? super List<ItemTotal>> $completion) {
    // Grouping is by cobradorId, not by name, so two usuarios with the same nombre stay separate
    // rows; a group whose cobradorId matches no usuario gets the label 'Sin cobrador' from
    // COALESCE.
    final String _sql = "\n"
            + "        SELECT COALESCE(u.nombre, 'Sin cobrador') AS nombre, COALESCE(SUM(pg.monto), 0) AS total\n"
            + "        FROM pagos pg\n"
            + "        LEFT JOIN usuarios u ON u.id = pg.cobradorId\n"
            + "        WHERE pg.fecha >= ? AND pg.fecha < ?\n"
            + "        GROUP BY pg.cobradorId\n"
            + "        ORDER BY total DESC\n"
            + "    ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, desde);
    _argIndex = 2;
    _statement.bindLong(_argIndex, hasta);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<List<ItemTotal>>() {
      @Override
      @NonNull
      public List<ItemTotal> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final List<ItemTotal> _result = new ArrayList<ItemTotal>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ItemTotal _item;
            final String _tmpNombre;
            if (_cursor.isNull(0)) {
              _tmpNombre = null;
            } else {
              _tmpNombre = _cursor.getString(0);
            }
            final double _tmpTotal;
            _tmpTotal = _cursor.getDouble(1);
            _item = new ItemTotal(_tmpNombre,_tmpTotal);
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

  // Outstanding portfolio: adds what is still owed on every cuota not PAGADA, RENOVADA or ANULADA;
  // for example capital 100, interes 20, recargo 5 and montoPagado 50 add 75.
  @Override
  public Object carteraTotal(final Continuation<? super Double> $completion) {
    // A cuota whose estado is NULL is left out as well, because NOT IN against NULL is not true in
    // SQL.
    final String _sql = "\n"
            + "        SELECT COALESCE(SUM(capital + interes + recargo - montoPagado), 0)\n"
            + "        FROM cuotas\n"
            + "        WHERE estado NOT IN ('PAGADA', 'RENOVADA', 'ANULADA')\n"
            + "    ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<Double>() {
      @Override
      public Double call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final Double _result;
          // With COALESCE the single aggregate row holds 0 when no cuota qualifies; the else
          // branch gives 0.0 if the cursor is empty.
          if (_cursor.moveToFirst()) {
            final double _tmp;
            _tmp = _cursor.getDouble(0);
            _result = _tmp;
          } else {
            _result = 0.0d;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Same owed amount as carteraTotal, split by the zona of each cuota's préstamo and ordered
  // largest first; cuotas whose préstamo has no matching zona fall into one NULL-named group.
  @Override
  public Object carteraPorZona(final Continuation<? super List<ItemTotal>> $completion) {
    final String _sql = "\n"
            + "        SELECT z.nombre AS nombre,\n"
            + "               COALESCE(SUM(c.capital + c.interes + c.recargo - c.montoPagado), 0) AS total\n"
            + "        FROM cuotas c\n"
            + "        INNER JOIN prestamos pr ON pr.id = c.prestamoId\n"
            + "        LEFT JOIN zonas z ON z.id = pr.zonaId\n"
            + "        WHERE c.estado NOT IN ('PAGADA', 'RENOVADA', 'ANULADA')\n"
            + "        GROUP BY z.nombre\n"
            + "        ORDER BY total DESC\n"
            + "    ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<List<ItemTotal>>() {
      @Override
      @NonNull
      public List<ItemTotal> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final List<ItemTotal> _result = new ArrayList<ItemTotal>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ItemTotal _item;
            final String _tmpNombre;
            if (_cursor.isNull(0)) {
              _tmpNombre = null;
            } else {
              _tmpNombre = _cursor.getString(0);
            }
            final double _tmpTotal;
            _tmpTotal = _cursor.getDouble(1);
            _item = new ItemTotal(_tmpNombre,_tmpTotal);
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

  // Like carteraPorZona but restricted to cuotas whose estado is exactly 'ATRASADA', so each
  // zona's total is the overdue balance still owed.
  @Override
  public Object atrasosPorZona(final Continuation<? super List<ItemTotal>> $completion) {
    final String _sql = "\n"
            + "        SELECT z.nombre AS nombre,\n"
            + "               COALESCE(SUM(c.capital + c.interes + c.recargo - c.montoPagado), 0) AS total\n"
            + "        FROM cuotas c\n"
            + "        INNER JOIN prestamos pr ON pr.id = c.prestamoId\n"
            + "        LEFT JOIN zonas z ON z.id = pr.zonaId\n"
            + "        WHERE c.estado = 'ATRASADA'\n"
            + "        GROUP BY z.nombre\n"
            + "        ORDER BY total DESC\n"
            + "    ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<List<ItemTotal>>() {
      @Override
      @NonNull
      public List<ItemTotal> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final List<ItemTotal> _result = new ArrayList<ItemTotal>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ItemTotal _item;
            final String _tmpNombre;
            if (_cursor.isNull(0)) {
              _tmpNombre = null;
            } else {
              _tmpNombre = _cursor.getString(0);
            }
            final double _tmpTotal;
            _tmpTotal = _cursor.getDouble(1);
            _item = new ItemTotal(_tmpNombre,_tmpTotal);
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

  // Returns the raw fecha and monto of each pago in [desde, hasta); the query has no ORDER BY, so
  // the rows come back in no guaranteed order.
  @Override
  public Object pagosEntre(final long desde, final long hasta,
      final Continuation<? super List<PagoFecha>> $completion) {
    final String _sql = "SELECT fecha, monto FROM pagos WHERE fecha >= ? AND fecha < ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, desde);
    _argIndex = 2;
    _statement.bindLong(_argIndex, hasta);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<List<PagoFecha>>() {
      @Override
      @NonNull
      public List<PagoFecha> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final List<PagoFecha> _result = new ArrayList<PagoFecha>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final PagoFecha _item;
            final long _tmpFecha;
            // fecha is read as a long, in the same units as the desde and hasta it was compared
            // against.
            _tmpFecha = _cursor.getLong(0);
            final double _tmpMonto;
            _tmpMonto = _cursor.getDouble(1);
            _item = new PagoFecha(_tmpFecha,_tmpMonto);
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
}
