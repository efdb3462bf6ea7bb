/*
 * Lists why a license can be blocked, and EstadoLicencia.Bloqueada carries one of these values.
 * Each constant has a code, a short title and a detail message for the user. Two of the codes
 * share a 402 number but differ in their suffix.
 */
package com.dalsavel.prestamo.seguridad

/**
 * codigo is its own string, so renaming a constant leaves the shown code unchanged.
 */
enum class Motivo(val codigo: String, val titulo: String, val detalle: String) {
    DESACTIVADO("LIC-403-INACTIVO", "Servicio desactivado",
        "El servicio fue desactivado por su distribuidor."),
    REVOCADO("DEV-403-REVOCADO", "Equipo revocado",
        "Este equipo ya no está autorizado."),
    SIN_CONEXION("NET-408-OFFLINE", "Sin conexión prolongada",
        "Conecte el equipo a internet para validar la licencia."),
    SUSCRIPCION("LIC-402-SUSCRIPCION", "Suscripción vencida",
        "La suscripción venció y terminaron los días de gracia."),
    DEMO_TERMINADA("LIC-402-DEMO", "Período de prueba terminado",
        "Terminaron los días de prueba. Sus datos están guardados: al activar la suscripción sigue donde lo dejó."),
    RELOJ("CLK-409-HORA", "Fecha y hora alteradas",
        "Active la fecha y hora automáticas del teléfono."),
    ALTERADA("SEC-401-INTEGRIDAD", "Licencia alterada",
        "Los datos de licencia de este equipo no son válidos.")
}
