// Stand-in for the maker's logging library, which no registry serves: writes through android.util.Log.
package tv.athena.klog.api

import android.util.Log

object KLog {
    fun d(tag: String, message: String) {
        Log.d(tag, message)
    }

    fun e(tag: String, message: String, t: Throwable?) {
        Log.e(tag, message, t)
    }
}
