/*
 * Passes only capitals marked activo to Totales, so inactive capitals are left out of the totals.
 */
package com.dalsavel.prestamo.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.dalsavel.prestamo.data.SaldoCapital

@Composable
internal fun LazyItemScope.TotalesActivos(lista: List<SaldoCapital>) {
    Totales(lista.filter { it.capital.activo })
}
