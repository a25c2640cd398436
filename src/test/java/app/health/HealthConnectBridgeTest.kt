/*
 * Checks HealthConnectBridge's JSON output under Robolectric against the in-memory client. Each
 * test grants permissions on the application's shadow, inserts records into the client that
 * getClient returns for this application, then reads back status, summary counts or recent items.
 * All times are set relative to one now captured at construction. That way a record lands inside
 * or outside the 30-day and 7-day windows by a margin of days, not milliseconds.
 */
package app.health

import android.app.Application
import android.content.pm.PackageInfo
import client.HealthClientProvider
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import kotlin.reflect.KClass
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import permission.PermissionMapper
import records.BloodGlucose
import records.BloodGlucoseRecord
import records.BloodPressureRecord
import records.Energy
import records.HeartRateRecord
import records.Mass
import records.OxygenSaturationRecord
import records.Percentage
import records.Pressure
import records.StepsRecord
import records.TotalCaloriesRecord
import records.WeightRecord

@RunWith(RobolectricTestRunner::class)
class HealthConnectBridgeTest {
    private val context: Application = RuntimeEnvironment.getApplication()
    /**
     * getClient hands back this one store for every call with this application, so records
     * inserted here are what later reads in the same test see.
     */
    private val client = HealthClientProvider.getClient(context)
    private val now = Instant.now()
    /**
     * Local midnight in the system zone. Halving the span to now keeps the today instant inside
     * the current day and never after now, e.g. now at 10:00 gives 05:00.
     */
    private val startOfToday = now.atZone(ZoneId.systemDefault()).toLocalDate()
        .atStartOfDay(ZoneId.systemDefault()).toInstant()
    // Between the local day's start and now.
    private val today = startOfToday.plus(Duration.between(startOfToday, now).dividedBy(2))

    /**
     * Maps each record class to its read permission and grants them all at once; a class missing
     * from PermissionMapper throws IllegalArgumentException.
     */
    private fun grant(vararg types: KClass<*>) {
        shadowOf(context).grantPermissions(*types.map { PermissionMapper.toPermission(it) }.toTypedArray())
    }

    private fun ago(amount: Long, unit: ChronoUnit) = now.minus(amount, unit)

    /**
     * Indexes the items array by its type field. associateBy keeps only the last object of a
     * repeated type, so each test can check at most one item per type.
     */
    private fun itemsByType(json: JSONObject): Map<String, JSONObject> {
        val items = json.getJSONArray("items")
        return (0 until items.length()).map { items.getJSONObject(it) }.associateBy { it.getString("type") }
    }

    /**
     * Status depends only on whether the provider package is installed: sdkStatus 1 with a
     * non-empty reason without it, 3 with an empty reason once it is installed.
     */
    @Test
    fun statusFollowsTheProviderPackage() {
        var status = JSONObject(HealthConnectBridge.getStatus(context))
        assertFalse(status.getBoolean("supported"))
        assertEquals(1, status.getInt("sdkStatus"))
        assertTrue(status.getString("reason").isNotEmpty())
        assertFalse(HealthConnectBridge.isAvailable(context))

        shadowOf(context.packageManager).installPackage(
            PackageInfo().apply { packageName = "com.google.android.apps.healthdata" }
        )
        status = JSONObject(HealthConnectBridge.getStatus(context))
        assertTrue(status.getBoolean("supported"))
        assertEquals(3, status.getInt("sdkStatus"))
        assertEquals("", status.getString("reason"))
    }

    @Test
    fun windowsBoundWhatIsCountedAndReported() = runBlocking {
        grant(HeartRateRecord::class, WeightRecord::class)
        client.insertRecords(
            listOf(
                HeartRateRecord(ago(20, ChronoUnit.DAYS), listOf(HeartRateRecord.Sample(ago(20, ChronoUnit.DAYS), 70))),
                HeartRateRecord(ago(40, ChronoUnit.DAYS), listOf(HeartRateRecord.Sample(ago(40, ChronoUnit.DAYS), 71))),
                WeightRecord(ago(20, ChronoUnit.DAYS), Mass(70.5)),
                StepsRecord(today, 100),
            )
        )

        val summary = HealthConnectBridge.getSummary(context)
        val counts = summary.getJSONObject("counts")
        // Of the two heart-rate records only the 20-day-old one lies in the 30-day window, so the
        // 40-day one is not counted.
        assertEquals(1, counts.getInt("hr"))
        assertEquals(1, counts.getInt("weight"))
        // A steps record is stored, but its permission was never granted, and the summary reports
        // that as -1 rather than a count.
        assertEquals(-1, counts.getInt("steps"))
        assertEquals(2, summary.getInt("grantedCount"))
        assertEquals(30, summary.getInt("windowDays"))

        val items = itemsByType(HealthConnectBridge.getRecentRecords(context))
        // Weight uses the 30-day window, so the 20-day-old reading is reported. The heart rate of
        // the same age lies outside the 7-day vitals window and gives no hr item.
        assertEquals(70.5, items.getValue("weight").getDouble("val1"), 0.0)
        assertFalse(items.containsKey("hr"))
    }

    @Test
    fun failedReadPutsMinusTwoForItsOwnKeyOnly() = runBlocking {
        // The existing hr entry shows that putRecordCount writes only the key it is given.
        val counts = JSONObject().put("hr", 5)
        val granted = setOf(PermissionMapper.toPermission(StepsRecord::class))
        // Steps is in the granted set and the range runs from now to now; the test expects -2
        // here, not the -1 of an ungranted type.
        HealthConnectBridge.putRecordCount(granted, counts, client, now, now, "steps", StepsRecord::class)
        assertEquals(-2, counts.getInt("steps"))
        assertEquals(5, counts.getInt("hr"))
    }

    @Test
    fun latestReadings() = runBlocking {
        // Oxygen saturation is left ungranted, so its stored record must not produce a spo2 item.
        grant(
            HeartRateRecord::class, StepsRecord::class, TotalCaloriesRecord::class,
            BloodGlucoseRecord::class, BloodPressureRecord::class,
        )
        client.insertRecords(
            listOf(
                HeartRateRecord(
                    ago(60, ChronoUnit.MINUTES),
                    listOf(
                        HeartRateRecord.Sample(ago(60, ChronoUnit.MINUTES), 60),
                        HeartRateRecord.Sample(ago(50, ChronoUnit.MINUTES), 72),
                    ),
                ),
                HeartRateRecord(ago(3, ChronoUnit.HOURS), listOf(HeartRateRecord.Sample(ago(10, ChronoUnit.MINUTES), 99))),
                StepsRecord(today, 3000),
                StepsRecord(today, 1234),
                StepsRecord(startOfToday.minus(1, ChronoUnit.HOURS), 500),
                TotalCaloriesRecord(today, Energy(1000.4)),
                TotalCaloriesRecord(today, Energy(234.2)),
                BloodGlucoseRecord(ago(1, ChronoUnit.HOURS), BloodGlucose(5.46)),
                BloodPressureRecord(ago(1, ChronoUnit.HOURS), Pressure(120.0), Pressure(80.0)),
                OxygenSaturationRecord(ago(1, ChronoUnit.HOURS), Percentage(98.0)),
            )
        )

        val items = itemsByType(HealthConnectBridge.getRecentRecords(context))
        // The expected value is 72, not 99. It is the last sample of the record with the latest
        // time (60 minutes ago), although the 3-hour-old record holds a sample from 10 minutes
        // ago. Asserting 72L also requires val1 to be stored as a Long.
        assertEquals(72L, items.getValue("hr").get("val1"))
        // 3000 + 1234 recorded today gives 4234. The 500 an hour before local midnight falls
        // outside today and is not added.
        assertEquals(4234L, items.getValue("steps").get("val1"))
        // 1000.4 + 234.2 = 1234.6 kcal, expected rounded to the Long 1235.
        assertEquals(1235L, items.getValue("calories").get("val1"))
        // 5.46 mmol/L is expected as 5.5, with one decimal place.
        assertEquals(5.5, items.getValue("sugar").getDouble("val1"), 0.0)
        assertEquals(120.0, items.getValue("bp").getDouble("val1"), 0.0)
        assertEquals(80.0, items.getValue("bp").getDouble("val2"), 0.0)
        assertFalse(items.containsKey("spo2"))
    }
}
