/*
 * The callback the repository invokes with the full coupon list after each coupon save.
 */
package app.storage

import coupon.Coupon

interface CouponsListener {
    fun onCouponsUpdated(coupons: List<Coupon>)
}
