package com.dalsavel.prestamo.data

import androidx.room.withTransaction
import com.dalsavel.prestamo.domain.CalculadoraPrestamo
import com.dalsavel.prestamo.domain.Frecuencias
import com.dalsavel.prestamo.domain.PrestamoAbierto
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlin.math.max

class PrestamoRepositorio(
    private val db: AppDatabase,
    private val movimientos: MovimientoNegocioRepositorio,
    private val capitales: CapitalRepositorio,
) {

    // ===== operación sobre préstamo =====

    /**
     * Agrega cuerpo a un préstamo: sube el capital de la cuota abierta
     * (la de [PrestamoAbierto.cuotaSaldo]) y el monto del préstamo, y avisa al
     * capital. Sin cuota abierta no hace nada. Un préstamo PAGADO vuelve a ACTIVO.
     */
    suspend fun prestarMas(prestamoId: Long, m: Double) {
        val dao = db.prestamoDao()
        val p = dao.prestamo(prestamoId) ?: return
        db.withTransaction {
            // Without an open cuota the transaction ends with no writes, so neither the loan
            // amount nor the capital changes.
            val cuota = PrestamoAbierto.cuotaSaldo(dao.cuotasLista(prestamoId)) ?: return@withTransaction
            // The added amount raises this cuota's capital, so any covered state it had no longer
            // holds and it goes back to PENDIENTE.
            dao.actualizarCuota(
                cuota.copy(capital = CalculadoraPrestamo.redondear(cuota.capital + m), estado = "PENDIENTE")
            )
            val prestamo = p.copy(
                monto = CalculadoraPrestamo.redondear(p.monto + m),
                estado = if (p.estado == "PAGADO") "ACTIVO" else p.estado,
            )
            dao.actualizarPrestamo(prestamo)
            // Runs inside the same transaction, so the capital movement and the loan update are
            // committed or dropped together.
            capitales.alPrestarMas(prestamo, m)
        }
    }

    /**
     * Renombra una operación (su `identificador`) en todos sus renglones.
     * Se EXCLUYEN los RENOVADOS. Un alias ya usado por otra operación VIGENTE se
     * rechaza. Devuelve true si renombró.
     */
    suspend fun renombrarDocumento(prestamoId: Long, alias: String): Boolean {
        val dao = db.prestamoDao()
        val p0 = dao.prestamo(prestamoId) ?: return false
        val ids = dao.idsDeIdentificador(prestamoId)
        val limpio = alias.trim()
        // Colisión solo con otra operación VIGENTE.
        val chocan = limpio.isNotEmpty() &&
            db.prestamoDao().identificadoresExistentes(limpio).toSet().subtract(ids.toSet())
                .any { db.prestamoDao().prestamo(it)?.estado == "VIGENTE" }
        // Rejected before any row is written, so a collision leaves every row unchanged.
        if (chocan) return false
        // Renombra todos los renglones salvo los RENOVADOS.
        ids.forEach { id ->
            val est = dao.prestamo(id)?.estado
            if (est != "RENOVADA") {
                dao.actualizarPrestamo(dao.prestamo(id)!!.let { it.copy(identificador = limpio, estadoAntesAnulacion = if (it.estadoId == Estado.PRESTAMO_ANULADO) it.estadoAntesAnulacion else est) })
            }
        }
        return true
    }

    /**
     * Cierre por fecha de corte con causa [op]. Devuelve el id del préstamo nuevo
     * o null.
     */
    suspend fun archivarPorFecha(
        prestamoId: Long,
        fechaCorte: Long,
        op: String,
        onNew: (Cuota) -> Unit = {},
        interesRenovacionPct: Double = 0.0,
        curso: String = "AL_CORRIENTE",
        montoRenovar: Double = 0.0,
    ): Long? = cerrarPorFechaCuerpo(db, ::recalcularPrestamo, prestamoId, fechaCorte, op, onNew, interesRenovacionPct, curso, montoRenovar)


    // ===== cobro =====

    /**
     * Revierte un cobro: registra un pago de anulación ("ANULA-" + recibo) con los
     * montos en negativo, reabre la cuota (ATRASADA si ya venció, si no PENDIENTE),
     * devuelve a ACTIVO el préstamo si estaba PAGADO y pasa el motivo al capital.
     */
    suspend fun revertirPago(prestamoId: Long, pagoId: Long, motivo: String) {
        val dao = db.prestamoDao()
        val pdao = db.pagoDao()
        val pago = pdao.pago(pagoId) ?: return
        val cuota = db.cuotaDao().cuota(pago.cuotaId) ?: return
        val prestamo = dao.prestamo(prestamoId) ?: return
        db.withTransaction {
            val ahora = System.currentTimeMillis()
            // Copies the original with negated amounts, so the original and its reversal sum to
            // zero: a pago of 120 with descuento 5 becomes -120 and -5.
            val anulacionId = pdao.insertar(
                Pago(
                    cuotaId = pago.cuotaId,
                    prestamoId = pago.prestamoId,
                    fecha = ahora,
                    monto = -pago.monto,
                    descuento = -pago.descuento,
                    metodo = pago.metodo,
                    usuarioId = Sesion.actual?.id,
                    numeroRecibo = "ANULA-" + pago.numeroRecibo,
                )
            )
            // Clamped at zero so montoPagado never goes negative: with 30 paid and a 50 pago being
            // reversed, the result is 0, not -20.
            val pagado = CalculadoraPrestamo.redondear(max(0.0, cuota.montoPagado - pago.monto))
            // Compares dates only, so a cuota due today stays PENDIENTE; only one due on an
            // earlier day becomes ATRASADA.
            val vencida = CalculadoraPrestamo.aLocalDate(cuota.fechaVencimiento).isBefore(LocalDate.now())
            dao.actualizarCuota(
                cuota.copy(montoPagado = pagado, estado = if (vencida) "ATRASADA" else "PENDIENTE")
            )
            if (prestamo.estado == "PAGADO") {
                dao.actualizarPrestamo(prestamo.copy(estado = "ACTIVO"))
            }
            // Receives both the reversed pago and the new reversal row so the capital side can tie
            // them together.
            capitales.alRevertirPago(pagoId, anulacionId, motivo)
        }
    }


    /**
     * Borrado LÓGICO: el movimiento no se destruye — se marca anulado (con causa,
     * quién y cuándo). Guarda `estadoAntesAnulacion` para restaurarlo al revertir.
     */
    suspend fun anular(prestamoId: Long, motivo: String) {
        val dao = db.prestamoDao()
        val p = dao.prestamo(prestamoId) ?: return
        // Already annulled returns early, so a repeat call cannot overwrite estadoAntesAnulacion
        // with ANULADA.
        if (p.estadoId == Estado.PRESTAMO_ANULADO) return
        val principal = p.copy(
            estado = "ANULADA", estadoId = Estado.PRESTAMO_ANULADO,
            motivoAnulacion = motivo, anuladoPor = Sesion.actual?.usuario,
            anuladoEn = System.currentTimeMillis(), estadoAntesAnulacion = p.estado,
        )
        dao.actualizarPrestamo(principal)
        // Anula también sus cuotas.
        dao.anularCuotasDe(prestamoId)
    }

    /** Reactiva un préstamo anulado (revierte el borrado lógico). */
    suspend fun reactivar(prestamoId: Long) {
        val dao = db.prestamoDao()
        val p = dao.prestamo(prestamoId) ?: return
        if (p.estadoId != Estado.PRESTAMO_ANULADO) return
        dao.actualizarPrestamo(
            p.copy(
                estado = p.estadoAntesAnulacion ?: "VIGENTE", estadoId = null,
                motivoAnulacion = null, anuladoPor = null, anuladoEn = null,
                estadoAntesAnulacion = null,
            )
        )
        // Recalcula el préstamo tras revertir la anulación.
        recalcularPrestamo(prestamoId)
        // Si venía de una renovación, reabre la operación madre.
        p.renovadoDeId?.let { madre -> dao.reAbrirSiCero(madre) }
    }

    // ===== registro =====

    /** Anula una cuota (borrado lógico) con su motivo, quién y cuándo. */
    suspend fun anularCuota(cuotaId: Long, motivo: String) {
        val dao = db.cuotaDao()
        val cuota = dao.cuota(cuotaId) ?: return
        // Same early return as anular, so the saved prior state survives a second call.
        if (cuota.estadoId == Estado.CUOTA_ANULADA) return
        dao.actualizarCuota(
            cuota.copy(
                estado = "CANCELADA", estadoId = Estado.CUOTA_ANULADA,
                estadoAntesAnulacion = cuota.estado,
                motivoAnulacion = motivo, anuladoPor = Sesion.actual?.usuario,
                anuladoEn = System.currentTimeMillis(),
            )
        )
        // Si la cuota no estaba cubierta, avisa al capital de la anulación.
        if (cuota.montoPagado + 0.005 < cuota.capital) {
            // The 0.005 margin is half a cent: 99.996 paid against a capital of 100 counts as
            // covered and skips the capital notice.
            db.prestamoDao().prestamo(cuota.prestamoId)?.let { capitales.alAnularPrestamo(it, cuota.prestamoId) }
        }
        recalcularPrestamo(cuota.prestamoId)
    }

    /** Revierte la anulación de una cuota (la vuelve al estado que tenía antes). */
    suspend fun reactivarCuota(cuotaId: Long) {
        val dao = db.cuotaDao()
        val cuota = dao.cuota(cuotaId) ?: return
        if (cuota.estadoId != Estado.CUOTA_ANULADA) return
        // With no saved state the cuota returns as PENDIENTE.
        val estado = emojisGrips(cuota.estadoAntesAnulacion ?: Estados.PENDIENTE)
        dao.actualizarCuota(
            cuota.copy(
                estado = estado, estadoId = Estados.idDeCuota(estado),
                motivoAnulacion = null, anuladoPor = null, anuladoEn = null,
                estadoAntesAnulacion = null,
            )
        )
        // Mismo criterio que anularCuota, evaluado sobre la cuota tal como estaba anulada.
        if (cuota.montoPagado + 0.005 < cuota.capital) {
            db.prestamoDao().prestamo(cuota.prestamoId)?.let { capitales.alReactivarCuota(it) }
        }
        // Recalcula el préstamo con la cuota reactivada.
        recalcularPrestamo(cuota.prestamoId)
    }

}
