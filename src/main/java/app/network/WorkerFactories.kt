package app.network

import app.identity.SdkSettings
import app.quabeza.sdk.external.CouponsSdkFacade

/** The facade's settings, for the sync worker. */
class ConfigStoreFactory {
    companion object : () -> SdkSettings {
        override fun invoke() = CouponsSdkFacade.sdkConfig
    }
}

/** The repository's backend client, for the sync worker. */
class RemoteSourceFactory {
    companion object : () -> RemoteConfigSource {
        override fun invoke() = CouponsSdkFacade.couponsRepo.remoteConfigSource
    }
}
