package tv.athena.http.report

import tv.athena.http.api.IRequest
import tv.athena.http.api.IResponse
import tv.athena.http.api.IResponseInterceptor
import tv.athena.klog.api.KLog

/**
 * 上报每个请求的返回码: sCode, url, cost in ms and the HTTP status, or FAILURE_CODE when the
 * request failed.
 */
class MetricsRespInterceptor(private val sCode: Int) : IResponseInterceptor {

    companion object {
        const val TAG = "HttpMetrics"
        const val FAILURE_CODE = -1
    }

    override fun intercept(request: IRequest<*>, response: IResponse<*>?, cost: Long, e: Exception?) {
        val code = if (e != null || response == null) FAILURE_CODE else response.getStatusCode()
        KLog.d(TAG, "sCode=$sCode url=${request.getUrl()} cost=$cost code=$code")
    }
}
