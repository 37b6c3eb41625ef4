/*
 * Uses the client as an app would, under Robolectric, against the server named by the
 * example.server system property. It shows the three ways to get a result: execute() blocks,
 * enqueue() calls back, and a Deferred return is awaited in a coroutine. It prints the results
 * instead of asserting them, so it passes whenever the calls finish without throwing.
 */
package tv.athena.http.example

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import tv.athena.http.api.IHttpService
import tv.athena.http.api.`IHttpService$$AxisBinder`
import tv.athena.http.api.IRequest
import tv.athena.http.api.IResponse
import tv.athena.http.api.annotations.Field
import tv.athena.http.api.annotations.Get
import tv.athena.http.api.annotations.Header
import tv.athena.http.api.annotations.Post
import tv.athena.http.api.annotations.Query
import tv.athena.http.api.callback.ICallback
import tv.athena.util.RuntimeInfo

/**
 * What an app does, run on Android (Robolectric) against the server at -Dexample.server
 * (the stand-in stubs/server/EchoServer.java); see README.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleApp {

    /**
     * The profile call's JSON reply is parsed into this class.
     */
    data class Echo(val method: String, val path: String, val query: String?, val headers: Map<String, String>)

    interface EchoApi {
        @Get("/search", "echo")
        fun search(@Query("q") q: String): IRequest<String>

        @Post("/login", "echo")
        fun login(@Field("user") user: String, @Field("password") password: String): IRequest<String>

        @Get("/profile", "echo")
        fun profile(@Header("X-Token") token: String): Deferred<Echo>
    }

    @Test
    fun run() {
        // Registers the app context before the service is built.
        RuntimeInfo.setSAppContext(RuntimeEnvironment.getApplication())
        // The base url key "echo" matches every EchoApi annotation, so all three calls go to the
        // configured server, and useLog(true) logs each request and response.
        val api = `IHttpService$$AxisBinder`().buildAxisPoint(IHttpService::class.java).config()
            .putBaseUrlMapping("echo", System.getProperty("example.server", "http://localhost:8089"))
            .useLog(true)
            .apply()
            .create(EchoApi::class.java)

        val search = api.search("kotlin").execute()
        println("execute(): ${search?.getStatusCode()} ${search?.getResult()}")

        // The latch keeps the test running until either callback fires, waiting at most 10
        // seconds.
        val done = CountDownLatch(1)
        api.login("ann", "secret").enqueue(object : ICallback<String> {
            override fun onResponse(response: IResponse<out String>) {
                println("enqueue(): ${response.getStatusCode()} ${response.getResult()}")
                done.countDown()
            }

            override fun onFailure(request: IRequest<String>, t: Throwable?) {
                println("enqueue() failed: $t")
                done.countDown()
            }
        })
        done.await(10, TimeUnit.SECONDS)

        // runBlocking waits for the Deferred, then the parsed Echo is printed.
        println("Deferred: " + runBlocking { api.profile("token-1").await() })
    }
}
