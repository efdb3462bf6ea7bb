/*
 * Builds a payment-reminder message for one client's installments and passes it to WhatsApp, SMS
 * or the clipboard from two bottom sheets. The amount owed comes from pendiente and the phone
 * number from telefonoWhatsApp, and textoRecordatorio combines them into the text. Both sheets
 * send through abrirWhatsApp or abrirSms. When the app opens, they call Recordados.marcar with the
 * loan's prestamoId. HojaRecordarTodos reads Recordados.lista to decide which client rows already
 * count as sent.
 */
package com.dalsavel.prestamo.ui.components

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.Sms
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dalsavel.prestamo.data.CobroItem
import com.dalsavel.prestamo.domain.CalculadoraPrestamo
import com.dalsavel.prestamo.ui.theme.rojo
import com.dalsavel.prestamo.ui.theme.verde
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale

/**
 * Formats a date as day plus Spanish month name, so 5 March becomes "5 de marzo". It is used for
 * the first overdue date in the message.
 */
private val fLarga = DateTimeFormatter.ofPattern("d 'de' MMMM", Locale("es", "DO"))

/**
 * Locale.US gives a comma for thousands and a dot for decimals, so 1234.5 becomes "RD$ 1,234.50"
 * whatever the device locale is.
 */
private fun dinero(v: Double): String = "RD$ " + "%,.2f".format(Locale.US, v)

/** Lo que le queda por pagar todavía en una cuota. */
fun pendiente(c: CobroItem): Double =
    CalculadoraPrestamo.redondear(c.capital + c.interes + c.recargo - c.montoPagado)

/**
 * Número listo para el enlace de WhatsApp, en formato internacional sin "+" ni espacios.
 * Solo celulares dominicanos (809/829/849) ganan el prefijo automáticamente;
 * lo demás debe traer su código de país (p. ej. 1787...). null si no parece
 * un número válido.
 */
fun telefonoWhatsApp(t: String?): String? {
    // Keeps only the digits, so "(809) 555-1234" becomes "8095551234". A null phone returns null
    // at once.
    val d = t?.filter { it.isDigit() } ?: return null
    return when {
        // A 10-digit number with one of the three listed area codes gets the country code 1
        // prepended, so "8095551234" becomes "18095551234".
        d.length == 10 && d.take(3) in listOf("809", "829", "849") -> "1$d"
        // An 11-digit number that already starts with 1 is returned unchanged.
        d.length == 11 && d.startsWith("1") -> d
        // Any other number with at least 8 digits is returned as typed. Fewer than 8 digits gives
        // null, which disables the send buttons in both sheets.
        d.length >= 8 -> d
        else -> null
    }
}

/**
 * Arma el mensaje de cobranza. Si nada está atrasado avisa que vence hoy; si
 * hay cuotas atrasadas dice desde cuándo y cuántos días, con el total y el recargo.
 */
fun textoRecordatorio(
    negocio: String,
    cuotas: List<CobroItem>,
    hoy: LocalDate = LocalDate.now(),
): String {
    // The list must not be empty, because first() throws on an empty list. The name and the
    // single-installment number come from this first item.
    val primero = cuotas.first()
    // Only the first word of nombres is used, with its first letter capitalized, so "maría josé"
    // becomes "María".
    val nombre = primero.nombres.trim().split(" ").firstOrNull()
        ?.replaceFirstChar { it.uppercase() } ?: primero.nombres

    // The business name is added only when it is not blank. Otherwise the greeting ends right
    // after the client's name.
    val saludo = "Hola $nombre" +
        if (negocio.isNotBlank()) ", le saluda ${negocio.trim()}." else "."
    // The total covers every installment passed in, including ones not yet overdue. The recargo
    // sum is reported separately further down.
    val total = cuotas.sumOf { pendiente(it) }.let(CalculadoraPrestamo::redondear)
    val recargo = cuotas.sumOf { it.recargo }.let(CalculadoraPrestamo::redondear)

    // An installment counts as overdue only if its due date is strictly before hoy, so one due
    // today is not overdue.
    val atrasadas = cuotas.filter { CalculadoraPrestamo.aLocalDate(it.fechaVencimiento).isBefore(hoy) }
    // With no overdue installments, the message says the payment is due today, in singular or
    // plural depending on how many installments were passed in.
    val cuerpo = if (atrasadas.isEmpty()) {
        if (cuotas.size == 1) {
            "Le recordamos que hoy vence su cuota ${primero.numero}" +
                " por *${dinero(total)}*."
        } else {
            "Le recordamos que hoy vencen ${cuotas.size} cuotas" +
                " por un total de *${dinero(total)}*."
        }
    } else {
        // Takes the earliest due date among the overdue installments. The day count is measured
        // from that date.
        val desde = atrasadas.map { CalculadoraPrestamo.aLocalDate(it.fechaVencimiento) }
            .reduce { a, b -> if (a.isBefore(b)) a else b }
        // Whole days from the earliest overdue date to hoy. For example, due 1 March and hoy 11
        // March gives 10.
        val dias = ChronoUnit.DAYS.between(desde, hoy)
        buildString {
            append(
                if (atrasadas.size == 1)
                    "Le recordamos que tiene la cuota ${atrasadas[0].numero} atrasada"
                else "Le recordamos que tiene ${atrasadas.size} cuotas atrasadas"
            )
            // Uses "día" only when the count is exactly 1 and "días" otherwise.
            append(" desde el ${desde.format(fLarga)} (${dias} ${if (dias == 1L) "día" else "días"}).")
            append("\nTotal a pagar: *${dinero(total)}*")
            // The surcharge note appears only when the summed recargo is above zero.
            if (recargo > 0) append(" (incluye ${dinero(recargo)} de recargo)")
            append(".\nPor favor, póngase al día lo antes posible para evitar más recargos.")
        }
    }
    // The final text is the greeting, the body and the closing, each on its own line.
    return "$saludo\n$cuerpo\n¡Gracias!"
}

/**
 * Abre WhatsApp con el texto ya escrito en la conversación del cliente. No lo
 * envía: el que cobra revisa y aprieta enviar. Intenta primero WhatsApp normal,
 * después Business y por último cualquier app que abra el enlace.
 */
fun abrirWhatsApp(context: Context, telefono: String, texto: String): Boolean {
    // Uri.encode percent-encodes the text, so newlines, asterisks and "&" do not break the query
    // string of the link.
    val url = "https://api.whatsapp.com/send?phone=$telefono&text=${Uri.encode(texto)}"
    // The packages are tried in order. The null entry sets no package, which lets the system pick
    // any app that handles the link, such as a browser.
    for (paquete in listOf("com.whatsapp", "com.whatsapp.w4b", null)) {
        try {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    .apply { paquete?.let { setPackage(it) } },
            )
            // Returns after the first startActivity that does not throw. Only
            // ActivityNotFoundException moves on to the next option; any other exception
            // propagates to the caller.
            return true
        } catch (_: ActivityNotFoundException) {
            // probar el siguiente
        }
    }
    // Reached only when none of the three options found an activity.
    return false
}

/** Abre la app de SMS con el mismo texto; true si se pudo abrir. */
fun abrirSms(context: Context, telefono: String, texto: String): Boolean =
    runCatching {
        // The smsto: scheme opens a message to that number, and the sms_body extra pre-fills the
        // text. runCatching turns any exception into a false result.
        context.startActivity(
            Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:$telefono"))
                .putExtra("sms_body", texto),
        )
    }.isSuccess

/**
 * Hoja para recordarle una o varias cuotas a UN cliente. El mensaje se puede
 * editar antes de enviar; el botón principal abre WhatsApp ya redactado. Al
 * abrir WhatsApp o SMS el préstamo queda marcado como recordado.
 */
@Composable
fun HojaRecordatorio(
    cuotas: List<CobroItem>,
    negocio: String,
    onCerrar: () -> Unit,
) {
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    // The sheet assumes every item belongs to the same client. The name, phone and prestamoId are
    // all taken from the first item.
    val primero = cuotas.first()
    val tel = telefonoWhatsApp(primero.telefono)

    // The text is keyed on cuotas, so a different list regenerates the message and discards the
    // user's edits. A recomposition with the same list keeps the edited text.
    var texto by remember(cuotas) { mutableStateOf(textoRecordatorio(negocio, cuotas)) }
    // Holds the latest status line shown at the bottom. Each action overwrites it.
    var aviso by remember { mutableStateOf<String?>(null) }

    ModalBottomSheet(onDismissRequest = onCerrar) {
        Column(
            Modifier.padding(horizontal = 20.dp).padding(bottom = 28.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("Recordatorio de pago", fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium)
            // Shows the raw stored phone, not the normalized one, or "sin teléfono" when it is
            // null.
            Text(
                "${primero.nombres} ${primero.apellidos}${primero.telefono?.let { " · $it" } ?: " · sin teléfono"}",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = .6f),
            )

            OutlinedTextField(
                value = texto,
                onValueChange = { texto = it },
                modifier = Modifier.fillMaxWidth().heightIn(min = 160.dp),
                label = { Text("Mensaje") },
                shape = RoundedCornerShape(14.dp),
            )

            // This warning appears only when the number could not be normalized. In that case the
            // WhatsApp and SMS buttons are disabled, but Copiar still works.
            if (tel == null) {
                Text("Este cliente no tiene un teléfono válido. Agrégalo en su ficha, o copia el mensaje.",
                    style = MaterialTheme.typography.bodySmall, color = rojo)
            }

            Button(
                onClick = {
                    if (tel != null && abrirWhatsApp(context, tel, texto)) {
                        // The loan is marked before the sheet closes, and only after WhatsApp
                        // actually opened.
                        Recordados.marcar(context, primero.prestamoId)
                        onCerrar()
                    } else {
                        // This message is set only if abrirWhatsApp found no app, since the button
                        // is disabled when tel is null.
                        aviso = "No se pudo abrir WhatsApp."
                    }
                },
                enabled = tel != null,
                modifier = Modifier.fillMaxWidth().height(52.dp),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = verde),
            ) {
                Icon(Icons.AutoMirrored.Rounded.Send, null, Modifier.size(18.dp))
                Spacer(Modifier.width(8.dp))
                Text("Abrir WhatsApp", fontWeight = FontWeight.Bold)
            }

            // Alignment.Top keeps the two secondary buttons lined up at their tops.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                OutlinedButton(
                    onClick = {
                        if (tel != null && abrirSms(context, tel, texto)) {
                            // Marked only if the SMS app opened.
                            Recordados.marcar(context, primero.prestamoId)
                        } else {
                            // Unlike the WhatsApp path, a successful SMS leaves the sheet open.
                            aviso = "No se pudo abrir el SMS."
                        }
                    },
                    enabled = tel != null,
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(12.dp),
                ) {
                    Icon(Icons.Rounded.Sms, null, Modifier.size(16.dp))
                    Spacer(Modifier.width(6.dp))
                    Text("SMS")
                }
                // Copies the current, possibly edited, text. This does not mark the loan.
                OutlinedButton(
                    onClick = {
                        clipboard.setText(AnnotatedString(texto))
                        aviso = "Mensaje copiado."
                    },
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(12.dp),
                ) {
                    Icon(Icons.Rounded.ContentCopy, null, Modifier.size(16.dp))
                    Spacer(Modifier.width(6.dp))
                    Text("Copiar")
                }
            }

            // The status line is rendered only after some action has set it.
            aviso?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        }
    }
}

/**
 * Envío uno por uno a los atrasados: por cada cliente, un botón que abre
 * WhatsApp con su mensaje ya escrito. Los ya recordados se muestran con una
 * marca de enviado en lugar del botón.
 */
@Composable
fun HojaRecordarTodos(
    grupos: List<List<CobroItem>>,
    negocio: String,
    onCerrar: () -> Unit,
) {
    val context = LocalContext.current
    // Today's date is remembered once, so recompositions use the same day for both the day counts
    // and the messages.
    val hoy = remember { LocalDate.now() }
    // The set of sent loans is read at composition time. Both the header count and the per-row
    // check marks use it.
    val enviados = Recordados.lista
    // A group counts as pending when its first item's prestamoId is not yet marked. For example, 3
    // of 5 marked shows "Faltan 2 de 5".
    val faltan = grupos.count { it.first().prestamoId !in enviados }

    ModalBottomSheet(onDismissRequest = onCerrar) {
        Column(
            Modifier.padding(horizontal = 20.dp).padding(bottom = 28.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text("Recordar a los atrasados", fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium)
            Text(
                if (faltan == 0) "Ya se les recordó a todos hoy. 👍"
                else "Faltan $faltan de ${grupos.size}. Toca Enviar: se abre WhatsApp con el mensaje; envíalo y vuelve a la app para el siguiente.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = .65f),
            )

            // Each group is one client's installments and must not be empty, because first() and
            // reduce() throw on an empty list.
            grupos.forEach { g ->
                val primero = g.first()
                val tel = telefonoWhatsApp(primero.telefono)
                val hecho = primero.prestamoId in enviados
                // Here the earliest due date is taken over all installments in the group, not only
                // the overdue ones.
                val desde = g.map { CalculadoraPrestamo.aLocalDate(it.fechaVencimiento) }
                    .reduce { a, b -> if (a.isBefore(b)) a else b }
                val dias = ChronoUnit.DAYS.between(desde, hoy)
                // Sent rows get a light green tint. Pending rows use the surface-variant color at
                // half opacity.
                Surface(
                    shape = RoundedCornerShape(12.dp),
                    color = (if (hecho) verde else MaterialTheme.colorScheme.surfaceVariant)
                        .copy(alpha = if (hecho) 0.10f else 0.5f),
                ) {
                    Row(
                        Modifier.fillMaxWidth().padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text("${primero.nombres} ${primero.apellidos}",
                                fontWeight = FontWeight.SemiBold,
                                style = MaterialTheme.typography.bodyMedium)
                            // The amount shown is the group's total pending balance. A missing
                            // phone adds a warning and turns the line red.
                            Text(
                                "${dinero(g.sumOf { pendiente(it) })} · $dias ${if (dias == 1L) "día" else "días"}" +
                                    if (tel == null) " · sin teléfono" else "",
                                style = MaterialTheme.typography.labelSmall,
                                color = if (tel == null) rojo
                                else MaterialTheme.colorScheme.onSurface.copy(alpha = .65f),
                            )
                        }
                        // A marked loan shows a check icon in place of the send button, so it
                        // cannot be resent from this sheet.
                        if (hecho) {
                            Icon(Icons.Rounded.CheckCircle, "Enviado", tint = verde)
                        } else {
                            // The message is built fresh from the group with the remembered hoy.
                            // There is no edit step in this sheet, and a failed open shows no
                            // status text.
                            FilledTonalButton(
                                onClick = {
                                    if (tel != null &&
                                        abrirWhatsApp(context, tel, textoRecordatorio(negocio, g, hoy))
                                    ) {
                                        // The loan is marked only when WhatsApp or another handler
                                        // opened the link.
                                        Recordados.marcar(context, primero.prestamoId)
                                    }
                                },
                                enabled = tel != null,
                                shape = RoundedCornerShape(10.dp),
                                contentPadding = PaddingValues(horizontal = 14.dp),
                            ) {
                                Text("Enviar")
                            }
                        }
                    }
                }
            }
        }
    }
}
