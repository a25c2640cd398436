// Stand-in for the Health Connect client and service, which this machine lacks (see README).
package time

import java.time.Instant

/**
 * Both ends are required; Health Connect's TimeRangeFilter also allows open-ended ranges.
 */
class TimeRange(val start: Instant, val end: Instant)
