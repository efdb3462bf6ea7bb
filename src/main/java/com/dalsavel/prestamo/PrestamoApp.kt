package com.dalsavel.prestamo

import android.app.Application
import android.content.pm.ApplicationInfo
import com.dalsavel.prestamo.actualizacion.Actualizador
import com.dalsavel.prestamo.seguridad.CodigoIpp
import com.dalsavel.prestamo.seguridad.Licencia
import com.dalsavel.prestamo.seguridad.ModoAgente
import com.dalsavel.prestamo.sync.Sincronizador

/** Clase Application: inicializa los singletons de la app. */
open class PrestamoApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // El servidor de pruebas solo se acepta en un build debuggable.
        CodigoIpp.aceptarServidorPruebas =
            (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        // Runs once per process, before any Activity is created, after the test-server flag above
        // is set.
        Licencia.iniciar(this)
        ModoAgente.iniciar(this)

        Sincronizador.iniciar(this)
        Actualizador.iniciar(this)
    }
}
