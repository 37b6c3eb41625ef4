// Stand-in for the maker's utility library, which no registry serves.
package tv.athena.util

import android.content.Context

object RuntimeInfo {
    private var sAppContext: Context? = null

    /**
     * The app hands in its Context once at start.
     */
    fun setSAppContext(context: Context) {
        sAppContext = context.applicationContext ?: context
    }

    fun getSAppContext(): Context = checkNotNull(sAppContext) { "RuntimeInfo.setSAppContext was not called" }
}
