package com.dalsavel.prestamo.data

import androidx.room.withTransaction
import com.dalsavel.prestamo.domain.CalculadoraPrestamo
import com.dalsavel.prestamo.domain.PrestamoAbierto
import com.dalsavel.prestamo.domain.SinCedula
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import java.time.format.DateTimeFormatter
import com.dalsavel.prestamo.domain.Frecuencias

private val FORMATO_FECHA = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm")
/**
 * Cuota states treated as closed.
 */
val ESTADOS_CERRADOS = setOf("PAGADA", "RENOVADA", "ANULADA")

private fun frecuenciaTexto(f: String) = Frecuencias.singular(f)

class PrestamoRepositorio(internal val db: BaseDatos) {

    internal val capitales = CapitalRepositorio(db)

    /** Crea préstamo + cuotas sin registrar auditoría: los flujos que ya auditan
     * la llaman dentro de su transacción. */
    private suspend fun crearSinAuditar(prestamo: Prestamo, saltarDomingos: Boolean): Long {
        val dao = db.prestamoDao()
        val id = dao.insertarPrestamo(prestamo)
        // The cuotas are generated from a copy carrying the id returned by the insert; the
        // argument keeps its own id.
        val cuotas = CalculadoraPrestamo.generarCuotas(prestamo.copy(id = id), saltarDomingos)
        dao.insertarCuotas(cuotas)
        return id
    }

    /** Crea el préstamo y sus cuotas, y lo apunta en su capital. */
    suspend fun crear(prestamo: Prestamo, saltarDomingos: Boolean = false): Long {
        // The cuotas and the capital entry commit together or not at all. The audit runs only
        // after the commit, so a failed creation leaves no audit entry.
        val id = db.withTransaction {
            // The capital sees the prestamo as passed in, plus the new id as a separate argument.
            crearSinAuditar(prestamo, saltarDomingos).also { capitales.alCrearPrestamo(prestamo, it) }
        }
        Auditor.registrar(
            db, "PRESTAMO_NUEVO",
            "Préstamo #$id de ${Auditor.dinero(prestamo.monto)} en ${prestamo.numeroCuotas} cuotas (${frecuenciaTexto(prestamo.frecuencia)})",
            "prestamo", id
        )
        return id
    }

    /**
     * Crea un préstamo ABIERTO (sin plazo fijo): una cuota de saldo con el
     * capital y, por cada período corrido, una cuota de interés. Si
     * [existente], lo registra como un préstamo que ya existía (solo
     * administrador). [interesAtrasado] entra como una cuota de interés que
     * vence hoy. Devuelve un error o null.
     */
    suspend fun crearAbierto(
        prestamo: Prestamo, existente: Boolean, interesAtrasado: Double = 0.0,
    ): String? {
        if (existente && !Sesion.esAdmin) return "Solo un administrador puede registrar préstamos que ya existían"
        if (prestamo.monto <= 0) return "Escribe el capital"
        // An abierto has no fixed term or recargo, so numeroCuotas is 0.
        val listo = prestamo.copy(
            numeroCuotas = 0,
            tipoRecargo = "NINGUNO",
            origen = if (existente) "EXISTENTE" else prestamo.origen,
            tipo = "ABIERTO",
        )
        val id = db.withTransaction {
            val dao = db.prestamoDao()
            val id = dao.insertarPrestamo(listo)
            // Reads back the stored row; its uuid feeds the derived sync ids of the saldo and
            // atrasado cuotas.
            val p = dao.prestamoPorId(id)!!
            // La cuota de saldo vence el 2100-01-01: en la práctica, nunca.
            val saldo = Cuota(
                prestamoId = id,
                numero = 0,
                fechaVencimiento = PrestamoAbierto.VENCE_SALDO,
                capital = listo.monto,
                interes = 0.0,
                uuid = PrestamoAbierto.uuidSaldo(p.uuid),
            )
            // Interés atrasado que el cliente ya traía: cuota -1 que vence hoy.
            val atrasado = if (interesAtrasado > 0.005) Cuota(
                prestamoId = id,
                numero = -1,
                fechaVencimiento = CalculadoraPrestamo.aMillis(LocalDate.now()),
                capital = 0.0,
                interes = CalculadoraPrestamo.redondear(interesAtrasado),
                uuid = UUID.nameUUIDFromBytes(
                    "${p.uuid}|atrasado".toByteArray(Charsets.UTF_8)).toString(),
            ) else null
            dao.insertarCuotas(listOf(saldo) + listOfNotNull(atrasado))
            if (existente) capitales.alRegistrarExistente(p, id) else capitales.alCrearPrestamo(p, id)
            generarIntereses(p) // devenga ya lo que haya corrido desde la entrega
            id
        }
        Auditor.registrar(
            db, if (existente) "PRESTAMO_EXISTENTE" else "PRESTAMO_NUEVO",
            "Préstamo abierto #$id de ${Auditor.dinero(listo.monto)} · ${PrestamoAbierto.textoInteres(listo)}" +
                (if (existente) " · ya existía" else "") +
                (if (interesAtrasado > 0.005) " · interés atrasado ${Auditor.dinero(interesAtrasado)}" else ""),
            "prestamo", id,
        )
        return null
    }

    /**
     * Devenga los intereses de un abierto cuyos períodos ya corrieron hasta
     * [hoy]. Salta los períodos que ya tienen su cuota y se detiene cuando el
     * saldo de capital queda en cero.
     */
    internal suspend fun generarIntereses(
        p: Prestamo,
        hoy: LocalDate = LocalDate.now(),
    ) {
        if (!PrestamoAbierto.esAbierto(p)) return
        val dao = db.prestamoDao()
        val cuotas = dao.cuotasLista(p.id).toMutableList()
        val existentes = cuotas.map { it.numero }.toSet()
        var n = 1
        // The 2000 cap bounds the loop even if due dates stop advancing.
        while (n < 2000) {
            // Period n opens on the loan start date (n = 1) or on the due date of period n-1. Its
            // interest cuota is created once that opening date is not after hoy, and it falls due
            // at venceDelPeriodo(p, n). Example: period 3 is generated as soon as period 2's due
            // date is reached.
            val venceN = if (n == 1) CalculadoraPrestamo.aLocalDate(p.fechaInicio)
                         else PrestamoAbierto.venceDelPeriodo(p, n - 1)
            if (venceN.isAfter(hoy)) break   // todavía no vence el período
            // Numbers already present are skipped, so running this several times a day inserts
            // nothing new. The saldo cuota (0) and the atrasado cuota (-1) never collide because n
            // starts at 1.
            if (n in existentes) { n++; continue }   // ya estaba
            val saldo = PrestamoAbierto.saldoCapital(cuotas)
            if (saldo <= 0.005) break   // liquidado: no se generan más intereses
            val interes = PrestamoAbierto.interesDelPeriodo(p, saldo, PrestamoAbierto.interesPendiente(cuotas))
            val nueva = Cuota(
                prestamoId = p.id,
                numero = n,
                fechaVencimiento = CalculadoraPrestamo.aMillis(PrestamoAbierto.venceDelPeriodo(p, n)),
                capital = 0.0,
                interes = interes,
                uuid = PrestamoAbierto.uuidPeriodo(p.uuid, n),
            )
            dao.insertarCuotas(listOf(nueva))
            // The new cuota joins the local list so the next period's saldo and pending interest
            // include it.
            cuotas += nueva
            n++
        }
    }

    /** Devenga los intereses de todos los abiertos activos, cada uno en su
     * propia transacción: si uno falla, los demás siguen. */
    suspend fun actualizarAbiertos(hoy: LocalDate = LocalDate.now()) {
        val dao = db.prestamoDao()
        dao.abiertosActivos().forEach { p ->
            try { db.withTransaction { generarIntereses(p, hoy) } } catch (e: Exception) {}
        }
    }

    /**
     * Registra el cobro de un préstamo abierto: primero devenga lo corrido
     * hasta hoy, luego aplica el pago al interés pendiente y el resto al
     * capital. Devuelve un error o null.
     */
    suspend fun cobrarAbierto(prestamoId: Long, montoBruto: Double): String? {
        val dao = db.prestamoDao()
        val p = dao.prestamoPorId(prestamoId) ?: return "Préstamo no encontrado"
        if (!PrestamoAbierto.esAbierto(p)) return "No es un préstamo abierto"
        if (p.estado in setOf("PAGADO", "RENOVADO", "ANULADO")) return "Este préstamo ya está cerrado"
        // Accrue first so the minimum, the pending interest and the total owed include the period
        // that opened today.
        generarIntereses(p) // aplica lo devengado hasta hoy antes de cobrar
        val cuotas = dao.cuotasLista(prestamoId)
        val minimo = PrestamoAbierto.minimo(cuotas)
        val pendiente = PrestamoAbierto.interesPendiente(cuotas)
        val saldo = PrestamoAbierto.saldoCapital(cuotas)
        val monto = CalculadoraPrestamo.redondear(montoBruto)
        if (monto <= 0) return "Escribe el monto"
        // A 0.001 tolerance lets a payment equal to the minimum pass after rounding. The second
        // check allows at most half a cent over the full debt.
        if (monto + 0.001 < minimo) return "El pago mínimo es el interés del período: ${Auditor.dinero(minimo)}"
        if (monto > pendiente + saldo + 0.005) return "En total debe ${Auditor.dinero(pendiente + saldo)}"

        val (pagoIds, abInteres, abCapital) = db.withTransaction {
            val ahora = System.currentTimeMillis()
            val pagoIds = mutableListOf<Long>()
            var resto = monto
            var aInteres = 0.0
            var aCapital = 0.0
            // Primero las cuotas de interés (de la más vieja a la más nueva), al final el saldo.
            val orden = cuotas.filter { it.estado !in ESTADOS_CERRADOS }
                .sortedWith(compareBy<Cuota>({ PrestamoAbierto.esSaldo(it) }, { it.numero }))
            for (c in orden) {
                if (resto <= 0.005) break
                val total = CalculadoraPrestamo.redondear(c.capital + c.interes + c.recargo)
                // The abono never exceeds what this cuota still owes; the remainder moves on to
                // the next cuota in order.
                val abono = CalculadoraPrestamo.redondear(minOf(resto, total - c.montoPagado))
                if (abono <= 0) continue
                val pagado = CalculadoraPrestamo.redondear(c.montoPagado + abono)
                dao.actualizarCuota(c.copy(montoPagado = pagado, estado = if (pagado >= total) "PAGADA" else c.estado))
                val pagoId = db.pagoDao().insertar(Pago(
                    cuotaId = c.id,
                    prestamoId = prestamoId, monto = abono, fecha = ahora,
                    cobradorId = Sesion.actual?.id,
                    numeroRecibo = "R-$ahora-${c.numero}",
                ))
                capitales.alCobrar(prestamoId, c, pagoId, abono, 0.0, ahora)
                pagoIds += pagoId
                if (PrestamoAbierto.esSaldo(c)) aCapital += abono else aInteres += abono
                resto = CalculadoraPrestamo.redondear(resto - abono)
            }
            // For an abierto, nothing is pending only once the saldo cuota itself is PAGADA.
            if (dao.contarPendientes(prestamoId) == 0) dao.actualizarPrestamo(p.copy(estado = "PAGADO"))
            Triple(pagoIds.toList(), CalculadoraPrestamo.redondear(aInteres), CalculadoraPrestamo.redondear(aCapital))
        }
        UltimoPago.anunciar(pagoIds)
        Auditor.registrar(db, "PAGO",
            "Cobró ${Auditor.dinero(monto)} del préstamo abierto #$prestamoId · interés ${Auditor.dinero(abInteres)} · capital ${Auditor.dinero(abCapital)}",
            "prestamo", prestamoId)
        return null
    }

    /** Entrega más dinero en un préstamo abierto: se suma a su capital, si el
     * capital de origen alcanza. Devuelve un error o null. */
    suspend fun prestarMas(prestamoId: Long, montoAdicional: Double): String? {
        val dao = db.prestamoDao()
        val p = dao.prestamoPorId(prestamoId) ?: return "Préstamo no encontrado"
        if (!PrestamoAbierto.esAbierto(p)) return "No es un préstamo abierto"
        if (p.estado in setOf("RENOVADO", "ANULADO")) return "Este préstamo está cerrado"
        val add = CalculadoraPrestamo.redondear(montoAdicional)
        if (add <= 0) return "Escribe el monto"
        val capitalId = p.capitalId
        if (capitalId != null) {
            val saldo = capitales.saldo(capitalId)
            // A null saldo means no limit is checked. A 0.001 tolerance lets an amount equal to
            // the disponible pass.
            if (saldo != null && add > saldo.disponible + 0.001)
                return "No alcanza el disponible de ${saldo.capital.nombre}: ${Auditor.dinero(saldo.disponible)}"
        }
        db.withTransaction {
            // Accrue before raising the capital, so periods that have already run are charged on
            // the old balance, not on the larger one.
            generarIntereses(p) // lo ya devengado se apunta a su interés
            val saldoCuota = dao.cuotasLista(prestamoId).firstOrNull { PrestamoAbierto.esSaldo(it) }
            // A saldo cuota that was already paid goes back to PENDIENTE, because it now owes the
            // added capital.
            if (saldoCuota != null) dao.actualizarCuota(saldoCuota.copy(
                capital = CalculadoraPrestamo.redondear(saldoCuota.capital + add),
                estado = if (saldoCuota.estado == "PAGADA") "PENDIENTE" else saldoCuota.estado,
            ))
            dao.actualizarPrestamo(p.copy(
                monto = CalculadoraPrestamo.redondear(p.monto + add),
                estado = if (p.estado == "PAGADO") "ACTIVO" else p.estado,
            ))
            // Only the added amount is booked against the capital, as a new delivery on this
            // préstamo.
            capitales.alCrearPrestamo(p.copy(monto = add), prestamoId)
        }
        Auditor.registrar(db, "PRESTAMO_MAS",
            "Prestó ${Auditor.dinero(add)} más en el préstamo abierto #$prestamoId",
            "prestamo", prestamoId)
        return null
    }

    /** Registra un préstamo que YA EXISTÍA: se crea su historial y su deuda,
     * marcado como EXISTENTE. Solo administrador; si no, devuelve -1. */
    suspend fun crearExistente(prestamo: Prestamo, saltarDomingos: Boolean = false): Long {
        // Returns -1 without writing anything; the caller has to treat -1 as a refusal.
        if (!Sesion.esAdmin) return -1  // solo un admin registra préstamos pasados
        // Marca el préstamo como EXISTENTE.
        val marcado = prestamo.copy(origen = "EXISTENTE")
        val id = db.withTransaction {
            crearSinAuditar(marcado, saltarDomingos).also { capitales.alRegistrarExistente(marcado, it) }
        }
        // Su deuda total estimada (principal + interés), para que quede registrada.
        val debe = CalculadoraPrestamo.redondear(marcado.monto * (1 + marcado.tasaInteres / 100.0))
        Auditor.registrar(
            db, "PRESTAMO_EXISTENTE",
            "Registró el préstamo #$id que ya existía: debe ${Auditor.dinero(debe)} en ${marcado.numeroCuotas} cuotas (${frecuenciaTexto(marcado.frecuencia)})" +
                (marcado.nota?.let { " · nota: $it" } ?: ""),
            "prestamo", id
        )
        return id
    }

    /** Renueva uno o varios préstamos: marca cada anterior como RENOVADO y sus
     * cuotas no pagadas como RENOVADA, y crea el préstamo nuevo. Todo en una
     * transacción. Devuelve el id del préstamo nuevo. */
    suspend fun renovar(
        nuevo: Prestamo, saltarDomingos: Boolean, anteriores: List<Long>, entregado: Double? = null,
    ): Long {
        val id = db.withTransaction {
            val dao = db.prestamoDao()
            // Se capturan los anteriores y sus cuotas ANTES de cerrarlos.
            val saldos = anteriores.mapNotNull { oldId ->
                dao.prestamoPorId(oldId)?.let { it to dao.cuotasLista(oldId) }
            }
            anteriores.forEach { oldId ->
                dao.prestamoPorId(oldId)?.let { dao.actualizarPrestamo(it.copy(estado = "RENOVADO")) }
                // Cuotas already PAGADA keep their estado; every other one becomes RENOVADA.
                dao.cuotasLista(oldId).filter { it.estado != "PAGADA" }
                    .forEach { c -> dao.actualizarCuota(c.copy(estado = "RENOVADA")) }
            }
            val nuevoId = crearSinAuditar(nuevo, saltarDomingos)
            capitales.alRenovar(nuevo, nuevoId, saldos, entregado)
            nuevoId
        }
        Auditor.registrar(
            db, "RENOVACION",
            "Renovó ${anteriores.joinToString { "#$it" }} en el préstamo #$id de ${Auditor.dinero(nuevo.monto)}",
            "prestamo", id
        )
        return id
    }

    /** Préstamos de cuotas (no abiertos) con saldo pendiente de una persona. */
    suspend fun prestamosActivosDe(personaId: Long): List<PrestamoActivo> {
        val dao = db.prestamoDao()
        return dao.activosDeDeudor(personaId).filterNot { PrestamoAbierto.esAbierto(it) }.map { p ->
            val cuotas = dao.cuotasLista(p.id)
            val total = cuotas.sumOf { it.capital + it.interes + it.recargo }
            val pagado = cuotas.sumOf { it.montoPagado }
            val saldo = CalculadoraPrestamo.redondear(
                cuotas.filter { it.estado !in ESTADOS_CERRADOS }.sumOf { it.capital + it.interes + it.recargo - it.montoPagado }
            )
            // Percentage paid is pagado / total × 100, and 100 when there is nothing to pay.
            // Example: 300 paid out of 1200 gives 25.0. Préstamos with no balance left are
            // filtered out.
            PrestamoActivo(
                p.id, p.monto, saldo,
                if (total > 0) 100.0 * (pagado / total) else 100.0,
                cuotas.count { it.estado == "PAGADA" },
                cuotas.size,
            )
        }.filter { it.saldo > 0 }
    }

    /** Calcula la mora y marca atrasadas las cuotas vencidas sin pagar. */
    suspend fun actualizarAtrasos(hoy: LocalDate = LocalDate.now()) {
        // Accrual runs first, so the cuotas it inserts already exist when the unpaid ones are
        // read.
        actualizarAbiertos(hoy)   // primero devenga los abiertos
        val dao = db.prestamoDao()
        dao.cuotasSinPagar().forEach { cuota ->
            val prestamo = dao.prestamoPorId(cuota.prestamoId) ?: return@forEach
            val fecha = CalculadoraPrestamo.aLocalDate(cuota.fechaVencimiento)
            // A cuota due today is not late yet; it turns ATRASADA only from the next day.
            val vencida = fecha.isBefore(hoy)
            val recargo = CalculadoraPrestamo.calcularRecargo(prestamo, cuota, hoy)
            val nuevoEstado = if (vencida) "ATRASADA" else "PENDIENTE"
            // The cuota is written only when the recargo or the estado changes.
            if (recargo != cuota.recargo || nuevoEstado != cuota.estado) {
                dao.actualizarCuota(cuota.copy(recargo = recargo, estado = nuevoEstado))
            }
        }
    }

    /** Registra un pago (parcial, total o adelantado) con su recibo. */
    suspend fun registrarPago(cuotaId: Long, monto: Double, cobradorId: Long? = null) {
        val info = db.withTransaction {
        val dao = db.prestamoDao()
        // Returning null ends the transaction with nothing written, and after it also skips the
        // receipt and the audit.
        val cuota = dao.cuotaPorId(cuotaId) ?: return@withTransaction null
        // Las cuotas anuladas o renovadas no aceptan cobros.
        if (cuota.estado == "ANULADA" || cuota.estado == "RENOVADA") return@withTransaction null
        val totalCuota = CalculadoraPrestamo.redondear(cuota.capital + cuota.interes + cuota.recargo)
        val restante = CalculadoraPrestamo.redondear(totalCuota - cuota.montoPagado)
        // Any excess over what the cuota still owes is dropped, not carried forward. Example:
        // restante 80 and monto 100 record an abono of 80.
        val abono = CalculadoraPrestamo.redondear(monto.coerceAtMost(restante))
        if (abono <= 0) return@withTransaction null

        val nuevoPagado = CalculadoraPrestamo.redondear(cuota.montoPagado + abono)
        dao.actualizarCuota(
            cuota.copy(
                montoPagado = nuevoPagado,
                estado = if (nuevoPagado >= totalCuota) "PAGADA" else cuota.estado,
            )
        )
        // Número de recibo basado en el timestamp.
        val ahora = System.currentTimeMillis()
        val pagoId = db.pagoDao().insertar(
            Pago(
                cuotaId = cuotaId,
                prestamoId = cuota.prestamoId,
                monto = abono,
                fecha = ahora,
                cobradorId = cobradorId ?: Sesion.actual?.id,
                numeroRecibo = "R-$ahora",
            )
        )
        capitales.alCobrar(cuota.prestamoId, cuota, pagoId, abono, 0.0, ahora)
        // Si ya no quedan cuotas por pagar, el préstamo se cierra.
        if (dao.contarPendientes(cuota.prestamoId) == 0) {
            dao.prestamoPorId(cuota.prestamoId)?.let {
                dao.actualizarPrestamo(it.copy(estado = "PAGADO"))
            }
        }
        Triple(pagoId, abono, cuota)
        }
        if (info == null) return   // no hubo cobro: sin recibo ni auditoría
        UltimoPago.anunciar(listOf(info.first))
        Auditor.registrar(db, "PAGO", "Cobró ${Auditor.dinero(info.second)} · cuota ${info.third.numero} del préstamo #${info.third.prestamoId}", "prestamo", info.third.prestamoId)
    }

    /**
     * Cierra el préstamo cobrando todas las cuotas pendientes de una vez, con
     * el descuento que corresponde a cada cuota según [descuentoPct].
     */
    suspend fun saldarPrestamo(prestamoId: Long, descuentoPct: Double) {
        val info = db.withTransaction {
            val dao = db.prestamoDao()
            val pendientes = dao.cuotasLista(prestamoId).filter { it.estado !in ESTADOS_CERRADOS }
            if (pendientes.isEmpty()) return@withTransaction null
            val ahora = System.currentTimeMillis()
            // Un pago por cuota, cada uno con su descuento.
            val pagoIds = mutableListOf<Long>()
            var cobradoTotal = 0.0
            var descuentoTotal = 0.0
            for (cuota in pendientes) {
                val resta = CalculadoraPrestamo.redondear(cuota.capital + cuota.interes + cuota.recargo - cuota.montoPagado)
                val desc = descuentoCuota(cuota, descuentoPct)
                // The discount covers the rest of the cuota. Example: resta 500 with a discount of
                // 50 records a cobro of 450, and the cuota is still marked PAGADA.
                val cobro = CalculadoraPrestamo.redondear(resta - desc)
                cobradoTotal += cobro
                descuentoTotal += desc
                dao.actualizarCuota(cuota.copy(montoPagado = CalculadoraPrestamo.redondear(cuota.montoPagado + cobro), estado = "PAGADA"))
                val id = db.pagoDao().insertar(
                    Pago(cuotaId = cuota.id, prestamoId = prestamoId, monto = cobro, descuento = desc,
                        fecha = ahora, cobradorId = Sesion.actual?.id, numeroRecibo = "R-$ahora-${cuota.numero}")
                )
                pagoIds += id
                capitales.alCobrar(prestamoId, cuota, id, cobro, desc, ahora)
            }
            dao.prestamoPorId(prestamoId)?.let { dao.actualizarPrestamo(it.copy(estado = "PAGADO")) }
            Triple(pagoIds, CalculadoraPrestamo.redondear(cobradoTotal), CalculadoraPrestamo.redondear(descuentoTotal))
        } ?: return
        UltimoPago.anunciar(info.first)
        val desc = if (info.third > 0) " con descuento de ${Auditor.dinero(info.third)}" else ""
        Auditor.registrar(db, "SALDO", "Saldó el préstamo #$prestamoId: cobró ${Auditor.dinero(info.second)}$desc", "prestamo", prestamoId)
    }

    /**
     * Anula un préstamo. Sin pagos se elimina entero y el dinero vuelve al
     * capital; con pagos queda ANULADO con su historial. [devuelto] indica si
     * el cliente devolvió lo pendiente o si la deuda se da por incobrable.
     * Solo administrador. Devuelve un error o null.
     */
    suspend fun anularPrestamo(prestamoId: Long, devuelto: Boolean, motivo: String): String? {
        if (!Sesion.esAdmin) return "Solo un administrador puede anular préstamos"
        val dao = db.prestamoDao()
        val p = dao.prestamoPorId(prestamoId) ?: return "Préstamo no encontrado"
        if (p.estado == "RENOVADO") return "Este préstamo ya se renovó: anula el préstamo nuevo si hace falta."
        if (p.estado == "ANULADO") return "Este préstamo ya está anulado"
        val pagos = db.pagoDao().pagosDePrestamoLista(prestamoId)
        // Whether the préstamo is deleted or annulled is decided from the pagos read before the
        // transaction.
        val sinPagos = pagos.isEmpty()
        db.withTransaction {
            // Sin pagos se borra entero; con pagos queda ANULADO, con su cronograma y pagos
            // intactos. p was read before any delete, so it still carries the original data.
            anularPrestamoCuotas(p, devuelto, sinPagos, motivo, dao, prestamoId)
        }
        Auditor.registrar(
            db, if (sinPagos) "PRESTAMO_ELIMINADO" else "PRESTAMO_ANULADO",
            "Préstamo #$prestamoId de ${Auditor.dinero(p.monto)} " +
                (if (sinPagos) "eliminado (sin pagos; el dinero volvió al capital)"
                 else if (devuelto) "anulado: el cliente devolvió lo pendiente"
                 else "anulado como incobrable") +
                " · motivo: $motivo", "prestamo", prestamoId
        )
        return null
    }

    /** Revierte un cobro mal tomado. El recibo no se borra: se registra un
     * contraasiento con monto negativo y recibo ANULA-… , y la cuota vuelve a
     * deber lo revertido. Un pago se revierte una sola vez. Solo administrador.
     * Devuelve un error o null. */
    suspend fun revertirPago(pagoId: Long, motivo: String): String? {
        if (!Sesion.esAdmin) return "Solo un administrador puede revertir pagos"
        val pago = db.pagoDao().porId(pagoId) ?: return "Pago no encontrado"
        // Reversals are stored with negative amounts, so a reversal can never be reversed again.
        if (pago.monto <= 0) return "Ese movimiento ya es una reversión"
        // At most one reversal per pago: its existence is detected by the "ANULA-" receipt.
        if (db.pagoDao().porRecibo("ANULA-${pago.numeroRecibo}") != null)
            return "Ese pago ya fue revertido"
        val cuota = db.prestamoDao().cuotaPorId(pago.cuotaId) ?: return "Cuota no encontrada"
        val prestamo = db.prestamoDao().prestamoPorId(pago.prestamoId) ?: return "Préstamo no encontrado"
        // Un préstamo ya renovado o anulado no admite reversiones.
        if (prestamo.estado == "RENOVADO" || prestamo.estado == "ANULADO")
            return "El préstamo ya está cerrado (${prestamo.estado.lowercase()})"
        db.withTransaction {
        val ahora = System.currentTimeMillis()
        val reversoId = db.pagoDao().insertar(
            Pago(
                cuotaId = pago.cuotaId,
                prestamoId = pago.prestamoId,
                monto = -pago.monto,
                fecha = ahora,
                cobradorId = Sesion.actual?.id,
                numeroRecibo = "ANULA-${pago.numeroRecibo}",
            )
        )
        // Contraasiento en el capital: el mismo cobro, al revés.
        capitales.alCobrar(pago.prestamoId, cuota, reversoId, -pago.monto, -pago.descuento, ahora)
        // The cuota owes the reversed amount again. A PAGADA cuota reopens as PENDIENTE.
        db.prestamoDao().actualizarCuota(cuota.copy(
            montoPagado = CalculadoraPrestamo.redondear(cuota.montoPagado - pago.monto),
            estado = if (cuota.estado == "PAGADA") "PENDIENTE" else cuota.estado,
        ))
        // A PAGADO loan owes again, so it goes back to ACTIVO.
        if (prestamo.estado == "PAGADO") db.prestamoDao().actualizarPrestamo(prestamo.copy(estado = "ACTIVO"))
        }
        Auditor.registrar(
            db, "PAGO_REVERTIDO",
            "Revirtió el pago ${pago.numeroRecibo} de ${Auditor.dinero(pago.monto)} · cuota ${cuota.numero} del préstamo #${pago.prestamoId} · motivo: $motivo",
            "prestamo", pago.prestamoId
        )
        return null
    }

    /** Borra a un cliente SIN historial (sin préstamos ni como garante). Si ya
     * tiene, devuelve un error que pide archivarlo. Solo administrador. */
    suspend fun eliminarCliente(personaId: Long, motivo: String): String? {
        if (!Sesion.esAdmin) return "Solo un administrador puede eliminar clientes"
        val p = db.personaDao().porId(personaId) ?: return "Cliente no encontrado"
        // Any use as a debtor or as a guarantor blocks deletion.
        if (db.personaDao().usosComoPersona(personaId) > 0)
            return "Este cliente tiene préstamos (o es garante). No se puede borrar: archívalo desde Editar."
        db.personaDao().eliminar(personaId)
        Auditor.registrar(
            db, "CLIENTE_ELIMINADO",
            "Eliminó a ${p.nombres} ${p.apellidos} (${p.cedula}) · motivo: $motivo", "persona", personaId
        )
        return null
    }

    /** Lo mínimo para imprimir un recibo de uno o VARIOS cobros juntos. */
    suspend fun datosRecibo(pagoIds: List<Long>): DatosRecibo? {
        // Ids that are not found are dropped. The first remaining pago decides the préstamo,
        // receipt number, date and cobrador.
        val pagos = pagoIds.mapNotNull { db.pagoDao().porId(it) }
        val primer = pagos.firstOrNull() ?: return null
        val prestamo = db.prestamoDao().prestamoPorId(primer.prestamoId) ?: return null
        val persona = db.personaDao().porId(prestamo.deudorId)
        val cuotasRec = pagos.mapNotNull { db.prestamoDao().cuotaPorId(it.cuotaId) }
        // El saldo es de TODO el préstamo, no solo de las cuotas cobradas.
        val todas = db.prestamoDao().cuotasLista(prestamo.id)
        val saldoTotal =
            todas.filter { it.estado !in ESTADOS_CERRADOS }.sumOf { it.capital + it.interes + it.recargo - it.montoPagado }
        // The date text uses the device's default time zone.
        val z = ZoneId.systemDefault()
        val fechaTxt = Instant.ofEpochMilli(primer.fecha).atZone(z).format(FORMATO_FECHA)
        val abierto = PrestamoAbierto.esAbierto(prestamo)
        val todasTras = if (abierto) db.prestamoDao().cuotasLista(prestamo.id) else emptyList()
        val concepto: String
        var desglose: List<Pair<String, Double>> = emptyList()
        if (abierto) {
            // Lo cobrado a la cuota de saldo es abono a capital; el resto, interés.
        val aCapital = pagos.filter { pago -> cuotasRec.any { it.id == pago.cuotaId
            && PrestamoAbierto.esSaldo(it) } }.sumOf { it.monto }
        val aInteres = (pagos.sumOf { it.monto }) - aCapital
        desglose = buildList {
            if (aInteres > 0.005) add("Interés" to CalculadoraPrestamo.redondear(aInteres))
            if (aCapital > 0.005) add("Abono a capital" to CalculadoraPrestamo.redondear(aCapital))
        }
        concepto = "Préstamo abierto (a réditos)"
        } else if (cuotasRec.size == 1) {
            concepto = "Cuota ${cuotasRec[0].numero} de ${prestamo.numeroCuotas}"
        } else {
            concepto = "Pago total del préstamo · ${cuotasRec.size} cuotas"
        }
        return DatosRecibo(
            numero = primer.numeroRecibo,
            fecha = fechaTxt,
            cliente = persona?.let { "${it.nombres} ${it.apellidos}" } ?: "Cliente",
            cedula = persona?.cedula?.takeIf { !SinCedula.es(it) } ?: "",
            detalleCuota = concepto,
            montoPagado = CalculadoraPrestamo.redondear(pagos.sumOf { it.monto }),
            descuento = CalculadoraPrestamo.redondear(pagos.sumOf { it.descuento }),
            recargo = CalculadoraPrestamo.redondear(cuotasRec.sumOf { it.recargo }),
            saldoRestante = CalculadoraPrestamo.redondear(
                if (abierto) PrestamoAbierto.saldoCapital(todasTras) + PrestamoAbierto.interesPendiente(todasTras)
                else saldoTotal),
            cobrador = primer.cobradorId?.let { db.usuarioDao().porId(it)?.nombre },
            fechaMillis = primer.fecha,
            desglose = desglose,
            telefono = persona?.telefono.orEmpty(),
        )
    }

}
