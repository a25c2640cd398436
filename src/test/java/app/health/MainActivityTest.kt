/*
 * Drives the launcher activity under Robolectric and parses each line of its TextView as JSON. The
 * first line is the status. With the provider package installed, the background read appends the
 * summary and recent records, so the first test waits for three lines. Without the provider, only
 * the status line may ever appear.
 */
package app.health

import android.app.Activity
import android.app.Application
import android.content.pm.PackageInfo
import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import client.HealthClientProvider
import java.time.Instant
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import records.HeartRateRecord
import records.Mass
import records.WeightRecord

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    // Starts the activity of the app's launcher entry and returns the view it shows.
    private fun launch(): TextView {
        // Takes the activity from the manifest's launcher entry; !! fails the test if the package
        // has no launch intent. setup runs create, start and resume, so onCreate has already made
        // the TextView the content's single child.
        val intent = app.packageManager.getLaunchIntentForPackage("app.health")!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        return (activity.findViewById<ViewGroup>(android.R.id.content) as ViewGroup).getChildAt(0) as TextView
    }

    /**
     * Polls for up to 10 seconds. Each pass sleeps 10 ms so the background coroutine can progress,
     * then runs the tasks queued on the main looper, which applies the runOnUiThread appends. On
     * timeout it returns quietly and leaves the line-count assertion to fail.
     */
    private fun idleFor(text: TextView, lines: Int) {
        val deadline = System.currentTimeMillis() + 10_000
        while (text.text.lines().size < lines && System.currentTimeMillis() < deadline) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun showsStatusSummaryAndLatestReadings() {
        // Only heart rate and weight are granted, so steps reads -1 and the items hold exactly
        // these two readings.
        shadowOf(app).grantPermissions(
            "android.permission.health.READ_HEART_RATE",
            "android.permission.health.READ_WEIGHT",
        )
        // With the provider package installed, the activity goes on to start its background read.
        shadowOf(app.packageManager).installPackage(
            PackageInfo().apply { packageName = "com.google.android.apps.healthdata" }
        )
        val now = Instant.now()
        // Inserted before launch so the first read already sees them; both lie well inside the
        // 7-day and 30-day windows.
        HealthClientProvider.getClient(app).insertRecords(
            listOf(
                HeartRateRecord(now.minusSeconds(60), listOf(HeartRateRecord.Sample(now.minusSeconds(60), 64))),
                WeightRecord(now.minusSeconds(3600), Mass(71.5)),
            )
        )

        val text = launch()
        idleFor(text, 3)
        val lines = text.text.lines()
        assertEquals(3, lines.size)
        assertTrue(JSONObject(lines[0]).getBoolean("supported"))
        val counts = JSONObject(lines[1]).getJSONObject("counts")
        assertEquals(1, counts.getInt("hr"))
        assertEquals(1, counts.getInt("weight"))
        assertEquals(-1, counts.getInt("steps"))
        val items = JSONObject(lines[2]).getJSONArray("items")
        assertEquals(2, items.length())
        // The test expects hr ahead of weight in the items array.
        assertEquals("hr", items.getJSONObject(0).getString("type"))
        assertEquals(64, items.getJSONObject(0).getInt("val1"))
        assertEquals(71.5, items.getJSONObject(1).getDouble("val1"), 0.0)
    }

    @Test
    fun showsOnlyTheStatusWithoutTheProvider() {
        val text = launch()
        // The pause and idle give any stray background update time to land, so a second line would
        // be caught by the size check.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        val lines = text.text.lines()
        assertEquals(1, lines.size)
        val status = JSONObject(lines[0])
        assertFalse(status.getBoolean("supported"))
        assertTrue(status.getString("reason").isNotEmpty())
    }
}
