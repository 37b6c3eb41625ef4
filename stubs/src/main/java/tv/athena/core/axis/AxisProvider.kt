// Stand-in for the maker's service registry (axis), which no registry serves. The registry itself
// is not rebuilt: an app calls the generated binder's buildAxisPoint, as the registry would.
package tv.athena.core.axis

interface AxisProvider<T> {
    fun buildAxisPoint(cls: Class<T>): T
}
