/*
 * Renders a receipt preview as a scrollable, horizontally centered column by asking ReciboBuilder
 * for the receipt's lines and drawing each one according to its kind. Text kinds are wrapped or
 * split to `cols` characters through EscPos. The letter size `letra` applies to every text row.
 * Logo, separator and QR kinds map to their own composables. The QR image is drawn only when a
 * non-null bitmap is passed in.
 */
package com.dalsavel.prestamo.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp

import com.dalsavel.prestamo.data.ConfigRecibo
import com.dalsavel.prestamo.data.DatosRecibo
import com.dalsavel.prestamo.impresion.EscPos
import com.dalsavel.prestamo.impresion.Linea
import com.dalsavel.prestamo.impresion.ReciboBuilder

// Columna "papel" del recibo: arma las líneas con ReciboBuilder y las pinta.
@Composable
internal fun PapelReciboColumn(
    c: ConfigRecibo,
    d: DatosRecibo,
    conLogo: Boolean,
    firma: String?,
    alAjustarLogo: (ConfigRecibo) -> Unit,
    cols: Int,
    qr: ImageBitmap?,
    letra: TextUnit
) {
    Column(
        Modifier
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 18.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The line list is rebuilt on each recomposition, since it is computed directly in the
        // body without remember.
        for (linea in ReciboBuilder.lineas(c, d, conLogo, firma)) {
            when (linea) {
                is Linea.Logo -> LogoPapel(c, alAjustarLogo)
                is Linea.Centro -> EscPos.envolver(linea.texto, cols).forEach {
                    TextoPapel(it, letra, centrado = true, negrita = linea.negrita)
                }
                is Linea.Izq -> EscPos.envolver(linea.texto, cols).forEach {
                    TextoPapel(it, letra)
                }
                is Linea.Dos -> EscPos.dos(linea.izq, linea.der, cols).forEach {
                    TextoPapel(it, letra)
                }
                Linea.Separador -> LineaPunteada()
                is Linea.Qr -> if (qr != null) SelloQr(qr)
            }
        }
    }
}
