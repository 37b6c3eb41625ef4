/*
 * Shared fixture for the HTTP tests: a MockWebServer per test, an Api interface that covers the
 * supported annotations, and helpers that build a configured IHttpService. service() maps the base
 * url key "server" to the mock server, then runs the caller's config lambda, then calls apply() on
 * what the lambda returns. await() turns the enqueue() callbacks into a blocking call, so tests
 * can check asynchronous outcomes in line.
 */
package tv.athena.http

import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Deferred
import okhttp3.mockwebserver.MockWebServer
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.athena.http.api.IHttpService
import tv.athena.http.api.`IHttpService$$AxisBinder`
import tv.athena.http.api.IMultipartBody
import tv.athena.http.api.IRequest
import tv.athena.http.api.IResponse
import tv.athena.http.api.IUpLoadRequest
import tv.athena.http.api.MultipartBody
import tv.athena.http.api.annotations.Body
import tv.athena.http.api.annotations.Field
import tv.athena.http.api.annotations.FieldMap
import tv.athena.http.api.annotations.Get
import tv.athena.http.api.annotations.GetParam
import tv.athena.http.api.annotations.Header
import tv.athena.http.api.annotations.PUT
import tv.athena.http.api.annotations.Part
import tv.athena.http.api.annotations.PartList
import tv.athena.http.api.annotations.Post
import tv.athena.http.api.annotations.PostParam
import tv.athena.http.api.annotations.PostParamMap
import tv.athena.http.api.annotations.Query
import tv.athena.http.api.annotations.QueryMap
import tv.athena.http.api.callback.ICallback

/**
 * The tests convert JSON into this class; as a data class, its equality compares name and count.
 */
data class Item(val name: String, val count: Int)

/**
 * Every method maps to base url key "server"; the tests expect badQueryMap and badHeader to be
 * refused because their values are not Strings.
 */
interface Api {
    @Get("/items", "server")
    fun items(@Query("q") q: String, @GetParam("n") n: Int, @Header("X-Token") token: String): IRequest<String>

    @Get("/items", "server")
    fun badQueryMap(@QueryMap query: Map<String, Int>): IRequest<String>

    @Get("/items", "server")
    fun badHeader(@Header("X-N") n: Int): IRequest<String>

    @Post("/form", "server")
    fun form(
        @Field("a") a: String, @PostParam("b") b: Int,
        @FieldMap fields: Map<String, String>, @PostParamMap params: HashMap<String, String>
    ): IRequest<String>

    @Post("/upload", "server")
    fun upload(
        @Part(IMultipartBody.FORM) file: MultipartBody,
        @PartList(IMultipartBody.FORM) files: List<IMultipartBody>,
        @PostParam("note") note: String
    ): IRequest<String>

    /**
     * Returns IUpLoadRequest so a test can attach a progress listener.
     */
    @PUT("/raw", "server")
    fun raw(@Body body: Any): IUpLoadRequest<String>

    @PUT("/raw", "server")
    fun rawTyped(@Header("Content-Type") type: String, @Body body: Any): IRequest<String>

    /**
     * A Deferred return type is awaited in a coroutine instead of being run as an IRequest.
     */
    @Get("/item", "server")
    fun item(): Deferred<Item>

    @Get("/item", "server")
    fun itemResponse(): Deferred<IResponse<Item>>
}

/**
 * Each test gets the service as the host's registry builds it, configured against MockWebServer
 * under the base url key "server".
 */
@RunWith(RobolectricTestRunner::class)
abstract class HttpTestBase {
    /**
     * The rule starts the server before each test and shuts it down after, so the port and the
     * base url can change between tests.
     */
    @get:Rule
    val server = MockWebServer()

    fun baseUrl() = "http://${server.hostName}:${server.port}"

    /**
     * The lambda receives the config with "server" already mapped and must return the config to
     * apply; the default returns it unchanged.
     */
    fun service(configure: (IHttpService.IHttpConfig) -> IHttpService.IHttpConfig = { it }): IHttpService {
        // The IHttpService instance whose config() is used below.
        val service = `IHttpService$$AxisBinder`().buildAxisPoint(IHttpService::class.java)
        return configure(service.config().putBaseUrlMapping("server", baseUrl())).apply()
    }

    fun api(configure: (IHttpService.IHttpConfig) -> IHttpService.IHttpConfig = { it }): Api =
        service(configure).create(Api::class.java)

    /** enqueue() and wait: the response on success, else the failure. */
    fun <T> IRequest<T>.await(): Any? {
        // Whichever callback runs completes the future, so the caller gets either an IResponse or
        // a Throwable and has to cast the result.
        val result = CompletableFuture<Any?>()
        enqueue(object : ICallback<T> {
            override fun onResponse(response: IResponse<out T>) {
                result.complete(response)
            }

            override fun onFailure(request: IRequest<T>, t: Throwable?) {
                result.complete(t)
            }
        })
        // get() throws a TimeoutException if neither callback arrives within 10 seconds.
        return result.get(10, TimeUnit.SECONDS)
    }
}
