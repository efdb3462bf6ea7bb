/*
 * Builds the sign-in screen shown when there is no active session, and its dialogs for
 * registering, recovering a password, unlocking an account from a scanned code and showing a new
 * recovery code. AccesoScreen draws a coloured header and a card that holds FormularioEntrar. Each
 * form keeps its typed text in local Compose state and sends it to AccesoViewModel through entrar,
 * registrar, recuperar, codigoLeido or desbloquear. The view model's trabajando, error, aviso,
 * desbloqueo and codigoNuevo values then decide which buttons are enabled, which messages show and
 * which dialogs open. Every form field is drawn by the shared CampoAcceso.
 */
package com.dalsavel.prestamo.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccountBalanceWallet
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material.icons.rounded.VisibilityOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dalsavel.prestamo.domain.Seguridad
import com.dalsavel.prestamo.seguridad.CodigoIpp
import com.dalsavel.prestamo.seguridad.Licencia
import com.dalsavel.prestamo.ui.components.EscanerCodigo
import com.dalsavel.prestamo.ui.theme.rojo

/** Pantalla inicial sin cuenta: entrar, registrarse o recuperar la clave. */
@Composable
fun AccesoScreen(model: AccesoViewModel = viewModel()) {
    // Box stacks its children in order, so the 300 dp primary-coloured band is drawn first and the
    // scrolling Column is drawn on top of it. The header text and the top of the card therefore
    // overlap the band.
    Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        // Fondo de marca detrás de la tarjeta.
        Box(
            Modifier
                .fillMaxWidth()
                .height(300.dp)
                .clip(RoundedCornerShape(bottomStart = 40.dp, bottomEnd = 40.dp))
                .background(MaterialTheme.colorScheme.primary),
        )
        // statusBarsPadding and imePadding keep the content clear of the status bar and the
        // keyboard. verticalScroll lets the user reach the lower buttons when the keyboard leaves
        // little room.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(48.dp))
            // The circle is 20 % white laid over the primary band, so the white icon inside it
            // only contrasts because the band sits behind it.
            Box(
                modifier = Modifier
                    .size(72.dp)
                    .clip(CircleShape)
                    .background(Color.White.copy(alpha = 0.2f)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Rounded.AccountBalanceWallet,
                    contentDescription = null,
                    tint = Color.White,
                    modifier = Modifier.size(38.dp),
                )
            }
            Spacer(Modifier.height(16.dp))
            // The title and subtitle are white because they are placed over the band. The 48 dp,
            // 72 dp and 16 dp above them keep them inside its 300 dp height.
            Text(
                "Préstamos",
                style = MaterialTheme.typography.headlineLarge,
                fontWeight = FontWeight.Bold,
                color = Color.White,
            )
            Text(
                "Control de cobros simple y seguro",
                style = MaterialTheme.typography.bodyMedium,
                color = Color.White.copy(alpha = 0.85f),
            )
            Spacer(Modifier.height(32.dp))
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(28.dp),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
                elevation = CardDefaults.cardElevation(defaultElevation = 6.dp),
            ) { FormularioEntrar(model) }
            Spacer(Modifier.height(24.dp))
        }
    }
    // Muestra el código nuevo y avanza al continuar.
    model.codigoNuevo?.let { codigo ->
        DialogoCodigoRecuperacion(codigo = codigo, textoBoton = "Continuar") {
            // This is reachable only after the dialog's own checkbox is ticked, because its button
            // is disabled until then. The dialog stays on screen as long as model.codigoNuevo is
            // non-null.
            model.continuarTrasCodigo()
        }
    }
}

/** Acceso con usuario y contraseña (entrar, registrarse, recuperar la clave o escanear un código). */
@Composable
private fun FormularioEntrar(vm: AccesoViewModel) {
    // El usuario se escribe sin espacios (filtra al escribir).
    var usuario by remember { mutableStateOf("") }
    // Unlike usuario, the password is stored exactly as typed, so spaces are kept.
    var clave by remember { mutableStateOf("") }
    var dialogoRecuperar by remember { mutableStateOf(false) }
    var dialogoRegistro by remember { mutableStateOf(false) }
    var escanear by remember { mutableStateOf(false) }
    val focus = LocalFocusManager.current
    // The same action serves the Entrar button and the Done key on the password field. Clearing
    // focus first hides the keyboard before the request starts.
    val entrar = {
        focus.clearFocus()
        vm.entrar(usuario, clave)
    }
    // usuario can never hold whitespace, so isNotBlank here means "not empty". A password of a
    // single space is accepted, and trabajando blocks a second press while a request runs. For
    // example, usuario "ana" with an empty password leaves the button disabled.
    val listo = usuario.isNotBlank() && clave.isNotEmpty() && !vm.trabajando

    Column(
        Modifier.padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text("Iniciar sesión", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        // KeyboardActions in CampoAcceso only handles onDone, so the Next key keeps Compose's
        // default behaviour and moves focus to the next field.
        CampoAcceso(usuario, { usuario = it.filterNot(Char::isWhitespace) }, "Usuario", error = null, imeAccion = ImeAction.Next)
        // The Done key calls entrar directly, so it does not go through the button's listo check.
        CampoAcceso(clave, { clave = it }, "Contraseña", esPassword = true, imeAccion = ImeAction.Done, onAccion = entrar)

        // The notice uses the primary colour and the error uses rojo. Both come from the view
        // model and can be shown at the same time.
        vm.aviso?.let {
            Text(it, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyMedium)
        }
        vm.error?.let { Text(it, color = rojo, style = MaterialTheme.typography.bodyMedium) }

        Button(
            onClick = entrar,
            enabled = listo,
            modifier = Modifier.fillMaxWidth().height(52.dp),
            shape = RoundedCornerShape(16.dp),
        ) {
            // While trabajando is true the spinner replaces the label and the button is also
            // disabled.
            if (vm.trabajando) CircularProgressIndicator(
                Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp,
            ) else Text("Entrar")
        }

        Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.fillMaxWidth()) {
            TextButton(
                onClick = { dialogoRegistro = true },
                content = { Text("¿No tienes cuenta? Regístrate") },
            )
            TextButton(
                onClick = { dialogoRecuperar = true },
                content = { Text("¿Se te olvidó la contraseña?") },
            )
            // Messages are cleared before the scanner opens, so any error or notice shown
            // afterwards comes from the scanned code and not from an earlier login attempt.
            TextButton(
                onClick = {
                    vm.limpiarMensajes()
                    escanear = true
                },
                content = { Text("Escanear un código") },
            )
        }
    }

    // The scanner is composed outside the card's Column. alLeer closes it before passing the text
    // to codigoLeido, so the scanner is gone whatever the view model does with the code.
    if (escanear) {
        EscanerCodigo(
            titulo = "Escanear código",
            explicacion = "Para desbloquear un usuario o actualizar la dirección del servidor. Pide el código a tu distribuidor.",
            onCodigo = {
                escanear = false
                vm.codigoLeido(it)
            },
            onCerrar = { escanear = false },
        )
    }
    // The unlock dialog is driven by the view model rather than local state. It appears while
    // desbloqueo is non-null and is closed through cancelarDesbloqueo.
    vm.desbloqueo?.let { codigo ->
        DialogoDesbloqueo(vm, codigo)
    }

    // These two flags are local to this form. In the shown code only the dialog's onCerrar, from
    // Cancel or dismissing the dialog, sets them back to false.
    if (dialogoRegistro) {
        DialogoRegistro(vm) { dialogoRegistro = false }
    }
    if (dialogoRecuperar) {
        DialogoRecuperar(vm) { dialogoRecuperar = false }
    }
}

/** Registro: el usuario elige su rol al crear la cuenta. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun DialogoRegistro(
    model: AccesoViewModel,
    onCerrar: () -> Unit,
) {
    // This state is created when the dialog enters composition, so every time the dialog opens it
    // starts empty with the role set to COBRADOR.
    var nombre by remember { mutableStateOf("") }
    var usuario by remember { mutableStateOf("") }
    var clave by remember { mutableStateOf("") }
    var clave2 by remember { mutableStateOf("") }
    // rol holds the raw value passed to registrar, either "COBRADOR" or "ADMIN". Only the dropdown
    // items change it.
    var rol by remember { mutableStateOf("COBRADOR") }
    var rolMenu by remember { mutableStateOf(false) }
    // Runs once each time the dialog opens. It clears the error left by the login form, so any
    // error shown here belongs to the registration request.
    LaunchedEffect(Unit) { model.limpiarMensajes() }

    // Length checks use trimmed text, but registrar gets nombre untrimmed. For example, nombre " A
    // " trims to length 1 and fails. Nombre "Ana", usuario "ana" and matching passwords "abc123"
    // pass.
    val valido = nombre.trim().length >= 2 && usuario.trim().length >= 3 &&
            clave.length >= 6 && clave == clave2

    AlertDialog(
        onDismissRequest = onCerrar,
        title = { Text("Crear cuenta") },
        text = {
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                CampoAcceso(nombre, { nombre = it }, "Nombre")
                CampoAcceso(usuario, { usuario = it.filterNot(Char::isWhitespace) }, "Usuario")
                // The error hint appears only once something is typed, so an empty field is not
                // flagged even though it still keeps the button disabled.
                CampoAcceso(
                    clave, { clave = it }, "Contraseña", esPassword = true,
                    error = if (clave.isNotEmpty() && clave.length < 6) "Mínimo 6 caracteres" else null,
                )
                CampoAcceso(
                    clave2, { clave2 = it }, "Repite la contraseña", esPassword = true,
                    error = if (clave2.isNotEmpty() && clave2 != clave) "No coincide" else null,
                    imeAccion = ImeAction.Done,
                )
                // El usuario elige su rol (COBRADOR o ADMIN).
                ExposedDropdownMenuBox(expanded = rolMenu, onExpandedChange = { rolMenu = it }) {
                    // The field shows rol with only its first letter capitalised: "ADMIN" becomes
                    // "Admin" and "COBRADOR" becomes "Cobrador". It is read-only, so typing never
                    // changes rol.
                    OutlinedTextField(
                        value = rol.lowercase().replaceFirstChar { it.uppercase() },
                        onValueChange = {},
                        readOnly = true,
                        label = { Text("Rol") },
                        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(rolMenu) },
                        modifier = Modifier.menuAnchor().fillMaxWidth(),
                        shape = RoundedCornerShape(14.dp),
                    )
                    ExposedDropdownMenu(expanded = rolMenu, onDismissRequest = { rolMenu = false }) {
                        DropdownMenuItem(
                            text = { Text("Cobrador") },
                            onClick = { rol = "COBRADOR"; rolMenu = false },
                        )
                        DropdownMenuItem(
                            text = { Text("Administrador") },
                            onClick = { rol = "ADMIN"; rolMenu = false },
                        )
                    }
                }
                // The help text depends on the selected role. For ADMIN,
                // Licencia.permiteSuperUsuario chooses which approver the second sentence names.
                Text(
                    if (rol == "ADMIN")
                        "La primera cuenta de administrador del negocio se activa de inmediato. " +
                            if (Licencia.permiteSuperUsuario)
                                "Si ya existe una, esta la aprobará el administrador del sistema."
                            else "Si ya existe una, esta la aprobará el administrador principal."
                    else "Un administrador revisará tu cuenta y confirmará tu rol.",
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = .6f),
                    style = MaterialTheme.typography.bodySmall,
                )
                // Shows the view model's error inside the dialog, since the login form's error
                // text is hidden behind it.
                model.error?.let { Text(it, color = rojo, style = MaterialTheme.typography.bodySmall) }
            }
        },
        confirmButton = {
            Button(
                enabled = valido && !model.trabajando,
                onClick = { model.registrar(nombre, usuario, clave, rol, onCerrar) },
            ) { Text("Crear cuenta") }
        },
        dismissButton = { TextButton(onClick = onCerrar) { Text("Cancelar") } },
    )
}

/** Recuperar la contraseña con usuario + código. */
@Composable
private fun DialogoRecuperar(
    model: AccesoViewModel,
    onCerrar: () -> Unit,
) {
    // This state is recreated each time the dialog opens, because the dialog leaves composition
    // when it closes.
    var usuario by remember { mutableStateOf("") }
    var codigo by remember { mutableStateOf("") }
    var clave by remember { mutableStateOf("") }
    var clave2 by remember { mutableStateOf("") }
    LaunchedEffect(Unit) { model.limpiarMensajes() }

    // The 16-character check uses Seguridad.normalizarCodigo, but recuperar receives codigo as
    // typed, only uppercased. usuario needs at least 3 characters and the password at least 6. For
    // example, "abc123" typed twice passes the password part.
    val valido = usuario.length >= 3 && Seguridad.normalizarCodigo(codigo).length == 16 &&
            clave.length >= 6 && clave == clave2

    AlertDialog(
        onDismissRequest = onCerrar,
        title = { Text("Recuperar contraseña") },
        text = {
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(
                    "Escribe tu usuario y el código de recuperación que guardaste. " +
                        "Si no tienes código, pide a un administrador que te cambie la contraseña.",
                    style = MaterialTheme.typography.bodySmall,
                )
                // Only in this dialog is the username lowercased as it is typed. The login and
                // registration forms keep its case.
                CampoAcceso(usuario, { usuario = it.filterNot(Char::isWhitespace).lowercase() }, "Usuario")
                // Uppercased as typed, so lowercase input still reaches normalizarCodigo and
                // recuperar in capitals.
                CampoAcceso(codigo, { codigo = it.uppercase() }, "Código de recuperación")
                CampoAcceso(
                    clave, { clave = it }, "Nueva contraseña", esPassword = true,
                    error = if (clave.isNotEmpty() && clave.length < 6) "Mínimo 6 caracteres" else null,
                )
                CampoAcceso(
                    clave2, { clave2 = it }, "Repite la contraseña", esPassword = true,
                    error = if (clave2.isNotEmpty() && clave2 != clave) "No coincide" else null,
                    imeAccion = ImeAction.Done,
                )
                model.error?.let { Text(it, color = rojo, style = MaterialTheme.typography.bodySmall) }
            }
        },
        confirmButton = {
            Button(
                enabled = valido && !model.trabajando,
                onClick = { model.recuperar(usuario, codigo, clave, onCerrar) },
            ) { Text("Cambiar contraseña") }
        },
        dismissButton = { TextButton(onClick = onCerrar) { Text("Cancelar") } },
    )
}

/** Desbloqueo con código IPP: pide la contraseña nueva del usuario. */
@Composable
private fun DialogoDesbloqueo(vm: AccesoViewModel, codigo: CodigoIpp) {
    var clave by remember { mutableStateOf("") }
    var clave2 by remember { mutableStateOf("") }
    val valido = clave.length >= 6 && clave == clave2

    // While a request is running, tapping outside or pressing back does nothing, and Cancel is
    // disabled too. The unlock cannot be dropped halfway through a request.
    AlertDialog(
        onDismissRequest = { if (!vm.trabajando) vm.cancelarDesbloqueo() },
        title = { Text("Desbloquear") },
        text = {
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // usuarioNombre and usuarioLogin may be null, so fallbacks keep the header
                // readable.
                val nombre = codigo.usuarioNombre ?: "Usuario"
                Text("$nombre (@${codigo.usuarioLogin ?: "?"})", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                Text(
                    "Escribe la contraseña nueva. El código se usa una sola vez y necesita internet.",
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = .6f),
                    style = MaterialTheme.typography.bodySmall,
                )
                CampoAcceso(
                    clave, { clave = it }, "Contraseña nueva", esPassword = true,
                    error = if (clave.isNotEmpty() && clave.length < 6) "Mínimo 6 caracteres" else null,
                )
                CampoAcceso(
                    clave2, { clave2 = it }, "Repite la contraseña", esPassword = true,
                    error = if (clave2.isNotEmpty() && clave2 != clave) "No coincide" else null,
                    imeAccion = ImeAction.Done,
                )
                vm.error?.let { Text(it, color = rojo, style = MaterialTheme.typography.bodySmall) }
            }
        },
        confirmButton = {
            Button(
                enabled = valido && !vm.trabajando,
                onClick = { vm.desbloquear(codigo, clave) },
            ) {
                // The spinner replaces the label while the request runs. The button is disabled
                // during that time as well.
                if (vm.trabajando) {
                    CircularProgressIndicator(Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
                } else Text("Desbloquear")
            }
        },
        dismissButton = {
            TextButton(
                enabled = !vm.trabajando,
                onClick = { vm.cancelarDesbloqueo() },
                content = { Text("Cancelar") },
            )
        },
    )
}

/** Muestra el código de recuperación nuevo (solo se ve una vez). */
@Composable
fun DialogoCodigoRecuperacion(
    codigo: String,
    textoBoton: String = "Listo",
    onListo: () -> Unit,
) {
    // guardado gates the only button. onDismissRequest does nothing, so back or an outside tap
    // cannot close the dialog, and the user must tick the box and press the button.
    var guardado by remember { mutableStateOf(false) }
    val portapapeles = LocalClipboardManager.current
    AlertDialog(
        onDismissRequest = {},
        title = { Text("Guarda tu código de recuperación") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(
                    "Si algún día olvidas la contraseña, este código es la única forma de recuperar la " +
                        "cuenta. Anótalo en papel o toma una captura y guárdalo en un lugar seguro. " +
                        "Solo se muestra esta vez.",
                    style = MaterialTheme.typography.bodySmall,
                )
                Surface(
                    shape = RoundedCornerShape(14.dp),
                    color = MaterialTheme.colorScheme.primary.copy(alpha = .1f),
                ) {
                    Text(
                        codigo,
                        modifier = Modifier.fillMaxWidth().padding(vertical = 14.dp),
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleMedium,
                        textAlign = TextAlign.Center,
                    )
                }
                // Puts the code on the system clipboard. This does not tick the checkbox, so the
                // user must still confirm by hand.
                TextButton(
                    onClick = { portapapeles.setText(AnnotatedString(codigo)) },
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                ) {
                    Icon(Icons.Rounded.ContentCopy, contentDescription = null, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(6.dp))
                    Text("Copiar código")
                }
                // Tapping the row flips guardado and the checkbox sets it directly, so both update
                // the same state.
                Row(
                    Modifier.clickable { guardado = !guardado },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Checkbox(checked = guardado, onCheckedChange = { guardado = it })
                    Text("Ya lo guardé", style = MaterialTheme.typography.bodyMedium)
                }
            }
        },
        confirmButton = {
            Button(enabled = guardado, onClick = onListo) { Text(textoBoton) }
        },
    )
}

/** Campo del formulario con botón para mostrar/ocultar la contraseña. */
@Composable
fun CampoAcceso(
    valor: String,
    alCambiar: (String) -> Unit,
    etiqueta: String,
    esPassword: Boolean = false,
    error: String? = null,
    imeAccion: ImeAction = ImeAction.Next,
    onAccion: () -> Unit = {},
) {
    // Each field keeps its own show/hide flag, so revealing one password field does not reveal the
    // other.
    var ver by remember { mutableStateOf(false) }
    // isError and supportingText both follow error, so a null error shows no hint and no error
    // colour. Only onDone is wired to onAccion, so other IME actions keep their defaults. The
    // password keyboard type is used only when esPassword is true.
    OutlinedTextField(
        value = valor,
        onValueChange = alCambiar,
        label = { Text(etiqueta) },
        singleLine = true,
        isError = error != null,
        supportingText = error?.let { { Text(it) } },
        visualTransformation = if (esPassword && !ver) PasswordVisualTransformation()
        else VisualTransformation.None,
        trailingIcon = if (esPassword) {
            {
                // The icon shows the action the tap will perform: VisibilityOff while the text is
                // visible and Visibility while it is masked.
                IconButton(onClick = { ver = !ver }) {
                    Icon(
                        if (ver) Icons.Rounded.VisibilityOff else Icons.Rounded.Visibility,
                        contentDescription = if (ver) "Ocultar" else "Mostrar",
                    )
                }
            }
        } else null,
        keyboardOptions = KeyboardOptions(
            imeAction = imeAccion,
            keyboardType = if (esPassword) KeyboardType.Password else KeyboardType.Text,
        ),
        keyboardActions = KeyboardActions(onDone = { onAccion() }),
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
    )
}
