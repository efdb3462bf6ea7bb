package com.dalsavel.prestamo.data

/**
 * Receipt settings. Every field has a default, so ConfigRecibo() gives a full configuration and
 * copy() can change single fields. Equality compares all fields. A null logoRuta means no logo
 * file is set, and paper width defaults to 58 mm.
 */
data class ConfigRecibo(
    val nombreEmpresa: String = "Mi empresa de préstamos",
    val telefono: String = "",
    val direccion: String = "",
    val rnc: String = "",

    val mostrarTelefono: Boolean = true,
    val mostrarDireccion: Boolean = false,
    val mostrarRnc: Boolean = false,
    val mostrarNumeroRecibo: Boolean = true,
    val mostrarFechaHora: Boolean = true,
    val mostrarCedula: Boolean = true,
    val mostrarCuota: Boolean = true,
    val mostrarDescuento: Boolean = true,
    val mostrarRecargo: Boolean = true,
    val mostrarSaldo: Boolean = true,
    val mostrarCobrador: Boolean = true,

    val mensajePie: String = "Gracias por su pago",

    // Logo
    val mostrarLogo: Boolean = false,
    val impresoraImprimeLogo: Boolean = false,
    val nombreConLogo: Boolean = true,
    val logoRuta: String? = null,
    val logoTamano: Float = 60f,      // tamaño del logo
    val logoX: Float = 0f,            // desplazamiento horizontal del logo
    val logoArriba: Float = 0f,       // separación arriba del logo
    val logoAbajo: Float = 8f,        // separación abajo del logo
    val logoContraste: Float = 50f,   // contraste aplicado al logo
    val logoTramado: Boolean = false, // tramado del logo

    // ancho del papel en mm
    val anchoMm: Int = 58,

    // impresora elegida (null = ninguna)
    val impresoraNombre: String? = null,
    val impresoraMac: String? = null,
)
