/*
 * Manages user accounts for a screen: it exposes live lists of users and zones, and runs create,
 * edit, delete, approve, reject, activate and password actions. Each action first checks the
 * session's rights through Sesion and validates input. It then writes through the user DAO and
 * records an audit entry with Auditor, all inside viewModelScope. Actions that take a callback
 * report the first error text or null on success, while approve and activate failures land in
 * aviso for the screen to show and clear with quitarAviso.
 */
package com.dalsavel.prestamo.ui.screens

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dalsavel.prestamo.data.Auditor
import com.dalsavel.prestamo.data.BaseDatos
import com.dalsavel.prestamo.data.Sesion
import com.dalsavel.prestamo.data.Usuario
import com.dalsavel.prestamo.domain.Roles
import com.dalsavel.prestamo.domain.Seguridad
import com.dalsavel.prestamo.seguridad.Licencia
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.stateIn

class UsuariosViewModel(app: Application) : AndroidViewModel(app) {
    private val db = BaseDatos.obtener(app)
    private val dao = db.usuarioDao()

    /**
     * WhileSubscribed(5000) keeps the database query alive for five seconds after the last
     * collector leaves, so a quick rotation does not restart it; until the first emission the list
     * is empty.
     */
    val usuarios = dao.todos().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    val zonas = db.zonaDao().zonas().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // Aviso pendiente de mostrar (p. ej. el tope de administradores alcanzado).
    var aviso by mutableStateOf<String?>(null)
        private set
    fun quitarAviso() { aviso = null }

    /**
     * Returns an error text when the active admin count already reaches the license cap, or null
     * when another admin fits. sinContar leaves one user id out of the count, so a user being
     * re-checked is not counted against themselves; the default -1L is passed when there is no
     * such user. Example: with a cap of 1 and one active admin, it returns "Límite de 1
     * administrador alcanzado…", while a cap of 3 gives the plural "administradores".
     */
    private suspend fun limiteAdminsLleno(sinContar: Long = -1L): String? {
        val tope = Licencia.limiteAdmins
        if (dao.contarAdminsActivos(sinContar) >= tope) {
            return "Límite de $tope administrador${if (tope == 1) "" else "es"} alcanzado. " +
                "Para tener más, habla con tu distribuidor."
        }
        return null
    }

    // Mínimo 3 caracteres; solo letras, dígitos, '.', '_' y '-'.
    private fun loginValido(s: String) =
        s.length >= 3 && s.all { it.isLetterOrDigit() || it == '.' || it == '_' || it == '-' }

    // Solo se toca a quien uno puede administrar, nunca al súper admin ni a uno mismo.
    private fun puedeTocar(u: Usuario): Boolean =
        u.rol != "SUPER_ADMIN" &&
            (Sesion.actual?.id != u.id) &&
            Sesion.puedeAdministrar(u.rol)

    fun crear(
        nombre: String,
        usuario: String,
        clave: String,
        rol: String,
        resultado: (String?) -> Unit
    ) {
        // Checks run in order and the first failure reports through resultado and stops. Login is
        // trimmed and lowercased before validation, so "  Ana.P " is stored as "ana.p".
        viewModelScope.launch {
            val login = usuario.trim().lowercase()
            if (rol !in Sesion.rolesAsignables) {
                resultado("No tienes permiso para crear ese tipo de usuario")
                return@launch
            }
            if (!loginValido(login)) {
                resultado("Usuario no válido: mínimo 3 caracteres, sin espacios ni símbolos")
                return@launch
            }
            if (dao.existe(login) > 0) {
                resultado("Ese usuario ya existe")
                return@launch
            }
            // Only new ADMIN users count against the license cap.
            if (rol == "ADMIN") {
                limiteAdminsLleno()?.let {
                    resultado(it)
                    return@launch
                }
            }
            // Hashing runs on the Default dispatcher so the password work does not block the main
            // thread.
            val hash = withContext(Dispatchers.Default) { Seguridad.hashear(clave) }
            val id = dao.insertar(
                Usuario(
                    nombre = nombre.trim(),
                    usuario = login,
                    claveHash = hash,
                    rol = rol
                )
            )
            // The id returned by insertar ties the audit entry to the new row.
            Auditor.registrar(
                db, "USUARIO_NUEVO",
                "Creó a ${nombre.trim()} (@$login) como ${Roles.nombre(rol)}",
                entidad = "usuario", entidadId = id
            )
            resultado(null)
        }
    }

    fun editar(
        u: Usuario,
        nombre: String,
        login: String,
        rol: String,
        zonaId: Long?,
        verTodasZonas: Boolean,
        resultado: (String?) -> Unit
    ) {
        viewModelScope.launch {
            val nuevoLogin = login.trim().lowercase()
            if (!puedeTocar(u)) {
                resultado("No tienes permiso para editar este usuario")
                return@launch
            }
            if (rol !in Sesion.rolesAsignables) {
                resultado("No puedes asignar ese rol")
                return@launch
            }
            if (nombre.trim().length < 2) {
                resultado("El nombre es muy corto")
                return@launch
            }
            if (!loginValido(nuevoLogin)) {
                resultado("Usuario no válido: mínimo 3 caracteres, sin espacios ni símbolos")
                return@launch
            }
            // The duplicate check is skipped when the login is unchanged, so a user keeping their
            // own login does not collide with themselves.
            if (nuevoLogin != u.usuario && dao.existe(nuevoLogin) > 0) {
                resultado("Ese usuario ya existe")
                return@launch
            }
            // The cap is checked only when an active non-admin becomes ADMIN. Users who are
            // already admins were counted before, and inactive ones do not add to the active
            // count.
            if (rol == "ADMIN" && u.rol != "ADMIN" && u.activo) {
                limiteAdminsLleno(sinContar = u.id)?.let {
                    resultado(it)
                    return@launch
                }
            }
            // "Ver todas las zonas" solo aplica a los cobradores.
            val todas = verTodasZonas && rol == "COBRADOR"
            dao.actualizar(
                u.copy(
                    nombre = nombre.trim(),
                    usuario = nuevoLogin,
                    rol = rol,
                    zonaId = zonaId,
                    verTodasZonas = todas
                )
            )
            Auditor.registrar(
                db,
                "USUARIO_EDITADO",
                "Editó a @$nuevoLogin: rol ${Roles.nombre(rol)}, " +
                    if (todas) "ve todas las zonas" else "zona ${zonaId?.let { "#$it" } ?: "ninguna"}",
                entidad = "usuario",
                entidadId = u.id
            )
            resultado(null)
        }
    }

    // Borra al usuario y deja constancia en la auditoría.
    fun eliminar(u: Usuario, resultado: (String?) -> Unit) {
        // The row is deleted before the audit entry is written, and resultado(null) follows both.
        viewModelScope.launch {
            if (!puedeTocar(u)) {
                resultado("No tienes permiso para eliminar este usuario")
                return@launch
            }
            dao.eliminar(u.id)
            Auditor.registrar(
                db, "USUARIO_ELIMINADO", "Eliminó a ${u.nombre} (@${u.usuario})",
                entidad = "usuario", entidadId = u.id
            )
        resultado(null)
        }
    }

    // Aprobar una solicitud de registro: se le asigna el rol, se activa y deja de estar pendiente.
    fun aprobar(u: Usuario, rol: String) {
        // These checks run before any coroutine starts, and a failure returns silently with no
        // message. Approving a user whose current role is ADMIN also needs Sesion.apruebaAdmins.
        if (!u.pendiente || rol !in Sesion.rolesAsignables ||
            (u.rol == "ADMIN" && !Sesion.apruebaAdmins)) return
        viewModelScope.launch {
            if (rol == "ADMIN") {
                // Aprobar un admin también respeta el tope de administradores de la licencia.
                limiteAdminsLleno(sinContar = u.id)?.let {
                    // There is no callback here, so the cap message goes to aviso.
                    aviso = it
                    return@launch
                }
            }
            // A single update sets the role, activates the user and clears pendiente together.
            dao.actualizar(u.copy(rol = rol, activo = true, pendiente = false))
            Auditor.registrar(
                db, "USUARIO_APROBADO", "Aprobó a ${u.nombre} (@${u.usuario}) como ${Roles.nombre(rol)}",
                entidad = "usuario", entidadId = u.id
            )
        }
    }

    // Rechazar una solicitud pendiente y registrar quién la rechazó.
    fun rechazar(u: Usuario) {
        // Rejection needs a pending request and a session that can assign at least one role.
        if (!u.pendiente || Sesion.rolesAsignables.isEmpty()) return
        viewModelScope.launch {
            dao.rechazarPendiente(u.id)
            Auditor.registrar(
                db, "USUARIO_RECHAZADO", "Rechazó la solicitud de @${u.usuario}",
                entidad = "usuario", entidadId = u.id
            )
        }
    }

    /**
     * The cap is checked only when activating an ADMIN, so deactivating is never blocked by it;
     * refusals from puedeTocar return silently.
     */
    fun cambiarActivo(u: Usuario, activo: Boolean) {
        if (!puedeTocar(u)) return
        viewModelScope.launch {
            if (activo && u.rol == "ADMIN") {
                limiteAdminsLleno(sinContar = u.id)?.let {
                    aviso = it
                    return@launch
                }
            }
            dao.actualizar(u.copy(activo = activo))
            Auditor.registrar(
                db,
                if (activo) "USUARIO_ACTIVADO" else "USUARIO_DESACTIVADO",
                "${if (activo) "Activó" else "Desactivó"} a @${u.usuario}",
                entidad = "usuario",
                entidadId = u.id
            )
        }
    }

    // Cada uno cambia la suya; quien administra a otro usuario también puede cambiar la de él.
    fun cambiarClave(u: Usuario, clave: String, listo: () -> Unit) {
        // A user may always change their own password, and anyone else's only when puedeTocar
        // allows it.
        if (Sesion.actual?.id != u.id && !puedeTocar(u)) return
        viewModelScope.launch {
            val hash = withContext(Dispatchers.Default) { Seguridad.hashear(clave) }
            dao.actualizar(u.copy(claveHash = hash))
            Auditor.registrar(
                db, "CLAVE_CAMBIADA", "Cambió la contraseña de @${u.usuario}",
                entidad = "usuario", entidadId = u.id
            )
            // listo runs only after the new hash is saved and audited.
            listo()
        }
    }
}
