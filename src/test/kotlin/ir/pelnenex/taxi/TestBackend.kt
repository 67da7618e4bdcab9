package ir.pelnenex.taxi

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.backend.PelnenexBackend

/** The backend stand-in for the Robolectric tests: one per test JVM's sandbox, on loopback. */
object TestBackend {
    val backend = PelnenexBackend(offerTtlMs = 4_000, searchTimeoutMs = 6_000).start()

    init {
        System.setProperty("pelnenex.baseUrl", backend.url)
        check(ApiClient.baseUrl == backend.url)
    }

    private var nextMobile = 0

    /** A mobile no earlier test has used, so the server's rate limit starts fresh. */
    fun freshMobile(): String = "0935%07d".format(++nextMobile)
}

/** Robolectric's default network has no internet capability; a phone on Wi-Fi has. */
fun deviceOnline() {
    val manager = ApplicationProvider.getApplicationContext<Context>().getSystemService(ConnectivityManager::class.java)
    val capabilities = ShadowNetworkCapabilities.newInstance()
    shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
}
