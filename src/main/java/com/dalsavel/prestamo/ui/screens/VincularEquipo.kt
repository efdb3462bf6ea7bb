/*
 * Links the device through Licencia.vincular using the current url, codigo, clave and nombre
 * values, keeping trabajando true for the whole call.
 */
package com.dalsavel.prestamo.ui.screens

import androidx.compose.runtime.MutableState

import com.dalsavel.prestamo.seguridad.Licencia

/** Vincula el equipo; solo los errores se muestran como mensaje. */
internal suspend fun vincularEquipo(
    trabajando: MutableState<Boolean>,
    url: MutableState<String>,
    codigo: MutableState<String>,
    clave: MutableState<String>,
    nombre: MutableState<String>,
    mensaje: MutableState<Pair<Boolean, String>?>,
) {
    trabajando.value = true
    try {
        Licencia.vincular(url.value, codigo.value, clave.value, nombre.value)
    } catch (e: Exception) {
        // Only failures write mensaje, so a successful link leaves any earlier message in place.
        mensaje.value = false to mensajeError(e)
    }
    trabajando.value = false
}
