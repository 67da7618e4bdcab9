package ir.pelnenex.taxi

import java.net.InetAddress
import okhttp3.mockwebserver.MockWebServer

/** One loopback server for the test JVM; ApiClient reads its address once, at first use. */
object Loopback {
    val server = MockWebServer().apply { start(InetAddress.getLoopbackAddress(), 0) }

    init {
        System.setProperty("pelnenex.baseUrl", server.url("/").toString())
    }
}
