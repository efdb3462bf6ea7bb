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

/**
 * Capital pools and their ledger of movements. Each write uses an entity adapter; the pool list
 * and the movement count are Flows that re-query on table changes.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class CapitalDao_Impl implements CapitalDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Capital> __insertionAdapterOfCapital;

  private final EntityInsertionAdapter<MovimientoCapital> __insertionAdapterOfMovimientoCapital;

  private final EntityDeletionOrUpdateAdapter<Capital> __updateAdapterOfCapital;

  public CapitalDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfCapital = new EntityInsertionAdapter<Capital>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR ABORT INTO `capitales` (`id`,`nombre`,`modo`,`activo`,`creado`,`notas`,`uuid`,`carteraDeclarada`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final Capital entity) {
        statement.bindLong(1, entity.getId());
        if (entity.getNombre() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getNombre());
        }
        if (entity.getModo() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getModo());
        }
        final int _tmp = entity.getActivo() ? 1 : 0;
        statement.bindLong(4, _tmp);
        statement.bindLong(5, entity.getCreado());
        if (entity.getNotas() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getNotas());
        }
        if (entity.getUuid() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getUuid());
        }
        if (entity.getCarteraDeclarada() == null) {
          statement.bindNull(8);
        } else {
          statement.bindDouble(8, entity.getCarteraDeclarada());
        }
      }
    };
    this.__insertionAdapterOfMovimientoCapital = new EntityInsertionAdapter<MovimientoCapital>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR ABORT INTO `movimientos_capital` (`id`,`capitalId`,`fecha`,`tipo`,`monto`,`prestamoId`,`pagoId`,`usuarioId`,`nota`,`uuid`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final MovimientoCapital entity) {
        statement.bindLong(1, entity.getId());
        statement.bindLong(2, entity.getCapitalId());
        statement.bindLong(3, entity.getFecha());
        if (entity.getTipo() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getTipo());
        }
        statement.bindDouble(5, entity.getMonto());
        if (entity.getPrestamoId() == null) {
          statement.bindNull(6);
        } else {
          statement.bindLong(6, entity.getPrestamoId());
        }
        if (entity.getPagoId() == null) {
          statement.bindNull(7);
        } else {
          statement.bindLong(7, entity.getPagoId());
        }
        if (entity.getUsuarioId() == null) {
          statement.bindNull(8);
        } else {
          statement.bindLong(8, entity.getUsuarioId());
        }
        if (entity.getNota() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getNota());
        }
        if (entity.getUuid() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getUuid());
        }
      }
    };
    this.__updateAdapterOfCapital = new EntityDeletionOrUpdateAdapter<Capital>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "UPDATE OR ABORT `capitales` SET `id` = ?,`nombre` = ?,`modo` = ?,`activo` = ?,`creado` = ?,`notas` = ?,`uuid` = ?,`carteraDeclarada` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final Capital entity) {
        statement.bindLong(1, entity.getId());
        if (entity.getNombre() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getNombre());
        }
        if (entity.getModo() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getModo());
        }
        final int _tmp = entity.getActivo() ? 1 : 0;
        statement.bindLong(4, _tmp);
        statement.bindLong(5, entity.getCreado());
        if (entity.getNotas() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getNotas());
        }
        if (entity.getUuid() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getUuid());
        }
        if (entity.getCarteraDeclarada() == null) {
          statement.bindNull(8);
        } else {
          statement.bindDouble(8, entity.getCarteraDeclarada());
        }
        statement.bindLong(9, entity.getId());
      }
    };
  }

  @Override
  public Object insertar(final Capital c, final Continuation<? super Long> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      @NonNull
      public Long call() throws Exception {
        __db.beginTransaction();
        try {
          final Long _result = __insertionAdapterOfCapital.insertAndReturnId(c);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object insertarMovimiento(final MovimientoCapital m,
      final Continuation<? super Long> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      @NonNull
      public Long call() throws Exception {
        __db.beginTransaction();
        try {
          final Long _result = __insertionAdapterOfMovimientoCapital.insertAndReturnId(m);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object actualizar(final Capital c, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __updateAdapterOfCapital.handle(c);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Flow<List<Capital>> todos() {
    final String _sql = "SELECT * FROM capitales ORDER BY activo DESC, nombre";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return CoroutinesRoom.createFlow(__db, false, new String[] {"capitales"}, new Callable<List<Capital>>() {
      @Override
      @NonNull
      public List<Capital> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfNombre = CursorUtil.getColumnIndexOrThrow(_cursor, "nombre");
          final int _cursorIndexOfModo = CursorUtil.getColumnIndexOrThrow(_cursor, "modo");
          final int _cursorIndexOfActivo = CursorUtil.getColumnIndexOrThrow(_cursor, "activo");
          final int _cursorIndexOfCreado = CursorUtil.getColumnIndexOrThrow(_cursor, "creado");
          final int _cursorIndexOfNotas = CursorUtil.getColumnIndexOrThrow(_cursor, "notas");
          final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
          final int _cursorIndexOfCarteraDeclarada = CursorUtil.getColumnIndexOrThrow(_cursor, "carteraDeclarada");
          final List<Capital> _result = new ArrayList<Capital>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Capital _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpNombre;
            if (_cursor.isNull(_cursorIndexOfNombre)) {
              _tmpNombre = null;
            } else {
              _tmpNombre = _cursor.getString(_cursorIndexOfNombre);
            }
            final String _tmpModo;
            if (_cursor.isNull(_cursorIndexOfModo)) {
              _tmpModo = null;
            } else {
              _tmpModo = _cursor.getString(_cursorIndexOfModo);
            }
            final boolean _tmpActivo;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfActivo);
            _tmpActivo = _tmp != 0;
            final long _tmpCreado;
            _tmpCreado = _cursor.getLong(_cursorIndexOfCreado);
            final String _tmpNotas;
            if (_cursor.isNull(_cursorIndexOfNotas)) {
              _tmpNotas = null;
            } else {
              _tmpNotas = _cursor.getString(_cursorIndexOfNotas);
            }
            final String _tmpUuid;
            if (_cursor.isNull(_cursorIndexOfUuid)) {
              _tmpUuid = null;
            } else {
              _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
            }
            final Double _tmpCarteraDeclarada;
            if (_cursor.isNull(_cursorIndexOfCarteraDeclarada)) {
              _tmpCarteraDeclarada = null;
            } else {
              _tmpCarteraDeclarada = _cursor.getDouble(_cursorIndexOfCarteraDeclarada);
            }
            _item = new Capital(_tmpId,_tmpNombre,_tmpModo,_tmpActivo,_tmpCreado,_tmpNotas,_tmpUuid,_tmpCarteraDeclarada);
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

  @Override
  public Object lista(final Continuation<? super List<Capital>> $completion) {
    final String _sql = "SELECT * FROM capitales ORDER BY activo DESC, nombre";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<Capital>>() {
      @Override
      @NonNull
      public List<Capital> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfNombre = CursorUtil.getColumnIndexOrThrow(_cursor, "nombre");
          final int _cursorIndexOfModo = CursorUtil.getColumnIndexOrThrow(_cursor, "modo");
          final int _cursorIndexOfActivo = CursorUtil.getColumnIndexOrThrow(_cursor, "activo");
          final int _cursorIndexOfCreado = CursorUtil.getColumnIndexOrThrow(_cursor, "creado");
          final int _cursorIndexOfNotas = CursorUtil.getColumnIndexOrThrow(_cursor, "notas");
          final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
          final int _cursorIndexOfCarteraDeclarada = CursorUtil.getColumnIndexOrThrow(_cursor, "carteraDeclarada");
          final List<Capital> _result = new ArrayList<Capital>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Capital _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpNombre;
            if (_cursor.isNull(_cursorIndexOfNombre)) {
              _tmpNombre = null;
            } else {
              _tmpNombre = _cursor.getString(_cursorIndexOfNombre);
            }
            final String _tmpModo;
            if (_cursor.isNull(_cursorIndexOfModo)) {
              _tmpModo = null;
            } else {
              _tmpModo = _cursor.getString(_cursorIndexOfModo);
            }
            final boolean _tmpActivo;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfActivo);
            _tmpActivo = _tmp != 0;
            final long _tmpCreado;
            _tmpCreado = _cursor.getLong(_cursorIndexOfCreado);
            final String _tmpNotas;
            if (_cursor.isNull(_cursorIndexOfNotas)) {
              _tmpNotas = null;
            } else {
              _tmpNotas = _cursor.getString(_cursorIndexOfNotas);
            }
            final String _tmpUuid;
            if (_cursor.isNull(_cursorIndexOfUuid)) {
              _tmpUuid = null;
            } else {
              _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
            }
            final Double _tmpCarteraDeclarada;
            if (_cursor.isNull(_cursorIndexOfCarteraDeclarada)) {
              _tmpCarteraDeclarada = null;
            } else {
              _tmpCarteraDeclarada = _cursor.getDouble(_cursorIndexOfCarteraDeclarada);
            }
            _item = new Capital(_tmpId,_tmpNombre,_tmpModo,_tmpActivo,_tmpCreado,_tmpNotas,_tmpUuid,_tmpCarteraDeclarada);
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
  public Object porId(final long id, final Continuation<? super Capital> $completion) {
    final String _sql = "SELECT * FROM capitales WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Capital>() {
      @Override
      @Nullable
      public Capital call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfNombre = CursorUtil.getColumnIndexOrThrow(_cursor, "nombre");
          final int _cursorIndexOfModo = CursorUtil.getColumnIndexOrThrow(_cursor, "modo");
          final int _cursorIndexOfActivo = CursorUtil.getColumnIndexOrThrow(_cursor, "activo");
          final int _cursorIndexOfCreado = CursorUtil.getColumnIndexOrThrow(_cursor, "creado");
          final int _cursorIndexOfNotas = CursorUtil.getColumnIndexOrThrow(_cursor, "notas");
          final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
          final int _cursorIndexOfCarteraDeclarada = CursorUtil.getColumnIndexOrThrow(_cursor, "carteraDeclarada");
          final Capital _result;
          if (_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpNombre;
            if (_cursor.isNull(_cursorIndexOfNombre)) {
              _tmpNombre = null;
            } else {
              _tmpNombre = _cursor.getString(_cursorIndexOfNombre);
            }
            final String _tmpModo;
            if (_cursor.isNull(_cursorIndexOfModo)) {
              _tmpModo = null;
            } else {
              _tmpModo = _cursor.getString(_cursorIndexOfModo);
            }
            final boolean _tmpActivo;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfActivo);
            _tmpActivo = _tmp != 0;
            final long _tmpCreado;
            _tmpCreado = _cursor.getLong(_cursorIndexOfCreado);
            final String _tmpNotas;
            if (_cursor.isNull(_cursorIndexOfNotas)) {
              _tmpNotas = null;
            } else {
              _tmpNotas = _cursor.getString(_cursorIndexOfNotas);
            }
            final String _tmpUuid;
            if (_cursor.isNull(_cursorIndexOfUuid)) {
              _tmpUuid = null;
            } else {
              _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
            }
            final Double _tmpCarteraDeclarada;
            if (_cursor.isNull(_cursorIndexOfCarteraDeclarada)) {
              _tmpCarteraDeclarada = null;
            } else {
              _tmpCarteraDeclarada = _cursor.getDouble(_cursorIndexOfCarteraDeclarada);
            }
            _result = new Capital(_tmpId,_tmpNombre,_tmpModo,_tmpActivo,_tmpCreado,_tmpNotas,_tmpUuid,_tmpCarteraDeclarada);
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
  public Object basicosDe(final long capitalId,
      final Continuation<? super List<MovBasico>> $completion) {
    final String _sql = "SELECT * FROM movimientos_capital WHERE capitalId = ? ORDER BY fecha, id";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, capitalId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<MovBasico>>() {
      @Override
      @NonNull
      public List<MovBasico> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfCapitalId = CursorUtil.getColumnIndexOrThrow(_cursor, "capitalId");
          final int _cursorIndexOfFecha = CursorUtil.getColumnIndexOrThrow(_cursor, "fecha");
          final int _cursorIndexOfTipo = CursorUtil.getColumnIndexOrThrow(_cursor, "tipo");
          final int _cursorIndexOfMonto = CursorUtil.getColumnIndexOrThrow(_cursor, "monto");
          final int _cursorIndexOfNota = CursorUtil.getColumnIndexOrThrow(_cursor, "nota");
          final List<MovBasico> _result = new ArrayList<MovBasico>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final MovBasico _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpCapitalId;
            _tmpCapitalId = _cursor.getLong(_cursorIndexOfCapitalId);
            final long _tmpFecha;
            _tmpFecha = _cursor.getLong(_cursorIndexOfFecha);
            final String _tmpTipo;
            if (_cursor.isNull(_cursorIndexOfTipo)) {
              _tmpTipo = null;
            } else {
              _tmpTipo = _cursor.getString(_cursorIndexOfTipo);
            }
            final double _tmpMonto;
            _tmpMonto = _cursor.getDouble(_cursorIndexOfMonto);
            final String _tmpNota;
            if (_cursor.isNull(_cursorIndexOfNota)) {
              _tmpNota = null;
            } else {
              _tmpNota = _cursor.getString(_cursorIndexOfNota);
            }
            _item = new MovBasico(_tmpId,_tmpCapitalId,_tmpFecha,_tmpTipo,_tmpMonto,_tmpNota);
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
  public Object dePago(final long pagoId,
      final Continuation<? super List<MovimientoCapital>> $completion) {
    final String _sql = "SELECT * FROM movimientos_capital WHERE pagoId = ? ORDER BY id DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, pagoId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<MovimientoCapital>>() {
      @Override
      @NonNull
      public List<MovimientoCapital> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfCapitalId = CursorUtil.getColumnIndexOrThrow(_cursor, "capitalId");
          final int _cursorIndexOfFecha = CursorUtil.getColumnIndexOrThrow(_cursor, "fecha");
          final int _cursorIndexOfTipo = CursorUtil.getColumnIndexOrThrow(_cursor, "tipo");
          final int _cursorIndexOfMonto = CursorUtil.getColumnIndexOrThrow(_cursor, "monto");
          final int _cursorIndexOfPrestamoId = CursorUtil.getColumnIndexOrThrow(_cursor, "prestamoId");
          final int _cursorIndexOfPagoId = CursorUtil.getColumnIndexOrThrow(_cursor, "pagoId");
          final int _cursorIndexOfUsuarioId = CursorUtil.getColumnIndexOrThrow(_cursor, "usuarioId");
          final int _cursorIndexOfNota = CursorUtil.getColumnIndexOrThrow(_cursor, "nota");
          final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
          final List<MovimientoCapital> _result = new ArrayList<MovimientoCapital>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final MovimientoCapital _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpCapitalId;
            _tmpCapitalId = _cursor.getLong(_cursorIndexOfCapitalId);
            final long _tmpFecha;
            _tmpFecha = _cursor.getLong(_cursorIndexOfFecha);
            final String _tmpTipo;
            if (_cursor.isNull(_cursorIndexOfTipo)) {
              _tmpTipo = null;
            } else {
              _tmpTipo = _cursor.getString(_cursorIndexOfTipo);
            }
            final double _tmpMonto;
            _tmpMonto = _cursor.getDouble(_cursorIndexOfMonto);
            final Long _tmpPrestamoId;
            if (_cursor.isNull(_cursorIndexOfPrestamoId)) {
              _tmpPrestamoId = null;
            } else {
              _tmpPrestamoId = _cursor.getLong(_cursorIndexOfPrestamoId);
            }
            final Long _tmpPagoId;
            if (_cursor.isNull(_cursorIndexOfPagoId)) {
              _tmpPagoId = null;
            } else {
              _tmpPagoId = _cursor.getLong(_cursorIndexOfPagoId);
            }
            final Long _tmpUsuarioId;
            if (_cursor.isNull(_cursorIndexOfUsuarioId)) {
              _tmpUsuarioId = null;
            } else {
              _tmpUsuarioId = _cursor.getLong(_cursorIndexOfUsuarioId);
            }
            final String _tmpNota;
            if (_cursor.isNull(_cursorIndexOfNota)) {
              _tmpNota = null;
            } else {
              _tmpNota = _cursor.getString(_cursorIndexOfNota);
            }
            final String _tmpUuid;
            if (_cursor.isNull(_cursorIndexOfUuid)) {
              _tmpUuid = null;
            } else {
              _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
            }
            _item = new MovimientoCapital(_tmpId,_tmpCapitalId,_tmpFecha,_tmpTipo,_tmpMonto,_tmpPrestamoId,_tmpPagoId,_tmpUsuarioId,_tmpNota,_tmpUuid);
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
  public Object dePrestamo(final long prestamoId, final long capitalId,
      final Continuation<? super List<MovimientoCapital>> $completion) {
    final String _sql = "SELECT * FROM movimientos_capital WHERE capitalId = ? AND prestamoId = ? ORDER BY id DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, capitalId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, prestamoId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<MovimientoCapital>>() {
      @Override
      @NonNull
      public List<MovimientoCapital> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfCapitalId = CursorUtil.getColumnIndexOrThrow(_cursor, "capitalId");
          final int _cursorIndexOfFecha = CursorUtil.getColumnIndexOrThrow(_cursor, "fecha");
          final int _cursorIndexOfTipo = CursorUtil.getColumnIndexOrThrow(_cursor, "tipo");
          final int _cursorIndexOfMonto = CursorUtil.getColumnIndexOrThrow(_cursor, "monto");
          final int _cursorIndexOfPrestamoId = CursorUtil.getColumnIndexOrThrow(_cursor, "prestamoId");
          final int _cursorIndexOfPagoId = CursorUtil.getColumnIndexOrThrow(_cursor, "pagoId");
          final int _cursorIndexOfUsuarioId = CursorUtil.getColumnIndexOrThrow(_cursor, "usuarioId");
          final int _cursorIndexOfNota = CursorUtil.getColumnIndexOrThrow(_cursor, "nota");
          final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
          final List<MovimientoCapital> _result = new ArrayList<MovimientoCapital>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final MovimientoCapital _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpCapitalId;
            _tmpCapitalId = _cursor.getLong(_cursorIndexOfCapitalId);
            final long _tmpFecha;
            _tmpFecha = _cursor.getLong(_cursorIndexOfFecha);
            final String _tmpTipo;
            if (_cursor.isNull(_cursorIndexOfTipo)) {
              _tmpTipo = null;
            } else {
              _tmpTipo = _cursor.getString(_cursorIndexOfTipo);
            }
            final double _tmpMonto;
            _tmpMonto = _cursor.getDouble(_cursorIndexOfMonto);
            final Long _tmpPrestamoId;
            if (_cursor.isNull(_cursorIndexOfPrestamoId)) {
              _tmpPrestamoId = null;
            } else {
              _tmpPrestamoId = _cursor.getLong(_cursorIndexOfPrestamoId);
            }
            final Long _tmpPagoId;
            if (_cursor.isNull(_cursorIndexOfPagoId)) {
              _tmpPagoId = null;
            } else {
              _tmpPagoId = _cursor.getLong(_cursorIndexOfPagoId);
            }
            final Long _tmpUsuarioId;
            if (_cursor.isNull(_cursorIndexOfUsuarioId)) {
              _tmpUsuarioId = null;
            } else {
              _tmpUsuarioId = _cursor.getLong(_cursorIndexOfUsuarioId);
            }
            final String _tmpNota;
            if (_cursor.isNull(_cursorIndexOfNota)) {
              _tmpNota = null;
            } else {
              _tmpNota = _cursor.getString(_cursorIndexOfNota);
            }
            final String _tmpUuid;
            if (_cursor.isNull(_cursorIndexOfUuid)) {
              _tmpUuid = null;
            } else {
              _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
            }
            _item = new MovimientoCapital(_tmpId,_tmpCapitalId,_tmpFecha,_tmpTipo,_tmpMonto,_tmpPrestamoId,_tmpPagoId,_tmpUsuarioId,_tmpNota,_tmpUuid);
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
  public Object todosBasicos(final Continuation<? super List<MovBasico>> $completion) {
    final String _sql = "SELECT * FROM movimientos_capital ORDER BY fecha, id";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<MovBasico>>() {
      @Override
      @NonNull
      public List<MovBasico> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfCapitalId = CursorUtil.getColumnIndexOrThrow(_cursor, "capitalId");
          final int _cursorIndexOfFecha = CursorUtil.getColumnIndexOrThrow(_cursor, "fecha");
          final int _cursorIndexOfTipo = CursorUtil.getColumnIndexOrThrow(_cursor, "tipo");
          final int _cursorIndexOfMonto = CursorUtil.getColumnIndexOrThrow(_cursor, "monto");
          final int _cursorIndexOfNota = CursorUtil.getColumnIndexOrThrow(_cursor, "nota");
          final List<MovBasico> _result = new ArrayList<MovBasico>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final MovBasico _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpCapitalId;
            _tmpCapitalId = _cursor.getLong(_cursorIndexOfCapitalId);
            final long _tmpFecha;
            _tmpFecha = _cursor.getLong(_cursorIndexOfFecha);
            final String _tmpTipo;
            if (_cursor.isNull(_cursorIndexOfTipo)) {
              _tmpTipo = null;
            } else {
              _tmpTipo = _cursor.getString(_cursorIndexOfTipo);
            }
            final double _tmpMonto;
            _tmpMonto = _cursor.getDouble(_cursorIndexOfMonto);
            final String _tmpNota;
            if (_cursor.isNull(_cursorIndexOfNota)) {
              _tmpNota = null;
            } else {
              _tmpNota = _cursor.getString(_cursorIndexOfNota);
            }
            _item = new MovBasico(_tmpId,_tmpCapitalId,_tmpFecha,_tmpTipo,_tmpMonto,_tmpNota);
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
  public Object prestamosSinCapital(final Continuation<? super Integer> $completion) {
    final String _sql = "SELECT COUNT(*) FROM prestamos WHERE capitalId IS NULL";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          if (_cursor.moveToFirst()) {
            final Integer _tmp;
            if (_cursor.isNull(0)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(0);
            }
            _result = _tmp;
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
  public Object prestamosDe(final long capitalId,
      final Continuation<? super List<Long>> $completion) {
    final String _sql = "SELECT DISTINCT prestamoId FROM movimientos_capital WHERE capitalId = ? AND tipo = 'RETIRO' AND prestamoId IS NOT NULL";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, capitalId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<Long>>() {
      @Override
      @NonNull
      public List<Long> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<Long> _result = new ArrayList<Long>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Long _item;
            if (_cursor.isNull(0)) {
              _item = null;
            } else {
              _item = _cursor.getLong(0);
            }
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
  public Object prestamosDelCapital(final long capitalId,
      final Continuation<? super List<Long>> $completion) {
    final String _sql = "SELECT DISTINCT prestamoId FROM movimientos_capital WHERE capitalId = ? AND tipo IN ('PRESTAMO', 'CARTERA', 'TRASLADO_ENTRADA') AND prestamoId IS NOT NULL";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, capitalId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<Long>>() {
      @Override
      @NonNull
      public List<Long> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<Long> _result = new ArrayList<Long>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Long _item;
            if (_cursor.isNull(0)) {
              _item = null;
            } else {
              _item = _cursor.getLong(0);
            }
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
  public Flow<Integer> contarMovimientos() {
    final String _sql = "SELECT COUNT(*) FROM movimientos_capital";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return CoroutinesRoom.createFlow(__db, false, new String[] {"movimientos_capital"}, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          if (_cursor.moveToFirst()) {
            final Integer _tmp;
            if (_cursor.isNull(0)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(0);
            }
            _result = _tmp;
          } else {
            _result = null;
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

  @Override
  public Object contarActivos(final Continuation<? super Integer> $completion) {
    final String _sql = "SELECT COUNT(*) FROM capitales WHERE activo = 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          if (_cursor.moveToFirst()) {
            final Integer _tmp;
            if (_cursor.isNull(0)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(0);
            }
            _result = _tmp;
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
  public Object carteraRegistrada(final Continuation<? super List<CarteraFila>> $completion) {
    final String _sql = "SELECT id AS capitalId, nombre, carteraDeclarada AS total FROM capitales WHERE carteraDeclarada IS NOT NULL";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<CarteraFila>>() {
      @Override
      @NonNull
      public List<CarteraFila> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfCapitalId = 0;
          final int _cursorIndexOfTotal = 2;
          final List<CarteraFila> _result = new ArrayList<CarteraFila>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final CarteraFila _item;
            final long _tmpCapitalId;
            _tmpCapitalId = _cursor.getLong(_cursorIndexOfCapitalId);
            final double _tmpTotal;
            _tmpTotal = _cursor.getDouble(_cursorIndexOfTotal);
            _item = new CarteraFila(_tmpCapitalId,_tmpTotal);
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

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
