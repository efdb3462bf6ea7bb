/*
 * Declares the Room database, with fourteen entity tables at schema version 15, and hands out one
 * shared instance. obtener builds that instance lazily from the application context and registers
 * the full migration chain from version 1 to 15. It also recreates the sync triggers every time
 * the database opens.
 */
package com.dalsavel.prestamo.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(
    entities = [Zona::class, Grupo::class, Usuario::class, Persona::class, Prestamo::class,
        Cuota::class, Pago::class, Configuracion::class, LlaveDispositivo::class, CierreCaja::class,
        Auditoria::class, CambioPendiente::class, Capital::class, MovimientoCapital::class],
    version = 15,
    exportSchema = false
)
abstract class BaseDatos : RoomDatabase() {
    abstract fun usuarioDao(): UsuarioDao
    abstract fun zonaDao(): ZonaDao
    abstract fun personaDao(): PersonaDao
    abstract fun prestamoDao(): PrestamoDao
    abstract fun pagoDao(): PagoDao
    abstract fun reportesDao(): ReportesDao
    abstract fun configuracionDao(): ConfiguracionDao
    abstract fun llaveDao(): LlaveDao
    abstract fun cierreDao(): CierreDao
    abstract fun auditoriaDao(): AuditoriaDao
    abstract fun colaSyncDao(): ColaSyncDao
    abstract fun capitalDao(): CapitalDao
    abstract fun comparativoDao(): ComparativoDao

    companion object {
        @Volatile private var instancia: BaseDatos? = null

        fun obtener(context: Context): BaseDatos {
            // The second null check inside synchronized stops two threads that both saw null from
            // each building a database. The first check lets later calls skip the lock.
            return instancia ?: synchronized(this) {
                // There is no destructive fallback, so opening a database whose version has no
                // migration path to 15 fails instead of discarding its data.
                instancia ?: Room.databaseBuilder(
                    context.applicationContext, BaseDatos::class.java, "prestamos.db"
                ).addMigrations(
                    MIGRACION_1_2, MIGRACION_2_3, MIGRACION_3_4, MIGRACION_4_5, MIGRACION_5_6,
                    MIGRACION_6_7, MIGRACION_7_8, MIGRACION_8_9, MIGRACION_9_10, MIGRACION_10_11,
                    MIGRACION_11_12, MIGRACION_12_13, MIGRACION_13_14, MIGRACION_14_15
                ).addCallback(object : RoomDatabase.Callback() {
                    // Los triggers se crean en cada apertura, no solo al crear la base.
                    override fun onOpen(db: SupportSQLiteDatabase) {
                        // onOpen runs on every open, so databases that reached this version by
                        // migration get the triggers too, not only newly created ones.
                        TriggersSync.crear(db)
                    }
                }).build().also { instancia = it }
            }
        }
    }
}
