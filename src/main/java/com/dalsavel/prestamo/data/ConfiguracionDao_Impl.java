/*
 * Stores and reads key/value settings rows in the configuracion table through Room. guardarTodas
 * writes a whole list in one transaction, and todas exposes the table as a Flow that re-queries
 * whenever that table changes. Both use the same database handle, and writes through guardarTodas
 * trigger new emissions of todas.
 */
package com.dalsavel.prestamo.data;

import android.database.Cursor;

import androidx.annotation.NonNull;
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

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ConfiguracionDao_Impl implements ConfiguracionDao {
  private final RoomDatabase __db;

  // Built once in the constructor and reused for every save, so the insert statement text and
  // binding are defined in one place.
  private final EntityInsertionAdapter<Configuracion> __insertionAdapterOfConfiguracion;

  public ConfiguracionDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfConfiguracion = new EntityInsertionAdapter<Configuracion>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // OR REPLACE makes a save overwrite an existing row that clashes on a unique or primary
        // key, instead of failing.
        return "INSERT OR REPLACE INTO `configuracion` (`clave`,`valor`) VALUES (?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final Configuracion entity) {
        statement.bindString(1, entity.getClave());
        statement.bindString(2, entity.getValor());
      }
    };
  }

  @Override
  public Object guardarTodas(final List<Configuracion> items,
      final Continuation<? super Unit> $completion) {
    // The explicit transaction makes the batch all-or-nothing: if any insert throws,
    // setTransactionSuccessful is skipped and endTransaction rolls back the earlier rows.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfConfiguracion.insert(items);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Flow<List<Configuracion>> todas() {
    final String _sql = "SELECT * FROM configuracion";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The Flow watches only the configuracion table; each change reruns call() with the same
    // statement, which is why the statement is not released after each read.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"configuracion"}, new Callable<List<Configuracion>>() {
      @Override
      @NonNull
      public List<Configuracion> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // SELECT * gives no fixed column order, so columns are looked up by name, and an error
          // is thrown if either one is missing.
          final int _cursorIndexOfClave = CursorUtil.getColumnIndexOrThrow(_cursor, "clave");
          final int _cursorIndexOfValor = CursorUtil.getColumnIndexOrThrow(_cursor, "valor");
          final List<Configuracion> _result = new ArrayList<Configuracion>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Configuracion _item;
            final String _tmpClave;
            _tmpClave = _cursor.getString(_cursorIndexOfClave);
            final String _tmpValor;
            _tmpValor = _cursor.getString(_cursorIndexOfValor);
            _item = new Configuracion(_tmpClave,_tmpValor);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Release is tied to garbage collection of the callable, since the statement must stay alive
      // for as long as the Flow can re-query.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
