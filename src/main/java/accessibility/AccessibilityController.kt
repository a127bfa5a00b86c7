/*
 * Forwards onboarding outcomes to SdkSettings: the finished flag and the always-follow-demands
 * switch.
 */
package accessibility

import app.identity.SdkSettings

class AccessibilityController(private val settings: SdkSettings) {
    fun setOnboardingCompleted(completed: Boolean) {
        settings.setOnboardingFinished(completed)
    }

    fun onExplainerConfirmed() {
        settings.enableAlwaysFollowDemands()
    }
}
