/*
 * Receives an enqueued request's outcome: onResponse on success, onFailure with a possibly null
 * Throwable.
 */
package tv.athena.http.api.callback

import tv.athena.http.api.IRequest
import tv.athena.http.api.IResponse

interface ICallback<T> {
    /**
     * success callback
     */
    fun onResponse(response: IResponse<out T>)

    /**
     * failure callback
     */
    fun onFailure(request: IRequest<T>, t: Throwable?)
}
