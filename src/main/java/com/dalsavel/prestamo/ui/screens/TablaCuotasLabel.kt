package com.dalsavel.prestamo.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.dalsavel.prestamo.domain.Cotizacion

// Content of the button that opens the full installment table.
internal fun TablaCuotasLabel(c: Cotizacion): @Composable RowScope.() -> Unit = {
    Text("Ver las ${c.tabla.size} cuotas")
}
