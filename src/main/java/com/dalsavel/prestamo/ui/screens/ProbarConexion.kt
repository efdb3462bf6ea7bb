/*
 * Tests the license server at url's current value, keeping trabajando true during the call and
 * storing the result in mensaje.
 */
package com.dalsavel.prestamo.ui.screens

import androidx.compose.runtime.MutableState

import com.dalsavel.prestamo.seguridad.Licencia

/** Comprueba que el servidor de licencias responde. */
internal suspend fun probarConexion(
    trabajando: MutableState<Boolean>,
    url: MutableState<String>,
    mensaje: MutableState<Pair<Boolean, String>?>,
) {
    trabajando.value = true
    // A thrown Exception yields false plus mensajeError text, so the caller always gets a message
    // and trabajando is still cleared afterwards.
    mensaje.value = try {
        Licencia.probar(url.value)
        true to "Conexión correcta con el servidor."
    } catch (e: Exception) {
        false to mensajeError(e)
    }
    trabajando.value = false
}
