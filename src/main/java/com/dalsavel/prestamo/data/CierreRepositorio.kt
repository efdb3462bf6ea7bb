package com.dalsavel.prestamo.data

import com.dalsavel.prestamo.domain.CalculadoraPrestamo
import java.time.LocalDate
import kotlin.math.abs
import kotlinx.coroutines.flow.first

/**
 * Repositorio del cierre de caja: calcula lo cobrado en el turno, guarda el cierre y permite
 * que el administrador apruebe los que quedaron por revisar.
 */
class CierreRepositorio(private val db: BaseDatos) {

    private val dao = db.cierreDao()

    /**
     * Con el último cierre del cobrador termina su turno anterior; el actual empieza ahí.
     * Primer turno: el inicio del día. Lo cobrado es del inicio hasta ahora.
     */
    suspend fun estadoActual(cobradorId: Long, ahora: Long = System.currentTimeMillis()): Estado {
        val ultimo = dao.ultimo(cobradorId)
        val inicio = ultimo?.fin
            ?: CalculadoraPrestamo.aMillis(LocalDate.now())
        val cobrado = CalculadoraPrestamo.redondear(
            dao.cobradoEntre(cobradorId, inicio, ahora + 1),
        )
        return Estado(inicio, cobrado)
    }

    /**
     * Cierra el turno. Si la diferencia pasa la tolerancia, el cierre queda marcado en revisión
     * hasta que el administrador lo apruebe.
     */
    suspend fun cerrar(cobradorId: Long, contado: Double): CierreCaja {
        val ahora = System.currentTimeMillis()
        // The same ahora is both the end of the counted range and the cierre's fin, so the next
        // shift starts exactly where this one's count stopped.
        val estado = estadoActual(cobradorId, ahora)
        val contado2 = CalculadoraPrestamo.redondear(contado)
        val diferencia = CalculadoraPrestamo.redondear(contado2 - estado.cobrado)

        // La tolerancia define si una diferencia se acepta sola o queda en revisión.
        val tolerancia = ReglasRepositorio(db.configuracionDao()).flujo().first().toleranciaCierre

        // A difference equal to the tolerance still closes. With tolerance 5, a difference of -5
        // gives CERRADO and -5.01 gives REVISION. The row carries the id returned by the insert.
        val caja = CierreCaja(
            id = 0L,
            cobradorId = cobradorId,
            inicio = estado.inicio,
            fin = ahora,
            esperado = estado.cobrado,
            contado = contado2,
            diferencia = diferencia,
            estado = if (abs(diferencia) <= tolerancia) "CERRADO" else "REVISION",
            aprobadoPor = null,
            ahora,
        ).let { it.copy(id = dao.insertar(it)) }

        val nota = if (caja.estado == "REVISION") " (queda por revisar)" else ""
        Auditor.registrar(
            db, "CIERRE",
            "Cerró turno: contó ${Auditor.dinero(contado2)}, cobrado " +
                "${Auditor.dinero(estado.cobrado)}, diferencia " +
                Auditor.dinero(diferencia) + nota,
            "cierre", caja.id,
        )
        return caja
    }

    /** Aprueba un cierre en revisión. Solo el administrador lo puede hacer. */
    suspend fun aprobar(id: Long, adminId: Long) {
        if (!Sesion.esAdmin) return
        val caja = dao.porId(id) ?: return
        // Only REVISION changes state, so a repeated call makes no second update or audit entry.
        if (caja.estado != "REVISION") return

        dao.actualizar(caja.copy(estado = "APROBADO", aprobadoPor = adminId))
        Auditor.registrar(
            db, "CIERRE_APROBADO",
            "Aprobó el cierre #$id con diferencia de ${Auditor.dinero(caja.diferencia)}",
            "cierre", id,
        )
    }

    data class Estado(val inicio: Long, val cobrado: Double)
}
