/*
 * Holds everything one HTTP request needs (URL, method, headers, form params, raw body, multipart
 * parts, progress listener) and exposes it through the IUpLoadRequest interface. Running and
 * queuing are handed to HttpManager with this object; cancellation goes through mCall, and the
 * header, param and multipart containers start null and are created on first add.
 */
package tv.athena.http

import java.lang.reflect.Type

import okhttp3.Call

import tv.athena.http.api.IMultipartBody
import tv.athena.http.api.IResponse
import tv.athena.http.api.IUpLoadRequest
import tv.athena.http.api.callback.ICallback
import tv.athena.http.api.callback.IProgressListener

/**
 * 行为职责：定义请求的对象
 */
class RequestImpl<T> : IUpLoadRequest<T> {

    var mUrl = ""
    var mMethod = "GET"
    var mHeaders: MutableMap<String, String>? = null //hashMap无序，LinkedHashMap有序
    var mParams: MutableMap<String, String>? = null
    var mIsExecuted = false
    /**
     * multipart类型
     */
    var mMultiPartType: String? = null
    /**
     * post body
     */
    var mBody: Any? = null
    /**
     * okhttp Call 对象
     */
    var mCall: Call? = null
    /**
     * 上传进度监听
     */
    var mProgressListener: IProgressListener? = null
    /**
     * 分片上传的请求对象(image/file)
     */
    var mMultipartBodyList: MutableList<IMultipartBody>? = null

    /**
     * Must be assigned before it is read; reading it unset throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mResponseType: Type
    var mExecuteTime: Long = 0

    override fun execute(): IResponse<T>? = HttpManager.execute(this)

    override fun enqueue(callback: ICallback<T>) = HttpManager.enqueue(this, callback)

    /**
     * With no mCall yet, nothing is cancelled and false is returned; otherwise the result is the
     * Call's own isCanceled state after cancel.
     */
    override fun cancel(): Boolean {
        mCall?.cancel()
        return mCall?.isCanceled ?: false
    }

    override fun isCanceled() = mCall?.isCanceled ?: false

    override fun getUrl() = mUrl

    override fun setUrl(url: String): RequestImpl<T> {
        mUrl = url
        return this
    }

    override fun getMethod() = mMethod

    override fun setMethod(method: String): RequestImpl<T> {
        mMethod = method
        return this
    }

    /**
     * Returns the stored map itself, or null if no header was ever added.
     */
    override fun getHeaders() = mHeaders

    /**
     * A null map is ignored; keys already present are overwritten by the new values.
     */
    override fun addHeaders(headers: Map<String, String>?): RequestImpl<T> {
        if (headers != null) {
            checkHeadersMap()
            mHeaders?.putAll(headers)
        }
        return this
    }

    /**
     * Unlike the other setters this returns nothing, so it cannot be chained.
     */
    override fun setBody(body: Any) {
        this.mBody = body
    }

    override fun getHeader(name: String): String? = mHeaders?.get(name)

    override fun addHeader(name: String, value: String?): RequestImpl<T> {
        // A null value adds nothing, and does not remove an existing entry of that name.
        if (value != null) {
            checkHeadersMap()
            mHeaders?.put(name, value)
        }
        return this
    }

    private fun checkHeadersMap() {
        if (mHeaders == null) {
            // mutableMapOf yields a LinkedHashMap, so headers keep the order they were added.
            mHeaders = mutableMapOf()
        }
    }

    override fun getHttpParams(): MutableMap<String, String>? = mParams

    override fun addHttpParams(params: Map<String, String>?): RequestImpl<T> {
        if (params != null) {
            checkParamsMap()
            mParams?.putAll(params)
        }
        return this
    }

    override fun getHttpParam(name: String): String? = mParams?.get(name)

    /**
     * Same rules as addHeader: null values are skipped and a repeated name replaces the earlier
     * value.
     */
    override fun addHttpParam(name: String, value: String?): RequestImpl<T> {
        if (value != null) {
            checkParamsMap()
            mParams?.put(name, value)
        }
        return this
    }

    private fun checkParamsMap() {
        if (mParams == null) {
            mParams = mutableMapOf()
        }
    }

    /**
     * 添加一个Multipart Body (图片、文件的分体类容)
     */
    fun addMultipartBody(args: IMultipartBody): RequestImpl<T> {
        // The list is created lazily and keeps every part in the order added, duplicates included.
        if (mMultipartBodyList == null) {
            mMultipartBodyList = mutableListOf<IMultipartBody>()
        }
        mMultipartBodyList?.add(args)
        return this
    }

    /**
     * 添加多个Multipart Body (图片、文件的分体类容)
     */
    fun addMultipartBodys(args: List<IMultipartBody>): RequestImpl<T> {
        if (mMultipartBodyList == null) {
            mMultipartBodyList = mutableListOf<IMultipartBody>()
        }
        mMultipartBodyList?.addAll(args)
        return this
    }

    /**
     * 设置请求上传的进度监听
     */
    override fun setProgressListener(progressListener: IProgressListener): RequestImpl<T> {
        this.mProgressListener = progressListener
        return this
    }

    /**
     * 设置MulitPartBody的类型
     */
    fun setMultiPartType(multiPartType: String): RequestImpl<T> {
        this.mMultiPartType = multiPartType
        return this
    }

    /**
     * Leaves out the body, the Call, the listener and the multipart parts.
     */
    override fun toString(): String {
        return "RequestImpl(mUrl='$mUrl', mMethod='$mMethod', mHeaders=$mHeaders, mParams=$mParams, mIsExecuted=$mIsExecuted,  mMultiPartType=$mMultiPartType)"
    }

}
