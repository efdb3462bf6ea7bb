/*
 * Declares the SQLite schema for zones, groups, users, people, loans, instalments, payments,
 * settings, device keys, cash closings, audit entries, a sync queue, capital pools and capital
 * movements, and serves the data-access objects that work on it. createOpenHelper builds a
 * RoomOpenHelper delegate. That delegate creates the tables on first run and drops them on a
 * destructive migration. On every open it turns on foreign keys and starts invalidation tracking,
 * and after creation or migration it checks the live schema against the expected one. The DAO
 * getters lazily build one implementation per DAO type, and each one is bound to this database
 * instance. clearAllTables deletes every row in one transaction and then compacts the file.
 */
package com.dalsavel.prestamo.data;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Concrete database class. The open-helper delegate defined inside createOpenHelper and the
 * validation code repeat the same table names, column types, defaults, indices and foreign keys. A
 * change to one table must be made in createAllTables, dropAllTables, onValidateSchema,
 * createInvalidationTracker and clearAllTables together, or validation fails on the next open.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class BaseDatos_Impl extends BaseDatos {
  // Cached DAO instance, null until personaDao() first runs. Being volatile lets the
  // unsynchronized fast-path read in the getter see a fully built object once another thread has
  // published it under the lock. Each other DAO field below follows the same rule with its own
  // getter.
  private volatile PersonaDao _personaDao;

  private volatile PrestamoDao _prestamoDao;

  private volatile PagoDao _pagoDao;

  private volatile ZonaDao _zonaDao;

  private volatile UsuarioDao _usuarioDao;

  private volatile ConfiguracionDao _configuracionDao;

  private volatile ReportesDao _reportesDao;

  private volatile LlaveDao _llaveDao;

  private volatile CierreDao _cierreDao;

  private volatile ComparativoDao _comparativoDao;

  private volatile AuditoriaDao _auditoriaDao;

  private volatile ColaSyncDao _colaSyncDao;

  private volatile CapitalDao _capitalDao;

  // Builds the SQLite open helper from the configuration supplied by the builder. The callback
  // wraps the delegate below, and the helper itself comes from the configured factory, so this
  // method decides schema and lifecycle behaviour but not the SQLite implementation used.
  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    // The 15 passed here is the schema version; opening a file stored at a lower version makes
    // RoomOpenHelper run the registered migrations or, if destructive fallback is allowed,
    // dropAllTables then createAllTables. The two strings after the delegate are the identity
    // hashes the helper compares with room_master_table.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(15) {
      @Override
      public void createAllTables(final SupportSQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS `zonas` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `nombre` TEXT NOT NULL, `activa` INTEGER NOT NULL, `uuid` TEXT NOT NULL DEFAULT '')");
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_zonas_uuid` ON `zonas` (`uuid`)");
        // Deleting a zone cascades to its groups through zonaId. That only happens while foreign
        // keys are on, which onOpen enforces on every connection.
        db.execSQL("CREATE TABLE IF NOT EXISTS `grupos` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `zonaId` INTEGER NOT NULL, `nombre` TEXT NOT NULL, FOREIGN KEY(`zonaId`) REFERENCES `zonas`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_grupos_zonaId` ON `grupos` (`zonaId`)");
        // zonaId here is nullable and carries no foreign key, so a user may have no zone and a
        // zone delete leaves the user row as it is. pendiente and verTodasZonas default to 0 so
        // inserts may omit them.
        db.execSQL("CREATE TABLE IF NOT EXISTS `usuarios` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `nombre` TEXT NOT NULL, `usuario` TEXT NOT NULL, `claveHash` TEXT NOT NULL, `rol` TEXT NOT NULL, `zonaId` INTEGER, `activo` INTEGER NOT NULL, `recuperacionHash` TEXT, `pendiente` INTEGER NOT NULL DEFAULT 0, `verTodasZonas` INTEGER NOT NULL DEFAULT 0, `uuid` TEXT NOT NULL DEFAULT '')");
        // Login names must be unique; inserting or updating a user to an existing usuario value
        // fails with a constraint error.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_usuarios_usuario` ON `usuarios` (`usuario`)");
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_usuarios_uuid` ON `usuarios` (`uuid`)");
        // Nine of the columns after apellidos are nullable TEXT, so only cedula, nombres,
        // apellidos, archivado and uuid must be present. archivado defaults to 0.
        db.execSQL("CREATE TABLE IF NOT EXISTS `personas` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `cedula` TEXT NOT NULL, `nombres` TEXT NOT NULL, `apellidos` TEXT NOT NULL, `fechaNacimiento` TEXT, `sexo` TEXT, `estadoCivil` TEXT, `telefono` TEXT, `direccion` TEXT, `ocupacion` TEXT, `fotoPerfil` TEXT, `fotoCedulaFrente` TEXT, `fotoCedulaReverso` TEXT, `zonaId` INTEGER, `archivado` INTEGER NOT NULL DEFAULT 0, `uuid` TEXT NOT NULL DEFAULT '')");
        // The cedula value is unique across all people, archived ones included, since the index
        // has no filter.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_personas_cedula` ON `personas` (`cedula`)");
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_personas_uuid` ON `personas` (`uuid`)");
        // Only deudorId and garanteId carry foreign keys. ON DELETE RESTRICT blocks removing a
        // person who is a debtor on any loan, while ON DELETE SET NULL clears garanteId when the
        // guarantor is removed. zonaId, grupoId and capitalId are indexed but not constrained, so
        // they can point at rows that no longer exist.
        db.execSQL("CREATE TABLE IF NOT EXISTS `prestamos` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `deudorId` INTEGER NOT NULL, `garanteId` INTEGER, `zonaId` INTEGER, `grupoId` INTEGER, `monto` REAL NOT NULL, `tasaInteres` REAL NOT NULL, `frecuencia` TEXT NOT NULL, `numeroCuotas` INTEGER NOT NULL, `fechaInicio` INTEGER NOT NULL, `tipoRecargo` TEXT NOT NULL, `valorRecargo` REAL NOT NULL, `diasGracia` INTEGER NOT NULL, `diaCobro` INTEGER, `estado` TEXT NOT NULL, `creadoPor` INTEGER, `uuid` TEXT NOT NULL DEFAULT '', `capitalId` INTEGER, `origen` TEXT, `nota` TEXT, `pagosAnteriores` TEXT, `tipo` TEXT, `interesFijo` REAL, `compuesto` INTEGER, FOREIGN KEY(`deudorId`) REFERENCES `personas`(`id`) ON UPDATE NO ACTION ON DELETE RESTRICT , FOREIGN KEY(`garanteId`) REFERENCES `personas`(`id`) ON UPDATE NO ACTION ON DELETE SET NULL )");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_prestamos_deudorId` ON `prestamos` (`deudorId`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_prestamos_garanteId` ON `prestamos` (`garanteId`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_prestamos_zonaId` ON `prestamos` (`zonaId`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_prestamos_grupoId` ON `prestamos` (`grupoId`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_prestamos_capitalId` ON `prestamos` (`capitalId`)");
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_prestamos_uuid` ON `prestamos` (`uuid`)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `cuotas` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `prestamoId` INTEGER NOT NULL, `numero` INTEGER NOT NULL, `fechaVencimiento` INTEGER NOT NULL, `capital` REAL NOT NULL, `interes` REAL NOT NULL, `recargo` REAL NOT NULL, `montoPagado` REAL NOT NULL, `estado` TEXT NOT NULL, `uuid` TEXT NOT NULL DEFAULT '', FOREIGN KEY(`prestamoId`) REFERENCES `prestamos`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_cuotas_prestamoId` ON `cuotas` (`prestamoId`)");
        // The index on fechaVencimiento supports lookups and ordering by due date without scanning
        // every instalment.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_cuotas_fechaVencimiento` ON `cuotas` (`fechaVencimiento`)");
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_cuotas_uuid` ON `cuotas` (`uuid`)");
        // Payments cascade only from cuotaId. prestamoId is stored and indexed but has no foreign
        // key, so it is kept consistent only through the cuotas chain. descuento defaults to 0.0
        // when an insert omits it.
        db.execSQL("CREATE TABLE IF NOT EXISTS `pagos` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `cuotaId` INTEGER NOT NULL, `prestamoId` INTEGER NOT NULL, `fecha` INTEGER NOT NULL, `monto` REAL NOT NULL, `descuento` REAL NOT NULL DEFAULT 0.0, `metodo` TEXT NOT NULL, `cobradorId` INTEGER, `numeroRecibo` TEXT NOT NULL, `uuid` TEXT NOT NULL DEFAULT '', FOREIGN KEY(`cuotaId`) REFERENCES `cuotas`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_pagos_cuotaId` ON `pagos` (`cuotaId`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_pagos_prestamoId` ON `pagos` (`prestamoId`)");
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_pagos_uuid` ON `pagos` (`uuid`)");
        // Key-value settings keyed by the TEXT column clave; writing an existing key with a plain
        // insert fails unless the DAO uses a replace or upsert strategy.
        db.execSQL("CREATE TABLE IF NOT EXISTS `configuracion` (`clave` TEXT NOT NULL, `valor` TEXT NOT NULL, PRIMARY KEY(`clave`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `llaves` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `keyId` TEXT NOT NULL, `dispositivo` TEXT NOT NULL, `clavePublicaB64` TEXT NOT NULL, `activa` INTEGER NOT NULL, `creada` INTEGER NOT NULL)");
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_llaves_keyId` ON `llaves` (`keyId`)");
        // Cash closing records per collector. There is no foreign key to usuarios, so cobradorId
        // and aprobadoPor are not checked against existing users.
        db.execSQL("CREATE TABLE IF NOT EXISTS `cierres` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `cobradorId` INTEGER NOT NULL, `inicio` INTEGER NOT NULL, `fin` INTEGER NOT NULL, `esperado` REAL NOT NULL, `contado` REAL NOT NULL, `diferencia` REAL NOT NULL, `estado` TEXT NOT NULL, `aprobadoPor` INTEGER, `creado` INTEGER NOT NULL, `uuid` TEXT NOT NULL DEFAULT '')");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_cierres_cobradorId` ON `cierres` (`cobradorId`)");
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_cierres_uuid` ON `cierres` (`uuid`)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `auditoria` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `fecha` INTEGER NOT NULL, `usuarioId` INTEGER, `usuarioNombre` TEXT NOT NULL, `accion` TEXT NOT NULL, `entidad` TEXT, `entidadId` INTEGER, `detalle` TEXT NOT NULL, `hashPrevio` TEXT NOT NULL, `hash` TEXT NOT NULL, `uuid` TEXT NOT NULL DEFAULT '')");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_auditoria_fecha` ON `auditoria` (`fecha`)");
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_auditoria_uuid` ON `auditoria` (`uuid`)");
        // Sync queue rows. Unlike the entity tables, uuid here has no default and no index, so the
        // same uuid may be queued several times, and rows must supply it explicitly.
        db.execSQL("CREATE TABLE IF NOT EXISTS `cola_sync` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `tabla` TEXT NOT NULL, `filaId` INTEGER NOT NULL, `uuid` TEXT NOT NULL, `operacion` TEXT NOT NULL, `fecha` INTEGER NOT NULL)");
        // uuid is NOT NULL without a default in this table and in movimientos_capital, so inserts
        // must always provide it; the unique index still forbids duplicates. carteraDeclarada and
        // notas may be null.
        db.execSQL("CREATE TABLE IF NOT EXISTS `capitales` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `nombre` TEXT NOT NULL, `modo` TEXT NOT NULL, `activo` INTEGER NOT NULL, `creado` INTEGER NOT NULL, `notas` TEXT, `uuid` TEXT NOT NULL, `carteraDeclarada` REAL)");
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_capitales_uuid` ON `capitales` (`uuid`)");
        // Capital movements reference capitales, prestamos, pagos and usuarios only by plain
        // indexed integers. Deleting any of those rows leaves the movement in place.
        db.execSQL("CREATE TABLE IF NOT EXISTS `movimientos_capital` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `capitalId` INTEGER NOT NULL, `fecha` INTEGER NOT NULL, `tipo` TEXT NOT NULL, `monto` REAL NOT NULL, `prestamoId` INTEGER, `pagoId` INTEGER, `usuarioId` INTEGER, `nota` TEXT, `uuid` TEXT NOT NULL)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_movimientos_capital_capitalId` ON `movimientos_capital` (`capitalId`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_movimientos_capital_fecha` ON `movimientos_capital` (`fecha`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_movimientos_capital_prestamoId` ON `movimientos_capital` (`prestamoId`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_movimientos_capital_pagoId` ON `movimientos_capital` (`pagoId`)");
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_movimientos_capital_uuid` ON `movimientos_capital` (`uuid`)");
        // Bookkeeping table that holds the schema identity hash, checked on each open.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Row 42 is replaced on every create. The hash written here must equal the first hash
        // string passed to RoomOpenHelper below, or the next open reports an identity mismatch.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '5b826c6ad121562c4bc0b0c8c9b0d36f')");
      }

      @Override
      public void dropAllTables(final SupportSQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `zonas`");
        db.execSQL("DROP TABLE IF EXISTS `grupos`");
        db.execSQL("DROP TABLE IF EXISTS `usuarios`");
        db.execSQL("DROP TABLE IF EXISTS `personas`");
        db.execSQL("DROP TABLE IF EXISTS `prestamos`");
        db.execSQL("DROP TABLE IF EXISTS `cuotas`");
        db.execSQL("DROP TABLE IF EXISTS `pagos`");
        db.execSQL("DROP TABLE IF EXISTS `configuracion`");
        db.execSQL("DROP TABLE IF EXISTS `llaves`");
        db.execSQL("DROP TABLE IF EXISTS `cierres`");
        db.execSQL("DROP TABLE IF EXISTS `auditoria`");
        db.execSQL("DROP TABLE IF EXISTS `cola_sync`");
        db.execSQL("DROP TABLE IF EXISTS `capitales`");
        db.execSQL("DROP TABLE IF EXISTS `movimientos_capital`");
        // The callback list is read into a local once. It may be null when no callbacks were added
        // to the builder, hence the check.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(final SupportSQLiteDatabase db) {
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(final SupportSQLiteDatabase db) {
        mDatabase = db;
        db.execSQL("PRAGMA foreign_keys = ON");
        // Prepares the tracking table and triggers that let observable queries learn which tables
        // changed.
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(final SupportSQLiteDatabase db) {
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public void onPostMigrate(final SupportSQLiteDatabase db) {
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(
          final SupportSQLiteDatabase db) {
        // The map capacity equals the column count (4 here). The map is keyed by column name, so
        // column order in the file does not affect the comparison.
        final HashMap<String, TableInfo.Column> _columnsZonas = new HashMap<String, TableInfo.Column>(4);
        // Arguments are name, declared type, not-null flag, primary-key position, default SQL text
        // and origin. For id: INTEGER, not null, first (and only) primary-key column, no default.
        _columnsZonas.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZonas.put("nombre", new TableInfo.Column("nombre", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZonas.put("activa", new TableInfo.Column("activa", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // The default is compared as SQL text, so "''" must match DEFAULT '' in createAllTables
        // exactly. Dropping the default from one side only makes validation fail.
        _columnsZonas.put("uuid", new TableInfo.Column("uuid", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysZonas = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesZonas = new HashSet<TableInfo.Index>(1);
        _indicesZonas.add(new TableInfo.Index("index_zonas_uuid", true, Arrays.asList("uuid"), Arrays.asList("ASC")));
        final TableInfo _infoZonas = new TableInfo("zonas", _columnsZonas, _foreignKeysZonas, _indicesZonas);
        final TableInfo _existingZonas = TableInfo.read(db, "zonas");
        if (!_infoZonas.equals(_existingZonas)) {
          // The message names the table with its entity class and shows the expected and found
          // descriptions, so a mismatch can be traced to the exact column or index.
          return new RoomOpenHelper.ValidationResult(false, "zonas(com.dalsavel.prestamo.data.Zona).\n"
                  + " Expected:\n" + _infoZonas + "\n"
                  + " Found:\n" + _existingZonas);
        }
        final HashMap<String, TableInfo.Column> _columnsGrupos = new HashMap<String, TableInfo.Column>(3);
        _columnsGrupos.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGrupos.put("zonaId", new TableInfo.Column("zonaId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGrupos.put("nombre", new TableInfo.Column("nombre", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysGrupos = new HashSet<TableInfo.ForeignKey>(1);
        // ForeignKey arguments are parent table, ON DELETE action, ON UPDATE action, child columns
        // and parent columns: deleting a zone cascades here, and updates take no action.
        _foreignKeysGrupos.add(new TableInfo.ForeignKey("zonas", "CASCADE", "NO ACTION", Arrays.asList("zonaId"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesGrupos = new HashSet<TableInfo.Index>(1);
        _indicesGrupos.add(new TableInfo.Index("index_grupos_zonaId", false, Arrays.asList("zonaId"), Arrays.asList("ASC")));
        final TableInfo _infoGrupos = new TableInfo("grupos", _columnsGrupos, _foreignKeysGrupos, _indicesGrupos);
        final TableInfo _existingGrupos = TableInfo.read(db, "grupos");
        if (!_infoGrupos.equals(_existingGrupos)) {
          return new RoomOpenHelper.ValidationResult(false, "grupos(com.dalsavel.prestamo.data.Grupo).\n"
                  + " Expected:\n" + _infoGrupos + "\n"
                  + " Found:\n" + _existingGrupos);
        }
        // Eleven columns, matching the usuarios statement; pendiente and verTodasZonas expect
        // default text "0", while zonaId and recuperacionHash are the nullable ones.
        final HashMap<String, TableInfo.Column> _columnsUsuarios = new HashMap<String, TableInfo.Column>(11);
        _columnsUsuarios.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUsuarios.put("nombre", new TableInfo.Column("nombre", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUsuarios.put("usuario", new TableInfo.Column("usuario", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUsuarios.put("claveHash", new TableInfo.Column("claveHash", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUsuarios.put("rol", new TableInfo.Column("rol", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUsuarios.put("zonaId", new TableInfo.Column("zonaId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUsuarios.put("activo", new TableInfo.Column("activo", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUsuarios.put("recuperacionHash", new TableInfo.Column("recuperacionHash", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUsuarios.put("pendiente", new TableInfo.Column("pendiente", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsUsuarios.put("verTodasZonas", new TableInfo.Column("verTodasZonas", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsUsuarios.put("uuid", new TableInfo.Column("uuid", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysUsuarios = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesUsuarios = new HashSet<TableInfo.Index>(2);
        // Both usuarios indices are unique, so a file where usuario lost its uniqueness is
        // reported as a mismatch even if all columns agree.
        _indicesUsuarios.add(new TableInfo.Index("index_usuarios_usuario", true, Arrays.asList("usuario"), Arrays.asList("ASC")));
        _indicesUsuarios.add(new TableInfo.Index("index_usuarios_uuid", true, Arrays.asList("uuid"), Arrays.asList("ASC")));
        final TableInfo _infoUsuarios = new TableInfo("usuarios", _columnsUsuarios, _foreignKeysUsuarios, _indicesUsuarios);
        final TableInfo _existingUsuarios = TableInfo.read(db, "usuarios");
        if (!_infoUsuarios.equals(_existingUsuarios)) {
          return new RoomOpenHelper.ValidationResult(false, "usuarios(com.dalsavel.prestamo.data.Usuario).\n"
                  + " Expected:\n" + _infoUsuarios + "\n"
                  + " Found:\n" + _existingUsuarios);
        }
        // Sixteen columns; only archivado and uuid have defaults, and only cedula, nombres,
        // apellidos, archivado and uuid are not null besides id.
        final HashMap<String, TableInfo.Column> _columnsPersonas = new HashMap<String, TableInfo.Column>(16);
        _columnsPersonas.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPersonas.put("cedula", new TableInfo.Column("cedula", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPersonas.put("nombres", new TableInfo.Column("nombres", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPersonas.put("apellidos", new TableInfo.Column("apellidos", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPersonas.put("fechaNacimiento", new TableInfo.Column("fechaNacimiento", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPersonas.put("sexo", new TableInfo.Column("sexo", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPersonas.put("estadoCivil", new TableInfo.Column("estadoCivil", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPersonas.put("telefono", new TableInfo.Column("telefono", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPersonas.put("direccion", new TableInfo.Column("direccion", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPersonas.put("ocupacion", new TableInfo.Column("ocupacion", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPersonas.put("fotoPerfil", new TableInfo.Column("fotoPerfil", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPersonas.put("fotoCedulaFrente", new TableInfo.Column("fotoCedulaFrente", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPersonas.put("fotoCedulaReverso", new TableInfo.Column("fotoCedulaReverso", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPersonas.put("zonaId", new TableInfo.Column("zonaId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPersonas.put("archivado", new TableInfo.Column("archivado", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsPersonas.put("uuid", new TableInfo.Column("uuid", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPersonas = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPersonas = new HashSet<TableInfo.Index>(2);
        _indicesPersonas.add(new TableInfo.Index("index_personas_cedula", true, Arrays.asList("cedula"), Arrays.asList("ASC")));
        _indicesPersonas.add(new TableInfo.Index("index_personas_uuid", true, Arrays.asList("uuid"), Arrays.asList("ASC")));
        final TableInfo _infoPersonas = new TableInfo("personas", _columnsPersonas, _foreignKeysPersonas, _indicesPersonas);
        final TableInfo _existingPersonas = TableInfo.read(db, "personas");
        if (!_infoPersonas.equals(_existingPersonas)) {
          return new RoomOpenHelper.ValidationResult(false, "personas(com.dalsavel.prestamo.data.Persona).\n"
                  + " Expected:\n" + _infoPersonas + "\n"
                  + " Found:\n" + _existingPersonas);
        }
        // Twenty-four columns, the largest table. capitalId, origen, nota, pagosAnteriores, tipo,
        // interesFijo and compuesto are all nullable, so rows that leave them unset still validate
        // and load.
        final HashMap<String, TableInfo.Column> _columnsPrestamos = new HashMap<String, TableInfo.Column>(24);
        _columnsPrestamos.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrestamos.put("deudorId", new TableInfo.Column("deudorId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrestamos.put("garanteId", new TableInfo.Column("garanteId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrestamos.put("zonaId", new TableInfo.Column("zonaId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrestamos.put("grupoId", new TableInfo.Column("grupoId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrestamos.put("monto", new TableInfo.Column("monto", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrestamos.put("tasaInteres", new TableInfo.Column("tasaInteres", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrestamos.put("frecuencia", new TableInfo.Column("frecuencia", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrestamos.put("numeroCuotas", new TableInfo.Column("numeroCuotas", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrestamos.put("fechaInicio", new TableInfo.Column("fechaInicio", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrestamos.put("tipoRecargo", new TableInfo.Column("tipoRecargo", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrestamos.put("valorRecargo", new TableInfo.Column("valorRecargo", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrestamos.put("diasGracia", new TableInfo.Column("diasGracia", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrestamos.put("diaCobro", new TableInfo.Column("diaCobro", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrestamos.put("estado", new TableInfo.Column("estado", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrestamos.put("creadoPor", new TableInfo.Column("creadoPor", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrestamos.put("uuid", new TableInfo.Column("uuid", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY));
        _columnsPrestamos.put("capitalId", new TableInfo.Column("capitalId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrestamos.put("origen", new TableInfo.Column("origen", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrestamos.put("nota", new TableInfo.Column("nota", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrestamos.put("pagosAnteriores", new TableInfo.Column("pagosAnteriores", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrestamos.put("tipo", new TableInfo.Column("tipo", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrestamos.put("interesFijo", new TableInfo.Column("interesFijo", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrestamos.put("compuesto", new TableInfo.Column("compuesto", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPrestamos = new HashSet<TableInfo.ForeignKey>(2);
        _foreignKeysPrestamos.add(new TableInfo.ForeignKey("personas", "RESTRICT", "NO ACTION", Arrays.asList("deudorId"), Arrays.asList("id")));
        _foreignKeysPrestamos.add(new TableInfo.ForeignKey("personas", "SET NULL", "NO ACTION", Arrays.asList("garanteId"), Arrays.asList("id")));
        // Six indices: five non-unique lookups on the id columns and one unique index on uuid.
        final HashSet<TableInfo.Index> _indicesPrestamos = new HashSet<TableInfo.Index>(6);
        _indicesPrestamos.add(new TableInfo.Index("index_prestamos_deudorId", false, Arrays.asList("deudorId"), Arrays.asList("ASC")));
        _indicesPrestamos.add(new TableInfo.Index("index_prestamos_garanteId", false, Arrays.asList("garanteId"), Arrays.asList("ASC")));
        _indicesPrestamos.add(new TableInfo.Index("index_prestamos_zonaId", false, Arrays.asList("zonaId"), Arrays.asList("ASC")));
        _indicesPrestamos.add(new TableInfo.Index("index_prestamos_grupoId", false, Arrays.asList("grupoId"), Arrays.asList("ASC")));
        _indicesPrestamos.add(new TableInfo.Index("index_prestamos_capitalId", false, Arrays.asList("capitalId"), Arrays.asList("ASC")));
        _indicesPrestamos.add(new TableInfo.Index("index_prestamos_uuid", true, Arrays.asList("uuid"), Arrays.asList("ASC")));
        final TableInfo _infoPrestamos = new TableInfo("prestamos", _columnsPrestamos, _foreignKeysPrestamos, _indicesPrestamos);
        final TableInfo _existingPrestamos = TableInfo.read(db, "prestamos");
        if (!_infoPrestamos.equals(_existingPrestamos)) {
          return new RoomOpenHelper.ValidationResult(false, "prestamos(com.dalsavel.prestamo.data.Prestamo).\n"
                  + " Expected:\n" + _infoPrestamos + "\n"
                  + " Found:\n" + _existingPrestamos);
        }
        final HashMap<String, TableInfo.Column> _columnsCuotas = new HashMap<String, TableInfo.Column>(10);
        _columnsCuotas.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCuotas.put("prestamoId", new TableInfo.Column("prestamoId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCuotas.put("numero", new TableInfo.Column("numero", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCuotas.put("fechaVencimiento", new TableInfo.Column("fechaVencimiento", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCuotas.put("capital", new TableInfo.Column("capital", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCuotas.put("interes", new TableInfo.Column("interes", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCuotas.put("recargo", new TableInfo.Column("recargo", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCuotas.put("montoPagado", new TableInfo.Column("montoPagado", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCuotas.put("estado", new TableInfo.Column("estado", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCuotas.put("uuid", new TableInfo.Column("uuid", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCuotas = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysCuotas.add(new TableInfo.ForeignKey("prestamos", "CASCADE", "NO ACTION", Arrays.asList("prestamoId"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesCuotas = new HashSet<TableInfo.Index>(3);
        _indicesCuotas.add(new TableInfo.Index("index_cuotas_prestamoId", false, Arrays.asList("prestamoId"), Arrays.asList("ASC")));
        _indicesCuotas.add(new TableInfo.Index("index_cuotas_fechaVencimiento", false, Arrays.asList("fechaVencimiento"), Arrays.asList("ASC")));
        _indicesCuotas.add(new TableInfo.Index("index_cuotas_uuid", true, Arrays.asList("uuid"), Arrays.asList("ASC")));
        final TableInfo _infoCuotas = new TableInfo("cuotas", _columnsCuotas, _foreignKeysCuotas, _indicesCuotas);
        final TableInfo _existingCuotas = TableInfo.read(db, "cuotas");
        if (!_infoCuotas.equals(_existingCuotas)) {
          return new RoomOpenHelper.ValidationResult(false, "cuotas(com.dalsavel.prestamo.data.Cuota).\n"
                  + " Expected:\n" + _infoCuotas + "\n"
                  + " Found:\n" + _existingCuotas);
        }
        final HashMap<String, TableInfo.Column> _columnsPagos = new HashMap<String, TableInfo.Column>(10);
        _columnsPagos.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPagos.put("cuotaId", new TableInfo.Column("cuotaId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPagos.put("prestamoId", new TableInfo.Column("prestamoId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPagos.put("fecha", new TableInfo.Column("fecha", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPagos.put("monto", new TableInfo.Column("monto", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPagos.put("descuento", new TableInfo.Column("descuento", "REAL", true, 0, "0.0", TableInfo.CREATED_FROM_ENTITY));
        _columnsPagos.put("metodo", new TableInfo.Column("metodo", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPagos.put("cobradorId", new TableInfo.Column("cobradorId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPagos.put("numeroRecibo", new TableInfo.Column("numeroRecibo", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPagos.put("uuid", new TableInfo.Column("uuid", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPagos = new HashSet<TableInfo.ForeignKey>(1);
        // The only foreign key expected on pagos is the cascade from cuotas; prestamoId is indexed
        // but deliberately absent from this set.
        _foreignKeysPagos.add(new TableInfo.ForeignKey("cuotas", "CASCADE", "NO ACTION", Arrays.asList("cuotaId"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesPagos = new HashSet<TableInfo.Index>(3);
        _indicesPagos.add(new TableInfo.Index("index_pagos_cuotaId", false, Arrays.asList("cuotaId"), Arrays.asList("ASC")));
        _indicesPagos.add(new TableInfo.Index("index_pagos_prestamoId", false, Arrays.asList("prestamoId"), Arrays.asList("ASC")));
        _indicesPagos.add(new TableInfo.Index("index_pagos_uuid", true, Arrays.asList("uuid"), Arrays.asList("ASC")));
        final TableInfo _infoPagos = new TableInfo("pagos", _columnsPagos, _foreignKeysPagos, _indicesPagos);
        final TableInfo _existingPagos = TableInfo.read(db, "pagos");
        if (!_infoPagos.equals(_existingPagos)) {
          return new RoomOpenHelper.ValidationResult(false, "pagos(com.dalsavel.prestamo.data.Pago).\n"
                  + " Expected:\n" + _infoPagos + "\n"
                  + " Found:\n" + _existingPagos);
        }
        final HashMap<String, TableInfo.Column> _columnsConfiguracion = new HashMap<String, TableInfo.Column>(2);
        // clave is primary-key position 1 and TEXT, so this table has no integer row id column of
        // its own.
        _columnsConfiguracion.put("clave", new TableInfo.Column("clave", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsConfiguracion.put("valor", new TableInfo.Column("valor", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysConfiguracion = new HashSet<TableInfo.ForeignKey>(0);
        // No indices are expected; the primary key's automatic index is not listed among them.
        final HashSet<TableInfo.Index> _indicesConfiguracion = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoConfiguracion = new TableInfo("configuracion", _columnsConfiguracion, _foreignKeysConfiguracion, _indicesConfiguracion);
        final TableInfo _existingConfiguracion = TableInfo.read(db, "configuracion");
        if (!_infoConfiguracion.equals(_existingConfiguracion)) {
          return new RoomOpenHelper.ValidationResult(false, "configuracion(com.dalsavel.prestamo.data.Configuracion).\n"
                  + " Expected:\n" + _infoConfiguracion + "\n"
                  + " Found:\n" + _existingConfiguracion);
        }
        final HashMap<String, TableInfo.Column> _columnsLlaves = new HashMap<String, TableInfo.Column>(6);
        _columnsLlaves.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLlaves.put("keyId", new TableInfo.Column("keyId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLlaves.put("dispositivo", new TableInfo.Column("dispositivo", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLlaves.put("clavePublicaB64", new TableInfo.Column("clavePublicaB64", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLlaves.put("activa", new TableInfo.Column("activa", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLlaves.put("creada", new TableInfo.Column("creada", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysLlaves = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesLlaves = new HashSet<TableInfo.Index>(1);
        _indicesLlaves.add(new TableInfo.Index("index_llaves_keyId", true, Arrays.asList("keyId"), Arrays.asList("ASC")));
        final TableInfo _infoLlaves = new TableInfo("llaves", _columnsLlaves, _foreignKeysLlaves, _indicesLlaves);
        final TableInfo _existingLlaves = TableInfo.read(db, "llaves");
        if (!_infoLlaves.equals(_existingLlaves)) {
          return new RoomOpenHelper.ValidationResult(false, "llaves(com.dalsavel.prestamo.data.LlaveDispositivo).\n"
                  + " Expected:\n" + _infoLlaves + "\n"
                  + " Found:\n" + _existingLlaves);
        }
        final HashMap<String, TableInfo.Column> _columnsCierres = new HashMap<String, TableInfo.Column>(11);
        _columnsCierres.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCierres.put("cobradorId", new TableInfo.Column("cobradorId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCierres.put("inicio", new TableInfo.Column("inicio", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCierres.put("fin", new TableInfo.Column("fin", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCierres.put("esperado", new TableInfo.Column("esperado", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCierres.put("contado", new TableInfo.Column("contado", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCierres.put("diferencia", new TableInfo.Column("diferencia", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCierres.put("estado", new TableInfo.Column("estado", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCierres.put("aprobadoPor", new TableInfo.Column("aprobadoPor", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCierres.put("creado", new TableInfo.Column("creado", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCierres.put("uuid", new TableInfo.Column("uuid", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCierres = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCierres = new HashSet<TableInfo.Index>(2);
        _indicesCierres.add(new TableInfo.Index("index_cierres_cobradorId", false, Arrays.asList("cobradorId"), Arrays.asList("ASC")));
        _indicesCierres.add(new TableInfo.Index("index_cierres_uuid", true, Arrays.asList("uuid"), Arrays.asList("ASC")));
        final TableInfo _infoCierres = new TableInfo("cierres", _columnsCierres, _foreignKeysCierres, _indicesCierres);
        final TableInfo _existingCierres = TableInfo.read(db, "cierres");
        if (!_infoCierres.equals(_existingCierres)) {
          return new RoomOpenHelper.ValidationResult(false, "cierres(com.dalsavel.prestamo.data.CierreCaja).\n"
                  + " Expected:\n" + _infoCierres + "\n"
                  + " Found:\n" + _existingCierres);
        }
        // Eleven columns; usuarioId, entidad and entidadId are nullable, while the two hash
        // columns are required.
        final HashMap<String, TableInfo.Column> _columnsAuditoria = new HashMap<String, TableInfo.Column>(11);
        _columnsAuditoria.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAuditoria.put("fecha", new TableInfo.Column("fecha", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAuditoria.put("usuarioId", new TableInfo.Column("usuarioId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAuditoria.put("usuarioNombre", new TableInfo.Column("usuarioNombre", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAuditoria.put("accion", new TableInfo.Column("accion", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAuditoria.put("entidad", new TableInfo.Column("entidad", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAuditoria.put("entidadId", new TableInfo.Column("entidadId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAuditoria.put("detalle", new TableInfo.Column("detalle", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAuditoria.put("hashPrevio", new TableInfo.Column("hashPrevio", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAuditoria.put("hash", new TableInfo.Column("hash", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAuditoria.put("uuid", new TableInfo.Column("uuid", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAuditoria = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAuditoria = new HashSet<TableInfo.Index>(2);
        _indicesAuditoria.add(new TableInfo.Index("index_auditoria_fecha", false, Arrays.asList("fecha"), Arrays.asList("ASC")));
        _indicesAuditoria.add(new TableInfo.Index("index_auditoria_uuid", true, Arrays.asList("uuid"), Arrays.asList("ASC")));
        final TableInfo _infoAuditoria = new TableInfo("auditoria", _columnsAuditoria, _foreignKeysAuditoria, _indicesAuditoria);
        final TableInfo _existingAuditoria = TableInfo.read(db, "auditoria");
        if (!_infoAuditoria.equals(_existingAuditoria)) {
          return new RoomOpenHelper.ValidationResult(false, "auditoria(com.dalsavel.prestamo.data.Auditoria).\n"
                  + " Expected:\n" + _infoAuditoria + "\n"
                  + " Found:\n" + _existingAuditoria);
        }
        final HashMap<String, TableInfo.Column> _columnsColaSync = new HashMap<String, TableInfo.Column>(6);
        _columnsColaSync.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsColaSync.put("tabla", new TableInfo.Column("tabla", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsColaSync.put("filaId", new TableInfo.Column("filaId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Sync queue uuid has a null default here, matching its lack of a DEFAULT clause, unlike
        // most entity tables.
        _columnsColaSync.put("uuid", new TableInfo.Column("uuid", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsColaSync.put("operacion", new TableInfo.Column("operacion", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsColaSync.put("fecha", new TableInfo.Column("fecha", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysColaSync = new HashSet<TableInfo.ForeignKey>(0);
        // No indices at all are expected for cola_sync, so adding one in SQL without adding it
        // here breaks validation.
        final HashSet<TableInfo.Index> _indicesColaSync = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoColaSync = new TableInfo("cola_sync", _columnsColaSync, _foreignKeysColaSync, _indicesColaSync);
        final TableInfo _existingColaSync = TableInfo.read(db, "cola_sync");
        if (!_infoColaSync.equals(_existingColaSync)) {
          return new RoomOpenHelper.ValidationResult(false, "cola_sync(com.dalsavel.prestamo.data.CambioPendiente).\n"
                  + " Expected:\n" + _infoColaSync + "\n"
                  + " Found:\n" + _existingColaSync);
        }
        final HashMap<String, TableInfo.Column> _columnsCapitales = new HashMap<String, TableInfo.Column>(8);
        _columnsCapitales.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCapitales.put("nombre", new TableInfo.Column("nombre", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCapitales.put("modo", new TableInfo.Column("modo", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCapitales.put("activo", new TableInfo.Column("activo", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCapitales.put("creado", new TableInfo.Column("creado", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCapitales.put("notas", new TableInfo.Column("notas", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Expected default is null, which matches the absence of DEFAULT on capitales.uuid in
        // createAllTables.
        _columnsCapitales.put("uuid", new TableInfo.Column("uuid", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCapitales.put("carteraDeclarada", new TableInfo.Column("carteraDeclarada", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCapitales = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCapitales = new HashSet<TableInfo.Index>(1);
        _indicesCapitales.add(new TableInfo.Index("index_capitales_uuid", true, Arrays.asList("uuid"), Arrays.asList("ASC")));
        final TableInfo _infoCapitales = new TableInfo("capitales", _columnsCapitales, _foreignKeysCapitales, _indicesCapitales);
        final TableInfo _existingCapitales = TableInfo.read(db, "capitales");
        if (!_infoCapitales.equals(_existingCapitales)) {
          return new RoomOpenHelper.ValidationResult(false, "capitales(com.dalsavel.prestamo.data.Capital).\n"
                  + " Expected:\n" + _infoCapitales + "\n"
                  + " Found:\n" + _existingCapitales);
        }
        final HashMap<String, TableInfo.Column> _columnsMovimientosCapital = new HashMap<String, TableInfo.Column>(10);
        _columnsMovimientosCapital.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMovimientosCapital.put("capitalId", new TableInfo.Column("capitalId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMovimientosCapital.put("fecha", new TableInfo.Column("fecha", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMovimientosCapital.put("tipo", new TableInfo.Column("tipo", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMovimientosCapital.put("monto", new TableInfo.Column("monto", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMovimientosCapital.put("prestamoId", new TableInfo.Column("prestamoId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMovimientosCapital.put("pagoId", new TableInfo.Column("pagoId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMovimientosCapital.put("usuarioId", new TableInfo.Column("usuarioId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMovimientosCapital.put("nota", new TableInfo.Column("nota", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMovimientosCapital.put("uuid", new TableInfo.Column("uuid", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMovimientosCapital = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMovimientosCapital = new HashSet<TableInfo.Index>(5);
        _indicesMovimientosCapital.add(new TableInfo.Index("index_movimientos_capital_capitalId", false, Arrays.asList("capitalId"), Arrays.asList("ASC")));
        _indicesMovimientosCapital.add(new TableInfo.Index("index_movimientos_capital_fecha", false, Arrays.asList("fecha"), Arrays.asList("ASC")));
        _indicesMovimientosCapital.add(new TableInfo.Index("index_movimientos_capital_prestamoId", false, Arrays.asList("prestamoId"), Arrays.asList("ASC")));
        _indicesMovimientosCapital.add(new TableInfo.Index("index_movimientos_capital_pagoId", false, Arrays.asList("pagoId"), Arrays.asList("ASC")));
        _indicesMovimientosCapital.add(new TableInfo.Index("index_movimientos_capital_uuid", true, Arrays.asList("uuid"), Arrays.asList("ASC")));
        final TableInfo _infoMovimientosCapital = new TableInfo("movimientos_capital", _columnsMovimientosCapital, _foreignKeysMovimientosCapital, _indicesMovimientosCapital);
        final TableInfo _existingMovimientosCapital = TableInfo.read(db, "movimientos_capital");
        if (!_infoMovimientosCapital.equals(_existingMovimientosCapital)) {
          return new RoomOpenHelper.ValidationResult(false, "movimientos_capital(com.dalsavel.prestamo.data.MovimientoCapital).\n"
                  + " Expected:\n" + _infoMovimientosCapital + "\n"
                  + " Found:\n" + _existingMovimientosCapital);
        }
        // Reached only when all fourteen tables match exactly.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "5b826c6ad121562c4bc0b0c8c9b0d36f", "a9f332b447e16d6daa4870daf342aa8c");
    // Binds the database name from the builder configuration and the callback above, so all open,
    // create, upgrade and validate events pass through the delegate.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    // The configured factory creates the actual helper; the database file is not opened here but
    // on first access.
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // The table list must name every entity table; a table left out here would change without
    // notifying observers of queries that read it.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "zonas","grupos","usuarios","personas","prestamos","cuotas","pagos","configuracion","llaves","cierres","auditoria","cola_sync","capitales","movimientos_capital");
  }

  @Override
  public void clearAllTables() {
    // Throws if called on the main thread, because the deletes, checkpoint and VACUUM can take
    // long on large files.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      // Defers ordinary foreign key checks to commit, so deleting parents such as zonas before
      // their child grupos does not fail mid-transaction.
      _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
      _db.execSQL("DELETE FROM `zonas`");
      _db.execSQL("DELETE FROM `grupos`");
      _db.execSQL("DELETE FROM `usuarios`");
      // prestamos must go before personas: a RESTRICT action is checked as soon as the parent row
      // is deleted, even with deferred keys, so deleting people who still have loans would fail.
      // Deleting prestamos here also cascades through cuotas into pagos.
      _db.execSQL("DELETE FROM `prestamos`");
      _db.execSQL("DELETE FROM `personas`");
      // By this point the cascades from prestamos have already emptied cuotas and pagos, so these
      // deletes only remove rows left without a parent.
      _db.execSQL("DELETE FROM `cuotas`");
      _db.execSQL("DELETE FROM `pagos`");
      _db.execSQL("DELETE FROM `configuracion`");
      _db.execSQL("DELETE FROM `llaves`");
      _db.execSQL("DELETE FROM `cierres`");
      _db.execSQL("DELETE FROM `auditoria`");
      _db.execSQL("DELETE FROM `cola_sync`");
      _db.execSQL("DELETE FROM `capitales`");
      _db.execSQL("DELETE FROM `movimientos_capital`");
      // Without this mark, endTransaction below rolls back every delete.
      super.setTransactionSuccessful();
    } finally {
      // Runs even when a delete throws, so the transaction is never left open.
      super.endTransaction();
      // A full checkpoint copies write-ahead-log content into the main file before VACUUM, and the
      // query's cursor is closed at once because only its side effect matters.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it is skipped when the caller had an outer
      // transaction that is still open after endTransaction. In that case the deleted space is not
      // reclaimed here.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(PersonaDao.class, PersonaDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(PrestamoDao.class, PrestamoDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(PagoDao.class, PagoDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(ZonaDao.class, ZonaDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(UsuarioDao.class, UsuarioDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(ConfiguracionDao.class, ConfiguracionDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(ReportesDao.class, ReportesDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(LlaveDao.class, LlaveDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(CierreDao.class, CierreDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(ComparativoDao.class, ComparativoDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(AuditoriaDao.class, AuditoriaDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(ColaSyncDao.class, ColaSyncDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(CapitalDao.class, CapitalDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public List<Migration> getAutoMigrations(
      final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecsMap) {
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  @Override
  public PersonaDao personaDao() {
    if (_personaDao != null) {
      return _personaDao;
    } else {
      // All DAO getters lock the same monitor, this database, so concurrent first calls to
      // different getters wait on each other briefly.
      synchronized(this) {
        // Re-checked inside the lock because another thread may have built the DAO between the
        // outer check and acquiring the lock; without it two instances could be created.
        if(_personaDao == null) {
          // The DAO receives this database and runs its queries through it, so it must not outlive
          // this instance.
          _personaDao = new PersonaDao_Impl(this);
        }
        return _personaDao;
      }
    }
  }

  @Override
  public PrestamoDao prestamoDao() {
    if (_prestamoDao != null) {
      return _prestamoDao;
    } else {
      synchronized(this) {
        if(_prestamoDao == null) {
          _prestamoDao = new PrestamoDao_Impl(this);
        }
        return _prestamoDao;
      }
    }
  }

  @Override
  public PagoDao pagoDao() {
    if (_pagoDao != null) {
      return _pagoDao;
    } else {
      synchronized(this) {
        if(_pagoDao == null) {
          _pagoDao = new PagoDao_Impl(this);
        }
        return _pagoDao;
      }
    }
  }

  @Override
  public ZonaDao zonaDao() {
    if (_zonaDao != null) {
      return _zonaDao;
    } else {
      synchronized(this) {
        if(_zonaDao == null) {
          _zonaDao = new ZonaDao_Impl(this);
        }
        return _zonaDao;
      }
    }
  }

  @Override
  public UsuarioDao usuarioDao() {
    if (_usuarioDao != null) {
      return _usuarioDao;
    } else {
      synchronized(this) {
        if(_usuarioDao == null) {
          _usuarioDao = new UsuarioDao_Impl(this);
        }
        return _usuarioDao;
      }
    }
  }

  @Override
  public ConfiguracionDao configuracionDao() {
    if (_configuracionDao != null) {
      return _configuracionDao;
    } else {
      synchronized(this) {
        if(_configuracionDao == null) {
          _configuracionDao = new ConfiguracionDao_Impl(this);
        }
        return _configuracionDao;
      }
    }
  }

  @Override
  public ReportesDao reportesDao() {
    if (_reportesDao != null) {
      return _reportesDao;
    } else {
      synchronized(this) {
        if(_reportesDao == null) {
          _reportesDao = new ReportesDao_Impl(this);
        }
        return _reportesDao;
      }
    }
  }

  @Override
  public LlaveDao llaveDao() {
    if (_llaveDao != null) {
      return _llaveDao;
    } else {
      synchronized(this) {
        if(_llaveDao == null) {
          _llaveDao = new LlaveDao_Impl(this);
        }
        return _llaveDao;
      }
    }
  }

  @Override
  public CierreDao cierreDao() {
    if (_cierreDao != null) {
      return _cierreDao;
    } else {
      synchronized(this) {
        if(_cierreDao == null) {
          _cierreDao = new CierreDao_Impl(this);
        }
        return _cierreDao;
      }
    }
  }

  @Override
  public ComparativoDao comparativoDao() {
    if (_comparativoDao != null) {
      return _comparativoDao;
    } else {
      synchronized(this) {
        if(_comparativoDao == null) {
          _comparativoDao = new ComparativoDao_Impl(this);
        }
        return _comparativoDao;
      }
    }
  }

  @Override
  public AuditoriaDao auditoriaDao() {
    if (_auditoriaDao != null) {
      return _auditoriaDao;
    } else {
      synchronized(this) {
        if(_auditoriaDao == null) {
          _auditoriaDao = new AuditoriaDao_Impl(this);
        }
        return _auditoriaDao;
      }
    }
  }

  @Override
  public ColaSyncDao colaSyncDao() {
    if (_colaSyncDao != null) {
      return _colaSyncDao;
    } else {
      synchronized(this) {
        if(_colaSyncDao == null) {
          _colaSyncDao = new ColaSyncDao_Impl(this);
        }
        return _colaSyncDao;
      }
    }
  }

  @Override
  public CapitalDao capitalDao() {
    if (_capitalDao != null) {
      return _capitalDao;
    } else {
      synchronized(this) {
        if(_capitalDao == null) {
          _capitalDao = new CapitalDao_Impl(this);
        }
        return _capitalDao;
      }
    }
  }
}
