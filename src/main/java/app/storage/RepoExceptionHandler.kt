/*
 * A coroutine exception handler that only logs uncaught failures from repository coroutines. The
 * constructor's key type admits just CoroutineExceptionHandler.Key, so context lookups find this
 * handler.
 */
package app.storage

import android.util.Log
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

class RepoExceptionHandler(key: CoroutineExceptionHandler.Key) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
    /**
     * The failure is logged and nothing is retried or rethrown.
     */
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        Log.e("[quabeza]", "Something went wrong while doing repo ops", exception)
    }
}
