/*
 * Builds a capital report for one period and an optional single capital, all inside generar on
 * Dispatchers.IO. It first computes each selected capital's balance by replaying its movements. It
 * then walks the whole movement history to track each capital's current mode and running available
 * balance. SQL aggregates follow for collector batches and closing discrepancies, and the visible
 * movements are finally bucketed into monthly totals. consulta is the shared helper that turns
 * cursor rows into objects. Mode seeding must happen before the history walk, which updates the
 * same map.
 */
package com.dalsavel.prestamo.data

import android.database.Cursor
import androidx.sqlite.db.SimpleSQLiteQuery
import com.dalsavel.prestamo.domain.CalculadoraPrestamo
import com.dalsavel.prestamo.domain.CalculadoraPrestamo.aLocalDate
import com.dalsavel.prestamo.domain.CalculadoraPrestamo.redondear
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reporte de capital: saldos por replay de movimientos, historial del periodo,
 * tandas de cobradores, descuadres de cierre y tendencia mensual.
 */
class ReporteCapitalRepositorio(private val db: BaseDatos) {

    /**
     * Runs a raw query with positional args and maps every row through fila; use closes the cursor
     * even if fila throws.
     */
    private fun <T> consulta(sql: String, args: Array<out Any?> = emptyArray(), fila: (Cursor) -> T): List<T> {
        val lista = mutableListOf<T>()
        db.query(SimpleSQLiteQuery(sql, args), null).use { c ->
            while (c.moveToNext()) lista += fila(c)
        }
        return lista
    }

    suspend fun generar(
        p: PeriodoCapital,
        capitalId: Long?,
        incluirEliminados: Boolean = false,
        // Fecha base del reporte; por defecto, hoy.
        hoy: LocalDate = LocalDate.now(),
    ): ReporteCapital = withContext(Dispatchers.IO) {
        val desde = when (p) {
            PeriodoCapital.MES -> hoy.withDayOfMonth(1)
            PeriodoCapital.TRES -> hoy.withDayOfMonth(1).minusMonths(2)
            PeriodoCapital.SEIS -> hoy.withDayOfMonth(1).minusMonths(5)
            PeriodoCapital.DOCE -> hoy.withDayOfMonth(1).minusMonths(11)
            PeriodoCapital.TODO -> null
        }
        val desdeMs = desde?.let(CalculadoraPrestamo::aMillis) ?: 0L
        // Rango semiabierto [desdeMs, manianaMs): incluye todo el día de hoy.
        val manianaMs = CalculadoraPrestamo.aMillis(hoy.plusDays(1))

        val listaCapitales = db.capitalDao().lista()
        val capitales = listaCapitales.associateBy { it.id }
        val todos = db.capitalDao().todosBasicos()

        // Saldos por replay completo de los movimientos de cada capital seleccionado.
        val seleccionados = listaCapitales
            .filter { if (capitalId != null) it.id == capitalId else incluirEliminados || !it.eliminado }
        // Selection rule: a specific capitalId matches regardless of its eliminado flag; otherwise
        // deleted capitals appear only when incluirEliminados is true.
        val saldos = seleccionados.map { c -> calcularSaldo(c, todos.filter { it.capitalId == c.id }) }

        // Modo inicial de cada capital, antes de cualquier CAMBIO_MODO.
        val modos = mutableMapOf<Long, String>()
        // Modes are seeded for every capital, not only the selected ones, because the history walk
        // below replays all capitals. The !! holds because id comes from the map's own keys.
        capitales.forEach { (id, _) ->
            modos[id] = modoInicial(capitales[id]!!, todos.filter { it.capitalId == id })
        }
        // Historial completo de movimientos.
        val todasFilas = consulta(
            """SELECT m.id, m.capitalId, m.fecha, m.tipo, m.monto, m.nota, u.nombre,
                      pe.nombres || ' ' || pe.apellidos, m.prestamoId
               FROM movimientos_capital m
               LEFT JOIN usuarios u ON u.id = m.usuarioId
               LEFT JOIN prestamos pr ON pr.id = m.prestamoId
               LEFT JOIN personas pe ON pe.id = pr.deudorId
               ORDER BY m.fecha, m.id"""
        ) { c -> arrayOf<Any?>(c.getLong(0), c.getLong(1), c.getLong(2), c.getString(3),
            c.getDouble(4), c.getString(5), c.getString(6), c.getString(7),
            if (c.isNull(8)) null else c.getLong(8)) }
        // Se recorre todo el historial (también fuera del rango y del filtro) para conocer el
        // modo vigente y el saldo disponible tras cada movimiento; solo se listan los
        // movimientos del rango que pertenecen a los capitales seleccionados.
        val progreso = mutableMapOf<Long, Double>()
        val visibles = mutableListOf<MovFila>()
        val porTipo = HashMap<String, Double>()
        // Rows arrive ordered by fecha then id, so the running balance per capital follows that
        // order.
        todasFilas.forEach { r ->
            val cid = r[1] as Long; val tipo = r[3] as String; val monto = r[4] as Double
            // On CAMBIO_MODO rows the nota column carries the new mode; a null nota keeps the
            // previous mode, falling back to COMPUESTO.
            val modo = r[5] as String?
            if (tipo == "CAMBIO_MODO") modos[cid] = modo ?: modos[cid] ?: "COMPUESTO"
            val efectos = if (tipo == "CAMBIO_MODO") Efecto(0.0, 0.0) else efectoMovimiento(tipo, monto, modos[cid] ?: "COMPUESTO")
            // The running balance is rounded at every step, so rounding does not drift across long
            // histories.
            val disponible = redondear((progreso[cid] ?: 0.0) + efectos.disponible)
            progreso[cid] = disponible
            val fecha = r[2] as Long
            // Only rows in the range from the period start up to tomorrow, belonging to a selected
            // capital, are listed and totalled. Earlier rows still move the running balance.
            if (fecha in desdeMs until manianaMs && cid in seleccionados.map { it.id }) {
                val id = r[0] as Long
                visibles += MovFila(id, fecha, cid, capitales[cid]?.nombre ?: "?", tipo,
                    monto, modo, r[6] as String?, r[7] as String?, r[8] as Long?,
                    efectos.disponible, efectos.ganancia, disponible)
                // porTipo sums raw monto per type, including CAMBIO_MODO rows, and is rounded only
                // at the end.
                porTipo[tipo] = (porTipo[tipo] ?: 0.0) + monto
            }
        }

        // Tandas de cobradores: solo cobros de capital/ganancia del periodo.
        val idsSel = seleccionados.map { it.id }
        // An empty selection is replaced by -1 so the IN list is never empty; ids are numbers
        // concatenated into the SQL, not bound args.
        val idsList = if (idsSel.isEmpty()) setOf(-1L) else idsSel.toSet()
        val inClause = " AND m.capitalId IN (" + idsList.joinToString(",") + ")"
        // The inner join keeps only movements tied to a payment. COUNT(DISTINCT pagoId) counts
        // payments, not movements, and a null collector groups under 'Sin cobrador'.
        val tandas = consulta(
            """SELECT COALESCE(u.nombre, 'Sin cobrador'),
                      SUM(CASE WHEN m.tipo = 'COBRO_CAPITAL' THEN m.monto ELSE 0 END),
                      SUM(CASE WHEN m.tipo = 'COBRO_GANANCIA' THEN m.monto ELSE 0 END),
                      COUNT(DISTINCT m.pagoId)
               FROM movimientos_capital m
               INNER JOIN pagos pg ON pg.id = m.pagoId
               LEFT JOIN usuarios u ON u.id = pg.cobradorId
               WHERE m.fecha >= ? AND m.fecha < ?$inClause
               GROUP BY pg.cobradorId""",
            arrayOf(desdeMs, manianaMs)
        ) { c ->
            val cap = redondear(c.getDouble(1)); val gan = redondear(c.getDouble(2))
            // Total cobrado is the rounded sum of the two rounded parts, e.g. 100.004 and 50.004
            // give 100.0 + 50.0 = 150.0.
            CobradorCapital(c.getString(0), redondear(cap + gan), cap, gan, c.getInt(3))
        }.sortedByDescending { it.cobrado }

        // Alertas de cierre: solo descuadres de >= 0,01 y filtrados por 'fin' en el mismo
        // rango semiabierto [desdeMs, manianaMs) que el resto del reporte.
        val descuadres = consulta(
            """SELECT c.fin, COALESCE(u.nombre, 'Sin nombre'), c.esperado, c.contado, c.diferencia, c.estado, a.nombre
               FROM cierres c
               LEFT JOIN usuarios u ON u.id = c.cobradorId
               LEFT JOIN usuarios a ON a.id = c.aprobadoPor
               WHERE c.fin >= ? AND c.fin < ? AND ABS(c.diferencia) >= 0.01
               ORDER BY c.fin DESC""",
            arrayOf(desdeMs, manianaMs)
        ) { c -> Descuadre(c.getLong(0), c.getString(1), c.getDouble(2), c.getDouble(3),
            c.getDouble(4), c.getString(5), c.getString(6)) }
        // Grouping is by collector name, so collectors sharing a name are merged. A negative
        // diferencia is a shortfall: diferencias -5, -2.5 and +1 give n 3, faltante 7.5 and
        // sobrante 1.
        val descuadresPorCobrador = descuadres.groupBy { it.cobrador }.map { (cobrador, lista) ->
            val n = lista.size
            val faltante = redondear(lista.filter { it.diferencia < 0 }.sumOf { -it.diferencia })
            val sobrante = redondear(lista.filter { it.diferencia > 0 }.sumOf { it.diferencia })
            DescuadreCobrador(cobrador, n, faltante, sobrante)
        }.sortedByDescending { it.faltante }

        // Tendencia: desde el 1.° del mes de inicio (o del primer movimiento) hasta el mes actual,
        // como máximo los últimos 24 meses.
        val tendenciaDesde = desde ?: visibles.minOfOrNull { it.fecha }?.let(::aLocalDate) ?: hoy
        // Months run from the first of the start month while not after hoy; takeLast keeps the
        // most recent 24.
        val meses = generateSequence(tendenciaDesde.withDayOfMonth(1)) { it.plusMonths(1) }
            .takeWhile { !it.isAfter(hoy) }.toList().takeLast(24)
        val tendencia = meses.map { mes ->
            val delMes = visibles.filter { aLocalDate(it.fecha).withDayOfMonth(1) == mes }
            MesCapital(
                mes.format(fMes).replace(".", ""),
                redondear(delMes.filter { it.tipo == "PRESTAMO" }.sumOf { it.monto }),
                redondear(delMes.filter { it.tipo == "COBRO_CAPITAL" }.sumOf { it.monto }),
                redondear(delMes.filter { it.tipo == "COBRO_GANANCIA" }.sumOf { it.monto }),
            )
        }

        // movimientos is the ascending walk reversed, so the newest movement comes first.
        ReporteCapital(
            periodo = p,
            desde = desde,
            hasta = hoy,
            capitalId = capitalId,
            saldos = saldos,
            enPeriodo = porTipo.mapValues { redondear(it.value) },
            movimientos = visibles.asReversed(),
            cobradores = tandas,
            descuadres = descuadres,
            descuadresPorCobrador = descuadresPorCobrador,
            meses = tendencia,
        )
    }

    /**
     * Pattern gives a short month plus two-digit year in the es-DO locale, used for the trend
     * labels.
     */
    private val fMes = DateTimeFormatter.ofPattern("MMM yy", Locale("es", "DO"))
}
