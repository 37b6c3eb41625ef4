// Stand-in for the maker's utility library, which no registry serves.
package tv.athena.util

import android.content.Context
import java.io.File

object StorageUtils {
    fun getCacheDir(context: Context): File = context.cacheDir
}
