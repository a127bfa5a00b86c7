package app.model

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.time.LocalDateTime

/**
 * Saved by id, so a later save replaces the row.
 */
@Entity(tableName = "coupons")
data class CouponEntity(
    @PrimaryKey val id: String,
    val applied: Boolean,
    val title: String,
    val endDate: LocalDateTime,
    val startDate: LocalDateTime,
    val description: String,
    val code: String,
    val category: String?,
    val countries: Set<String>,
    val imageUrl: String?,
)
