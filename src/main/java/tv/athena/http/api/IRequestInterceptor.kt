package tv.athena.http.api

/**
 *
 * Desc: IRequestInterceptor, runs before a request is sent
 *
 */
interface IRequestInterceptor {
    /**
     * return false to stop the request.
     */
    fun intercept(request: IRequest<*>): Boolean
}
