// Stand-in for the Health Connect client and service, which this machine lacks (see README).
package client

import android.content.Context
import android.content.pm.PackageManager

object HealthClientProvider {
    private var client: HealthClient? = null

    // 3 (available) when the provider package is installed, 1 (unavailable) when it is not.
    fun getSdkStatus(context: Context, providerPackageName: String): Int {
        // Gives only 3 or 1, never Health Connect's 2 for a provider that needs an update.
        return try {
            context.packageManager.getPackageInfo(providerPackageName, 0)
            3
        } catch (_: PackageManager.NameNotFoundException) {
            1
        }
    }

    // The device's one store: the same for every call within one application.
    @Synchronized
    fun getClient(context: Context): HealthClient {
        val application = context.applicationContext
        val current = client
        if (current != null && current.context === application) return current
        return HealthClient(application).also { client = it }
    }
}
