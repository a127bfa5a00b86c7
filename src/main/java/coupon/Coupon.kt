/*
 * The in-memory coupon the repository builds from each stored row, with the title passed as brand.
 */
package coupon

import java.time.LocalDateTime

data class Coupon(
    val id: String,
    val description: String,
    val code: String,
    val imageUrl: String?,
    val brand: String,
    val expiry: LocalDateTime,
    val applied: Boolean,
)
