/*
 * Shows a pill-shaped badge with the current sync status. It reads three flows: the pending count
 * from the database sync-queue DAO, the state from Sincronizador, and network availability from
 * Sincronizador. The first matching case picks the message and colour. That colour tints the
 * background at 12% alpha, the dot and the text.
 */
package com.dalsavel.prestamo.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.dalsavel.prestamo.data.BaseDatos
import com.dalsavel.prestamo.sync.Sincronizador
import com.dalsavel.prestamo.ui.theme.amarillo
import com.dalsavel.prestamo.ui.theme.rojo
import com.dalsavel.prestamo.ui.theme.verde

/** Estado de sincronización: sin internet, enviando, al día. */
@Composable
fun IndicadorSync(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // remember keeps the same flow across recompositions, so collection is not restarted each
    // time. Until the first emission, the initial value of 0 makes the badge show nothing pending.
    val pendientes by remember { BaseDatos.obtener(context).colaSyncDao().pendientes() }
        .collectAsState(initial = 0)
    val estado by Sincronizador.estado.collectAsState()
    val hayRed by Sincronizador.hayRed.collectAsState()

    // Order matters. Network loss is checked first and pending changes before errors, so the error
    // message appears only when online with an empty queue. Example: hayRed true, pendientes 3 and
    // an error set gives "Enviando 3 cambio(s)…" in amarillo.
    val (texto, tint) = when {
        !hayRed && pendientes > 0 -> "Sin internet · $pendientes cambio(s) por enviar" to rojo
        !hayRed -> "Sin internet · lo anterior ya está enviado" to amarillo
        pendientes > 0 -> "Enviando $pendientes cambio(s)…" to amarillo
        estado.error != null -> "No se pudo sincronizar · se reintentará" to rojo
        else -> "Todo sincronizado" to verde
    }

    // RoundedCornerShape(50) means 50 percent corners, giving fully rounded ends.
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(50),
        color = tint.copy(alpha = 0.12f)
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // An 8dp circular dot filled with the full-strength tint.
            Box(
                modifier = Modifier
                    .size(8.dp)
                    .clip(CircleShape)
                    .background(tint)
            )
            Spacer(Modifier.width(8.dp))
            Text(
                texto,
                color = tint,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.labelMedium
            )
        }
    }
}
