package com.dalsavel.prestamo.data

import com.dalsavel.prestamo.domain.DatosHistorial
import com.dalsavel.prestamo.domain.Puntaje

// Reporte de crédito del cliente: su historial y la sugerencia
// de tasa calculada con las Reglas.
data class CreditoCliente(
    val persona: Persona,
    val historial: DatosHistorial,
    val puntaje: Puntaje,
    val nivel: String,
    val interesSugerido: Double,
    val reglas: Reglas,
    val prestamos: List<PrestamoCredito>,
) {
    // Qué tan puntual es con sus cuotas (% de las vencidas que pagó a tiempo).
    val cuotasATiempoPct: Int
        get() = if (historial.vencidas > 0) historial.aTiempo * 100 / historial.vencidas else 0

    // El puntaje y la tasa sugerida, explicados según el nivel y las Reglas.
    val explicacion: String
        get() = when (nivel) {
            "Buen pagador" ->
                "Puntaje ${puntaje.valor}: es ${reglas.puntajeBuenPagador} o más, por eso se sugiere el interés de buen pagador."
            "Regular" ->
                "Puntaje ${puntaje.valor}: entre 50 y ${reglas.puntajeBuenPagador - 1}, por eso se sugiere el interés regular."
            else ->
                "Puntaje ${puntaje.valor}: menor de 50 por sus atrasos, por eso se sugiere el interés más alto."
        }
}
