/*
 * Launches MainActivity under Robolectric and reads the screen through an empty compose rule, to
 * check which screen a stored session, or no session, leads to. start must run before each launch:
 * it writes the session to SessionStore, makes the driver service bindable, and stops the compose
 * clock's automatic advance, so the clock moves only in this class's waitUntil. Texts are matched
 * as substrings anywhere in the semantics tree. The update test changes the shared backend's
 * release and the installed package's signature, and resets the AppUpdates singleton before and
 * after.
 */
package ir.pelnenex.taxi

import android.app.Application
import android.content.Intent
import android.content.pm.Signature
import android.content.pm.SigningInfo
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import java.security.MessageDigest
import okhttp3.tls.HeldCertificate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSigningInfo
import stubs.backend.Release

/** The app as Android starts it: MainActivity, with or without a stored session. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class StartTest {
    private val backend = TestBackend.backend
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @get:Rule
    val compose = createEmptyComposeRule()
    private var scenario: ActivityScenario<MainActivity>? = null

    @After
    fun close() {
        scenario?.close()
    }

    /**
     * Each poll steps the stopped compose clock 16 ms, about one frame, and the shared waitUntil
     * then idles the main looper. Without this, time-driven UI work would stand still.
     */
    private fun waitUntil(condition: () -> Boolean) = ir.pelnenex.taxi.waitUntil {
        compose.mainClock.advanceTimeBy(16)
        condition()
    }

    private fun shows(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    /** Stores a session as login does, then launches the app; Android's part of binding the driver service is played here. */
    private fun start(token: String? = null, role: String = "passenger") {
        if (token != null) SessionStore.save(app, token, role, "")
        // Registered before launch, so the binding is in place whatever the app does on start.
        bindableDriverService()
        compose.mainClock.autoAdvance = false
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    @Test
    fun withoutASessionTheLoginShows() {
        start()
        waitUntil { shows("دریافت کد تأیید") }
    }

    @Test
    fun aStoredPassengerSeesTheShellUntilTheServerRefusesTheToken() {
        val token = TestBackend.signIn(TestBackend.freshMobile())
        start(token)
        waitUntil { shows("مبدأ کجاست؟") }
        // The server forgets the session; the next call the shell makes is refused.
        runBlocking { Repositories.session.logout("Token $token") }
        // The backend dropped the token, so the shell's next call gets 401. The app must then
        // return to login and clear the stored token.
        waitUntil { shows("دریافت کد تأیید") }
        assertNull(SessionStore.loadToken(app))
    }

    @Test
    fun aStoredDriverSeesTheDriverHomeAndLogsOut() {
        // Gives the active network internet capability before the driver home starts.
        deviceOnline()
        start(TestBackend.signIn(TestBackend.freshDriver()), "driver")
        waitUntil { shows("درآمد خالص امروز") }
        compose.onNodeWithContentDescription("پروفایل").performClick()
        waitUntil { shows("خروج از حساب") }
        compose.onNodeWithText("خروج از حساب").performClick()
        waitUntil { shows("دریافت کد تأیید") }
        assertNull(SessionStore.loadToken(app))
    }

    /** A new app process: the update coordinator is made again from the installed package. */
    private fun newProcess() = AppUpdates::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)

    @Test
    fun aNewerReleaseIsOfferedPutOffAndDownloadedFromTheVersionPage() {
        // The host's part: the installed package is signed, and the server offers a release signed by the same key.
        val signer = HeldCertificate.Builder().commonName("pelnenex").build().certificate.encoded
        // A SigningInfo made through Robolectric's shadow that holds one signature: the encoded
        // bytes of a newly generated certificate.
        val signing = Shadow.newInstanceOf(SigningInfo::class.java).also { Shadow.extract<ShadowSigningInfo>(it).setSignatures(arrayOf(Signature(signer))) }
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo = signing
        // Lowercase hex SHA-256 of those same bytes, 64 characters, given to the backend as the
        // release's signer so it matches the installed package.
        val sha256 = MessageDigest.getInstance("SHA-256").digest(signer).joinToString("") { "%02x".format(it) }
        backend.release = Release(14, 13, "1.0.13", "رفع خطاهای مسیر", "c".repeat(64), sha256)
        // Drops the AppUpdates instance so the next one is built with the signing info just set.
        // The finally block does the same so later tests start clean.
        newProcess()
        try {
            start(TestBackend.signIn(TestBackend.freshMobile()))
            waitUntil { shows("نسخه جدید 1.0.13") }
            compose.onNodeWithText("بعداً یادآوری کن").performClick()
            waitUntil { !shows("نسخه جدید 1.0.13") }
            // Drawer → settings → the version page.
            compose.tapMenuButton()
            waitUntil { shows("تنظیمات") }
            compose.onNodeWithText("تنظیمات").performClick()
            waitUntil { shows("به‌روزرسانی برنامه") }
            compose.onNodeWithText("به‌روزرسانی برنامه").performClick()
            waitUntil { shows("دریافت نسخه 1.0.13") }
            compose.onNodeWithText("دریافت نسخه 1.0.13").performClick()
            // The link answered the check, and the browser opens at the official URL.
            var opened: Intent? = null
            // Drains the started activities in turn and keeps the first ACTION_VIEW. It polls
            // because the browser intent comes only after the download link has been checked.
            waitUntil { opened = generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_VIEW }; opened != null }
            // Built from the backend's root, the passenger role of the stored session, release
            // code 14 and the app's package name.
            assertEquals("https://localhost/apk/releases/passenger/14/${app.packageName}.apk", opened!!.dataString)
        } finally {
            // The backend is one object for the whole JVM, so its release must be cleared for
            // other tests.
            backend.release = null
            newProcess()
        }
    }
}
