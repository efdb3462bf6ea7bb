@file:JvmName("CapitalKt")

package com.dalsavel.prestamo.data

import com.dalsavel.prestamo.domain.CalculadoraPrestamo
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** Efecto de un movimiento sobre disponible y ganancia según el modo
    del pool. */
fun efectoMovimiento(tipo: String, monto: Double, modo: String): Efecto {
    // Only the exact string "SIMPLE" counts as simple; any other value is treated as compounded.
    val simple = modo == "SIMPLE"
    // Types not listed, such as TRASLADO_ENTRADA, PERDIDA or CARTERA, move neither disponible nor
    // ganancia. Example: GASTO 100 lowers ganancia by 100 in SIMPLE and disponible by 100
    // otherwise.
    return when (tipo) {
        // PASAR_GANANCIA mueve lo acumulado a disponible.
        "PASAR_GANANCIA" -> Efecto(monto, -monto)
        // Capital recuperado vuelve a disponible; REVERSO_CAPITAL lo saca.
        "COBRO_CAPITAL" -> Efecto(monto, 0.0)
        "REVERSO_CAPITAL" -> Efecto(-monto, 0.0)
        // ANULACION: el dinero vuelve al disponible.
        "ANULACION" -> Efecto(monto, 0.0)
        "AJUSTE" -> Efecto(monto, 0.0)
        // APORTE entra al disponible.
        "APORTE" -> Efecto(monto, 0.0)
        "RETIRO" -> Efecto(-monto, 0.0)
        "GASTO" -> if (simple) Efecto(0.0, -monto) else Efecto(-monto, 0.0)
        "COBRO_GANANCIA" -> if (simple) Efecto(0.0, monto) else Efecto(monto, 0.0)
        "REVERSO_GANANCIA" -> if (simple) Efecto(0.0, -monto) else Efecto(-monto, 0.0)
        "RETIRO_GANANCIA" -> Efecto(0.0, -monto)
        // El préstamo sale del disponible en ambos modos.
        "PRESTAMO" -> Efecto(-monto, 0.0)
        else -> Efecto(0.0, 0.0)
    }
}

/** Modo con el que el pool empezó su vida: el primer CAMBIO_MODO
    lleva en la nota el modo nuevo, así que el pool nació en el otro.
    Si no hay CAMBIO_MODO, queda el modo guardado. */
fun modoInicial(c: Capital, movs: List<MovBasico>): String {
    val primero = movs.firstOrNull { it.tipo == "CAMBIO_MODO" }
    return when {
        primero == null -> c.modo
        // Any nota other than "SIMPLE", null included, means the pool started SIMPLE.
        primero.nota == "SIMPLE" -> "COMPUESTO"
        else -> "SIMPLE"
    }
}

/** El modo de partida se deriva del primer CAMBIO_MODO y cada
    CAMBIO_MODO lo cambia, así que el efecto de cada movimiento usa el
    modo que regía cuando ocurrió. */
fun calcularSaldo(c: Capital, movsDelCapital: List<MovBasico>): SaldoCapital {
    // Movements must arrive in time order (fecha, id), because the modo in force depends on the
    // CAMBIO_MODO rows already seen.
    var modo = modoInicial(c, movsDelCapital)
    var acum = SaldoCapital(capital = c)
    var dispSum = 0.0
    var gananSum = 0.0
    for (m in movsDelCapital) {
        if (m.tipo == "CAMBIO_MODO") {
            // Solo cambia el modo vigente; no acumula nada.
            modo = m.nota ?: continue
            continue
        }
        val e = efectoMovimiento(m.tipo, m.monto, modo)
        dispSum += e.disponible
        gananSum += e.ganancia
        // The columns are tallied apart from the balances. TRASLADO and PERDIDA fill columns with
        // no balance effect, while PASAR_GANANCIA shifts balance but fills no column.
        acum = when (m.tipo) {
            "APORTE" -> acum.copy(aportado = acum.aportado + m.monto)
            "TRASLADO_ENTRADA" -> acum.copy(trasladoEntrada = acum.trasladoEntrada + m.monto)
            "COBRO_CAPITAL" -> acum.copy(capitalCobrado = acum.capitalCobrado + m.monto)
            "REVERSO_CAPITAL" -> acum.copy(capitalCobrado = acum.capitalCobrado - m.monto)
            "REVERSO_GANANCIA" -> acum.copy(gananciaCobrada = acum.gananciaCobrada - m.monto)
            "TRASLADO_SALIDA" -> acum.copy(trasladoSalida = acum.trasladoSalida + m.monto)
            "GASTO" -> acum.copy(gastos = acum.gastos + m.monto)
            "PRESTAMO" -> acum.copy(prestado = acum.prestado + m.monto)
            "PERDIDA" -> acum.copy(perdidas = acum.perdidas + m.monto)
            "COBRO_GANANCIA" -> acum.copy(gananciaCobrada = acum.gananciaCobrada + m.monto)
            "RETIRO_GANANCIA" -> acum.copy(gananciaRetirada = acum.gananciaRetirada + m.monto)
            "ANULACION" -> acum.copy(anulado = acum.anulado + m.monto)
            "AJUSTE" -> acum.copy(ajustes = acum.ajustes + m.monto)
            "RETIRO" -> acum.copy(retirado = acum.retirado + m.monto)
            "PASAR_GANANCIA" -> acum // suma a disponible, fuera de la columna
            "CARTERA" -> acum.copy(cartera = acum.cartera + m.monto)
            else -> acum
        }
    }
    // Los acumulados salen redondeados: suman números sueltos y por ahí
    // se cuela .000000000001 que descuadra. El redondeo de
    // CalculadoraPrestamo es la vara.
    acum = acum.copy(
        aportado = CalculadoraPrestamo.redondear(acum.aportado),
        retirado = CalculadoraPrestamo.redondear(acum.retirado),
        prestado = CalculadoraPrestamo.redondear(acum.prestado),
        capitalCobrado = CalculadoraPrestamo.redondear(acum.capitalCobrado),
        gananciaCobrada = CalculadoraPrestamo.redondear(acum.gananciaCobrada),
        gastos = CalculadoraPrestamo.redondear(acum.gastos),
        gananciaRetirada = CalculadoraPrestamo.redondear(acum.gananciaRetirada),
        ajustes = CalculadoraPrestamo.redondear(acum.ajustes),
        cartera = CalculadoraPrestamo.redondear(acum.cartera),
        anulado = CalculadoraPrestamo.redondear(acum.anulado),
        perdidas = CalculadoraPrestamo.redondear(acum.perdidas),
        trasladoEntrada = CalculadoraPrestamo.redondear(acum.trasladoEntrada),
        trasladoSalida = CalculadoraPrestamo.redondear(acum.trasladoSalida),
        disponible = CalculadoraPrestamo.redondear(dispSum),
        gananciaPorRetirar = CalculadoraPrestamo.redondear(gananSum),
        movimientos = movsDelCapital.size,
    )
    // movimientos counts every row passed in, CAMBIO_MODO rows included.
    return acum
}

/**
 * The trailing '|' is part of the marker, so notas that are just "ELIMINADO" do not count as
 * eliminated.
 */
const val MARCA_ELIMINADO = "ELIMINADO|"

/** Capital marcado como eliminado en sus notas. La marca guarda
    cuándo y por quién. */
val Capital.eliminado: Boolean get() = notas?.startsWith(MARCA_ELIMINADO) == true

/** Reseña legible de la marca, o null si el capital sigue vivo. */
val Capital.resenaEliminado: String?
    get() {
        val n = notas?.takeIf { it.startsWith(MARCA_ELIMINADO) } ?: return null
        val p = n.split("|")
        // An absent or non-numeric date shows as empty text; the date is rendered in the device's
        // time zone.
        val fecha = p.getOrNull(1)?.toLongOrNull()?.let {
            Instant.ofEpochMilli(it)
                .atZone(ZoneId.systemDefault())
                .toLocalDate()
                .format(DateTimeFormatter.ofPattern("d/MM/yyyy"))
        } ?: ""
        val por = p.getOrNull(2) ?: "?"
        // The motivo may itself contain '|', so everything from the fourth field on is rejoined:
        // "ELIMINADO|1|x|a|b" gives motivo "a|b".
        val motivo = p.drop(3).joinToString("|")
        return "Eliminado el $fecha por $por · $motivo"
    }
