/*
 * Runs one background sync: it fetches remote settings into the shared config store, then saves
 * coupons for the primary store, coupons for the other store, and demands, each on the database's
 * dispatcher and keyed by the store's country code. The config step runs first, so the later steps
 * read the store after it has been updated. Any error stops the remaining steps and reports
 * failure.
 */
package app.quabeza.sdk.internal.data.network

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import config.DynamicConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.network.ConfigStoreFactory
import app.network.RemoteSourceFactory
import app.identity.AdIdLoader
import app.storage.DatabaseFactory

internal class CouponsSyncWorker(
  appContext: Context,
  workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {

  companion object { var syncAttempts: Int = 0 }

  /**
   * Each dependency is built on first use by its factory companion and then reused by this worker.
   */
  private val database by lazy(DatabaseFactory.Companion)
  private val remoteSource by lazy(RemoteSourceFactory.Companion)
  private val configStore by lazy(ConfigStoreFactory.Companion)


  override suspend fun doWork(): Result {
    try {
      Log.i("[couponsdk]", "preparing to fetch sdk data")

      fetchDynamicConfig() // stores the fetched config in configStore
      database.let { db ->
        val countryCode = configStore.countryCode
        withContext(db.dispatcher) { db.saveCoupons(countryCode, primaryStore = true) }
      }
      database.let { db ->
        val countryCode = configStore.countryCode
        withContext(db.dispatcher) { db.saveCoupons(countryCode, primaryStore = false) }
      }
      saveDemands()
    } catch (error: Throwable) {
      Log.e("[couponsdk]", "Something went wrong with coupons-sync-worker", error)
      // A failure result ends this run without asking for a retry.
      return Result.failure()
    }
    return Result.success()
  }

  private suspend fun saveDemands() {
    val countryCode = configStore.countryCode
    withContext(database.dispatcher) { database.saveDemands(countryCode) }
  }

  private suspend fun fetchDynamicConfig() {
    // Only the first component of the fetch result is kept.
    val (config) = remoteSource.fetch()
    val dynamicConfig = DynamicConfig(
      host = config.host,
      ignoredCouponVendors = config.ignoredCouponVendors,
      ignoredCouponHosts = config.ignoredCouponHosts
    )
    configStore.cache = dynamicConfig
    // Ad id loading runs in its own scope and is not awaited, so the worker may finish first, and
    // its errors never reach the catch in doWork.
    CoroutineScope(Dispatchers.IO).launch { AdIdLoader(configStore).load() }
  }
}
