/*
 * Shows the bridge's status JSON at once. Only when the provider is available does it read the
 * summary and recent records on the bridge's dispatcher, off the main thread. It then appends both
 * as two more lines through runOnUiThread, because the TextView may only be changed on the UI
 * thread.
 */
package app.health

import android.app.Activity
import android.os.Bundle
import android.widget.TextView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class MainActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val text = TextView(this)
        text.text = HealthConnectBridge.getStatus(this)
        setContentView(text)
        if (!HealthConnectBridge.isAvailable(this)) return

        CoroutineScope(HealthConnectBridge.dispatcher.value).launch {
            val summary = HealthConnectBridge.getSummary(this@MainActivity)
            val recent = HealthConnectBridge.getRecentRecords(this@MainActivity)
            runOnUiThread { text.append("\n$summary\n$recent") }
        }
    }
}
