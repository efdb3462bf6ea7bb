package com.dalsavel.prestamo.domain

/**
 * Validación de cédula dominicana por **algoritmo de Luhn** (el mismo que las
 * tarjetas de crédito).
 *
 * Pasar el Luhn no prueba que sea tu cliente, solo que el número es matemática-
 * mente válido. Pero atrapa casi todos los errores de tipeo.
 */
object ValidadorCedula {

    fun esValida(cedula: String): Boolean {
        // Dashes and spaces are dropped, so formatted input such as XXX-XXXXXXX-X also validates.
        val limpio = cedula.filter { it.isDigit() }
        if (limpio.length != 11) return false

        var suma = 0
        for (i in 0 until 10) {
            var valor = limpio[i].digitToInt()
            // Las posiciones impares (0-indexadas) se doblan
            if (i % 2 != 0) {
                valor *= 2
                // Two-digit products are reduced to their digit sum: 7×2=14 becomes 1+4=5.
                if (valor >= 10) valor = (valor / 10) + (valor % 10)
            }
            suma += valor
        }
        // The check digit tops the sum up to a multiple of ten: 43 needs 7, 40 needs 0.
        val verificador = (10 - (suma % 10)) % 10
        return verificador == limpio[10].digitToInt()
    }

    /** Formato legible: XXX-XXXXXXX-X */
    fun formatear(cedula: String): String {
        val limpio = cedula.filter { it.isDigit() }
        return if (limpio.length == 11)
            "${limpio.substring(0, 3)}-${limpio.substring(3, 10)}-${limpio.substring(10)}"
        else limpio
    }
}
