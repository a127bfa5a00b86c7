// Stand-in for the ad service's androidx.ads.identifier.AdvertisingIdClient, which no registry serves
// here. It reports no provider unless a test's own call sets providerId.
package androidx.ads.identifier

import android.content.Context
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Future

class AdvertisingIdInfo(val id: String)

object AdvertisingIdClient {
    @Volatile
    var providerId: String? = null

    fun isAdvertisingIdProviderAvailable(context: Context) = providerId != null

    fun getAdvertisingIdInfo(context: Context): Future<AdvertisingIdInfo> =
        providerId?.let { CompletableFuture.completedFuture(AdvertisingIdInfo(it)) }
            ?: CompletableFuture.failedFuture(IllegalStateException("no advertising id provider"))
}
