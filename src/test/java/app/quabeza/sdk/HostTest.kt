/*
 * The base for the SDK tests. Before each test it resets the facade's two lazy properties so they
 * rebuild on the next read, starts a test WorkManager and the stub backend, then initializes the
 * facade. After each test it cancels all work and stops the backend. It also lets tests mark the
 * SDK's accessibility service as enabled.
 */
package app.quabeza.sdk

import android.accessibilityservice.AccessibilityServiceInfo
import android.app.Application
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.view.accessibility.AccessibilityManager
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import app.quabeza.sdk.external.CouponsSdkFacade
import app.quabeza.sdk.internal.CouponsAccessibilityService
import java.io.File
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StubBackend

/**
 * Each test starts as a host app does, on a fresh application: the facade's lazily built settings
 * and repository are dropped, a test WorkManager runs and the stub backend serves its data file.
 */
@RunWith(RobolectricTestRunner::class)
abstract class HostTest {
    val context: Application = ApplicationProvider.getApplicationContext()
    private lateinit var backend: StubBackend

    @Before
    fun startHost() {
        // Through reflection on Kotlin's synchronized lazy, the property's hidden delegate field
        // yields the lazy object; its initializer is pointed back at the facade's private builder
        // and its value reset to the uninitialized marker, so the next read builds fresh settings
        // and a fresh repository.
        listOf("sdkConfig" to "buildSdkConfig", "couponsRepo" to "buildCouponsRepo").forEach { (name, builder) ->
            val lazy = CouponsSdkFacade::class.java.getDeclaredField("$name\$delegate").apply { isAccessible = true }
                .get(null)
            // With no parameter types, this finds the no-argument builder; invoke passes the
            // facade object as receiver.
            val build = CouponsSdkFacade::class.java.getDeclaredMethod(builder).apply { isAccessible = true }
            // The initializer must be restored because the lazy drops it after its first build.
            lazy.javaClass.getDeclaredField("initializer").apply { isAccessible = true }
                .set(lazy, { build.invoke(CouponsSdkFacade) })
            lazy.javaClass.getDeclaredField("_value").apply { isAccessible = true }
                .set(lazy, Class.forName("kotlin.UNINITIALIZED_VALUE").getField("INSTANCE").get(null))
        }
        // Started before initialize, which enqueues work.
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        // Started before initialize, so it is already serving when the SDK makes its first
        // requests.
        backend = StubBackend(File("stubs/backend-data.json"), context.getString(R.string.quabeza_backend_url))
        CouponsSdkFacade.initialize(context)
    }

    @After
    fun stopHost() {
        // Waits until the cancel completes, so no work carries over into the next test.
        WorkManager.getInstance(context).cancelAllWork().result.get()
        backend.close()
    }

    /**
     * Defaults to this app's package; passing another package shows that a foreign service with
     * the same class name doesn't count.
     */
    fun enableAccessibilityService(packageName: String = context.packageName) {
        val service = ServiceInfo().also {
            it.packageName = packageName
            it.name = CouponsAccessibilityService::class.java.name
        }
        val info = AccessibilityServiceInfo().apply { resolveInfo = ResolveInfo().also { it.serviceInfo = service } }
        // Replaces the whole enabled list, so after each call only this one service is enabled.
        shadowOf(context.getSystemService(AccessibilityManager::class.java)).setEnabledAccessibilityServiceList(listOf(info))
    }
}
