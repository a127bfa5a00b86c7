// The example host app: an Activity that embeds the SDK as a host app does, run under Robolectric by
// the README's start command against the stub backend. An example, not a test: the test run skips it.
package example

import android.app.Activity
import android.os.Bundle
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import app.quabeza.sdk.R
import app.quabeza.sdk.external.CouponsSdkFacade
import app.quabeza.sdk.external.ExternalCouponsReadyListener
import app.quabeza.sdk.internal.ui.onboarding.OnboardingActivity
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StubBackend

/**
 * Wires the facade as a host would in onCreate, in this order: initialize with the application
 * context, register the listener, then set the credentials.
 */
class ExampleHostActivity : Activity() {
    /**
     * Opened by the first non-empty coupon delivery; the runner waits on it.
     */
    val couponsShown = CountDownLatch(1)

    private val listener = ExternalCouponsReadyListener { coupons ->
        coupons.forEach { println("coupon ${it.code}: ${it.title} at ${it.merchant}, until ${it.expiry}") }
        // An empty delivery prints nothing and leaves the latch closed, so the wait goes on until
        // coupons arrive or 30 seconds pass.
        if (coupons.isNotEmpty()) couponsShown.countDown()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        CouponsSdkFacade.initialize(applicationContext)
        CouponsSdkFacade.registerCouponsReadyListener(listener)
        CouponsSdkFacade.setup(CouponsSdkFacade.Config(authToken = "example-token", clientId = "example-client"))
    }
}

@RunWith(RobolectricTestRunner::class)
class ExampleHost {
    @Test
    fun run() {
        val context = ApplicationProvider.getApplicationContext<android.app.Application>()
        // What the host's merged manifest and the device would provide: WorkManager and the app icon.
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        shadowOf(context.packageManager).setApplicationIcon(context.packageName, context.getDrawable(R.drawable.quabeza_app_icon))
        // The stub backend serves the JSON data file at the URL read from the SDK's string
        // resource; use closes it when the block ends, even if a check throws.
        StubBackend(File("stubs/backend-data.json"), context.getString(R.string.quabeza_backend_url)).use {
            val host = Robolectric.buildActivity(ExampleHostActivity::class.java).setup().get()
            // single() expects exactly one unique work named coupons-sync-worker, enqueued by the
            // activity's setup; none or several throws.
            val sync = WorkManager.getInstance(context).getWorkInfosForUniqueWork("coupons-sync-worker").get().single()
            // The test driver runs the sync now by marking its constraints and its period delay as
            // met.
            WorkManagerTestInitHelper.getTestDriver(context)!!.run {
                setAllConstraintsMet(sync.id)
                setPeriodDelayMet(sync.id)
            }
            // check throws with this message if the latch hasn't opened within 30 seconds.
            check(host.couponsShown.await(30, TimeUnit.SECONDS)) { "no coupons arrived" }

            println("unmet requirements: ${CouponsSdkFacade.unmetRequirements()}")
            CouponsSdkFacade.launchSdkOnboardingActivity(host)
            // The onboarding is built from the intent the facade started from the host, so it
            // receives that intent's extras.
            val onboarding = Robolectric.buildActivity(OnboardingActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
            println("onboarding: ${onboarding.findViewById<TextView>(R.id.title_textView).text}")
        }
    }
}
