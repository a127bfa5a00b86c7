/*
 * A row of the demands table; an id of 0 lets Room assign a new id on insert.
 */
package app.model

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.time.LocalDateTime

@Entity(tableName = "demands")
data class DemandEntity(
    @PrimaryKey(autoGenerate = true) val id: Long,
    val name: String,
    val url: String,
    val country: String?,
    val lastFollowedAt: LocalDateTime?,
    val followCount: Int,
)
