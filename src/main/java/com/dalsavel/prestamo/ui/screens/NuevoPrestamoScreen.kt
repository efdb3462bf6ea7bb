/*
 * Runs the new-loan wizard: it gathers the debtor, an optional guarantor, the loan type and its
 * terms, then saves through the view model. All form state lives in remembered MutableState values
 * declared at the top of NuevoPrestamoScreen. On each recomposition it derives every field error,
 * the step dots, the renewal plan and the overall valido flag, and hands all of these positionally
 * to NuevoPrestamoScreenContent. Saving happens in guardar, reached from the confirmation dialog,
 * which picks one of three save paths (open, pre-existing or regular/renewal loan). The top-level
 * helpers fill fields from ID-card photos via OCR and track unsaved photo files in fotosTomadas so
 * that replaced files can be deleted.
 */
package com.dalsavel.prestamo.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dalsavel.prestamo.data.AlmacenFotos
import com.dalsavel.prestamo.data.OcrCedula
import com.dalsavel.prestamo.data.Persona
import com.dalsavel.prestamo.data.Prestamo
import com.dalsavel.prestamo.data.PrestamoActivo
import com.dalsavel.prestamo.data.Sesion
import com.dalsavel.prestamo.domain.CalculadoraPrestamo
import com.dalsavel.prestamo.domain.Cotizacion.Companion.dinero
import com.dalsavel.prestamo.domain.Frecuencias
import com.dalsavel.prestamo.domain.LectorCedula
import com.dalsavel.prestamo.domain.OpcionSaldo
import com.dalsavel.prestamo.domain.PlanRenovacion
import com.dalsavel.prestamo.domain.PrestamoAbierto
import com.dalsavel.prestamo.domain.PrestamoExistente
import com.dalsavel.prestamo.domain.Renovacion
import com.dalsavel.prestamo.domain.ValidadorCedula
import com.dalsavel.prestamo.ui.components.LadoCedula
import com.dalsavel.prestamo.ui.components.MascaraMonto
import com.dalsavel.prestamo.ui.components.SelectorClienteViewModel
import com.dalsavel.prestamo.ui.components.limpiarMonto
import com.dalsavel.prestamo.ui.theme.amarillo
import com.dalsavel.prestamo.ui.theme.rojo
import com.dalsavel.prestamo.ui.theme.verde
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Asistente de préstamo nuevo: deudor (con su cédula), garante, tipo (fijo, abierto, que ya
 * existía o renovación) y condiciones. Guarda con [NuevoPrestamoViewModel] y vuelve con [onBack].
 */
@Composable
fun NuevoPrestamoScreen(onBack: () -> Unit, vm: NuevoPrestamoViewModel = viewModel()) {
    // The coroutine scope follows this composition, so OCR jobs launched from gallery or camera
    // picks are cancelled when the screen leaves.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // The rules are collected as State here and read once into reglasActuales below, so renewal
    // limits and the default penalty track the view model's flow.
    val reglas = vm.reglas.collectAsState()
    // estado only creates the state; each call below wraps it in remember so the value survives
    // recomposition instead of being reset.
    fun <T> estado(v: T) = mutableStateOf(v)
    // Deudor
    val existente = remember { estado(false) }
    val renovar = remember { estado(false) }
    val deudorElegidoId = remember { estado<Long?>(null) }
    val zonaDeudor = remember { estado<Long?>(null) }
    val cedula = remember { estado("") }
    val nombres = remember { estado("") }
    val apellidos = remember { estado("") }
    val telefono = remember { estado("") }
    val direccion = remember { estado("") }
    val fotoFrente = remember { estado<String?>(null) }
    val fotoReverso = remember { estado<String?>(null) }
    val fechaNac = remember { estado<String?>(null) }
    val sexo = remember { estado<String?>(null) }
    val vence = remember { estado<String?>(null) }
    val msgDeudor = remember { estado<Pair<Boolean, String>?>(null) }
    // Garante
    val tieneGarante = remember { estado(false) }
    val garanteElegidoId = remember { estado<Long?>(null) }
    val gCedula = remember { estado("") }
    val gNombres = remember { estado("") }
    val gApellidos = remember { estado("") }
    val gTelefono = remember { estado("") }
    val gFotoFrente = remember { estado<String?>(null) }
    val gFotoReverso = remember { estado<String?>(null) }
    val gFechaNac = remember { estado<String?>(null) }
    val gSexo = remember { estado<String?>(null) }
    val gVence = remember { estado<String?>(null) }
    val msgGarante = remember { estado<Pair<Boolean, String>?>(null) }
    // Lectura y diálogos: null = nadie; true = garante; false = deudor.
    val leyendoQuien = remember { estado<Boolean?>(null) }
    // It holds (esGarante, side) while the camera overlay is open, for example (true, FRENTE) for
    // the guarantor's front; null means the camera is closed.
    val camara = remember { estado<Pair<Boolean, LadoCedula>?>(null) }
    // Unlike leyendoQuien, here true means the picker is choosing the debtor and false the
    // guarantor, because the dialog below reads it as paraDeudor.
    val elegirPara = remember { estado<Boolean?>(null) }
    // This is the client id whose credit history covers the form; null hides it.
    val verCreditoDe = remember { estado<Long?>(null) }
    // Tarjetas abiertas
    val abreCedula = remember { estado(true) }
    val abreDatos = remember { estado(false) }
    val abreGarante = remember { estado(false) }
    val abreCondiciones = remember { estado(true) }
    val abrePagosAnt = remember { estado(false) }
    // Condiciones
    val abierto = remember { estado(false) }
    val opcionSaldo = remember { estado<OpcionSaldo?>(null) }
    val penaTexto = remember { estado("") }
    val capitalId = remember { estado<Long?>(null) }
    val monto = remember { estado("") }
    val interes = remember { estado("") }
    val cuotas = remember { estado("") }
    // Daily is the starting frequency, and it is the only one for which saltarDomingos reaches
    // vm.guardar in the regular branch.
    val frecuencia = remember { estado(Frecuencias.DIARIO) }
    val saltarDomingos = remember { estado(false) }
    // dayOfWeek.value runs from 1 (Monday) to 7 (Sunday), so the weekly collection day starts on
    // today's weekday.
    val diaCobro = remember { estado(LocalDate.now().dayOfWeek.value) }
    // The string "NINGUNO" is compared literally in eRecargo and in guardar, where it zeroes the
    // surcharge value and grace days.
    val tipoRecargo = remember { estado("NINGUNO") }
    val valorRecargo = remember { estado("") }
    val diasGracia = remember { estado("") }
    val interesFijo = remember { estado(false) }
    val interesFijoTxt = remember { estado("") }
    val compuesto = remember { estado(false) }
    val interesAtrasado = remember { estado("") }
    // Préstamo que ya existía
    val debeHoy = remember { estado("") }
    val gananciaEx = remember { estado("") }
    val faltan = remember { estado("") }
    val elegirProxima = remember { estado(false) }
    // The next installment defaults to tomorrow, which already satisfies eProxima, since only
    // dates before today are rejected.
    val proxima = remember { estado(LocalDate.now().plusDays(1)) }
    val huboPagos = remember { estado(false) }
    val montoPagos = remember { estado("") }
    val pagosIguales = remember { estado(true) }
    val cantPagos = remember { estado("") }
    val notaEx = remember { estado("") }
    // Guardado
    val intento = remember { estado(false) }
    val errorGuardar = remember { estado<String?>(null) }
    val guardando = remember { estado(false) }
    val confirmando = remember { estado(false) }

    // The Unit key makes the capital load run once when the screen enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { vm.cargarCapitales() }
    val capitales = vm.capitales
    val activos = vm.prestamosActivos
    val reglasActuales = reglas.value

    // ---- Deudor ----
    val eCedula = errorCedula(cedula.value)
    // A blank-padded name fails, for example " A " trims to "A" with length 1 and gives the error.
    val eNombres = if (nombres.value.trim().length < 2) "Escribe los nombres" else null
    val eApellidos = if (apellidos.value.trim().length < 2) "Escribe los apellidos" else null
    val eTelefono = errorTelefono(telefono.value)
    val deudorOk = eCedula == null && eNombres == null && eApellidos == null && eTelefono == null
    // The photos are optional steps, so a missing side shows as pending and never as an error.
    val puntosCedula = listOf(
        PuntoPaso("Frente", if (fotoFrente.value != null) EstadoPaso.COMPLETO else EstadoPaso.PENDIENTE, opcional = true),
        PuntoPaso("Reverso", if (fotoReverso.value != null) EstadoPaso.COMPLETO else EstadoPaso.PENDIENTE, opcional = true))
    // listOfNotNull drops the phone dot, because puntoCampo returns null for a blank optional
    // field.
    val puntosDatos = listOfNotNull(
        puntoCampo("Cédula", cedula.value, eCedula, intento.value),
        puntoCampo("Nombres", nombres.value, eNombres, intento.value),
        puntoCampo("Apellidos", apellidos.value, eApellidos, intento.value),
        puntoCampo("Teléfono", telefono.value, eTelefono, intento.value, opcional = true))
    // ---- Garante: sus errores cuentan solo si hay garante ----
    val usaGarante = tieneGarante.value
    // When tieneGarante is off, every guarantor error is null, so garanteOk is true and the typed
    // guarantor fields are ignored.
    val eGCedula = if (usaGarante) errorCedula(gCedula.value) else null
    val eGNombres = if (usaGarante && gNombres.value.trim().length < 2) "Escribe los nombres" else null
    val eGApellidos = if (usaGarante && gApellidos.value.trim().length < 2) "Escribe los apellidos" else null
    val eGTelefono = if (usaGarante) errorTelefono(gTelefono.value) else null
    val garanteOk = eGCedula == null && eGNombres == null && eGApellidos == null && eGTelefono == null
    val puntosGarante = listOfNotNull(
        puntoCampo("Cédula", gCedula.value, eGCedula, intento.value),
        puntoCampo("Nombres", gNombres.value, eGNombres, intento.value),
        puntoCampo("Apellidos", gApellidos.value, eGApellidos, intento.value),
        puntoCampo("Teléfono", gTelefono.value, eGTelefono, intento.value, opcional = true))

    // ---- Capital ----
    val capitalElegido = capitales.firstOrNull { it.capital.id == capitalId.value }
    // A capital is required only when some exist; with an empty list eCapital stays null and the
    // capital step dot is left out below.
    val eCapital = if (capitales.isNotEmpty() && capitalElegido == null) "Elige el capital" else null

    // ---- Préstamo fijo y renovación ----
    val montoN = monto.value.toDoubleOrNull()?.takeIf { it > 0.0 }
    // Interest accepts any parseable number, including 0.
    val interesN = interes.value.toDoubleOrNull()
    val cuotasN = cuotas.value.toIntOrNull()?.takeIf { it > 0 }
    val eMonto = if (montoN == null) "Escribe el monto" else null
    val eInteres = if (interesN == null) "Escribe el interés" else null
    val eCuotas = if (cuotasN == null) "Escribe las cuotas" else null
    val eRecargo = if (tipoRecargo.value != "NINGUNO" && valorRecargo.value.toDoubleOrNull() == null) "Escribe el recargo" else null
    // This is the sum of all active loan balances for the chosen debtor, and it is what a renewal
    // carries into the new loan.
    val saldoTotal = CalculadoraPrestamo.redondear(activos.sumOf { it.saldo })
    // Renueva solo quien pagó al menos el mínimo de cada préstamo activo.
    val puedeRenovar = activos.all { it.porcentajePagado >= reglasActuales.minPagadoParaRenovar }
    val opcion = opcionSaldo.value ?: OpcionSaldo.SUMAR_CON_INTERES_TOTAL
    // A blank penalty is not an error; only non-numeric text is, and only when renewing with the
    // penalty option.
    val ePena = if (renovar.value && opcion == OpcionSaldo.PENA_SOLO_ANTERIOR &&
        penaTexto.value.isNotBlank() && penaTexto.value.toDoubleOrNull() == null) "Escribe la pena en %" else null
    // A blank or unparseable entry falls back to the rules' default penalty.
    val penaN = penaTexto.value.toDoubleOrNull() ?: reglasActuales.penaRenovacion
    // The renewal plan needs only amount and interest; the installment count is applied later in
    // the summary card.
    val plan: PlanRenovacion? = if (renovar.value && montoN != null && interesN != null)
        Renovacion.calcular(montoN, interesN, saldoTotal, opcion, penaN) else null
    // El cliente recibe en efectivo el monto nuevo: el saldo anterior pasa al préstamo sin salir del capital.
    val entregado = montoN ?: 0.0
    // The frequency dot is always complete, and the capital dot is omitted when there are no
    // capitals to choose.
    val puntosCondiciones = listOfNotNull(
        puntoCampo("Monto", monto.value, eMonto, intento.value),
        puntoCampo("Interés", interes.value, eInteres, intento.value),
        puntoCampo("Cuotas", cuotas.value, eCuotas, intento.value),
        PuntoPaso(Frecuencias.nombre(frecuencia.value), EstadoPaso.COMPLETO),
        if (capitales.isEmpty()) null else PuntoPaso(capitalElegido?.capital?.nombre ?: "Capital",
            if (eCapital == null) EstadoPaso.COMPLETO else EstadoPaso.ERROR))
    // The summary card can be drawn only when amount, interest and installments all parse.
    val resumenPosible = montoN != null && interesN != null && cuotasN != null

    // ---- Préstamo que ya existía ----
    val debeN = debeHoy.value.toDoubleOrNull()?.takeIf { it > 0.0 }
    val ganN = gananciaEx.value.toDoubleOrNull()
    val faltanN = faltan.value.toIntOrNull()?.takeIf { it > 0 }
    val eDebe = if (debeN == null) "Escribe lo que debe hoy" else null
    // A blank profit is allowed; otherwise it must be non-negative and not exceed the amount owed,
    // for example owing 5000 with a profit of 6000 gives the error.
    val eGanancia = if (gananciaEx.value.isNotBlank() && (ganN == null || ganN < 0.0 || (debeN != null && ganN > debeN)))
        "La ganancia no puede pasar de lo que debe" else null
    val eFaltan = if (faltanN == null) "Escribe las cuotas que faltan" else null
    // Today passes, while yesterday gives the error.
    val eProxima = if (proxima.value.isBefore(LocalDate.now())) "La próxima cuota no puede ser antes de hoy" else null
    // This is the installment implied by debt over remaining installments, for example 6000 over 4
    // gives 1500 after redondear.
    val cuotaEx = if (debeN != null && faltanN != null) CalculadoraPrestamo.redondear(debeN / faltanN) else null
    // Cases are checked in order: no earlier payments means no error, then a positive amount is
    // needed, then a positive count only when payments were equal.
    val ePagosAnt = when {
        !huboPagos.value -> null
        (montoPagos.value.toDoubleOrNull() ?: 0.0) <= 0.0 -> "Escribe cuánto pagó"
        pagosIguales.value && (cantPagos.value.toIntOrNull() ?: 0) <= 0 -> "Escribe cuántos pagos hizo"
        else -> null
    }

    // ---- Préstamo abierto ----
    val capitalA = if (existente.value) debeN else montoN
    val eCapitalA = if (existente.value) eDebe else eMonto
    val fijoN = interesFijoTxt.value.toDoubleOrNull()?.takeIf { it > 0.0 }
    // With fixed interest only the fixed amount must be positive; otherwise the percentage error
    // from the regular loan is reused.
    val eInteresA = if (interesFijo.value) (if (fijoN == null) "Escribe el interés" else null) else eInteres
    // The back interest defaults to 0 when blank or unparseable; eAtrasado flags only non-blank
    // invalid text.
    val atrasadoN = interesAtrasado.value.toDoubleOrNull() ?: 0.0
    val eAtrasado = if (interesAtrasado.value.isNotBlank() && interesAtrasado.value.toDoubleOrNull() == null) "Monto no válido" else null
    // This is the first-period interest shown for an open loan: the fixed amount as is, or a
    // percentage of capital, for example capital 10000 at 5 gives redondear(500.0) = 500.
    val interesPrimero = if (capitalA == null) null
        else if (interesFijo.value) fijoN
        else interesN?.let { CalculadoraPrestamo.redondear(capitalA * it / 100.0) }

    // The capital choice counts in every branch. Because abierto is tested first, an open loan
    // that already existed uses the open-loan checks plus back interest and next date, and not the
    // pre-existing ones.
    val condicionesOk = eCapital == null && when {
        abierto.value -> eCapitalA == null && eInteresA == null &&
            (!existente.value || (eAtrasado == null && eProxima == null))
        existente.value -> eDebe == null && eGanancia == null && eFaltan == null && eProxima == null
        else -> eMonto == null && eInteres == null && eCuotas == null && eRecargo == null && ePena == null
    }
    // The earlier-payments error counts whenever existente is set, including for open loans that
    // already existed.
    val valido = deudorOk && garanteOk && condicionesOk && (!existente.value || ePagosAnt == null)

    // Al elegir un cliente existente se cargan sus datos; el deudor trae además sus préstamos activos.
    fun elegir(id: Long, paraDeudor: Boolean) {
        vm.cargarPersona(id) { p ->
            if (paraDeudor) {
                // The chosen debtor's zone is kept so that guardar saves with it instead of the
                // session's zone.
                deudorElegidoId.value = p.id; zonaDeudor.value = p.zonaId
                cedula.value = p.cedula; nombres.value = p.nombres; apellidos.value = p.apellidos
                telefono.value = p.telefono ?: ""; direccion.value = p.direccion ?: ""
                fotoFrente.value = p.fotoCedulaFrente; fotoReverso.value = p.fotoCedulaReverso
                fechaNac.value = p.fechaNacimiento; sexo.value = p.sexo
                // Collapses the ID card section, since a chosen client already has its photos.
                abreCedula.value = false
            } else {
                garanteElegidoId.value = p.id
                gCedula.value = p.cedula; gNombres.value = p.nombres; gApellidos.value = p.apellidos
                gTelefono.value = p.telefono ?: ""
                gFotoFrente.value = p.fotoCedulaFrente; gFotoReverso.value = p.fotoCedulaReverso
                gFechaNac.value = p.fechaNacimiento; gSexo.value = p.sexo
                // Choosing a guarantor switches the guarantor on, so its fields start being
                // validated.
                tieneGarante.value = true
            }
        }
        if (paraDeudor) {
            // Clearing renovar stops a previous debtor's renewal choice from applying to the newly
            // loaded active loans.
            renovar.value = false
            vm.cargarActivos(id)
            vm.cargarSugerencia(id)
        }
    }

    // Each path rebuilds the debtor and guarantor from the current fields and finishes through
    // alListo on success.
    fun guardar() {
        // Closing the dialog first, then marking guardando, disables the Registrar button for the
        // rest of the save.
        confirmando.value = false
        guardando.value = true
        errorGuardar.value = null
        // The cédula is stored in formatted form, names are trimmed, and blank phone or address
        // becomes null.
        val deudor = Persona(
            cedula = ValidadorCedula.formatear(cedula.value), nombres = nombres.value.trim(), apellidos = apellidos.value.trim(),
            telefono = telefono.value.ifBlank { null }, direccion = direccion.value.ifBlank { null },
            fechaNacimiento = fechaNac.value, sexo = sexo.value,
            fotoCedulaFrente = fotoFrente.value, fotoCedulaReverso = fotoReverso.value,
            zonaId = zonaDeudor.value ?: Sesion.zonaEfectiva(null),
        )
        // The guarantor is saved in the debtor's zone.
        val garante = if (!usaGarante) null else Persona(
            cedula = ValidadorCedula.formatear(gCedula.value), nombres = gNombres.value.trim(), apellidos = gApellidos.value.trim(),
            telefono = gTelefono.value.ifBlank { null }, fechaNacimiento = gFechaNac.value, sexo = gSexo.value,
            fotoCedulaFrente = gFotoFrente.value, fotoCedulaReverso = gFotoReverso.value,
            zonaId = deudor.zonaId,
        )
        val hoy = CalculadoraPrestamo.aMillis(LocalDate.now())
        // This is computed on every call, but only the open-existing and existing branches use it.
        val inicioExistente = CalculadoraPrestamo.aMillis(PrestamoExistente.inicioPara(proxima.value, frecuencia.value))
        // Unparsed numbers default to 0 here, and each branch overrides the fields that apply to
        // its loan type.
        val base = Prestamo(
            deudorId = 0, zonaId = deudor.zonaId, monto = montoN ?: 0.0, tasaInteres = interesN ?: 0.0,
            frecuencia = frecuencia.value, numeroCuotas = cuotasN ?: 0, fechaInicio = hoy,
            creadoPor = Sesion.actual?.id, capitalId = capitalId.value,
        )
        // Clearing fotosTomadas after a save keeps these photo files from being deleted if a later
        // pick replaces or removes a side.
        val alListo = { guardando.value = false; fotosTomadas.clear(); onBack() }
        when {
            // An open loan with fixed interest stores tasaInteres 0 and compuesto null, and
            // percentage interest stores no fixed amount. Only this path passes onError, which
            // shows the message and re-enables saving.
            abierto.value -> vm.guardarAbierto(
                deudor, garante,
                base.copy(
                    monto = capitalA ?: 0.0,
                    tasaInteres = if (interesFijo.value) 0.0 else interesN ?: 0.0,
                    interesFijo = if (interesFijo.value) fijoN else null,
                    compuesto = if (interesFijo.value) null else compuesto.value,
                    fechaInicio = if (existente.value) inicioExistente else hoy,
                    tipo = PrestamoAbierto.TIPO,
                ),
                existente.value, atrasadoN, capitalId.value,
                onError = { errorGuardar.value = it; guardando.value = false }, onListo = alListo,
            )
            // The debt is split into capital and rate by PrestamoExistente.partes, with the
            // remaining installments as the count.
            existente.value -> {
                // The !! relies on debeN and faltanN having parsed, which is the only case where
                // eDebe and eFaltan are null.
                val partes = PrestamoExistente.partes(debeN!!, ganN)
                // Equal payments become one entry per payment, for example 3 payments of 500 give
                // three entries of 500; otherwise a single entry holds the total paid.
                val pagos = if (!huboPagos.value) emptyList()
                    else if (pagosIguales.value) List(cantPagos.value.toInt()) { PrestamoExistente.PagoAnterior(montoPagos.value.toDouble(), null) }
                    else listOf(PrestamoExistente.PagoAnterior(montoPagos.value.toDouble(), null))
                // Here saltarDomingos is passed as set, whereas the regular branch applies it only
                // to daily loans.
                vm.guardarExistente(
                    deudor, garante,
                    base.copy(
                        monto = partes.capital, tasaInteres = partes.tasa, numeroCuotas = faltanN!!,
                        fechaInicio = inicioExistente, nota = notaEx.value.ifBlank { null },
                        pagosAnteriores = PrestamoExistente.aJson(pagos),
                    ),
                    saltarDomingos.value, capitalId.value, alListo,
                )
            }
            else -> vm.guardar(
                deudor, garante,
                base.copy(
                    monto = plan?.principal ?: base.monto,
                    tasaInteres = plan?.tasaEfectiva ?: base.tasaInteres,
                    tipoRecargo = tipoRecargo.value,
                    valorRecargo = if (tipoRecargo.value == "NINGUNO") 0.0 else valorRecargo.value.toDoubleOrNull() ?: 0.0,
                    diasGracia = if (tipoRecargo.value == "NINGUNO") 0 else diasGracia.value.toIntOrNull() ?: 0,
                    diaCobro = if (frecuencia.value == Frecuencias.SEMANAL) diaCobro.value else null,
                ),
                saltarDomingos.value && frecuencia.value == Frecuencias.DIARIO,
                if (plan != null) activos.map { it.id } else emptyList(),
                capitalId.value, entregado, alListo,
            )
        }
    }

    // The Box lets the camera and credit history draw over the whole Scaffold.
    Box(Modifier.fillMaxSize()) {
    // The arguments go to NuevoPrestamoScreenContent by position, so their order has to match its
    // parameter list exactly.
    Scaffold(topBar = {
        TopAppBar(title = { Text("Nuevo préstamo", fontWeight = FontWeight.SemiBold) },
            navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, "Volver") } })
    }) { padding -> NuevoPrestamoScreenContent(
        vm, activos, saldoTotal, puedeRenovar, ePena, puntosCedula, puntosDatos, puntosGarante, capitalA, interesPrimero,
        eCapitalA, eInteresA, capitales, capitalElegido, eCapital, cuotaEx, debeN, faltanN, eDebe, eGanancia, eFaltan,
        eProxima, ePagosAnt, resumenPosible, montoN, cuotasN, puntosCondiciones, plan, interesN, valido, deudorOk,
        garanteOk, condicionesOk, existente, renovar, deudorElegidoId, nombres, apellidos, verCreditoDe, elegirPara,
        zonaDeudor, cedula, telefono, direccion, fotoFrente, fotoReverso, fechaNac, sexo, vence, msgDeudor, abreCedula,
        abreDatos, abierto, reglas, opcionSaldo, penaTexto, leyendoQuien, scope, context, camara, gFotoFrente,
        gFotoReverso, gCedula, gNombres, gApellidos, gFechaNac, gSexo, gVence, msgGarante, eCedula, eNombres, eApellidos,
        eTelefono, intento, tieneGarante, abreGarante, eGCedula, eGNombres, eGApellidos, eGTelefono, garanteElegidoId,
        gTelefono, frecuencia, debeHoy, monto, interesFijo, interesFijoTxt, interes, abreCondiciones, eMonto, eAtrasado,
        capitalId, compuesto, interesAtrasado, elegirProxima, proxima, atrasadoN, gananciaEx, faltan, saltarDomingos,
        ganN, huboPagos, montoPagos, pagosIguales, cantPagos, notaEx, abrePagosAnt, entregado, eInteres, eCuotas, cuotas,
        diaCobro, tipoRecargo, eRecargo, valorRecargo, diasGracia, errorGuardar, guardando, confirmando,
    ).invoke(padding) }
    // La cámara y el historial de crédito cubren el formulario.
    camara.value?.let { (esGarante, lado) ->
        CamaraCedulaScreen(lado = lado, onFoto = { archivo ->
            camara.value = null
            nuevoPrestamoScreenDesdeGaleria(scope, context, fotoFrente, fotoReverso, gFotoFrente, gFotoReverso,
                leyendoQuien, cedula, nombres, apellidos, direccion, fechaNac, sexo, vence,
                gCedula, gNombres, gApellidos, gFechaNac, gSexo, gVence, msgGarante, msgDeudor,
                esGarante, lado, Uri.fromFile(archivo))
        }, onCerrar = { camara.value = null })
    }
    // Declared after the camera, the history draws on top of it if both are set.
    verCreditoDe.value?.let { HistorialCreditoScreen(idCliente = it, onVolver = { verCreditoDe.value = null }) }
    }

    // elegirPara is cleared before elegir so the picker closes as soon as a client is chosen.
    elegirPara.value?.let { paraDeudor ->
        SelectorCliente(if (paraDeudor) "Elegir deudor" else "Elegir garante",
            onElegir = { id -> elegirPara.value = null; elegir(id, paraDeudor) },
            onCerrar = { elegirPara.value = null })
    }
    // Both directions use UTC, matching the picker's UTC-midnight millis, so the selected date
    // maps back to the same LocalDate.
    if (elegirProxima.value) {
        val fecha = rememberDatePickerState(
            initialSelectedDateMillis = proxima.value.atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli())
        DatePickerDialog(
            onDismissRequest = { elegirProxima.value = false },
            confirmButton = {
                TextButton(onClick = {
                    fecha.selectedDateMillis?.let {
                        // A dismiss without a selection leaves proxima unchanged.
                        proxima.value = Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate()
                    }
                    elegirProxima.value = false
                }) { Text("Listo") }
            },
        ) { DatePicker(fecha) }
    }
    // The dialog text follows the same branch order as guardar: open, existing, renewal, then
    // regular.
    if (confirmando.value) {
        AlertDialog(
            onDismissRequest = { confirmando.value = false },
            title = { Text("¿Registrar el préstamo?") },
            text = {
                Text("${nombres.value} ${apellidos.value}".trim() + when {
                    // For example "Ana Pérez · préstamo abierto de" followed by the formatted
                    // capital.
                    abierto.value -> " · préstamo abierto de ${dinero(capitalA ?: 0.0)}"
                    existente.value -> " · debe ${dinero(debeN ?: 0.0)} en $faltanN cuotas"
                    // This is reached only when the loan is neither open nor pre-existing, so a
                    // plan computed alongside those types is not shown.
                    plan != null -> " · renovación: ${dinero(plan.total)} en $cuotasN cuotas"
                    else -> " · ${dinero(montoN ?: 0.0)} en $cuotasN cuotas ${textoFrecuencia(frecuencia.value)}"
                })
            },
            confirmButton = { TextButton(onClick = { guardar() }, enabled = !guardando.value) { Text("Registrar") } },
            dismissButton = { TextButton(onClick = { confirmando.value = false }) { Text("Cancelar") } },
        )
    }
}

/**
 * A partial number reports the digits still missing, for example "123" gives "Faltan 8 dígitos";
 * 11 or more digits give no error.
 */
private fun errorCedula(c: String): String? = when {
    c.isEmpty() -> "Escribe la cédula"
    c.length < 11 -> "Faltan ${11 - c.length} dígitos"
    else -> null
}

/**
 * An empty phone is accepted, since it is optional; "555" gives "Faltan 7 dígitos".
 */
private fun errorTelefono(t: String): String? =
    if (t.isNotEmpty() && t.length != 10) "Faltan ${10 - t.length} dígitos" else null

/** Aviso (no error) cuando la cédula completa no pasa el dígito verificador. */
internal fun avisoCedula(c: String): String? =
    if (c.length == 11 && !ValidadorCedula.esValida(c)) "El dígito verificador no coincide. Revisa el número" else null

/**
 * Punto de un paso para un campo: en error si lo tiene y ya se intentó guardar (o tiene texto);
 * pendiente si le falta; completo si está bien. Un campo opcional vacío no se muestra.
 */
internal fun puntoCampo(texto: String, valor: String, error: String?, intento: Boolean, opcional: Boolean = false): PuntoPaso? = when {
    // For example a blank optional phone yields no dot, while a blank required field yields a
    // pending dot before the first save and an error dot after it.
    opcional && valor.isBlank() -> null
    error != null && (intento || valor.isNotEmpty()) -> PuntoPaso(texto, EstadoPaso.ERROR, opcional)
    error != null -> PuntoPaso(texto, EstadoPaso.PENDIENTE, opcional)
    else -> PuntoPaso(texto, EstadoPaso.COMPLETO, opcional)
}

/**
 * This gives the plural wording used after the installment count in the confirmation text.
 */
internal fun textoFrecuencia(f: String): String = Frecuencias.plural(f)

/** Resumen de la tarjeta de la cédula. */
internal fun detalleCedula(frente: String?, reverso: String?, leyendo: Boolean): String = when {
    // Reading takes precedence, so the card shows progress even when both photos already exist.
    leyendo -> "Leyendo la cédula…"
    frente != null && reverso != null -> "Frente y reverso"
    frente != null -> "Solo el frente"
    reverso != null -> "Solo el reverso"
    else -> "Toma o carga las fotos (opcional)"
}

/**
 * Campo de texto del asistente. El error se ve si el campo tiene texto o si ya se intentó guardar.
 * [decimal] limpia el monto y le pone comas de miles; [supporting] es un aviso que no impide
 * guardar; [capturado] lo bloquea siempre y [reservaAdmin] solo para quien no es administrador.
 */
@Composable
internal fun Campo(
    value: String,
    onChange: (String) -> Unit,
    label: String,
    error: String?,
    intento: Boolean,
    modifier: Modifier = Modifier.fillMaxWidth(),
    keyboardType: KeyboardType = KeyboardType.Text,
    decimal: Boolean = false,
    supporting: String? = null,
    capturado: Boolean = false,
    reservaAdmin: Boolean = false,
) {
    // An empty field shows no error until the first save attempt, while a field with text shows
    // its error at once.
    val mostrarError = error != null && (intento || value.isNotEmpty())
    // An error replaces the supporting warning; the warning, in yellow, shows only when there is
    // no visible error.
    val nota = if (mostrarError) error else supporting
    // capturado always disables the field, and reservaAdmin disables it only when the session is
    // not an administrator.
    OutlinedTextField(
        value = value,
        onValueChange = { onChange(if (decimal) limpiarMonto(it) else it) },
        modifier = modifier,
        enabled = !capturado && !(reservaAdmin && !Sesion.esAdmin),
        label = { Text(label) },
        isError = mostrarError,
        supportingText = nota?.let { { Text(it, color = if (mostrarError) rojo else amarillo) } },
        visualTransformation = if (decimal) MascaraMonto else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        singleLine = true,
        shape = RoundedCornerShape(14.dp),
    )
}

/** Registro nuevo o préstamo que ya existía (solo administrador). */
@Composable
internal fun SelectorTipoRegistro(existente: Boolean, onCambiar: (Boolean) -> Unit) {
    // The two chips are exclusive, since selected is derived from the single existente flag.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        FilterChip(selected = !existente, onClick = { onCambiar(false) }, label = { Text("Registro nuevo") })
        FilterChip(selected = existente, onClick = { onCambiar(true) }, label = { Text("Ya existía") })
    }
}

/** Cliente existente elegido, con sus acciones: ver su crédito, cambiarlo o quitarlo. */
@Composable
internal fun ClienteElegido(
    id: Long, nombre: String, subtitulo: String,
    onVerCredito: () -> Unit, onCambiar: () -> Unit, onTerminar: () -> Unit,
) {
    // The name is trimmed so an empty first or last name leaves no stray space.
    Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp)) {
        Column(Modifier.padding(14.dp)) {
            Text(nombre.trim(), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            Text("$subtitulo · #$id", style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f))
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                TextButton(onClick = onVerCredito) { Text("Ver crédito") }
                TextButton(onClick = onCambiar) { Text("Cambiar") }
                TextButton(onClick = onTerminar) { Text("Quitar") }
            }
        }
    }
}

/** Préstamos activos del cliente, su saldo y la opción de renovarlos. */
@Composable
internal fun SaldoCliente(
    activos: List<PrestamoActivo>, saldoTotal: Double, minPagado: Double, puedeRenovar: Boolean,
    renovar: Boolean, onRenovar: (Boolean) -> Unit, opcionSaldo: OpcionSaldo?, onOpcion: (OpcionSaldo) -> Unit,
    penaTexto: String, onPena: (String) -> Unit, ePena: String?,
) {
    // A yellow-tinted card sets this warning apart from the green summary card.
    Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = amarillo.copy(alpha = 0.10f))) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Tiene ${activos.size} préstamo(s) activo(s) · debe ${dinero(saldoTotal)}", fontWeight = FontWeight.SemiBold)
            activos.forEach {
                // The paid percentage is truncated by toInt, so 79.9 displays as 79.
                Text("#${it.id} de ${dinero(it.montoOriginal)} · saldo ${dinero(it.saldo)} · pagado ${it.porcentajePagado.toInt()} % (${it.cuotasPagadas}/${it.cuotasTotal})",
                    style = MaterialTheme.typography.bodySmall)
            }
            // When renewal is not allowed, the switch and the options are hidden entirely.
            if (!puedeRenovar) {
                Text("Para renovar debe haber pagado al menos ${minPagado.toInt()} % de cada préstamo.",
                    style = MaterialTheme.typography.bodySmall, color = rojo)
            } else {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Renovar: el saldo pasa al préstamo nuevo", Modifier.weight(1f))
                    Switch(checked = renovar, onCheckedChange = onRenovar)
                }
                if (renovar) {
                    // With no explicit choice, the first option is shown as selected, matching the
                    // default used in the screen's computation.
                    val elegida = opcionSaldo ?: OpcionSaldo.SUMAR_CON_INTERES_TOTAL
                    listOf(
                        OpcionSaldo.SUMAR_CON_INTERES_TOTAL to "Interés sobre todo",
                        OpcionSaldo.PENA_SOLO_ANTERIOR to "Pena sobre el saldo",
                        OpcionSaldo.SIN_CARGO_ANTERIOR to "Sin cargo al saldo",
                    ).forEach { (op, texto) ->
                        FilterChip(selected = elegida == op, onClick = { onOpcion(op) }, label = { Text(texto) })
                    }
                    if (elegida == OpcionSaldo.PENA_SOLO_ANTERIOR) {
                        // intento is fixed at false here, so the penalty error shows only once
                        // something has been typed.
                        Campo(penaTexto, onPena, "Pena %", ePena, false, keyboardType = KeyboardType.Decimal)
                    }
                }
            }
        }
    }
}

/** Lo que se leyó de la cédula: nacimiento, sexo y vencimiento (en rojo si ya venció). */
@Composable
internal fun ResumenLectura(fechaNac: String?, sexo: String?, vence: String?) {
    // When nothing was read, nothing is drawn.
    if (fechaNac == null && sexo == null && vence == null) return
    val partes = listOfNotNull(fechaNac?.let { "Nació $it" }, sexo?.let { "Sexo $it" }, vence?.let { "Vence $it" })
    // The whole line turns red when LectorCedula reports the expiry date as past.
    Text(partes.joinToString(" · "), style = MaterialTheme.typography.bodySmall,
        color = if (LectorCedula.estaVencida(vence)) rojo else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f))
}

/** Resumen del préstamo de cuotas (o de la renovación) antes de guardar. */
@Composable
internal fun TarjetaResumen(plan: PlanRenovacion?, monto: Double, interes: Double, cuotas: Int) {
    Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = verde.copy(alpha = 0.10f))) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // A renewal shows how the principal was built: the new amount plus the old balance,
            // plus the penalty only when it is above zero.
            if (plan != null) {
                Text("Monto nuevo ${dinero(plan.montoNuevo)} + saldo ${dinero(plan.saldoAnterior)}" +
                    (if (plan.pena > 0.0) " + pena ${dinero(plan.pena)}" else ""), style = MaterialTheme.typography.bodySmall)
                Text("Capital ${dinero(plan.principal)} · interés ${dinero(plan.interes)}")
                // The installment is the plan total divided by the count and rounded, for example
                // 13000 over 26 gives 500.
                Text("Total a pagar ${dinero(plan.total)} · cuota ${dinero(CalculadoraPrestamo.redondear(plan.total / cuotas))}",
                    fontWeight = FontWeight.SemiBold)
            } else {
                // Without a plan the totals come from CalculadoraPrestamo.resumen for the plain
                // amount, rate and count.
                val r = CalculadoraPrestamo.resumen(monto, interes, cuotas)
                Text("Interés ${dinero(r.totalInteres)}")
                Text("Total a pagar ${dinero(r.totalAPagar)} · $cuotas cuotas de ${dinero(r.valorCuota)}",
                    fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

/** Buscador de clientes para elegir deudor o garante. */
@Composable
private fun SelectorCliente(titulo: String, onElegir: (Long) -> Unit, onCerrar: () -> Unit) {
    // viewModel() returns the instance held by the current ViewModelStoreOwner, so it can still
    // hold the last search when the dialog reopens, while texto starts empty.
    val model: SelectorClienteViewModel = viewModel()
    val clientes by model.clientes.collectAsState()
    val texto = remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onCerrar,
        title = { Text(titulo) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Every keystroke triggers a new search with the full text.
                OutlinedTextField(texto.value, { texto.value = it; model.buscar(it) }, Modifier.fillMaxWidth(),
                    label = { Text("Buscar por nombre o cédula") }, singleLine = true)
                LazyColumn(Modifier.heightIn(max = 320.dp)) {
                    // Keying by id keeps rows stable as search results change.
                    items(clientes, key = { it.id }) { c ->
                        Column(Modifier.fillMaxWidth().clickable { onElegir(c.id) }.padding(vertical = 8.dp)) {
                            Text("${c.nombres} ${c.apellidos}", fontWeight = FontWeight.SemiBold)
                            Text(c.cedula, style = MaterialTheme.typography.labelSmall)
                        }
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onCerrar) { Text("Cerrar") } },
    )
}

/** Fotos tomadas en este asistente que aún no se guardaron en ningún cliente. */
private val fotosTomadas = mutableSetOf<String>()

/** La foto del lado [lado] de la cédula, de deudor o de garante según [esGarante]. */
private fun fotoDe(
    fotoFrente: MutableState<String?>, fotoReverso: MutableState<String?>,
    gFotoFrente: MutableState<String?>, gFotoReverso: MutableState<String?>,
    esGarante: Boolean, lado: LadoCedula,
): MutableState<String?> = when {
    // The guarantor's side is picked before the debtor's, with front tested explicitly and back as
    // the fallback.
    esGarante && lado == LadoCedula.FRENTE -> gFotoFrente
    esGarante -> gFotoReverso
    lado == LadoCedula.FRENTE -> fotoFrente
    else -> fotoReverso
}

/**
 * Foto de la galería: se copia a un archivo propio, se lee con OCR y lo leído llena los campos
 * del deudor o del garante ([esGarante]). Lo que no se leyó queda como estaba.
 */
internal fun nuevoPrestamoScreenDesdeGaleria(
    scope: CoroutineScope, context: Context,
    fotoFrente: MutableState<String?>, fotoReverso: MutableState<String?>,
    gFotoFrente: MutableState<String?>, gFotoReverso: MutableState<String?>,
    leyendo: MutableState<Boolean?>,
    cedula: MutableState<String>, nombres: MutableState<String>, apellidos: MutableState<String>,
    direccion: MutableState<String>, fechaNac: MutableState<String?>, sexo: MutableState<String?>,
    vence: MutableState<String?>,
    gCedula: MutableState<String>, gNombres: MutableState<String>, gApellidos: MutableState<String>,
    gFechaNac: MutableState<String?>, gSexo: MutableState<String?>, gVence: MutableState<String?>,
    msgGarante: MutableState<Pair<Boolean, String>?>, msgDeudor: MutableState<Pair<Boolean, String>?>,
    esGarante: Boolean, lado: LadoCedula, uri: Uri,
) {
    // The whole pick runs as one coroutine in the screen's scope, so state updates happen in order
    // after the copy finishes.
    scope.launch {
        // The copy runs on the IO dispatcher; a null result ends the job without touching any
        // field.
        val archivo: File = withContext(Dispatchers.IO) {
            AlmacenFotos.copiarDesdeUri(context, uri, "cedula_${lado.name.lowercase()}")
        } ?: return@launch
        val foto = fotoDe(fotoFrente, fotoReverso, gFotoFrente, gFotoReverso, esGarante, lado)
        // The old file is deleted only if this wizard created it, so a photo loaded from an
        // existing client is never removed.
        foto.value?.takeIf { it in fotosTomadas }?.let { fotosTomadas.remove(it); File(it).delete() }
        fotosTomadas += archivo.path
        foto.value = archivo.path
        // This records whose card is being read, true for the guarantor and false for the debtor,
        // which matches the leyendoQuien encoding.
        leyendo.value = esGarante
        val datos = LectorCedula.analizar(OcrCedula.leerTexto(context, archivo))
        // Only digits are kept, capped at 11, the same rule as typed input.
        datos.numeroCedula?.let { (if (esGarante) gCedula else cedula).value = it.filter(Char::isDigit).take(11) }
        datos.nombres?.let { (if (esGarante) gNombres else nombres).value = it }
        datos.apellidos?.let { (if (esGarante) gApellidos else apellidos).value = it }
        // The address is filled only for the debtor, joined from the parts that were read, for
        // example "Calle 5, Centro"; if all parts are null, the field is left as it was.
        if (!esGarante) listOfNotNull(datos.direccion, datos.sector, datos.municipio)
            .joinToString(", ").ifBlank { null }?.let { direccion.value = it }
        // Each extracted field is written only when read, so a failed read keeps whatever the user
        // already typed.
        datos.fechaNacimiento?.let { (if (esGarante) gFechaNac else fechaNac).value = it }
        datos.sexo?.let { (if (esGarante) gSexo else sexo).value = it }
        datos.vencimiento?.let { (if (esGarante) gVence else vence).value = it }
        (if (esGarante) msgGarante else msgDeudor).value =
            if (datos.vacio) false to "No pude leer datos de esta foto. Prueba con más luz o llena los campos a mano."
            else true to "Datos leídos. Revisa que estén correctos."
        // Clearing this ends the reading state for both debtor and guarantor.
        leyendo.value = null
    }
}

/** Quita la foto de un lado de la cédula (deudor o garante) y borra su archivo. */
internal fun nuevoPrestamoScreenQuitarFoto(
    fotoFrente: MutableState<String?>, fotoReverso: MutableState<String?>,
    gFotoFrente: MutableState<String?>, gFotoReverso: MutableState<String?>,
    esGarante: Boolean, lado: LadoCedula,
) {
    val foto = fotoDe(fotoFrente, fotoReverso, gFotoFrente, gFotoReverso, esGarante, lado)
    // As with replacement, the file is deleted only if this wizard created it; the slot is cleared
    // either way.
    foto.value?.takeIf { it in fotosTomadas }?.let { fotosTomadas.remove(it); File(it).delete() }
    foto.value = null
}
