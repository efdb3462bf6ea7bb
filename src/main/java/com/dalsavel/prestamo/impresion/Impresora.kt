package com.dalsavel.prestamo.impresion

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Manda bytes crudos a la impresora térmica por Bluetooth clásico (SPP).
 */
object Impresora {

    // Los datos se mandan en trozos de este tamaño, con una pausa entre cada uno.
    private const val TROZO = 512
    private val SPP: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    private val candado = Mutex()

    /**
     * Before Android 12 there is no runtime Bluetooth permission, so this is always true there.
     */
    fun tienePermiso(context: Context) =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) ==
            PackageManager.PERMISSION_GRANTED

    /** Lo que hay que pedirle al usuario antes de imprimir. */
    fun permisosNecesarios(): Array<String> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        arrayOf(Manifest.permission.BLUETOOTH_CONNECT)
    } else {
        emptyArray()
    }

    /** Dispositivos emparejados como (nombre, MAC), primero los que parecen impresora. */
    @SuppressLint("MissingPermission")
    fun emparejadas(context: Context): List<Pair<String, String>> {
        // A missing permission, adapter or bonded set gives an empty list rather than an error.
        if (!tienePermiso(context)) return emptyList()
        val a = adaptador(context) ?: return emptyList()
        return (a.bondedDevices ?: return emptyList())
            .sortedWith(compareBy({ !esImpresora(it) }, { it.name ?: "" }))
            .map { (it.name ?: "Sin nombre") to it.address }
    }

    /** Se considera impresora si su clase mayor de dispositivo es imagen (0x0600). */
    @SuppressLint("MissingPermission")
    private fun esImpresora(d: BluetoothDevice): Boolean =
        d.bluetoothClass?.majorDeviceClass == BluetoothClass.Device.Major.IMAGING

    /** 80 sólo si el nombre lo anuncia; si no, 58. */
    fun sugerirAncho(nombre: String?): Int =
        if (nombre != null && Regex("(^|\\D)80(\\D|$)").containsMatchIn(nombre)) 80 else 58

    /**
     * Manda el buffer y cierra. Un trabajo por vez.
     *
     * Los errores vuelven como Result con un mensaje para mostrar.
     */
    suspend fun enviar(context: Context, mac: String, datos: ByteArray): Result<Unit> =
        candado.withLock {
            // The mutex keeps jobs one at a time. The blocking sleeps and writes run on the IO
            // dispatcher.
            withContext(Dispatchers.IO) {
                runCatching {
                    if (!tienePermiso(context)) {
                        error("falta el permiso de Bluetooth")
                    }
                    val a = adaptador(context) ?: error("el Bluetooth no está disponible")
                    if (!a.isEnabled) error("el Bluetooth está apagado")
                    // Discovery is cancelled because it slows down RFCOMM connections.
                    a.cancelDiscovery()

                    val socket = try {
                        conectar(a.getRemoteDevice(mac))
                    } catch (e: IOException) {
                        error(
                            "la impresora no respondió. Revisa que esté encendida, " +
                                "cerca y que no esté conectada a otro teléfono.",
                        )
                    }
                    try {
                        val salida = socket.outputStream
                        var i = 0
                        while (i < datos.size) {
                            val n = minOf(TROZO, datos.size - i)
                            salida.write(datos, i, n)
                            salida.flush()
                            i += n
                            Thread.sleep(15)
                        }
                        // espera proporcional al tamaño, entre 1 y 6 segundos, antes de cerrar
                        Thread.sleep((datos.size / 10L).coerceIn(1000, 6000))
                    } finally {
                        // A failure while closing is swallowed, so an error from writing is the
                        // one reported.
                        runCatching { socket.close() }
                    }
                }
            }
        }

    /**
     * Prueba en orden: SPP estándar, SPP inseguro y el canal 1 directo por reflexión.
     */
    @SuppressLint("MissingPermission", "PrivateApi")
    internal fun conectar(d: BluetoothDevice): BluetoothSocket {
        var ultima: Exception? = null
        // Attempts run in this order, and the first socket that connects is returned. A socket
        // that fails to connect is closed, then there is a 300 ms pause before the next attempt.
        for (crear in listOf(
            { d.createRfcommSocketToServiceRecord(SPP) },
            { d.createInsecureRfcommSocketToServiceRecord(SPP) },
            {
                d.javaClass.getMethod("createRfcommSocket", Int::class.javaPrimitiveType)
                    .invoke(d, 1) as BluetoothSocket
            },
        )) {
            val socket = try {
                crear()
            } catch (e: Exception) {
                ultima = e
                continue
            }
            try {
                socket.connect()
                return socket
            } catch (e: IOException) {
                runCatching { socket.close() }
                Thread.sleep(300)
                ultima = e
            }
        }
        // All three attempts failed. The last failure is kept as the cause.
        throw IOException("No se pudo conectar", ultima)
    }

    internal fun adaptador(context: Context): BluetoothAdapter? =
        (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
}
