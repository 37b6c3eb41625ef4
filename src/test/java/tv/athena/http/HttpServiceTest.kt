/*
 * Checks how IHttpService turns configuration, hand-built requests and annotated interfaces into
 * HTTP calls, using the server setup from HttpTestBase. Each test reads the recorded request to
 * see what was sent and the IResponse to see what came back.
 */
package tv.athena.http

import java.io.InputStream
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import tv.athena.http.api.IResponse
import tv.athena.http.api.annotations.Get
import tv.athena.http.exception.HttpException

class HttpServiceTest : HttpTestBase() {

    /**
     * The base url key "web" is mapped in the test to a plain http host, to show the https
     * conversion.
     */
    interface HttpsApi {
        @Get("/a", "web")
        fun a(): tv.athena.http.api.IRequest<String>
    }

    @Test
    fun configAndApplyReachTheClient() {
        val service = service {
            it.setConnectTimeout(1500, TimeUnit.MILLISECONDS)
                .readTimeout(3, TimeUnit.SECONDS).writeTimeout(4, TimeUnit.SECONDS)
                .putBaseUrlMapping("web", "http://example.test").convertToHttps(true)
        }
        // The shared client is read after apply(), and the timeouts set through config are
        // expected there in milliseconds: 3 seconds becomes 3000.
        assertEquals(1500, HttpManager.mOkHttpClient.connectTimeoutMillis())
        assertEquals(3000, HttpManager.mOkHttpClient.readTimeoutMillis())
        assertEquals(4000, HttpManager.mOkHttpClient.writeTimeoutMillis())
        // The http base url becomes https once convertToHttps(true) is set, and /a is appended;
        // getUrl() needs no request to be sent.
        assertEquals("https://example.test/a", service.create(HttpsApi::class.java).a().getUrl())
    }

    @Test
    fun buildRequestExecutes() {
        server.enqueue(MockResponse().setBody("hello").addHeader("X-Reply", "yes"))
        server.enqueue(MockResponse().setResponseCode(404).setBody("missing"))
        val request = service().buildRequest(String::class.java)
            .setUrl(baseUrl() + "/echo").setMethod("POST").addHeader("X-Token", "t").addHttpParam("k", "v")
        val response = request.execute()!!
        assertEquals(200, response.getStatusCode())
        assertEquals("yes", response.getHeader("x-reply"))
        assertEquals("hello", response.getResult())
        val recorded = server.takeRequest()
        assertEquals("POST /echo", "${recorded.method} ${recorded.path}")
        assertEquals("t", recorded.getHeader("X-Token"))
        // On a POST, addHttpParam lands in a form-encoded body rather than in the query string.
        assertEquals("k=v", recorded.body.readUtf8())

        // execute() returns a 404 with its body instead of throwing.
        val notFound = service().buildRequest(String::class.java).setUrl(baseUrl() + "/none").execute()!!
        assertEquals(404, notFound.getStatusCode())
        assertEquals("missing", notFound.getResult())
    }

    @Test
    fun enqueueSucceedsOn2xxAndFailsOtherwise() {
        server.enqueue(MockResponse().setBody("ok"))
        server.enqueue(MockResponse().setResponseCode(500))
        val ok = service().buildRequest(String::class.java).setUrl(baseUrl()).await() as IResponse<*>
        assertEquals("ok", ok.getResult())
        // Through enqueue(), a non-2xx status goes to onFailure as an HttpException whose code is
        // the status.
        val failure = service().buildRequest(String::class.java).setUrl(baseUrl()).await() as HttpException
        assertEquals(500, failure.code)
    }

    @Test
    fun createMapsAnnotations() {
        server.enqueue(MockResponse())
        server.enqueue(MockResponse())
        val api = api()
        api.items("a", 2, "tok").execute()
        val get = server.takeRequest()
        // @Query and @GetParam both become query parameters, in the order they are declared.
        assertEquals("GET /items?q=a&n=2", "${get.method} ${get.path}")
        assertEquals("tok", get.getHeader("X-Token"))

        api.form("1", 2, mapOf("c" to "3"), hashMapOf("d" to "4")).execute()
        val post = server.takeRequest()
        assertEquals("POST /form", "${post.method} ${post.path}")
        assertTrue(post.getHeader("Content-Type").startsWith("application/x-www-form-urlencoded"))
        // @Field, @PostParam, @FieldMap and @PostParamMap all merge into one form body, in
        // parameter order.
        assertEquals("a=1&b=2&c=3&d=4", post.body.readUtf8())

        // Each call must throw IllegalArgumentException: a non-String header value, a non-String
        // query map value, and create() on a class that is not an interface.
        for (refused in listOf({ api.badHeader(1) }, { api.badQueryMap(mapOf("n" to 1)) }, { service().create(Item::class.java) })) {
            try {
                refused()
                throw AssertionError("not refused")
            } catch (expected: IllegalArgumentException) {
            }
        }
    }

    @Test
    fun resultConversion() {
        val json = """{"name":"pen","count":3}"""
        repeat(3) { server.enqueue(MockResponse().setBody(json)) }
        server.enqueue(MockResponse().setBody("not json"))
        // Each call uses one queued reply and converts the body to the requested type.
        val request = { type: Class<*> -> service().buildRequest(type).setUrl(baseUrl()).execute()!!.getResult() }
        assertEquals(Item("pen", 3), request(Item::class.java))
        // String and InputStream receive the raw body unchanged.
        assertEquals(json, request(String::class.java))
        assertEquals(json, (request(InputStream::class.java) as InputStream).reader().readText())
        // "not json" cannot be parsed into Item, so the result is null rather than an exception.
        assertNull(request(Item::class.java))
    }
}
