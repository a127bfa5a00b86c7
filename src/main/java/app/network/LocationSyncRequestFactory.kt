/*
 * Builds an hourly periodic request for a worker that refreshes the facade's location provider.
 * The worker returns success even when the refresh finds nothing or fails, because refresh catches
 * its own exceptions.
 */
package app.network

import android.content.Context
import androidx.work.PeriodicWorkRequest
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.quabeza.sdk.external.CouponsSdkFacade
import java.util.concurrent.TimeUnit

object LocationSyncRequestFactory {
    /**
     * No constraints are set, so the work is due whenever each hourly period elapses.
     */
    fun create(): PeriodicWorkRequest = PeriodicWorkRequestBuilder<LocationSyncWorker>(1, TimeUnit.HOURS).build()
}

/**
 * Refreshes the address that the country code is read from.
 */
internal class LocationSyncWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        CouponsSdkFacade.sdkConfig.localLocationProvider.refresh()
        return Result.success()
    }
}
