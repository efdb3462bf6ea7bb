/*
 * Loads one client's record (person, zone name, history, score, level, suggested interest and each
 * loan with its installments) and exposes it as Compose state for a screen. cargar stores the
 * client id and reads the configured discount, and the later actions reuse that stored id. Each
 * action calls the repository and then rebuilds the record through construir. The suspend actions
 * pass the repository's String? back to the caller and rebuild only when it is null;
 * eliminarCliente never rebuilds.
 */
package com.dalsavel.prestamo.ui.screens

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dalsavel.prestamo.data.BaseDatos
import com.dalsavel.prestamo.data.DetallePrestamo
import com.dalsavel.prestamo.data.FichaCliente
import com.dalsavel.prestamo.data.HistorialCliente
import com.dalsavel.prestamo.data.Pago
import com.dalsavel.prestamo.data.PrestamoRepositorio
import com.dalsavel.prestamo.data.ReglasRepositorio
import com.dalsavel.prestamo.data.Sesion
import com.dalsavel.prestamo.domain.Puntajes
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class ClienteDetalleViewModel(app: Application) : AndroidViewModel(app) {

    private val db = BaseDatos.obtener(app)
    private val repo = PrestamoRepositorio(db)
    /**
     * Stays -1 until cargar sets it, so any action called before cargar rebuilds from id -1.
     */
    private var idActual: Long = -1

    var ficha by mutableStateOf<FichaCliente?>(null)
        private set
    /**
     * Set to true only by construir when the session may not see the client's zone; nothing here
     * sets it back to false.
     */
    var sinAcceso by mutableStateOf(false)
        private set
    /** Descuento configurado para el pago total. */
    var descuento by mutableStateOf(0.0)
        private set

    fun cargar(id: Long) {
        idActual = id
        viewModelScope.launch {
            // first() reads the rules once, so a later change to the discount setting is not
            // picked up until cargar runs again.
            descuento = ReglasRepositorio(db.configuracionDao()).flujo().first().descuentoPagoTotal
            ficha = construir(id)
        }
    }

    fun pagar(cuotaId: Long, monto: Double) {
        viewModelScope.launch { repo.registrarPago(cuotaId, monto); ficha = construir(idActual) }
    }

    fun pagarTodas(pagos: List<Pair<Long, Double>>) {
        viewModelScope.launch {
            // Payments are registered one at a time in list order, and the record is rebuilt once
            // after the last one.
            pagos.forEach { (cuotaId, monto) -> repo.registrarPago(cuotaId, monto) }
            ficha = construir(idActual)
        }
    }

    fun saldar(prestamoId: Long, pct: Double) {
        viewModelScope.launch {
            repo.saldarPrestamo(prestamoId, pct)
            ficha = construir(idActual)
        }
    }

    suspend fun anular(prestamoId: Long, devuelto: Boolean, motivo: String): String? =
        repo.anularPrestamo(prestamoId, devuelto, motivo)
            .also { if (it == null) ficha = construir(idActual) }

    suspend fun revertir(pagoId: Long, motivo: String): String? =
        repo.revertirPago(pagoId, motivo).also { if (it == null) ficha = construir(idActual) }

    /**
     * The record is not rebuilt afterwards; the repository's result is returned unchanged.
     */
    suspend fun eliminarCliente(motivo: String): String? = repo.eliminarCliente(idActual, motivo)

    /** Pagos registrados de un préstamo. */
    suspend fun pagosDe(prestamoId: Long): List<Pago> = db.pagoDao().pagosDePrestamoLista(prestamoId)

    suspend fun cobrarAbierto(prestamoId: Long, monto: Double): String? =
        repo.cobrarAbierto(prestamoId, monto).also { if (it == null) ficha = construir(idActual) }

    suspend fun prestarMas(prestamoId: Long, monto: Double): String? =
        repo.prestarMas(prestamoId, monto).also { if (it == null) ficha = construir(idActual) }

    private suspend fun construir(id: Long): FichaCliente? {
        // An unknown id returns null without touching sinAcceso.
        val p = db.personaDao().porId(id) ?: return null
        if (!Sesion.puedeVerZona(p.zonaId)) { sinAcceso = true; ficha = null; return null }
        val reglas = ReglasRepositorio(db.configuracionDao()).flujo().first()
        val historial = HistorialCliente.calcular(db, id)
        val score = Puntajes.calcular(historial)
        // Takes the first emission of the zone list; the name is null when no zone has p.zonaId.
        val zonaNombre = db.zonaDao().zonas().first().firstOrNull { it.id == p.zonaId }?.nombre
        val dao = db.prestamoDao()
        // Runs one cuotasLista query per loan, so the cost grows with the client's number of
        // loans.
        val detalles = dao.prestamosDeCliente(id).map { pr ->
            DetallePrestamo(pr, dao.cuotasLista(pr.id))
        }
        return FichaCliente(
            persona = p,
            zonaNombre = zonaNombre,
            historial = historial,
            puntaje = score,
            nivel = Puntajes.nivel(score.valor, reglas),
            interesSugerido = Puntajes.interesSugerido(score.valor, reglas),
            prestamos = detalles
        )
    }
}
