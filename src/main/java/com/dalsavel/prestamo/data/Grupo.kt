/*
 * Room entity for table "grupos" whose rows reference a zone through zonaId; deleting that zone
 * deletes its groups by cascade, and zonaId is indexed.
 */
package com.dalsavel.prestamo.data

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/** Un grupo dentro de una zona. */
@Entity(
    tableName = "grupos",
    foreignKeys = [ForeignKey(entity = Zona::class, parentColumns = ["id"], childColumns = ["zonaId"], onDelete = ForeignKey.CASCADE)],
    indices = [Index("zonaId")]
)
/**
 * Leaving id at 0 lets Room generate the key on insert.
 */
data class Grupo(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val zonaId: Long,
    val nombre: String
)
