package com.dalsavel.prestamo.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Content of the button that asks for camera permission.
 */
internal val escanerCodigoPermitirCamaraContent: @Composable RowScope.() -> Unit = { Text("Permitir cámara") }
