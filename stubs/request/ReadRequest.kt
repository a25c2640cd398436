// Stand-in for the Health Connect client and service, which this machine lacks (see README).
package request

import kotlin.reflect.KClass
import time.TimeRange

/**
 * Has no page size or sort order, unlike Health Connect's ReadRecordsRequest.
 */
class ReadRequest<T : Any>(val type: KClass<T>, val timeRange: TimeRange)
