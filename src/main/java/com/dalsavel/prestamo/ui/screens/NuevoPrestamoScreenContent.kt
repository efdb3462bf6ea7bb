/*
 * Renders the body of the new-loan form as a composable that takes the outer padding and stacks
 * step cards in one scrolling column. The caller hoists every editable field as a MutableState and
 * passes it in, along with values it has already worked out from them: parsed numbers, error
 * strings and the deudorOk, garanteOk and condicionesOk flags. Each card reads these states and
 * its content object writes back to them. The owner then recomputes the derived values and builds
 * a new instance for the next composition. Nothing is saved here: the final button either marks
 * errors and opens the failing cards, or sets confirmando.
 */
package com.dalsavel.prestamo.ui.screens

import com.dalsavel.prestamo.domain.Cotizacion.Companion.dinero
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.imePadding
import com.dalsavel.prestamo.data.PrestamoActivo
import com.dalsavel.prestamo.data.Reglas
import com.dalsavel.prestamo.data.SaldoCapital
import com.dalsavel.prestamo.data.Sesion
import com.dalsavel.prestamo.domain.Frecuencias
import com.dalsavel.prestamo.domain.OpcionSaldo
import com.dalsavel.prestamo.domain.PlanRenovacion
import com.dalsavel.prestamo.ui.components.LadoCedula
import com.dalsavel.prestamo.ui.theme.rojo
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.CoroutineScope

internal class NuevoPrestamoScreenContent(
    private val vm: NuevoPrestamoViewModel,
    private val activos: List<PrestamoActivo>,
    private val saldoTotal: Double,
    private val puedeRenovar: Boolean,
    private val ePena: String?,
    private val puntosCedula: List<PuntoPaso>,
    private val puntosDatos: List<PuntoPaso>,
    private val puntosGarante: List<PuntoPaso>,
    private val capitalA: Double?,
    private val interesPrimero: Double?,
    private val eCapitalA: String?,
    private val eInteresA: String?,
    private val capitales: List<SaldoCapital>,
    private val capitalElegido: SaldoCapital?,
    private val eCapital: String?,
    private val cuotaEx: Double?,
    private val debeN: Double?,
    private val faltanN: Int?,
    private val eDebe: String?,
    private val eGanancia: String?,
    private val eFaltan: String?,
    private val eProxima: String?,
    private val ePagosAnt: String?,
    private val resumenPosible: Boolean,
    private val montoN: Double?,
    private val cuotasN: Int?,
    private val puntosCondiciones: List<PuntoPaso>,
    private val plan: PlanRenovacion?,
    private val interesN: Double?,
    private val valido: Boolean,
    private val deudorOk: Boolean,
    private val garanteOk: Boolean,
    private val condicionesOk: Boolean,
    private val existente: MutableState<Boolean>,
    private val renovar: MutableState<Boolean>,
    private val deudorElegidoId: MutableState<Long?>,
    private val nombres: MutableState<String>,
    private val apellidos: MutableState<String>,
    private val verCreditoDe: MutableState<Long?>,
    private val elegirPara: MutableState<Boolean?>,
    private val zonaDeudor: MutableState<Long?>,
    private val cedula: MutableState<String>,
    private val telefono: MutableState<String>,
    private val direccion: MutableState<String>,
    private val fotoFrente: MutableState<String?>,
    private val fotoReverso: MutableState<String?>,
    private val fechaNac: MutableState<String?>,
    private val sexo: MutableState<String?>,
    private val vence: MutableState<String?>,
    private val msgDeudor: MutableState<Pair<Boolean, String>?>,
    private val abreCedula: MutableState<Boolean>,
    private val abreDatos: MutableState<Boolean>,
    private val abierto: MutableState<Boolean>,
    private val reglas: State<Reglas>,
    private val opcionSaldo: MutableState<OpcionSaldo?>,
    private val penaTexto: MutableState<String>,
    private val leyendoQuien: MutableState<Boolean?>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val camara: MutableState<Pair<Boolean, LadoCedula>?>,
    private val gFotoFrente: MutableState<String?>,
    private val gFotoReverso: MutableState<String?>,
    private val gCedula: MutableState<String>,
    private val gNombres: MutableState<String>,
    private val gApellidos: MutableState<String>,
    private val gFechaNac: MutableState<String?>,
    private val gSexo: MutableState<String?>,
    private val gVence: MutableState<String?>,
    private val msgGarante: MutableState<Pair<Boolean, String>?>,
    private val eCedula: String?,
    private val eNombres: String?,
    private val eApellidos: String?,
    private val eTelefono: String?,
    private val intento: MutableState<Boolean>,
    private val tieneGarante: MutableState<Boolean>,
    private val abreGarante: MutableState<Boolean>,
    private val eGCedula: String?,
    private val eGNombres: String?,
    private val eGApellidos: String?,
    private val eGTelefono: String?,
    private val garanteElegidoId: MutableState<Long?>,
    private val gTelefono: MutableState<String>,
    private val frecuencia: MutableState<String>,
    private val debeHoy: MutableState<String>,
    private val monto: MutableState<String>,
    private val interesFijo: MutableState<Boolean>,
    private val interesFijoTxt: MutableState<String>,
    private val interes: MutableState<String>,
    private val abreCondiciones: MutableState<Boolean>,
    private val eMonto: String?,
    private val eAtrasado: String?,
    private val capitalId: MutableState<Long?>,
    private val compuesto: MutableState<Boolean>,
    private val interesAtrasado: MutableState<String>,
    private val elegirProxima: MutableState<Boolean>,
    private val proxima: MutableState<LocalDate>,
    private val atrasadoN: Double,
    private val gananciaEx: MutableState<String>,
    private val faltan: MutableState<String>,
    private val saltarDomingos: MutableState<Boolean>,
    private val ganN: Double?,
    private val huboPagos: MutableState<Boolean>,
    private val montoPagos: MutableState<String>,
    private val pagosIguales: MutableState<Boolean>,
    private val cantPagos: MutableState<String>,
    private val notaEx: MutableState<String>,
    private val abrePagosAnt: MutableState<Boolean>,
    private val entregado: Double,
    private val eInteres: String?,
    private val eCuotas: String?,
    private val cuotas: MutableState<String>,
    private val diaCobro: MutableState<Int>,
    private val tipoRecargo: MutableState<String>,
    private val eRecargo: String?,
    private val valorRecargo: MutableState<String>,
    private val diasGracia: MutableState<String>,
    private val errorGuardar: MutableState<String?>,
    private val guardando: MutableState<Boolean>,
    private val confirmando: MutableState<Boolean>,
) : @Composable (PaddingValues) -> Unit {
    @Composable
    override fun invoke(padding: PaddingValues) {
        
            // The modifier order matters. The outer padding comes first, then the size, then
            // scrolling. imePadding comes after verticalScroll, so the scrolling area shrinks
            // above the keyboard. The 20/8 dp inner margin goes last, inside the scrollable area.
            Column(Modifier
                .padding(padding)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .imePadding()
                .padding(horizontal = 20.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {

                // ---- 1) Quién: deudor y tipo de operación ----
                if (Sesion.esAdmin) {
                    // Only admins can switch between recording an already existing loan and a new
                    // one. Turning existente on also clears renovar.
                    SelectorTipoRegistro(existente = existente.value,
                        onCambiar = { existente.value = it; if (it) renovar.value = false })
                }
                // Section 1 picks the debtor. A chosen client shows a card with its own actions;
                // otherwise a search button is shown.
                Seccion("Deudor")
                // Read once, so the callbacks below capture a fixed id for this composition
                // instead of reading the state when they run.
                val idDeudor = deudorElegidoId.value
                if (idDeudor != null) {
                    // onCambiar sets elegirPara to true, the same flag the search button sets.
                    // onTerminar wipes every debtor field, the photos and the ID data, drops
                    // renovar and the loaded active loans through vm.limpiarActivos, and reopens
                    // the ID card while closing the data card, so entry starts again from the ID
                    // step.
                    ClienteElegido(idDeudor, "${nombres.value} ${apellidos.value}", "Cliente existente",
                        onVerCredito = { verCreditoDe.value = idDeudor },
                        onCambiar = {
                            elegirPara.value = true
                        },
                        onTerminar = {
                            deudorElegidoId.value = null; zonaDeudor.value = null
                            cedula.value = ""; nombres.value = ""; apellidos.value = ""; telefono.value = ""; direccion.value = ""
                            fotoFrente.value = null; fotoReverso.value = null
                            fechaNac.value = null; sexo.value = null; vence.value = null
                            msgDeudor.value = null; renovar.value = false; vm.limpiarActivos()
                            abreCedula.value = true; abreDatos.value = false
                        })
                    // The balance and renewal panel appears only when the chosen client has active
                    // loans and the form is a new, non-open loan. For an existing or an open loan,
                    // renewal does not apply.
                    if (activos.isNotEmpty() && !existente.value && !abierto.value) {
                        val reglasActuales = reglas.value
                        // The renewal threshold comes from the current reglas snapshot. The
                        // penalty text filter keeps only digits and dots, so typing "12a.5" stores
                        // "12.5". Parsing the text is left to whatever reads penaTexto.
                        SaldoCliente(activos, saldoTotal, reglasActuales.minPagadoParaRenovar, puedeRenovar,
                            renovar.value, { renovar.value = it }, opcionSaldo.value, { opcionSaldo.value = it },
                            penaTexto.value, { penaTexto.value = it.filter { ch -> ch.isDigit() || ch == '.' } }, ePena)
                    }
                } else {
                    // With no debtor chosen, this button sets elegirPara to true, the same flag
                    // onCambiar sets above.
                    OutlinedButton(onClick = { elegirPara.value = true }, Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(14.dp)) {
                        Icon(Icons.Filled.Search, null); Spacer(Modifier.width(10.dp))
                        Text("Cliente existente", fontWeight = FontWeight.SemiBold)
                    }
                }
                // ---- 2) Cédula ----
                val usaCedula = idDeudor != null
                // The ID card is never locked, has no forced state and no header widget. Its open
                // state is simply abreCedula, flipped by the toggle.
                val cedulaAbierto = abreCedula.value
                val cedulaAlternar = { abreCedula.value = !abreCedula.value }
                val cedulaBloquear = false
                val cedulaPaso: EstadoPaso? = null
                val cedulaApp: (@Composable () -> Unit)? = null
                // leyendoQuien is a nullable Boolean. Only false sets the third argument, so null
                // and true both pass false.
                val cedulaResumen = detalleCedula(fotoFrente.value, fotoReverso.value, leyendoQuien.value == false)
                // The content builds a new CedulaDeudorTarjetaContent on every composition. It
                // receives the guarantor photo and ID states as well as the debtor's.
                TarjetaPaso(
                    "Cédula del deudor",
                    cedulaResumen,
                    puntosCedula,
                    cedulaAbierto,
                    cedulaAlternar,
                    cedulaBloquear,
                    cedulaPaso,
                    cedulaApp,
                    { CedulaDeudorTarjetaContent(usaCedula, scope, context, fotoFrente, fotoReverso, leyendoQuien, camara, gFotoFrente, gFotoReverso, cedula, nombres, apellidos, direccion, fechaNac, sexo, vence, gCedula, gNombres, gApellidos, gFechaNac, gSexo, gVence, msgGarante, msgDeudor).run { Content() } }
                )
                // ---- 3) Datos del deudor ----
                val datosResumen =
                    if (nombres.value.isBlank() && apellidos.value.isBlank()) "Toca para escribir o revisar los datos"
                    else "${nombres.value} ${apellidos.value}".trim()
                // The data card follows the same pattern as the ID card. Its summary falls back to
                // a hint only when both names are blank; otherwise it shows the trimmed full name,
                // so "Ana " plus "" becomes "Ana".
                val datosAbierto = abreDatos.value
                val datosAlternar = { abreDatos.value = !abreDatos.value }
                val datosBloquear = false
                val datosPaso: EstadoPaso? = null
                val datosApp: (@Composable () -> Unit)? = null
                // usaCedula is true once a client is chosen. The data content receives it together
                // with the validation errors and intento.
                TarjetaPaso(
                    "Datos del deudor",
                    datosResumen,
                    puntosDatos,
                    datosAbierto,
                    datosAlternar,
                    datosBloquear,
                    datosPaso,
                    datosApp,
                    { DatosDeudorTarjetaContent(eCedula, usaCedula, eNombres, eApellidos, eTelefono, cedula, intento, nombres, apellidos, telefono, direccion).run { Content() } }
                )
                // ---- 4) Garante ----
                val usaGarante = tieneGarante.value
                // The branches are checked in order. With the guarantor switched off, the summary
                // reads "Sin garante" whatever names are stored. With it on and both names blank,
                // it asks the user to complete the card.
                val garanteResumen = when {
                    !usaGarante -> "Sin garante"
                    gNombres.value.isBlank() && gApellidos.value.isBlank() -> "Toca para completar"
                    else -> "${gNombres.value} ${gApellidos.value}".trim()
                }
                // With no guarantor, the card shows no points, stays closed even if abreGarante is
                // true, and is forced to PENDIENTE. With a guarantor, it takes its state from
                // puntosGarante.
                val garantePuntos = if (usaGarante) puntosGarante else emptyList()
                val garanteAbierto = usaGarante && abreGarante.value
                val garanteAlternar = { abreGarante.value = !abreGarante.value }
                // The lock flag is true exactly when a guarantor is in use. Other cards always
                // pass false.
                val garanteBloquear = usaGarante
                val garantePaso = if (usaGarante) null else EstadoPaso.PENDIENTE
                // The header slot always shows the switch, which changes both tieneGarante and
                // abreGarante. This lets the card be enabled while its body is collapsed.
                val garanteApp: (@Composable () -> Unit)? = { TieneGaranteSwitchContent(tieneGarante, abreGarante).Content() }
                // The guarantor content also gets the debtor states and verCreditoDe and
                // elegirPara, so it can act on the debtor fields and open the client chooser.
                TarjetaPaso(
                    "Garante",
                    garanteResumen,
                    garantePuntos,
                    garanteAbierto,
                    garanteAlternar,
                    garanteBloquear,
                    garantePaso,
                    garanteApp,
                    { GaranteTarjetaContent(scope, context, garanteElegidoId, gCedula, gNombres, gApellidos, gTelefono, gFotoFrente, gFotoReverso, gFechaNac, gSexo, gVence, msgGarante, leyendoQuien, camara, fotoFrente, fotoReverso, cedula, nombres, apellidos, direccion, fechaNac, sexo, vence, msgDeudor, intento, verCreditoDe, elegirPara, eGCedula, eGNombres, eGApellidos, eGTelefono) }
                )
                // ---- Tipo de préstamo ----
                Seccion("Tipo de préstamo")
                // Choosing an open loan also clears renovar, so an open loan never carries the
                // renewal flag. Going back to a new loan leaves renovar untouched.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    FilterChip(selected = !abierto.value, onClick = { abierto.value = false },
                        label = { Text("Préstamo nuevo") })
                    FilterChip(selected = abierto.value, onClick = { abierto.value = true; renovar.value = false },
                        label = { Text("Préstamo abierto") })
                }
                // The open-loan card replaces the conditions cards. Its title changes when the
                // open loan already existed.
                if (abierto.value) {
                    val aTitulo = if (existente.value) "Préstamo abierto que ya existía" else "Préstamo abierto"
                    // The summary appears only when both numbers parsed. For example, capital
                    // 10000 and interest 1000 give dinero(10000.0), " · interés ", dinero(1000.0)
                    // and then Frecuencias.singular of the chosen frequency.
                    val aResumen = if (capitalA != null && interesPrimero != null)
                        "${dinero(capitalA)} · interés ${dinero(interesPrimero)} ${Frecuencias.singular(frecuencia.value)}"
                    else "Capital, interés y frecuencia"
                    // listOfNotNull drops any null point, including the capital point when there
                    // are no capitals. The first point switches between debeHoy and monto
                    // depending on existente. The interest point reads interesFijoTxt when
                    // interesFijo is on, and interes otherwise.
                    val aPuntos = listOfNotNull(
                        puntoCampo(if (existente.value) "Debe hoy" else "Capital", if (existente.value) debeHoy.value else monto.value, eCapitalA, intento.value),
                        puntoCampo("Interés", if (interesFijo.value) interesFijoTxt.value else interes.value, eInteresA, intento.value),
                        PuntoPaso(Frecuencias.nombre(frecuencia.value), EstadoPaso.COMPLETO),
                        if (capitales.isEmpty()) null else PuntoPaso(capitalElegido?.capital?.nombre ?: "Capital",
                            if (eCapital == null) EstadoPaso.COMPLETO else EstadoPaso.ERROR))
                    // abreCondiciones is shared with the "Lo que debe hoy" and "Condiciones"
                    // cards. Given the existente and abierto checks, exactly one of the three is
                    // rendered at a time.
                    val aAbierto = abreCondiciones.value
                    val aAlternar = { abreCondiciones.value = !abreCondiciones.value }
                    val aBloquear = false
                    val aPaso: EstadoPaso? = null
                    val aApp: (@Composable () -> Unit)? = null
                    TarjetaPaso(
                        aTitulo,
                        aResumen,
                        aPuntos,
                        aAbierto,
                        aAlternar,
                        aBloquear,
                        aPaso,
                        aApp,
                        { TarjetaPasoContent(capitales, eCapital, eDebe, eMonto, eInteresA, eAtrasado, eProxima, capitalA, interesPrimero, existente, capitalId, debeHoy, intento, monto, interesFijo, interesFijoTxt, interes, frecuencia, abierto, compuesto, interesAtrasado, elegirProxima, proxima, atrasadoN).run { invoke() } }
                    )
                }
                // ---- Lo que debe hoy (préstamo existente) ----
                if (existente.value) {
                    // This card is only for an existing loan that is not open. An existing open
                    // loan uses the card above instead.
                    if (!abierto.value) {
                        // The summary relies on cuotaEx being non-null only when debeN is too,
                        // because of the !!. For example, debeN 6000, faltanN 4 and cuotaEx 1500
                        // give "dinero(6000.0) · 4 cuotas de dinero(1500.0)".
                        val dResumen = if (cuotaEx != null)
                            "${dinero(debeN!!)} · ${faltanN} cuotas de ${dinero(cuotaEx)}" else "Saldo, cuotas que faltan y próxima fecha"
                        // The ganancia point is optional. The next-date point shows the day number
                        // and the abbreviated month in Spanish, formatted with the es-DO locale,
                        // and it turns ERROR when eProxima is set.
                        val dPuntos = listOfNotNull(
                            puntoCampo("Debe hoy", debeHoy.value, eDebe, intento.value),
                            puntoCampo("Ganancia", gananciaEx.value, eGanancia, intento.value, opcional = true),
                            puntoCampo("Cuotas", faltan.value, eFaltan, intento.value),
                            PuntoPaso(Frecuencias.nombre(frecuencia.value), EstadoPaso.COMPLETO),
                            PuntoPaso("Próxima ${proxima.value.format(DateTimeFormatter.ofPattern("d MMM", Locale("es", "DO")))}",
                                if (eProxima == null) EstadoPaso.COMPLETO else EstadoPaso.ERROR))
                        // The capital point is added only when there are capitals to choose from,
                        // with the same rule as the open-loan card.
                        val dPuntos2 = if (capitales.isEmpty()) dPuntos else dPuntos + PuntoPaso(capitalElegido?.capital?.nombre ?: "Capital",
                            if (eCapital == null) EstadoPaso.COMPLETO else EstadoPaso.ERROR)
                        val dAbierto = abreCondiciones.value
                        val dAlternar = { abreCondiciones.value = !abreCondiciones.value }
                        val dBloquear = false
                        val dPaso: EstadoPaso? = null
                        val dApp: (@Composable () -> Unit)? = null
                        // The content object is invoked with this card's scope as its receiver.
                        TarjetaPaso(
                            "Lo que debe hoy",
                            dResumen,
                            dPuntos2,
                            dAbierto,
                            dAlternar,
                            dBloquear,
                            dPaso,
                            dApp,
                            { NuevoPrestamoTarjetaContent(capitales, eCapital, eDebe, eGanancia, eFaltan, eProxima, cuotaEx, capitalId, debeHoy, intento, gananciaEx, faltan, frecuencia, saltarDomingos, elegirProxima, proxima, faltanN, debeN, ganN)(this) }
                        )
                    }
                    // ---- Pagos anteriores (opcional) ----
                    run {
                        // A summary of the payments shows only when payments are marked and have
                        // no error. Unparseable montoPagos counts as 0.0. With equal payments,
                        // cantPagos "3" and montoPagos "500" give "3 pagos de dinero(500.0)".
                        // Otherwise a lone note gives "Con nota", and anything else gives
                        // "Opcional".
                        val pResumen = when {
                            huboPagos.value && ePagosAnt == null -> {
                                val total = montoPagos.value.toDoubleOrNull() ?: 0.0
                                if (pagosIguales.value) "${cantPagos.value} pagos de ${dinero(total)}" else "Total pagado ${dinero(total)}"
                            }
                            notaEx.value.isNotBlank() -> "Con nota"; else -> "Opcional"
                        }
                        // Both points are optional. Having no prior payments shows as PARCIAL
                        // rather than as an error. The note point never gets an error string.
                        val pPuntos = listOfNotNull(
                            if (!huboPagos.value) PuntoPaso("Sin pagos anteriores", EstadoPaso.PARCIAL, opcional = true)
                            else PuntoPaso("Pagos anteriores", if (ePagosAnt == null) EstadoPaso.COMPLETO else EstadoPaso.ERROR, opcional = true),
                            puntoCampo("Nota", notaEx.value, null, intento.value, opcional = true))
                        val pAbierto = abrePagosAnt.value
                        val pAlternar = { abrePagosAnt.value = !abrePagosAnt.value }
                        val pBloquear = false
                        val pPaso: EstadoPaso? = null
                        val pApp: (@Composable () -> Unit)? = null
                        // This card shows for every existing loan, open or not. Its open state,
                        // abrePagosAnt, is separate from the conditions cards.
                        TarjetaPaso(
                            "Pagos anteriores y nota",
                            pResumen,
                            pPuntos,
                            pAbierto,
                            pAlternar,
                            pBloquear,
                            pPaso,
                            pApp,
                            { PagosAnterioresTarjetaContent(ePagosAnt, huboPagos, pagosIguales, cantPagos, intento, montoPagos, notaEx).invoke(this) }
                        )
                    }
                }
                // ---- 5) Condiciones ----
                if (!existente.value && !abierto.value) {
                    // A new, non-open loan gets the full conditions card. The summary asserts
                    // montoN whenever resumenPosible is true, so the caller must only set that
                    // flag once montoN has parsed.
                    val cResumen = if (resumenPosible)
                        "${dinero(montoN!!)} · ${interes.value}% · ${cuotasN} cuotas ${textoFrecuencia(frecuencia.value)}"
                    else "Monto, interés y cuotas"
                    val cAbierto = abreCondiciones.value
                    val cAlternar = { abreCondiciones.value = !abreCondiciones.value }
                    val cBloquear = false
                    val cPaso: EstadoPaso? = null
                    val cApp: (@Composable () -> Unit)? = null
                    // NuevoPrestamoFormContent receives vm, the renewal plan and the entregado
                    // amount, together with the interest, installment, frequency, collection day,
                    // surcharge and grace-day states.
                    TarjetaPaso(
                        "Condiciones",
                        cResumen,
                        puntosCondiciones,
                        cAbierto,
                        cAlternar,
                        cBloquear,
                        cPaso,
                        cApp,
                        { NuevoPrestamoFormContent(capitales, plan, entregado, montoN, eCapital, vm, eMonto, capitalId, deudorElegidoId, renovar, interes, monto, intento, eInteres, eCuotas, cuotas, frecuencia, saltarDomingos, diaCobro, tipoRecargo, eRecargo, valorRecargo, diasGracia).run { Content() } }
                    )
                }
                // This uses !! on montoN, interesN and cuotasN. resumenPosible must therefore
                // guarantee all three are non-null, or composition throws.
                if (resumenPosible && !existente.value && !abierto.value) {
                    TarjetaResumen(plan, montoN!!, interesN!!, cuotasN!!)
                }
                // Shown whenever a save error is stored. Nothing in this class clears it.
                errorGuardar.value?.let { Text(it, color = rojo, style = MaterialTheme.typography.bodyMedium) }
                // The general warning waits for a first save attempt, so an untouched form is not
                // shown in red.
                if (intento.value && !valido) {
                    // Aviso general visible: los campos que faltan se marcan en rojo.
                    Text("Revisa los campos marcados en rojo antes de guardar.", color = rojo, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
                }
                // Si faltan cosas, al pulsar se marcan con su error y se abren las tarjetas que tienen problemas.
                Button(onClick = {
                    if (!valido) {
                        // Setting intento makes puntoCampo and the card contents show their
                        // errors. Each failing group then has its card opened, and none is closed.
                        // abreCondiciones opens whichever of the three conditions cards is
                        // currently shown. abreGarante opens the guarantor card only if the switch
                        // is on.
                        intento.value = true
                        if (!deudorOk) abreDatos.value = true
                        if (!garanteOk) abreGarante.value = true
                        if (!condicionesOk) abreCondiciones.value = true
                        // Los pagos anteriores con error también se abren.
                        if (existente.value && ePagosAnt != null) abrePagosAnt.value = true
                    } else confirmando.value = true
                }, enabled = !guardando.value, modifier = Modifier.fillMaxWidth().height(54.dp), shape = RoundedCornerShape(16.dp)) {
                    // The button is disabled while guardando is true. When everything is valid, it
                    // only sets confirmando, and the actual save happens through that
                    // confirmation.
                    Text("Registrar préstamo", style = MaterialTheme.typography.titleMedium, color = Color.White)
                }
                // Leaves space under the button so it can scroll clear of the bottom edge.
                Spacer(Modifier.height(24.dp))
            }
        
    }
}
