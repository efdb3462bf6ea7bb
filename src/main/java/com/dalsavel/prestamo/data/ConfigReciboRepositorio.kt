/*
 * Keeps the receipt settings as one JSON string in a single key-value row. flujo watches the whole
 * table, picks that row and parses it into a ConfigRecibo. guardar serializes a ConfigRecibo with
 * hacia and upserts it under the same key. hacia and desdeJson must use the same keys with
 * matching types, or a saved field comes back as its default.
 */
package com.dalsavel.prestamo.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import org.json.JSONObject

class ConfigReciboRepositorio(private val dao: ConfiguracionDao) {

    fun flujo(): Flow<ConfigRecibo> = dao.todas().map { lista ->
        val texto = lista.firstOrNull { it.clave == CLAVE }?.valor
        // A missing row and malformed JSON both fall back to ConfigRecibo(), so a corrupt stored
        // value shows defaults instead of failing the flow.
        texto?.let { runCatching { desdeJson(it) }.getOrNull() } ?: ConfigRecibo()
    }

    suspend fun guardar(c: ConfigRecibo) {
        // A non-admin call returns without writing and without any error, so the caller cannot
        // tell that the save was skipped.
        if (!Sesion.esAdmin) return   // solo el admin guarda los ajustes
        // The DAO's REPLACE strategy overwrites the earlier row with this key, so there is only
        // one settings row and each save rewrites the whole object.
        dao.guardarTodas(listOf(Configuracion(CLAVE, hacia(c))))
    }

    private fun hacia(c: ConfigRecibo): String = JSONObject().apply {
        put("nombreEmpresa", c.nombreEmpresa)
        put("telefono", c.telefono)
        put("direccion", c.direccion)
        put("rnc", c.rnc)
        put("mostrarTelefono", c.mostrarTelefono)
        put("mostrarDireccion", c.mostrarDireccion)
        put("mostrarRnc", c.mostrarRnc)
        put("mostrarNumeroRecibo", c.mostrarNumeroRecibo)
        put("mostrarFechaHora", c.mostrarFechaHora)
        put("mostrarCedula", c.mostrarCedula)
        put("mostrarCuota", c.mostrarCuota)
        put("mostrarDescuento", c.mostrarDescuento)
        put("mostrarRecargo", c.mostrarRecargo)
        put("mostrarSaldo", c.mostrarSaldo)
        put("mostrarCobrador", c.mostrarCobrador)
        put("mensajePie", c.mensajePie)
        put("mostrarLogo", c.mostrarLogo)
        put("impresoraImprimeLogo", c.impresoraImprimeLogo)
        put("nombreConLogo", c.nombreConLogo)
        // A null optional string is stored as an empty string, and desdeJson maps blank back to
        // null, so null → "" → null. A blank path also reads back as null.
        put("logoRuta", c.logoRuta ?: "")
        // Floats are written as doubles and read back with optDouble().toFloat(), for example 1.5f
        // → 1.5 → 1.5f.
        put("logoTamano", c.logoTamano.toDouble())
        put("logoX", c.logoX.toDouble())
        put("logoArriba", c.logoArriba.toDouble())
        put("logoAbajo", c.logoAbajo.toDouble())
        put("logoContraste", c.logoContraste.toDouble())
        put("logoTramado", c.logoTramado)
        put("anchoMm", c.anchoMm)
        put("impresoraNombre", c.impresoraNombre ?: "")
        put("impresoraMac", c.impresoraMac ?: "")
    }.toString()

    // Cada clave es opcional: si falta, queda el valor por defecto.
    private fun desdeJson(texto: String): ConfigRecibo {
        val o = JSONObject(texto)
        val base = ConfigRecibo()
        // The three nullable strings fall back to "" instead of base, so a missing key always
        // gives null for those fields.
        return ConfigRecibo(
            nombreEmpresa = o.optString("nombreEmpresa", base.nombreEmpresa),
            telefono = o.optString("telefono", base.telefono),
            direccion = o.optString("direccion", base.direccion),
            rnc = o.optString("rnc", base.rnc),
            mostrarTelefono = o.optBoolean("mostrarTelefono", base.mostrarTelefono),
            mostrarDireccion = o.optBoolean("mostrarDireccion", base.mostrarDireccion),
            mostrarRnc = o.optBoolean("mostrarRnc", base.mostrarRnc),
            mostrarNumeroRecibo = o.optBoolean("mostrarNumeroRecibo", base.mostrarNumeroRecibo),
            mostrarFechaHora = o.optBoolean("mostrarFechaHora", base.mostrarFechaHora),
            mostrarCedula = o.optBoolean("mostrarCedula", base.mostrarCedula),
            mostrarCuota = o.optBoolean("mostrarCuota", base.mostrarCuota),
            mostrarDescuento = o.optBoolean("mostrarDescuento", base.mostrarDescuento),
            mostrarRecargo = o.optBoolean("mostrarRecargo", base.mostrarRecargo),
            mostrarSaldo = o.optBoolean("mostrarSaldo", base.mostrarSaldo),
            mostrarCobrador = o.optBoolean("mostrarCobrador", base.mostrarCobrador),
            mensajePie = o.optString("mensajePie", base.mensajePie),
            mostrarLogo = o.optBoolean("mostrarLogo", base.mostrarLogo),
            impresoraImprimeLogo = o.optBoolean("impresoraImprimeLogo", base.impresoraImprimeLogo),
            nombreConLogo = o.optBoolean("nombreConLogo", base.nombreConLogo),
            logoRuta = o.optString("logoRuta", "").ifBlank { null },
            logoTamano = o.optDouble("logoTamano", base.logoTamano.toDouble()).toFloat(),
            logoX = o.optDouble("logoX", base.logoX.toDouble()).toFloat(),
            logoArriba = o.optDouble("logoArriba", base.logoArriba.toDouble()).toFloat(),
            logoAbajo = o.optDouble("logoAbajo", base.logoAbajo.toDouble()).toFloat(),
            logoContraste = o.optDouble("logoContraste", base.logoContraste.toDouble()).toFloat(),
            logoTramado = o.optBoolean("logoTramado", base.logoTramado),
            anchoMm = o.optInt("anchoMm", base.anchoMm),
            impresoraNombre = o.optString("impresoraNombre", "").ifBlank { null },
            impresoraMac = o.optString("impresoraMac", "").ifBlank { null },
        )
    }

    /**
     * This is the row key under which the JSON is stored. Changing it leaves earlier saved
     * settings unread, so flujo would emit defaults.
     */
    companion object { private const val CLAVE = "recibo_config" }
}
