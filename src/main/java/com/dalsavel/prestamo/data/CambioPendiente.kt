package com.dalsavel.prestamo.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "cola_sync")
data class CambioPendiente(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val tabla: String,            // nombre de la Entity
    val filaId: Long,             // id local de la fila afectada
    val uuid: String,             // uuid de la fila afectada
    val operacion: String,
    val fecha: Long,
)
