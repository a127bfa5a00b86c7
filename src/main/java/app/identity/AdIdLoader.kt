/*
 * Stores one identifier for this install in the SDK preferences, and only while no advertising id
 * is stored yet. It saves the advertising id when a provider exists, and otherwise a random UUID
 * as the installation id. Any exception, including a failed id lookup, is caught and logged, so
 * load never throws.
 */
package app.identity

import android.util.Log
import androidx.ads.identifier.AdvertisingIdClient
import androidx.core.content.edit
import java.util.UUID

class AdIdLoader(private val settings: SdkSettings) {
    suspend fun load() {
        runCatching {
            // Store the advertising id if available, otherwise keep a random installation id
            if (settings.prefs.getString(SdkSettings.KEY_AD_ID, null).isNullOrEmpty()) {
                // When a provider is available, the ad id is written even if an installation id
                // exists. A UUID is generated only when none is stored, so repeated calls keep the
                // same one.
                if (AdvertisingIdClient.isAdvertisingIdProviderAvailable(settings.context)) {
                    settings.prefs.edit {
                        // get() waits for the id future to complete, and a failed lookup surfaces
                        // here as an exception that runCatching absorbs.
                        putString(SdkSettings.KEY_AD_ID, AdvertisingIdClient.getAdvertisingIdInfo(settings.context).get().id)
                    }
                } else if (settings.prefs.getString(SdkSettings.KEY_INSTALLATION_ID, null).isNullOrEmpty()) {
                    settings.prefs.edit {
                        putString(SdkSettings.KEY_INSTALLATION_ID, UUID.randomUUID().toString())
                    }
                }
            }
        }.onFailure { error -> Log.e("[quabeza]", "something went wrong while generating tracking id") }
    }
}
