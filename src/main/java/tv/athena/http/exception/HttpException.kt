package tv.athena.http.exception

/**
 * 请求失败: code 为 HTTP 状态码, 被 requestInterceptors 拦截时为 -1
 */
class HttpException(val code: Int, message: String) : Exception(message)
