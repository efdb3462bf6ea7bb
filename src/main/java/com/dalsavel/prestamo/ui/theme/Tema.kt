package com.dalsavel.prestamo.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** Colores de estado: atraso o error, al día, aviso. */
val rojo = Color(0xFFC62828)
val verde = Color(0xFF2E7D32)
val amarillo = Color(0xFFB26A00)
@get:JvmName("getRojoTema") val Rojo = rojo
@get:JvmName("getVerdeTema") val Verde = verde
@get:JvmName("getAmarilloTema") val Amarillo = amarillo

private val colores = lightColorScheme(
    primary = Color(0xFF1E5AA8),
    secondary = Color(0xFF018786),
    error = rojo,
)

/** Tema Material3 de toda la app. */
@Composable
fun PrestamoTema(contenido: @Composable () -> Unit) = MaterialTheme(colorScheme = colores, content = contenido)
