/*
 * Assembles a RequestImpl through chained calls: headers, POST params, method, body and multipart
 * parts go straight into mRequest, while GET params are gathered here as text. toRequest builds
 * the final URL from mGotUrl or the relative path plus the query string, stores it on mRequest and
 * hands that same object back.
 */
package tv.athena.http

import android.util.Log

import tv.athena.http.api.IMultipartBody

/**
 * 请求构建器
 */
class RequestBuilder<T> {

    /**
     * Holds the URL being assembled; createUrl only appends to it, so anything from an earlier
     * toRequest call stays in front.
     */
    private val mUrlBuilder = StringBuilder()
    /**
     * Each GET pair is stored as key=value& with no encoding, leaving one trailing & that
     * createUrl strips.
     */
    private val mGetParamBuilder = StringBuilder()
    /**
     * When set, takes precedence over mRelativeUrl as the URL base.
     */
    var mGotUrl: String? = null
    private var mRelativeUrl = ""

    var mRequest: RequestImpl<T> = RequestImpl()

    /**
     * 添加一个Multipart Body
     */
    fun addMultipartBody(args: IMultipartBody): RequestBuilder<T> {
        mRequest.addMultipartBody(args)
        return this
    }

    /**
     * 添加多个MulitPartBody
     */
    fun addMultipartBodys(args: List<IMultipartBody>): RequestBuilder<T> {
        mRequest.addMultipartBodys(args)
        return this
    }

    /**
     * 添加Get请求的参数
     */
    fun addGetParams(params: Map<String, String>): RequestBuilder<T> {
        for ((key, value) in params) {
            mGetParamBuilder.append(key)
                .append("=")
                .append(value)
                .append("&")
        }
        return this
    }

    /**
     * 添加单个Get请求参数
     */
    fun addGetParam(name: String, value: String): RequestBuilder<T> {
        mGetParamBuilder.append(name)
            .append("=")
            .append(value)
            .append("&")
        return this
    }

    /**
     * 添加POST请求的参数
     */
    fun addPostParams(params: Map<String, String>): RequestBuilder<T> {
        mRequest.addHttpParams(params)
        return this
    }

    /**
     * 添加单个POST请求参数
     */
    fun addPostParam(name: String, value: String): RequestBuilder<T> {
        mRequest.addHttpParam(name, value)
        return this
    }

    /**
     * 设置相对路径
     */
    fun setRelativeUrl(url: String): RequestBuilder<T> {
        Log.e("HttpService:", "builder   --url:$url")
        mRelativeUrl = url
        return this
    }

    /**
     * 添加单个header数据
     */
    fun addHeader(name: String, value: String): RequestBuilder<T> {
        mRequest.addHeader(name, value)
        return this
    }

    /**
     * 添加headers
     */
    fun addHeaders(headers: Map<String, String>): RequestBuilder<T> {
        mRequest.addHeaders(headers)
        return this
    }

    /**
     * 设置请求的Method，默认为GET
     */
    fun setMethod(method: String): RequestBuilder<T> {
        mRequest.setMethod(method)
        return this
    }

    /**
     *  设置 MultiPartBody类型
     */
    fun setMultiPartType(multiPartType: String): RequestBuilder<T> {
        mRequest.setMultiPartType(multiPartType)
        return this
    }
    
    /**
     * post raw body
     */
    fun setBody(body: Any): RequestBuilder<T> {
        mRequest.mBody = body
        return this
    }
    /**
     * 生成Request对象
     */
    fun toRequest(): RequestImpl<T> {
        // The URL is set only here, so it reflects every GET param added before this call.
        mRequest.setUrl(createUrl())
        return mRequest
    }

    private fun createUrl(): String {
        // Example: mGotUrl null, relative "/user", params id=1 and n=2 give "/user?id=1&n=2".
        if (mGotUrl != null) {
            mUrlBuilder.append(mGotUrl)
        } else {
            mUrlBuilder.append(mRelativeUrl)
        }
        if (mGetParamBuilder.isNotEmpty()) {
            // A base already ending in ? gets no second one; any other base, even one already
            // holding a query, gets ? appended.
            if (!mUrlBuilder.endsWith("?")) {
                mUrlBuilder.append("?")
            }
            // 去掉末尾多余的"&"
            mUrlBuilder.append(mGetParamBuilder.deleteCharAt(mGetParamBuilder.length - 1))
        }
        return mUrlBuilder.toString()
    }
}
