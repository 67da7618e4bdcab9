package ir.pelnenex.taxi

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File
import java.security.KeyStore
import kotlinx.coroutines.runBlocking
import okhttp3.tls.HeldCertificate
import stubs.backend.PelnenexBackend

/** The backend stand-in for the Robolectric tests: one per test JVM's sandbox, on loopback, at https://localhost/ as a live server's root. */
object TestBackend {
    private val certificate = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
    val backend = PelnenexBackend(
        drivers = mapOf("09120000002" to null) + (1..200).associate { "0912900%04d".format(it) to "approved" },
        offerTtlMs = 4_000,
        searchTimeoutMs = 6_000,
    ).start(443, certificate)

    init {
        // The phone's part: it trusts the server's certificate.
        val store = File.createTempFile("backend-trust", ".p12").apply { deleteOnExit() }
        KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("backend", certificate.certificate) }
            .store(store.outputStream(), "trust".toCharArray())
        System.setProperty("javax.net.ssl.trustStore", store.path)
        System.setProperty("javax.net.ssl.trustStorePassword", "trust")
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        System.setProperty("pelnenex.baseUrl", backend.url)
        check(ApiClient.baseUrl == "https://localhost/")
    }

    private var nextMobile = 0

    private var nextDriver = 0

    /** A mobile no earlier test has used, so the server's rate limit starts fresh. */
    fun freshMobile(): String = "0935%07d".format(++nextMobile)

    /** An approved driver no earlier test has used. */
    fun freshDriver(): String = "0912900%04d".format(++nextDriver)

    /** Signs in as the server's one-time code allows; returns the raw token. */
    fun signIn(mobile: String): String = runBlocking {
        Repositories.session.requestOtp(RequestOtpBody(mobile))
        Repositories.session.verifyOtp(VerifyOtpBody(mobile, backend.lastCode(mobile)!!, "passenger")).body()!!.token
    }
}

/** Robolectric's default network has no internet capability; a phone on Wi-Fi has. */
fun deviceOnline() {
    val manager = ApplicationProvider.getApplicationContext<Context>().getSystemService(ConnectivityManager::class.java)
    val capabilities = ShadowNetworkCapabilities.newInstance()
    shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
}

/** Runs the main looper, its clock in step with real time, until [condition] holds. */
fun waitUntil(timeoutMs: Long = 15_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10))
        Thread.sleep(10)
    }
}

/**
 * Android's part for the driver service, which Robolectric neither starts nor binds: a created
 * service whose binder bindService hands to the app. Start commands are delivered by the caller.
 */
fun bindableDriverService(): org.robolectric.android.controller.ServiceController<DriverOnlineService> {
    val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    return org.robolectric.Robolectric.buildService(DriverOnlineService::class.java).create().also {
        shadowOf(app).setComponentNameAndServiceForBindService(android.content.ComponentName(app, DriverOnlineService::class.java), it.get().onBind(null))
    }
}

/** Taps the passenger header's menu button: the first clickable, top-left. */
fun ComposeTestRule.tapMenuButton() {
    val nodes = onAllNodes(hasClickAction()).fetchSemanticsNodes()
    onAllNodes(hasClickAction())[nodes.indices.filter { nodes[it].boundsInRoot.width > 0 }.minBy { nodes[it].boundsInRoot.top * 10_000 + nodes[it].boundsInRoot.left }].performClick()
}
