package tv.athena.http.okhttp

import okhttp3.Interceptor
import okhttp3.Response

/**
 * 网络拦截器: marks each network response storable in the cache for maxAge seconds.
 */
class ResponseCacheInterceptor(private val maxAge: Long) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        return chain.proceed(chain.request()).newBuilder()
            .removeHeader("Pragma")
            .header("Cache-Control", "public, max-age=$maxAge")
            .build()
    }
}
