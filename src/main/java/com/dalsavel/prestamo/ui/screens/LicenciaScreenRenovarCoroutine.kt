/*
 * Runs the license renewal, raising the verificando flag before the suspending call and lowering
 * it once that call returns.
 */
package com.dalsavel.prestamo.ui.screens

import androidx.compose.runtime.MutableState
import com.dalsavel.prestamo.seguridad.Licencia

private class LicenciaScreenRenovarCoroutine (
    private val verificando: MutableState<Boolean>,
) {

    suspend fun LicenciaScreenRenovarCoroutine.renovar(){

        verificando.value = true
        Licencia.renovar()
        verificando.value = false
    }
}
