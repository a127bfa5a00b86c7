package app.identity

import android.content.Context
import android.content.SharedPreferences

/**
 * The SDK's own preferences file, private to the host app.
 */
fun createPrefs(context: Context): SharedPreferences =
    context.getSharedPreferences("quabeza_sdk", Context.MODE_PRIVATE)
