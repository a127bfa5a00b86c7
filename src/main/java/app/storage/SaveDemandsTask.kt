/*
 * Fetches demands for a client and keeps those for the device country or with no country. It maps
 * them to DemandEntity rows and saves them in one Room transaction, and a failure is logged and
 * returned as a failed Result.
 */
package app.storage

import android.util.Log
import androidx.room.withTransaction
import app.model.DemandEntity

class SaveDemandsTask(
    private val repository: AppDatabase,
    private val clientId: String
) {
    suspend fun run() = runCatching {
        val response = repository.remoteConfigSource.fetchDemands(clientId)
        Log.i("[quabeza]", "retrieved demands: ${response.items.size}")
        val countryCode = repository.settings.countryCode
        val demands = response.items.filter {
            val code = it.country
            // Only the item's code is lowercased, since countryCode already is: "FR" is kept for
            // device "fr". Items whose country is null or empty are always kept.
            countryCode.isNullOrEmpty() || code.isNullOrEmpty() || code.lowercase() == countryCode
        }.map {
            DemandEntity(
                0,
                it.name,
                it.url,
                it.country,
                null,
                0
            )
        }

        // The logged count is taken after filtering and before the transaction runs.
        Log.i("[quabeza]", "saved demands: ${demands.size}")
        // The repository's save steps commit or roll back as one unit.
        repository.database.value.withTransaction {
            repository.saveDemandsTransaction(demands)
        }
    }.onFailure {
        Log.e("[quabeza]", "Something went wrong while saving demands", it)
    }
}
