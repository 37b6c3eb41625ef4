package tv.athena.http.api

/**
 *
 * Desc: IResponse
 *
 */
interface IResponse<T> {

    /**
     * get the request result.
     */
    fun getResult(): T?

    /**
     * get the request response code.
     */
    fun getStatusCode(): Int = -1

    /**
     * get the request response headers.
     */
    fun getHeaders(): Map<String, String>

    /**
     * get a request response header.
     */
    fun getHeader(key: String): String?

    /**
     * get the request of this response.
     */
    fun getRequest(): IRequest<T>?
}
