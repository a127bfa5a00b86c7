package app.quabeza.sdk.external

import java.time.LocalDateTime

/**
 * An unused coupon as the host app receives it.
 */
data class ExternalCoupon(
    val id: String,
    val title: String,
    val code: String,
    val imageUrl: String?,
    val source: String,
    val merchant: String,
    val expiry: LocalDateTime,
)

fun interface ExternalCouponsReadyListener {
    fun onCouponsAvailable(coupons: List<ExternalCoupon>)
}
