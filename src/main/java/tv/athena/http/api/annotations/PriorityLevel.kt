/*
 * Integer priority constants, where HIGH is numerically above NORMAL.
 */
package tv.athena.http.api.annotations

object PriorityLevel {
    const val NORMAL = 1
    const val HIGH = 2
}
