/*
 * Drives the onboarding activity as a user would, opened from a plain host activity through the
 * facade's two entry points, and checks titles, buttons, the more-information toggle and the
 * preferences it records. open returns null when the entry point starts nothing, which is how a
 * test sees that a finished onboarding doesn't open again.
 */
package app.quabeza.sdk

import android.app.Activity
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.quabeza.sdk.external.CouponsSdkFacade
import app.quabeza.sdk.internal.ui.onboarding.OnboardingActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

class OnboardingActivityTest : HostTest() {
    @Before
    fun installAppIcon() {
        // Robolectric's package manager knows no icon until one is set, as the device's would.
        shadowOf(context.packageManager).setApplicationIcon(context.packageName, context.getDrawable(R.drawable.quabeza_app_icon))
    }

    /** The onboarding that [start] opens from a host activity, or null when it opens none. */
    private fun open(start: (Activity) -> Unit): ActivityController<OnboardingActivity>? {
        // The host is a bare Activity taken through setup, so it can start activities.
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        start(host)
        // Robolectric records the started intent instead of launching it; null means the facade
        // opened nothing.
        val intent = shadowOf(host).nextStartedActivity ?: return null
        // setup takes the activity through create, start and resume; the controller is returned so
        // a test can pause and resume it later.
        return Robolectric.buildActivity(OnboardingActivity::class.java, intent).setup()
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * performClick runs the view's click listener as a tap would.
     */
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    /**
     * Reads the onboarding_finished key directly from the SDK's preferences.
     */
    private val onboardingFinished get() = CouponsSdkFacade.sdkConfig.prefs.getBoolean("onboarding_finished", false)

    @Test
    fun onboardingWalksTheScreensInOrderToTheSettings() {
        // The full onboarding starts at the first get-started screen.
        val controller = open(CouponsSdkFacade::launchSdkOnboardingActivity)!!
        val activity = controller.get()
        assertEquals("Save with coupons", activity.text(R.id.title_textView))
        assertNotNull(activity.findViewById<ImageView>(R.id.onboarding_imageView).drawable)
        assertEquals(listOf("Get started", "Skip"), listOf(activity.text(R.id.primary_button), activity.text(R.id.secondary_button)))

        // Four primary clicks step through the remaining four screens, collecting each title.
        val titles = List(4) {
            activity.click(R.id.primary_button)
            activity.text(R.id.title_textView)
        }
        assertEquals(listOf("Coupons where you shop", "Allow accessibility", "Find the app", "Turn it on"), titles)
        assertEquals("Coupons", activity.text(R.id.appName_textView))
        // Agreeing on the explainer turned always_follow_demands on.
        assertTrue(CouponsSdkFacade.sdkConfig.prefs.getBoolean("always_follow_demands", false))

        // On the last screen the primary button opens the system accessibility settings.
        activity.click(R.id.primary_button)
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        // Back from the settings with the service enabled, the onboarding ends.
        enableAccessibilityService()
        // Pausing and then resuming makes the activity run its resume path again.
        controller.pause().resume()
        assertTrue(activity.isFinishing && onboardingFinished)
    }

    @Test
    fun moreInformationTogglesTheExplainersDescription() {
        // The accessibility entry point opens at the explainer.
        val activity = open(CouponsSdkFacade::goToToAccessibilityOnboarding)!!.get()
        val description = activity.findViewById<TextView>(R.id.description_textView)
        assertEquals("Allow accessibility", activity.text(R.id.title_textView))
        // Collapsed, the description shows at most 7 lines; expanded, Int.MAX_VALUE lifts the
        // limit.
        assertEquals(7 to "more information", description.maxLines to activity.text(R.id.action_textView))
        activity.click(R.id.action_textView)
        assertEquals(Int.MAX_VALUE to "less", description.maxLines to activity.text(R.id.action_textView))
        activity.click(R.id.action_textView)
        assertEquals(7 to "more information", description.maxLines to activity.text(R.id.action_textView))
    }

    @Test
    fun notNowCompletesTheOnboardingUntilTheAccessibilityOnboardingReopensIt() {
        val activity = open(CouponsSdkFacade::goToToAccessibilityOnboarding)!!.get()
        // Not now ends the onboarding and marks it finished.
        activity.click(R.id.secondary_button)
        assertTrue(activity.isFinishing && onboardingFinished)
        // Once the onboarding is finished, the full onboarding entry point starts nothing.
        assertNull(open(CouponsSdkFacade::launchSdkOnboardingActivity))

        // The accessibility entry point still opens, and it clears the finished flag.
        val reopened = open(CouponsSdkFacade::goToToAccessibilityOnboarding)!!.get()
        assertEquals("Allow accessibility", reopened.text(R.id.title_textView))
        assertTrue(!onboardingFinished)
    }

    @Test
    fun enabledServiceSkipsTheAccessibilityScreens() {
        // With the service already on, the get-started screens lead straight to the end.
        enableAccessibilityService()
        val activity = open(CouponsSdkFacade::launchSdkOnboardingActivity)!!.get()
        // Skip on the first screen moves to the second get-started screen instead of ending.
        activity.click(R.id.secondary_button)
        assertEquals("Coupons where you shop", activity.text(R.id.title_textView))
        // Its next button finishes the onboarding, skipping every accessibility screen.
        activity.click(R.id.primary_button)
        assertTrue(activity.isFinishing && onboardingFinished)
    }
}
