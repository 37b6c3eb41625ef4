/*
 * Keeps one shared OkHttp client, built from an HttpService's settings, and runs RequestImpl
 * objects through it either blocking (execute) or asynchronously (enqueue). initHttpService must
 * be called first: it stores the service and builds the client, and both lateinit fields throw if
 * read before that. Each request first passes the service's request interceptors. It is then
 * turned into an OkHttp call, with headers and a body chosen from its multipart list, form params
 * or raw body. The OkHttp Response is wrapped in a ResponseImpl, and the response interceptors are
 * given the time elapsed since mExecuteTime.
 */
package tv.athena.http

import android.util.Log
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Cache
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import okio.ByteString
import org.json.JSONArray
import org.json.JSONObject
import tv.athena.http.api.IResponse
import tv.athena.http.api.callback.ICallback
import tv.athena.http.exception.HttpException
import tv.athena.http.okhttp.NetCacheInterceptor
import tv.athena.http.okhttp.OkHttpDns
import tv.athena.http.okhttp.ResponseCacheInterceptor
import tv.athena.http.okhttp.RetryInterceptor
import tv.athena.klog.api.KLog
import tv.athena.util.RuntimeInfo
import tv.athena.util.StorageUtils

object HttpManager {
    val TAG = "HttpManager"

    /**
     * Default content types that getRequestBody uses only when the request has no Content-Type
     * header.
     */
    val TEXT = MediaType.parse("text/plain; charset=utf-8")

    val STREAM = MediaType.parse("application/octet-stream")

    val JSON = MediaType.parse("application/json; charset=utf-8")

    /**
     * Assigned only by initOkHttp, so a second initHttpService call replaces the client used by
     * every later request.
     */
    lateinit var mOkHttpClient: OkHttpClient

    lateinit var mHttpService: HttpService


    fun initHttpService(httpService: HttpService) {
        this.mHttpService = httpService

        initOkHttp()
    }

    /**
     * Application interceptors run in the order they are added: retry, then NetCacheInterceptor,
     * then logging. ResponseCacheInterceptor is a network interceptor, so it only sees responses
     * that come from the network.
     */
    fun initOkHttp() {
        val builder = OkHttpClient.Builder()
        builder.followRedirects(true)
        builder.retryOnConnectionFailure(true)
        // The connect, read and write timeouts are read as milliseconds.
        builder.connectTimeout(mHttpService.connTimeout, TimeUnit.MILLISECONDS)
        builder.readTimeout(mHttpService.readTimeout, TimeUnit.MILLISECONDS)
        builder.writeTimeout(mHttpService.writeTimeout, TimeUnit.MILLISECONDS)

        val appDns = mHttpService.dns
        if (appDns != null) {
            builder.dns(OkHttpDns(appDns))
        }
        if (mHttpService.retryCount > 0) {
            builder.addInterceptor(RetryInterceptor(mHttpService.retryCount))
        }
        if (mHttpService.useCache) {
            Log.d(TAG, "network cache filePath ${StorageUtils.getCacheDir(RuntimeInfo.getSAppContext())}")
            val httpCacheDirectory = File(StorageUtils.getCacheDir(RuntimeInfo.getSAppContext()).toString(), "network")
            // 10L * 1024 * 1024 = 10,485,760 bytes, the size limit of the "network" cache
            // directory.
            val cache = Cache(httpCacheDirectory, 10L * 1024 * 1024)
            builder.cache(cache)
            builder.addNetworkInterceptor(ResponseCacheInterceptor(mHttpService.maxAge))
            builder.addInterceptor(NetCacheInterceptor(mHttpService.maxAge))
        }
        if (mHttpService.useLog) {
            val logging = HttpLoggingInterceptor(object : HttpLoggingInterceptor.Logger {
                override fun log(message: String) {
                    KLog.d("HttpLog", " $message")
                }
            })
            logging.level = HttpLoggingInterceptor.Level.BASIC
            builder.addInterceptor(logging)
        }
        mOkHttpClient = builder.build()
    }

    /**
     * Returns null both when a request interceptor stops the request and when the call throws. A
     * non-2xx response is still returned, unlike enqueue, which turns it into a failure.
     */
    fun <T> execute(request: RequestImpl<T>): IResponse<T>? {

        if (!onRequestIntercept<T>(request)) {
            return null
        }
        request.mCall = buildOkHttpCall<T>(request)
        var response: IResponse<T>? = null
        try {
            response = parseResponse<T>(request, request.mCall?.execute())
        } catch (e: Exception) {
            KLog.e(TAG, "execute onResponse()->  :HTTP ERROR  ", e)
        }
        return response
    }

    /**
     * OkHttp calls these callbacks on its own background threads, so ICallback implementations
     * must switch threads themselves before touching UI.
     */
    fun <T> enqueue(requestImpl: RequestImpl<T>, callback: ICallback<T>) {
        if (!onRequestIntercept<T>(requestImpl)) {
            callback.onFailure(requestImpl, HttpException(-1, "requestInterceptors make this request stop "))
            return
        }
        requestImpl.mCall = buildOkHttpCall<T>(requestImpl)
        requestImpl.mCall?.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.w(TAG, "onFailure =  $requestImpl Error  = ${e.message}")
                // A transport failure gives response interceptors a null response plus the
                // exception. Successful transports reach them through parseResponse instead.
                onResponseIntercept<T>(requestImpl, null, e)
                callback.onFailure(requestImpl, e)
            }

            override fun onResponse(call: Call, response: Response) {

                val resp: ResponseImpl<T> = parseResponse<T>(request = requestImpl, response = response)
                Log.i(TAG, "onResponse, ${response.code()} ${response.message()}")
                // Only 200..299 counts as success. For example, a 304 or 404 goes to onFailure
                // with an HttpException carrying that code and message.
                if (resp.mCode in 200..299) {
                    callback.onResponse(resp)
                } else {
                    val e = HttpException(response.code(), response.message())
                    callback.onFailure(requestImpl, e)
                }

            }


        })
    }

    /**
     * 从OkHttp的Response转化为响应类
     */
    internal fun <T> parseResponse(request: RequestImpl<T>,
                                   response: Response?): ResponseImpl<T> {
        // When response is null, resp keeps its default code and has no mRequest, but the response
        // interceptors still run.
        val resp = ResponseImpl<T>(request.mResponseType)
        if (null != response) {
            resp.mCode = response.code()
            resp.okHttpResponseBody = response.body()
            resp.mRequest = request
            response.headers().toMultimap()?.forEach {
                // Only the first value of each header name is kept. For example, with two
                // Set-Cookie lines, only the first survives.
                resp.mHeaders[it.key] = it.value[0]
            }
        }
        onResponseIntercept<T>(request, resp, null)
        return resp
    }

    private fun <T> onRequestIntercept(request: RequestImpl<T>): Boolean {
        // The first interceptor that returns false ends the loop. Later interceptors are not
        // asked, and mIsExecuted and mExecuteTime stay unset.
        mHttpService.requestInterceptors.forEach { interceptor ->
            if (!interceptor.intercept(request)) {
                return false
            }
        }
        request.mIsExecuted = true
        // The start time that onResponseIntercept subtracts from the current time to report
        // elapsed milliseconds.
        request.mExecuteTime = System.currentTimeMillis()
        Log.i(TAG, "Request = $request ")
        return true
    }

    internal fun <T> onResponseIntercept(requestImpl: RequestImpl<T>, response: ResponseImpl<*>?, e: IOException?) {
        mHttpService.responseInterceptor.forEach { interceptor ->
            interceptor.intercept(requestImpl, response, System.currentTimeMillis() - requestImpl.mExecuteTime, e)
        }
    }

    /**
     * 构建OkHttpCall
     */
    private fun <T> buildOkHttpCall(request: RequestImpl<T>): Call {
        val builder = Request.Builder()
        builder.url(request.mUrl)
        // addHeader keeps repeated names instead of replacing them. mapNotNull is used here only
        // to iterate.
        request.mHeaders?.mapNotNull {
            builder.addHeader(it.key, it.value)
        }

        builder.method(request.mMethod, buildRequestBody<T>(request))
        return mOkHttpClient.newCall(builder.build())
    }

    /**
     * 构建body
     */
    private fun <T> buildRequestBody(requestImpl: RequestImpl<T>): RequestBody? {
        // Precedence is multipart list, then params, then mBody. With a multipart list, params
        // become extra form-data parts and mBody is ignored. With none of the three, the body is
        // null, as a GET needs.
        var requestBody: RequestBody? = null
        if (requestImpl.mMultipartBodyList != null) {
            requestBody = getMultiBody<T>(requestImpl)
        } else if (requestImpl.mParams != null) {
            requestBody = getFormBody<T>(requestImpl)
        } else if (requestImpl.mBody != null) {
            requestBody = getRequestBody(requestImpl)
        }
        val listener = requestImpl.mProgressListener
        // Upload progress is reported only when there is a body to wrap.
        if (listener != null && requestBody != null) {
            requestBody = ProgressRequestBody(requestBody, listener)
        }
        return requestBody
    }

    private fun <T> getFormBody(request: RequestImpl<T>): RequestBody? {
        val builder = FormBody.Builder()
        request.mParams?.forEach {
            builder.add(it.key, it.value)
        }
        return builder.build()
    }

    private fun <T> getMultiBody(request: RequestImpl<T>): RequestBody? {
        val builder = MultipartBody.Builder()
        // If mMultiPartType does not parse, the builder keeps its default multipart type.
        val mediaType = MediaType.parse(request.mMultiPartType)
        if (null != mediaType) {
            builder.setType(mediaType)
        }
        request.mMultipartBodyList?.forEach {
            // Each file part is created with its own mime type, so one request can mix file types.
            val fileBody = RequestBody.create(MediaType.parse(it.mimeType), it.file)
            builder.addFormDataPart(it.name, it.fileName, fileBody)
        }
        request.mParams?.forEach {
            builder.addFormDataPart(it.key, it.value)
        }
        return builder.build()
    }

    private fun getRequestBody(request: RequestImpl<*>): RequestBody {
        val t = request.mBody
        var contentType: MediaType? = null

        // An explicit Content-Type header overrides the inferred type in every branch below.
        val contentTypeHeader = request.getHeader("Content-Type")
        if (null != contentTypeHeader) {
            contentType = MediaType.parse(contentTypeHeader)
        }
        val requestBody: RequestBody
        if (t is File) {
            requestBody = RequestBody.create(contentType ?: STREAM, t)
        } else if (t is String) {
            // For example, "{\"a\":1}" is sent as JSON, while "hello" is sent as text/plain.
            if (isJson(t)) {
                requestBody = RequestBody.create(contentType ?: JSON, t)
            } else {
                requestBody = RequestBody.create(contentType ?: TEXT, t)
            }
        } else if (t is ByteArray) {
            requestBody = RequestBody.create(contentType ?: STREAM, t)
        } else if (t is ByteString) {
            requestBody = RequestBody.create(contentType ?: STREAM, t)
        } else if (t is JSONObject || t is JSONArray) {
            requestBody = RequestBody.create(contentType ?: JSON, t.toString())
        } else if (t is RequestBody) {
            requestBody = t
        } else {
            // Other objects are sent as their toString() text, with the header's type or a null
            // type.
            requestBody = RequestBody.create(contentType, t.toString())
        }
        return requestBody
    }


    /**
     * Tries an object first, then an array. For example, "[1,2]" fails JSONObject, succeeds as
     * JSONArray, and returns true.
     */
    private fun isJson(str: String): Boolean {
        try {
            JSONObject(str)
            return true
        } catch (e: Exception) {
        }
        try {
            JSONArray(str)
        } catch (e: Exception) {
            return false
        }
        return true
    }


}
