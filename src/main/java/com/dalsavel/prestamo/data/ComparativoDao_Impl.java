/*
 * Builds a per-user collection summary for the half-open time window [desde, hasta) with one SQL
 * query, run through Room as a suspending call. The method binds the window bounds into the query,
 * runs it off the caller's thread with a cancellation signal, and maps each cursor row by position
 * into a FilaCobrador. Users with rol SUPER_ADMIN or pendiente not 0 are left out, and rows come
 * back ordered by amount collected, highest first.
 */
package com.dalsavel.prestamo.data;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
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
public final class ComparativoDao_Impl implements ComparativoDao {
  private final RoomDatabase __db;

  public ComparativoDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
  }

  // Only the payment and review-closure counts depend on the window; clientesZona and
  // clientesAtrasados count the zone's non-archived clients regardless of dates. Since each bound
  // uses >= and <, desde=1000 and hasta=2000 include a payment at 1000 but not one at 2000.
  @Override
  public Object comparativo(final long desde, final long hasta,
      final Continuation<? super List<FilaCobrador>> $completion) {
    final String _sql = "\n"
            + "        SELECT u.id AS usuarioId,\n"
            + "               u.nombre AS nombre,\n"
            + "               z.nombre AS zonaNombre,\n"
            + "               COALESCE((SELECT SUM(pg.monto) FROM pagos pg\n"
            + "                         WHERE pg.cobradorId = u.id AND pg.fecha >= ? AND pg.fecha < ?), 0) AS cobrado,\n"
            + "               COALESCE((SELECT COUNT(*) FROM pagos pg\n"
            + "                         WHERE pg.cobradorId = u.id AND pg.fecha >= ? AND pg.fecha < ?), 0) AS cuotasCobradas,\n"
            + "               (SELECT COUNT(*) FROM personas pe\n"
            + "                WHERE pe.zonaId = u.zonaId AND pe.archivado = 0) AS clientesZona,\n"
            + "               (SELECT COUNT(*) FROM personas pe\n"
            + "                WHERE pe.zonaId = u.zonaId AND pe.archivado = 0\n"
            + "                  AND EXISTS (SELECT 1 FROM prestamos pr\n"
            + "                              INNER JOIN cuotas c ON c.prestamoId = pr.id\n"
            + "                              WHERE pr.deudorId = pe.id AND c.estado = 'ATRASADA')) AS clientesAtrasados,\n"
            + "               (SELECT COUNT(*) FROM cierres ci\n"
            + "                WHERE ci.cobradorId = u.id AND ci.estado = 'REVISION'\n"
            + "                  AND ci.fin >= ? AND ci.fin < ?) AS cierresRevision\n"
            + "        FROM usuarios u\n"
            + "        LEFT JOIN zonas z ON z.id = u.zonaId\n"
            + "        WHERE u.rol != 'SUPER_ADMIN' AND u.pendiente = 0\n"
            + "        ORDER BY cobrado DESC\n"
            + "    ";
    // The six placeholders appear as three desde/hasta pairs, in the order used below: the payment
    // sum, the payment count and then the REVISION closures. Reordering the SELECT would require
    // moving these binds too.
    final int _argCount = 6;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, desde);
    _argIndex = 2;
    _statement.bindLong(_argIndex, hasta);
    _argIndex = 3;
    _statement.bindLong(_argIndex, desde);
    _argIndex = 4;
    _statement.bindLong(_argIndex, hasta);
    _argIndex = 5;
    _statement.bindLong(_argIndex, desde);
    _argIndex = 6;
    _statement.bindLong(_argIndex, hasta);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // Passing false means the query is not run inside a transaction, and the signal lets coroutine
    // cancellation abort it.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<FilaCobrador>>() {
      @Override
      @NonNull
      public List<FilaCobrador> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<FilaCobrador> _result = new ArrayList<FilaCobrador>(_cursor.getCount());
          // Columns are read by position, so indexes 0 to 7 must follow the order of the SELECT
          // list exactly.
          while (_cursor.moveToNext()) {
            final FilaCobrador _item;
            final long _tmpUsuarioId;
            _tmpUsuarioId = _cursor.getLong(0);
            final String _tmpNombre;
            _tmpNombre = _cursor.getString(1);
            final String _tmpZonaNombre;
            // The zone comes from a LEFT JOIN, so a user without a matching zone yields a NULL
            // name here instead of being dropped from the result.
            if (_cursor.isNull(2)) {
              _tmpZonaNombre = null;
            } else {
              _tmpZonaNombre = _cursor.getString(2);
            }
            final double _tmpCobrado;
            // COALESCE turns a user with no payments in the window into 0 instead of NULL, so
            // getDouble gets a real value.
            _tmpCobrado = _cursor.getDouble(3);
            final int _tmpCuotasCobradas;
            _tmpCuotasCobradas = _cursor.getInt(4);
            final int _tmpClientesZona;
            _tmpClientesZona = _cursor.getInt(5);
            final int _tmpClientesAtrasados;
            _tmpClientesAtrasados = _cursor.getInt(6);
            final int _tmpCierresRevision;
            _tmpCierresRevision = _cursor.getInt(7);
            _item = new FilaCobrador(_tmpUsuarioId,_tmpNombre,_tmpZonaNombre,_tmpCobrado,_tmpCuotasCobradas,_tmpClientesZona,_tmpClientesAtrasados,_tmpCierresRevision);
            _result.add(_item);
          }
          return _result;
        } finally {
          // The statement is released together with the cursor, so each call to comparativo
          // acquires a fresh one and none is reused.
          _cursor.close();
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
