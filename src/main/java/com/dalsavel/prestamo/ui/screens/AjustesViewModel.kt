/*
 * ViewModel for the settings screen: the session user can change their password or fix their
 * username, and a SUPER_ADMIN can issue a recovery code. Each action reloads the session user's
 * row through the DAO, checks the given password off the main thread, and saves an updated copy of
 * that row. It reports the outcome through a callback, where a null error string means success. It
 * also exposes a live count of pending entries.
 */
package com.dalsavel.prestamo.ui.screens

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.dalsavel.prestamo.data.Auditor
import com.dalsavel.prestamo.data.BaseDatos
import com.dalsavel.prestamo.data.Sesion
import com.dalsavel.prestamo.domain.Seguridad

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AjustesViewModel(app: Application) : AndroidViewModel(app) {
    private val db = BaseDatos.obtener(app)
    private val dao = db.usuarioDao()
    /**
     * Starts at 0 and keeps the query running 5 seconds after the last collector leaves, so a
     * brief re-subscription doesn't restart it.
     */
    val pendientes: StateFlow<Int> = dao.pendientes().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0)

    /** Cambia la contraseña del usuario en sesión tras verificar la actual. */
    fun cambiarMiClave(actual: String, nueva: String, resultado: (String?) -> Unit) {
        viewModelScope.launch {
            // Reads the stored row by the session id, so the check uses the saved hash rather than
            // the session copy.
            val yo = Sesion.actual?.let { dao.porId(it.id) }
            if (yo == null) { resultado("No se pudo completar. Vuelve a entrar."); return@launch }
            // Runs on Dispatchers.Default so hashing work doesn't block the main thread that
            // viewModelScope uses.
            val ok = withContext(Dispatchers.Default) { Seguridad.verificar(actual, yo.claveHash) }
            if (!ok) { resultado("La contraseña actual no es correcta"); return@launch }
            val hash = withContext(Dispatchers.Default) { Seguridad.hashear(nueva) }
            dao.actualizar(yo.copy(claveHash = hash))
            resultado(null)
        }
    }

    /** Corrige el propio nombre de usuario, validando la contraseña actual. */
    fun corregirUsuario(clave: String, resultado: (String?, String?) -> Unit) {
        viewModelScope.launch {
            val yo = Sesion.actual?.let { dao.porId(it.id) }
            if (yo == null) { resultado(null, "No se pudo completar. Vuelve a entrar."); return@launch }
            val limpio = usuarioLimpio(yo.usuario)
            // If cleaning doesn't change the name, this reports success at once without asking for
            // the password.
            if (limpio == yo.usuario) { resultado(yo.usuario, null); return@launch }

            val ok = withContext(Dispatchers.Default) { Seguridad.verificar(clave, yo.claveHash) }
            if (!ok) { resultado(null, "Contraseña incorrecta"); return@launch }
            // Only checked after the password is accepted; for example, a cleaned name of "ab" is
            // rejected.
            if (limpio.length < 3) { resultado(null, "El usuario quedaría muy corto"); return@launch }
            if (dao.existe(limpio) > 0) { resultado(null, "Ya existe otro usuario llamado $limpio"); return@launch }

            val nuevo = yo.copy(usuario = limpio)
            dao.actualizar(nuevo)
            // Restarts the session with the renamed copy so Sesion.actual carries the new
            // username.
            Sesion.iniciar(nuevo)
            Auditor.registrar(
                db, "USUARIO_EDITADO",
                "Corrigió su nombre de usuario a @$limpio",
                "usuario", yo.id
            )
            resultado(limpio, null)
        }
    }

    /**
     * Genera un codigo nuevo (solo Super Admin) y lo guarda hasheado. Devuelve el
     * codigo en claro.
     */
    fun generarCodigo(clave: String, resultado: (String?, String?) -> Unit) {
        viewModelScope.launch {
            val yo = Sesion.actual?.let { dao.porId(it.id) }
            // A missing user and a non-SUPER_ADMIN get the same message.
            if (yo == null || yo.rol != "SUPER_ADMIN") {
                resultado(null, "No tienes permiso para hacer esto"); return@launch
            }
            val ok = withContext(Dispatchers.Default) { Seguridad.verificar(clave, yo.claveHash) }
            if (!ok) { resultado(null, "Contraseña incorrecta"); return@launch }

            val codigo = Seguridad.generarCodigoRecuperacion()
            val hash = withContext(Dispatchers.Default) {
                // The code is normalized before hashing, so a later check must normalize its input
                // the same way to match. Only the hash is stored, and the plain code reaches the
                // caller only through the callback.
                Seguridad.hashear(Seguridad.normalizarCodigo(codigo))
            }
            dao.actualizar(yo.copy(recuperacionHash = hash))
            resultado(codigo, null)
        }
    }
}
