/*
 * Fetches coupons for a client and keeps those that are currently valid and match the device
 * country. It maps them to CouponEntity rows and saves them in one Room transaction. Any failure
 * becomes a failed Result that is logged and returned.
 */
package app.storage

import android.util.Log
import androidx.room.withTransaction
import app.model.CouponEntity
import java.time.LocalDateTime

class SaveCouponsTask(
    private val repository: AppDatabase,
    private val clientId: String,
    private val includeUsed: Boolean
) {
    suspend fun run() = runCatching {
        val response = repository.remoteConfigSource.fetchCoupons(clientId, includeUsed)
        Log.i("[quabeza]", "retrieved coupons: ${response.items.size}")
        val countryCode = repository.settings.countryCode
        val coupons = response.items.filter {
            // The current time is read per item, and both date bounds are inclusive.
            val now = LocalDateTime.now()
            now >= it.startDate && now <= it.endDate
        }.filter {
            // With no known country every coupon passes. Otherwise the list must hold the exact
            // lowercase code, so "de" matches but "DE" does not.
            countryCode.isNullOrEmpty() || it.countries.contains(countryCode)
        }.map {
            CouponEntity(
                it.id,
                includeUsed,
                it.title,
                it.endDate,
                it.startDate,
                it.description,
                it.code,
                it.category,
                it.countries.toSet(),
                null
            )
        }
        // The logged count is taken after filtering and before the write happens.
        Log.i("[quabeza]", "saved coupons: ${coupons.size}")
        // The repository's save steps commit or roll back together.
        repository.database.value.withTransaction {
            repository.saveCouponsTransaction(coupons)
        }
    }.onFailure {
        Log.e("[quabeza]", "Something went wrong while saving coupons", it)
    }
}
