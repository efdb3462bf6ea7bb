package com.dalsavel.prestamo.data

import androidx.room.withTransaction
import java.security.MessageDigest

object Auditor {

    // Formatea un monto como "RD$ 10,000.00".
    fun dinero(v: Double): String =
        "RD$ " + String.format(java.util.Locale.US, "%,.2f", v)

    // Registra una acción en la auditoría, encadenada por hash al registro
    // anterior, dentro de una transacción.
    suspend fun registrar(
        db: BaseDatos,
        accion: String,
        detalle: String,
        entidad: String? = null,
        entidadId: Long? = null
    ) {
        val u = Sesion.actual
        try {
            // Reading the last hash and inserting share one transaction, so two writes cannot
            // chain to the same previous entry.
            db.withTransaction {
                val dao = db.auditoriaDao()
                val ultimo = dao.ultimo()
                // "INICIO" seeds the chain; verificar starts from the same value.
                val hashPrevio = ultimo?.hash ?: "INICIO"
                val ahora = System.currentTimeMillis()
                val base = Auditoria(
                    fecha = ahora,
                    usuarioId = u?.id,
                    usuarioNombre = u?.nombre ?: "Sistema",
                    accion = accion,
                    entidad = entidad,
                    entidadId = entidadId,
                    detalle = detalle,
                    hashPrevio = hashPrevio,
                    hash = ""
                )
                // The hash field is left out of calcularHash, so hashing with it empty gives the
                // stored value.
                val conHash = base.copy(hash = calcularHash(base))
                dao.insertar(conHash)
            }
        } catch (e: Exception) {
            // Los errores al registrar se ignoran.
        }
    }

    // Calcula el hash SHA-256 del entry basado en sus campos y el hash previo.
    fun calcularHash(a: Auditoria): String {
        // Field order and the "|" separator must stay fixed or existing entries fail verification;
        // null ids become empty strings.
        val contenido = listOf(
            a.hashPrevio,
            a.fecha,
            a.usuarioId ?: "",
            a.usuarioNombre,
            a.accion,
            a.entidad ?: "",
            a.entidadId ?: "",
            a.detalle
        ).joinToString("|")
        val bytes = MessageDigest.getInstance("SHA-256").digest(contenido.toByteArray())
        return bytes.joinToString("") { "%02x".format(it) }
    }

    // Verifica la integridad de toda la cadena de auditoría.
    suspend fun verificar(db: BaseDatos): ResultadoIntegridad {
        val entries = db.auditoriaDao().todos()
        var hashEsperadoPrevio = "INICIO"
        entries.forEach { a ->
            if (a.hashPrevio != hashEsperadoPrevio || a.hash != calcularHash(a)) {
                return ResultadoIntegridad(false, entries.size, a.id)
            }
            hashEsperadoPrevio = a.hash
        }
        return ResultadoIntegridad(true, entries.size, null)
    }
}
