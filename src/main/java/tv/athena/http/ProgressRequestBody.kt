/*
 * Wraps another request body so that writing it reports upload progress. writeTo routes the bytes
 * through a counting sink, which calls the listener after each chunk is forwarded. Content type
 * and length come from the wrapped body.
 */
package tv.athena.http

import android.util.Log
import okhttp3.MediaType
import okhttp3.RequestBody
import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.Okio
import okio.Sink
import tv.athena.http.api.callback.IProgressListener

class ProgressRequestBody(var requestBody: RequestBody, var callback: IProgressListener?) :
    RequestBody() {
    private var bufferedSink: BufferedSink? = null

    override fun contentType(): MediaType? = requestBody.contentType()

    override fun writeTo(sink: BufferedSink) {
        bufferedSink = Okio.buffer(sink(sink))
        requestBody.writeTo(bufferedSink!!)
        // Flushing pushes any bytes still buffered through the counting sink, so the last progress
        // call reaches the full length.
        bufferedSink?.flush()
    }

    override fun contentLength(): Long {
        return requestBody.contentLength()
    }

    private fun sink(delegate: Sink): Sink {
        return object : ForwardingSink(delegate) {
            var bytesWritten = 0L
            var contentLength = 0L

            override fun write(source: Buffer, byteCount: Long) {
                super.write(source, byteCount)
                // The length is fetched on the first write. Example: a 3000-byte body written as
                // 2048 then 952 bytes reports (3000, 2048) and then (3000, 3000).
                if (contentLength == 0L) {
                    contentLength = this@ProgressRequestBody.contentLength()
                    Log.d("ProgressRequestBody", "ProgressRequestBody contentLength : $contentLength")
                }
                bytesWritten += byteCount
                callback?.onProgressChange(contentLength, bytesWritten)
            }
        }

    }
}
