/*
 * Both functions subtract a fixed count of the caller's unit from now, so with ChronoUnit.DAYS
 * they give 30 days back and 7 days back.
 */
package app.health

import java.time.Instant
import java.time.temporal.ChronoUnit

/** Starts of the bridge's read windows. */
internal object TimeWindows {
    // The summary's window (windowDays 30), also used for weight and body fat.
    @JvmStatic
    fun windowStart(now: Instant, unit: ChronoUnit): Instant {
        return now.minus(30, unit)
    }

    // The narrower window of heart rate, SpO2, blood pressure, glucose and temperature.
    @JvmStatic
    fun vitalsWindowStart(now: Instant, unit: ChronoUnit): Instant {
        return now.minus(7, unit)
    }
}
