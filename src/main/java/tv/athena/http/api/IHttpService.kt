/*
 * Declares the HTTP client contract: callers obtain an interface-backed service through create,
 * build an IRequest for a result type through buildRequest, and change settings through config.
 * IHttpConfig is a fluent builder whose setters return the same config type for chaining, and
 * apply hands back an IHttpService.
 */
package tv.athena.http.api

import java.util.concurrent.TimeUnit

/**
 *
 * Desc: IHttpService
 *
 */
interface IHttpService {
    /**
     * config http
     */
    fun config(): IHttpConfig

    /**
     * create service through interface
     */
    fun <T> create(service: Class<T>): T

    /**
     * build Request
     */
    fun <T> buildRequest(resultType: Class<T>): IRequest<T>

    /**
     * HttpConfig
     */
    interface IHttpConfig {
        // Returns an IHttpService, so a chain of config calls can end back at the service.
        fun apply(): IHttpService
        // Takes varargs, so several interceptors can be added in one call.
        fun addRequestInterceptor(vararg requestInterceptor: IRequestInterceptor): IHttpConfig
        fun addResponseInterceptor(vararg interceptor: IResponseInterceptor): IHttpConfig
        fun addRequestAdapterFactory(requestAdapterFactory: RequestAdapter.Factory): IHttpConfig

        // Each timeout pairs a length with a TimeUnit, so the number alone has no fixed unit.
        fun setConnectTimeout(connTimeOut: Long, unit: TimeUnit): IHttpConfig
        fun readTimeout(timeout: Long, unit: TimeUnit): IHttpConfig
        fun writeTimeout(timeout: Long, unit: TimeUnit): IHttpConfig
        fun dns(dns: IDns): IHttpConfig
        fun convertToHttps(convertToHttps: Boolean): IHttpConfig

        fun useCache(useCache: Boolean): IHttpConfig

        fun useLog(useLog: Boolean): IHttpConfig
        fun setCacheMaxAge(maxAge: Long): IHttpConfig
        fun setCurrentRetryCount(retryCount: Int): IHttpConfig

        fun putBaseUrlMapping(key: String, url: String): IHttpConfig
        fun reportMatrixReturnCode(sCode: Int): IHttpConfig
    }
}
