package app.network

import io.ktor.client.plugins.logging.Logger

/**
 * Implements Ktor's Logger so logging can be installed without output.
 */
class HttpLogSink : Logger {
    // HTTP client log output is discarded
    override fun log(message: String) {
    }
}
