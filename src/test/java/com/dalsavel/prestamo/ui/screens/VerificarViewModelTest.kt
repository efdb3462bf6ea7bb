/*
 * Robolectric test that signs the sample receipt with the test key store and the database's keys.
 * It then passes the signed text to VerificarViewModel twice. The unchanged text must be judged
 * VALIDO, and the text with one name altered must be judged FALSO.
 */
package com.dalsavel.prestamo.ui.screens

import androidx.test.core.app.ApplicationProvider
import com.dalsavel.prestamo.AlmacenLlavesPrueba
import com.dalsavel.prestamo.data.BaseDatos
import com.dalsavel.prestamo.domain.FirmaRecibo
import com.dalsavel.prestamo.domain.Veredicto
import com.dalsavel.prestamo.impresion.ReciboBuilder
import androidx.compose.ui.test.junit4.createComposeRule
import com.dalsavel.prestamo.ui.screens.PantallaDePrueba.esperar
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** El camino de la cámara termina en VerificarViewModel.verificar(texto): se prueba con el texto del sello. */
@RunWith(RobolectricTestRunner::class)
class VerificarViewModelTest {
    @get:Rule val compose = createComposeRule()
    private lateinit var db: BaseDatos

    @Before fun antes() {
        // The test key store is installed before the database and the session are set up, and so
        // before any signing.
        AlmacenLlavesPrueba.instalar()
        db = PantallaDePrueba.base()
        PantallaDePrueba.sesion(db, rol = "ADMIN")
        // Empty content is set only so that the compose rule is active for esperar; no screen is
        // shown.
        compose.setContent {}
    }

    @After fun despues() = PantallaDePrueba.cerrar(db)

    private fun veredicto(texto: String): Veredicto? {
        // A new view model is made for each call, so resultado starts as null and the wait below
        // cannot pick up a previous call's result.
        val vm = VerificarViewModel(ApplicationProvider.getApplicationContext())
        vm.verificar(texto)
        compose.esperar { vm.resultado != null }
        return vm.resultado?.veredicto
    }

    @Test fun unSelloFirmadoVerificaYUnoAlteradoNo() {
        val sello = runBlocking { FirmaRecibo.firmar(ReciboBuilder.EJEMPLO, db.llaveDao()) }
        assertEquals(Veredicto.VALIDO, veredicto(sello))
        // This assumes the sample receipt contains "Juan". Renaming it changes the signed text, so
        // the signature no longer matches that text.
        assertEquals(Veredicto.FALSO, veredicto(sello.replace("Juan", "Juana")))
    }
}
