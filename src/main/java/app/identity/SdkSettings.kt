/*
 * Holds the Android context and location provider, and exposes one lazily created preferences file
 * whose key constants other classes read and write directly. Each setter writes a single key
 * through the androidx edit helper, which applies asynchronously by default. It also carries an
 * in-memory DynamicConfig and the current lowercase country code.
 */
package app.identity

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import config.DynamicConfig
import app.location.LocalLocationProvider

class SdkSettings(
    val context: Context,
    val localLocationProvider: LocalLocationProvider
) {
    /**
     * Created on first access, so context must be usable by the time anything reads or writes a
     * setting.
     */
    val prefs: SharedPreferences by lazy { createPrefs(context) }

    /**
     * Kept only in memory and null until something assigns it.
     */
    var cache: DynamicConfig? = null

    /**
     * Recomputed on every read, e.g. "DE" becomes "de". It is null when the provider has no
     * address or the address has no country code.
     */
    val countryCode: String?
        get() = localLocationProvider.address?.countryCode?.lowercase()

    fun enableAlwaysFollowDemands() {
        prefs.edit { putBoolean(KEY_ALWAYS_FOLLOW_DEMANDS, true) }
    }

    fun setOnboardingFinished(finished: Boolean) {
        prefs.edit { putBoolean(KEY_ONBOARDING_FINISHED, finished) }
    }

    fun setClientId(value: String) {
        prefs.edit { putString(KEY_CLIENT_ID, value) }
    }

    fun setAuthToken(value: String) {
        prefs.edit { putString(KEY_AUTH_TOKEN, value) }
    }

    companion object {
        const val KEY_ALWAYS_FOLLOW_DEMANDS = "always_follow_demands"

        const val KEY_AD_ID = "ad_id"

        const val KEY_INSTALLATION_ID = "installation_id"

        const val KEY_CLIENT_ID = "client_id"

        const val KEY_AUTH_TOKEN = "auth_token"

        /**
         * Private, unlike the other keys, so outside code can only change it through
         * setOnboardingFinished.
         */
        private const val KEY_ONBOARDING_FINISHED = "onboarding_finished"
    }
}
