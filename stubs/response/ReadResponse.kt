// Stand-in for the Health Connect client and service, which this machine lacks (see README).
package response

/**
 * Has no page token, so every match returns in one list.
 */
class ReadResponse<T>(val records: List<T>)
