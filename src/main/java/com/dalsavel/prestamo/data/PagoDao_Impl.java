/*
 * Stores and reads rows of the pagos table as Pago objects through a Room database, implementing
 * PagoDao. Inserts go through a single insertion adapter built in the constructor. Its SQL column
 * list and its bind order must match the ten-column layout that every read maps back, in the same
 * order, into the Pago constructor. Each read acquires a RoomSQLiteQuery and binds its one
 * argument. It then runs through CoroutinesRoom, either once, resuming the caller's Continuation,
 * or as a Flow that re-queries when pagos changes. The only shared state is the database handle
 * and the adapter, both set once here.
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

/**
 * Payment persistence. Inserts go through an insertion adapter, and reads by loan are also
 * exposed as a Flow that re-queries when pagos changes.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class PagoDao_Impl implements PagoDao {
  // Database handle used by every query and transaction; it is also passed to the adapter and to
  // CoroutinesRoom so they run against the same database and its invalidation tracking.
  private final RoomDatabase __db;

  // Created once and reused by every insertar call; it holds the INSERT text and the bind order
  // for Pago.
  private final EntityInsertionAdapter<Pago> __insertionAdapterOfPago;

  // Precondition: __db must be the database that owns the pagos table, since the adapter compiles
  // its statement against it.
  public PagoDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPago = new EntityInsertionAdapter<Pago>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL so SQLite assigns a new rowid; e.g. a Pago with
        // id 0 gets the next rowid, while one with id 17 is stored as 17. OR ABORT makes a
        // conflicting row fail the statement instead of replacing the existing one.
        return "INSERT OR ABORT INTO `pagos` (`id`,`cuotaId`,`prestamoId`,`fecha`,`monto`,`descuento`,`metodo`,`cobradorId`,`numeroRecibo`,`uuid`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final Pago entity) {
        // Indexes 1 to 10 follow the column list in createQuery; changing the order on one side
        // without the other stores values in the wrong columns.
        statement.bindLong(1, entity.getId());
        statement.bindLong(2, entity.getCuotaId());
        statement.bindLong(3, entity.getPrestamoId());
        statement.bindLong(4, entity.getFecha());
        // monto and descuento are bound with bindDouble, so they are stored as SQLite REAL values.
        statement.bindDouble(5, entity.getMonto());
        statement.bindDouble(6, entity.getDescuento());
        // The four nullable fields need an explicit bindNull branch, while the six primitive
        // fields are always bound directly.
        if (entity.getMetodo() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getMetodo());
        }
        // cobradorId is a boxed Long, so a null value is stored as SQL NULL rather than 0.
        if (entity.getCobradorId() == null) {
          statement.bindNull(8);
        } else {
          statement.bindLong(8, entity.getCobradorId());
        }
        if (entity.getNumeroRecibo() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getNumeroRecibo());
        }
        if (entity.getUuid() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getUuid());
        }
      }
    };
  }

  // Runs the insert inside a transaction on the write path (second argument true) and resumes the
  // caller with the new rowid. If the insert throws, setTransactionSuccessful is skipped,
  // endTransaction rolls back, and the exception reaches the coroutine.
  @Override
  public Object insertar(final Pago pago, final Continuation<? super Long> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      @NonNull
      public Long call() throws Exception {
        __db.beginTransaction();
        try {
          // insertAndReturnId gives the rowid SQLite assigned, which equals the bound id when a
          // nonzero id was passed.
          final Long _result = __insertionAdapterOfPago.insertAndReturnId(pago);
          // Must run before endTransaction; without it the finally block would roll the insert
          // back even though a rowid was already returned.
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Returns a Flow that runs the query for the given prestamoId, ordered by fecha ascending, and
  // emits a fresh list whenever pagos is invalidated. An id with no payments yields an empty list,
  // not null.
  @Override
  public Flow<List<Pago>> pagosDePrestamo(final long prestamoId) {
    final String _sql = "SELECT * FROM pagos WHERE prestamoId = ? ORDER BY fecha";
    // The statement is acquired once and reused for every re-run of the Flow, so it is released
    // only in finalize, not after each query.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, prestamoId);
    // Only pagos is listed as an observed table, so changes to other tables do not cause a new
    // emission.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"pagos"}, new Callable<List<Pago>>() {
      @Override
      @NonNull
      public List<Pago> call() throws Exception {
        // The false argument asks for no copied cursor; the cursor is read and closed within this
        // call.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column indexes are resolved by name once per run; getColumnIndexOrThrow throws if any
          // of the ten columns is absent from the result.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfCuotaId = CursorUtil.getColumnIndexOrThrow(_cursor, "cuotaId");
          final int _cursorIndexOfPrestamoId = CursorUtil.getColumnIndexOrThrow(_cursor, "prestamoId");
          final int _cursorIndexOfFecha = CursorUtil.getColumnIndexOrThrow(_cursor, "fecha");
          final int _cursorIndexOfMonto = CursorUtil.getColumnIndexOrThrow(_cursor, "monto");
          final int _cursorIndexOfDescuento = CursorUtil.getColumnIndexOrThrow(_cursor, "descuento");
          final int _cursorIndexOfMetodo = CursorUtil.getColumnIndexOrThrow(_cursor, "metodo");
          final int _cursorIndexOfCobradorId = CursorUtil.getColumnIndexOrThrow(_cursor, "cobradorId");
          final int _cursorIndexOfNumeroRecibo = CursorUtil.getColumnIndexOrThrow(_cursor, "numeroRecibo");
          final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
          // getCount sizes the list to the number of rows before the loop fills it.
          final List<Pago> _result = new ArrayList<Pago>(_cursor.getCount());
          // The cursor starts before the first row, so an empty result skips the loop and returns
          // an empty list.
          while (_cursor.moveToNext()) {
            final Pago _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpCuotaId;
            _tmpCuotaId = _cursor.getLong(_cursorIndexOfCuotaId);
            final long _tmpPrestamoId;
            _tmpPrestamoId = _cursor.getLong(_cursorIndexOfPrestamoId);
            final long _tmpFecha;
            _tmpFecha = _cursor.getLong(_cursorIndexOfFecha);
            final double _tmpMonto;
            _tmpMonto = _cursor.getDouble(_cursorIndexOfMonto);
            final double _tmpDescuento;
            _tmpDescuento = _cursor.getDouble(_cursorIndexOfDescuento);
            final String _tmpMetodo;
            // Each nullable column is checked with isNull first. For cobradorId, getLong on a NULL
            // would give 0, so the check keeps null distinct from a real 0.
            if (_cursor.isNull(_cursorIndexOfMetodo)) {
              _tmpMetodo = null;
            } else {
              _tmpMetodo = _cursor.getString(_cursorIndexOfMetodo);
            }
            final Long _tmpCobradorId;
            if (_cursor.isNull(_cursorIndexOfCobradorId)) {
              _tmpCobradorId = null;
            } else {
              _tmpCobradorId = _cursor.getLong(_cursorIndexOfCobradorId);
            }
            final String _tmpNumeroRecibo;
            if (_cursor.isNull(_cursorIndexOfNumeroRecibo)) {
              _tmpNumeroRecibo = null;
            } else {
              _tmpNumeroRecibo = _cursor.getString(_cursorIndexOfNumeroRecibo);
            }
            final String _tmpUuid;
            if (_cursor.isNull(_cursorIndexOfUuid)) {
              _tmpUuid = null;
            } else {
              _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
            }
            // Argument order must match the Pago constructor: id, cuotaId, prestamoId, fecha,
            // monto, descuento, metodo, cobradorId, numeroRecibo, uuid.
            _item = new Pago(_tmpId,_tmpCuotaId,_tmpPrestamoId,_tmpFecha,_tmpMonto,_tmpDescuento,_tmpMetodo,_tmpCobradorId,_tmpNumeroRecibo,_tmpUuid);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Closing in finally frees the cursor even when mapping throws, for example on a missing
          // column.
          _cursor.close();
        }
      }

      // Release is tied to the callable being collected, because the Flow may run the same
      // statement any number of times before that.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Same query and ordering as pagosDePrestamo, but one-shot: it runs once, resumes with the list,
  // and does not observe later changes.
  @Override
  public Object pagosDePrestamoLista(final long prestamoId,
      final Continuation<? super List<Pago>> $completion) {
    final String _sql = "SELECT * FROM pagos WHERE prestamoId = ? ORDER BY fecha";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, prestamoId);
    // The cancellation signal lets a running SQLite query stop when the calling coroutine is
    // cancelled.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // The false argument runs this single read outside an explicit transaction.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<Pago>>() {
      @Override
      @NonNull
      public List<Pago> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfCuotaId = CursorUtil.getColumnIndexOrThrow(_cursor, "cuotaId");
          final int _cursorIndexOfPrestamoId = CursorUtil.getColumnIndexOrThrow(_cursor, "prestamoId");
          final int _cursorIndexOfFecha = CursorUtil.getColumnIndexOrThrow(_cursor, "fecha");
          final int _cursorIndexOfMonto = CursorUtil.getColumnIndexOrThrow(_cursor, "monto");
          final int _cursorIndexOfDescuento = CursorUtil.getColumnIndexOrThrow(_cursor, "descuento");
          final int _cursorIndexOfMetodo = CursorUtil.getColumnIndexOrThrow(_cursor, "metodo");
          final int _cursorIndexOfCobradorId = CursorUtil.getColumnIndexOrThrow(_cursor, "cobradorId");
          final int _cursorIndexOfNumeroRecibo = CursorUtil.getColumnIndexOrThrow(_cursor, "numeroRecibo");
          final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
          final List<Pago> _result = new ArrayList<Pago>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Pago _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpCuotaId;
            _tmpCuotaId = _cursor.getLong(_cursorIndexOfCuotaId);
            final long _tmpPrestamoId;
            _tmpPrestamoId = _cursor.getLong(_cursorIndexOfPrestamoId);
            final long _tmpFecha;
            _tmpFecha = _cursor.getLong(_cursorIndexOfFecha);
            final double _tmpMonto;
            _tmpMonto = _cursor.getDouble(_cursorIndexOfMonto);
            final double _tmpDescuento;
            _tmpDescuento = _cursor.getDouble(_cursorIndexOfDescuento);
            final String _tmpMetodo;
            if (_cursor.isNull(_cursorIndexOfMetodo)) {
              _tmpMetodo = null;
            } else {
              _tmpMetodo = _cursor.getString(_cursorIndexOfMetodo);
            }
            final Long _tmpCobradorId;
            if (_cursor.isNull(_cursorIndexOfCobradorId)) {
              _tmpCobradorId = null;
            } else {
              _tmpCobradorId = _cursor.getLong(_cursorIndexOfCobradorId);
            }
            final String _tmpNumeroRecibo;
            if (_cursor.isNull(_cursorIndexOfNumeroRecibo)) {
              _tmpNumeroRecibo = null;
            } else {
              _tmpNumeroRecibo = _cursor.getString(_cursorIndexOfNumeroRecibo);
            }
            final String _tmpUuid;
            if (_cursor.isNull(_cursorIndexOfUuid)) {
              _tmpUuid = null;
            } else {
              _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
            }
            _item = new Pago(_tmpId,_tmpCuotaId,_tmpPrestamoId,_tmpFecha,_tmpMonto,_tmpDescuento,_tmpMetodo,_tmpCobradorId,_tmpNumeroRecibo,_tmpUuid);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          // Here the statement is used only once, so it is released right after the cursor closes
          // rather than kept for re-runs.
          _statement.release();
        }
      }
    }, $completion);
  }

  // Looks up one payment by id and resumes with null when no row matches.
  @Override
  public Object porId(final long id, final Continuation<? super Pago> $completion) {
    final String _sql = "SELECT * FROM pagos WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Pago>() {
      @Override
      @Nullable
      public Pago call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfCuotaId = CursorUtil.getColumnIndexOrThrow(_cursor, "cuotaId");
          final int _cursorIndexOfPrestamoId = CursorUtil.getColumnIndexOrThrow(_cursor, "prestamoId");
          final int _cursorIndexOfFecha = CursorUtil.getColumnIndexOrThrow(_cursor, "fecha");
          final int _cursorIndexOfMonto = CursorUtil.getColumnIndexOrThrow(_cursor, "monto");
          final int _cursorIndexOfDescuento = CursorUtil.getColumnIndexOrThrow(_cursor, "descuento");
          final int _cursorIndexOfMetodo = CursorUtil.getColumnIndexOrThrow(_cursor, "metodo");
          final int _cursorIndexOfCobradorId = CursorUtil.getColumnIndexOrThrow(_cursor, "cobradorId");
          final int _cursorIndexOfNumeroRecibo = CursorUtil.getColumnIndexOrThrow(_cursor, "numeroRecibo");
          final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
          final Pago _result;
          // Only the first row is mapped; any further rows in the cursor are ignored.
          if (_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpCuotaId;
            _tmpCuotaId = _cursor.getLong(_cursorIndexOfCuotaId);
            final long _tmpPrestamoId;
            _tmpPrestamoId = _cursor.getLong(_cursorIndexOfPrestamoId);
            final long _tmpFecha;
            _tmpFecha = _cursor.getLong(_cursorIndexOfFecha);
            final double _tmpMonto;
            _tmpMonto = _cursor.getDouble(_cursorIndexOfMonto);
            final double _tmpDescuento;
            _tmpDescuento = _cursor.getDouble(_cursorIndexOfDescuento);
            final String _tmpMetodo;
            if (_cursor.isNull(_cursorIndexOfMetodo)) {
              _tmpMetodo = null;
            } else {
              _tmpMetodo = _cursor.getString(_cursorIndexOfMetodo);
            }
            final Long _tmpCobradorId;
            if (_cursor.isNull(_cursorIndexOfCobradorId)) {
              _tmpCobradorId = null;
            } else {
              _tmpCobradorId = _cursor.getLong(_cursorIndexOfCobradorId);
            }
            final String _tmpNumeroRecibo;
            if (_cursor.isNull(_cursorIndexOfNumeroRecibo)) {
              _tmpNumeroRecibo = null;
            } else {
              _tmpNumeroRecibo = _cursor.getString(_cursorIndexOfNumeroRecibo);
            }
            final String _tmpUuid;
            if (_cursor.isNull(_cursorIndexOfUuid)) {
              _tmpUuid = null;
            } else {
              _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
            }
            _result = new Pago(_tmpId,_tmpCuotaId,_tmpPrestamoId,_tmpFecha,_tmpMonto,_tmpDescuento,_tmpMetodo,_tmpCobradorId,_tmpNumeroRecibo,_tmpUuid);
          } else {
            // No row gives null, which is why call is marked @Nullable.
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

  // Looks up a payment by receipt number; a null numero is bound as SQL NULL.
  @Override
  public Object porRecibo(final String numero, final Continuation<? super Pago> $completion) {
    final String _sql = "SELECT * FROM pagos WHERE numeroRecibo = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // With numero null, the condition numeroRecibo = NULL is never true in SQL, so the query
    // returns no row and the method resumes with null.
    if (numero == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, numero);
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Pago>() {
      @Override
      @Nullable
      public Pago call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfCuotaId = CursorUtil.getColumnIndexOrThrow(_cursor, "cuotaId");
          final int _cursorIndexOfPrestamoId = CursorUtil.getColumnIndexOrThrow(_cursor, "prestamoId");
          final int _cursorIndexOfFecha = CursorUtil.getColumnIndexOrThrow(_cursor, "fecha");
          final int _cursorIndexOfMonto = CursorUtil.getColumnIndexOrThrow(_cursor, "monto");
          final int _cursorIndexOfDescuento = CursorUtil.getColumnIndexOrThrow(_cursor, "descuento");
          final int _cursorIndexOfMetodo = CursorUtil.getColumnIndexOrThrow(_cursor, "metodo");
          final int _cursorIndexOfCobradorId = CursorUtil.getColumnIndexOrThrow(_cursor, "cobradorId");
          final int _cursorIndexOfNumeroRecibo = CursorUtil.getColumnIndexOrThrow(_cursor, "numeroRecibo");
          final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
          final Pago _result;
          // If several rows share the same numeroRecibo, only the first one SQLite returns is
          // mapped. With no ORDER BY, which row comes first is not fixed.
          if (_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpCuotaId;
            _tmpCuotaId = _cursor.getLong(_cursorIndexOfCuotaId);
            final long _tmpPrestamoId;
            _tmpPrestamoId = _cursor.getLong(_cursorIndexOfPrestamoId);
            final long _tmpFecha;
            _tmpFecha = _cursor.getLong(_cursorIndexOfFecha);
            final double _tmpMonto;
            _tmpMonto = _cursor.getDouble(_cursorIndexOfMonto);
            final double _tmpDescuento;
            _tmpDescuento = _cursor.getDouble(_cursorIndexOfDescuento);
            final String _tmpMetodo;
            if (_cursor.isNull(_cursorIndexOfMetodo)) {
              _tmpMetodo = null;
            } else {
              _tmpMetodo = _cursor.getString(_cursorIndexOfMetodo);
            }
            final Long _tmpCobradorId;
            if (_cursor.isNull(_cursorIndexOfCobradorId)) {
              _tmpCobradorId = null;
            } else {
              _tmpCobradorId = _cursor.getLong(_cursorIndexOfCobradorId);
            }
            final String _tmpNumeroRecibo;
            if (_cursor.isNull(_cursorIndexOfNumeroRecibo)) {
              _tmpNumeroRecibo = null;
            } else {
              _tmpNumeroRecibo = _cursor.getString(_cursorIndexOfNumeroRecibo);
            }
            final String _tmpUuid;
            if (_cursor.isNull(_cursorIndexOfUuid)) {
              _tmpUuid = null;
            } else {
              _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
            }
            _result = new Pago(_tmpId,_tmpCuotaId,_tmpPrestamoId,_tmpFecha,_tmpMonto,_tmpDescuento,_tmpMetodo,_tmpCobradorId,_tmpNumeroRecibo,_tmpUuid);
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

  // Lists a person's payments across all of their loans, newest fecha first, by joining pagos to
  // prestamos and filtering on deudorId. It resumes with an empty list when nothing matches.
  @Override
  public Object pagosDeCliente(final long personaId,
      final Continuation<? super List<Pago>> $completion) {
    // Selecting p.* returns only the pagos columns, so the column names resolved below match the
    // other queries. The inner join drops any payment whose prestamoId has no matching row in
    // prestamos.
    final String _sql = "\n"
            + "        SELECT p.* FROM pagos p\n"
            + "        JOIN prestamos pr ON p.prestamoId = pr.id\n"
            + "        WHERE pr.deudorId = ?\n"
            + "        ORDER BY p.fecha DESC\n"
            + "    ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // personaId is compared with prestamos.deudorId, not with any column of pagos.
    _statement.bindLong(_argIndex, personaId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<Pago>>() {
      @Override
      @NonNull
      public List<Pago> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfCuotaId = CursorUtil.getColumnIndexOrThrow(_cursor, "cuotaId");
          final int _cursorIndexOfPrestamoId = CursorUtil.getColumnIndexOrThrow(_cursor, "prestamoId");
          final int _cursorIndexOfFecha = CursorUtil.getColumnIndexOrThrow(_cursor, "fecha");
          final int _cursorIndexOfMonto = CursorUtil.getColumnIndexOrThrow(_cursor, "monto");
          final int _cursorIndexOfDescuento = CursorUtil.getColumnIndexOrThrow(_cursor, "descuento");
          final int _cursorIndexOfMetodo = CursorUtil.getColumnIndexOrThrow(_cursor, "metodo");
          final int _cursorIndexOfCobradorId = CursorUtil.getColumnIndexOrThrow(_cursor, "cobradorId");
          final int _cursorIndexOfNumeroRecibo = CursorUtil.getColumnIndexOrThrow(_cursor, "numeroRecibo");
          final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
          final List<Pago> _result = new ArrayList<Pago>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Pago _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpCuotaId;
            _tmpCuotaId = _cursor.getLong(_cursorIndexOfCuotaId);
            final long _tmpPrestamoId;
            _tmpPrestamoId = _cursor.getLong(_cursorIndexOfPrestamoId);
            final long _tmpFecha;
            _tmpFecha = _cursor.getLong(_cursorIndexOfFecha);
            final double _tmpMonto;
            _tmpMonto = _cursor.getDouble(_cursorIndexOfMonto);
            final double _tmpDescuento;
            _tmpDescuento = _cursor.getDouble(_cursorIndexOfDescuento);
            final String _tmpMetodo;
            if (_cursor.isNull(_cursorIndexOfMetodo)) {
              _tmpMetodo = null;
            } else {
              _tmpMetodo = _cursor.getString(_cursorIndexOfMetodo);
            }
            final Long _tmpCobradorId;
            if (_cursor.isNull(_cursorIndexOfCobradorId)) {
              _tmpCobradorId = null;
            } else {
              _tmpCobradorId = _cursor.getLong(_cursorIndexOfCobradorId);
            }
            final String _tmpNumeroRecibo;
            if (_cursor.isNull(_cursorIndexOfNumeroRecibo)) {
              _tmpNumeroRecibo = null;
            } else {
              _tmpNumeroRecibo = _cursor.getString(_cursorIndexOfNumeroRecibo);
            }
            final String _tmpUuid;
            if (_cursor.isNull(_cursorIndexOfUuid)) {
              _tmpUuid = null;
            } else {
              _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
            }
            _item = new Pago(_tmpId,_tmpCuotaId,_tmpPrestamoId,_tmpFecha,_tmpMonto,_tmpDescuento,_tmpMetodo,_tmpCobradorId,_tmpNumeroRecibo,_tmpUuid);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          // The statement is released after its single use, as in the other one-shot reads.
          _statement.release();
        }
      }
    }, $completion);
  }

  // No type converters are declared for this DAO; every column is bound and read with plain long,
  // double and String calls.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // Collections.emptyList returns an immutable list, so callers cannot add converters to it.
    return Collections.emptyList();
  }
}
