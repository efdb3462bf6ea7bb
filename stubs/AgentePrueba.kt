/*
 * STAND-IN, not the real backend: the agent's business actions on the stand-in server
 * (ServidorPrueba), answered from this object's own memory. `agente_datos` gives the agent's
 * portfolio (agente, saldo, clientes, comisiones, pagos, solicitudes, planes); `agente_solicitud`
 * and `agente_plan` add a pending request that the next `agente_datos` shows; `agente_desvincular`
 * marks the phone as unlinked. Linking (`agente_registrar`) stays refused by ServidorPrueba.
 */
package com.dalsavel.prestamo.stubs

import org.json.JSONArray
import org.json.JSONObject

object AgentePrueba {
    private const val DIA = 86_400_000L

    val clientes = mutableListOf<JSONObject>()
    val solicitudes = mutableListOf<JSONObject>()
    val planes = mutableListOf<JSONObject>()
    var desvinculado = false
        private set

    /** Starts the server, restores the sample portfolio and registers the agent's actions. */
    fun registrar(): String {
        val base = ServidorPrueba.iniciar()
        reiniciar()
        ServidorPrueba.acciones["agente_datos"] = { _, _ -> datos() }
        ServidorPrueba.acciones["agente_solicitud"] = { _, d -> solicitud(d) }
        ServidorPrueba.acciones["agente_plan"] = { _, d -> plan(d) }
        ServidorPrueba.acciones["agente_desvincular"] = { _, _ -> synchronized(this) { desvinculado = true }; ok() }
        return base
    }

    @Synchronized
    fun reiniciar() {
        val ahora = System.currentTimeMillis()
        desvinculado = false
        solicitudes.clear()
        clientes.clear()
        clientes += cliente(1, "CL-101", "Colmado La Esquina", "Pedro Gómez", "Activo", false, ahora + 30 * DIA, "Mensual")
        clientes += cliente(2, "CL-102", "Ferretería Díaz", "Luis Díaz", "Vencido", false, ahora - 5 * DIA, "Mensual")
        clientes += cliente(3, "CL-103", "Salón Bella", "María Peña", "Prueba", true, ahora + 7 * DIA, null)
        planes.clear()
        planes += plan(1, "Prueba", 0, 0.0, null)
        planes += plan(2, "Mensual", 1, 1500.0, null)
        planes += plan(3, "Anual", 12, 15000.0, 1250.0)
    }

    /** Next request id. */
    @Synchronized
    fun nuevoId(): Long = (solicitudes.maxOfOrNull { it.getLong("id") } ?: 0L) + 1

    @Synchronized
    private fun datos(): JSONObject {
        val ahora = System.currentTimeMillis()
        return ok()
            .put("agente", JSONObject().put("codigo", "AG-001").put("nombre", "Ana Agente").put("porcentaje", 20.0))
            .put("saldo", JSONObject().put("ganado", 600.0).put("pagado", 300.0).put("pendiente", 300.0))
            .put("clientes", JSONArray(clientes.map { JSONObject(it.toString()) }))
            .put("comisiones", JSONArray().put(JSONObject().put("id", 1).put("cliente_id", 1).put("codigo", "CL-101")
                .put("negocio", "Colmado La Esquina").put("momento", ahora - 10 * DIA).put("concepto", "Renovación")
                .put("base", 1500.0).put("porcentaje", 20.0).put("monto", 300.0).put("estado", "PENDIENTE")))
            .put("pagos", JSONArray().put(JSONObject().put("momento", ahora - 20 * DIA).put("monto", 300.0)
                .put("metodo", "Transferencia").put("referencia", "TR-55").put("nota", JSONObject.NULL)))
            .put("solicitudes", JSONArray(solicitudes.map { JSONObject(it.toString()) }))
            .put("planes", JSONArray(planes.map { JSONObject(it.toString()) }))
            .put("servidor", ahora)
    }

    @Synchronized
    private fun solicitud(d: JSONObject): JSONObject {
        solicitudes += JSONObject().put("id", nuevoId()).put("tipo", "NUEVO").put("estado", "PENDIENTE")
            .put("negocio", d.optString("negocio")).put("responsable", d.optString("responsable"))
            .put("telefono", d.optString("telefono")).put("meses", d.optInt("meses"))
            .put("plan", nombrePlan(d.optLong("plan_id"))).put("creado", System.currentTimeMillis())
        return ok()
    }

    @Synchronized
    private fun plan(d: JSONObject): JSONObject {
        val c = clientes.firstOrNull { it.getLong("id") == d.optLong("cliente_id") }
            ?: return JSONObject().put("ok", false).put("error", "Cliente desconocido")
        val p = planes.firstOrNull { it.getLong("id") == d.optLong("plan_id") }
            ?: return JSONObject().put("ok", false).put("error", "Plan desconocido")
        c.put("plan_pendiente", true)
        solicitudes += JSONObject().put("id", nuevoId()).put("tipo", "PLAN").put("estado", "PENDIENTE")
            .put("negocio", c.getString("negocio")).put("responsable", c.getString("responsable"))
            .put("cliente", c.getString("codigo")).put("cliente_id", c.getLong("id")).put("plan_id", p.getLong("id"))
            .put("plan", p.getString("nombre")).put("meses", p.getInt("meses")).put("notas", d.optString("notas"))
            .put("creado", System.currentTimeMillis())
        return ok()
    }

    /** The distributor's answer to request [id]: APROBADA (a new business gets its code) or RECHAZADA. */
    @Synchronized
    fun resolver(id: Long, estado: String, motivo: String? = null) {
        val s = solicitudes.first { it.getLong("id") == id }.put("estado", estado).put("motivo", motivo ?: JSONObject.NULL)
        if (estado == "APROBADA" && s.getString("tipo") == "NUEVO") {
            s.put("cliente", "CL-1$id").put("clave", "ACT-$id-XYZ").put("qr", "ipp://activar/ACT-$id-XYZ")
        }
    }

    private fun nombrePlan(id: Long): Any = planes.firstOrNull { it.getLong("id") == id }?.getString("nombre") ?: JSONObject.NULL

    private fun ok() = JSONObject().put("ok", true)

    private fun cliente(id: Long, codigo: String, negocio: String, responsable: String, estadoTexto: String,
                        demo: Boolean, pagadoHasta: Long, plan: String?) =
        JSONObject().put("id", id).put("codigo", codigo).put("negocio", negocio).put("responsable", responsable)
            .put("telefono", "8095550$id").put("estado", estadoTexto.uppercase()).put("estado_texto", estadoTexto)
            .put("demo", demo).put("pagado_hasta", pagadoHasta).put("gracia_hasta", pagadoHasta + 3 * DIA)
            .put("desde", pagadoHasta - 60 * DIA).put("precio", if (plan == null) JSONObject.NULL else 1500.0)
            .put("dejado", 0.0).put("plan", plan ?: JSONObject.NULL).put("plan_pendiente", false)

    private fun plan(id: Long, nombre: String, meses: Int, precio: Double, mensual: Double?) =
        JSONObject().put("id", id).put("nombre", nombre).put("descripcion", JSONObject.NULL).put("meses", meses)
            .put("precio", precio).put("precio_mensual", mensual ?: JSONObject.NULL).put("telefonos", 2).put("admins", 1)
}
