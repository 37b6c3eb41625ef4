package tv.athena.http.api

import tv.athena.http.api.callback.ICallback

/**
 * Setters and add methods return IRequest<T> so calls can be chained, but setBody returns nothing
 * and needs its own statement. Header and param values may be passed as null. execute() may return
 * null, so check the result before reading it.
 */
interface IRequest<T> {

    /**
     * synchronously send the request and return its response.
     */
    fun execute(): IResponse<T>?

    /**
     * asynchronously send the request and notify callback of its response or if an error occurred
     * talking to the server, creating the request, or processing the response.
     */
    fun enqueue(callback: ICallback<T>)

    /**
     * cancel this request.
     */
    fun cancel(): Boolean

    /**
     * whether the request is cancelled.
     */
    fun isCanceled(): Boolean

    /**
     * get url.
     */
    fun getUrl(): String?

    /**
     * set url.
     */
    fun setUrl(url: String): IRequest<T>

    /**
     * get method.
     * Such as GET ,POST, PUT...
     */
    fun getMethod(): String

    /**
     * set method.
     * Such as GET ,POST, PUT...
     */
    fun setMethod(method: String): IRequest<T>

    /**
     * get headers
     */
    fun getHeaders(): Map<String, String>?

    /**
     * add headers
     */
    fun addHeaders(headers: Map<String, String>?): IRequest<T>

    /**
     * get header
     */
    fun getHeader(name: String): String?

    /**
     * add header
     */
    fun addHeader(name: String, value: String?): IRequest<T>

    /**
     * get http params
     */
    fun getHttpParams(): Map<String, String>?

    /**
     * add http params
     */
    fun addHttpParams(params: Map<String, String>?): IRequest<T>

    /**
     * get http param
     */
    fun getHttpParam(name: String): String?

    /**
     * add http param
     */
    fun addHttpParam(name: String, value: String?): IRequest<T>

    /**
     * set body
     */
    fun setBody(body: Any)
}
