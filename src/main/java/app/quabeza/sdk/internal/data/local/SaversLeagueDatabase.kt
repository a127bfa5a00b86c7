/*
 * The Room database with the coupons and demands tables and their DAOs. The converters store a
 * LocalDateTime as its ISO text and a Set<String> as a JSON array string, so a coupon's countries
 * fit in one column.
 */
package app.quabeza.sdk.internal.data.local

import androidx.room.Dao
import androidx.room.Database
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.RoomDatabase
import androidx.room.TypeConverter
import androidx.room.TypeConverters
import app.model.CouponEntity
import app.model.DemandEntity
import java.time.LocalDateTime
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

@Database(entities = [CouponEntity::class, DemandEntity::class], version = 1, exportSchema = false)
@TypeConverters(Converters::class)
abstract class SaversLeagueDatabase : RoomDatabase() {
    abstract fun couponDao(): CouponDao

    abstract fun demandDao(): DemandDao
}

@Dao
interface CouponDao {
    /**
     * REPLACE overwrites a coupon whose id is already stored, so fetching the same coupon again
     * updates its row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(coupons: List<CouponEntity>)

    @Query("SELECT * FROM coupons")
    suspend fun getAll(): List<CouponEntity>
}

@Dao
interface DemandDao {
    /**
     * Uses Room's default ABORT strategy on an id conflict.
     */
    @Insert
    suspend fun insertAll(demands: List<DemandEntity>)

    @Query("SELECT * FROM demands")
    suspend fun getAll(): List<DemandEntity>
}

class Converters {
    @TypeConverter
    fun fromDate(value: LocalDateTime?): String? = value?.toString()

    @TypeConverter
    fun toDate(value: String?): LocalDateTime? = value?.let(LocalDateTime::parse)

    @TypeConverter
    fun fromSet(value: Set<String>): String = Json.encodeToString(value)

    @TypeConverter
    fun toSet(value: String): Set<String> = Json.decodeFromString(value)
}
