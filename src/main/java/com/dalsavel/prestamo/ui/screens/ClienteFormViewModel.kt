/*
 * Backs a client form: it loads one Persona by id into original, then saves it as an update or an
 * insert, archives or reactivates it, deletes it, or creates a zone, each running in
 * viewModelScope. Each change that goes through is logged with Auditor. Whether guardar edits or
 * inserts depends on original, so cargar must finish before saving an existing client; archivar
 * and eliminar do nothing while original is null.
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
import com.dalsavel.prestamo.data.Persona
import com.dalsavel.prestamo.data.PersonaDao
import com.dalsavel.prestamo.data.Zona
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class ClienteFormViewModel(app: Application) : AndroidViewModel(app) {
    private val db = BaseDatos.obtener(app)
    private val dao = db.personaDao()

    /**
     * Collected only while observed, kept alive 5000 ms after the last collector leaves, and an
     * empty list until the first emission.
     */
    val zonas: StateFlow<List<Zona>> = db.zonaDao().zonas()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    var original by mutableStateOf<Persona?>(null); private set
    var guardando by mutableStateOf(false); private set
    var error by mutableStateOf<String?>(null); private set

    fun cargar(id: Long) { viewModelScope.launch { original = dao.porId(id) } }

    fun guardar(datos: Persona, alTerminar: () -> Unit) {
        viewModelScope.launch {
            guardando = true; error = null
            // Snapshot of the loaded record; null means the save inserts a new client.
            val previo = original
            val nombre = "${datos.nombres} ${datos.apellidos}"
            // A cédula may only belong to one client; the one being edited is allowed to keep its own
            val duplicado = dao.buscarPorCedula(datos.cedula)
            // Example: editing client 7 when the cédula lookup returns client 7 passes; a match on
            // client 9, or any match while creating, stops with the error.
            if (duplicado != null && (previo == null || duplicado.id != previo.id)) {
                error = "Ya existe un cliente con esa cédula"
                guardando = false; return@launch
            }
            if (previo != null) {
                // id, uuid and archivado are taken from the stored record, so whatever the form
                // passed for them is ignored.
                dao.actualizar(datos.copy(id = previo.id, uuid = previo.uuid, archivado = previo.archivado))
                Auditor.registrar(db, "CLIENTE_EDITADO", "Editó los datos de $nombre", "persona", previo.id)
            } else {
                val id = dao.insertar(datos)
                Auditor.registrar(db, "CLIENTE_NUEVO", "Registró a $nombre", "persona", id)
            }
            // The error path above resets guardando itself and never calls alTerminar.
            alTerminar(); guardando = false
        }
    }

    fun archivar(valor: Boolean) {
        val p = original ?: return
        viewModelScope.launch {
            // original is replaced locally so the screen shows the new flag without reloading.
            dao.actualizar(p.copy(archivado = valor)); original = p.copy(archivado = valor)
            val tipo = if (valor) "CLIENTE_ARCHIVADO" else "CLIENTE_REACTIVADO"
            val detalle = if (valor) "Archivó a ${p.nombres} ${p.apellidos}"
                          else "Reactivó a ${p.nombres} ${p.apellidos}"
            Auditor.registrar(db, tipo, detalle, "persona", p.id)
        }
    }

    fun eliminar(alTerminar: () -> Unit) {
        val p = original ?: return
        viewModelScope.launch {
            // A count above zero blocks deletion; the record stays and only the error is shown.
            if (dao.usosComoPersona(p.id) > 0) {
                error = "Este cliente tiene préstamos. Archívalo en lugar de eliminarlo."
                return@launch
            }
            dao.eliminar(p.id)
            Auditor.registrar(db, "CLIENTE_ELIMINADO", "Eliminó a ${p.nombres} ${p.apellidos}", "persona", p.id)
            alTerminar()
        }
    }

    fun nuevaZona(nombre: String, alListo: (Long) -> Unit) {
        viewModelScope.launch {
            val limpio = nombre.trim()
            val existente = db.zonaDao().porNombre(limpio)
            // The name is trimmed first, so " Centro " reuses an existing "Centro" zone and writes
            // no audit entry.
            if (existente != null) { alListo(existente.id); return@launch }
            val id = db.zonaDao().insertarZona(Zona(nombre = limpio))
            Auditor.registrar(db, "ZONA_NUEVA", "Creó la zona $limpio", "zona", id)
            alListo(id)
        }
    }
}
