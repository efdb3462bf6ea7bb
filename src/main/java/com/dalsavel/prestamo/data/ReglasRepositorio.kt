/*
 * Converts stored key/value configuration rows into a Reglas object and back. flujo maps each list
 * the DAO emits into a fresh Reglas. guardar writes every field back as text under the same keys,
 * so those keys must stay identical in both methods.
 */
package com.dalsavel.prestamo.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class ReglasRepositorio(private val dao: ConfiguracionDao) {
    fun flujo(): Flow<Reglas> = dao.todas().map { lista ->
        val m = lista.associate { it.clave to it.valor }
        val d = Reglas()
        Reglas(
            minPagadoParaRenovar = m["minPagadoParaRenovar"]?.toDoubleOrNull() ?: d.minPagadoParaRenovar,
            penaRenovacion = m["penaRenovacion"]?.toDoubleOrNull() ?: d.penaRenovacion,
            puntajeBuenPagador = m["puntajeBuenPagador"]?.toIntOrNull() ?: d.puntajeBuenPagador,
            interesBuenPagador = m["interesBuenPagador"]?.toDoubleOrNull() ?: d.interesBuenPagador,
            interesRegular = m["interesRegular"]?.toDoubleOrNull() ?: d.interesRegular,
            interesConAtrasos = m["interesConAtrasos"]?.toDoubleOrNull() ?: d.interesConAtrasos,
            descuentoPagoTotal = m["descuentoPagoTotal"]?.toDoubleOrNull() ?: d.descuentoPagoTotal,
            toleranciaCierre = m["toleranciaCierre"]?.toDoubleOrNull() ?: d.toleranciaCierre
        )
    }

    suspend fun guardar(r: Reglas) {
        // Non-admin sessions return silently, writing nothing and signalling no error.
        if (!Sesion.esAdmin) return
        dao.guardarTodas(
            listOf(
                Configuracion("minPagadoParaRenovar", r.minPagadoParaRenovar.toString()),
                Configuracion("penaRenovacion", r.penaRenovacion.toString()),
                Configuracion("puntajeBuenPagador", r.puntajeBuenPagador.toString()),
                Configuracion("interesBuenPagador", r.interesBuenPagador.toString()),
                Configuracion("interesRegular", r.interesRegular.toString()),
                Configuracion("interesConAtrasos", r.interesConAtrasos.toString()),
                Configuracion("descuentoPagoTotal", r.descuentoPagoTotal.toString()),
                Configuracion("toleranciaCierre", r.toleranciaCierre.toString())
            )
        )
    }
}
