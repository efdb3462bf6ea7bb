/*
 * Shows one client's file: a header with score, level and suggested interest, then a card per loan
 * with its instalments. Dialogs let the user collect, settle, annul, reverse payments and delete
 * the client. ClienteDetalleViewModel is loaded for each clienteId and supplies ficha, the access
 * flag and the actions called here. The composables keep dialog flags and pass ids, amounts and
 * reasons down to it. Within this file, the amount owed on an instalment always comes from
 * pendienteCuota, so the row, the single-payment dialog and the pay-all total agree.
 * ContenidoAbierto shows an open loan's balances and asks for amounts through DialogoMontoAbierto,
 * whose actions are suspend calls returning a String.
 */
package com.dalsavel.prestamo.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dalsavel.prestamo.data.Cuota
import com.dalsavel.prestamo.data.DetallePrestamo
import com.dalsavel.prestamo.data.ESTADOS_CERRADOS
import com.dalsavel.prestamo.data.FichaCliente
import com.dalsavel.prestamo.data.Pago
import com.dalsavel.prestamo.data.Sesion
import com.dalsavel.prestamo.domain.CalculadoraPrestamo
import com.dalsavel.prestamo.domain.Cotizacion.Companion.dinero
import com.dalsavel.prestamo.domain.Cotizacion.Companion.porcentaje
import com.dalsavel.prestamo.domain.PrestamoAbierto
import com.dalsavel.prestamo.ui.components.ConfirmarConClave
import com.dalsavel.prestamo.ui.components.colorNivel
import com.dalsavel.prestamo.ui.theme.rojo
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Shared immutable formatters with Dominican Spanish month abbreviations. fechaCuota prints due
 * dates in CuotaFila, and fechaPago is handed to each payment row.
 */
private val fechaCuota = DateTimeFormatter.ofPattern("d MMM yyyy", Locale("es", "DO"))
private val fechaPago = DateTimeFormatter.ofPattern("d MMM yyyy, h:mm a", Locale("es", "DO"))

/** Lo que falta por pagar de una cuota: capital + interés + recargo − pagado. */
private fun pendienteCuota(c: Cuota): Double =
    CalculadoraPrestamo.redondear(c.capital + c.interes + c.recargo - c.montoPagado)

/** Ficha del cliente: puntaje y nivel, sus préstamos con sus cuotas y las acciones de cobro. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ClienteDetalleScreen(
    clienteId: Long,
    onBack: () -> Unit,
    onEditarCliente: () -> Unit,
    onNuevoCredito: () -> Unit,
    onHistorial: () -> Unit,
    model: ClienteDetalleViewModel = viewModel()
) {
    // Reloads whenever clienteId changes, and again each time the screen enters composition.
    LaunchedEffect(clienteId) { model.cargar(clienteId) }
    val ficha = model.ficha
    // Controls the key-confirmed delete dialog drawn after the Scaffold.
    var eliminar by remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Ficha del cliente", fontWeight = FontWeight.SemiBold) },
                navigationIcon = { BackIconButton(onBack) },
                actions = {
                    IconButton(onClick = onEditarCliente) { Icon(Icons.Rounded.Edit, "Editar") }
                }
            )
        },
        containerColor = MaterialTheme.colorScheme.background
    ) { pad ->
        when {
            // Checked before ficha, so the other-zone message wins even while ficha is still null.
            model.sinAcceso -> Box(Modifier.padding(pad).fillMaxSize(), Alignment.Center) {
                Text("Este cliente es de otra zona.")
            }
            // The spinner shows until ficha is loaded.
            ficha == null -> Box(Modifier.padding(pad).fillMaxSize(), Alignment.Center) {
                CircularProgressIndicator()
            }
            else -> LazyColumn(
                Modifier.padding(pad).fillMaxSize(),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                item { Cabecera(ficha, onHistorial, onNuevoCredito) }
                if (ficha.prestamos.isEmpty()) item { Text("Todavía no tiene préstamos.") }
                // Keyed by loan id, so each card's remembered dialog and expand flags stay with
                // the same loan when the list is rebuilt.
                items(ficha.prestamos, key = { it.prestamo.id }) { TarjetaPrestamo(it, model) }
                // Delete is offered only to admins.
                if (Sesion.esAdmin) item {
                    TextButton(onClick = { eliminar = true }, modifier = Modifier.fillMaxWidth()) {
                        Text("Eliminar cliente", color = rojo)
                    }
                }
            }
        }
    }

    if (eliminar) {
        // The confirm callback returns eliminarCliente's result to ConfirmarConClave, and only a
        // null result leaves the screen through onBack.
        ConfirmarConClave(
            titulo = "¿Eliminar cliente?",
            mensaje = "Solo se elimina un cliente sin préstamos; si tiene, archívalo.",
            onCancelar = { eliminar = false },
        ) { motivo -> model.eliminarCliente(motivo).also { if (it == null) onBack() } }
    }
}

/**
 * Client header: name, an id line, the archived mark, score and level in the level's colour,
 * suggested interest and two navigation buttons.
 */
@Composable
private fun Cabecera(ficha: FichaCliente, onHistorial: () -> Unit, onNuevoCredito: () -> Unit) {
    val p = ficha.persona
    val muted = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
    Card(shape = RoundedCornerShape(18.dp)) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("${p.nombres} ${p.apellidos}", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            // A missing zone or phone is dropped together with its separator: cédula 00112345678,
            // no zone and phone 8095551234 give "00112345678 · 8095551234".
            Text("${p.cedula}${ficha.zonaNombre?.let { " · $it" } ?: ""}${p.telefono?.let { " · $it" } ?: ""}",
                style = MaterialTheme.typography.bodySmall, color = muted)
            if (p.archivado) Text("Archivado", color = rojo, style = MaterialTheme.typography.labelMedium)
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("Puntaje ${ficha.puntaje.valor}", style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold, color = colorNivel(ficha.nivel))
                Text(ficha.nivel, color = colorNivel(ficha.nivel), style = MaterialTheme.typography.labelLarge)
            }
            Text("Interés sugerido: ${porcentaje(ficha.interesSugerido)}", style = MaterialTheme.typography.bodySmall, color = muted)
            // Both buttons get weight(1f), so they split the row evenly.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = onHistorial, modifier = Modifier.weight(1f)) { Text("Historial") }
                Button(onClick = onNuevoCredito, modifier = Modifier.weight(1f)) { Text("Nuevo préstamo") }
            }
        }
    }
}

/**
 * Loan card. Its dialog flags are remembered per card and handed to PrestamoCardContent, and the
 * dialogs they open are drawn after the Card.
 */
@Composable
private fun TarjetaPrestamo(prestamo: DetallePrestamo, model: ClienteDetalleViewModel) {
    val verPagos = remember { mutableStateOf(false) }
    val anular = remember { mutableStateOf(false) }
    val expandido = remember { mutableStateOf(false) }
    val aPagar = remember { mutableStateOf<Cuota?>(null) }
    val confirmarTodas = remember { mutableStateOf(false) }
    val confirmarSaldo = remember { mutableStateOf(false) }
    val muted = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
    // Today's date is captured once per card, so lateness is judged against the date on which the
    // card first appeared.
    val hoy = remember { LocalDate.now() }
    // La cuota de saldo de un préstamo abierto no es una cuota para mostrar.
    val visibles = prestamo.cuotas.filterNot { PrestamoAbierto.esSaldo(it) }
    // An instalment is open when its state is not in ESTADOS_CERRADOS.
    val pendientes = visibles.filter { it.estado !in ESTADOS_CERRADOS }
    // The sum of already rounded amounts goes through redondear again, because adding doubles can
    // leave binary remainders; for example, 0.1 + 0.2 gives 0.30000000000000004.
    val total = CalculadoraPrestamo.redondear(pendientes.sumOf { pendienteCuota(it) })

    Card(
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
    ) {
        with(PrestamoCardContent(prestamo, model, visibles, pendientes, verPagos, anular, expandido,
            muted, hoy, aPagar, confirmarTodas, total, confirmarSaldo)) { Content() }
    }

    // Single-instalment dialog. The amount charged is recomputed from the cuota captured when the
    // dialog opened, and the dialog closes right after pagar is called.
    aPagar.value?.let { c ->
        AlertDialog(
            onDismissRequest = { aPagar.value = null },
            confirmButton = {
                Button(onClick = { model.pagar(c.id, pendienteCuota(c)); aPagar.value = null }) { Text("Cobrar") }
            },
            dismissButton = { TextButton(onClick = { aPagar.value = null }) { Text("Cancelar") } },
            title = { Text("¿Pagar la cuota ${c.numero}?") },
            text = { Text(dinero(pendienteCuota(c))) }
        )
    }
    // Sends one (id, amount) pair per open instalment in a single pagarTodas call. The text shows
    // their count and the rounded total.
    if (confirmarTodas.value) {
        AlertDialog(
            onDismissRequest = { confirmarTodas.value = false },
            confirmButton = {
                Button(onClick = {
                    model.pagarTodas(pendientes.map { it.id to pendienteCuota(it) })
                    confirmarTodas.value = false
                }) { Text("Cobrar") }
            },
            dismissButton = { TextButton(onClick = { confirmarTodas.value = false }) { Text("Cancelar") } },
            title = { Text("¿Pagar todas las cuotas pendientes?") },
            text = { Text("${pendientes.size} cuotas · ${dinero(total)}") }
        )
    }
    // Settles the loan with the view model's current descuento. The text counts the open
    // instalments that will be charged.
    if (confirmarSaldo.value) {
        AlertDialog(
            onDismissRequest = { confirmarSaldo.value = false },
            confirmButton = {
                Button(onClick = {
                    model.saldar(prestamo.prestamo.id, model.descuento)
                    confirmarSaldo.value = false
                }) { Text("Saldar") }
            },
            dismissButton = { TextButton(onClick = { confirmarSaldo.value = false }) { Text("Cancelar") } },
            title = { Text("¿Saldar el préstamo?") },
            text = { Text("Se cobran las ${pendientes.size} cuotas pendientes con ${porcentaje(model.descuento)} de descuento.") }
        )
    }
    if (anular.value) {
        // Remembered inside the if, so the checkbox starts unchecked each time the dialog opens
        // again.
        var devuelto by remember { mutableStateOf(false) }
        // The returned-money flag and the typed reason both go to anular together with the loan
        // id.
        ConfirmarConClave(
            titulo = "¿Anular el préstamo?",
            mensaje = "Préstamo de ${dinero(prestamo.prestamo.monto)}. Sus cuotas pendientes se anulan.",
            boton = "Anular préstamo",
            extra = {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = devuelto, onCheckedChange = { devuelto = it })
                    Text("El cliente devolvió el dinero")
                }
            },
            onCancelar = { anular.value = false },
        ) { motivo -> model.anular(prestamo.prestamo.id, devuelto, motivo) }
    }
    // The payments sheet stays up until its dismissal clears verPagos.
    if (verPagos.value) HojaPagos(prestamo, model) { verPagos.value = false }
}

/** Hoja con los pagos registrados de un préstamo; el admin puede revertir uno. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun HojaPagos(detalle: DetallePrestamo, model: ClienteDetalleViewModel, onCerrar: () -> Unit) {
    // Starts empty, so the empty-list message shows until pagosDe returns.
    var pagos by remember { mutableStateOf<List<Pago>>(emptyList()) }
    val revertir = remember { mutableStateOf<Pago?>(null) }
    // Keyed on detalle: after a reversal the ficha is rebuilt and the list is read again.
    LaunchedEffect(detalle) { pagos = model.pagosDe(detalle.prestamo.id) }
    // A reversal carries the receipt "ANULA-<receipt of the reverted payment>".
    val revertidos = pagos.filter { it.monto < 0 }.map { it.numeroRecibo.removePrefix("ANULA-") }.toSet()
    // Maps each instalment id to its number and is passed to every payment row.
    val numeros = detalle.cuotas.associate { it.id to it.numero }
    val muted = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)

    ModalBottomSheet(onDismissRequest = onCerrar) {
        Text("Pagos del préstamo", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(horizontal = 20.dp))
        if (pagos.isEmpty()) {
            Text("Sin pagos registrados.", color = muted, modifier = Modifier.padding(20.dp))
        }
        LazyColumn(contentPadding = PaddingValues(start = 20.dp, end = 20.dp, bottom = 28.dp)) {
            // HojaPagosItem builds a renderer that is invoked with this LazyItemScope and the
            // index. revertir is passed in, and any non-null value opens the reversal dialog
            // below.
            items(pagos.size) { i -> HojaPagosItem(pagos, revertidos, detalle, numeros, fechaPago, muted, revertir)(this, i) }
        }
    }
    // Confirming sends the payment id and the typed reason to revertir, and the message shows that
    // payment's amount.
    revertir.value?.let { p ->
        ConfirmarConClave(
            titulo = "¿Revertir el pago ${p.numeroRecibo}?",
            mensaje = "Se registra la reversión de ${dinero(p.monto)} y la cuota vuelve a deberlo.",
            boton = "Revertir pago",
            onCancelar = { revertir.value = null },
        ) { motivo -> model.revertir(p.id, motivo) }
    }
}

/** Una cuota en la tarjeta del préstamo; si debe algo, se puede cobrar. */
@Composable
internal fun CuotaFila(cuota: Cuota, hoy: LocalDate, onPagar: () -> Unit) {
    // An instalment counts as late only while it is open, and only if its due date is strictly
    // before hoy or its state is already ATRASADA. A due date equal to hoy is not late.
    val vence = CalculadoraPrestamo.aLocalDate(cuota.fechaVencimiento)
    val abierta = cuota.estado !in ESTADOS_CERRADOS
    val atrasada = abierta && (vence.isBefore(hoy) || cuota.estado == "ATRASADA")
    val muted = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text("Cuota ${cuota.numero}", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
            Text(
                when {
                    // Closed instalments show their state name instead of a date.
                    !abierta -> estadoCuota(cuota.estado)
                    atrasada -> "Atrasada · venció ${vence.format(fechaCuota)}"
                    else -> "Vence ${vence.format(fechaCuota)}"
                },
                style = MaterialTheme.typography.labelSmall, color = if (atrasada) rojo else muted
            )
        }
        // Open rows show what is still owed; closed rows show what was paid.
        Text(dinero(if (abierta) pendienteCuota(cuota) else cuota.montoPagado), fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.bodyMedium)
        if (abierta) TextButton(onClick = onPagar) { Text("Pagar") }
    }
}

/**
 * Any state other than PAGADA or RENOVADA, including unknown ones, shows as Anulada.
 */
private fun estadoCuota(e: String) = when (e) {
    "PAGADA" -> "Pagada"
    "RENOVADA" -> "Renovada"
    else -> "Anulada"
}

/** Préstamo abierto: saldo, interés pendiente y mínimo; cobrar o prestar más. */
@Composable
internal fun ContenidoAbierto(
    prestamo: DetallePrestamo,
    model: ClienteDetalleViewModel,
    onVerPagos: () -> Unit,
    onAnular: () -> Unit,
) {
    // Flags for the two amount dialogs drawn after the column.
    var cobrar by remember { mutableStateOf(false) }
    var prestarMas by remember { mutableStateOf(false) }
    val cuotas = prestamo.cuotas
    val muted = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("Préstamo abierto · ${estadoPrestamo(prestamo.prestamo.estado)}", fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleSmall)
        // Balance, pending interest and minimum are all computed by PrestamoAbierto from the full,
        // unfiltered instalment list.
        Text("Saldo: ${dinero(PrestamoAbierto.saldoCapital(cuotas))}", style = MaterialTheme.typography.bodyMedium)
        Text("Interés pendiente: ${dinero(PrestamoAbierto.interesPendiente(cuotas))} · mínimo ${dinero(PrestamoAbierto.minimo(cuotas))}",
            style = MaterialTheme.typography.labelSmall, color = muted)
        // Cobrar and Prestar más appear only for states other than PAGADO, RENOVADO and ANULADO.
        val activo = prestamo.prestamo.estado !in setOf("PAGADO", "RENOVADO", "ANULADO")
        if (activo) Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = { cobrar = true }, modifier = Modifier.weight(1f)) { Text("Cobrar") }
            OutlinedButton(onClick = { prestarMas = true }, modifier = Modifier.weight(1f)) { Text("Prestar más") }
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            TextButton(onClick = onVerPagos) { VerPagosLabel() }
            // Anular is admin-only. Unlike the collect buttons, it still shows for a PAGADO loan.
            if (Sesion.esAdmin && prestamo.prestamo.estado !in setOf("RENOVADO", "ANULADO")) {
                TextButton(onClick = onAnular) { AnularLabel() }
            }
        }
    }
    val id = prestamo.prestamo.id
    // The elvis operator turns the view model's nullable result into a String to fit accion's
    // non-null return type. The loan id is captured once for both dialogs.
    if (cobrar) DialogoMontoAbierto("Cobrar", "Cobrar", { model.cobrarAbierto(id, it) ?: "" }) { cobrar = false }
    if (prestarMas) DialogoMontoAbierto("Prestar más", "Prestar", { model.prestarMas(id, it) ?: "" }) { prestarMas = false }
}

/** Pide un monto para una acción del préstamo abierto; muestra el error que devuelva. */
@Composable
private fun DialogoMontoAbierto(titulo: String, boton: String, accion: suspend (Double) -> String, onCerrar: () -> Unit) {
    // The scope is tied to this dialog's composition, so coroutines launched with it are cancelled
    // when the dialog leaves.
    val scope = rememberCoroutineScope()
    val monto = remember { mutableStateOf("") }
    // trabajando and error are shared with DialogoMontoAbiertoContent, which receives accion.
    // Outside taps are ignored while trabajando is true, but Cancelar calls onCerrar regardless.
    val trabajando = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = { if (!trabajando.value) onCerrar() },
        confirmButton = { DialogoMontoAbiertoContent(scope, accion, onCerrar, monto, trabajando, error, boton) },
        dismissButton = { TextButton(onClick = onCerrar) { Text("Cancelar") } },
        title = { Text(titulo) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The amount is stored exactly as typed, with no filtering here.
                OutlinedTextField(
                    value = monto.value, onValueChange = { monto.value = it }, label = { Text("Monto") },
                    singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
                )
                // Any non-null error text is shown in red under the field.
                error.value?.let { Text(it, color = rojo, style = MaterialTheme.typography.bodySmall) }
            }
        }
    )
}

@Composable
internal fun ConfirmarSaldoLabel() { Text("Saldar con descuento") }

@Composable
internal fun VerPagosLabel() { Text("Ver pagos") }

@Composable
internal fun AnularLabel() { Text("Anular", color = rojo) }
