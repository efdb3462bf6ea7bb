/*
 * A switch that writes its new checked state to both tieneGarante and abreGarante. Turning the
 * guarantor on therefore also opens its section, and turning it off closes it.
 */
package com.dalsavel.prestamo.ui.screens

import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class TieneGaranteSwitchContent(
    private val tieneGaranteDelegate: MutableState<Boolean>,
    private val abreGaranteDelegate: MutableState<Boolean>
) {
    @Composable
    fun Content() {
        Switch(
            checked = tieneGaranteDelegate.value,
            onCheckedChange = { checked ->
                tieneGaranteDelegate.value = checked
                abreGaranteDelegate.value = checked
            }
        )
    }
}
