/*
 * Adds client-id and auth-token headers, read from the stored preferences, to a request, as a
 * block usable where a HeadersBuilder lambda is expected.
 */
package app.network

import app.identity.SdkSettings
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.http.HeadersBuilder

class ClientHeadersBlock(
    private val remoteConfigSource: RemoteConfigSource,
    private val requestBuilder: HttpRequestBuilder
) : (HeadersBuilder) -> Unit {
    /**
     * Missing preference values are sent as empty strings. append adds values rather than
     * replacing them, so running the block twice on one request repeats both headers.
     */
    override fun invoke(value: HeadersBuilder) {
        val clientId = remoteConfigSource.sdkSettings.value.prefs.getString(SdkSettings.KEY_CLIENT_ID, "") ?: ""
        val authToken = remoteConfigSource.sdkSettings.value.prefs.getString(SdkSettings.KEY_AUTH_TOKEN, "") ?: ""
        requestBuilder.headers.append("client-id", clientId)
        requestBuilder.headers.append("auth-token", authToken)
    }
}
