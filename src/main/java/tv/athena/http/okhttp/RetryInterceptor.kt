package tv.athena.http.okhttp

import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response

/**
 * 失败重试: an IOException or a non-2xx response is tried again, up to retryCount more times; the
 * last outcome is handed on.
 */
class RetryInterceptor(private val retryCount: Int) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        var tries = 0
        while (true) {
            try {
                val response = chain.proceed(chain.request())
                if (response.isSuccessful || tries >= retryCount) {
                    return response
                }
                response.close()
            } catch (e: IOException) {
                if (tries >= retryCount) {
                    throw e
                }
            }
            tries++
        }
    }
}
