package app.quabeza.sdk.external

import android.accessibilityservice.AccessibilityServiceInfo
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.util.Log
import android.view.accessibility.AccessibilityManager
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import app.quabeza.sdk.internal.CouponsAccessibilityService
import app.quabeza.sdk.internal.data.network.CouponsSyncWorker
import app.quabeza.sdk.internal.ui.onboarding.OnboardingActivity
import coupon.Coupon
import app.identity.SdkSettings
import app.location.LocalLocationProvider
import app.network.LocationSyncRequestFactory
import app.network.RemoteConfigSource
import app.quabeza.sdk.R
import app.storage.AppDatabase
import app.storage.CouponsListener
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit
import kotlin.time.Duration.Companion.hours

/**
 * Entry point for the host app. initialize must run before setup, unmetRequirements or any
 * accessibility check, because appContext is lateinit and reading it earlier throws.
 */
object CouponsSdkFacade : CouponsListener {

    data class Config(
        val authToken: String,
        val clientId: String,
    )

    internal val couponsRepo: AppDatabase by lazy {
        buildCouponsRepo()
    }

    private var weakListener: WeakReference<ExternalCouponsReadyListener>? = null

    internal val sdkConfig: SdkSettings by lazy {
        buildSdkConfig()
    }

    private lateinit var appContext: Context

    private fun buildSdkConfig() = SdkSettings(appContext, LocalLocationProvider(appContext))

    private fun buildCouponsRepo() = AppDatabase(
        appContext,
        sdkConfig,
        RemoteConfigSource(lazy { sdkConfig }, appContext.getString(R.string.quabeza_backend_url)),
    )

    fun initialize(
        context: Context
    ) {
        this.appContext = context
        schedulePeriodicCouponsSync(context)
        schedulePeriodicLocationRefresh(context)
    }

    fun setup(config: Config) {
        sdkConfig.setAuthToken(config.authToken)
        sdkConfig.setClientId(config.clientId)
        // Reading appContext here throws outside runCatching if initialize was never called. The
        // sync schedules only once both credentials are non-blank in preferences.
        schedulePeriodicCouponsSync(appContext)
    }

    fun unmetRequirements(): List<SdkRequirement> {
        val isAccessibilityEnabled = isAccessibilityServiceEnabled()

        val unmetRequirements = mutableListOf<SdkRequirement>()
        if (!isAccessibilityEnabled) {
            unmetRequirements.add(SdkRequirement.ACCESSIBILITY)
        }
        return unmetRequirements
    }

    /*
     * Schedules the coupons sync task.
     * It runs at the configured refresh interval (12 hours by default) and requires a network connection.
     * If the worker is already scheduled, it will not be rescheduled. (ExistingPeriodicWorkPolicy.KEEP)
     */
    private fun schedulePeriodicCouponsSync(context: Context) {
        runCatching {
            val authToken = sdkConfig.prefs.getString(SdkSettings.KEY_AUTH_TOKEN, "") ?: ""
            val clientId = sdkConfig.prefs.getString(SdkSettings.KEY_CLIENT_ID, "") ?: ""

            if (authToken.isBlank() || clientId.isBlank()) {
                Log.e(
                    "[quabeza]",
                    "Cannot schedule data sync, as sdk isn't fully initialized (missing config auth/clientId)"
                )
                // runCatching is inline, so this return leaves schedulePeriodicCouponsSync itself.
                return
            }

            val couponSyncWorkRequest = PeriodicWorkRequest
                .Builder(
                    CouponsSyncWorker::class.java,
                    TimeUnit.MILLISECONDS.toHours(
                        sdkConfig.cache?.refreshIntervalMs
                        ?: 12.hours.inWholeMilliseconds
                        ),
                    TimeUnit.HOURS,
                )
                .setConstraints(
                    Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
                )
                .build()

            // KEEP leaves an existing schedule untouched, so a changed refresh interval does not
            // apply to an already enqueued worker.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                "coupons-sync-worker",
                ExistingPeriodicWorkPolicy.KEEP,
                couponSyncWorkRequest
            )
        }.getOrElse {
            Log.e("[quabeza]", "Something went wrong during init", it)
        }
    }

    private fun schedulePeriodicLocationRefresh(context: Context) {
        val locationWorkRequest = LocationSyncRequestFactory.create()

        WorkManager.getInstance(context)
            .enqueueUniquePeriodicWork(
                "location-sync-worker",
                ExistingPeriodicWorkPolicy.KEEP,
                locationWorkRequest
            )
    }

    fun isAccessibilityServiceEnabled(): Boolean {
        val am = appContext.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
        val enabledServices =
            am.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)

        // Both package and class name must match, so the same service class enabled for another
        // app does not count.
        return enabledServices.any {
            val serviceName = it.resolveInfo.serviceInfo.name
            val packageName = it.resolveInfo.serviceInfo.packageName

            packageName == appContext.packageName && serviceName == CouponsAccessibilityService::class.java.name
        }
    }

    /**
     * Registers a listener for coupon updates.
     * Internally maintained as a weak reference, meaning it will be automatically released when the listener is no longer referenced.
     *
     * If there are already coupons stored, the listener will be notified immediately.
     */
    fun registerCouponsReadyListener(listener: ExternalCouponsReadyListener) {
        weakListener = WeakReference(listener)
        // The repository notifies this facade, which then forwards to the external listener.
        couponsRepo.listenerRef = WeakReference(this)

        val hasCouponsReady = couponsRepo.coupons.isNotEmpty()

        if (!hasCouponsReady || couponsRepo.listenerRef?.get() == null) {
            return
        }

        // toList hands over a separate list rather than the repository's own collection.
        couponsRepo.listenerRef?.get()?.onCouponsUpdated(couponsRepo.coupons.toList())
    }

    override fun onCouponsUpdated(coupons: List<Coupon>) {
        // Nothing is delivered once the external listener has been collected.
        weakListener?.get()?.let {
            // Applied coupons are dropped. If every coupon is applied, the listener still receives
            // an empty list.
            val nonAppliedCoupons = coupons.filter { !it.applied }.map { coupon ->
                ExternalCoupon(
                    id = coupon.id,
                    title = coupon.description,
                    code = coupon.code,
                    imageUrl = coupon.imageUrl,
                    source = coupon.description,
                    merchant = coupon.brand,
                    expiry = coupon.expiry
                )
            }

            it.onCouponsAvailable(
                nonAppliedCoupons
            )
        }
    }

    fun launchSdkOnboardingActivity(activity: Activity) {
        val hasFinishedOnboarding = sdkConfig.prefs.getBoolean("onboarding_finished", false)
        if (!hasFinishedOnboarding) {
            activity.startActivity(Intent(activity, OnboardingActivity::class.java))
        } else {
            Log.i("[quabeza]", "onboarding already finished. no need to relaunch.")
        }
    }

    fun goToToAccessibilityOnboarding(activity: Activity) {
        activity.startActivity(
            Intent(activity, OnboardingActivity::class.java).apply {
                // This action is the only difference from launchSdkOnboardingActivity. This path
                // also ignores the onboarding_finished flag.
                action = "action_to_accessibility"
            }
        )
    }

    fun goToToAccessibilitySettings(activity: Activity) {
        activity.startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
    }
}
