package ir.pelnenex.taxi

import android.app.Application
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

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

    private fun waitUntil(condition: () -> Boolean) = ir.pelnenex.taxi.waitUntil {
        compose.mainClock.advanceTimeBy(16)
        condition()
    }

    private fun shows(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    /** Stores a session as login does, then launches the app; Android's part of binding the driver service is played here. */
    private fun start(token: String? = null, role: String = "passenger") {
        if (token != null) SessionStore.save(app, token, role, "")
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
        waitUntil { shows("دریافت کد تأیید") }
        assertNull(SessionStore.loadToken(app))
    }

    @Test
    fun aStoredDriverSeesTheDriverHomeAndLogsOut() {
        deviceOnline()
        start(TestBackend.signIn(TestBackend.freshDriver()), "driver")
        waitUntil { shows("درآمد خالص امروز") }
        compose.onNodeWithContentDescription("پروفایل").performClick()
        waitUntil { shows("خروج از حساب") }
        compose.onNodeWithText("خروج از حساب").performClick()
        waitUntil { shows("دریافت کد تأیید") }
        assertNull(SessionStore.loadToken(app))
    }
}
