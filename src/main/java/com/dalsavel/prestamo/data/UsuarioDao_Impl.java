/*
 * Stores and loads user rows of the usuarios table as Usuario objects through a RoomDatabase,
 * turning each field into a column value and back. Writes run inside an explicit transaction
 * passed through CoroutinesRoom.execute with its transaction flag set, so the caller suspends
 * until the commit or rollback finishes. One-shot reads build and bind their query when the method
 * is called, then release it in a finally block after a single run. The two observable reads keep
 * their query for the Flow's whole life and release it only when the Callable is finalized.
 * Booleans are stored as 1 or 0, and on read any non-zero value counts as true.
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
 * User persistence. Inserts and updates go through entity adapters, deletes through prepared
 * statements, and the list and pending count are Flows that re-query when usuarios changes.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class UsuarioDao_Impl implements UsuarioDao {
  // Every adapter, shared statement and query in this class runs against this database and its
  // transaction and invalidation machinery.
  private final RoomDatabase __db;

  // Built once in the constructor and reused by every insertar call; it binds all eleven columns,
  // including id.
  private final EntityInsertionAdapter<Usuario> __insertionAdapterOfUsuario;

  // Reused by every actualizar call; it rewrites every column of the row found by id.
  private final EntityDeletionOrUpdateAdapter<Usuario> __updateAdapterOfUsuario;

  // One reusable DELETE by id. Each use must pair acquire with release, or the statement stays
  // checked out.
  private final SharedSQLiteStatement __preparedStmtOfEliminar;

  // Reusable DELETE that only removes a row whose pendiente flag is set. It follows the same
  // acquire and release rule as the plain delete.
  private final SharedSQLiteStatement __preparedStmtOfRechazarPendiente;

  // All four statement holders are made once here and shared by every method call on this
  // instance, so the constructor must run before any DAO method is used.
  public UsuarioDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfUsuario = new EntityInsertionAdapter<Usuario>(__db) {
      // Supplies the insert SQL whose eleven placeholders are filled by bind below, in the same
      // column order.
      @Override
      @NonNull
      protected String createQuery() {
        // nullif(?, 0) stores an entity id of 0 as NULL, so an integer primary key column gets a
        // fresh row id from SQLite; any other id is written as given. OR ABORT makes a constraint
        // clash, such as a duplicate id, fail the statement with an exception instead of replacing
        // the row.
        return "INSERT OR ABORT INTO `usuarios` (`id`,`nombre`,`usuario`,`claveHash`,`rol`,`zonaId`,`activo`,`recuperacionHash`,`pendiente`,`verTodasZonas`,`uuid`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)";
      }

      // Placeholder indexes 1 to 11 must stay in the order of the column list in createQuery. Any
      // reorder there needs the same reorder here, or values land in the wrong columns.
      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final Usuario entity) {
        // Bound as a plain long, so an id of 0 reaches the nullif in the SQL and triggers
        // automatic id assignment.
        statement.bindLong(1, entity.getId());
        // Nullable text fields are bound as SQL NULL rather than an empty string. A column
        // declared NOT NULL would therefore reject the insert under OR ABORT.
        if (entity.getNombre() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getNombre());
        }
        if (entity.getUsuario() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getUsuario());
        }
        if (entity.getClaveHash() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getClaveHash());
        }
        if (entity.getRol() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getRol());
        }
        // zonaId is a boxed Long, so a user with no zone is stored as NULL rather than 0.
        if (entity.getZonaId() == null) {
          statement.bindNull(6);
        } else {
          statement.bindLong(6, entity.getZonaId());
        }
        // SQLite has no boolean type; true becomes 1 and false 0. The readers below turn any
        // non-zero value back into true.
        final int _tmp = entity.getActivo() ? 1 : 0;
        statement.bindLong(7, _tmp);
        if (entity.getRecuperacionHash() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getRecuperacionHash());
        }
        final int _tmp_1 = entity.getPendiente() ? 1 : 0;
        statement.bindLong(9, _tmp_1);
        final int _tmp_2 = entity.getVerTodasZonas() ? 1 : 0;
        statement.bindLong(10, _tmp_2);
        if (entity.getUuid() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getUuid());
        }
      }
    };
    // Turns an entity into a full-row UPDATE matched on its id. Fields not meant to change must
    // already hold their current values in the entity.
    this.__updateAdapterOfUsuario = new EntityDeletionOrUpdateAdapter<Usuario>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // id appears both in SET and in WHERE. Both take the same entity id, so the key itself
        // never changes. An entity whose id matches no row updates nothing and raises no error.
        return "UPDATE OR ABORT `usuarios` SET `id` = ?,`nombre` = ?,`usuario` = ?,`claveHash` = ?,`rol` = ?,`zonaId` = ?,`activo` = ?,`recuperacionHash` = ?,`pendiente` = ?,`verTodasZonas` = ?,`uuid` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final Usuario entity) {
        // Placeholders 1 to 11 follow the SET list; placeholder 12 is the WHERE key.
        statement.bindLong(1, entity.getId());
        if (entity.getNombre() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getNombre());
        }
        if (entity.getUsuario() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getUsuario());
        }
        if (entity.getClaveHash() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getClaveHash());
        }
        if (entity.getRol() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getRol());
        }
        if (entity.getZonaId() == null) {
          statement.bindNull(6);
        } else {
          statement.bindLong(6, entity.getZonaId());
        }
        final int _tmp = entity.getActivo() ? 1 : 0;
        statement.bindLong(7, _tmp);
        if (entity.getRecuperacionHash() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getRecuperacionHash());
        }
        final int _tmp_1 = entity.getPendiente() ? 1 : 0;
        statement.bindLong(9, _tmp_1);
        final int _tmp_2 = entity.getVerTodasZonas() ? 1 : 0;
        statement.bindLong(10, _tmp_2);
        if (entity.getUuid() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getUuid());
        }
        // Binding the same id again selects the row to overwrite. For example, an entity with id 5
        // runs SET id = 5, ... WHERE id = 5.
        statement.bindLong(12, entity.getId());
      }
    };
    // Removes a user by primary key, whatever its role, activo or pendiente state.
    this.__preparedStmtOfEliminar = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM usuarios WHERE id = ?";
        return _query;
      }
    };
    // The extra pendiente condition makes this a no-op for approved users. For id 7 with pendiente
    // 0, no row is deleted and no error is raised.
    this.__preparedStmtOfRechazarPendiente = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM usuarios WHERE id = ? AND pendiente";
        return _query;
      }
    };
  }

  // Suspends until the insert commits and resolves to the new row id from insertAndReturnId. With
  // id 0, that is the id SQLite just assigned.
  @Override
  public Object insertar(final Usuario usuario, final Continuation<? super Long> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      @NonNull
      public Long call() throws Exception {
        // The explicit begin, mark-successful, end sequence commits only if the insert returned
        // normally. An exception skips setTransactionSuccessful, and endTransaction then rolls
        // back.
        __db.beginTransaction();
        try {
          // A constraint failure under OR ABORT throws here, so the caller's coroutine receives
          // the exception instead of an id.
          final Long _result = __insertionAdapterOfUsuario.insertAndReturnId(usuario);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Suspends until the full-row update commits. The affected-row count from handle is discarded,
  // so the caller cannot tell a missing id from a real change.
  @Override
  public Object actualizar(final Usuario usuario, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // Binds the entity through the update adapter and runs UPDATE OR ABORT. A
          // unique-constraint clash on the new values throws and rolls back the transaction.
          __updateAdapterOfUsuario.handle(usuario);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Deletes the user with the given id inside a transaction. A missing id deletes nothing and
  // still completes normally.
  @Override
  public Object eliminar(final long id, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The shared statement is acquired and bound before the transaction opens. The outer
        // finally releases it even when beginTransaction or the delete throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfEliminar.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, id);
        try {
          __db.beginTransaction();
          try {
            // The deleted-row count is ignored, so the method reports nothing about whether a row
            // existed.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          // Release must come after endTransaction, which is why it sits in the outer finally.
          // Releasing first would hand the statement to another caller while it is still in use.
          __preparedStmtOfEliminar.release(_stmt);
        }
      }
    }, $completion);
  }

  // Deletes the user only while it is still pending, so an approved user cannot be removed through
  // this path. Like eliminar, it completes silently when nothing matches.
  @Override
  public Object rechazarPendiente(final long id, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // Same acquire, bind, transaction and release sequence as eliminar, using the statement
        // whose WHERE clause also tests pendiente.
        final SupportSQLiteStatement _stmt = __preparedStmtOfRechazarPendiente.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, id);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfRechazarPendiente.release(_stmt);
        }
      }
    }, $completion);
  }

  // Emits every user sorted by nombre and emits again after each change to usuarios. Ascending
  // order uses SQLite's default binary collation, so NULL names come first and uppercase sorts
  // before lowercase ("Zoe" before "ana").
  @Override
  public Flow<List<Usuario>> todos() {
    final String _sql = "SELECT * FROM usuarios ORDER BY nombre";
    // Acquired once for the whole Flow, not per emission. Every re-query reuses this same bound
    // statement.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The false flag runs each query outside a transaction. The table list ties the Flow to
    // invalidation of usuarios, so any write in this class (insert, update or either delete)
    // triggers a fresh list.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"usuarios"}, new Callable<List<Usuario>>() {
      @Override
      @NonNull
      public List<Usuario> call() throws Exception {
        // Runs the query with no cancellation signal. The cursor is closed in finally so each
        // emission frees it even if mapping throws.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up by name once per query instead of per row. A column
          // missing from the result throws here, before any row is read.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfNombre = CursorUtil.getColumnIndexOrThrow(_cursor, "nombre");
          final int _cursorIndexOfUsuario = CursorUtil.getColumnIndexOrThrow(_cursor, "usuario");
          final int _cursorIndexOfClaveHash = CursorUtil.getColumnIndexOrThrow(_cursor, "claveHash");
          final int _cursorIndexOfRol = CursorUtil.getColumnIndexOrThrow(_cursor, "rol");
          final int _cursorIndexOfZonaId = CursorUtil.getColumnIndexOrThrow(_cursor, "zonaId");
          final int _cursorIndexOfActivo = CursorUtil.getColumnIndexOrThrow(_cursor, "activo");
          final int _cursorIndexOfRecuperacionHash = CursorUtil.getColumnIndexOrThrow(_cursor, "recuperacionHash");
          final int _cursorIndexOfPendiente = CursorUtil.getColumnIndexOrThrow(_cursor, "pendiente");
          final int _cursorIndexOfVerTodasZonas = CursorUtil.getColumnIndexOrThrow(_cursor, "verTodasZonas");
          final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
          // Presized to the cursor's row count. An empty table yields an empty list, never null.
          final List<Usuario> _result = new ArrayList<Usuario>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Usuario _item;
            final long _tmpId;
            // id is read directly with getLong because it is a primitive long in Usuario. A NULL
            // here would read as 0.
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpNombre;
            // Each nullable text column is checked with isNull first, so a stored NULL reaches
            // Usuario as null rather than an empty or default value.
            if (_cursor.isNull(_cursorIndexOfNombre)) {
              _tmpNombre = null;
            } else {
              _tmpNombre = _cursor.getString(_cursorIndexOfNombre);
            }
            final String _tmpUsuario;
            if (_cursor.isNull(_cursorIndexOfUsuario)) {
              _tmpUsuario = null;
            } else {
              _tmpUsuario = _cursor.getString(_cursorIndexOfUsuario);
            }
            final String _tmpClaveHash;
            if (_cursor.isNull(_cursorIndexOfClaveHash)) {
              _tmpClaveHash = null;
            } else {
              _tmpClaveHash = _cursor.getString(_cursorIndexOfClaveHash);
            }
            final String _tmpRol;
            if (_cursor.isNull(_cursorIndexOfRol)) {
              _tmpRol = null;
            } else {
              _tmpRol = _cursor.getString(_cursorIndexOfRol);
            }
            // zonaId keeps NULL as a null Long. A user without a zone is thereby distinct from one
            // in zone 0.
            final Long _tmpZonaId;
            if (_cursor.isNull(_cursorIndexOfZonaId)) {
              _tmpZonaId = null;
            } else {
              _tmpZonaId = _cursor.getLong(_cursorIndexOfZonaId);
            }
            final boolean _tmpActivo;
            final int _tmp;
            // Booleans are stored as integers. For example, a stored 1 or 2 gives true and a
            // stored 0 gives false; a NULL reads as 0 and so becomes false.
            _tmp = _cursor.getInt(_cursorIndexOfActivo);
            _tmpActivo = _tmp != 0;
            final String _tmpRecuperacionHash;
            if (_cursor.isNull(_cursorIndexOfRecuperacionHash)) {
              _tmpRecuperacionHash = null;
            } else {
              _tmpRecuperacionHash = _cursor.getString(_cursorIndexOfRecuperacionHash);
            }
            final boolean _tmpPendiente;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfPendiente);
            _tmpPendiente = _tmp_1 != 0;
            final boolean _tmpVerTodasZonas;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfVerTodasZonas);
            _tmpVerTodasZonas = _tmp_2 != 0;
            final String _tmpUuid;
            if (_cursor.isNull(_cursorIndexOfUuid)) {
              _tmpUuid = null;
            } else {
              _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
            }
            // Constructor arguments follow the Usuario parameter order, which matches the column
            // lookups above. Changing the entity's constructor needs the same change in every
            // mapper here.
            _item = new Usuario(_tmpId,_tmpNombre,_tmpUsuario,_tmpClaveHash,_tmpRol,_tmpZonaId,_tmpActivo,_tmpRecuperacionHash,_tmpPendiente,_tmpVerTodasZonas,_tmpUuid);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The statement serves every re-run of the Flow, so it cannot be released in call's finally.
      // It is returned only when this Callable is garbage-collected and finalized.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Resolves to the total number of user rows. COUNT(*) always yields one non-NULL row, so an
  // empty table gives 0 and the null branches are not reached for this query.
  @Override
  public Object contar(final Continuation<? super Integer> $completion) {
    final String _sql = "SELECT COUNT(*) FROM usuarios";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        // Each run uses the statement bound at method entry. The finally block closes the cursor
        // and releases the statement, so the statement is used exactly once.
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

  // Finds an active SUPER_ADMIN by login name, ignoring ASCII letter case: "Admin" matches a
  // stored "admin". The role text must match exactly. A null argument binds NULL, which equals
  // nothing, so the result is null.
  @Override
  public Object superAdminPorUsuario(final String usuario,
      final Continuation<? super Usuario> $completion) {
    // COLLATE NOCASE applies only to the usuario comparison. If several rows match
    // case-insensitively, LIMIT 1 returns whichever SQLite reads first, since there is no ORDER
    // BY.
    final String _sql = "SELECT * FROM usuarios WHERE usuario = ? COLLATE NOCASE AND rol = 'SUPER_ADMIN' AND activo LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (usuario == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, usuario);
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Usuario>() {
      @Override
      @Nullable
      public Usuario call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfNombre = CursorUtil.getColumnIndexOrThrow(_cursor, "nombre");
          final int _cursorIndexOfUsuario = CursorUtil.getColumnIndexOrThrow(_cursor, "usuario");
          final int _cursorIndexOfClaveHash = CursorUtil.getColumnIndexOrThrow(_cursor, "claveHash");
          final int _cursorIndexOfRol = CursorUtil.getColumnIndexOrThrow(_cursor, "rol");
          final int _cursorIndexOfZonaId = CursorUtil.getColumnIndexOrThrow(_cursor, "zonaId");
          final int _cursorIndexOfActivo = CursorUtil.getColumnIndexOrThrow(_cursor, "activo");
          final int _cursorIndexOfRecuperacionHash = CursorUtil.getColumnIndexOrThrow(_cursor, "recuperacionHash");
          final int _cursorIndexOfPendiente = CursorUtil.getColumnIndexOrThrow(_cursor, "pendiente");
          final int _cursorIndexOfVerTodasZonas = CursorUtil.getColumnIndexOrThrow(_cursor, "verTodasZonas");
          final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
          final Usuario _result;
          // moveToFirst is false when nothing matches, and the method then resolves to null rather
          // than throwing.
          if (_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpNombre;
            if (_cursor.isNull(_cursorIndexOfNombre)) {
              _tmpNombre = null;
            } else {
              _tmpNombre = _cursor.getString(_cursorIndexOfNombre);
            }
            final String _tmpUsuario;
            if (_cursor.isNull(_cursorIndexOfUsuario)) {
              _tmpUsuario = null;
            } else {
              _tmpUsuario = _cursor.getString(_cursorIndexOfUsuario);
            }
            final String _tmpClaveHash;
            if (_cursor.isNull(_cursorIndexOfClaveHash)) {
              _tmpClaveHash = null;
            } else {
              _tmpClaveHash = _cursor.getString(_cursorIndexOfClaveHash);
            }
            final String _tmpRol;
            if (_cursor.isNull(_cursorIndexOfRol)) {
              _tmpRol = null;
            } else {
              _tmpRol = _cursor.getString(_cursorIndexOfRol);
            }
            final Long _tmpZonaId;
            if (_cursor.isNull(_cursorIndexOfZonaId)) {
              _tmpZonaId = null;
            } else {
              _tmpZonaId = _cursor.getLong(_cursorIndexOfZonaId);
            }
            final boolean _tmpActivo;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfActivo);
            _tmpActivo = _tmp != 0;
            final String _tmpRecuperacionHash;
            if (_cursor.isNull(_cursorIndexOfRecuperacionHash)) {
              _tmpRecuperacionHash = null;
            } else {
              _tmpRecuperacionHash = _cursor.getString(_cursorIndexOfRecuperacionHash);
            }
            final boolean _tmpPendiente;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfPendiente);
            _tmpPendiente = _tmp_1 != 0;
            final boolean _tmpVerTodasZonas;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfVerTodasZonas);
            _tmpVerTodasZonas = _tmp_2 != 0;
            final String _tmpUuid;
            if (_cursor.isNull(_cursorIndexOfUuid)) {
              _tmpUuid = null;
            } else {
              _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
            }
            _result = new Usuario(_tmpId,_tmpNombre,_tmpUsuario,_tmpClaveHash,_tmpRol,_tmpZonaId,_tmpActivo,_tmpRecuperacionHash,_tmpPendiente,_tmpVerTodasZonas,_tmpUuid);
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

  // Counts SUPER_ADMIN rows whose activo flag is non-zero. A deactivated super admin is not
  // counted, and the pendiente flag is not checked.
  @Override
  public Object contarSuperAdmins(final Continuation<? super Integer> $completion) {
    final String _sql = "SELECT COUNT(*) FROM usuarios WHERE rol = 'SUPER_ADMIN' AND activo";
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

  // Looks up a single user by primary key in any state, including inactive or pending. It resolves
  // to null when the id does not exist.
  @Override
  public Object porId(final long id, final Continuation<? super Usuario> $completion) {
    final String _sql = "SELECT * FROM usuarios WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Usuario>() {
      @Override
      @Nullable
      public Usuario call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfNombre = CursorUtil.getColumnIndexOrThrow(_cursor, "nombre");
          final int _cursorIndexOfUsuario = CursorUtil.getColumnIndexOrThrow(_cursor, "usuario");
          final int _cursorIndexOfClaveHash = CursorUtil.getColumnIndexOrThrow(_cursor, "claveHash");
          final int _cursorIndexOfRol = CursorUtil.getColumnIndexOrThrow(_cursor, "rol");
          final int _cursorIndexOfZonaId = CursorUtil.getColumnIndexOrThrow(_cursor, "zonaId");
          final int _cursorIndexOfActivo = CursorUtil.getColumnIndexOrThrow(_cursor, "activo");
          final int _cursorIndexOfRecuperacionHash = CursorUtil.getColumnIndexOrThrow(_cursor, "recuperacionHash");
          final int _cursorIndexOfPendiente = CursorUtil.getColumnIndexOrThrow(_cursor, "pendiente");
          final int _cursorIndexOfVerTodasZonas = CursorUtil.getColumnIndexOrThrow(_cursor, "verTodasZonas");
          final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
          final Usuario _result;
          if (_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpNombre;
            if (_cursor.isNull(_cursorIndexOfNombre)) {
              _tmpNombre = null;
            } else {
              _tmpNombre = _cursor.getString(_cursorIndexOfNombre);
            }
            final String _tmpUsuario;
            if (_cursor.isNull(_cursorIndexOfUsuario)) {
              _tmpUsuario = null;
            } else {
              _tmpUsuario = _cursor.getString(_cursorIndexOfUsuario);
            }
            final String _tmpClaveHash;
            if (_cursor.isNull(_cursorIndexOfClaveHash)) {
              _tmpClaveHash = null;
            } else {
              _tmpClaveHash = _cursor.getString(_cursorIndexOfClaveHash);
            }
            final String _tmpRol;
            if (_cursor.isNull(_cursorIndexOfRol)) {
              _tmpRol = null;
            } else {
              _tmpRol = _cursor.getString(_cursorIndexOfRol);
            }
            final Long _tmpZonaId;
            if (_cursor.isNull(_cursorIndexOfZonaId)) {
              _tmpZonaId = null;
            } else {
              _tmpZonaId = _cursor.getLong(_cursorIndexOfZonaId);
            }
            final boolean _tmpActivo;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfActivo);
            _tmpActivo = _tmp != 0;
            final String _tmpRecuperacionHash;
            if (_cursor.isNull(_cursorIndexOfRecuperacionHash)) {
              _tmpRecuperacionHash = null;
            } else {
              _tmpRecuperacionHash = _cursor.getString(_cursorIndexOfRecuperacionHash);
            }
            final boolean _tmpPendiente;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfPendiente);
            _tmpPendiente = _tmp_1 != 0;
            final boolean _tmpVerTodasZonas;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfVerTodasZonas);
            _tmpVerTodasZonas = _tmp_2 != 0;
            final String _tmpUuid;
            if (_cursor.isNull(_cursorIndexOfUuid)) {
              _tmpUuid = null;
            } else {
              _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
            }
            _result = new Usuario(_tmpId,_tmpNombre,_tmpUsuario,_tmpClaveHash,_tmpRol,_tmpZonaId,_tmpActivo,_tmpRecuperacionHash,_tmpPendiente,_tmpVerTodasZonas,_tmpUuid);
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

  // Returns a count, not a boolean. It counts rows whose login matches case-insensitively,
  // whatever their activo or pendiente state. Stored "Pedro" and "pedro" with argument "PEDRO"
  // give 2; a null argument gives 0.
  @Override
  public Object existe(final String usuario, final Continuation<? super Integer> $completion) {
    final String _sql = "SELECT COUNT(*) FROM usuarios WHERE usuario = ? COLLATE NOCASE";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (usuario == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, usuario);
    }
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

  // Emits the number of users with pendiente set and emits again after any write to usuarios.
  // Approving or rejecting a pending user therefore produces a new value.
  @Override
  public Flow<Integer> pendientes() {
    final String _sql = "SELECT COUNT(*) FROM usuarios WHERE pendiente";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return CoroutinesRoom.createFlow(__db, false, new String[] {"usuarios"}, new Callable<Integer>() {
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

      // Releasing here rather than in call keeps the shared statement valid for later emissions.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Counts active, approved ADMIN rows, leaving out the row whose id is sinContar. With approved
  // admins 1 and 4 and sinContar 4, the result is 1. An id that matches no admin leaves the count
  // unchanged.
  @Override
  public Object contarAdminsActivos(final long sinContar,
      final Continuation<? super Integer> $completion) {
    // NOT pendiente and activo are tested as integers, so 0 means false and any other value means
    // true. SUPER_ADMIN rows are not counted because the role must equal 'ADMIN' exactly.
    final String _sql = "SELECT COUNT(*) FROM usuarios WHERE rol = 'ADMIN' AND activo AND NOT pendiente AND id <> ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, sinContar);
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

  // Finds a user by exact, case-sensitive uuid, whatever its activo or pendiente state. It
  // resolves to null when nothing matches or uuid is null.
  @Override
  public Object porUuid(final String uuid, final Continuation<? super Usuario> $completion) {
    final String _sql = "SELECT * FROM usuarios WHERE uuid = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (uuid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, uuid);
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Usuario>() {
      @Override
      @Nullable
      public Usuario call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfNombre = CursorUtil.getColumnIndexOrThrow(_cursor, "nombre");
          final int _cursorIndexOfUsuario = CursorUtil.getColumnIndexOrThrow(_cursor, "usuario");
          final int _cursorIndexOfClaveHash = CursorUtil.getColumnIndexOrThrow(_cursor, "claveHash");
          final int _cursorIndexOfRol = CursorUtil.getColumnIndexOrThrow(_cursor, "rol");
          final int _cursorIndexOfZonaId = CursorUtil.getColumnIndexOrThrow(_cursor, "zonaId");
          final int _cursorIndexOfActivo = CursorUtil.getColumnIndexOrThrow(_cursor, "activo");
          final int _cursorIndexOfRecuperacionHash = CursorUtil.getColumnIndexOrThrow(_cursor, "recuperacionHash");
          final int _cursorIndexOfPendiente = CursorUtil.getColumnIndexOrThrow(_cursor, "pendiente");
          final int _cursorIndexOfVerTodasZonas = CursorUtil.getColumnIndexOrThrow(_cursor, "verTodasZonas");
          final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
          final Usuario _result;
          if (_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpNombre;
            if (_cursor.isNull(_cursorIndexOfNombre)) {
              _tmpNombre = null;
            } else {
              _tmpNombre = _cursor.getString(_cursorIndexOfNombre);
            }
            final String _tmpUsuario;
            if (_cursor.isNull(_cursorIndexOfUsuario)) {
              _tmpUsuario = null;
            } else {
              _tmpUsuario = _cursor.getString(_cursorIndexOfUsuario);
            }
            final String _tmpClaveHash;
            if (_cursor.isNull(_cursorIndexOfClaveHash)) {
              _tmpClaveHash = null;
            } else {
              _tmpClaveHash = _cursor.getString(_cursorIndexOfClaveHash);
            }
            final String _tmpRol;
            if (_cursor.isNull(_cursorIndexOfRol)) {
              _tmpRol = null;
            } else {
              _tmpRol = _cursor.getString(_cursorIndexOfRol);
            }
            final Long _tmpZonaId;
            if (_cursor.isNull(_cursorIndexOfZonaId)) {
              _tmpZonaId = null;
            } else {
              _tmpZonaId = _cursor.getLong(_cursorIndexOfZonaId);
            }
            final boolean _tmpActivo;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfActivo);
            _tmpActivo = _tmp != 0;
            final String _tmpRecuperacionHash;
            if (_cursor.isNull(_cursorIndexOfRecuperacionHash)) {
              _tmpRecuperacionHash = null;
            } else {
              _tmpRecuperacionHash = _cursor.getString(_cursorIndexOfRecuperacionHash);
            }
            final boolean _tmpPendiente;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfPendiente);
            _tmpPendiente = _tmp_1 != 0;
            final boolean _tmpVerTodasZonas;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfVerTodasZonas);
            _tmpVerTodasZonas = _tmp_2 != 0;
            final String _tmpUuid;
            if (_cursor.isNull(_cursorIndexOfUuid)) {
              _tmpUuid = null;
            } else {
              _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
            }
            _result = new Usuario(_tmpId,_tmpNombre,_tmpUsuario,_tmpClaveHash,_tmpRol,_tmpZonaId,_tmpActivo,_tmpRecuperacionHash,_tmpPendiente,_tmpVerTodasZonas,_tmpUuid);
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

  // Login lookup that matches usuario case-insensitively and requires activo to be non-zero. It
  // does not filter on pendiente or role, so a pending active user can be returned. A null
  // argument matches nothing.
  @Override
  public Object buscarPorUsuario(final String usuario,
      final Continuation<? super Usuario> $completion) {
    final String _sql = "SELECT * FROM usuarios WHERE usuario = ? COLLATE NOCASE AND activo LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (usuario == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, usuario);
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Usuario>() {
      @Override
      @Nullable
      public Usuario call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfNombre = CursorUtil.getColumnIndexOrThrow(_cursor, "nombre");
          final int _cursorIndexOfUsuario = CursorUtil.getColumnIndexOrThrow(_cursor, "usuario");
          final int _cursorIndexOfClaveHash = CursorUtil.getColumnIndexOrThrow(_cursor, "claveHash");
          final int _cursorIndexOfRol = CursorUtil.getColumnIndexOrThrow(_cursor, "rol");
          final int _cursorIndexOfZonaId = CursorUtil.getColumnIndexOrThrow(_cursor, "zonaId");
          final int _cursorIndexOfActivo = CursorUtil.getColumnIndexOrThrow(_cursor, "activo");
          final int _cursorIndexOfRecuperacionHash = CursorUtil.getColumnIndexOrThrow(_cursor, "recuperacionHash");
          final int _cursorIndexOfPendiente = CursorUtil.getColumnIndexOrThrow(_cursor, "pendiente");
          final int _cursorIndexOfVerTodasZonas = CursorUtil.getColumnIndexOrThrow(_cursor, "verTodasZonas");
          final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
          final Usuario _result;
          if (_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpNombre;
            if (_cursor.isNull(_cursorIndexOfNombre)) {
              _tmpNombre = null;
            } else {
              _tmpNombre = _cursor.getString(_cursorIndexOfNombre);
            }
            final String _tmpUsuario;
            if (_cursor.isNull(_cursorIndexOfUsuario)) {
              _tmpUsuario = null;
            } else {
              _tmpUsuario = _cursor.getString(_cursorIndexOfUsuario);
            }
            final String _tmpClaveHash;
            if (_cursor.isNull(_cursorIndexOfClaveHash)) {
              _tmpClaveHash = null;
            } else {
              _tmpClaveHash = _cursor.getString(_cursorIndexOfClaveHash);
            }
            final String _tmpRol;
            if (_cursor.isNull(_cursorIndexOfRol)) {
              _tmpRol = null;
            } else {
              _tmpRol = _cursor.getString(_cursorIndexOfRol);
            }
            final Long _tmpZonaId;
            if (_cursor.isNull(_cursorIndexOfZonaId)) {
              _tmpZonaId = null;
            } else {
              _tmpZonaId = _cursor.getLong(_cursorIndexOfZonaId);
            }
            final boolean _tmpActivo;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfActivo);
            _tmpActivo = _tmp != 0;
            final String _tmpRecuperacionHash;
            if (_cursor.isNull(_cursorIndexOfRecuperacionHash)) {
              _tmpRecuperacionHash = null;
            } else {
              _tmpRecuperacionHash = _cursor.getString(_cursorIndexOfRecuperacionHash);
            }
            final boolean _tmpPendiente;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfPendiente);
            _tmpPendiente = _tmp_1 != 0;
            final boolean _tmpVerTodasZonas;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfVerTodasZonas);
            _tmpVerTodasZonas = _tmp_2 != 0;
            final String _tmpUuid;
            if (_cursor.isNull(_cursorIndexOfUuid)) {
              _tmpUuid = null;
            } else {
              _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
            }
            _result = new Usuario(_tmpId,_tmpNombre,_tmpUsuario,_tmpClaveHash,_tmpRol,_tmpZonaId,_tmpActivo,_tmpRecuperacionHash,_tmpPendiente,_tmpVerTodasZonas,_tmpUuid);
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

  // The argument named usuario is compared with the nombre column, case-insensitively, among
  // active rows only. It resolves to null when nothing matches. With duplicate names, LIMIT 1
  // returns whichever row SQLite reads first.
  @Override
  public Object porNombre(final String usuario, final Continuation<? super Usuario> $completion) {
    final String _sql = "SELECT * FROM usuarios WHERE nombre = ? COLLATE NOCASE AND activo LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (usuario == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, usuario);
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Usuario>() {
      @Override
      @Nullable
      public Usuario call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfNombre = CursorUtil.getColumnIndexOrThrow(_cursor, "nombre");
          final int _cursorIndexOfUsuario = CursorUtil.getColumnIndexOrThrow(_cursor, "usuario");
          final int _cursorIndexOfClaveHash = CursorUtil.getColumnIndexOrThrow(_cursor, "claveHash");
          final int _cursorIndexOfRol = CursorUtil.getColumnIndexOrThrow(_cursor, "rol");
          final int _cursorIndexOfZonaId = CursorUtil.getColumnIndexOrThrow(_cursor, "zonaId");
          final int _cursorIndexOfActivo = CursorUtil.getColumnIndexOrThrow(_cursor, "activo");
          final int _cursorIndexOfRecuperacionHash = CursorUtil.getColumnIndexOrThrow(_cursor, "recuperacionHash");
          final int _cursorIndexOfPendiente = CursorUtil.getColumnIndexOrThrow(_cursor, "pendiente");
          final int _cursorIndexOfVerTodasZonas = CursorUtil.getColumnIndexOrThrow(_cursor, "verTodasZonas");
          final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
          final Usuario _result;
          if (_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpNombre;
            if (_cursor.isNull(_cursorIndexOfNombre)) {
              _tmpNombre = null;
            } else {
              _tmpNombre = _cursor.getString(_cursorIndexOfNombre);
            }
            final String _tmpUsuario;
            if (_cursor.isNull(_cursorIndexOfUsuario)) {
              _tmpUsuario = null;
            } else {
              _tmpUsuario = _cursor.getString(_cursorIndexOfUsuario);
            }
            final String _tmpClaveHash;
            if (_cursor.isNull(_cursorIndexOfClaveHash)) {
              _tmpClaveHash = null;
            } else {
              _tmpClaveHash = _cursor.getString(_cursorIndexOfClaveHash);
            }
            final String _tmpRol;
            if (_cursor.isNull(_cursorIndexOfRol)) {
              _tmpRol = null;
            } else {
              _tmpRol = _cursor.getString(_cursorIndexOfRol);
            }
            final Long _tmpZonaId;
            if (_cursor.isNull(_cursorIndexOfZonaId)) {
              _tmpZonaId = null;
            } else {
              _tmpZonaId = _cursor.getLong(_cursorIndexOfZonaId);
            }
            final boolean _tmpActivo;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfActivo);
            _tmpActivo = _tmp != 0;
            final String _tmpRecuperacionHash;
            if (_cursor.isNull(_cursorIndexOfRecuperacionHash)) {
              _tmpRecuperacionHash = null;
            } else {
              _tmpRecuperacionHash = _cursor.getString(_cursorIndexOfRecuperacionHash);
            }
            final boolean _tmpPendiente;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfPendiente);
            _tmpPendiente = _tmp_1 != 0;
            final boolean _tmpVerTodasZonas;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfVerTodasZonas);
            _tmpVerTodasZonas = _tmp_2 != 0;
            final String _tmpUuid;
            if (_cursor.isNull(_cursorIndexOfUuid)) {
              _tmpUuid = null;
            } else {
              _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
            }
            _result = new Usuario(_tmpId,_tmpNombre,_tmpUsuario,_tmpClaveHash,_tmpRol,_tmpZonaId,_tmpActivo,_tmpRecuperacionHash,_tmpPendiente,_tmpVerTodasZonas,_tmpUuid);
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

  // Resolves to the smallest id among active, approved ADMIN rows, or null when there is none.
  // With approved admins 3 and 9, it resolves to 3.
  @Override
  public Object primerAdminId(final Continuation<? super Long> $completion) {
    // ORDER BY id makes the choice deterministic, unlike the LIMIT 1 lookups above that have no
    // ordering.
    final String _sql = "SELECT id FROM usuarios WHERE rol = 'ADMIN' AND activo AND NOT pendiente ORDER BY id LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Long>() {
      @Override
      @Nullable
      public Long call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Long _result;
          // An empty result and a NULL id both give null. That is why the callable is marked
          // Nullable, while the COUNT methods are not.
          if (_cursor.moveToFirst()) {
            if (_cursor.isNull(0)) {
              _result = null;
            } else {
              _result = _cursor.getLong(0);
            }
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

  // Returns an empty list because every column maps straight to a long, int or text value handled
  // inline by the binders and readers above.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
