/*
 * Declares, as plain data, which tables sync between the phone and the server and how each column
 * is named and typed on each side. Each TablaSync holds Columna values built by the short helpers
 * below, where the server name defaults to the local one unless a second argument gives it.
 * Columns made with ref are integers that name the table they point to, and porNombre indexes
 * TABLAS by table name. ORDEN puts every referenced table ahead of the tables pointing to it, such
 * as zonas before usuarios and prestamos before cuotas. Only usuarios and personas set
 * llaveNatural, and auditoria, with bajar false, is neither brought down nor listed in ORDEN.
 */
package com.dalsavel.prestamo.sync

// Azúcar para declarar columnas sin ruido.
private fun tx(local: String, servidor: String = local) = Columna(local, servidor, Tipo.TEXTO)
/**
 * Integer column; with one argument both names match, so en("activo") yields Columna("activo",
 * "activo", ENTERO), while en("diasGracia", "dias_gracia") keeps the camel-case name locally and
 * the underscored one on the server.
 */
private fun en(local: String, servidor: String = local) = Columna(local, servidor, Tipo.ENTERO)
/**
 * Real column, used in TABLAS for amounts and rates such as monto, tasaInteres, montoPagado and
 * diferencia.
 */
private fun re(local: String, servidor: String = local) = Columna(local, servidor, Tipo.REAL)
/**
 * Reference column: always ENTERO with ref set to the target table, and with no default for the
 * server name, so each call spells out both names, as in ref("zonaId", "zona_uuid", "zonas"). The
 * auditoria entidadId column is built directly with ENTIDAD instead, because its target table
 * depends on the entidad value in the same row, resolved through ENTIDADES.
 */
private fun ref(local: String, servidor: String, tabla: String) =
    Columna(local, servidor, Tipo.ENTERO, ref = tabla)

/**
 * Inventario de las tablas que cruzan la frontera entre el celular y el
 * servidor.
 */
object EsquemaSync {

    /** Valor de [Columna.ref] cuando la tabla referida depende de la
     * entidad indicada en la misma fila (ver [ENTIDADES]). */
    const val ENTIDAD = "*entidad"

    /** Tablas sincronizadas (todas bajan salvo auditoria). */
    val TABLAS: List<TablaSync> = listOf(
        TablaSync(
            "zonas",
            listOf(tx("nombre"), en("activa")),
            llaveNatural = null,
        ),
        TablaSync(
            "usuarios",
            listOf(
                tx("nombre"), tx("usuario"), tx("claveHash", "clave_hash"),
                tx("rol"), ref("zonaId", "zona_uuid", "zonas"),
                en("activo"), tx("recuperacionHash", "recuperacion_hash"),
                en("pendiente"), en("verTodasZonas", "ver_todas_zonas"),
            ),
            llaveNatural = "usuario",
        ),
        TablaSync(
            "personas",
            listOf(
                tx("cedula"), tx("nombres"), tx("apellidos"),
                tx("fechaNacimiento", "fecha_nacimiento"), tx("sexo"),
                tx("estadoCivil", "estado_civil"), tx("telefono"),
                tx("direccion"), tx("ocupacion"),
                ref("zonaId", "zona_uuid", "zonas"), en("archivado"),
            ),
            llaveNatural = "cedula",
        ),
        TablaSync(
            "prestamos",
            listOf(
                ref("deudorId", "deudor_uuid", "personas"),
                ref("garanteId", "garante_uuid", "personas"),
                ref("zonaId", "zona_uuid", "zonas"),
                re("monto"), re("tasaInteres", "tasa_interes"),
                tx("frecuencia"), en("numeroCuotas", "numero_cuotas"),
                en("fechaInicio", "fecha_inicio"),
                tx("tipoRecargo", "tipo_recargo"),
                re("valorRecargo", "valor_recargo"),
                en("diasGracia", "dias_gracia"), en("diaCobro", "dia_cobro"),
                tx("estado"), ref("creadoPor", "creado_por_uuid", "usuarios"),
                ref("capitalId", "capital_uuid", "capitales"),
                tx("origen"), tx("nota"), tx("pagosAnteriores", "pagos_anteriores"),
                tx("tipo"), re("interesFijo", "interes_fijo"), en("compuesto"),
            ),
            llaveNatural = null,
        ),
        TablaSync(
            "cuotas",
            listOf(
                ref("prestamoId", "prestamo_uuid", "prestamos"), en("numero"),
                en("fechaVencimiento", "fecha_vencimiento"),
                re("capital"), re("interes"), re("recargo"),
                re("montoPagado", "monto_pagado"), tx("estado"),
            ),
            llaveNatural = null,
        ),
        TablaSync(
            "pagos",
            listOf(
                ref("cuotaId", "cuota_uuid", "cuotas"),
                ref("prestamoId", "prestamo_uuid", "prestamos"),
                en("fecha"), re("monto"), re("descuento"), tx("metodo"),
                ref("cobradorId", "cobrador_uuid", "usuarios"),
                tx("numeroRecibo", "numero_recibo"),
            ),
            llaveNatural = null,
        ),
        TablaSync(
            "cierres",
            listOf(
                ref("cobradorId", "cobrador_uuid", "usuarios"),
                en("inicio"), en("fin"), re("esperado"), re("contado"),
                re("diferencia"), tx("estado"),
                ref("aprobadoPor", "aprobado_por_uuid", "usuarios"), en("creado"),
            ),
            llaveNatural = null,
        ),
        TablaSync(
            "capitales",
            listOf(
                tx("nombre"), tx("modo"), en("activo"), en("creado"),
                tx("notas"), re("carteraDeclarada", "cartera_declarada"),
            ),
            llaveNatural = null,
        ),
        TablaSync(
            "movimientos_capital",
            listOf(
                ref("capitalId", "capital_uuid", "capitales"), en("fecha"),
                tx("tipo"), re("monto"),
                ref("prestamoId", "prestamo_uuid", "prestamos"),
                ref("pagoId", "pago_uuid", "pagos"),
                ref("usuarioId", "usuario_uuid", "usuarios"),
                tx("nota"),
            ),
            llaveNatural = null,
        ),
        TablaSync(
            "auditoria",
            listOf(
                en("fecha"), ref("usuarioId", "usuario_uuid", "usuarios"),
                tx("usuarioNombre", "usuario_nombre"), tx("accion"),
                tx("entidad"), Columna("entidadId", "entidad_uuid", Tipo.ENTERO, ENTIDAD),
                tx("detalle"), tx("hashPrevio", "hash_previo"), tx("hash"),
            ),
            bajar = false,
        ),
    )

    /** Tablas por nombre. */
    val porNombre: Map<String, TablaSync> = TABLAS.associateBy { it.nombre }

    /** Orden de las tablas al sincronizar. */
    val ORDEN = listOf(
        "zonas", "usuarios", "capitales", "personas", "prestamos", "cuotas",
        "pagos", "movimientos_capital", "cierres", "configuracion",
    )

    /** Entidades de auditoría → tabla que resuelven sus entidadId locales. */
    val ENTIDADES = mapOf(
        "prestamo" to "prestamos",
        "persona" to "personas",
        "usuario" to "usuarios",
        "cierre" to "cierres",
        "zona" to "zonas",
        "capital" to "capitales",
    )
}
