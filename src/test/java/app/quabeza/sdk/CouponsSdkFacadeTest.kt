/*
 * Checks the facade after a fresh host start: which unique works initialize and setup enqueue, how
 * the accessibility requirement is judged, that the settings screen opens, and how the ad id
 * loader stores identifiers. Work is counted by unique name through the test WorkManager that
 * HostTest starts before each test.
 */
package app.quabeza.sdk

import android.app.Activity
import android.provider.Settings
import androidx.ads.identifier.AdvertisingIdClient
import androidx.work.WorkManager
import app.identity.AdIdLoader
import app.identity.SdkSettings
import app.quabeza.sdk.external.CouponsSdkFacade
import app.quabeza.sdk.external.CouponsSdkFacade.Config
import app.quabeza.sdk.external.SdkRequirement
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class CouponsSdkFacadeTest : HostTest() {
    /**
     * A getter, so each read sees the settings rebuilt for the current test.
     */
    private val prefs get() = CouponsSdkFacade.sdkConfig.prefs

    private fun work(name: String) = WorkManager.getInstance(context).getWorkInfosForUniqueWork(name).get()

    private fun loadAdId() = runBlocking { AdIdLoader(CouponsSdkFacade.sdkConfig).load() }

    @Test
    fun initializeSchedulesTheLocationWorkAndTheSyncOnceCredentialsAreSaved() {
        // HostTest has already called initialize with no credentials stored, so only the location
        // work exists.
        assertEquals(1, work("location-sync-worker").size)
        assertEquals(0, work("coupons-sync-worker").size)
        CouponsSdkFacade.sdkConfig.setClientId("example-client")
        CouponsSdkFacade.sdkConfig.setAuthToken("example-token")
        // A second initialize, now with both credentials stored, enqueues the sync.
        CouponsSdkFacade.initialize(context)
        assertEquals(1, work("coupons-sync-worker").size)
    }

    @Test
    fun setupSavesCredentialsAndEnqueuesTheSyncOnce() {
        CouponsSdkFacade.setup(Config(authToken = "example-token", clientId = "example-client"))
        assertEquals("example-client", prefs.getString(SdkSettings.KEY_CLIENT_ID, null))
        val first = work("coupons-sync-worker").single().id
        CouponsSdkFacade.setup(Config(authToken = "example-token", clientId = "example-client"))
        // The same id after a second setup shows that the existing unique work was kept, not
        // replaced.
        assertEquals(first, work("coupons-sync-worker").single().id)
    }

    @Test
    fun setupWithABlankCredentialEnqueuesNothing() {
        // A token that is only a space counts as blank, so nothing is enqueued.
        CouponsSdkFacade.setup(Config(authToken = " ", clientId = "example-client"))
        assertEquals(0, work("coupons-sync-worker").size)
    }

    @Test
    fun accessibilityIsUnmetUntilThisAppsServiceIsEnabled() {
        assertEquals(listOf(SdkRequirement.ACCESSIBILITY), CouponsSdkFacade.unmetRequirements())
        // A service of this class from another package doesn't count.
        enableAccessibilityService(packageName = "other.app")
        assertFalse(CouponsSdkFacade.isAccessibilityServiceEnabled())
        enableAccessibilityService()
        assertEquals(emptyList<SdkRequirement>(), CouponsSdkFacade.unmetRequirements())
    }

    @Test
    fun accessibilitySettingsOpen() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Robolectric records the started intent instead of opening the settings.
        CouponsSdkFacade.goToToAccessibilitySettings(activity)
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun adIdLoadStoresAnInstallationIdWhenNoProviderExists() {
        // With no ad id provider present, only an installation id is stored, and a second load
        // keeps that same id.
        loadAdId()
        val installationId = prefs.getString(SdkSettings.KEY_INSTALLATION_ID, null)
        assertNotNull(installationId)
        assertNull(prefs.getString(SdkSettings.KEY_AD_ID, null))
        loadAdId()
        assertEquals(installationId, prefs.getString(SdkSettings.KEY_INSTALLATION_ID, null))
    }

    @Test
    fun adIdLoadStoresTheProvidersIdAndKeepsIt() {
        // finally clears providerId so that later tests run with no provider.
        try {
            AdvertisingIdClient.providerId = "ad-1"
            loadAdId()
            AdvertisingIdClient.providerId = "ad-2"
            loadAdId()
            // The first id stored stays; a later, different id doesn't overwrite it.
            assertEquals("ad-1", prefs.getString(SdkSettings.KEY_AD_ID, null))
        } finally {
            AdvertisingIdClient.providerId = null
        }
    }
}
