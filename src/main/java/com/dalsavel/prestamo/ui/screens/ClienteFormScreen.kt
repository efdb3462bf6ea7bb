/*
 * Screen for creating or editing a person record, with live field checks, reading an ID card photo
 * to fill in fields, a profile photo, zone choice and deletion. ClienteFormScreen asks the view
 * model to load the person when an id is given and waits for it. FormularioCliente then keeps each
 * field as a remembered MutableState. It passes those same holders to FormularioClienteContent, so
 * edits made there and OCR results written here update one shared state. A card photo, from the
 * camera or the gallery, becomes a file whose path is stored for its side, and the file is run
 * through OcrCedula.leerTexto and LectorCedula.analizar. Only the values that were actually read
 * overwrite fields. The top-level helpers repeat the local photo logic but take the state holders
 * as parameters.
 */
package com.dalsavel.prestamo.ui.screens

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.CloudUpload
import androidx.compose.material.icons.rounded.DeleteForever
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dalsavel.prestamo.data.OcrCedula
import com.dalsavel.prestamo.data.Persona
import com.dalsavel.prestamo.data.Sesion
import com.dalsavel.prestamo.domain.LectorCedula
import com.dalsavel.prestamo.domain.ValidadorCedula
import com.dalsavel.prestamo.ui.components.LadoCedula
import com.dalsavel.prestamo.ui.components.VisorFoto
import com.dalsavel.prestamo.ui.theme.amarillo
import com.dalsavel.prestamo.ui.theme.rojo
import com.dalsavel.prestamo.ui.theme.verde
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Crear o editar una persona. */
@Composable
fun ClienteFormScreen(
    clienteId: Long?,
    onBack: () -> Unit,
    vm: ClienteFormViewModel = viewModel(),
) {
    // Keyed on `clienteId`, so loading runs again only when the id changes. A null id means a new
    // person, and nothing is loaded.
    LaunchedEffect(clienteId) { clienteId?.let { vm.cargar(it) } }
    // Mientras se carga la persona a editar, pantalla de carga (no un formulario vacío).
    if (clienteId != null && vm.original == null) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }
        return
    }
    // The form is composed only once the person is present, because FormularioCliente seeds its
    // remembered fields from `original` a single time. Composing it earlier would leave those
    // fields stuck at their empty defaults.
    FormularioCliente(original = vm.original, vm = vm, onVolver = onBack)
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun FormularioCliente(
    original: Persona?,
    vm: ClienteFormViewModel,
    onVolver: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val zonas by vm.zonas.collectAsState()
    // New persons can be edited by anyone, but an existing one can be edited only when the session
    // is an admin.
    val esNuevo = original == null
    val puedeEditar = esNuevo || Sesion.esAdmin

    // Números: nos quedamos sólo con los dígitos.
    val cedulaS = remember { mutableStateOf(original?.cedula?.filter { it.isDigit() } ?: "") }; var cedula by cedulaS
    val nombresS = remember { mutableStateOf(original?.nombres ?: "") }; var nombres by nombresS
    val apellidosS = remember { mutableStateOf(original?.apellidos ?: "") }; var apellidos by apellidosS
    val telefonoS = remember { mutableStateOf(original?.telefono?.filter { it.isDigit() } ?: "") }; var telefono by telefonoS
    val direccionS = remember { mutableStateOf(original?.direccion ?: "") }; var direccion by direccionS
    // For a new person the zone defaults to the zone of the signed-in session, which may itself be
    // null.
    val zonaIdS = remember { mutableStateOf(original?.zonaId ?: Sesion.actual?.zonaId) }; var zonaId by zonaIdS
    val fotoPerfilS = remember { mutableStateOf(original?.fotoPerfil) }; var fotoPerfil by fotoPerfilS
    val fotoCedulaFrenteS = remember { mutableStateOf(original?.fotoCedulaFrente) }; var fotoCedulaFrente by fotoCedulaFrenteS
    val fotoCedulaReversoS = remember { mutableStateOf(original?.fotoCedulaReverso) }; var fotoCedulaReverso by fotoCedulaReversoS
    val fechaNacimientoS = remember { mutableStateOf(original?.fechaNacimiento) }; var fechaNacimiento by fechaNacimientoS
    val sexoS = remember { mutableStateOf(original?.sexo) }; var sexo by sexoS
    // Expiry is never taken from the saved person. It is only filled in by reading a card photo.
    val vencimientoS = remember { mutableStateOf<String?>(null) }; var vencimiento by vencimientoS
    val ladoCamaraS = remember { mutableStateOf<LadoCedula?>(null) }; var ladoCamara by ladoCamaraS
    val leyendoS = remember { mutableStateOf(false) }; var leyendo by leyendoS
    // The Boolean marks a successful read, and MensajeLectura uses it to pick green or yellow.
    val avisoLecturaS = remember { mutableStateOf<Pair<Boolean, String>?>(null) }; var avisoLectura by avisoLecturaS
    var guardando by remember { mutableStateOf(false) }
    val intentoS = remember { mutableStateOf(false) }; var intento by intentoS
    // Alta exprés de zona sin salir del formulario del cliente.
    val confirmarNuevaZonaS = remember { mutableStateOf(false) }; var confirmarNuevaZona by confirmarNuevaZonaS
    val pidiendoEliminarS = remember { mutableStateOf(false) }; var pidiendoEliminar by pidiendoEliminarS
    val verFotoPerfilS = remember { mutableStateOf(false) }; var verFotoPerfil by verFotoPerfilS

    // Errores en vivo: cada campo dice qué le falta.
    val errCedula = when {
        // The checks run in order, so an empty field says to type it, and 8 digits gives "Faltan 3
        // dígitos".
        cedula.isEmpty() -> "Escribe la cédula"
        cedula.length < 11 -> "Faltan ${11 - cedula.length} dígitos"
        else -> null
    }
    // The check digit is tested only at exactly 11 digits, so partial input shows the
    // missing-digit message instead.
    val errVerif = if (cedula.length == 11 && !ValidadorCedula.esValida(cedula)) {
        "El dígito verificador no coincide. Revisa el número"
    } else null
    val errNombres = if (nombres.trim().length < 2) "Escribe los nombres" else null
    val errApellidos = if (apellidos.trim().length < 2) "Escribe los apellidos" else null
    // The phone is optional, and an empty value passes. With 7 digits the message is "Faltan 3
    // dígitos".
    val errTelefono = if (telefono.isNotEmpty() && telefono.length != 10) {
        "Faltan ${10 - telefono.length} dígitos"
    } else null
    // El dígito verificador es sólo un aviso: no impide guardar.
    val formularioValido = errCedula == null &&
        errNombres == null && errApellidos == null && errTelefono == null

    // Local versions that close over the delegated photo vars. The top-level versions below do the
    // same work through holders.
    fun rutaDe(lado: LadoCedula): String? =
        if (lado == LadoCedula.FRENTE) fotoCedulaFrente else fotoCedulaReverso

    fun asignar(lado: LadoCedula, v: String?) {
        if (lado == LadoCedula.FRENTE) fotoCedulaFrente = v else fotoCedulaReverso = v
    }

    /** Leer una foto (cámara o galería): OCR → llenar campos. Reusable desde
     *  la cámara y desde la galería. */
    fun procesarFoto(lado: LadoCedula, archivo: File) {
        // Se borra la foto anterior de ese lado si no es la ya guardada.
        borrarSiNoGuardada(rutaDe(lado), original)
        // The new path is set right away, so the photo appears while the OCR runs in the
        // coroutine.
        asignar(lado, archivo.path)
        scope.launch {
            leyendo = true
            val texto = OcrCedula.leerTexto(context, archivo)
            val datos = LectorCedula.analizar(texto)
            // A read number keeps only its digits and is cut to 11, matching the field's length
            // rule.
            datos.numeroCedula?.let { cedula = it.filter(Char::isDigit).take(11) }
            datos.nombres?.let { nombres = it }
            datos.apellidos?.let { apellidos = it }
            // Address parts that were read are joined with commas, so "Calle 5", null and
            // "Santiago" give "Calle 5, Santiago". If all three are null the result is blank,
            // becomes null, and leaves the current address untouched.
            listOfNotNull(datos.direccion, datos.sector, datos.municipio)
                .joinToString(", ").ifBlank { null }?.let { direccion = it }
            datos.fechaNacimiento?.let { fechaNacimiento = it }
            datos.sexo?.let { sexo = it }
            datos.vencimiento?.let { vencimiento = it }
            // The message depends on whether the parser found any data at all, not on which fields
            // were filled.
            avisoLectura = if (datos.vacio) {
                false to "No pude leer datos de esta foto. Prueba con más luz o llena los campos a mano."
            } else {
                true to "Datos leídos. Revisa que estén correctos."
            }
            leyendo = false
        }
    }

    /** Foto de la galería: se copia a un archivo propio y se lee con el
     *  mismo OCR que la cámara. */
    fun desdeGaleria(lado: LadoCedula, uri: Uri) {
        scope.launch {
            // The copy runs on the IO dispatcher. A null result means no file was made, and then
            // nothing in the form changes.
            val archivo = withContext(Dispatchers.IO) { FormularioClienteDesdeGaleriaArchivo(context, uri, lado)() }
            if (archivo != null) {
                procesarFoto(lado, archivo)
            }
        }
    }

    // Foto de perfil desde el selector de fotos (no pide permiso de almacenamiento).
    val subirFoto = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri -> uri?.let { scope.launch { FormularioClienteFotoPerfilLauncher(context, it, fotoPerfilS).cargarFoto() } } }

    // Everything is in one Box so the camera overlay can be drawn on top of the Scaffold when a
    // side is chosen.
    Box(Modifier.fillMaxSize()) {
        Scaffold(
            topBar = {
                TopAppBar(
                    title = {
                        Text(
                            text = if (esNuevo) "Nueva persona" else "Editar persona",
                            fontWeight = FontWeight.SemiBold,
                        )
                    },
                    navigationIcon = { BackIconButton(onVolver) },
                    colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background),
                )
            },
            containerColor = MaterialTheme.colorScheme.background,
        ) { padding ->
            val zonasS = vm.zonas.collectAsState()
            // Open or closed flag for the zone menu. It is remembered inside the Scaffold content
            // and handed to the content composable.
            val menuZona = remember { mutableStateOf(false) }
            // The content object is built with all the holders and then invoked with the Scaffold
            // padding. Any write it makes to a holder recomposes this screen.
            FormularioClienteContent(
                puedeEditar, scope, context, errCedula, errVerif, errNombres, errApellidos, errTelefono,
                vm, formularioValido, onVolver, original, fotoCedulaFrenteS, fotoCedulaReversoS, leyendoS,
                ladoCamaraS, cedulaS, nombresS, apellidosS, direccionS, fechaNacimientoS, sexoS, vencimientoS,
                avisoLecturaS, fotoPerfilS, verFotoPerfilS, subirFoto, intentoS, telefonoS, menuZona, zonasS,
                zonaIdS, confirmarNuevaZonaS, esNuevo, pidiendoEliminarS
            )(padding)
        }

        // The camera is shown while `ladoCamara` names a side. After a capture, the side is
        // cleared before processing, so the overlay closes first.
        ladoCamara?.let { lado ->
            CamaraCedulaScreen(
                lado = lado,
                onFoto = { archivo ->
                    ladoCamara = null
                    procesarFoto(lado, archivo)
                },
                onCerrar = { ladoCamara = null },
            )
        }
    }

    // The viewer needs both a stored profile photo and the view flag.
    fotoPerfil?.takeIf { verFotoPerfil }?.let {
        VisorFoto(
            fotos = listOf("Foto de perfil" to it),
            onCerrar = { verFotoPerfil = false },
        )
    }

    if (confirmarNuevaZona) {
        // The name is remembered inside the `if`, so it starts empty each time the dialog opens.
        var nombreZona by remember { mutableStateOf("") }
        // Creating needs at least 2 non-blank characters. The view model's callback selects the
        // new zone id and closes the dialog.
        AlertDialog(
            onDismissRequest = { confirmarNuevaZona = false },
            confirmButton = {
                Button(
                    onClick = { vm.nuevaZona(nombreZona) { zonaId = it; confirmarNuevaZona = false } },
                    enabled = nombreZona.trim().length >= 2,
                ) { Text("Crear") }
            },
            dismissButton = {
                TextButton(onClick = { confirmarNuevaZona = false }) { Text("Cancelar") }
            },
            title = { Text("Nueva zona") },
            text = {
                OutlinedTextField(
                    value = nombreZona,
                    onValueChange = { nombreZona = it },
                    label = { Text("Nombre de la zona") },
                    singleLine = true,
                    shape = RoundedCornerShape(14.dp),
                )
            },
        )
    }

    if (pidiendoEliminar) {
        // The dialog is dismissed before `vm.eliminar` is called, and `onVolver` is handed over as
        // its completion action.
        AlertDialog(
            onDismissRequest = { pidiendoEliminar = false },
            confirmButton = {
                Button(
                    onClick = {
                        pidiendoEliminar = false
                        vm.eliminar(onVolver)
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = rojo),
                ) { Text("Eliminar") }
            },
            dismissButton = {
                TextButton(onClick = { pidiendoEliminar = false }) { Text("Cancelar") }
            },
            title = { Text("¿Eliminar persona?") },
            text = { Text("Esta acción no se puede deshacer.") },
        )
    }
}

/** Resultado de leer la cédula: verde si se leyó, amarillo si no. */
@Composable
internal fun MensajeLectura(mensaje: Pair<Boolean, String>?) {
    // With no message, nothing is drawn and the Row takes no space.
    if (mensaje == null) return
    val (ok, msg) = mensaje
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(
            if (ok) Icons.Rounded.CheckCircle else Icons.Rounded.Warning,
            null, Modifier.size(18.dp),
            tint = if (ok) verde else amarillo,
        )
        Spacer(Modifier.width(6.dp))
        Text(msg, style = MaterialTheme.typography.bodySmall, color = if (ok) verde else amarillo)
    }
}

/**
 * Campo de texto con validación en vivo: rojo con el error, amarillo con un
 * aviso, verde cuando está bien. El error se muestra si el campo tiene texto
 * o si forzarError lo pide.
 */
@Composable
internal fun CampoForm(
    valor: String,
    onChange: (String) -> Unit,
    etiqueta: String,
    error: String?,
    forzarError: Boolean,
    editable: Boolean,
    keyboard: KeyboardType = KeyboardType.Text,
    aviso: String? = null,
) {
    // An error is hidden while the field is empty unless `forzarError` is set, so a blank form
    // does not open all red.
    val mostrarError = error != null && (forzarError || valor.isNotEmpty())
    // Priority is shown error, then warning, then valid, then the default. A field with a hidden
    // error and a warning shows yellow.
    val matiz = when {
        mostrarError -> rojo
        aviso != null -> amarillo            // válido, pero aquí hay algo que revisar
        error == null && valor.isNotEmpty() -> verde
        else -> Color.Unspecified
    }
    OutlinedTextField(
        value = valor,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(etiqueta) },
        trailingIcon = when {
            mostrarError -> {{ Icon(Icons.Rounded.Warning, null, tint = rojo) }}
            aviso != null -> {{ Icon(Icons.Rounded.Info, null, tint = amarillo) }}
            error == null && valor.isNotEmpty() -> {{ Icon(Icons.Rounded.CheckCircle, null, tint = verde) }}
            else -> null
        },
        isError = mostrarError,
        supportingText = when {
            // `error` cannot be null here because `mostrarError` requires it, but the compiler
            // cannot infer that through a separate val, hence the elvis.
            mostrarError -> {{ Text(error ?: "") }}
            aviso != null -> {{ Text(aviso, color = amarillo) }}
            else -> null
        },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = keyboard),
        enabled = editable,
        shape = RoundedCornerShape(14.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = matiz,
            unfocusedBorderColor = matiz,
        ),
    )
}

/** Borra el archivo de [ruta], salvo si es una foto ya guardada de [original]: esa se conserva
 *  hasta que se guarde el cliente. */
internal fun borrarSiNoGuardada(ruta: String?, original: Persona?) {
    // A null path does nothing. Example while editing: the saved front is A, and new photo B
    // replaces it, so A is kept. If C later replaces B, B is deleted and A is still kept. A failed
    // delete is ignored, since the Boolean result is not checked.
    ruta?.takeIf { it != original?.fotoCedulaFrente && it != original?.fotoCedulaReverso }?.let { File(it).delete() }
}

/** Ruta de la foto de ese lado de la cédula. */
internal fun rutaDe(frente: MutableState<String?>, reverso: MutableState<String?>, lado: LadoCedula): String? =
    if (lado == LadoCedula.FRENTE) frente.value else reverso.value

/**
 * Writes a photo path into the holder for the given side. Paired with rutaDe, it reads the old
 * path before replacing it.
 */
internal fun asignar(frente: MutableState<String?>, reverso: MutableState<String?>, lado: LadoCedula, v: String?) {
    if (lado == LadoCedula.FRENTE) frente.value = v else reverso.value = v
}

/** Foto de la galería: se copia a un archivo propio y se lee con el
 *  mismo OCR que la cámara (como procesarFoto). */
internal fun desdeGaleria(
    scope: kotlinx.coroutines.CoroutineScope,
    context: android.content.Context,
    frente: MutableState<String?>,
    reverso: MutableState<String?>,
    original: Persona?,
    leyendo: MutableState<Boolean>,
    cedula: MutableState<String>,
    nombres: MutableState<String>,
    apellidos: MutableState<String>,
    direccion: MutableState<String>,
    fechaNac: MutableState<String?>,
    sexo: MutableState<String?>,
    vence: MutableState<String?>,
    msgLectura: MutableState<Pair<Boolean, String>?>,
    lado: LadoCedula,
    uri: Uri,
) {
    scope.launch {
        // If copying the gallery image yields no file, the coroutine stops before any state or
        // file is touched.
        val archivo = withContext(Dispatchers.IO) { FormularioClienteDesdeGaleriaArchivo(context, uri, lado)() }
            ?: return@launch
        // Here the earlier photo of that side is deleted only after the copy succeeds, and it is
        // then replaced by the new path.
        borrarSiNoGuardada(rutaDe(frente, reverso, lado), original)
        asignar(frente, reverso, lado, archivo.path)
        leyendo.value = true
        // OCR and parsing run inside the coroutine while `leyendo` shows progress. The text is
        // parsed straight away without being kept.
        val datos = LectorCedula.analizar(OcrCedula.leerTexto(context, archivo))
        // Field updates follow the same rules as the local procesarFoto: only values that were
        // read are written, and the number is reduced to 11 digits.
        datos.numeroCedula?.let { cedula.value = it.filter(Char::isDigit).take(11) }
        datos.nombres?.let { nombres.value = it }
        datos.apellidos?.let { apellidos.value = it }
        listOfNotNull(datos.direccion, datos.sector, datos.municipio)
            .joinToString(", ").ifBlank { null }?.let { direccion.value = it }
        datos.fechaNacimiento?.let { fechaNac.value = it }
        datos.sexo?.let { sexo.value = it }
        datos.vencimiento?.let { vence.value = it }
        // Sets the same two messages as the camera path, so both sources look the same to
        // MensajeLectura.
        msgLectura.value = if (datos.vacio) {
            false to "No pude leer datos de esta foto. Prueba con más luz o llena los campos a mano."
        } else {
            true to "Datos leídos. Revisa que estén correctos."
        }
        leyendo.value = false
    }
}

/** Texto del botón de guardar. */
@Composable
internal fun GuardarLabel(esNuevo: Boolean) {
    // The wording changes between creating and saving edits, using the same `esNuevo` as the
    // screen title.
    Text(if (esNuevo) "Guardar cliente" else "Guardar cambios", fontWeight = FontWeight.SemiBold)
}

/** Contenido del botón de la foto de perfil. */
@Composable
internal fun SubirFotoLabel() {
    // Icon, gap and text are emitted without a wrapper, so they are meant to go inside a Row-like
    // button content.
    Icon(Icons.Rounded.CloudUpload, null, Modifier.size(18.dp))
    Spacer(Modifier.width(6.dp))
    Text("Subir foto")
}

/** Contenido del botón de eliminar. */
@Composable
internal fun EliminarPersonaLabel() {
    // The red tint matches the confirm button of the delete dialog.
    Icon(Icons.Rounded.DeleteForever, null, Modifier.size(18.dp), tint = rojo)
    Spacer(Modifier.width(6.dp))
    Text("Eliminar persona", color = rojo)
}
