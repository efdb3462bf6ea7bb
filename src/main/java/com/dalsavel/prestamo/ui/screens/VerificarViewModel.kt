package com.dalsavel.prestamo.ui.screens

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dalsavel.prestamo.data.BaseDatos
import com.dalsavel.prestamo.data.LlaveDao
import com.dalsavel.prestamo.domain.FirmaRecibo
import com.dalsavel.prestamo.domain.ResultadoVerificacion
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Verifica la firma de un texto pegado con las llaves guardadas, en Dispatchers.IO. El resultado
 *  se guarda para la UI; reiniciar() permite verificar otro texto. */
class VerificarViewModel(app: Application) : AndroidViewModel(app) {
    private var ocupado = false
    internal val dao: LlaveDao = BaseDatos.obtener(app).llaveDao()

    var resultado by mutableStateOf<ResultadoVerificacion?>(null); private set

    /** Verifica el texto pegado. No hace nada si ya hay un resultado (hay que reiniciar) o si ya
     *  hay una verificación en curso. */
    fun verificar(texto: String) {
        // ocupado blocks repeated taps while a check runs. A non-null resultado blocks new checks
        // until reiniciar() clears it.
        if (ocupado || resultado != null) return
        ocupado = true
        viewModelScope.launch {
            // Runs on Dispatchers.IO because the check is given the key DAO and reads stored keys
            // through it.
            resultado = withContext(Dispatchers.IO) { FirmaRecibo.verificar(texto, dao) }
            // Cleared only after resultado is set, so no second check can start in between.
            ocupado = false
        }
    }

    fun reiniciar() { resultado = null }
}
