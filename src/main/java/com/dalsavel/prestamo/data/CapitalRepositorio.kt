package com.dalsavel.prestamo.data

import androidx.room.withTransaction
import androidx.sqlite.db.SimpleSQLiteQuery
import com.dalsavel.prestamo.domain.CalculadoraPrestamo
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Capitales y su libro de movimientos: aportes, retiros, préstamos, cobros,
 * renovaciones y anulaciones se registran como líneas de [MovimientoCapital].
 */
class CapitalRepositorio(private val db: BaseDatos) {

    internal val dao = db.capitalDao()

    /** Lo que aún falta por recuperar de un préstamo en un capital, según sus
     *  movimientos; nunca negativo y redondeado. */
    suspend fun pendienteDePrestamo(capitalId: Long, prestamoId: Long): Double =
        CalculadoraPrestamo.redondear(max(0.0, dao.dePrestamo(prestamoId, capitalId).fold(0.0) { acc, m ->
            acc + when (m.tipo) {
                "TRASLADO_ENTRADA" -> m.monto
                "TRASLADO_SALIDA" -> -m.monto
                "PRESTAMO" -> m.monto
                "PERDIDA" -> -m.monto
                "COBRO_CAPITAL" -> -m.monto
                "CARTERA" -> m.monto
                "REVERSO_CAPITAL" -> m.monto
                "ANULACION" -> -m.monto
                else -> 0.0
            }
        }))

    /** Elimina un capital. Sus préstamos pasan al capital destino, o quedan sin
     *  capital si no hay destino. Devuelve un mensaje de error o null. */
    suspend fun eliminar(capitalId: Long, destinoId: Long?, motivo: String): String? {
        if (!Sesion.esAdmin) return "Solo un administrador puede eliminar capitales"
        val cap = dao.porId(capitalId) ?: return "Capital no encontrado"
        if (cap.eliminado) return "Ese capital ya está eliminado"
        val destino = destinoId?.let { dao.porId(it) }
        // A given destination must exist, not be deleted and not be the same capital.
        if (destinoId != null && (destino == null || destino.eliminado || destino.id == capitalId)) {
            return "Elige otro capital válido"
        }
        val prestamos = db.prestamoDao()
        val cuantosRef = Ref.IntRef()
        val movidoRef = Ref.DoubleRef()
        // Moving the loans, reassigning them and marking the capital deleted happen together or
        // not at all. The audit entry is written after the commit.
        db.withTransaction {
            ejecutarEliminar(capitalId, prestamos, movidoRef, destino, cap, cuantosRef, motivo.trim())
        }
        val cuantos = cuantosRef.element
        val movidoTotal = movidoRef.element
        Auditor.registrar(
            db, "CAPITAL_ELIMINADO",
            "Eliminó el capital ${cap.nombre} · $cuantos préstamo(s) con " +
                "${Auditor.dinero(movidoTotal)} en la calle ${destino?.let { "pasaron a ${it.nombre}" } ?: "quedaron fuera de los capitales"} · motivo: $motivo",
            "capital", capitalId
        )
        return null
    }

    /** Al anular un préstamo, lo pendiente vuelve al capital (devuelto) o se da por
     *  perdido. */
    suspend fun alAnularPrestamo(p: Prestamo, devuelto: Boolean, motivo: String) {
        val capitalId = p.capitalId ?: return
        // Once the ANULACION or PERDIDA line exists, the pending amount here is zero, so a
        // repeated call inserts nothing.
        val pendiente = pendienteDePrestamo(capitalId, p.id)
        mov(capitalId, if (devuelto) "ANULACION" else "PERDIDA", pendiente,
            "Préstamo #${p.id} anulado: $motivo", prestamoId = p.id)
    }

    /** Al revertir un pago, cada cobro que generó recibe su línea de reverso. */
    suspend fun alRevertirPago(pagoId: Long, reversoId: Long, motivo: String) {
        dao.dePago(pagoId).forEach { m ->
            val reverso = when (m.tipo) {
                "COBRO_CAPITAL" -> "REVERSO_CAPITAL"
                "COBRO_GANANCIA" -> "REVERSO_GANANCIA"
                else -> return@forEach
            }
            mov(m.capitalId, reverso, m.monto, "Pago revertido: $motivo",
                prestamoId = m.prestamoId, pagoId = reversoId)
        }
    }

    /** Saldos de todos los capitales, con el dinero en la calle registrado. */
    suspend fun saldos(): List<SaldoCapital> {
        val basicos = dao.todosBasicos().groupBy { it.capitalId }
        val cartera = dao.carteraRegistrada().associate { it.capitalId to it.total }
        return dao.lista().map { c ->
            val fila = basicos[c.id] ?: emptyList()
            // The recorded portfolio replaces whatever calcularSaldo put there. A capital with no
            // entry shows 0.
            calcularSaldo(c, fila).copy(
                cartera = CalculadoraPrestamo.redondear(cartera[c.id] ?: 0.0)
            )
        }
    }

    /** Saldo de un solo capital, o null si no existe. */
    suspend fun saldo(capitalId: Long): SaldoCapital? {
        val c = dao.porId(capitalId) ?: return null
        val cartera = dao.carteraRegistrada().firstOrNull { it.capitalId == capitalId }?.total ?: 0.0
        return calcularSaldo(c, dao.basicosDe(capitalId)).copy(
            cartera = CalculadoraPrestamo.redondear(cartera)
        )
    }

    /** Guarda en el capital el dinero en la calle declarado. Solo administradores;
     *  no admite montos negativos. */
    suspend fun declararCartera(capitalId: Long, monto: Double): String? {
        if (!Sesion.esAdmin) return "Solo un administrador puede hacer esto"
        if (monto < 0) return "El monto no puede ser negativo"
        val c = dao.porId(capitalId) ?: return "Capital no encontrado"
        dao.actualizar(c.copy(carteraDeclarada = CalculadoraPrestamo.redondear(monto)))
        Auditor.registrar(
            db, "CAPITAL_CARTERA",
            "${c.nombre}: dinero en la calle declarado ${Auditor.dinero(monto)}",
            "capital", capitalId
        )
        return null
    }

    suspend fun alPrestarMas(p: Prestamo, monto: Double) {
        val capitalId = p.capitalId ?: return
        mov(capitalId, "PRESTAMO", monto, "Préstamo #${p.id} (más capital)",
            prestamoId = p.id)
    }

    /** Registra un préstamo que ya existía como línea CARTERA, con su fecha de inicio. */
    suspend fun alRegistrarExistente(p: Prestamo, prestamoId: Long) {
        val capitalId = p.capitalId ?: return
        mov(capitalId, "CARTERA", p.monto, "Préstamo #$prestamoId (ya existía)",
            prestamoId = prestamoId, fecha = p.fechaInicio)
    }

    /** Inserta una línea en el libro con el monto redondeado. Los montos casi cero se
     *  omiten, salvo CAMBIO_MODO y CIERRE. */
    internal suspend fun mov(
        capitalId: Long, tipo: String, monto: Double, nota: String? = null,
        prestamoId: Long? = null, pagoId: Long? = null,
        fecha: Long = System.currentTimeMillis()
    ) {
        val monto = CalculadoraPrestamo.redondear(monto)
        // CAMBIO_MODO and CIERRE are always written with 0, so they are exempt. Any other type
        // whose rounded amount is below 0.005 in absolute value is dropped.
        if (tipo != "CAMBIO_MODO" && tipo != "CIERRE" && abs(monto) < 0.005) return
        dao.insertarMovimiento(
            MovimientoCapital(
                capitalId = capitalId, fecha = fecha, tipo = tipo, monto = monto,
                prestamoId = prestamoId, pagoId = pagoId,
                usuarioId = Sesion.actual?.id,
                nota = nota?.trim()?.take(200)?.ifBlank { null }
            )
        )
    }

    /** Capital nuevo. El capital, su aporte inicial y, si se pide, la asignación de
     *  los préstamos existentes se hacen en una sola transacción. */
    suspend fun crear(nombre: String, montoInicial: Double, modo: String,
                      asignarPrestamosExistentes: Boolean, cartera: Double = 0.0): String? {
        if (!Sesion.esAdmin) return "Solo un administrador puede crear capitales"
        if (nombre.trim().length < 2) return "Escribe un nombre"
        if (montoInicial < 0) return "El monto no puede ser negativo"
        val id = db.withTransaction {
            val capitalId = dao.insertar(Capital(
                nombre = nombre.trim().take(60),
                modo = modo,
                creado = System.currentTimeMillis(),
                carteraDeclarada = if (cartera > 0) cartera else null
            ))
            mov(capitalId, "APORTE", montoInicial, nota = "Capital inicial")
            // Here the assignment runs inside the creation transaction. Called on its own,
            // asignarExistentes opens none.
            if (asignarPrestamosExistentes) asignarSinCapital(capitalId)
            capitalId
        }
        Auditor.registrar(db, "CAPITAL_NUEVO",
            "Creó el capital ${nombre.trim()} con ${Auditor.dinero(montoInicial)} (${ModoCapital.nombre(modo)})",
            "capital", id)
        return null
    }

    /** Movimiento hecho a mano por un administrador. Los retiros no pueden superar lo
     *  disponible, ni los de ganancia la ganancia por retirar. */
    suspend fun movimientoManual(capitalId: Long, tipo: String, monto: Double, nota: String): String? {
        if (!Sesion.esAdmin) return "Solo un administrador puede hacer esto"
        if (tipo == "AJUSTE") {
            // Only AJUSTE can be negative, and it needs a reason of at least 5 characters. Every
            // other type must be above zero.
            if (abs(monto) < 0.01) return "Escribe el monto del ajuste"
            if (nota.trim().length < 5) return "Explica el motivo del ajuste"
        } else if (monto <= 0) return "Escribe un monto mayor que cero"
        val s = saldo(capitalId) ?: return "Capital no encontrado"
        when (tipo) {
            "RETIRO" ->
                if (monto > s.disponible + 0.001)
                    return "No hay suficiente disponible. Disponible: ${Auditor.dinero(s.disponible)}"
            "RETIRO_GANANCIA", "PASAR_GANANCIA" ->
                if (monto > s.gananciaPorRetirar + 0.001)
                    return "La ganancia por retirar es ${Auditor.dinero(s.gananciaPorRetirar)}"
            "GASTO" -> if (nota.trim().length < 3) return "Escribe en qué se gastó"
            else -> {}
        }
        mov(capitalId, tipo, monto, nota)
        Auditor.registrar(db, "CAPITAL_" + tipo,
            "${TipoMov.nombre(tipo)} en ${s.capital.nombre}: ${Auditor.dinero(monto)}${
                if (nota.isNotBlank()) " · ${nota.trim()}" else ""}",
            "capital", capitalId)
        return null
    }

    /** Cambia el modo del capital desde hoy, dejando una línea CAMBIO_MODO en el libro. */
    suspend fun cambiarModo(capitalId: Long, modo: String): String? {
        if (!Sesion.esAdmin) return "Solo un administrador puede hacer esto"
        val c = dao.porId(capitalId) ?: return "Capital no encontrado"
        // Setting the same mode returns success without adding a ledger line or an audit entry.
        if (c.modo == modo) return null
        db.withTransaction {
            // The CAMBIO_MODO line carries the new mode as its nota, which calcularSaldo and
            // modoInicial read.
            ejecutarCambioModo(capitalId, modo, c)
        }
        Auditor.registrar(db, "CAPITAL_MODO",
            "${c.nombre}: modo ${ModoCapital.nombre(modo)} desde hoy",
            "capital", capitalId)
        return null
    }

    /** Renombrar o desactivar. */
    suspend fun editar(capitalId: Long, nombre: String, activo: Boolean): String? {
        if (!Sesion.esAdmin) return "Solo un administrador puede hacer esto"
        val c = dao.porId(capitalId) ?: return "Capital no encontrado"
        if (nombre.trim().length < 2) return "Escribe un nombre"
        dao.actualizar(c.copy(nombre = nombre.trim().take(60), activo = activo))
        Auditor.registrar(db, "CAPITAL_EDITADO",
            "${c.nombre} → ${nombre.trim()}${if (!activo) " (inactivo)" else ""}",
            "capital", capitalId)
        return null
    }

    /** Asigna al capital los préstamos sin capital y replica su historial: préstamo,
     *  cobros y, si fue renovado, su cierre. Devuelve cuántos se asignaron. */
    suspend fun asignarExistentes(capitalId: Long): Int =
        withContext(Dispatchers.IO) { asignarSinCapital(capitalId) }

    /** El cuerpo de [asignarExistentes]; crear lo llama dentro de su transacción, en el
     *  hilo de esta. */
    private suspend fun asignarSinCapital(capitalId: Long): Int {
        val prestamos = db.prestamoDao()
        // The raw query runs in the caller's context (IO on its own, the transaction's thread
        // from crear), and use closes the cursor. Its order decides both the ledger order and
        // the lookup for the next loan.
        val ids =
            db.query(
                SimpleSQLiteQuery(
                    "SELECT id FROM prestamos WHERE capitalId IS NULL ORDER BY fechaInicio, id"
                )
            ).use { c ->
                buildList { while (c.moveToNext()) add(c.getLong(0)) }
            }
        // Ids whose loan no longer loads are skipped and not counted.
        val lote = ids.mapNotNull { prestamos.prestamoPorId(it) }

        lote.forEach { p ->
            prestamos.actualizarPrestamo(p.copy(capitalId = capitalId))
            mov(capitalId, "PRESTAMO", p.monto, "Préstamo #${p.id} (existente)",
                prestamoId = p.id, pagoId = null, fecha = p.fechaInicio)
            val cuotas = prestamos.cuotasLista(p.id).associateBy { it.id }
            db.pagoDao().pagosDePrestamoLista(p.id).forEach { g ->
                // Pagos cuya cuota ya no está en el préstamo se omiten.
                val c = cuotas[g.cuotaId] ?: return@forEach
                repartirCobro(capitalId, c, g.monto, g.descuento,
                    prestamoId = p.id, pagoId = g.id, fecha = g.fecha, nota = null
                )
            }
            // Un préstamo renovado se cierra con la fecha del siguiente préstamo del
            // mismo deudor, si lo hay.
            if (p.estado == "RENOVADO") {
                // The lookup follows the batch order (fechaInicio, id) and only sees loans
                // assigned in this same call. Without a match, the closing is dated now.
                val siguiente = lote.firstOrNull { it.deudorId == p.deudorId && it.id > p.id }
                val fecha = siguiente?.fechaInicio ?: System.currentTimeMillis()
                cerrarPorRenovacion(capitalId, p.id, cuotas.values.toList(), fecha, siguiente?.id)
            }
        }
        return lote.size
    }

    suspend fun alCrearPrestamo(p: Prestamo, prestamoId: Long) {
        val capitalId = p.capitalId ?: return
        mov(capitalId, "PRESTAMO", p.monto, "Préstamo #$prestamoId",
            prestamoId = prestamoId, pagoId = null)
    }

    /** Reparte un cobro entre capital y ganancia según la proporción de capital de la
     *  cuota; lo que va a capital nunca supera lo cobrado. */
    suspend fun repartirCobro(
        capitalId: Long, cuota: Cuota, monto: Double, descuento: Double,
        prestamoId: Long, pagoId: Long?, fecha: Long, nota: String?
    ) {
        val deuda = cuota.capital + cuota.interes + cuota.recargo
        // An instalment with no debt records nothing, which also avoids dividing by zero.
        if (deuda <= 0) return
        // The discount counts toward the capital share as if it had been paid, but the capital
        // share is capped at the cash received. Example: capital 80, interest 15, surcharge 5
        // gives a debt of 100. Paying 50 with a discount of 10 gives 60 × 80 / 100 = 48 to capital
        // and 2 to profit. Paying 50 with a discount of 50 gives 80, capped to 50, so profit is 0.
        val porCapital = CalculadoraPrestamo.redondear(min(monto, (monto + descuento) * cuota.capital / deuda))
        val ganancia = CalculadoraPrestamo.redondear(monto - porCapital)

        mov(capitalId, "COBRO_CAPITAL", porCapital, nota,
            prestamoId = prestamoId, pagoId = pagoId, fecha = fecha)
        mov(capitalId, "COBRO_GANANCIA", ganancia, nota,
            prestamoId = prestamoId, pagoId = pagoId, fecha = fecha)
    }

    /** Cobro de una cuota: se reparte en el capital del préstamo, si tiene. */
    suspend fun alCobrar(prestamoId: Long, cuota: Cuota, pagoId: Long, monto: Double,
                         descuento: Double, fecha: Long) {
        val p = db.prestamoDao().prestamoPorId(prestamoId) ?: return
        val capitalId = p.capitalId ?: return
        repartirCobro(capitalId, cuota, monto, descuento, prestamoId, pagoId, fecha, nota = null)
    }

    /** Cierra un préstamo renovado: lo pendiente de cada cuota no pagada se registra
     *  como cobro sin efectivo, repartido entre capital y ganancia. Devuelve el total. */
    private suspend fun cerrarPorRenovacion(
        capitalId: Long, prestamoId: Long, cuotas: List<Cuota>, fecha: Long,
        nuevoId: Long?
    ): Double {
        var sobrePrincipal = 0.0; var sobreGanancia = 0.0
        cuotas.forEach { c ->
            if (c.estado == "PAGADA") return@forEach
            val deuda = c.capital + c.interes + c.recargo
            val pendiente = deuda - c.montoPagado
            if (deuda <= 0 || pendiente <= 0) return@forEach
            // Each unpaid instalment keeps its capital proportion. Example: a debt of 100 with 80
            // capital and 40 paid leaves 60 pending, so 48 goes to capital and 12 to profit. The
            // sums are rounded only inside mov.
            val capital = c.capital * pendiente / deuda
            sobrePrincipal += capital
            sobreGanancia += pendiente - capital
        }
        val nota = "Renovado${nuevoId?.let { " en el #$it" } ?: ""} (sin efectivo)"
        mov(capitalId, "COBRO_CAPITAL", sobrePrincipal, nota,
            prestamoId = prestamoId, pagoId = null, fecha = fecha)
        mov(capitalId, "COBRO_GANANCIA", sobreGanancia, nota,
            prestamoId = prestamoId, pagoId = null, fecha = fecha)
        return CalculadoraPrestamo.redondear(sobrePrincipal + sobreGanancia)
    }

    /** Renovación: cierra cada préstamo anterior, registra el nuevo como PRESTAMO y, si
     *  se indica lo entregado, lo que el nuevo monto supera a lo entregado más lo
     *  cerrado entra como ganancia (pena de renovación). */
    suspend fun alRenovar(nuevo: Prestamo, nuevoId: Long,
                          anteriores: List<Pair<Prestamo, List<Cuota>>>, entregado: Double?) {
        val fecha = System.currentTimeMillis()
        var capitalDelSobrante = 0.0
        anteriores.forEach { (p, cuotas) ->
            // Un anterior sin capital se cierra en el capital del nuevo.
            val capId = p.capitalId ?: nuevo.capitalId ?: return@forEach
            capitalDelSobrante +=
                cerrarPorRenovacion(capId, p.id, cuotas, fecha, nuevoId)
        }
        // If the new loan has no capital, the closings already written stay, but no PRESTAMO or
        // penalty line is added.
        val capitalId = nuevo.capitalId ?: return
        mov(capitalId, "PRESTAMO", nuevo.monto, "Préstamo #$nuevoId (renovación)",
            prestamoId = nuevoId, pagoId = null, fecha = fecha)
        if (entregado == null) return
        // The amount already closed is the total returned by cerrarPorRenovacion, capital plus
        // profit. Example: a new loan of 1000, 600 handed over and 350 closed gives a penalty of
        // 50.
        val pena = CalculadoraPrestamo.redondear(nuevo.monto - entregado - capitalDelSobrante)
        // A zero or negative result, where more was handed over than the new amount covers,
        // records nothing.
        if (pena > 0.005) {
            mov(capitalId, "COBRO_GANANCIA", pena, "Pena de renovación #$nuevoId (sin efectivo)",
                prestamoId = nuevoId, pagoId = null, fecha = fecha)
        }
    }
}
