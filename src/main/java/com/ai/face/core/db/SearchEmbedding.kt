package com.ai.face.core.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One face of the search library: its ID (the image file name or the caller's name), the 192-float
 * embedding and the time it was stored, in epoch milliseconds.
 */
@Entity
data class SearchEmbedding(
    @PrimaryKey
    val faceID: String,
    val embedding: FloatArray,
    val time: Long,
)
