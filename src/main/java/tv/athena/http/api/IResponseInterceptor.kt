package tv.athena.http.api

/**
 *
 * Desc: IResponseInterceptor, runs when a request has finished
 *
 */
interface IResponseInterceptor {
    /**
     * @param response null when the request failed
     * @param cost milliseconds since the request was sent
     * @param e the failure, or null
     */
    fun intercept(request: IRequest<*>, response: IResponse<*>?, cost: Long, e: Exception?)
}
