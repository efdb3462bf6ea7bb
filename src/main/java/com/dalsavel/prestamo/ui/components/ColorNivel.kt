package com.dalsavel.prestamo.ui.components

import androidx.compose.ui.graphics.Color
import com.dalsavel.prestamo.ui.theme.amarillo
import com.dalsavel.prestamo.ui.theme.rojo
import com.dalsavel.prestamo.ui.theme.verde

/** Color del nivel de Puntajes.nivel: buen pagador verde, regular amarillo, con atrasos rojo. */
fun colorNivel(nivel: String): Color = when (nivel) {
    "Buen pagador" -> verde
    "Regular" -> amarillo
    else -> rojo
}
