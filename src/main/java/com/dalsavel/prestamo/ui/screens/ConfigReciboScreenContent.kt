/*
 * Renders the scrollable receipt-settings form, in which every control reads from and writes to
 * one shared draft, `borrador`. Each edit replaces the draft with a modified `ConfigRecibo`, so
 * the preview at the top redraws from the same state the fields show. `editable` turns every
 * editing control on or off together. `conLogo` decides whether logo hints and adjustments appear.
 * Printer search, test printing and saving go through `vm`, while the permission and image-picker
 * launchers are only started here and deliver their results to the callbacks they were registered
 * with.
 */
package com.dalsavel.prestamo.ui.screens

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Image
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Print
import androidx.compose.material.icons.rounded.Receipt
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.dalsavel.prestamo.data.ConfigRecibo
import com.dalsavel.prestamo.impresion.Impresora
import com.dalsavel.prestamo.impresion.ReciboBuilder
import com.dalsavel.prestamo.ui.components.PapelRecibo
import java.io.File

/** Contenido desplazable de la pantalla de configuración del recibo, dentro del Scaffold. */
internal class ConfigReciboScreenContent(
    private val editable: Boolean,
    private val borrador: MutableState<ConfigRecibo>,
    private val conLogo: Boolean,
    private val muted: Color,
    private val context: Context,
    private val vm: ConfigReciboViewModel,
    private val permisos: ManagedActivityResultLauncher<Array<String>, Map<String, @JvmSuppressWildcards Boolean>>,
    private val selectorLogo: ManagedActivityResultLauncher<PickVisualMediaRequest, @JvmSuppressWildcards Uri?>
) {

    /**
     * `padding` is the Scaffold's inner padding and is applied before anything else so the form
     * stays clear of the app bars.
     */
    @Composable
    fun Content(padding: PaddingValues) {
        // The second padding sits after `verticalScroll`, so the 20/8 dp margins scroll along with
        // the content instead of staying fixed around it.
        Column(
            modifier = Modifier
                .padding(padding)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // When the form is read-only, this notice explains why every control below is
            // disabled, since each one receives `editable` as its enabled flag.
            if (!editable) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Rounded.Lock, null, modifier = Modifier.size(16.dp))
                    Spacer(Modifier.width(6.dp))
                    Text(
                        "Solo el administrador puede cambiar esta configuración.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }

            Seccion("Vista previa")
            // The preview draws the current draft with the fixed sample data
            // `ReciboBuilder.EJEMPLO`. In editable mode it can return a whole new config, for
            // example after the logo is dragged, which replaces the draft outright. Passing null
            // makes the preview display-only.
            PapelRecibo(
                config = borrador.value,
                datos = ReciboBuilder.EJEMPLO,
                null,
                null,
                maxWidth = 520.dp,
                onConfigCambiada = if (editable) {
                    { borrador.value = it }
                } else {
                    null
                },
            )
            // The drag and pinch hint appears only when the preview actually draws a logo and the
            // user is allowed to move it.
            if (conLogo && editable) {
                Text(
                    "Arrastra el logo para moverlo · pellizca para agrandarlo o achicarlo",
                    style = MaterialTheme.typography.labelSmall,
                    color = muted,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth(),
                )
            }

            Seccion("Datos de la empresa")
            // Each text field writes back a copy of the draft with just its own property changed,
            // so the other settings in the draft are kept.
            CampoTexto(
                valor = borrador.value.nombreEmpresa,
                etiqueta = "Nombre de la empresa",
                habilitado = editable,
                onCambio = { borrador.value = borrador.value.copy(nombreEmpresa = it) },
            )
            CampoTexto(
                valor = borrador.value.telefono,
                etiqueta = "Teléfono",
                habilitado = editable,
                onCambio = { borrador.value = borrador.value.copy(telefono = it) },
            )
            CampoTexto(
                valor = borrador.value.direccion,
                etiqueta = "Dirección",
                habilitado = editable,
                onCambio = { borrador.value = borrador.value.copy(direccion = it) },
            )
            CampoTexto(
                valor = borrador.value.rnc,
                etiqueta = "RNC (opcional)",
                habilitado = editable,
                onCambio = { borrador.value = borrador.value.copy(rnc = it) },
            )

            Seccion("Qué aparece en el recibo")
            // `Interruptor` takes a label, an optional subtitle (null here), the current flag and
            // the enabled state, and its trailing lambda receives the new flag value.
            Interruptor(
                "Teléfono", null, borrador.value.mostrarTelefono, editable
            ) { borrador.value = borrador.value.copy(mostrarTelefono = it) }
            Interruptor(
                "Dirección", null, borrador.value.mostrarDireccion, editable
            ) { borrador.value = borrador.value.copy(mostrarDireccion = it) }
            Interruptor(
                "RNC", null, borrador.value.mostrarRnc, editable
            ) { borrador.value = borrador.value.copy(mostrarRnc = it) }
            Interruptor(
                "Número de recibo", null, borrador.value.mostrarNumeroRecibo, editable
            ) { borrador.value = borrador.value.copy(mostrarNumeroRecibo = it) }
            Interruptor(
                "Fecha y hora", null, borrador.value.mostrarFechaHora, editable
            ) { borrador.value = borrador.value.copy(mostrarFechaHora = it) }
            Interruptor(
                "Cédula del cliente", null, borrador.value.mostrarCedula, editable
            ) { borrador.value = borrador.value.copy(mostrarCedula = it) }
            Interruptor(
                "Número de cuota", null, borrador.value.mostrarCuota, editable
            ) { borrador.value = borrador.value.copy(mostrarCuota = it) }
            // These subtitles say the line appears only when the payment had a discount or a late
            // fee, even if the switch is on.
            Interruptor(
                "Descuento", "Si se aplicó al saldar", borrador.value.mostrarDescuento, editable
            ) { borrador.value = borrador.value.copy(mostrarDescuento = it) }
            Interruptor(
                "Recargo", "Si la cuota tuvo atraso", borrador.value.mostrarRecargo, editable
            ) { borrador.value = borrador.value.copy(mostrarRecargo = it) }
            Interruptor(
                "Saldo pendiente", null, borrador.value.mostrarSaldo, editable
            ) { borrador.value = borrador.value.copy(mostrarSaldo = it) }
            Interruptor(
                "Cobrador", null, borrador.value.mostrarCobrador, editable
            ) { borrador.value = borrador.value.copy(mostrarCobrador = it) }

            Seccion("Mensaje al pie")
            CampoTexto(
                valor = borrador.value.mensajePie,
                etiqueta = "Mensaje",
                habilitado = editable,
                onCambio = { borrador.value = borrador.value.copy(mensajePie = it) },
            )

            Seccion("Logo")
            // Turning on "Imprimir logo" alone is not enough for the preview; the hint further
            // down also names the next switch as required.
            Interruptor(
                "Imprimir logo",
                "Solo se usa si la impresora soporta imágenes",
                borrador.value.mostrarLogo,
                editable,
            ) { borrador.value = borrador.value.copy(mostrarLogo = it) }
            Interruptor(
                "Mi impresora imprime imágenes",
                "Si no, el nombre de la empresa sale como texto",
                borrador.value.impresoraImprimeLogo,
                editable,
            ) { borrador.value = borrador.value.copy(impresoraImprimeLogo = it) }
            Interruptor(
                "Nombre también junto al logo", null, borrador.value.nombreConLogo, editable
            ) { borrador.value = borrador.value.copy(nombreConLogo = it) }
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Only an image-only pick request is launched here; the chosen `Uri` goes to
                // `selectorLogo`'s registered callback rather than to this button.
                OutlinedButton(
                    onClick = {
                        selectorLogo.launch(
                            PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                        )
                    },
                    enabled = editable,
                    shape = RoundedCornerShape(12.dp),
                ) {
                    Icon(Icons.Rounded.Image, null)
                    Spacer(Modifier.width(6.dp))
                    Text("Elegir imagen")
                }
                // Reading the path into a local value lets the null check smart-cast it to a
                // non-null string for `File(logoRuta)`. A mutable state property read twice would
                // not allow that cast.
                val logoRuta = borrador.value.logoRuta
                if (logoRuta != null) {
                    AsyncImage(
                        model = File(logoRuta),
                        contentDescription = "Logo",
                        modifier = Modifier.size(64.dp),
                        contentScale = ContentScale.Fit,
                    )
                    // Removing the logo clears the path and switches `mostrarLogo` off in a single
                    // draft write, so the draft never keeps the print flag on with no image.
                    TextButton(
                        onClick = { borrador.value = borrador.value.copy(mostrarLogo = false, logoRuta = null) },
                        enabled = editable,
                    ) { Text("Quitar") }
                }
            }
            // When a path exists but `conLogo` is false, the red hint names both switches to turn
            // on. Otherwise `AjustesLogo` gets the draft and may replace it entirely through its
            // callback.
            if (borrador.value.logoRuta != null) {
                if (!conLogo) {
                    Text(
                        "Activa «Imprimir logo» y «Mi impresora imprime imágenes» " +
                            "para verlo en la vista previa.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.error,
                    )
                } else {
                    AjustesLogo(borrador.value, editable) { borrador.value = it }
                }
            }

            Seccion("Impresora y papel")
            // If the printer permission is already granted, the search starts at once. Otherwise
            // only the permission request is launched, and this click does not search.
            OutlinedButton(
                onClick = {
                    if (Impresora.tienePermiso(context)) vm.buscarImpresoras()
                    else permisos.launch(Impresora.permisosNecesarios())
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = editable,
                shape = RoundedCornerShape(12.dp),
            ) {
                Icon(Icons.Rounded.Print, null)
                Spacer(Modifier.width(8.dp))
                Text("Buscar impresora térmica")
            }
            // Each entry is unpacked as a (name, MAC) pair. Tapping a row stores both and
            // overwrites `anchoMm` with the width suggested from the name, which replaces any
            // width picked earlier with the chips.
            vm.impresoras.forEach { (nombre, mac) ->
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(enabled = editable) {
                            borrador.value = borrador.value.copy(
                                impresoraNombre = nombre,
                                impresoraMac = mac,
                                anchoMm = Impresora.sugerirAncho(nombre),
                            )
                        }
                        .padding(vertical = 4.dp),
                ) {
                    // The radio button has no click handler so taps go to the row's `clickable`.
                    // It is selected by comparing MAC addresses, so two printers with the same
                    // name are still told apart.
                    RadioButton(
                        selected = borrador.value.impresoraMac == mac,
                        onClick = null,
                        enabled = editable,
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(nombre, style = MaterialTheme.typography.bodyLarge)
                }
            }
            Text("Ancho del papel", style = MaterialTheme.typography.labelLarge)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Only 58 and 80 mm can be chosen here. If `anchoMm` holds any other value,
                // neither chip shows as selected.
                FilterChip(
                    selected = borrador.value.anchoMm == 58,
                    onClick = { borrador.value = borrador.value.copy(anchoMm = 58) },
                    label = { Text("58 mm") },
                    enabled = editable,
                )
                FilterChip(
                    selected = borrador.value.anchoMm == 80,
                    onClick = { borrador.value = borrador.value.copy(anchoMm = 80) },
                    label = { Text("80 mm") },
                    enabled = editable,
                )
            }
            // The suggestion is worked out from the stored printer name on every redraw. After a
            // manual chip change it can differ from `anchoMm`; for example, it may still say 58 mm
            // while 80 is selected.
            borrador.value.impresoraNombre?.let { nombre ->
                Text(
                    "Sugerido por el nombre de la impresora: ${Impresora.sugerirAncho(nombre)} mm. " +
                        "Puedes cambiarlo arriba.",
                    style = MaterialTheme.typography.bodySmall,
                    color = muted,
                )
            }
            // This button depends only on a MAC being set, not on `editable`, so a read-only user
            // can still print a test. The test prints the unsaved draft, not the stored settings.
            OutlinedButton(
                onClick = { vm.imprimirPrueba(borrador.value) },
                modifier = Modifier.fillMaxWidth(),
                enabled = borrador.value.impresoraMac != null,
                shape = RoundedCornerShape(12.dp),
            ) {
                Icon(Icons.Rounded.Receipt, null)
                Spacer(Modifier.width(8.dp))
                Text("Imprimir recibo de prueba")
            }
            // Messages from the view model appear in muted text and disappear once `vm.mensaje` is
            // null.
            vm.mensaje?.let {
                Text(it, style = MaterialTheme.typography.bodySmall, color = muted)
            }

            // Editing the form changes only `borrador`; the draft reaches the view model for
            // saving only when this button is tapped.
            Button(
                onClick = { vm.guardar(borrador.value) },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp),
                enabled = editable,
                shape = RoundedCornerShape(14.dp),
            ) {
                Text("Guardar", fontWeight = FontWeight.SemiBold)
            }
            // Leaves extra room after the Guardar button so it can be scrolled up away from the
            // bottom edge.
            Spacer(Modifier.height(24.dp))
        }
    }
}
