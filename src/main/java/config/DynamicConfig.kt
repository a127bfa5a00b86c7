package config

import kotlinx.serialization.Serializable

/**
 * The remote config, as the backend sends it and as SdkSettings caches it.
 */
@Serializable
data class DynamicConfig(
    val host: String,
    val ignoredCouponVendors: List<String>,
    val ignoredCouponHosts: List<String>,
    val refreshIntervalMs: Long? = null,
)
