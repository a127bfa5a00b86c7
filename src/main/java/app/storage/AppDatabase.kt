/*
 * Keeps the current coupons in memory, loaded from Room once when the repository is built, and
 * moves backend data into Room. saveCoupons and saveDemands run tasks with the stored client id
 * and rethrow any failure they return. The transaction methods write rows; a coupon write also
 * reloads the whole list and notifies the listener, which is held only weakly.
 */
package app.storage

import android.content.Context
import app.identity.SdkSettings
import app.model.CouponEntity
import app.model.DemandEntity
import app.network.RemoteConfigSource
import coupon.Coupon
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * The coupons repository: the stored coupons in memory, and the saves that fetch and store them.
 */
class AppDatabase(
    val context: Context,
    val settings: SdkSettings,
    val remoteConfigSource: RemoteConfigSource,
) {
    /**
     * The Room database is built on first use through DatabaseFactory.
     */
    val database = lazy(DatabaseFactory(this))

    val dispatcher = Dispatchers.IO

    @Volatile
    var coupons: List<Coupon> = emptyList()
        private set

    /**
     * A weak reference, so this repository doesn't keep the listener alive; once it is collected,
     * notifications are skipped.
     */
    var listenerRef: WeakReference<CouponsListener>? = null

    init {
        // SupervisorJob keeps a failed load from cancelling the scope, and the handler receives
        // the exception; coupons stays empty until the first load finishes.
        CoroutineScope(SupervisorJob() + dispatcher + RepoExceptionHandler(CoroutineExceptionHandler))
            .launch { coupons = loadCoupons() }
    }

    /**
     * countryCode is not used here; the task's includeUsed follows primaryStore.
     */
    suspend fun saveCoupons(countryCode: String?, primaryStore: Boolean) =
        SaveCouponsTask(this, clientId(), includeUsed = primaryStore).run().getOrThrow()

    suspend fun saveDemands(countryCode: String?) = SaveDemandsTask(this, clientId()).run().getOrThrow()

    suspend fun saveCouponsTransaction(coupons: List<CouponEntity>) {
        database.value.couponDao().insertAll(coupons)
        // Reading back the whole table gives every stored coupon, not only this batch.
        this.coupons = loadCoupons()
        listenerRef?.get()?.onCouponsUpdated(this.coupons)
    }

    suspend fun saveDemandsTransaction(demands: List<DemandEntity>) {
        database.value.demandDao().insertAll(demands)
    }

    /**
     * A missing client id becomes the empty string.
     */
    private fun clientId() = settings.prefs.getString(SdkSettings.KEY_CLIENT_ID, "") ?: ""

    private suspend fun loadCoupons() = database.value.couponDao().getAll().map {
        Coupon(it.id, it.description, it.code, it.imageUrl, it.title, it.endDate, it.applied)
    }
}
