// Stand-in for the Health Connect client and service, which this machine lacks (see README).
package records

import java.time.Instant

/**
 * Every record here carries one instant, whereas Health Connect's interval records, such as steps
 * and heart rate, have a start and an end time.
 */
interface Record {
    val time: Instant
}

data class Percentage(val value: Double)

data class Pressure(val value: Double)

data class BloodGlucose(val inMillimolesPerLiter: Double)

data class Mass(val kilograms: Double)

data class Temperature(val value: Double)

data class Energy(val inKilocalories: Double)

data class HeartRateRecord(override val time: Instant, val samples: List<Sample>) : Record {
    data class Sample(val time: Instant, val bpm: Long)
}

data class StepsRecord(override val time: Instant, val count: Long) : Record

data class OxygenSaturationRecord(override val time: Instant, val percentage: Percentage) : Record

data class BloodPressureRecord(
    override val time: Instant,
    val systolic: Pressure,
    val diastolic: Pressure,
) : Record

data class BloodGlucoseRecord(override val time: Instant, val level: BloodGlucose) : Record

data class WeightRecord(override val time: Instant, val weight: Mass) : Record

data class BodyFatRecord(override val time: Instant, val percentage: Percentage) : Record

data class BodyTemperatureRecord(override val time: Instant, val temperature: Temperature) : Record

data class SleepSessionRecord(override val time: Instant) : Record

data class DistanceRecord(override val time: Instant) : Record

data class TotalCaloriesRecord(override val time: Instant, val energy: Energy) : Record
