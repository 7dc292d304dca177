/*
 * Room table row mapping each unique name to one tag string.
 */
package app.lorlavex

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class AndroidLorlaVex(
    @PrimaryKey
    public val name: String,
    public val tag: String,
)
