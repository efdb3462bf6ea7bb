/*
 * Builds the user administration screen: the stateful screen reads the user list, a notice and the
 * zones from UsuariosViewModel, splits users into pending requests and approved users, and draws a
 * card for each. Cards only report taps; the screen keeps one nullable Usuario per dialog
 * (password, edit, delete) plus a flag for the create dialog, and a non-null value is what makes
 * that dialog appear. Each dialog keeps its own field state and calls a view model method whose
 * callback gets null on success, which closes the dialog, or a message, which is shown and keeps
 * it open. Which actions a card offers depends on the signed-in session in Sesion and on the roles
 * it may assign.
 */
package com.dalsavel.prestamo.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dalsavel.prestamo.data.Usuario
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Button
import androidx.compose.ui.draw.clip
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import com.dalsavel.prestamo.data.Sesion
import com.dalsavel.prestamo.domain.Roles
import com.dalsavel.prestamo.seguridad.Licencia
import androidx.compose.material3.Switch
import androidx.compose.material3.TextButton
import com.dalsavel.prestamo.ui.theme.Rojo
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.ui.text.input.ImeAction
import com.dalsavel.prestamo.ui.theme.rojo
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.MutableState
import androidx.compose.material3.ButtonDefaults

// Users screen: pending users are listed first, then the rest; the dialogs
// for creating, changing the password, editing and deleting are shown on top.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UsuariosScreen(
    onVolver: () -> Unit,
    model: UsuariosViewModel = viewModel()
) {
    val usuarios by model.usuarios.collectAsState()
    // The two filters split the list by the same flag, so each user lands in exactly one section;
    // both are recomputed from the collected list on every recomposition.
    val pendientes = usuarios.filter { it.pendiente }
    val resto = usuarios.filter { !it.pendiente }

    // Dialog state: the flag opens the create dialog, and each nullable user opens its dialog for
    // that user; setting it back to null from onCerrar removes the dialog.
    var nuevo by remember { mutableStateOf(false) }
    var cambiarA by remember { mutableStateOf<Usuario?>(null) }
    var editarA by remember { mutableStateOf<Usuario?>(null) }
    var eliminarA by remember { mutableStateOf<Usuario?>(null) }

    Scaffold(
        containerColor = MaterialTheme.colorScheme.background,
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text("Usuarios", fontWeight = FontWeight.Bold)
                        Text(
                            "Control de acceso",
                            style = MaterialTheme.typography.labelMedium,
                            color = TextoSecundario
                        )
                    }
                },
                navigationIcon = {
                    IconButton(onClick = onVolver) {
                        Icon(Icons.Filled.ArrowBack, contentDescription = "Volver")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background)
            )
        },
        floatingActionButton = {
            ExtendedFloatingActionButton(
                onClick = { nuevo = true },
                icon = { Icon(Icons.Filled.PersonAdd, null) },
                text = { Text("Nuevo usuario") }
            )
        }
    ) { pad ->
        LazyColumn(
            modifier = Modifier.padding(pad).fillMaxSize(),
            contentPadding = PaddingValues(start = 20.dp, end = 20.dp, top = 8.dp, bottom = 96.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The notice is read from the view model on each composition; when it is null no
            // banner item is added, and the close button hands dismissal back to the view model.
            val aviso = model.aviso
            if (aviso != null) {
                item {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(Acento, RoundedCornerShape(10.dp))
                            .padding(horizontal = 14.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(aviso, color = Background, modifier = Modifier.weight(1f))
                        IconButton(onClick = { model.quitarAviso() }) {
                            Icon(Icons.Filled.Close, contentDescription = "Cerrar", tint = Background)
                        }
                    }
                }
            }

            // The header, pending cards and divider are added only when there is at least one
            // pending request, so an empty pending list leaves no empty section behind.
            if (pendientes.isNotEmpty()) {
                item {
                    Text(
                        "ESPERANDO APROBACIÓN · ${pendientes.size}",
                        style = MaterialTheme.typography.labelMedium,
                        fontWeight = FontWeight.Bold,
                        color = Acento,
                        modifier = Modifier.padding(start = 4.dp, top = 2.dp)
                    )
                }
                // Lazy list keys must be unique across the whole list; this works because the two
                // sections are disjoint, but two users sharing an id in the source list would give
                // a duplicate key.
                items(pendientes, key = { it.id }) { usuario ->
                    FilaPendiente(usuario, model)
                }
                item { HorizontalDivider(color = Divider, modifier = Modifier.padding(vertical = 4.dp)) }
            }

            // Approved cards only record which user was tapped; the matching dialog below picks
            // that value up and opens.
            items(resto, key = { it.id }) { usuario ->
                FilaUsuario(usuario, model, onCambiarClave = { cambiarA = it }, onEditar = { editarA = it }, onEliminar = { eliminarA = it })
            }
        }
    }

    // The dialogs are composed after the Scaffold so they sit on top of it; each stays up until
    // its onCerrar resets its state.
    if (nuevo) {
        DialogoNuevoUsuario(model, onCerrar = { nuevo = false })
    }
    cambiarA?.let { u ->
        DialogoClave(u, model, onCerrar = { cambiarA = null })
    }
    editarA?.let { u ->
        DialogoEditar(u, model, onCerrar = { editarA = null })
    }
    eliminarA?.let { u ->
        DialogoEliminar(u, model, onCerrar = { eliminarA = null })
    }
}

// Colores propios de esta pantalla: acento del aviso y de la sección de pendientes, el texto que
// va sobre el acento, el texto secundario y la línea que separa las secciones.
private val Acento = Color(0xFF1E5AA8)
private val Background = Color.White
private val TextoSecundario = Color(0xFF6B6B6B)
private val Divider = Color(0x1F000000)

// Una solicitud pendiente: se aprueba con uno de los roles que la sesión puede asignar.
@Composable
private fun FilaPendiente(u: Usuario, model: UsuariosViewModel) {
    // Pending cards are limited to the roles the current session may assign; the approve and
    // reject handlers are built for this specific user.
    PendienteCard(
        u, Sesion.rolesAsignables,
        onAprobar = UsuariosScreenAprobarAction(model, u),
        onRechazar = UsuariosScreenRechazarAction(model, u)
    )
}

// Un usuario ya aprobado; las acciones de la tarjeta abren el diálogo correspondiente.
@Composable
private fun FilaUsuario(
    u: Usuario,
    model: UsuariosViewModel,
    onCambiarClave: (Usuario) -> Unit,
    onEditar: (Usuario) -> Unit,
    onEliminar: (Usuario) -> Unit
) {
    // The switch's new value goes straight to the view model action built for this user, with no
    // dialog; the other three actions only pass the user up to the screen.
    UsuarioCard(
        u,
        onActivo = UsuariosScreenCambiarActivoAction(model, u),
        onClave = { onCambiarClave(u) },
        onEditar = { onEditar(u) },
        onEliminar = { onEliminar(u) }
    )
}

/** Lista de usuarios con acciones de editar, eliminar y alta. */
@Composable
fun UsuariosScreen(
    usuarios: List<Usuario>,
    currentId: Long?,
    onNuevo: () -> Unit,
    onEditar: (Usuario) -> Unit,
    onEliminar: (Usuario) -> Unit
) {
    Column {
        Button(onClick = onNuevo, modifier = Modifier.padding(bottom = 8.dp)) {
            Icon(Icons.Default.PersonAdd, null); Spacer(Modifier.width(8.dp)); Text("Nuevo usuario")
        }
        LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            items(usuarios, key = { it.id }) { u ->
                val esYo = u.id == currentId
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .background(MaterialTheme.colorScheme.surfaceVariant,
                            androidx.compose.foundation.shape.RoundedCornerShape(14.dp))
                        .padding(10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Avatar(u.nombre)
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Text(u.nombre + if (esYo) "  (tú)" else "", fontWeight = FontWeight.SemiBold)
                        Text(
                            if (u.rol == "ADMIN" || u.rol == "SUPER_ADMIN") "Administrador" else "Usuario",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.primary
                        )
                    }
                    IconButton(onClick = { onEditar(u) }) { Icon(Icons.Default.Edit, "Editar") }
                    IconButton(onClick = { onEliminar(u) }) { Icon(Icons.Default.Delete, "Eliminar") }
                }
            }
        }
    }
}

// Circle tinted with the primary color showing the first letter of the text, uppercased.
@Composable
private fun Avatar(texto: String) {
    // Fixed 46 dp circle whose background is the primary color at 15 % opacity, so the letter
    // drawn in full primary stays readable on it.
    Box(
        modifier = Modifier.size(46.dp).clip(CircleShape)
            .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.15f)),
        contentAlignment = Alignment.Center
    ) {
        Text(
            texto.take(1).uppercase(),
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.Bold
        )
    }
}

// ── Tarjeta de solicitud pendiente ────────────────────────────────────────────
@Composable
private fun PendienteCard(u: Usuario, permitidos: List<String>, onAprobar: (String) -> Unit, onRechazar: () -> Unit) {
    // Rol inicial: el solicitado si se puede asignar; si no, el primero permitido.
    var rol by remember(u.id) {
        // Keyed on the user id, so the choice survives recomposition but resets for a different
        // request; for example, a request for "SUPER_ADMIN" with permitidos ["ADMIN", "COBRADOR"]
        // starts on "ADMIN", and an empty permitidos list falls back to "COBRADOR".
        mutableStateOf(if (u.rol in permitidos) u.rol else permitidos.firstOrNull() ?: "COBRADOR")
    }

    Card(
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(2.dp)
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Avatar(u.nombre)
                Spacer(Modifier.width(12.dp))
                Column {
                    Text(u.nombre, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                    Text("@${u.usuario} · Solicitó: ${Roles.nombre(u.rol)}", style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurface.copy(0.6f))
                }
            }
            // The note appears only when the requested role cannot be granted from this session;
            // the flag from Licencia picks which of the two messages is shown.
            if (u.rol !in permitidos) {
                Text(
                    if (Licencia.permiteSuperUsuario)
                        "Solo el administrador del sistema puede aprobar esta solicitud de ${Roles.nombre(u.rol)}."
                    else
                        "Solo el administrador principal puede aprobar esta solicitud de ${Roles.nombre(u.rol)}.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurface.copy(0.6f))
            }
            Text("Rol a asignar", style = MaterialTheme.typography.labelLarge)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // One chip per allowed role; tapping one replaces the selection, so exactly one
                // role is chosen at a time.
                permitidos.forEach { r ->
                    FilterChip(selected = rol == r, onClick = { rol = r }, label = { Text(Roles.nombre(r)) })
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Aprobar a un ADMIN solo si la sesión lo permite.
                Button(onClick = { onAprobar(rol) },
                    enabled = u.rol != "ADMIN" || Sesion.apruebaAdmins,
                    shape = RoundedCornerShape(12.dp)) {
                    Text("Aprobar")
                }
                // Rejecting sends no role; the handler already knows which user it belongs to.
                OutlinedButton(onClick = onRechazar, shape = RoundedCornerShape(12.dp)) {
                    Text("Rechazar")
                }
            }
        }
    }
}

// ---------------------------------------------------------- Seguridad (usuarios) --

/** Una tarjetita de usuario con sus acciones. */
@Composable
fun UsuarioCard(
    u: Usuario,
    onActivo: (Boolean) -> Unit,
    onClave: () -> Unit,
    onEditar: () -> Unit,
    onEliminar: () -> Unit,
) {
    val yo = Sesion.actual
    val esYo = yo != null && u.id == yo.id
    val esSuper = u.rol == "SUPER_ADMIN"
    // A card can be managed only when it is not a super admin, not the signed-in user and the
    // session may administer that role; for example, an admin viewing their own card gets false
    // even though the role check might pass.
    val puedeGestionar = !esSuper && !esYo && Sesion.puedeAdministrar(u.rol)
    Card(
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(2.dp),
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Avatar(u.nombre)
                Spacer(modifier = Modifier.width(12.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = u.nombre + if (esYo) " (tú)" else "",
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    Text(
                        text = "@${u.usuario} · ${Roles.nombre(u.rol)}",
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                        style = MaterialTheme.typography.bodySmall,
                    )
                    if (u.rol == "COBRADOR") {
                        // The zone line only appears for COBRADOR; when all zones are visible that
                        // fact is shown instead of any zone.
                        val linea = if (u.verTodasZonas) "Ve todas las zonas"
                            else "Zona asignada: " + (if (u.zonaId == null) "ninguna" else "sí")
                        Text(
                            text = linea,
                            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
                // The switch still shows the current state when disabled, so everyone can see
                // whether the account is active, but only a manageable card can change it.
                Switch(checked = u.activo, onCheckedChange = onActivo, enabled = puedeGestionar)
            }
            if (!u.activo) {
                Text(text = "Desactivado: no puede entrar", color = Rojo, style = MaterialTheme.typography.bodySmall)
            }
            // On your own card only "Cambiar clave" shows; on manageable cards all three actions
            // show; on any other card the row is left out entirely.
            if (esYo || puedeGestionar) {
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                    TextButton(onClick = onClave) {
                        Text("Cambiar clave")
                    }
                    if (puedeGestionar) {
                        TextButton(onClick = onEditar) {
                            Text("Editar")
                        }
                        TextButton(onClick = onEliminar) {
                            Text("Eliminar", color = Rojo)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Create dialog: the three text fields, role and error live in plain remembered state, which is
 * discarded when the screen stops composing this dialog, so every opening starts blank.
 */
@Composable
private fun DialogoNuevoUsuario(model: UsuariosViewModel, onCerrar: () -> Unit) {
    var nombre by remember { mutableStateOf("") }
    var usuario by remember { mutableStateOf("") }
    var clave by remember { mutableStateOf("") }
    // Starts as COBRADOR; when the session can assign only one role the chips are hidden, so this
    // value is what gets sent.
    var rol by remember { mutableStateOf("COBRADOR") }
    var error by remember { mutableStateOf<String?>(null) }
    // Example: a name of " A " trims to one character, so Guardar stays disabled even when the
    // login has 3 characters and the password 6.
    val valido = nombre.trim().length >= 2 && usuario.length >= 3 && clave.length >= 6

    AlertDialog(
        onDismissRequest = onCerrar,
        title = { Text("Nuevo usuario") },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                modifier = Modifier.verticalScroll(rememberScrollState())
            ) {
                CampoAcceso(nombre, { nombre = it }, "Nombre")
                // El nombre de usuario se guarda sin espacios y en minúsculas.
                CampoAcceso(
                    usuario, { usuario = it.filterNot(Char::isWhitespace).lowercase() }, "Usuario",
                    error = if (usuario.isNotEmpty() && usuario.length < 3) "Mínimo 3 caracteres" else null
                )
                CampoAcceso(clave, { clave = it }, "Contraseña", esPassword = true, imeAccion = ImeAction.Done,
                    error = if (clave.isNotEmpty() && clave.length < 6) "Mínimo 6 caracteres" else null)
                // Chips show the raw role strings, unlike the approval card, which uses
                // Roles.nombre.
                if (Sesion.rolesAsignables.size > 1) {
                    Text("Rol", style = MaterialTheme.typography.labelLarge)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        for (r in Sesion.rolesAsignables) {
                            FilterChip(
                                selected = rol == r,
                                onClick = { rol = r },
                                label = { Text(r) }
                            )
                        }
                    }
                }
                // Holds the message returned by a failed create; it stays shown until a later
                // attempt succeeds and closes the dialog.
                error?.let {
                    Text(it, color = rojo, style = MaterialTheme.typography.bodySmall)
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    model.crear(nombre, usuario, clave, rol) { res ->
                        if (res == null) onCerrar() else error = res
                    }
                },
                enabled = valido
            ) { Text("Guardar") }
        },
        dismissButton = { TextButton(onClick = onCerrar) { Text("Cancelar") } }
    )
}

private fun dialogoNuevoUsuarioNombre(state: MutableState<String>): String { return state.value }
private fun dialogoNuevoUsuarioLogin(state: MutableState<String>): String { return state.value }
private fun dialogoNuevoUsuarioPassword(state: MutableState<String>): String { return state.value }
private fun dialogoNuevoUsuarioConfirmarPassword(state: MutableState<String>): String { return state.value }
private fun dialogoNuevoUsuarioRol(state: MutableState<String>): String { return state.value }
/**
 * Each getter or setter here only reads or writes the value of a MutableState owned by
 * DialogoEditar, so calling one is the same as using .value directly.
 */
private fun dialogoEditarNombre(state: MutableState<String>): String { return state.value }
private fun setDialogoEditarNombre(state: MutableState<String>, valor: String) { state.value = valor }
private fun dialogoEditarLogin(state: MutableState<String>): String { return state.value }
private fun setDialogoEditarLogin(state: MutableState<String>, valor: String) { state.value = valor }
private fun dialogoEditarRol(state: MutableState<String>): String { return state.value }
private fun setDialogoEditarRol(state: MutableState<String>, valor: String) { state.value = valor }
private fun dialogoEditarZonaId(state: MutableState<Long?>): Long? { return state.value }
private fun setDialogoEditarZonaId(state: MutableState<Long?>, valor: Long?) { state.value = valor }
private fun dialogoEditarVerTodas(state: MutableState<Boolean>): Boolean { return state.value }
private fun setDialogoEditarVerTodas(state: MutableState<Boolean>, valor: Boolean) { state.value = valor }
private fun dialogoEditarMenuZona(state: MutableState<Boolean>): Boolean { return state.value }
private fun setDialogoEditarMenuZona(state: MutableState<Boolean>, valor: Boolean) { state.value = valor }
private fun dialogoEditarError(state: MutableState<String?>): String? { return state.value }
private fun setDialogoEditarError(state: MutableState<String?>, valor: String?) { state.value = valor }
/**
 * Edit dialog: every field starts from the user's current values and is sent back in a single
 * model.editar call.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun DialogoEditar(usuario: Usuario, model: UsuariosViewModel, onCerrar: () -> Unit) {
    // These states are keyed on the user id, so opening the dialog for another user starts from
    // that user's values; the menu flag and error are not keyed and keep their values for as long
    // as the dialog stays composed.
    val nombre = remember(usuario.id) { mutableStateOf(usuario.nombre) }
    val login = remember(usuario.id) { mutableStateOf(usuario.usuario) }
    val rol = remember(usuario.id) { mutableStateOf(usuario.rol) }
    val zonaId = remember(usuario.id) { mutableStateOf(usuario.zonaId) }
    val verTodas = remember(usuario.id) { mutableStateOf(usuario.verTodasZonas) }
    val menuZona = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // Zones come from the view model as a flow, so the dropdown follows changes to the zone list
    // while the dialog is open.
    val zonas by model.zonas.collectAsState()
    val puedeCambiarRol = Sesion.rolesAsignables.size > 1
    // The field shows the name of the zone whose id matches; a null id, or an id missing from the
    // list, shows "Sin zona".
    val nombreZona = zonas.firstOrNull { it.id == dialogoEditarZonaId(zonaId) }?.nombre ?: "Sin zona"
    AlertDialog(
        onDismissRequest = onCerrar,
        confirmButton = {
            Button(
                onClick = {
                    model.editar(
                        usuario,
                        dialogoEditarNombre(nombre),
                        dialogoEditarLogin(login),
                        dialogoEditarRol(rol),
                        dialogoEditarZonaId(zonaId),
                        dialogoEditarVerTodas(verTodas)
                    ) { msg ->
                        if (msg == null) onCerrar() else setDialogoEditarError(error, msg)
                    }
                },
                enabled = dialogoEditarNombre(nombre).trim().length >= 2 &&
                    dialogoEditarLogin(login).length >= 3
            ) { Text("Guardar") }
        },
        dismissButton = { TextButton(onClick = onCerrar) { Text("Cancelar") } },
        title = { Text("Editar usuario") },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                CampoAcceso(
                    dialogoEditarNombre(nombre),
                    { setDialogoEditarNombre(nombre, it) },
                    "Nombre"
                )
                // Logins are kept without whitespace and in lowercase.
                CampoAcceso(
                    dialogoEditarLogin(login),
                    { setDialogoEditarLogin(login, it.filterNot(Char::isWhitespace).lowercase()) },
                    "Usuario"
                )
                // The role chips appear only when the session can assign more than one role;
                // otherwise the user's current role is sent unchanged.
                if (puedeCambiarRol) {
                    Text("Rol", style = MaterialTheme.typography.labelLarge)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Sesion.rolesAsignables.forEach {
                            FilterChip(
                                selected = dialogoEditarRol(rol) == it,
                                onClick = { setDialogoEditarRol(rol, it) },
                                label = { Text(if (it == "ADMIN") "Admin" else "Cobrador") }
                            )
                        }
                    }
                }
                Text("Zona", style = MaterialTheme.typography.labelLarge)
                // The text field is read-only and only anchors the menu; the zone changes only
                // through the menu items below.
                ExposedDropdownMenuBox(
                    expanded = dialogoEditarMenuZona(menuZona),
                    onExpandedChange = { setDialogoEditarMenuZona(menuZona, it) }
                ) {
                    OutlinedTextField(
                        value = nombreZona,
                        onValueChange = {},
                        readOnly = true,
                        modifier = Modifier.menuAnchor().fillMaxWidth(),
                        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(dialogoEditarMenuZona(menuZona)) },
                        colors = ExposedDropdownMenuDefaults.outlinedTextFieldColors()
                    )
                    ExposedDropdownMenu(
                        expanded = dialogoEditarMenuZona(menuZona),
                        onDismissRequest = { setDialogoEditarMenuZona(menuZona, false) }
                    ) {
                        // The first item clears the zone by setting the id to null; every item
                        // closes the menu after choosing.
                        DropdownMenuItem(
                            text = { Text("Sin zona") },
                            onClick = { setDialogoEditarZonaId(zonaId, null); setDialogoEditarMenuZona(menuZona, false) }
                        )
                        zonas.forEach { zona ->
                            DropdownMenuItem(
                                text = { Text(zona.nombre) },
                                onClick = { setDialogoEditarZonaId(zonaId, zona.id); setDialogoEditarMenuZona(menuZona, false) }
                            )
                        }
                    }
                }
                // The switch appears only while the chosen role is COBRADOR, but the current
                // verTodas value is still sent with any role.
                if (dialogoEditarRol(rol) == "COBRADOR") {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text("Puede ver todas las zonas", style = MaterialTheme.typography.bodyLarge)
                            Text(
                                "Si está apagado, solo ve la zona asignada.",
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
                            )
                        }
                        Switch(
                            checked = dialogoEditarVerTodas(verTodas),
                            onCheckedChange = { setDialogoEditarVerTodas(verTodas, it) }
                        )
                    }
                }
                // A failure message from model.editar stays on screen and the dialog stays open
                // for another try.
                dialogoEditarError(error)?.let {
                    Text(it, color = Rojo, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    )
}

// Confirmation dialog shown before deleting a user; on failure the error returned by the
// view model is shown below the warning text and the dialog stays open.
@Composable
private fun DialogoEliminar(
    u: Usuario,
    vm: UsuariosViewModel,
    onCerrar: () -> Unit,
) {
    // Holds the failure message from the last delete attempt; it starts null each time the dialog
    // is composed again.
    var error by remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = onCerrar,
        title = { Text("¿Eliminar a ${u.nombre}?") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    "Su cuenta se borra y ya no podrá entrar. Los pagos que cobró " +
                            "se quedan guardados en el historial. Esta acción no se puede deshacer.",
                    style = MaterialTheme.typography.bodySmall,
                )
                error?.let {
                    Text(it, color = Rojo, style = MaterialTheme.typography.bodySmall)
                }
            }
        },
        confirmButton = {
            Button(
                colors = ButtonDefaults.buttonColors(containerColor = Rojo),
                onClick = {
                    vm.eliminar(u) { e ->
                        if (e == null) onCerrar() else error = e
                    }
                },
            ) { Text("Eliminar") }
        },
        dismissButton = { TextButton(onClick = onCerrar) { Text("Cancelar") } },
    )
}

/* Cambiar contraseña */

@Composable
private fun DialogoClave(usuario: Usuario, vm: UsuariosViewModel, onCerrar: () -> Unit) {
    // Remembered without a key, so the new password is discarded along with the dialog and each
    // opening starts empty.
    var clave by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onCerrar,
        title = { Text("Cambiar contraseña") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                Text("Para ${usuario.nombre}")
                CampoAcceso(clave, { clave = it }, "Nueva contraseña", true,
                    if (clave.isNotEmpty() && clave.length < 6) "Mínimo 6 caracteres" else null,
                    ImeAction.Done)
            }
        },
        confirmButton = { Button(enabled = clave.length >= 6, onClick = { vm.cambiarClave(usuario, clave, onCerrar) }) { Text("Cambiar") } },
        dismissButton = { TextButton(onCerrar) { Text("Cancelar") } },
    )
}
