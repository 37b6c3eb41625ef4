/*
 * Turns calls on annotated service interfaces into HTTP requests, and holds the settings those
 * requests use. create returns a dynamic proxy, and each call on it goes to loadApiService.
 * loadApiService parses the method and parameter annotations into a request, sets the request's
 * response type from the generic return type, and hands the request to the first adapter factory
 * that accepts that return type. HttpConfigImpl, obtained from config, writes settings straight
 * into this service's fields and lists, and its apply then passes the service to HttpManager.
 */
package tv.athena.http

import android.util.Log
import tv.athena.annotation.ServiceRegister
import tv.athena.core.axis.AxisLifecycle
import tv.athena.http.annotationconverter.AnnotationConverter
import tv.athena.http.api.IDns
import tv.athena.http.api.IHttpService
import tv.athena.http.api.IRequest
import tv.athena.http.api.IRequestInterceptor
import tv.athena.http.api.IResponseInterceptor
import tv.athena.http.api.RequestAdapter
import tv.athena.http.report.MetricsRespInterceptor
import tv.athena.util.ClazzTypeUtils
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.lang.reflect.Type
import java.net.ProxySelector
import java.util.Collections
import java.util.concurrent.TimeUnit
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager

@ServiceRegister(serviceInterface = IHttpService::class)
class HttpService : IHttpService, AxisLifecycle {

    var useLog = false
    var useCache = false
    var maxAge: Long = 0
    var retryCount = 0
    var convertToHttps = false
    var connTimeout: Long = 10_000
    /**
     * connTimeout, readTimeout and writeTimeout hold milliseconds, because their setters convert
     * through TimeUnit.toMillis. The default of 10_000 is ten seconds.
     */
    var readTimeout: Long = 10_000
    var writeTimeout: Long = 10_000
    var dns: IDns? = null
    /**
     * Maps keys to base URLs and is passed to parseMethodAnnotation for each method annotation; it
     * stays null until the first putBaseUrlMapping call, so any reader must accept null.
     */
    var baseUrlMap: MutableMap<String, String>? = null


    /**
     * Builds a request directly, without a proxy; the response type comes from the given class
     * here, whereas loadApiService derives it from the method's return type.
     */
    override fun <T> buildRequest(resultType: Class<T>): IRequest<T> =
        RequestImpl<T>().apply { mResponseType = resultType }

    /**
     * nextCallAdapter searches this list in order, so the first factory that returns an adapter
     * wins; the synchronizedList wrapper makes each single add, get, indexOf and size call
     * synchronized.
     */
    var adapterFactories: MutableList<RequestAdapter.Factory> =
        Collections.synchronizedList(mutableListOf<RequestAdapter.Factory>())

    var requestInterceptors: MutableList<IRequestInterceptor> =
        Collections.synchronizedList(mutableListOf<IRequestInterceptor>())
    var responseInterceptor: MutableList<IResponseInterceptor> =
        Collections.synchronizedList(mutableListOf<IResponseInterceptor>())

    /**
     * The two built-in factories are added first. A factory added later through
     * addRequestAdapterFactory is therefore asked only for return types that both built-in
     * factories decline.
     */
    init {
        adapterFactories.add(DefaultRequestAdapterFactory())
        adapterFactories.add(CoroutineCallAdapterFactory.create())
    }

    override fun init() {
    }

    override fun config(): IHttpService.IHttpConfig {
        return HttpConfigImpl(this)
    }

    override fun unInit() {
    }


    override fun <T> create(service: Class<T>): T {
        ClazzTypeUtils.validateServiceInterface(service)
        return Proxy.newProxyInstance(
            service.classLoader,
            arrayOf<Class<*>>(service),
            object : InvocationHandler {

                @Throws(Throwable::class)
                override fun invoke(proxy: Any, method: Method, args: Array<Any?>?): Any {
                    // Methods declared by Any, such as toString, equals and hashCode, run on this
                    // handler object instead of building a request.
                    if (method.declaringClass == Any::class.java) {
                        return method.invoke(this, *(args ?: arrayOf()))
                    }
                    return this@HttpService.loadApiService(method, args)
                }
            }) as T
    }


    /**
     * Called for every non-Any proxy call, so all annotation parsing is repeated on each call. It
     * returns whatever the chosen adapter's adapt makes of the built request.
     */
    private fun loadApiService(method: Method, args: Array<Any?>?): Any {
        val st = System.currentTimeMillis()
        val methodAnnotations = method.annotations
        val parameterAnnotationsArray = method.parameterAnnotations
        val parameterTypes = method.genericParameterTypes

        //build request
        val requestBuilder = RequestBuilder<Any>()
        methodAnnotations.forEach {
            AnnotationConverter.parseMethodAnnotation(
                requestBuilder,
                it,
                baseUrlMap,
                convertToHttps
            )
        }
        // Parameter annotations are parsed only when args is not null; a proxied method with no
        // parameters receives null args and has no parameter annotations either.
        parameterAnnotationsArray.forEachIndexed { index, parameAnnotationArrays ->
            args?.run {
                AnnotationConverter.parseParameAnnotation(
                    requestBuilder,
                    parameAnnotationArrays,
                    parameterTypes[index],
                    args[index]
                )
            }
        }

        //build adapter
        val returnType: Type = method.genericReturnType
        val request = requestBuilder.toRequest()
        // The response type stored on the request comes from ClazzTypeUtils.getCallResponseType
        // applied to the full generic return type, not from the raw return class.
        val callResponseType = ClazzTypeUtils.getCallResponseType(returnType)
        request.mResponseType = callResponseType
        // The logged cost covers only annotation parsing and request building, not the adapter or
        // any network work.
        Log.d("HttpService", "cost = ${System.currentTimeMillis() - st} ")
        return callAdapter<Any, Any>(returnType, methodAnnotations).adapt(request)
    }


    private fun <R, T> callAdapter(
        returnType: Type,
        annotations: Array<Annotation>
    ): RequestAdapter<R, T> {
        return nextCallAdapter(null, returnType, annotations)
    }

    private fun <R, T> nextCallAdapter(
        skipPast: RequestAdapter.Factory?,
        returnType: Type,
        annotations: Array<Annotation>
    ): RequestAdapter<R, T> {
        // indexOf(null) is -1, so a null skipPast starts the scan at index 0, and a non-null
        // skipPast resumes just after that factory. Example: with the two default factories and
        // skipPast null, index 0 is asked first and index 1 only if index 0 returned null. If both
        // return null, the exception below is thrown.
        val start = adapterFactories.indexOf(skipPast) + 1
        val count = adapterFactories.size
        for (i in start until count) {
            val adapter =
                adapterFactories[i].get(
                    returnType,
                    annotations,
                    this
                )
            if (adapter != null) {
                return adapter as RequestAdapter<R, T>
            }
        }
        throw IllegalArgumentException("Could not find request adapter ")
    }

    /**
     * Every setter writes straight into the wrapped service and returns this. The values are
     * therefore stored on that service as soon as each setter runs, before apply is called.
     */
    class HttpConfigImpl(private val httpService: HttpService) : IHttpService.IHttpConfig {



        override fun useLog(useLog: Boolean): HttpConfigImpl {
            httpService.useLog = useLog
            return this
        }

        override fun useCache(useCache: Boolean): HttpConfigImpl {
            httpService.useCache = useCache
            return this
        }

        override fun setCacheMaxAge(maxAge: Long): HttpConfigImpl {
            httpService.maxAge = maxAge
            return this
        }

        override fun setCurrentRetryCount(retryCount: Int): HttpConfigImpl {
            httpService.retryCount = retryCount
            return this
        }

        override fun convertToHttps(convertToHttps: Boolean): HttpConfigImpl {
            httpService.convertToHttps = convertToHttps
            return this
        }

        override fun addRequestInterceptor(
            vararg requestInterceptor: IRequestInterceptor
        ): HttpConfigImpl {
            // Appends to the existing list. Interceptors added earlier stay, and adding the same
            // one twice keeps both entries.
            httpService.requestInterceptors.addAll(requestInterceptor)
            return this
        }

        override fun addResponseInterceptor(
            vararg interceptor: IResponseInterceptor
        ): HttpConfigImpl {
            httpService.responseInterceptor.addAll(interceptor)
            return this
        }

        override fun setConnectTimeout(
            connTimeOut: Long,
            unit: TimeUnit
        ): IHttpService.IHttpConfig {
            httpService.connTimeout = unit.toMillis(connTimeOut)
            return this
        }

        override fun readTimeout(timeout: Long, unit: TimeUnit): HttpConfigImpl {
            httpService.readTimeout = unit.toMillis(timeout)
            return this
        }

        override fun writeTimeout(timeout: Long, unit: TimeUnit): HttpConfigImpl {
            httpService.writeTimeout = unit.toMillis(timeout)
            return this
        }

        override fun dns(dns: IDns): HttpConfigImpl {
            httpService.dns = dns
            return this
        }

        // Currently ignored.
        fun hostnameVerifier(hostnameVerifier: HostnameVerifier): HttpConfigImpl {
            return this
        }

        // Currently ignored.
        fun sslSocketFactory(
            sslSocketFactory: SSLSocketFactory,
            trustManager: X509TrustManager
        ): HttpConfigImpl {
            return this
        }

        // Currently ignored.
        fun proxy(proxy: java.net.Proxy): HttpConfigImpl {
            return this
        }

        // Currently ignored.
        fun proxySelector(proxySelector: ProxySelector): HttpConfigImpl {
            return this
        }

        override fun addRequestAdapterFactory(requestAdapterFactory: RequestAdapter.Factory): HttpConfigImpl {
            httpService.adapterFactories.add(requestAdapterFactory)
            return this
        }


        /**
         * The map is created lazily as a synchronized map on first use; putting an existing key
         * replaces its URL.
         */
        override fun putBaseUrlMapping(key: String, url: String): HttpConfigImpl {
            if (httpService.baseUrlMap == null) {
                httpService.baseUrlMap = Collections.synchronizedMap(mutableMapOf())
            }
            httpService.baseUrlMap?.put(key, url)
            return this
        }

        /**
         * Each call appends a new MetricsRespInterceptor, so calling this twice leaves two of them
         * in the list.
         */
        override fun reportMatrixReturnCode(sCode: Int): HttpConfigImpl {
            httpService.responseInterceptor.add(MetricsRespInterceptor(sCode))
            return this
        }

        /**
         * Call this after the setters: it hands the configured service to
         * HttpManager.initHttpService and returns the same service.
         */
        override fun apply(): IHttpService {
            HttpManager.initHttpService(httpService)
            return httpService
        }

    }

}
