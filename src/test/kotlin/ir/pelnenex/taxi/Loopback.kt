package ir.pelnenex.taxi

import java.net.InetAddress
import okhttp3.mockwebserver.MockWebServer

/** A scripted loopback server for the plain-JVM tests; ApiClient reads its address once, at first use. */
object Loopback {
    val server = MockWebServer().apply { start(InetAddress.getLoopbackAddress(), 0) }

    init {
        System.setProperty("pelnenex.baseUrl", server.url("/").toString())
        check(ApiClient.baseUrl == server.url("/").toString())
    }
}
