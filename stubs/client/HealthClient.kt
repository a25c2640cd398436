// Stand-in for the Health Connect client and service, which this machine lacks (see README).
package client

import android.content.Context
import android.content.pm.PackageManager
import java.util.concurrent.CopyOnWriteArrayList
import permission.PermissionMapper
import records.Record
import request.ReadRequest
import response.ReadResponse

class HealthClient(val context: Context) {
    private val records = CopyOnWriteArrayList<Record>()

    fun openSession(): Session = Session()

    // The stored records of the request's type whose time t has start <= t < end.
    suspend fun <T : Any> readRecords(request: ReadRequest<T>): ReadResponse<T> {
        // Reads without checking any permission, unlike Health Connect, which throws a
        // SecurityException when the read permission is not granted.
        val range = request.timeRange
        val found = records.filterIsInstance(request.type.java)
            .filter { val t = (it as Record).time; !t.isBefore(range.start) && t.isBefore(range.end) }
        return ReadResponse(found)
    }

    // On a phone other apps write this data; here tests and runs do.
    fun insertRecords(records: List<Record>) {
        this.records.addAll(records)
    }

    inner class Session {
        // The Health Connect permissions that Android has granted the app.
        suspend fun getGrantedPermissions(): Set<String> {
            return PermissionMapper.permissions.values.filter {
                context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED
            }.toSet()
        }
    }
}
