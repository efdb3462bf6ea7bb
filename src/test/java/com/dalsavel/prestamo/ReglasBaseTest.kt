/*
 * Checks rules that need no database: cédula validation and formatting, PIN hashing and recovery
 * codes, the ESC/POS receipt bytes and a string resource. Each test is independent and calls the
 * domain objects directly.
 */
package com.dalsavel.prestamo

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import com.dalsavel.prestamo.data.ConfigRecibo
import com.dalsavel.prestamo.domain.Seguridad
import com.dalsavel.prestamo.domain.ValidadorCedula
import com.dalsavel.prestamo.impresion.EscPos
import com.dalsavel.prestamo.impresion.ReciboBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Reglas que ya están completas en el primer commit: cédula, claves, recibo ESC/POS, recursos. */
@RunWith(RobolectricTestRunner::class)
class ReglasBaseTest {

    @Test fun appNameSeLeeDeLosRecursos() {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        // Robolectric resolves R.string from the app's merged resources.
        assertEquals("Préstamos", ctx.getString(R.string.app_name))
    }

    @Test fun cedulaPorLuhn() {
        // 00113918205 passes Luhn; another check digit or a missing digit does not.
        assertTrue(ValidadorCedula.esValida("001-1391820-5"))
        assertFalse(ValidadorCedula.esValida("00113918206"))
        // Ten digits, so the length check fails before the check digit is considered.
        assertFalse(ValidadorCedula.esValida("0011391820"))
        assertEquals("001-1391820-5", ValidadorCedula.formatear("00113918205"))
    }

    @Test fun claveHasheadaYCodigoDeRecuperacion() {
        val guardado = Seguridad.hashear("1234")
        assertTrue(Seguridad.verificar("1234", guardado))
        assertFalse(Seguridad.verificar("1235", guardado))
        // A stored value that is not in the hash format verifies false; it does not throw.
        assertFalse(Seguridad.verificar("1234", "corrupto"))
        val codigo = Seguridad.generarCodigoRecuperacion()
        assertTrue(codigo.matches(Regex("[2-9A-HJ-NP-Z]{4}(-[2-9A-HJ-NP-Z]{4}){3}")))
        // Lowercase input with spaces normalizes to the uppercase code with its dashes removed.
        assertEquals(codigo.replace("-", ""), Seguridad.normalizarCodigo(codigo.lowercase().replace("-", " ")))
    }

    @Test fun reciboEscPos() {
        val bytes = ReciboBuilder.bytes(ConfigRecibo(), ReciboBuilder.EJEMPLO, logo = null)
        // ISO-8859-1 maps each byte to exactly one char, so the receipt's single-byte code page
        // can be searched as text.
        val texto = String(bytes, Charsets.ISO_8859_1)
        // Starts with ESC @ and the PC850 table, ends with the cut.
        assertEquals(listOf(0x1B, 0x40, 0x1B, 0x74, 0x02), bytes.take(5).map { it.toInt() and 0xFF })
        assertEquals(listOf(0x1D, 0x56, 0x42, 0x00), bytes.takeLast(4).map { it.toInt() })
        // The é in Pérez appears as 0x82, its PC850 code.
        assertTrue(texto.contains("Cliente: Juan P\u0082rez"))
        assertTrue(texto.contains("TOTAL PAGADO" + " ".repeat(8) + "RD$ 1,200.00"))
        // 17 + 8 characters exceed the width of 20, so the label takes its own line and the amount
        // is right-aligned on the next: 12 spaces + 8 = 20.
        assertEquals(listOf("Descripcion larga", " ".repeat(12) + "RD$ 5.00"), EscPos.dos("Descripcion larga", "RD$ 5.00", 20))
    }
}
