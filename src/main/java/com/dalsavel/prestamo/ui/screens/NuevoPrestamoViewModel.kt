package com.dalsavel.prestamo.ui.screens

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dalsavel.prestamo.data.BaseDatos
import com.dalsavel.prestamo.data.CapitalRepositorio
import com.dalsavel.prestamo.data.HistorialCliente
import com.dalsavel.prestamo.data.Persona
import com.dalsavel.prestamo.data.Prestamo
import com.dalsavel.prestamo.data.PrestamoActivo
import com.dalsavel.prestamo.data.PrestamoRepositorio
import com.dalsavel.prestamo.data.Reglas
import com.dalsavel.prestamo.data.ReglasRepositorio
import com.dalsavel.prestamo.data.SaldoCapital
import com.dalsavel.prestamo.domain.Puntajes
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class NuevoPrestamoViewModel(app: Application) : AndroidViewModel(app) {

    private val db = BaseDatos.obtener(app)
    private val repo = PrestamoRepositorio(db)

    /**
     * This starts as `Reglas()` and keeps the upstream collected for 5 seconds after the last
     * subscriber leaves.
     */
    val reglas: StateFlow<Reglas> =
        ReglasRepositorio(db.configuracionDao()).flujo()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), Reglas())

    /** Préstamos activos del cliente seleccionado. */
    var prestamosActivos by mutableStateOf<List<PrestamoActivo>>(emptyList())
        private set

    /** Interés recomendado según el puntaje del cliente (null = sin sugerencia). */
    var interesSugerido by mutableStateOf<Double?>(null)
        private set

    /** Puntaje crediticio que originó la sugerencia. */
    var puntajeSugerido by mutableStateOf<Int?>(null)
        private set

    /** Capitales activos con su saldo. */
    var capitales by mutableStateOf<List<SaldoCapital>>(emptyList())
        private set

    /** Carga los capitales elegibles para asociar al préstamo. */
    fun cargarCapitales() {
        viewModelScope.launch {
            val saldos = CapitalRepositorio(db).saldos()
            // Only capitals marked active are offered.
            capitales = saldos.filter { it.capital.activo }
        }
    }

    fun cargarActivos(personaId: Long) {
        viewModelScope.launch {
            prestamosActivos = repo.prestamosActivosDe(personaId)
        }
    }

    /** Calcula el puntaje crediticio del cliente y propone el interés correspondiente. */
    fun cargarSugerencia(personaId: Long) {
        viewModelScope.launch {
            // The current rules are read straight from the flow because `reglas` holds the default
            // `Reglas()` until something collects it, so its value could still be the default
            // here.
            val reglasActuales = ReglasRepositorio(db.configuracionDao()).flujo().first()
            val historial = HistorialCliente.calcular(db, personaId)
            val puntaje = Puntajes.calcular(historial)
            interesSugerido = Puntajes.interesSugerido(puntaje.valor, reglasActuales)
            puntajeSugerido = puntaje.valor
        }
    }

    /**
     * This resets synchronously. Coroutines already launched by `cargarActivos` or
     * `cargarSugerencia` can still write their results after this call.
     */
    fun limpiarActivos() {
        prestamosActivos = emptyList()
        interesSugerido = null
        puntajeSugerido = null
    }

    /** Busca la persona por cédula; la inserta si no existe o completa sus datos, y devuelve su id. */
    private suspend fun obtenerOCrear(p: Persona): Long {
        val dao = db.personaDao()
        // The lookup is by cédula only. When a match exists, a non-null birth date or sex in the
        // new data replaces the stored one, but stored ID-card photos are kept and new ones fill
        // only empty slots.
        val existente = dao.buscarPorCedula(p.cedula)
        if (existente == null) return dao.insertar(p)
        // Si el cliente ya existía, completa los datos nuevos sin sobrescribir los que tenía.
        dao.actualizar(
            existente.copy(
                fechaNacimiento = p.fechaNacimiento ?: existente.fechaNacimiento,
                sexo = p.sexo ?: existente.sexo,
                fotoCedulaFrente = existente.fotoCedulaFrente ?: p.fotoCedulaFrente,
                fotoCedulaReverso = existente.fotoCedulaReverso ?: p.fotoCedulaReverso
            )
        )
        return existente.id
    }

    /** Carga una persona por id y la entrega a un callback. */
    fun cargarPersona(id: Long, alListo: (Persona) -> Unit) {
        viewModelScope.launch {
            // When no person has this id, `alListo` is never called.
            db.personaDao().porId(id)?.let { alListo(it) }
        }
    }

    /**
     * Guarda el préstamo. Si [anteriores] no está vacío, lo registra como renovación
     * de esos préstamos; si está vacío, lo crea como préstamo nuevo.
     * [capitalId] es el capital asociado al préstamo.
     */
    fun guardar(
        deudor: Persona, garante: Persona?, prestamo: Prestamo,
        saltarDomingos: Boolean, anteriores: List<Long>, capitalId: Long?,
        entregado: Double,
        onListo: () -> Unit
    ) {
        viewModelScope.launch {
            // People are saved before the loan so that their ids exist. A null guarantor gives a
            // null `garanteId`.
            val deudorId = obtenerOCrear(deudor)
            val garanteId = garante?.let { obtenerOCrear(it) }
            // These ids replace any `deudorId`, `garanteId` or `capitalId` already set on
            // `prestamo`.
            val p = prestamo.copy(deudorId = deudorId, garanteId = garanteId, capitalId = capitalId)
            // Whether `anteriores` is empty decides renewal versus a new loan. `entregado` is only
            // passed for renewals.
            if (anteriores.isNotEmpty()) repo.renovar(p, saltarDomingos, anteriores, entregado)
            else repo.crear(p, saltarDomingos)
            // This runs only after the repository call returns. If an earlier step throws,
            // `onListo` is skipped.
            onListo()
        }
    }

    /** Crea un préstamo en modo abierto; informa por [onError] si el repositorio devuelve un error. */
    fun guardarAbierto(
        deudor: Persona, garante: Persona?, prestamo: Prestamo,
        existente: Boolean, interesAtrasado: Double, capitalId: Long?,
        onError: (String) -> Unit, onListo: () -> Unit
    ) {
        viewModelScope.launch {
            val deudorId = obtenerOCrear(deudor)
            val garanteId = garante?.let { obtenerOCrear(it) }
            val p = prestamo.copy(deudorId = deudorId, garanteId = garanteId, capitalId = capitalId)
            val error = repo.crearAbierto(p, existente, interesAtrasado)
            // A null error means success, and exactly one of the two callbacks runs.
            if (error == null) onListo() else onError(error)
        }
    }

    /** Registra un préstamo existente. */
    fun guardarExistente(
        deudor: Persona, garante: Persona?, prestamo: Prestamo,
        saltarDomingos: Boolean, capitalId: Long?, onListo: () -> Unit
    ) {
        viewModelScope.launch {
            val deudorId = obtenerOCrear(deudor)
            val garanteId = garante?.let { obtenerOCrear(it) }
            val p = prestamo.copy(deudorId = deudorId, garanteId = garanteId, capitalId = capitalId)
            repo.crearExistente(p, saltarDomingos)
            onListo()
        }
    }
}
