// Stand-in for the Health Connect client and service, which this machine lacks (see README).
package permission

import kotlin.reflect.KClass
import records.BloodGlucoseRecord
import records.BloodPressureRecord
import records.BodyFatRecord
import records.BodyTemperatureRecord
import records.DistanceRecord
import records.HeartRateRecord
import records.OxygenSaturationRecord
import records.SleepSessionRecord
import records.StepsRecord
import records.TotalCaloriesRecord
import records.WeightRecord

/**
 * Gives the read-permission string for eleven record classes; toPermission throws
 * IllegalArgumentException for any other class, though Health Connect itself defines read
 * permissions for more record types.
 */
object PermissionMapper {
    // The platform's Health Connect read permission of each record type.
    val permissions: Map<KClass<*>, String> = mapOf(
        HeartRateRecord::class to "android.permission.health.READ_HEART_RATE",
        StepsRecord::class to "android.permission.health.READ_STEPS",
        OxygenSaturationRecord::class to "android.permission.health.READ_OXYGEN_SATURATION",
        BloodPressureRecord::class to "android.permission.health.READ_BLOOD_PRESSURE",
        BloodGlucoseRecord::class to "android.permission.health.READ_BLOOD_GLUCOSE",
        WeightRecord::class to "android.permission.health.READ_WEIGHT",
        BodyFatRecord::class to "android.permission.health.READ_BODY_FAT",
        BodyTemperatureRecord::class to "android.permission.health.READ_BODY_TEMPERATURE",
        SleepSessionRecord::class to "android.permission.health.READ_SLEEP",
        TotalCaloriesRecord::class to "android.permission.health.READ_TOTAL_CALORIES_BURNED",
        DistanceRecord::class to "android.permission.health.READ_DISTANCE",
    )

    fun toPermission(type: KClass<*>): String {
        return permissions[type] ?: throw IllegalArgumentException("No permission for $type")
    }
}
