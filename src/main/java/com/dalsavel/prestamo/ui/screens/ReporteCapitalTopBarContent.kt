/*
 * Builds the capital report screen's top app bar as a composable lambda, with back navigation and,
 * for administrators, share and save actions. Both export actions launch coroutines in the
 * caller's scope. Generating the report sets the shared exportando flag, which disables the save
 * button while generation runs. It then leaves the resulting file, or null on failure, in archivo
 * for the caller to observe.
 */
package com.dalsavel.prestamo.ui.screens

import android.content.Context
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.dalsavel.prestamo.data.ReporteCapital
import com.dalsavel.prestamo.data.Sesion
import com.dalsavel.prestamo.exportar.ExportarCapital
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Both MutableState holders come from the caller; this lambda only writes to them.
 */
internal fun reporteCapitalTopBarContent(
    onVolver: () -> Unit,
    capital: ReporteCapital?,
    scope: CoroutineScope,
    context: Context,
    exportando: MutableState<Boolean>,
    archivo: MutableState<File?>,
): @Composable () -> Unit = {
    TopAppBar(
        title = {
            Text(
                "Reporte de capital",
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold
            )
        },
        navigationIcon = {
            IconButton(onClick = onVolver) {
                Icon(Icons.Filled.ArrowBack, "Volver")
            }
        },
        actions = {
            // Export actions are only offered to administrators once the report is loaded
            if (Sesion.esAdmin && capital != null) {
                // Sharing runs without touching exportando or archivo.
                IconButton(onClick = {
                    scope.launch { ExportarCapital.compartirGraficos(context, capital) }
                }) {
                    Icon(Icons.Filled.Share, "Compartir gráficos")
                }
                // Because enabled reads exportando.value during composition, the button recomposes
                // whenever the flag changes.
                IconButton(
                    onClick = {
                        scope.launch {
                            exportando.value = true
                            // runCatching stops a failed generation from skipping the reset below.
                            // A failure sets archivo to null instead of keeping an earlier file.
                            runCatching { ExportarCapital.generar(context, capital) }
                                .onSuccess { archivo.value = it }
                                .onFailure { archivo.value = null }
                            exportando.value = false
                        }
                    },
                    enabled = !exportando.value
                ) {
                    Icon(Icons.Filled.Download, "Guardar reporte")
                }
            }
        },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = MaterialTheme.colorScheme.background
        )
    )
}
