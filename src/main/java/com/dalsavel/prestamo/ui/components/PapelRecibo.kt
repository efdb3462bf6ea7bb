package com.dalsavel.prestamo.ui.components

import android.graphics.Bitmap
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalsavel.prestamo.data.ConfigRecibo
import com.dalsavel.prestamo.data.DatosRecibo
import com.dalsavel.prestamo.impresion.EscPos
import com.dalsavel.prestamo.impresion.LogoTermico
import com.dalsavel.prestamo.impresion.ReciboBuilder

/**
 * El recibo tal como sale en el papel térmico: blanco, letra de ancho fijo y las mismas líneas
 * que [ReciboBuilder.lineas]. Con [onConfigCambiada] el logo se arrastra y se pellizca; null lo
 * deja quieto. [qr] es el sello ya dibujado de [firma].
 */
@Composable
fun PapelRecibo(
    config: ConfigRecibo,
    datos: DatosRecibo,
    firma: String?,
    qr: ImageBitmap?,
    maxWidth: Dp,
    onConfigCambiada: ((ConfigRecibo) -> Unit)?,
) {
    val cols = EscPos.columnasPara(config.anchoMm)
    BoxWithConstraints(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopCenter) {
        val ancho = minOf(this.maxWidth, maxWidth)
        // Una fila de cols letras llena el ancho útil (16 dp de margen por lado); la letra
        // monoespaciada mide unos 0,6 de su tamaño.
        val letra = with(LocalDensity.current) { ((ancho - 32.dp) / (cols * 0.6f)).toSp() }
        Surface(
            Modifier.width(ancho).heightIn(max = 480.dp),
            shape = RoundedCornerShape(6.dp),
            color = Color.White,
            contentColor = Color.Black,
            shadowElevation = 3.dp,
        ) {
            PapelReciboColumn(
                config, datos, ReciboBuilder.conLogo(config), firma,
                { onConfigCambiada?.invoke(it) }, cols, qr, letra,
            )
        }
    }
}

/** El logo ya en blanco y negro, como lo prepara [LogoTermico]; arrastrar lo mueve, pellizcar lo agranda. */
@Composable
internal fun LogoPapel(c: ConfigRecibo, alAjustarLogo: (ConfigRecibo) -> Unit) {
    val ruta = c.logoRuta
    var original by remember(ruta) { mutableStateOf<Bitmap?>(null) }
    LaunchedEffect(ruta) { original = ruta?.let { decodificarLogo(it) } }
    val o = original ?: return
    val imagen = remember(o, c) { LogoTermico.preparar(o, c).asImageBitmap() }
    val actual by rememberUpdatedState(c)
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        val anchoPantalla = constraints.maxWidth.toFloat()
        Image(
            imagen, "Logo",
            Modifier.fillMaxWidth().pointerInput(Unit) {
                detectTransformGestures { _, mover, escala, _ ->
                    val a = actual
                    // logoX va de -100 a 100 sobre el espacio libre que deja el logo.
                    val libre = (1f - a.logoTamano / 100f).coerceAtLeast(0.01f)
                    alAjustarLogo(
                        a.copy(
                            logoTamano = (a.logoTamano * escala)
                                .coerceIn(LogoTermico.TAMANO_MIN, LogoTermico.TAMANO_MAX),
                            logoX = (a.logoX + mover.x / anchoPantalla * 200f / libre).coerceIn(-100f, 100f),
                        )
                    )
                }
            },
            contentScale = ContentScale.FillWidth,
        )
    }
}

/** Una fila de texto del papel, sin partir: ya viene envuelta a las columnas. */
@Composable
internal fun TextoPapel(texto: String, letra: TextUnit, centrado: Boolean = false, negrita: Boolean = false) {
    Text(
        texto,
        Modifier.fillMaxWidth(),
        fontSize = letra,
        lineHeight = letra * 1.35f,
        // Sin el espaciado del estilo (0,5 sp): una fila de cols letras cabe justa en el papel.
        letterSpacing = 0.sp,
        fontFamily = FontFamily.Monospace,
        fontWeight = if (negrita) FontWeight.Bold else FontWeight.Normal,
        textAlign = if (centrado) TextAlign.Center else TextAlign.Start,
        maxLines = 1,
        softWrap = false,
    )
}

/** Separador punteado, como [com.dalsavel.prestamo.impresion.QrBitmap.lineaPunteada]. */
@Composable
internal fun LineaPunteada() {
    Canvas(Modifier.fillMaxWidth().height(12.dp)) {
        drawLine(
            Color.Black, Offset(0f, size.height / 2), Offset(size.width, size.height / 2),
            strokeWidth = 2f, pathEffect = PathEffect.dashPathEffect(floatArrayOf(5f, 4f)),
        )
    }
}

/** El sello verificable (QR con su marco) a todo el ancho del papel. */
@Composable
internal fun SelloQr(qr: ImageBitmap) {
    Image(qr, "Código QR del recibo", Modifier.fillMaxWidth(), contentScale = ContentScale.FillWidth)
}
