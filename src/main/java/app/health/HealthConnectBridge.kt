/*
 * Bridges the app to Health Connect and returns results as JSON objects or strings: availability
 * and status, per-type record counts, and the latest reading or daily total for each health
 * metric. getSummary and getRecentRecords each get a client and read its granted permissions
 * first. Each record type is read only if its permission is in that set, and a failure on one type
 * never stops the others. Every read goes through readRecords, which builds a time-ranged request,
 * and every reading is written into JSON by addRecord.
 */
package app.health

import android.content.Context
import android.os.Build
import client.HealthClient
import client.HealthClientProvider
import java.time.Instant
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import kotlin.reflect.KClass
import org.json.JSONArray
import org.json.JSONObject
import permission.PermissionMapper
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
import request.ReadRequest
import response.ReadResponse
import time.TimeRange

internal object HealthConnectBridge {
    @JvmField
    val dispatcher = lazy(DispatcherConfig(2))

    @JvmStatic
    fun isAvailable(context: Context): Boolean {
        // Below API 26 the provider is never queried and the device counts as unsupported.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false
        return try {
            // Only a status code of exactly 3 counts as available, and any exception from the
            // provider is treated as unavailable.
            HealthClientProvider.getSdkStatus(context, "com.google.android.apps.healthdata") == 3
        } catch (_: Exception) {
            false
        }
    }

    @JvmStatic
    fun getStatus(context: Context): String {
        // The availability check and the raw sdkStatus below each call the provider separately, so
        // the two fields come from two queries.
        val supported = isAvailable(context)
        val json = JSONObject()
        json.put("ok", true)
        json.put("supported", supported)
        json.put("sdkInt", Build.VERSION.SDK_INT)
        // When the provider throws, -1 is reported, so a caller can tell a failed query from a
        // real status code.
        val sdkStatus = try {
            HealthClientProvider.getSdkStatus(context, "com.google.android.apps.healthdata")
        } catch (_: Exception) {
            -1
        }
        json.put("sdkStatus", sdkStatus)
        // The reason is an empty string when supported, so callers get a string in both cases.
        json.put(
            "reason",
            if (supported) "" else "设备不支持 Health Connect（需 Android 8.0+ 且已安装 Health Connect 服务）"
        )
        return json.toString()
    }

    /**
     * Builds a count of records per metric over the window from TimeWindows.windowStart up to now,
     * keyed by short names such as "hr" and "bp". Each count is the number of records, -1 without
     * permission, or -2 when the read throws.
     */
    suspend fun getSummary(context: Context): JSONObject {
        val client = HealthClientProvider.getClient(context)
        // If the permission lookup fails, the set is empty, so every key below gets -1 and
        // grantedCount is 0.
        val grantedPermissions = try {
            client.openSession().getGrantedPermissions()
        } catch (_: Exception) {
            emptySet()
        }
        // One "now" is shared by every read, so all eleven counts cover the same window.
        val now = Instant.now()
        val start = TimeWindows.windowStart(now, ChronoUnit.DAYS)
        val counts = JSONObject()

        // Each call writes one key into counts, and a later call with the same key would overwrite
        // it.
        putRecordCount(
            grantedPermissions,
            counts,
            client,
            start,
            now,
            "hr",
            HeartRateRecord::class,
        )
        putRecordCount(
            grantedPermissions,
            counts,
            client,
            start,
            now,
            "steps",
            StepsRecord::class,
        )
        putRecordCount(
            grantedPermissions,
            counts,
            client,
            start,
            now,
            "spo2",
            OxygenSaturationRecord::class,
        )
        putRecordCount(
            grantedPermissions,
            counts,
            client,
            start,
            now,
            "bp",
            BloodPressureRecord::class,
        )
        putRecordCount(
            grantedPermissions,
            counts,
            client,
            start,
            now,
            "sugar",
            BloodGlucoseRecord::class,
        )
        putRecordCount(
            grantedPermissions,
            counts,
            client,
            start,
            now,
            "weight",
            WeightRecord::class,
        )
        putRecordCount(
            grantedPermissions,
            counts,
            client,
            start,
            now,
            "fat",
            BodyFatRecord::class,
        )
        putRecordCount(
            grantedPermissions,
            counts,
            client,
            start,
            now,
            "temp",
            BodyTemperatureRecord::class,
        )
        putRecordCount(
            grantedPermissions,
            counts,
            client,
            start,
            now,
            "sleep",
            SleepSessionRecord::class,
        )
        putRecordCount(
            grantedPermissions,
            counts,
            client,
            start,
            now,
            "calories",
            TotalCaloriesRecord::class,
        )
        putRecordCount(
            grantedPermissions,
            counts,
            client,
            start,
            now,
            "distance",
            DistanceRecord::class,
        )

        val json = JSONObject()
        json.put("ok", true)
        json.put("grantedCount", grantedPermissions.size)
        // This is a fixed value; it is not computed from the start instant used above.
        json.put("windowDays", 30)
        json.put("counts", counts)
        return json
    }

    /**
     * Collects at most one item per metric. Instantaneous metrics give their newest reading, while
     * steps and calories give a sum for the current local day. Metrics without permission, without
     * data, or whose read throws are left out, so "count" can be anything from 0 to 9.
     */
    suspend fun getRecentRecords(context: Context): JSONObject {
        val client = HealthClientProvider.getClient(context)
        val granted = try {
            client.openSession().getGrantedPermissions()
        } catch (_: Exception) {
            emptySet()
        }
        val now = Instant.now()
        val items = JSONArray()

        // Each metric has its own try block, so an exception in one read drops only that metric's
        // item.
        try {
            if (hasPermission(granted, HeartRateRecord::class)) {
                val start = TimeWindows.vitalsWindowStart(now, ChronoUnit.DAYS)
                val response = readRecords(client, HeartRateRecord::class, start, now)
                // Takes the newest record first and then the newest sample inside it. If that
                // record has no samples, no heart-rate item is added, even when older records have
                // samples.
                val record = response.records.maxByOrNull { it.time }
                val sample = record?.samples?.maxByOrNull { it.time }
                if (sample != null) {
                    addRecord(
                        items,
                        "hr",
                        sample.bpm,
                        null,
                        "bpm",
                        sample.time.toEpochMilli(),
                    )
                }
            }
        } catch (_: Exception) {
        }
        try {
            if (hasPermission(granted, StepsRecord::class)) {
                // Steps are summed from local midnight to now. Exactly at midnight, start equals
                // end, readRecords throws, and the item is skipped.
                val startOfDay = startOfToday(now)
                val response = readRecords(client, StepsRecord::class, startOfDay, now)
                var total: Long = 0
                for (record in response.records) {
                    total += record.count
                }
                // A zero total adds no item, and the item's timestamp is the read time, not a
                // record time.
                if (total > 0) {
                    addRecord(items, "steps", total, null, "步", now.toEpochMilli())
                }
            }
        } catch (_: Exception) {
        }
        try {
            if (hasPermission(granted, OxygenSaturationRecord::class)) {
                val start = TimeWindows.vitalsWindowStart(now, ChronoUnit.DAYS)
                val response = readRecords(client, OxygenSaturationRecord::class, start, now)
                val latest = response.records.maxByOrNull { it.time }
                if (latest != null) {
                    addRecord(
                        items,
                        "spo2",
                        latest.percentage.value.toDouble(),
                        null,
                        "%",
                        latest.time.toEpochMilli(),
                    )
                }
            }
        } catch (_: Exception) {
        }
        try {
            if (hasPermission(granted, BloodPressureRecord::class)) {
                val start = TimeWindows.vitalsWindowStart(now, ChronoUnit.DAYS)
                val response = readRecords(client, BloodPressureRecord::class, start, now)
                val latest = response.records.maxByOrNull { it.time }
                if (latest != null) {
                    addRecord(
                        items,
                        "bp",
                        latest.systolic.value.toDouble(),
                        latest.diastolic.value.toDouble(),
                        "mmHg",
                        latest.time.toEpochMilli(),
                    )
                }
            }
        } catch (_: Exception) {
        }
        try {
            if (hasPermission(granted, BloodGlucoseRecord::class)) {
                val start = TimeWindows.vitalsWindowStart(now, ChronoUnit.DAYS)
                val response = readRecords(client, BloodGlucoseRecord::class, start, now)
                val latest = response.records.maxByOrNull { it.time }
                if (latest != null) {
                    val value = latest.level.inMillimolesPerLiter
                    // Rounds to one decimal place, for example 5.46 becomes 54.6, then 55, then
                    // 5.5.
                    val rounded = Math.round(value * 10.0) / 10.0
                    addRecord(
                        items,
                        "sugar",
                        rounded,
                        null,
                        "mmol/L",
                        latest.time.toEpochMilli(),
                    )
                }
            }
        } catch (_: Exception) {
        }
        try {
            if (hasPermission(granted, WeightRecord::class)) {
                // Weight and body fat use windowStart, while the vitals here use
                // vitalsWindowStart.
                val start = TimeWindows.windowStart(now, ChronoUnit.DAYS)
                val response = readRecords(client, WeightRecord::class, start, now)
                val latest = response.records.maxByOrNull { it.time }
                if (latest != null) {
                    addRecord(
                        items,
                        "weight",
                        latest.weight.kilograms,
                        null,
                        "kg",
                        latest.time.toEpochMilli(),
                    )
                }
            }
        } catch (_: Exception) {
        }
        try {
            if (hasPermission(granted, BodyFatRecord::class)) {
                val start = TimeWindows.windowStart(now, ChronoUnit.DAYS)
                val response = readRecords(client, BodyFatRecord::class, start, now)
                val latest = response.records.maxByOrNull { it.time }
                if (latest != null) {
                    addRecord(
                        items,
                        "fat",
                        latest.percentage.value,
                        null,
                        "%",
                        latest.time.toEpochMilli(),
                    )
                }
            }
        } catch (_: Exception) {
        }
        try {
            if (hasPermission(granted, BodyTemperatureRecord::class)) {
                val start = TimeWindows.vitalsWindowStart(now, ChronoUnit.DAYS)
                val response = readRecords(client, BodyTemperatureRecord::class, start, now)
                val latest = response.records.maxByOrNull { it.time }
                if (latest != null) {
                    addRecord(
                        items,
                        "temp",
                        latest.temperature.value,
                        null,
                        "°C",
                        latest.time.toEpochMilli(),
                    )
                }
            }
        } catch (_: Exception) {
        }
        try {
            if (hasPermission(granted, TotalCaloriesRecord::class)) {
                val startOfDay = startOfToday(now)
                val response = readRecords(client, TotalCaloriesRecord::class, startOfDay, now)
                // Energy is summed in kilocalories from local midnight. A day of 812.4 and 422.3
                // kcal gives 1234.7, reported as 1235.
                var totalKcal = 0.0
                for (record in response.records) {
                    totalKcal += record.energy.inKilocalories
                }
                if (totalKcal > 0.0) {
                    // Math.round on a Double yields a Long, so val1 holds a whole number.
                    val rounded = Math.round(totalKcal)
                    addRecord(items, "calories", rounded, null, "kcal", now.toEpochMilli())
                }
            }
        } catch (_: Exception) {
        }

        val json = JSONObject()
        json.put("ok", true)
        // Equals the number of metrics that produced an item, not the number of records read.
        json.put("count", items.length())
        json.put("items", items)
        return json
    }

    // Puts -1 when the read permission is missing and -2 when reading fails.
    @JvmStatic
    suspend fun <T : Any> putRecordCount(
        granted: Set<String>,
        counts: JSONObject,
        client: HealthClient,
        start: Instant,
        end: Instant,
        key: String,
        type: KClass<T>
    ) {
        // The permission check runs first, so a missing permission never triggers a read.
        if (!hasPermission(granted, type)) {
            counts.put(key, -1)
            return
        }

        // Any read failure, including the require in readRecords, is recorded as -2 instead of
        // being thrown to getSummary.
        try {
            val response = readRecords(client, type, start, end)
            counts.put(key, response.records.size)
        } catch (_: Exception) {
            counts.put(key, -2)
        }
    }

    @JvmStatic
    fun hasPermission(granted: Set<String>, type: KClass<*>): Boolean {
        // Matching uses the permission string that PermissionMapper derives from the record class
        // against the granted set.
        return granted.contains(PermissionMapper.toPermission(type))
    }

    private suspend fun <T : Any> readRecords(
        client: HealthClient,
        type: KClass<T>,
        start: Instant,
        end: Instant
    ): ReadResponse<T> {
        // Start must be strictly before end; otherwise an IllegalArgumentException is thrown,
        // which callers here catch.
        require(start.isBefore(end)) { "end time needs be after start time" }
        val timeRange = TimeRange(start, end)
        val request = ReadRequest(type, timeRange)
        return client.readRecords(request)
    }

    private fun startOfToday(now: Instant): Instant {
        // Uses the device's default zone at call time, so "today" follows the current system time
        // zone.
        return now.atZone(ZoneId.systemDefault())
            .toLocalDate()
            .atStartOfDay(ZoneId.systemDefault())
            .toInstant()
    }

    @JvmStatic
    fun addRecord(
        items: JSONArray,
        type: String,
        value1: Number,
        value2: Double?,
        unit: String,
        timeMs: Long
    ) {
        // Builds one item with type, val1, unit, timeMs and a constant source. val2 is written
        // only when given, so only blood pressure items carry a diastolic value.
        val item = JSONObject()
        item.put("type", type)
        item.put("val1", value1)
        if (value2 != null) {
            item.put("val2", value2)
        }
        item.put("unit", unit)
        item.put("timeMs", timeMs)
        item.put("source", "health_connect")
        // Appends to the caller's array, so items keep the order in which the metric blocks run.
        items.put(item)
    }
}
