/*
 * Renders the client form as one scrollable column. Every value lives in state holders passed in
 * by the caller, so this class keeps no state of its own and each edit writes straight back into
 * those holders. Edit rights decide the cédula block: editors get the photo card and scan result,
 * a non-editing admin sees the photos read-only, and anyone else sees a reserved notice. Text
 * inputs, a zone picker and extracted ID data follow, then error lines and the save button, which
 * builds a Persona and hands it to the view model. Archive and delete controls appear only when an
 * existing client is being edited.
 */
package com.dalsavel.prestamo.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.dalsavel.prestamo.data.Persona
import com.dalsavel.prestamo.domain.ValidadorCedula
import com.dalsavel.prestamo.ui.components.AvisoCedulaReservada
import com.dalsavel.prestamo.ui.components.TarjetaCedula
import com.dalsavel.prestamo.ui.theme.amarillo
import com.dalsavel.prestamo.ui.theme.rojo
import java.io.File

/**
 * Bundles every value and callback the form needs. The caller owns all the state holders, computes
 * the field errors and the valido flag, and passes original as null for a new client; this class
 * only reads and writes what it is given.
 */
class FormularioClienteContent(
    private val editable: Boolean,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val context: android.content.Context,
    private val eCedula: String?,
    private val avisoCedula: String?,
    private val eNombres: String?,
    private val eApellidos: String?,
    private val eTelefono: String?,
    private val vm: ClienteFormViewModel,
    private val valido: Boolean,
    private val onVolver: () -> Unit,
    private val original: com.dalsavel.prestamo.data.Persona?,
    private val fotoFrente: androidx.compose.runtime.MutableState<String?>,
    private val fotoReverso: androidx.compose.runtime.MutableState<String?>,
    private val leyendo: androidx.compose.runtime.MutableState<Boolean>,
    private val camara: androidx.compose.runtime.MutableState<com.dalsavel.prestamo.ui.components.LadoCedula?>,
    private val cedula: androidx.compose.runtime.MutableState<String>,
    private val nombres: androidx.compose.runtime.MutableState<String>,
    private val apellidos: androidx.compose.runtime.MutableState<String>,
    private val direccion: androidx.compose.runtime.MutableState<String>,
    private val fechaNac: androidx.compose.runtime.MutableState<String?>,
    private val sexo: androidx.compose.runtime.MutableState<String?>,
    private val vence: androidx.compose.runtime.MutableState<String?>,
    private val msgLectura: androidx.compose.runtime.MutableState<Pair<Boolean, String>?>,
    private val fotoPerfil: androidx.compose.runtime.MutableState<String?>,
    private val visorPerfil: androidx.compose.runtime.MutableState<Boolean>,
    private val fotoPerfilLauncher: androidx.activity.compose.ManagedActivityResultLauncher<androidx.activity.result.PickVisualMediaRequest, android.net.Uri?>,
    private val intento: androidx.compose.runtime.MutableState<Boolean>,
    private val telefono: androidx.compose.runtime.MutableState<String>,
    private val menuZona: androidx.compose.runtime.MutableState<Boolean>,
    private val zonas: androidx.compose.runtime.State<List<com.dalsavel.prestamo.data.Zona>>,
    private val zonaId: androidx.compose.runtime.MutableState<Long?>,
    private val dialogoZona: androidx.compose.runtime.MutableState<Boolean>,
    private val esNuevo: Boolean,
    private val dialogoEliminar: androidx.compose.runtime.MutableState<Boolean>
) {
  // Draws the form inside the given scaffold padding; imePadding comes after the scroll modifier,
  // so the bottom space it adds while the keyboard is open lies inside the scrollable content.
  @OptIn(ExperimentalMaterial3Api::class)
  @Composable
  operator fun invoke(padding: PaddingValues) {
    Column(
        Modifier
            .padding(padding)
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .imePadding()
            .padding(horizontal = 20.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
      // Read-only users get this notice; the inputs below are still drawn, but each receives
      // editable as false.
      if (!editable)
          Text(
              "Solo un administrador puede editar este cliente.", color = amarillo,
              style = androidx.compose.material3.MaterialTheme.typography.bodySmall
          )
      // ── Cédula (fotos y lectura de datos) ──
      if (editable) {
        // The three callbacks record which side the camera should shoot, pass a gallery pick to
        // desdeGaleria together with every field the scan may fill, and remove one side's photo.
        TarjetaCedula(
            fotoFrente.value, fotoReverso.value, leyendo.value,
            { camara.value = it },
            { lado, uri -> desdeGaleria(scope, context, fotoFrente, fotoReverso, original, leyendo,
                cedula, nombres, apellidos, direccion, fechaNac, sexo, vence, msgLectura,
                lado, uri) },
            { lado -> borrarSiNoGuardada(rutaDe(fotoFrente, fotoReverso, lado), original)
                // rutaDe runs before asignar sets that side to null, so the path handed to
                // borrarSiNoGuardada is still the current photo; original goes along with it.
                asignar(fotoFrente, fotoReverso, lado, null) }
        )
        // Shows the last scan outcome held in msgLectura, a Boolean and text pair, or nothing when
        // it is null.
        MensajeLectura(msgLectura.value)
      } else if (com.dalsavel.prestamo.data.Sesion.esAdmin) {
            // Excepción: el admin VE la cédula (solo lectura; asesor la tiene reservada)
            TarjetaCedula(fotoFrente.value, fotoReverso.value, false, { }, { _, _ -> }, { })
        } else AvisoCedulaReservada()

        // Foto de perfil: se muestra siempre; el cambio requiere permiso de edición.
        Row(verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // An 84 dp circle with a faint primary tint; a tap does something only when a photo
            // path exists.
            Box(
                Modifier
                    .size(84.dp)
                    .clip(androidx.compose.foundation.shape.CircleShape)
                    .background(androidx.compose.material3.MaterialTheme.colorScheme.primary.copy(alpha = 0.12f))
                    .clickable(enabled = fotoPerfil.value != null) {
                        // Only raises the flag; nothing in this file reads visorPerfil.
                        visorPerfil.value = true
                    },
                contentAlignment = androidx.compose.ui.Alignment.Center
            ) {
                if (fotoPerfil.value != null) {
                    // The stored value is a file path, so Coil loads it through a File and crops
                    // it to fill the circle.
                    AsyncImage(
                        model = File(fotoPerfil.value!!), contentDescription = "Foto de perfil",
                        modifier = Modifier.fillMaxSize(),
                        contentScale = androidx.compose.ui.layout.ContentScale.Crop
                    )
                } else {
                    // Initials are used when there is no photo: nombres "ana" and apellidos
                    // "pérez" give "AP", and with both empty the circle stays blank.
                    val inic = (nombres.value.take(1) + apellidos.value.take(1)).uppercase()
                    Text(
                        inic, color = androidx.compose.material3.MaterialTheme.colorScheme.primary,
                        fontWeight = androidx.compose.ui.text.font.FontWeight.Bold,
                        style = androidx.compose.material3.MaterialTheme.typography.titleLarge
                    )
                }
            }
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(
                    "Foto de perfil",
                    fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold,
                    style = androidx.compose.material3.MaterialTheme.typography.titleSmall
                )
                // Opens the system photo picker limited to images; the picked Uri goes to the
                // launcher's result callback, which the caller owns, and the button is disabled
                // without edit rights.
                FilledTonalButton(
                    onClick = {
                        fotoPerfilLauncher.launch(
                            androidx.activity.result.PickVisualMediaRequest(androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia.ImageOnly)
                        )
                    },
                    enabled = editable, shape = RoundedCornerShape(12.dp)
                ) { SubirFotoLabel() }
            }
        }
        Text(
            "Datos del cliente",
            fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold,
            style = androidx.compose.material3.MaterialTheme.typography.titleMedium
        )
        // Input keeps only digits, at most 11, so pasting "123-4567890-1" stores "12345678901";
        // the formatted version is produced only at save time.
        CampoForm(
            cedula.value, { cedula.value = it.filter(Char::isDigit).take(11) },
            "Cédula (11 dígitos)", eCedula, intento.value, editable, KeyboardType.Number,
            avisoCedula
        )
        // Names are stored exactly as typed; trimming happens only when the Persona is built.
        CampoForm(
            nombres.value, { nombres.value = it },
            "Nombres", eNombres, intento.value, editable
        )
        CampoForm(
            apellidos.value,
            { apellidos.value = it },
            "Apellidos",
            eApellidos,
            intento.value,
            editable
        )
        // Phone keeps digits only, at most 10, so "(123) 456-7890" becomes "1234567890"; a blank
        // value is saved as null.
        CampoForm(
            telefono.value,
            { telefono.value = it.filter(Char::isDigit).take(10) },
            "Teléfono (opcional)",
            eTelefono,
            intento.value,
            editable,
            KeyboardType.Phone
        )
        // The address is passed no error text.
        CampoForm(
            direccion.value, { direccion.value = it },
            "Dirección (opcional)", null, intento.value, editable
        )
        // Zona / sector (dropdown con opción de crear la primera/nueva)
        run {
            // This local copy shadows the zonas property, so the name lookup and the item list
            // below both read one snapshot of the list.
            val zonas = zonas.value
            // onExpandedChange updates menuZona only for editors, so taps from other users never
            // open the menu.
            ExposedDropdownMenuBox(
                expanded = menuZona.value,
                onExpandedChange = { if (editable) menuZona.value = it }) {
                // Read-only field showing the chosen zone's name; a null zonaId, or an id not in
                // the list, shows an empty field.
                OutlinedTextField(
                    value = zonas.find { it.id == zonaId.value }?.nombre ?: "",
                    onValueChange = {}, readOnly = true, enabled = editable,
                    label = { Text("Zona o sector (opcional)") },
                    trailingIcon = {
                        ExposedDropdownMenuDefaults.TrailingIcon(
                            menuZona.value
                        )
                    },
                    modifier = Modifier
                        .menuAnchor()
                        .fillMaxWidth()
                )
                // Dismissing the menu only closes it and leaves zonaId unchanged.
                ExposedDropdownMenu(
                    expanded = menuZona.value,
                    onDismissRequest = { menuZona.value = false }) {
                    // Picking a zone stores its id and closes the menu in the same click.
                    zonas.forEach { z ->
                        DropdownMenuItem(
                            text = { Text(z.nombre) },
                            onClick = { zonaId.value = z.id; menuZona.value = false }
                        )
                    }
                    // Always the last item. Its label changes when the list is empty, and it
                    // closes the menu before raising dialogoZona; that dialog is not drawn in this
                    // form.
                    DropdownMenuItem(
                        text = {
                            Text(
                                if (zonas.isEmpty()) "Crear la primera zona…" else "+ Crear nueva zona…",
                                color = MaterialTheme.colorScheme.primary,
                                fontWeight = FontWeight.SemiBold
                            )
                        },
                        onClick = { menuZona.value = false; dialogoZona.value = true }
                    )
                }
            }
        }
        // Campos extraídos
        val extra = listOfNotNull(
            fechaNac.value?.let { "Nació: $it" },
            sexo.value?.let { "Sexo: $it" },
            vence.value?.let { "Vence: $it" }
        ).joinToString("  ·  ")
        // Only the non-null extracted parts are joined: fechaNac X, sexo null and vence Y give
        // "Nació: X  ·  Vence: Y". When all three are null the string is empty and no line is
        // drawn.
        if (extra.isNotEmpty())
            Text(
                extra, color = MaterialTheme.colorScheme.onBackground.copy(0.7f),
                style = androidx.compose.material3.MaterialTheme.typography.bodySmall
            )

        // Error text from the view model, shown whenever it is non-null.
        vm.error?.let {
            Text(
                it, color = rojo,
                style = androidx.compose.material3.MaterialTheme.typography.bodyMedium
            )
        }
        // intento is set true by the save button below, so this notice stays hidden until an
        // invalid form has been submitted.
        if (intento.value && !valido)
            Text(
                "Revisa los campos marcados en rojo antes de guardar.", color = rojo,
                fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold,
                style = androidx.compose.material3.MaterialTheme.typography.bodyMedium
            )

        // Hidden for non-editors, and disabled while vm.guardando is true, so a second press
        // cannot start another save. The Persona formats the cédula with
        // ValidadorCedula.formatear, trims the names and turns a blank phone or address into null.
        // onVolver is passed to vm.guardar with it.
        if (editable) Button(
            onClick = {
                if (!valido) {
                    // An invalid form is never saved; the press only sets intento, which reveals
                    // the notice above and is passed to every field.
                    intento.value = true; return@Button
                }
                vm.guardar(
                    Persona(
                        cedula = ValidadorCedula.formatear(cedula.value),
                        nombres = nombres.value.trim(),
                        apellidos = apellidos.value.trim(),
                        fechaNacimiento = fechaNac.value, sexo = sexo.value,
                        telefono =
                            telefono.value.ifBlank { null },
                        direccion = direccion.value.ifBlank { null },
                        fotoPerfil = fotoPerfil.value,
                        fotoCedulaFrente = fotoFrente.value,
                        fotoCedulaReverso = fotoReverso.value,
                        zonaId = zonaId.value
                    ), onVolver
                )
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(54.dp), enabled = !vm.guardando,
            shape = RoundedCornerShape(16.dp)
        ) { GuardarLabel(esNuevo) }

        // Archivar / rehabilitar y borrar
        original?.takeIf { editable }?.let { p ->
            OutlinedButton(
                onClick = { vm.archivar(!p.archivado) },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(50.dp), shape = RoundedCornerShape(16.dp)
            ) { FormularioClienteEtiquetaArchivar(p)(this) }
            // Archive and delete exist only when original is non-null and the form is editable.
            // The outlined button flips archivado through vm.archivar, while this button only
            // raises dialogoEliminar and deletes nothing itself.
            TextButton(
                onClick = { dialogoEliminar.value = true },
                modifier = Modifier.fillMaxWidth()
            ) { EliminarPersonaLabel() }
        }
        // Bottom space so the last button does not sit flush against the end of the scroll.
        Spacer(Modifier.height(24.dp))
      }

    }
}
