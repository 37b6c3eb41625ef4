// Stand-in for the maker's service registry (axis), which no registry serves.
package tv.athena.core.axis

/**
 * Called by the host's service registry when a service starts and stops.
 */
interface AxisLifecycle {
    fun init()

    fun unInit()
}
