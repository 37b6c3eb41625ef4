/*
 * Reports upload progress as total content length and bytes written.
 */
package tv.athena.http.api.callback

/**
 *
 * Desc: upload progress
 *
 */
interface IProgressListener {
    fun onProgressChange(contentLength: Long, bytesWritten: Long)
}
