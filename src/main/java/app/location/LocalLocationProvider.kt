/*
 * Keeps the geocoded address of the newest last-known fix among the enabled location providers,
 * and replaces it only when refresh runs. Readers see the last value written, or null before any
 * refresh.
 */
package app.location

import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.location.LocationManager
import android.util.Log

/**
 * The geocoded address of the last known location, kept until the next [refresh].
 */
class LocalLocationProvider(private val context: Context) {
    @Volatile
    var address: Address? = null
        private set

    internal val geocoder = Geocoder(context)

    fun refresh() {
        // Any exception is logged and leaves the previous address in place.
        runCatching {
            val manager = context.getSystemService(LocationManager::class.java)
            // The newest fix by time wins among all enabled providers; with no fix at all, refresh
            // returns early and keeps the old address.
            val location = manager.getProviders(true)
                .mapNotNull { manager.getLastKnownLocation(it) }
                .maxByOrNull { it.time } ?: return
            // A null or empty geocoder result sets the address to null.
            address = geocoder.getFromLocation(location.latitude, location.longitude, 1)?.firstOrNull()
        }.onFailure { Log.e("[quabeza]", "Could not refresh the location", it) }
    }
}
