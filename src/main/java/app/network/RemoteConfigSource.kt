/*
 * Reads config, coupons and demands from the backend over Ktor's CIO engine and decodes the JSON
 * into the serializable types below. Each call goes through the private get. It joins baseUrl and
 * a path, adds the client headers built from this source and the request, then applies the
 * caller's parameters. The join is plain concatenation, so a base ending in /api/ plus coupons
 * gives /api/coupons, while a base without the trailing slash would run the path into the last
 * segment.
 */
package app.network

import app.identity.SdkSettings
import app.serialization.LocalDateTimeSerializer
import config.DynamicConfig
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.get
import io.ktor.client.request.headers
import io.ktor.client.request.parameter
import io.ktor.serialization.kotlinx.json.json
import java.time.LocalDateTime
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * The coupons backend at [baseUrl]. Every request carries the client headers; an answer other
 * than 2xx throws.
 */
class RemoteConfigSource(
    val sdkSettings: Lazy<SdkSettings>,
    private val baseUrl: String,
) {
    private val client = HttpClient(CIO) {
        // With expectSuccess, a non-2xx status throws a response exception before any body is
        // decoded.
        expectSuccess = true
        // ignoreUnknownKeys lets the backend send extra fields without failing decoding.
        install(ContentNegotiation) { json(Json { ignoreUnknownKeys = true }) }
        install(Logging) { logger = HttpLogSink() }
    }

    suspend fun fetch(): ConfigResponse = get("config")

    suspend fun fetchCoupons(clientId: String, includeUsed: Boolean): ItemsResponse<RemoteCoupon> =
        get("coupons") {
            parameter("clientId", clientId)
            // Sent as the text true or false.
            parameter("includeUsed", includeUsed)
        }

    suspend fun fetchDemands(clientId: String): ItemsResponse<RemoteDemand> =
        get("demands") { parameter("clientId", clientId) }

    /**
     * Being inline and reified lets body() decode into the T of each call site, such as
     * ItemsResponse<RemoteCoupon>.
     */
    private suspend inline fun <reified T> get(path: String, block: HttpRequestBuilder.() -> Unit = {}): T =
        client.get(baseUrl + path) {
            headers(ClientHeadersBlock(this@RemoteConfigSource, this))
            // Runs after the headers are added, so the caller's parameters join a request that
            // already carries them.
            block()
        }.body()
}

@Serializable
data class ConfigResponse(val config: DynamicConfig)

@Serializable
data class ItemsResponse<T>(val items: List<T>)

/**
 * category defaults to null when absent; both dates must be present and are parsed by
 * LocalDateTimeSerializer.
 */
@Serializable
data class RemoteCoupon(
    val id: String,
    val title: String,
    @Serializable(with = LocalDateTimeSerializer::class) val startDate: LocalDateTime,
    @Serializable(with = LocalDateTimeSerializer::class) val endDate: LocalDateTime,
    val description: String,
    val code: String,
    val category: String? = null,
    val countries: List<String>,
)

@Serializable
data class RemoteDemand(val name: String, val url: String, val country: String? = null)
