/*
 * Makes SQLite itself keep the sync queue. Each insert, update or delete on a synced table adds
 * one row to cola_sync, so DAO writes need no extra code. crear walks TABLAS and adds three
 * triggers for each table, plus triggers for configuracion.
 */
package com.dalsavel.prestamo.data

import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Triggers que anotan en cola_sync cada alta, cambio y baja de las tablas sincronizadas.
 */
object TriggersSync {
    /**
     * Each listed table must have id and uuid columns, because the triggers read them.
     */
    val TABLAS = listOf(
        "zonas", "usuarios", "personas", "prestamos", "cuotas",
        "pagos", "cierres", "auditoria", "capitales", "movimientos_capital"
    )
    /**
     * strftime('%s','now') gives whole Unix seconds, so 1700000000 is stored as 1700000000000 ms;
     * the last three digits are always 000.
     */
    private const val AHORA = "CAST(strftime('%s','now') AS INTEGER) * 1000"

    /**
     * IF NOT EXISTS lets this run again on an existing database without error. cola_sync must
     * exist before a trigger fires.
     */
    fun crear(db: SupportSQLiteDatabase) {
        for (tabla in TABLAS) {
            db.execSQL(
                "CREATE TRIGGER IF NOT EXISTS sync_${tabla}_ins AFTER INSERT ON $tabla BEGIN " +
                    "INSERT INTO cola_sync (tabla, filaId, uuid, operacion, fecha) VALUES " +
                    "('$tabla', NEW.id, NEW.uuid, 'I', $AHORA); END"
            )
            db.execSQL(
                "CREATE TRIGGER IF NOT EXISTS sync_${tabla}_upd AFTER UPDATE ON $tabla BEGIN " +
                    "INSERT INTO cola_sync (tabla, filaId, uuid, operacion, fecha) VALUES " +
                    "('$tabla', NEW.id, NEW.uuid, 'U', $AHORA); END"
            )
            // Delete triggers read OLD because NEW does not exist after a delete.
            db.execSQL(
                "CREATE TRIGGER IF NOT EXISTS sync_${tabla}_del AFTER DELETE ON $tabla BEGIN " +
                    "INSERT INTO cola_sync (tabla, filaId, uuid, operacion, fecha) VALUES " +
                    "('$tabla', OLD.id, OLD.uuid, 'D', $AHORA); END"
            )
            // configuracion is logged by its clave with filaId 0, and only inserts and updates are
            // logged. Because of IF NOT EXISTS, only the first loop pass creates these two
            // triggers.
            db.execSQL(
                "CREATE TRIGGER IF NOT EXISTS sync_configuracion_ins AFTER INSERT ON configuracion BEGIN " +
                    "INSERT INTO cola_sync (tabla, filaId, uuid, operacion, fecha) VALUES " +
                    "('configuracion', 0, NEW.clave, 'I', $AHORA); END"
            )
            db.execSQL(
                "CREATE TRIGGER IF NOT EXISTS sync_configuracion_upd AFTER UPDATE ON configuracion BEGIN " +
                    "INSERT INTO cola_sync (tabla, filaId, uuid, operacion, fecha) VALUES " +
                    "('configuracion', 0, NEW.clave, 'U', $AHORA); END"
            )
        }
    }
}
