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
    idCliente: Long?,
    onVolver: () -> Unit,
    vm: ClienteFormViewModel = viewModel(),
) {
    // Keyed on `idCliente`, so loading runs again only when the id changes. A null id means a new
    // person, and nothing is loaded.
    LaunchedEffect(idCliente) { idCliente?.let { vm.cargar(it) } }
    // Mientras se carga la persona a editar, pantalla de carga (no un formulario vacío).
    if (idCliente != null && vm.original == null) {
        // Until the person arrives, this spinner replaces the form, and the early return keeps the
        // form from composing. The form's `remember` initial values run only once, so composing it
        // with a null `original` would leave the fields blank after loading.
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }
        return
    }
    FormularioCliente(original = vm.original, vm = vm, onVolver = onVolver)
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
    val esNuevo = original == null
    // A new person is always editable. An existing one is editable only by an admin.
    val puedeEditar = esNuevo || Sesion.esAdmin

    // Números: nos quedamos sólo con los dígitos.
    var cedula by remember { mutableStateOf(original?.cedula?.filter { it.isDigit() } ?: "") }
    var nombres by remember { mutableStateOf(original?.nombres ?: "") }
    var apellidos by remember { mutableStateOf(original?.apellidos ?: "") }
    var telefono by remember { mutableStateOf(original?.telefono?.filter { it.isDigit() } ?: "") }
    var direccion by remember { mutableStateOf(original?.direccion ?: "") }
    // A new person defaults to the zone of the logged-in session.
    var zonaId by remember { mutableStateOf(original?.zonaId ?: Sesion.actual?.zonaId) }
    var fotoPerfil by remember { mutableStateOf(original?.fotoPerfil) }
    var fotoCedulaFrente by remember { mutableStateOf(original?.fotoCedulaFrente) }
    var fotoCedulaReverso by remember { mutableStateOf(original?.fotoCedulaReverso) }
    var fechaNacimiento by remember { mutableStateOf(original?.fechaNacimiento) }
    var sexo by remember { mutableStateOf(original?.sexo) }
    // Never taken from `original`. Only OCR sets it, it is only displayed, and it is not passed to
    // `guardar`.
    var vencimiento by remember { mutableStateOf<String?>(null) }
    var ladoCamara by remember { mutableStateOf<LadoCedula?>(null) }
    var leyendo by remember { mutableStateOf(false) }
    // Also reused for save errors. `onError` sets it with `false`, so they show as a yellow
    // warning.
    var avisoLectura by remember { mutableStateOf<Pair<Boolean, String>?>(null) }
    var guardando by remember { mutableStateOf(false) }
    // Set on the first save tap. From then on, empty required fields show their error even though
    // they hold no text.
    var intento by remember { mutableStateOf(false) }
    // Alta exprés de zona sin salir del formulario del cliente.
    var confirmarNuevaZona by remember { mutableStateOf(false) }
    var pidiendoEliminar by remember { mutableStateOf(false) }
    var verFotoPerfil by remember { mutableStateOf(false) }

    // Errores en vivo: cada campo dice qué le falta.
    val errCedula = when {
        cedula.isEmpty() -> "Escribe la cédula"
        // Example: 7 digits typed gives "Faltan 4 dígitos".
        cedula.length < 11 -> "Faltan ${11 - cedula.length} dígitos"
        else -> null
    }
    // The check digit is only tested at exactly 11 digits, so a number that is still incomplete
    // shows the missing-digit count and not this warning.
    val errVerif = if (cedula.length == 11 && !ValidadorCedula.esValida(cedula)) {
        "El dígito verificador no coincide. Revisa el número"
    } else null
    val errNombres = if (nombres.trim().length < 2) "Escribe los nombres" else null
    val errApellidos = if (apellidos.trim().length < 2) "Escribe los apellidos" else null
    // Phone is optional. Empty passes, and anything else must be exactly 10 digits. For example, 7
    // digits gives "Faltan 3 dígitos".
    val errTelefono = if (telefono.isNotEmpty() && telefono.length != 10) {
        "Faltan ${10 - telefono.length} dígitos"
    } else null
    // El dígito verificador es sólo un aviso: no impide guardar.
    val formularioValido = errCedula == null &&
        errNombres == null && errApellidos == null && errTelefono == null

    fun rutaDe(lado: LadoCedula): String? =
        if (lado == LadoCedula.FRENTE) fotoCedulaFrente else fotoCedulaReverso

    fun asignar(lado: LadoCedula, v: String?) {
        if (lado == LadoCedula.FRENTE) fotoCedulaFrente = v else fotoCedulaReverso = v
    }

    /** Leer una foto (cámara o galería): OCR → llenar campos. Reusable desde
     *  la cámara y desde la galería. */
    fun procesarFoto(lado: LadoCedula, archivo: File) {
        // Se borra la foto anterior de ese lado.
        rutaDe(lado)?.let { File(it).delete() }
        // The previous file for this side is deleted before the new path is set, and the path is
        // set before OCR starts, so the new photo shows while the text is still being read.
        asignar(lado, archivo.path)
        scope.launch {
            leyendo = true
            val texto = OcrCedula.leerTexto(context, archivo)
            val datos = LectorCedula.analizar(texto)
            // Each field is overwritten only when OCR found a value for it, so values typed by
            // hand survive a partial read. The number keeps digits only, at most 11.
            datos.numeroCedula?.let { cedula = it.filter(Char::isDigit).take(11) }
            datos.nombres?.let { nombres = it }
            datos.apellidos?.let { apellidos = it }
            // Only the non-null parts are joined. For example, "Calle 5", null and "Los Ríos"
            // become "Calle 5, Los Ríos". If all three are null the result is blank, becomes null,
            // and `direccion` keeps what the user typed.
            listOfNotNull(datos.direccion, datos.sector, datos.municipio)
                .joinToString(", ").ifBlank { null }?.let { direccion = it }
            datos.fechaNacimiento?.let { fechaNacimiento = it }
            datos.sexo?.let { sexo = it }
            datos.vencimiento?.let { vencimiento = it }
            // `vacio` gives the yellow warning. The first element of the pair picks green or
            // yellow in `MensajeLectura`.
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
            // The copy runs on the IO dispatcher. If `copiarFoto` returns null, the pick is
            // silently ignored.
            val archivo = withContext(Dispatchers.IO) { copiarFoto(context, uri, lado) }
            if (archivo != null) {
                procesarFoto(lado, archivo)
            }
        }
    }

    // Foto de perfil desde el selector de fotos (no pide permiso de almacenamiento).
    val subirFoto = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri -> uri?.let { scope.launch { copiarFotoPerfil(context, it)?.let { f -> fotoPerfil = f.path } } } }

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
                    navigationIcon = { BotonVolver(onVolver) },
                    colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background),
                )
            },
            containerColor = MaterialTheme.colorScheme.background,
        ) { padding ->
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .padding(horizontal = 16.dp, vertical = 8.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {

                Text(
                    text = "Foto de la cédula",
                    style = MaterialTheme.typography.titleSmall,
                )
                if (puedeEditar) {
                    Text(
                        text = "Tómale foto y leo los datos solo. Igual, revísalos.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // The camera path sets `ladoCamara`, which opens the overlay below. The
                        // gallery path copies the picked image and runs the same OCR.
                        FotoBoton(
                            "Frente", fotoCedulaFrente, { ladoCamara = LadoCedula.FRENTE },
                            Modifier.weight(1f)
                        ) { desdeGaleria(LadoCedula.FRENTE, it) }
                        FotoBoton(
                            "Reverso", fotoCedulaReverso, { ladoCamara = LadoCedula.REVERSO },
                            Modifier.weight(1f)
                        ) { desdeGaleria(LadoCedula.REVERSO, it) }
                    }
                    if (leyendo) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                            Spacer(Modifier.width(8.dp))
                            Text("Leyendo la cédula…", style = MaterialTheme.typography.bodySmall)
                        }
                    }
                    MensajeLectura(avisoLectura)
                    vencimiento?.let {
                        Text("Vence: $it", style = MaterialTheme.typography.bodySmall)
                    }
                } else {
                    Text(
                        text = "Los consultores capturan a los clientes y las cédulas; el cobro no toca esto.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // `errVerif` is passed as `aviso`, so a bad check digit paints the field yellow
                // without blocking the save.
                CampoForm(cedula, { cedula = it }, "Cédula", errCedula, intento, puedeEditar,
                    keyboard = KeyboardType.Number, aviso = errVerif)
                CampoForm(nombres, { nombres = it }, "Nombres", errNombres, intento, puedeEditar)
                CampoForm(apellidos, { apellidos = it }, "Apellidos", errApellidos, intento, puedeEditar)

                Text(
                    text = "Extra (opcional, llénalo si puedes)",
                    style = MaterialTheme.typography.titleSmall,
                )
                CampoForm(telefono, { telefono = it }, "Teléfono (opcional)", errTelefono, intento, puedeEditar,
                    keyboard = KeyboardType.Number)
                CampoForm(direccion, { direccion = it }, "Dirección", null, intento, puedeEditar)

                // Zona: un combo, con alta de una zona nueva.
                ZonaSelector(
                    zonas = zonas,
                    zonaId = zonaId,
                    puedeElegir = puedeEditar,
                    onElegir = { zonaId = it },
                    onPedirNueva = { confirmarNuevaZona = true },
                )

                Text(
                    text = "Foto de perfil (opcional)",
                    style = MaterialTheme.typography.titleSmall,
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Example: "Ana" and "Pérez" give "AP", and two blank names give "?". Tapping
                    // opens the viewer only when a photo exists.
                    AvatarCircular(
                        ruta = fotoPerfil,
                        iniciales = "${nombres.trim().take(1)}${apellidos.trim().take(1)}".ifBlank { "?" },
                        tamaño = 56.dp,
                        onClick = if (fotoPerfil != null) ({ verFotoPerfil = true }) else null,
                    )
                    if (puedeEditar) {
                        BotonOutline(Icons.Rounded.CloudUpload, "Subir foto", onClick = {
                            subirFoto.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                        })
                        if (fotoPerfil != null) {
                            TextButton(onClick = { fotoPerfil = null }) {
                                Text("Quitar", style = MaterialTheme.typography.labelMedium)
                            }
                        }
                    }
                }

                if (puedeEditar) {
                    if (formularioValido) {
                        Text("Todo listo. Ya puedes guardar.",
                            style = MaterialTheme.typography.bodySmall, color = verde)
                    }
                    // While `guardando` is true the button is disabled and shows progress. Both
                    // `onError` and success reset it, and success also leaves the screen.
                    BotonPrestamo(
                        texto = "Guardar",
                        habilitado = !guardando,
                        cargando = guardando,
                        onClick = {
                            intento = true
                            if (formularioValido) {
                                // guardando: un doble toque no debe guardar dos veces.
                                guardando = true
                                vm.guardar(
                                    original, cedula, nombres, apellidos, telefono, direccion,
                                    zonaId, fotoPerfil, fotoCedulaFrente, fotoCedulaReverso,
                                    fechaNacimiento, sexo,
                                    onError = { avisoLectura = false to it; guardando = false },
                                ) { guardando = false; onVolver() }
                            }
                        },
                    )
                }
                // Eliminar una persona: sólo el admin.
                if (!esNuevo && Sesion.esAdmin) {
                    BotonPeligro(
                        texto = "Eliminar persona",
                        icono = Icons.Rounded.DeleteForever,
                        onClick = { pidiendoEliminar = true },
                    )
                }
                Spacer(Modifier.height(16.dp))
            }
        }

        // Drawn after the Scaffold inside the same Box, so the camera covers the whole form.
        // `ladoCamara` is cleared before processing so the overlay closes right away.
        ladoCamara?.let { lado ->
            CamaraCedulaScreen(
                lado = lado,
                onFoto = { archivo ->
                    ladoCamara = null
                    procesarFoto(lado, archivo)
                },
                onExit = { ladoCamara = null },
            )
        }
    }

    // The viewer needs both a photo path and the open flag. Clearing the photo with "Quitar" also
    // hides the viewer.
    fotoPerfil?.takeIf { verFotoPerfil }?.let {
        VisorFoto(
            fotos = listOf("Foto de perfil" to it),
            onCerrar = { verFotoPerfil = false },
        )
    }

    if (confirmarNuevaZona) {
        // This is remembered inside the `if`, so the name is dropped when the dialog closes and
        // reopening starts empty. "Crear" needs at least 2 non-blank characters. On success the
        // new zone is selected and the dialog closes.
        var nombreZona by remember { mutableStateOf("") }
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

    // The dialog closes before `eliminar` runs, and `onVolver` is handed over as the completion
    // callback.
    if (pidiendoEliminar) {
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
private fun MensajeLectura(mensaje: Pair<Boolean, String>?) {
    // A null message renders nothing.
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
private fun CampoForm(
    valor: String,
    onChange: (String) -> Unit,
    etiqueta: String,
    error: String?,
    forzarError: Boolean,
    editable: Boolean,
    keyboard: KeyboardType = KeyboardType.Text,
    aviso: String? = null,
) {
    // An error shows once the field has text, or after a save attempt forces it. This keeps an
    // untouched empty form from starting all red.
    val mostrarError = error != null && (forzarError || valor.isNotEmpty())
    // Priority is error, then warning, then valid. A field with no text and no error stays
    // neutral.
    val matiz = when {
        mostrarError -> rojo
        aviso != null -> amarillo            // válido, pero aquí hay algo que revisar
        error == null && valor.isNotEmpty() -> verde
        else -> Color.Unspecified
    }
    // Disabled fields apply when a non-admin opens an existing person. Their values still show but
    // can't change.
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
            // `error` is non-null whenever `mostrarError` is true. The elvis only satisfies the
            // type.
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
