/*
 * Drives the login screen's account flows: password sign-in, sign-up, sign-in with a recovery
 * code, and panel codes that unlock an account or set the server address. Each public action runs
 * in viewModelScope, hashes or verifies secrets on Dispatchers.Default, reads and writes users
 * through the DAO, and reports results through Compose state (error, aviso, trabajando,
 * desbloqueo, codigoNuevo) that the screen observes. Password and recovery-code failures share one
 * in-memory counter and lockout. When a recovery code is issued, the user is held in
 * usuarioPendiente and the session starts only once the screen calls continuarTrasCodigo.
 */
package com.dalsavel.prestamo.ui.screens

import android.app.Application
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dalsavel.prestamo.data.Auditor
import com.dalsavel.prestamo.data.BaseDatos
import com.dalsavel.prestamo.data.Sesion
import com.dalsavel.prestamo.data.Usuario
import com.dalsavel.prestamo.domain.Seguridad
import com.dalsavel.prestamo.seguridad.CodigoInvalido
import com.dalsavel.prestamo.seguridad.CodigoIpp
import com.dalsavel.prestamo.seguridad.ErrorServidor
import com.dalsavel.prestamo.seguridad.Licencia
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first

/** Entrada con contraseña (hasheada en background) y "olvidé mi contraseña" con código. */
class AccesoViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * The database handle is kept so that audit entries can be written with Auditor.registrar
     * after user changes.
     */
    private val db = BaseDatos.obtener(app)
    private val dao = db.usuarioDao()

    /**
     * Holds the message for the latest failure. Actions clear it when they start, and only the
     * screen reads it.
     */
    var error by mutableStateOf<String?>(null)
        private set

    /**
     * Holds the latest success or information message. entrar, registrar and limpiarMensajes clear
     * it, but recuperar and desbloquear leave any earlier one in place.
     */
    var aviso by mutableStateOf<String?>(null)
        private set

    /** Código de desbloqueo leído, esperando a que el admin escriba la contraseña nueva. */
    var desbloqueo by mutableStateOf<CodigoIpp?>(null)
        private set

    /**
     * Set to true while a coroutine action runs, so the screen can show progress.
     */
    var trabajando by mutableStateOf(false)
        private set

    /** Código de recuperación recién generado: se muestra una vez antes de entrar. */
    var codigoNuevo by mutableStateOf<String?>(null)
        private set

    /**
     * Holds the user whose recovery code is on screen. It is set by super-admin sign-up,
     * principal-admin sign-up and recovery, and it is consumed by continuarTrasCodigo.
     */
    private var usuarioPendiente: Usuario? = null

    /**
     * Counts failed attempts in memory only, shared by entrar and recuperar. Recreating the
     * ViewModel resets it.
     */
    private var fallos = 0
    /**
     * An elapsedRealtime deadline, so changing the wall clock does not shorten the lockout. A
     * value of 0 means no lockout.
     */
    private var bloqueadoHasta = 0L

    fun limpiarMensajes() {
        error = null
        aviso = null
    }

    /**
     * Sets the error and returns true while the lockout is running. It rounds up to whole seconds:
     * 12,500 ms left gives 12 + 1 = 13 seconds.
     */
    private fun estaBloqueado(): Boolean {
        val ahora = SystemClock.elapsedRealtime()
        if (ahora < bloqueadoHasta) {
            val seg = ((bloqueadoHasta - ahora) / 1000) + 1
            error = "Demasiados intentos. Espera $seg segundos"
            return true
        }
        return false
    }

    /**
     * On the fifth failure, the counter goes back to zero and a 30-second lockout starts. That
     * lockout's message replaces the one passed in.
     */
    private fun registrarFallo(mensaje: String) {
        fallos++
        error = mensaje
        if (fallos >= 5) {
            fallos = 0
            bloqueadoHasta = SystemClock.elapsedRealtime() + 30_000
            error = "Demasiados intentos. Espera 30 segundos"
        }
    }

    /**
     * The lockout is checked before the coroutine starts, so a locked-out attempt never touches
     * the database. The user name is trimmed and lowercased to match how registrar stores logins.
     */
    fun entrar(usuario: String, clave: String) {
        if (estaBloqueado()) return
        viewModelScope.launch {
            trabajando = true
            error = null
            aviso = null
            val u = dao.buscarPorUsuario(usuario.trim().lowercase())
            // Hash checking runs off the main thread. A user that does not exist gives false
            // without any hashing.
            val ok = withContext(Dispatchers.Default) {
                u != null && Seguridad.verificar(clave, u.claveHash)
            }
            when {
                // The checks run in order. Only a wrong user or password counts as a failure. A
                // pending or disabled account with the correct password shows its own message,
                // does not change the counter, and does not start a session.
                !ok || u == null -> registrarFallo("Usuario o contraseña incorrectos")
                u.pendiente -> error = "Tu cuenta está pendiente de aprobación. Habla con el administrador."
                !u.activo -> error = "Tu cuenta está desactivada. Habla con el administrador."
                else -> {
                    // Only a successful sign-in resets the failure counter.
                    fallos = 0
                    val principal = esPrincipal(u)
                    Sesion.iniciar(u, adminPrincipal = principal)
                    Auditor.registrar(db, "SESION", "Inició sesión")
                }
            }
            trabajando = false
        }
    }

    /**
     * Administrador principal: el primer administrador registrado, solo
     * cuando la licencia no permite superusuario. Los cobradores nunca
     * lo son.
     */
    private suspend fun esPrincipal(u: Usuario): Boolean {
        if (Licencia.permiteSuperUsuario) return false
        if (u.rol != "ADMIN") return false
        // Compares this user with whatever the DAO reports as the first admin's id.
        return dao.primerAdminId() == u.id
    }

    /** Mínimo 3 caracteres: letras, dígitos, punto, guion y guion bajo. */
    private fun nombreValido(s: String) =
        s.length >= 3 && s.all { it.isLetterOrDigit() || it == '.' || it == '_' || it == '-' }

    /**
     * Sign-up has three paths: the super-admin prefix, the first ADMIN, and everyone else. Each
     * path sets error or aviso, and only the paths that succeed call alTerminar. The finally block
     * clears trabajando even when a path returns early.
     */
    fun registrar(
        nombre: String,
        usuarioEscrito: String,
        clave: String,
        rolSolicitado: String,
        alTerminar: () -> Unit
    ) {
        viewModelScope.launch {
            trabajando = true
            error = null
            aviso = null
            try {
                // "@superusuario/nombre" en el campo Usuario crea la
                // cuenta de superusuario, si la licencia lo permite.
                val raw = usuarioEscrito.trim()
                // The prefix is matched without regard to case, so "@SuperUsuario/Ana" gives the
                // login "ana".
                val generador = raw.startsWith(PREFIJO_SUPER, ignoreCase = true)
                val nombreCompleto = if (generador) raw.substring(PREFIJO_SUPER.length) else raw
                val login = nombreCompleto.trim().lowercase()

                // Validation runs on the lowercased login, after the prefix is removed.
                // isLetterOrDigit also accepts letters outside ASCII.
                if (!nombreValido(login)) {
                    error = "Usuario no válido: mínimo 3 caracteres, solo letras, números, punto, guion y guion bajo"
                    return@launch
                }
                if (generador) {
                    // The user is rejected if the licence forbids it, if a super admin already
                    // exists, or if the login is already taken.
                    if (!Licencia.permiteSuperUsuario || dao.contarSuperAdmins() > 0 || dao.existe(login) > 0) {
                        // Mismo mensaje sea cual sea la razón del rechazo.
                        error = MENSAJE_RECHAZO
                        return@launch
                    }
                    // The recovery code is normalised before hashing, the same way recuperar
                    // normalises the code the user types in, so the two hashes match.
                    val codigo = Seguridad.generarCodigoRecuperacion()
                    val (hash, recHash) = withContext(Dispatchers.Default) {
                        Seguridad.hashear(clave) to Seguridad.hashear(Seguridad.normalizarCodigo(codigo))
                    }
                    val nuevo = Usuario(
                        nombre = nombre.trim(),
                        usuario = login,
                        claveHash = hash,
                        rol = "SUPER_ADMIN",
                        recuperacionHash = recHash
                    )
                    val id = dao.insertar(nuevo)
                    // The id returned by insertar is copied in, because Sesion.iniciar later
                    // receives this object.
                    usuarioPendiente = nuevo.copy(id = id)
                    codigoNuevo = codigo // se muestra una vez; la sesión empieza en continuarTrasCodigo
                    alTerminar()
                    return@launch
                }
                if (dao.existe(login) > 0) {
                    error = "Ese usuario ya existe"
                    return@launch
                }
                // Any requested role other than exactly "ADMIN" becomes COBRADOR.
                val rol = if (rolSolicitado == "ADMIN") "ADMIN" else "COBRADOR"
                // Takes the first emission of the users flow. Only the ADMIN role counts here, so
                // an existing SUPER_ADMIN does not stop a new account from becoming the first
                // admin.
                val hayAdmin = dao.todos().first().any { it.rol == "ADMIN" }
                // El primer administrador es principal (con código de
                // recuperación) salvo que la licencia permita superusuario.
                val primerAdmin = rol == "ADMIN" && !hayAdmin
                // Example: with no ADMIN yet and a licence that forbids a super user, the new
                // ADMIN is principal and gets a recovery code. If the licence allows a super user,
                // the new ADMIN is only the first admin and gets no code.
                val principal = primerAdmin && !Licencia.permiteSuperUsuario
                val codigo = if (principal) Seguridad.generarCodigoRecuperacion() else null
                val (hash, recHash) = withContext(Dispatchers.Default) {
                    Seguridad.hashear(clave) to codigo?.let { Seguridad.hashear(Seguridad.normalizarCodigo(it)) }
                }
                val nuevo = Usuario(
                    nombre = nombre.trim(),
                    usuario = login,
                    claveHash = hash,
                    rol = rol,
                    // El primer administrador queda activo; el resto de
                    // cuentas espera aprobación.
                    activo = primerAdmin,
                    recuperacionHash = recHash,
                    pendiente = !primerAdmin
                )
                val id = dao.insertar(nuevo)
                // Principal admin: the account is active and its code goes on screen, but the
                // session waits for continuarTrasCodigo.
                if (principal && codigo != null) {
                    Auditor.registrar(
                        db, "USUARIO_NUEVO",
                        "Administrador principal del negocio: ${nombre.trim()} (@$login)",
                        "usuario", id
                    )
                    usuarioPendiente = nuevo.copy(id = id)
                    codigoNuevo = codigo // se muestra una vez; la sesión empieza en continuarTrasCodigo
                    alTerminar()
                } else if (primerAdmin) {
                    Auditor.registrar(
                        BaseDatos.obtener(getApplication<Application>()), "USUARIO_NUEVO",
                        "Primer administrador del negocio: ${nombre.trim()} (@$login)",
                        "usuario", id
                    )
                    aviso = "Cuenta de administrador creada. Ya puedes entrar."
                    alTerminar()
                } else {
                    // Every other account is pending, and the message names who must approve it.
                    aviso = when {
                        rol == "ADMIN" && Licencia.permiteSuperUsuario ->
                            "Cuenta creada. El administrador del sistema debe aprobarla antes de que puedas entrar."
                        rol == "ADMIN" ->
                            "Cuenta creada. El administrador principal debe aprobarla antes de que puedas entrar."
                        else ->
                            "Cuenta creada. Un administrador debe aprobarla antes de que puedas entrar."
                    }
                    alTerminar()
                }
            } finally {
                trabajando = false
            }
        }
    }

    fun recuperar(
        usuario: String,
        codigo: String,
        nuevaClave: String,
        alTerminar: () -> Unit
    ) {
        // This shares the lockout and the counter with entrar, so recovery codes cannot be tried
        // without limit.
        if (estaBloqueado()) return
        viewModelScope.launch {
            trabajando = true
            error = null
            // El código de recuperación solo vale para SUPER_ADMIN, y
            // para ADMIN cuando la licencia no permite superusuario.
            val u = dao.buscarPorUsuario(usuario.trim().lowercase())
                ?.takeIf { it.rol == "SUPER_ADMIN" ||
                    (it.rol == "ADMIN" && !Licencia.permiteSuperUsuario) }
            // Users with a role that does not qualify, users without a stored hash and unknown
            // users all fail the same way and all count toward the lockout.
            val guardado = u?.recuperacionHash
            val valido = u != null && guardado != null && withContext(Dispatchers.Default) {
                Seguridad.verificar(Seguridad.normalizarCodigo(codigo), guardado)
            }
            if (!valido || u == null) {
                registrarFallo("Usuario o código de recuperación incorrectos")
                trabajando = false
                return@launch
            }
            // After a valid code the counter resets, but bloqueadoHasta is not cleared here.
            fallos = 0
            // Código nuevo: reemplaza al anterior; la cuenta queda activa
            // y sin aprobación pendiente.
            val nuevoCodigo = Seguridad.generarCodigoRecuperacion()
            // The new password and a new code are both hashed. Saving the new code hash makes the
            // old code stop matching.
            val (hash, recHash) = withContext(Dispatchers.Default) {
                Seguridad.hashear(nuevaClave) to Seguridad.hashear(Seguridad.normalizarCodigo(nuevoCodigo))
            }
            val actualizado = u.copy(claveHash = hash, recuperacionHash = recHash,
                activo = true, pendiente = false)
            dao.actualizar(actualizado)
            usuarioPendiente = actualizado
            codigoNuevo = nuevoCodigo // se muestra una vez; la sesión empieza en continuarTrasCodigo
            alTerminar()
            trabajando = false
        }
    }

    /** Entra solo tras ver el código nuevo en pantalla. */
    fun continuarTrasCodigo() {
        // adminPrincipal is true only for ADMIN, so a SUPER_ADMIN coming from sign-up or recovery
        // starts a session without it.
        usuarioPendiente?.let { Sesion.iniciar(it, adminPrincipal = it.rol == "ADMIN") }
        usuarioPendiente = null
        codigoNuevo = null
    }

    /**
     * Maps failures to a message for the user. For IOException the exception's own message is
     * ignored and a message asking for a connection is shown instead.
     */
    private fun mensajeCodigo(e: Exception): String = when (e) {
        is CodigoInvalido -> e.message ?: "Código no válido"
        is ErrorServidor -> e.message ?: "El servidor rechazó el código"
        is IOException -> "Necesitas internet para usar este código. Conéctate e inténtalo otra vez."
        else -> e.message ?: "No se pudo usar el código"
    }

    /**
     * Código leído desde el panel: desbloqueo abre el formulario de
     * clave nueva; la dirección del panel se guarda directo.
     */
    fun codigoLeido(c: CodigoIpp) {
        // The esDesbloqueo check comes first, so a code that is both kinds opens the unlock form.
        limpiarMensajes()
        when {
            c.esDesbloqueo -> desbloqueo = c
            c.esDireccion -> viewModelScope.launch {
                trabajando = true
                try {
                    Licencia.aplicarDireccion(c)
                    aviso = "Dirección del servidor actualizada."
                } catch (e: Exception) {
                    error = mensajeCodigo(e)
                } finally {
                    trabajando = false
                }
            }
            else -> error = "Este equipo ya está activado: ese código no hace falta aquí."
        }
    }

    /**
     * Closes the unlock form without contacting the server and without changing the user.
     */
    fun cancelarDesbloqueo() {
        desbloqueo = null
    }

    /**
     * Canjea el código de desbloqueo, pone la clave nueva al usuario y
     * lo activa; reinicia los intentos fallidos.
     */
    fun desbloquear(c: CodigoIpp, nuevaClave: String) {
        viewModelScope.launch {
            trabajando = true
            error = null
            try {
                val uuid = c.usuarioUuid.orEmpty()
                // The local user is looked up before redeeming, so if the user is not on the phone
                // yet, the code is not spent.
                val u = dao.porUuid(uuid) ?: throw CodigoInvalido(
                    "Ese usuario todavía no está en este teléfono. Espera a que sincronice e inténtalo de nuevo."
                )
                // If redeeming throws, nothing has been written yet. The catch block shows the
                // mapped message, and desbloqueo stays set so the form stays open.
                Licencia.canjearDesbloqueo(c)
                val hash = withContext(Dispatchers.Default) { Seguridad.hashear(nuevaClave) }
                val actualizado = u.copy(claveHash = hash, activo = true, pendiente = false)
                dao.actualizar(actualizado)
                Auditor.registrar(
                    db, "USUARIO_DESBLOQUEADO",
                    "Desbloqueado con código del panel: ${u.nombre} (@${u.usuario})",
                    "usuario", u.id
                )
                // Clears both the counter and any running lockout, so the unlocked user can sign
                // in right away.
                fallos = 0
                bloqueadoHasta = 0L
                desbloqueo = null
                aviso = "Listo. @${u.usuario} ya puede entrar con su contraseña nueva."
            } catch (e: Exception) {
                error = mensajeCodigo(e)
            } finally {
                trabajando = false
            }
        }
    }

    /**
     * Used only by registrar.
     */
    companion object {
        /** Prefijo que en el campo Usuario abre el registro del superusuario. */
        private const val PREFIJO_SUPER = "@superusuario/"

        /** Rechazo genérico: el mismo mensaje sea cual sea la razón. */
        private const val MENSAJE_RECHAZO = "No se pudo completar el registro."
    }
}
