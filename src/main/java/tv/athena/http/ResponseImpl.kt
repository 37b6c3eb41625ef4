/*
 * Holds an HTTP response's status, headers and OkHttp body, and turns the body into the requested
 * type. String types get the body text, InputStream types get the raw byte stream, and other types
 * are parsed from JSON. The body text is read once and cached.
 */
package tv.athena.http

import java.io.InputStream
import java.lang.reflect.Type
import java.util.LinkedHashMap

import okhttp3.ResponseBody

import tv.athena.http.api.IRequest
import tv.athena.http.api.IResponse
import tv.athena.util.JsonParser

class ResponseImpl<T>(private val mResponseType: Type) : IResponse<T> {

    var mCode: Int? = -1
    var mContent: String? = null
    var mHeaders: MutableMap<String, String> = LinkedHashMap()
    var okHttpResponseBody: ResponseBody? = null
    var isClose = false
    var mRequest: IRequest<T>? = null

    /**
     * Any exception yields null, including a JSON parse failure or a null body, where the !!
     * throws.
     */
    override fun getResult(): T? {
        try {
            if (mResponseType is Class<*>) {
                if (String::class.java.isAssignableFrom(mResponseType)) {
                    return getContent() as T
                }

                if (InputStream::class.java.isAssignableFrom(mResponseType)) {
                    return okHttpResponseBody?.byteStream() as T?
                }
            }

            return JsonParser.parseObject(getContent()!!, mResponseType)
        } catch (e: Exception) {
            return null
        }
    }

    override fun getRequest(): IRequest<T>? {
        return mRequest
    }

    fun getContent(): String? {
        if (!isClose) {
            // After the single read, isClose stays true, so an empty or null body is never read
            // again.
            if (mContent.isNullOrEmpty()) {
                mContent = okHttpResponseBody?.string()
                isClose = true
            }
        }
        return mContent
    }

    override fun getHeaders(): Map<String, String> {
        return mHeaders
    }

    override fun getStatusCode(): Int {
        // A null code maps to -1, the same as the initial value.
        return mCode ?: -1
    }

    override fun getHeader(key: String): String? {
        return mHeaders[key]
    }

    override fun toString(): String {
        return "ResponseImpl(mCode=$mCode, mHeaders=$mHeaders)"
    }
}
