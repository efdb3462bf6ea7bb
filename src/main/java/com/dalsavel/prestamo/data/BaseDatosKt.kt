/*
 * Holds the one-step schema migrations that Room chains to bring an older prestamos.db up to
 * version 15. Room runs them in order, so a database at version 4 runs every step from 4→5 through
 * 14→15. Each step only runs raw SQL. The SQL must produce the tables, columns and index names the
 * entities expect at version 15, or Room's schema check fails after migrating. Each added column
 * is either nullable or NOT NULL with a default, because SQLite rejects ADD COLUMN with NOT NULL
 * and no default.
 */
@file:JvmName("BaseDatosKt")

package com.dalsavel.prestamo.data

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

internal val MIGRACION_1_2 = object : Migration(1, 2) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // The column is nullable with no default, so existing loans read NULL for diaCobro.
        db.execSQL("ALTER TABLE prestamos ADD COLUMN diaCobro INTEGER")
    }
}

// v3: hash de recuperación en la tabla usuarios
internal val MIGRACION_2_3 = object : Migration(2, 3) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // Existing users get NULL here until a recovery hash is stored.
        db.execSQL("ALTER TABLE usuarios ADD COLUMN recuperacionHash TEXT")
    }
}

// v4: marca de pendiente en usuarios
internal val MIGRACION_3_4 = object : Migration(3, 4) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // Every existing user starts with pendiente = 0.
        db.execSQL("ALTER TABLE usuarios ADD COLUMN pendiente INTEGER NOT NULL DEFAULT 0")
    }
}

internal val MIGRACION_4_5 = object : Migration(4, 5) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("ALTER TABLE personas ADD COLUMN zonaId INTEGER")
        // Existing people start unarchived (0), and their zonaId stays NULL.
        db.execSQL("ALTER TABLE personas ADD COLUMN archivado INTEGER NOT NULL DEFAULT 0")
    }
}

internal val MIGRACION_5_6 = object : Migration(5, 6) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // IF NOT EXISTS leaves the step harmless if the table is already present.
        db.execSQL("CREATE TABLE IF NOT EXISTS configuracion (clave TEXT NOT NULL, valor TEXT NOT NULL, PRIMARY KEY(clave))")
    }
}

// v7: descuento en pagos
internal val MIGRACION_6_7 = object : Migration(6, 7) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // Rows for earlier payments read as having a discount of 0.0.
        db.execSQL("ALTER TABLE pagos ADD COLUMN descuento REAL NOT NULL DEFAULT 0.0")
    }
}

// v8: llaves públicas por dispositivo
internal val MIGRACION_7_8 = object : Migration(7, 8) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("CREATE TABLE IF NOT EXISTS llaves (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, keyId TEXT NOT NULL, dispositivo TEXT NOT NULL, clavePublicaB64 TEXT NOT NULL, activa INTEGER NOT NULL, creada INTEGER NOT NULL)")
        // The index name follows Room's index_<table>_<column> pattern so schema validation
        // matches. Because it is unique, a second key with the same keyId cannot be inserted.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_llaves_keyId ON llaves (keyId)")
    }
}

// v9: cierres de caja por cobrador
internal val MIGRACION_8_9 = object : Migration(8, 9) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("CREATE TABLE IF NOT EXISTS cierres (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, cobradorId INTEGER NOT NULL, inicio INTEGER NOT NULL, fin INTEGER NOT NULL, esperado REAL NOT NULL, contado REAL NOT NULL, diferencia REAL NOT NULL, estado TEXT NOT NULL, aprobadoPor INTEGER, creado INTEGER NOT NULL)")
        db.execSQL("CREATE INDEX IF NOT EXISTS index_cierres_cobradorId ON cierres (cobradorId)")
    }
}

// v10: permiso verTodasZonas en usuarios
internal val MIGRACION_9_10 = object : Migration(9, 10) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("ALTER TABLE usuarios ADD COLUMN verTodasZonas INTEGER NOT NULL DEFAULT 0")
    }
}

// v11: bitácora de auditoría encadenada por hash
internal val MIGRACION_10_11 = object : Migration(10, 11) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("CREATE TABLE IF NOT EXISTS auditoria (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, fecha INTEGER NOT NULL, usuarioId INTEGER, usuarioNombre TEXT NOT NULL, accion TEXT NOT NULL, entidad TEXT, entidadId INTEGER, detalle TEXT NOT NULL, hashPrevio TEXT NOT NULL, hash TEXT NOT NULL)")
        // Only the fecha index is created at this step. The table itself has no uuid column yet.
        db.execSQL("CREATE INDEX IF NOT EXISTS index_auditoria_fecha ON auditoria (fecha)")
    }
}

// v12: uuid por fila y cola de sincronización
internal val MIGRACION_11_12 = object : Migration(11, 12) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // For each table in TriggersSync.TABLAS, the uuid column is first added with an empty
        // default. Existing rows are then filled with 32 lowercase hex characters taken from 16
        // random bytes. Only after that is the unique index built, because building it first would
        // fail as soon as two rows both held the empty default.
        for (t in TriggersSync.TABLAS) {
            db.execSQL("ALTER TABLE $t ADD COLUMN uuid TEXT NOT NULL DEFAULT ''")
            db.execSQL("UPDATE $t SET uuid = lower(hex(randomblob(16))) WHERE uuid = ''")
            db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_${t}_uuid ON $t (uuid)")
        }
        // Each queue row records the table, row id, row uuid, operation and time of a change.
        db.execSQL("CREATE TABLE IF NOT EXISTS cola_sync (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, tabla TEXT NOT NULL, filaId INTEGER NOT NULL, uuid TEXT NOT NULL, operacion TEXT NOT NULL, fecha INTEGER NOT NULL)")
    }
}

// v13: capitales, movimientos de capital y capitalId en préstamos
internal val MIGRACION_12_13 = object : Migration(12, 13) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // Existing loans get a NULL capitalId.
        db.execSQL("ALTER TABLE prestamos ADD COLUMN capitalId INTEGER")
        db.execSQL("CREATE INDEX IF NOT EXISTS index_prestamos_capitalId ON prestamos (capitalId)")
        // The new tables get uuid as NOT NULL with a unique index from the start, so they need no
        // backfill like the one in the previous step.
        db.execSQL("CREATE TABLE IF NOT EXISTS capitales (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, nombre TEXT NOT NULL, modo TEXT NOT NULL, activo INTEGER NOT NULL, creado INTEGER NOT NULL, notas TEXT, uuid TEXT NOT NULL)")
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_capitales_uuid ON capitales (uuid)")
        db.execSQL("CREATE TABLE IF NOT EXISTS movimientos_capital (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, capitalId INTEGER NOT NULL, fecha INTEGER NOT NULL, tipo TEXT NOT NULL, monto REAL NOT NULL, prestamoId INTEGER, pagoId INTEGER, usuarioId INTEGER, nota TEXT, uuid TEXT NOT NULL)")
        db.execSQL("CREATE INDEX IF NOT EXISTS index_movimientos_capital_capitalId ON movimientos_capital (capitalId)")
        db.execSQL("CREATE INDEX IF NOT EXISTS index_movimientos_capital_fecha ON movimientos_capital (fecha)")
        db.execSQL("CREATE INDEX IF NOT EXISTS index_movimientos_capital_prestamoId ON movimientos_capital (prestamoId)")
        db.execSQL("CREATE INDEX IF NOT EXISTS index_movimientos_capital_pagoId ON movimientos_capital (pagoId)")
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_movimientos_capital_uuid ON movimientos_capital (uuid)")
    }
}

// v14: origen, nota y pagos anteriores en préstamos; cartera declarada en capitales
internal val MIGRACION_13_14 = object : Migration(13, 14) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // All four columns are nullable, so rows created before version 14 read them as NULL.
        db.execSQL("ALTER TABLE prestamos ADD COLUMN origen TEXT")
        db.execSQL("ALTER TABLE prestamos ADD COLUMN nota TEXT")
        db.execSQL("ALTER TABLE prestamos ADD COLUMN pagosAnteriores TEXT")
        db.execSQL("ALTER TABLE capitales ADD COLUMN carteraDeclarada REAL")
    }
}

// v15: tipo, interés fijo y compuesto en préstamos
internal val MIGRACION_14_15 = object : Migration(14, 15) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // These columns are nullable too, so loans from before version 15 have no tipo,
        // interesFijo or compuesto value.
        db.execSQL("ALTER TABLE prestamos ADD COLUMN tipo TEXT")
        db.execSQL("ALTER TABLE prestamos ADD COLUMN interesFijo REAL")
        db.execSQL("ALTER TABLE prestamos ADD COLUMN compuesto INTEGER")
    }
}
