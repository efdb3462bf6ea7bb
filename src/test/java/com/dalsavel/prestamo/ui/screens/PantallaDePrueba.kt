package com.dalsavel.prestamo.ui.screens

import android.content.SharedPreferences
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.test.core.app.ApplicationProvider
import com.dalsavel.prestamo.AlmacenLlavesPrueba
import com.dalsavel.prestamo.data.BaseDatos
import com.dalsavel.prestamo.data.BaseDePrueba
import com.dalsavel.prestamo.data.Sesion
import com.dalsavel.prestamo.data.Usuario
import com.dalsavel.prestamo.domain.Seguridad
import com.dalsavel.prestamo.seguridad.Licencia
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/** La base en memoria de BaseDePrueba como la instancia que da BaseDatos.obtener, y una sesión. */
object PantallaDePrueba {
    private val instancia = BaseDatos::class.java.getDeclaredField("instancia").apply { isAccessible = true }

    fun base(): BaseDatos = BaseDePrueba.abrir().also { instancia.set(null, it) }

    fun usuario(db: BaseDatos, usuario: String, clave: String, rol: String = "COBRADOR"): Usuario = runBlocking {
        val u = Usuario(nombre = usuario.replaceFirstChar { it.uppercase() }, usuario = usuario,
            claveHash = Seguridad.hashear(clave), rol = rol)
        u.copy(id = db.usuarioDao().insertar(u))
    }

    /** Inicia sesión con un usuario nuevo del rol pedido. */
    fun sesion(db: BaseDatos, rol: String = "SUPER_ADMIN", usuario: String = "jefe", clave: String = "clave123"): Usuario =
        usuario(db, usuario, clave, rol).also { Sesion.iniciar(it) }

    /** Las preferencias que [objeto] (Licencia, Sincronizador) abrió la primera vez que se inició en este proceso. */
    @Suppress("UNCHECKED_CAST")
    fun preferencias(objeto: Any): SharedPreferences =
        (objeto.javaClass.getDeclaredField("prefs\$delegate").apply { isAccessible = true }
            .get(objeto) as Lazy<SharedPreferences>).value

    /** Un equipo registrado en el servidor [url] con el número [disp], sin licencia firmada. */
    fun vincular(url: String, disp: Long = 7L) {
        AlmacenLlavesPrueba.instalar()
        Licencia.iniciar(ApplicationProvider.getApplicationContext())
        preferencias(Licencia).edit().putString("url", url).putLong("disp", disp).commit()
        Licencia.evaluar()
    }

    /** Sin vínculo para la próxima prueba de este proceso. */
    fun desvincular() {
        preferencias(Licencia).edit().clear().commit()
        Licencia.evaluar()
    }

    fun cerrar(db: BaseDatos) {
        Sesion.cerrar()
        db.close()
        instancia.set(null, null)
    }

    /** Espera con el hilo principal al día: las corrutinas de los view models corren en él. */
    fun ComposeContentTestRule.esperar(condicion: () -> Boolean) = waitUntil(20_000) {
        shadowOf(Looper.getMainLooper()).idle()
        condicion()
    }

    fun ComposeContentTestRule.esperarTexto(texto: String) =
        esperar { onAllNodes(androidx.compose.ui.test.hasText(texto, substring = true)).fetchSemanticsNodes().isNotEmpty() }
}
