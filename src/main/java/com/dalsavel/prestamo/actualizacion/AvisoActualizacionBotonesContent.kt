/*
 * Holds four Compose lambdas with a RowScope receiver, the same shape as the content slot of a
 * Material 3 Button. Each lambda just draws one Text with a fixed Spanish label, so a row of
 * buttons in the update notice can use them as content.
 */
package com.dalsavel.prestamo.actualizacion

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Textos de los botones del aviso de actualización.
 */
val avisoActualizacionInstalarAhoraContent: @Composable() (RowScope.() -> Unit) = {
        Text(text = "Instalar ahora")
    }

val avisoActualizacionIntentarOtraVezContent: @Composable() (RowScope.() -> Unit) = {
        Text(text = "Intentar otra vez")
    }

val avisoActualizacionDescargarEInstalarContent: @Composable() (RowScope.() -> Unit) = {
            Text(text = "Descargar e instalar")
        }

val avisoActualizacionDespuesContent: @Composable() (RowScope.() -> Unit) = {
            Text(text = "Después")
        }
