/*
 * Defines row content containing only the text "Cerrar", with no icon or spacing.
 */
package com.dalsavel.prestamo.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val reciboSheetCerrarContent: @Composable RowScope.() -> Unit = { Text("Cerrar") }
