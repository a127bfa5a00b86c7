/*
 * Builds the Room database from the owner's application context, while the companion supplies the
 * facade's repository as a no-argument function.
 */
package app.storage

import androidx.room.Room
import app.quabeza.sdk.external.CouponsSdkFacade
import app.quabeza.sdk.internal.data.local.SaversLeagueDatabase

class DatabaseFactory(private val owner:AppDatabase) : () -> SaversLeagueDatabase{
    override fun invoke(): SaversLeagueDatabase {
        // Using the application context avoids holding a shorter-lived one.
        // fallbackToDestructiveMigration drops and recreates the tables when no migration path
        // exists, losing any stored rows.
        return Room.databaseBuilder(owner.context.applicationContext, SaversLeagueDatabase::class.java, "quabeza")
            .fallbackToDestructiveMigration()
            .build()
    }

    /** The facade's repository, for the sync worker. */
    companion object : () -> AppDatabase {
        override fun invoke() = CouponsSdkFacade.couponsRepo
    }
}
