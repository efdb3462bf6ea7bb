/*
 * Picks a verify button's label: in-progress text while verificando is true, otherwise a
 * verify-now prompt.
 */
package com.dalsavel.prestamo.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun RowScope.LicenciaVerificarLabel(verificando: Boolean) {
    Text(if (verificando) "Verificando…" else "Verificar ahora")
}
