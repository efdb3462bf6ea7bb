/*
 * Adapts TarjetaVacia for a lazy list item: it passes the view model's sinCapital count and turns
 * the onNuevo action into setting nuevo to true.
 */
package com.dalsavel.prestamo.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun LazyItemScope.NuevoTarjetaVacia(
    vm: CapitalesViewModel,
    nuevo: MutableState<Boolean>
) {
    TarjetaVacia(
        sinCapital = vm.sinCapital,
        onNuevo = { nuevo.value = true }
    )
}
