/*
 * Runs the request pipeline end to end against the MockWebServer that HttpTestBase starts. The
 * tests cover body encoding, upload progress, interceptors, Deferred results, cancellation,
 * retries, the disk cache, logging, app DNS and metrics reports. Each test queues canned replies,
 * builds a service or Api through a config lambda, and sends requests with execute(), with
 * enqueue() through await(), or from coroutines. It then checks what the server recorded, or what
 * callbacks and logs saw. The server hands out replies in the order they were queued, so each test
 * queues them in the order its requests go out.
 */
package tv.athena.http

import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import tv.athena.http.api.IDns
import tv.athena.http.api.IMultipartBody
import tv.athena.http.api.IRequest
import tv.athena.http.api.IRequestInterceptor
import tv.athena.http.api.IResponse
import tv.athena.http.api.IResponseInterceptor
import tv.athena.http.api.MultipartBody
import tv.athena.http.api.callback.IProgressListener
import tv.athena.http.exception.HttpException
import tv.athena.util.RuntimeInfo

class HttpJobsTest : HttpTestBase() {

    /**
     * Writes the text into the app's cache dir, replacing any earlier file of that name, and
     * returns the file so it can be sent as a body or part.
     */
    private fun tempFile(name: String, text: String) =
        File(RuntimeEnvironment.getApplication().cacheDir, name).apply { writeText(text) }

    /**
     * Starts a second server only to get a free port, then shuts it down, so the URL points at a
     * port with no listener; requests to it fail to connect instead of getting an HTTP status.
     */
    private fun closedPortUrl() = MockWebServer().run { start(); val url = url("/gone").toString(); shutdown(); url }

    @Test
    fun multipartBody() {
        // One reply is queued because the upload sends a single request.
        server.enqueue(MockResponse())
        val file = MultipartBody("text/plain", "file", "a.txt", tempFile("a.txt", "AAA"))
        val list = listOf<IMultipartBody>(
            MultipartBody("text/plain", "more", "b.txt", tempFile("b.txt", "BBB")),
            MultipartBody("image/png", "more", "c.png", tempFile("c.png", "CCC"))
        )
        // upload maps file to @Part, the list to @PartList and note to @PostParam, so all three
        // must end up in one multipart/form-data body.
        api().upload(file, list, "hi").execute()
        val recorded = server.takeRequest()
        // The boundary is generated per request, so only the prefix is checked.
        assertTrue(recorded.getHeader("Content-Type").startsWith("multipart/form-data; boundary="))
        val body = recorded.body.readUtf8()
        // The substring checks do not depend on part order or boundary text, but the c.png part
        // must keep its own image/png type.
        for (part in listOf("name=\"file\"; filename=\"a.txt\"", "AAA", "filename=\"b.txt\"", "BBB",
                "filename=\"c.png\"", "Content-Type: image/png", "CCC", "name=\"note\"", "hi")) {
            assertTrue(part, body.contains(part))
        }
    }

    @Test
    fun rawBodies() {
        // Each raw body is paired with the Content-Type the client is expected to pick for it:
        // JSON strings and JSONObject as JSON, other strings as text, and bytes and files as
        // octet-stream.
        val bodies = listOf<Pair<Any, String>>(
            """{"a":1}""" to "application/json; charset=utf-8",
            "plain" to "text/plain; charset=utf-8",
            byteArrayOf(1, 2) to "application/octet-stream",
            tempFile("raw.bin", "file") to "application/octet-stream",
            JSONObject().put("b", 2) to "application/json; charset=utf-8"
        )
        val api = api()
        for ((body, type) in bodies) {
            // One reply is queued per pass because each raw() call sends one request.
            server.enqueue(MockResponse())
            api.raw(body).execute()
            assertEquals(type, server.takeRequest().getHeader("Content-Type"))
        }
        server.enqueue(MockResponse())
        // A @Header Content-Type given next to @Body is expected to replace the type the client
        // would pick, and the body is sent unchanged; only the prefix is checked, in case a
        // charset is added.
        api.rawTyped("application/xml", "<a/>").execute()
        val typed = server.takeRequest()
        assertTrue(typed.getHeader("Content-Type").startsWith("application/xml"))
        assertEquals("<a/>", typed.body.readUtf8())

        server.enqueue(MockResponse())
        // A hand-built request gets the same inference: a string holding a JSON array is still
        // sent as JSON.
        val request = service().buildRequest(String::class.java).setUrl(baseUrl()).setMethod("POST")
        request.setBody("""[1, 2]""")
        request.execute()
        assertEquals("application/json; charset=utf-8", server.takeRequest().getHeader("Content-Type"))
    }

    @Test
    fun uploadProgress() {
        // The first attempt gets 503 and the retry gets 200, so the progress listener has to
        // survive a retried upload and still end on the full count.
        server.enqueue(MockResponse().setResponseCode(503))
        server.enqueue(MockResponse())
        val progress = mutableListOf<Pair<Long, Long>>()
        val request = api { it.setCurrentRetryCount(1) }.raw(ByteArray(100_000))
        val response = request.setProgressListener(object : IProgressListener {
            override fun onProgressChange(contentLength: Long, bytesWritten: Long) {
                progress.add(contentLength to bytesWritten)
            }
        }).execute()
        assertEquals(200, response?.getStatusCode())
        // More than one callback shows that progress comes in steps rather than only at the end,
        // and the last pair must be 100000 of 100000.
        assertTrue(progress.size > 1)
        assertEquals(100_000L to 100_000L, progress.last())
    }

    @Test
    fun interceptors() {
        // A request interceptor that returns false stops every request before it is sent.
        val stop = object : IRequestInterceptor {
            override fun intercept(request: IRequest<*>) = false
        }
        val stopped = service { it.addRequestInterceptor(stop) }
        // A stopped request gives null from execute() and an HttpException with code -1 through
        // enqueue(), and the server never sees it.
        assertNull(stopped.buildRequest(String::class.java).setUrl(baseUrl()).execute())
        assertEquals(-1, (stopped.buildRequest(String::class.java).setUrl(baseUrl()).await() as HttpException).code)
        assertEquals(0, server.requestCount)

        // Thread-safe list, because the interceptor may run on a client thread while the test
        // thread reads it.
        val seen = CopyOnWriteArrayList<Array<Any?>>()
        val service = service {
            it.addResponseInterceptor(object : IResponseInterceptor {
                override fun intercept(request: IRequest<*>, response: IResponse<*>?, cost: Long, e: Exception?) {
                    seen.add(arrayOf(request, response, cost, e))
                }
            })
        }
        server.enqueue(MockResponse().setBody("ok"))
        val request = service.buildRequest(String::class.java).setUrl(baseUrl())
        val response = request.execute()
        // The interceptor receives the same request object and the same response that execute()
        // returned.
        assertEquals(listOf(request, response), seen[0].take(2))
        assertTrue(seen[0][2] as Long >= 0 && seen[0][3] == null)

        // A connection failure reaches the interceptor with a null response and the IOException.
        service.buildRequest(String::class.java).setUrl(closedPortUrl()).await()
        assertNull(seen[1][1])
        assertTrue(seen[1][3] is IOException)
    }

    @Test
    fun coroutines() {
        // The four replies are used in order: two item bodies, a 500 for the failing await, and a
        // reply that never answers, which keeps the last request open so it can be canceled.
        server.enqueue(MockResponse().setBody("""{"name":"pen","count":3}"""))
        server.enqueue(MockResponse().setBody("""{"name":"cup","count":1}""").addHeader("X-Id", "7"))
        server.enqueue(MockResponse().setResponseCode(500))
        server.enqueue(MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE))
        val canceled = CopyOnWriteArrayList<IRequest<*>>()
        val api = api {
            it.addResponseInterceptor(object : IResponseInterceptor {
                override fun intercept(request: IRequest<*>, response: IResponse<*>?, cost: Long, e: Exception?) {
                    if (request.isCanceled()) canceled.add(request)
                }
            })
        }
        runBlocking {
            // Deferred<Item> gives the parsed body; Deferred<IResponse<Item>> also exposes status
            // and headers.
            assertEquals(Item("pen", 3), api.item().await())
            val response = api.itemResponse().await()
            assertEquals(Item("cup", 1), response.getResult())
            assertEquals(200, response.getStatusCode())
            // The header lookup is case-insensitive: x-id finds X-Id.
            assertEquals("7", response.getHeader("x-id"))
            // Inside a coroutine, a non-2xx status surfaces from await() as an HttpException that
            // carries the status.
            assertEquals(500, (runCatching { api.item().await() }.exceptionOrNull() as HttpException).code)
        }
        val pending = api.item()
        // Four takes: three for the requests in runBlocking, and one that waits until the pending
        // request has reached the server before it is canceled.
        server.takeRequest(); server.takeRequest(); server.takeRequest(); server.takeRequest()
        pending.cancel()
        // Polls for up to five seconds because the canceled request reaches the interceptor
        // asynchronously; exactly one must be seen.
        val deadline = System.currentTimeMillis() + 5000
        while (canceled.isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertEquals(1, canceled.size)
    }

    @Test
    fun cancel() {
        // NO_RESPONSE holds the call open, so cancel() reaches it while it is still in flight.
        server.enqueue(MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE))
        val request = service().buildRequest(String::class.java).setUrl(baseUrl())
        val failure = java.util.concurrent.CompletableFuture<Throwable?>()
        request.enqueue(object : tv.athena.http.api.callback.ICallback<String> {
            override fun onResponse(response: IResponse<out String>) {
                failure.complete(null)
            }

            override fun onFailure(request: IRequest<String>, t: Throwable?) {
                failure.complete(t)
            }
        })
        // Waits until the request has reached the server, so cancel() aborts a live call rather
        // than one that has not started.
        server.takeRequest()
        assertFalse(request.isCanceled())
        request.cancel()
        assertTrue(request.isCanceled())
        // A canceled enqueued call is expected to end in onFailure with an IOException within five
        // seconds.
        assertTrue(failure.get(5, TimeUnit.SECONDS) is IOException)
    }

    @Test
    fun retry() {
        // Example: with retryCount 2, the 503 is retried and the queued "ok" gives 200; with
        // retryCount 0, the 503 is the final answer.
        for ((retryCount, status) in listOf(2 to 200, 0 to 503)) {
            server.enqueue(MockResponse().setResponseCode(503))
            server.enqueue(MockResponse().setBody("ok"))
            val service = service { it.setCurrentRetryCount(retryCount) }
            assertEquals(status, service.buildRequest(String::class.java).setUrl(baseUrl()).execute()!!.getStatusCode())
            if (retryCount == 0) server.takeRequest()
        }
    }

    @Test
    fun diskCache() {
        val context = RuntimeEnvironment.getApplication()
        // The app context is registered before the service is configured, and the cache files are
        // later looked for under that context's cacheDir.
        RuntimeInfo.setSAppContext(context)
        server.enqueue(MockResponse().setBody("cached"))
        // The "fresh" reply must stay unused: both calls read "cached", and the single recorded
        // request shows that the second call was served from the cache within its 60-second max
        // age.
        server.enqueue(MockResponse().setBody("fresh"))
        val service = service { it.useCache(true).setCacheMaxAge(60) }
        repeat(2) {
            assertEquals("cached", service.buildRequest(String::class.java).setUrl(baseUrl() + "/c").execute()!!.getResult())
        }
        assertEquals(1, server.requestCount)
        // OkHttp's cache stores each entry as numbered files, and the .1 file holds the body, so
        // finding one proves a response was written to disk.
        assertTrue(File(context.cacheDir, "network").list()!!.any { it.endsWith(".1") })
    }

    @Test
    fun logging() {
        for (useLog in listOf(true, false)) {
            // ShadowLog keeps lines across passes, so it is cleared to keep the useLog=false pass
            // from seeing the first pass's lines.
            ShadowLog.clear()
            server.enqueue(MockResponse())
            service { it.useLog(useLog) }.buildRequest(String::class.java).setUrl(baseUrl() + "/log").execute()
            // Request lines start with --> and response lines with <--, each followed by the full
            // URL.
            val lines = ShadowLog.getLogsForTag("HttpLog").map { it.msg }
            if (useLog) {
                assertTrue(lines.toString(), lines.any { it.contains("--> GET ${baseUrl()}/log") })
                assertTrue(lines.toString(), lines.any { it.contains("<-- 200 OK ${baseUrl()}/log") })
            } else {
                assertEquals(emptyList<String>(), lines)
            }
        }
    }

    @Test
    fun appDns() {
        val hosts = CopyOnWriteArrayList<String>()
        // Records every host it is asked for and answers with the mock server's address, whatever
        // the name.
        val dns = object : IDns {
            override fun lookup(hostname: String): List<InetAddress> {
                hosts.add(hostname)
                return listOf(InetAddress.getByName(server.hostName))
            }
        }
        server.enqueue(MockResponse().setBody("found"))
        // The host is not real, so the request can only reach the server through the app's IDns;
        // the port still comes from the URL.
        val url = "http://api.example.test:${server.port}/"
        assertEquals("found", service { it.dns(dns) }.buildRequest(String::class.java).setUrl(url).execute()!!.getResult())
        // Exactly one lookup, for the bare host without the port.
        assertEquals(listOf("api.example.test"), hosts)
    }

    @Test
    fun metricsReport() {
        // Three requests give three reports: 200, 404, and a connection failure that reports -1.
        server.enqueue(MockResponse())
        server.enqueue(MockResponse().setResponseCode(404))
        val service = service { it.reportMatrixReturnCode(77) }
        service.buildRequest(String::class.java).setUrl(baseUrl() + "/ok").execute()
        service.buildRequest(String::class.java).setUrl(baseUrl() + "/missing").execute()
        val gone = closedPortUrl()
        service.buildRequest(String::class.java).setUrl(gone).await()
        // The reports are read from the tag MetricsRespInterceptor logs under, in the order the
        // requests finished.
        val reports = ShadowLog.getLogsForTag("HttpMetrics").map { it.msg }
        assertEquals(3, reports.size)
        // Each check stops at "cost=" because the cost in milliseconds differs from run to run.
        for ((report, expected) in reports.zip(listOf("url=${baseUrl()}/ok cost=", "url=${baseUrl()}/missing cost=", "url=$gone cost="))) {
            assertTrue(report, report.startsWith("sCode=77 $expected"))
        }
        // The code is the last space-separated token of each report, because the report writes it
        // after cost.
        assertEquals(listOf("code=200", "code=404", "code=-1"), reports.map { it.substringAfterLast(' ') })
    }
}
