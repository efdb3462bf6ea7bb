package com.dalsavel.prestamo.data

import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import com.dalsavel.prestamo.domain.CalculadoraPrestamo
import java.time.LocalDate

/**
 * La base en memoria armada como BaseDatos.obtener: el esquema de BaseDatos_Impl y, al abrir,
 * los triggers de TriggersSync. Más lo mínimo para empezar: un administrador en sesión y un cliente.
 */
object BaseDePrueba {
    fun abrir(): BaseDatos =
        Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), BaseDatos::class.java)
            .addCallback(object : RoomDatabase.Callback() {
                override fun onOpen(db: SupportSQLiteDatabase) {
                    TriggersSync.crear(db)
                }
            })
            .allowMainThreadQueries()
            .build()

    suspend fun usuario(db: BaseDatos, rol: String = "ADMIN", usuario: String = "ana"): Usuario {
        val u = Usuario(nombre = usuario, usuario = usuario, claveHash = "x", rol = rol)
        return u.copy(id = db.usuarioDao().insertar(u))
    }

    /** Inicia sesión con un administrador. */
    suspend fun admin(db: BaseDatos): Usuario = usuario(db).also { Sesion.iniciar(it) }

    suspend fun cliente(db: BaseDatos): Long =
        db.personaDao().insertar(Persona(cedula = "001-1391820-5", nombres = "Juan", apellidos = "Pérez"))

    /** 1000 al 20 % en 4 cuotas mensuales desde hoy: cada cuota es 250 de capital + 50 de interés. */
    fun fijo(deudorId: Long, capitalId: Long? = null) = Prestamo(
        deudorId = deudorId, monto = 1000.0, tasaInteres = 20.0, frecuencia = "MENSUAL",
        numeroCuotas = 4, fechaInicio = CalculadoraPrestamo.aMillis(LocalDate.now()), capitalId = capitalId,
    )
}
