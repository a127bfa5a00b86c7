/*
 * Runs the coupons sync worker directly against the stub backend and checks what reaches Room, the
 * cached config, the country filter and the host's listener. sync stores the credentials before
 * each run, so a test picks the token per call. The location test triggers the periodic location
 * work to set the country that the next sync filters by.
 */
package app.quabeza.sdk

import android.location.Address
import android.location.Location
import android.location.LocationManager
import androidx.work.ListenableWorker.Result
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import app.quabeza.sdk.external.CouponsSdkFacade
import app.quabeza.sdk.external.ExternalCoupon
import app.quabeza.sdk.external.ExternalCouponsReadyListener
import app.quabeza.sdk.internal.data.network.CouponsSyncWorker
import java.time.LocalDateTime
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class CouponsSyncTest : HostTest() {
    private val settings get() = CouponsSdkFacade.sdkConfig
    /**
     * Each delivery to the listener is kept as its own list, in arrival order.
     */
    private val received = mutableListOf<List<ExternalCoupon>>()
    private val listener = ExternalCouponsReadyListener { received += it }
    /**
     * A getter, so it reaches the database of the repository built for this test.
     */
    private val database get() = CouponsSdkFacade.couponsRepo.database.value

    private fun sync(token: String = "example-token"): Result {
        settings.setClientId("example-client")
        settings.setAuthToken(token)
        // doWork runs on this thread through runBlocking, outside WorkManager's scheduling.
        return runBlocking { TestListenableWorkerBuilder<CouponsSyncWorker>(context).build().doWork() }
    }

    /**
     * Maps each stored coupon id to its applied flag.
     */
    private fun storedCoupons() = runBlocking { database.couponDao().getAll() }.associate { it.id to it.applied }

    private fun storedDemands() = runBlocking { database.demandDao().getAll() }.map { it.name }

    @Test
    fun syncStoresCouponsInTheirWindowWithUsedOnesApplied() {
        assertEquals(Result.success(), sync())
        // The config response is cached in settings; its host comes from the data file.
        assertEquals("shop.example", settings.cache?.host)
        // "coffee" starts on a date that doesn't parse: it falls back to now and stays in the window
        assertEquals(mapOf("shoes" to false, "books" to false, "coffee" to false, "used" to true), storedCoupons())
        // With no country known, all three demands are stored, in this order.
        assertEquals(listOf("Acme DE", "Page US", "Everywhere"), storedDemands())
    }

    @Test
    fun locationWorkSetsTheCountryThatTheSyncKeeps() {
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 52.5
            longitude = 13.4
            // The time is now, so this fix is the newest one that refresh picks.
            time = System.currentTimeMillis()
        }
        shadowOf(context.getSystemService(LocationManager::class.java)).simulateLocation(location)
        // The geocoder answers with a single German address.
        shadowOf(settings.localLocationProvider.geocoder).setFromLocation(
            listOf(Address(Locale.GERMANY).apply { countryCode = "DE" }),
        )
        val work = WorkManager.getInstance(context).getWorkInfosForUniqueWork("location-sync-worker").get().single()
        // Marking the period delay met runs the location work, which refreshes the address; the
        // country code then reads back lowercased as de.
        WorkManagerTestInitHelper.getTestDriver(context)!!.setPeriodDelayMet(work.id)
        assertEquals("de", settings.countryCode)

        sync()
        // Once the country is de, books and Page US are no longer stored.
        assertEquals(setOf("shoes", "coffee", "used"), storedCoupons().keys)
        assertEquals(listOf("Acme DE", "Everywhere"), storedDemands())
    }

    @Test
    fun wrongTokenFailsTheSyncAndSavesNothing() {
        // The backend refuses the wrong token, the worker returns failure, and no config, coupon
        // or demand is stored.
        assertEquals(Result.failure(), sync(token = "wrong"))
        assertNull(settings.cache)
        assertEquals(emptyMap<String, Boolean>(), storedCoupons())
        assertEquals(emptyList<String>(), storedDemands())
    }

    @Test
    fun listenerGetsUnusedCouponsAtOnceAndAfterEachSave() {
        sync()
        // Registering after a sync delivers the stored unused coupons at once.
        CouponsSdkFacade.registerCouponsReadyListener(listener)
        // source equals the title here, and merchant comes from the data file.
        val shoes = ExternalCoupon(
            "shoes", "10% off shoes", "SHOES10", null, "10% off shoes", "Acme Shoes",
            LocalDateTime.of(2099, 12, 31, 23, 59, 59),
        )
        assertEquals(shoes, received.single().single { it.id == "shoes" })
        // used is left out because it is applied.
        assertEquals(setOf("shoes", "books", "coffee"), received.single().map { it.id }.toSet())

        sync()
        // The first save marks every coupon applied; the second hands the unused ones back.
        assertEquals(listOf(3, 0, 3), received.map { it.size })
    }
}
