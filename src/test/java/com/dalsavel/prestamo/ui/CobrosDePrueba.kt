package com.dalsavel.prestamo.ui

import android.app.Application
import android.content.Intent
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.dalsavel.prestamo.data.BaseDatos
import com.dalsavel.prestamo.data.BaseDePrueba
import com.dalsavel.prestamo.data.Persona
import com.dalsavel.prestamo.data.PrestamoRepositorio
import com.dalsavel.prestamo.domain.CalculadoraPrestamo
import java.time.LocalDate
import org.robolectric.Shadows.shadowOf

/**
 * La base en memoria de BaseDePrueba puesta donde BaseDatos.obtener la entrega, para que los
 * view models de las pantallas la usen; un administrador en sesión y un préstamo de Juan Pérez
 * (809-555-1234) cuya primera cuota (250 + 50) vence hoy.
 */
object CobrosDePrueba {
    fun instalar(db: BaseDatos?) {
        BaseDatos::class.java.getDeclaredField("instancia").apply { isAccessible = true }.set(null, db)
    }

    /**
     * Cada prueba de Robolectric tiene otra Application y otra carpeta de caché, pero dos
     * estáticos recuerdan las de la primera prueba que los usó: las raíces de FileProvider por
     * autoridad y la fábrica de AndroidViewModel (que entrega esa Application a los view models).
     */
    fun olvidarEstaticos() {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
    }

    suspend fun prestamoQueVenceHoy(db: BaseDatos): Long {
        BaseDePrueba.admin(db)
        val cliente = db.personaDao().insertar(
            Persona(cedula = "00113918205", nombres = "Juan", apellidos = "Pérez", telefono = "809-555-1234")
        )
        val inicio = CalculadoraPrestamo.aMillis(LocalDate.now().minusMonths(1))
        return PrestamoRepositorio(db).crear(BaseDePrueba.fijo(cliente).copy(fechaInicio = inicio))
    }

    /** La primera actividad iniciada con esa acción (la del compose rule se salta). */
    fun iniciada(accion: String): Intent? {
        val app = shadowOf(ApplicationProvider.getApplicationContext<Application>())
        while (true) {
            val i = app.nextStartedActivity ?: return null
            if (i.action == accion) return i
        }
    }
}
