package tv.athena.http.okhttp

import java.util.concurrent.TimeUnit
import okhttp3.CacheControl
import okhttp3.Interceptor
import okhttp3.Response

/**
 * 应用拦截器: lets a request be answered from the cache while the stored response is at most
 * maxAge seconds old.
 */
class NetCacheInterceptor(private val maxAge: Long) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val cacheControl = CacheControl.Builder().maxAge(maxAge.toInt(), TimeUnit.SECONDS).build()
        return chain.proceed(chain.request().newBuilder().cacheControl(cacheControl).build())
    }
}
