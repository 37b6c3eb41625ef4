// Stand-in for the maker's utility library, which no registry serves: hands on to Gson.
package tv.athena.util

import com.google.gson.Gson
import java.lang.reflect.Type

object JsonParser {
    private val gson = Gson()

    fun <T> parseObject(json: String, type: Type): T? = gson.fromJson<T>(json, type)
}
