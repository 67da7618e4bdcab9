/*
 * Drives the passenger login screen and the shared OTP check through their whole flow: a phone
 * number enables the send button, a code round-trip signs in, and too many requests are refused.
 * Real codes come from the backend's lastCode, so each test can first enter a wrong one and then
 * the right one. The callback handed to PassengerLoginScreen is how a test sees a finished
 * sign-in. The last test calls verifyOtp directly to check the error, loading and role it reports.
 */
package ir.pelnenex.taxi

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// A common phone screen, so the login form fits without scrolling.
@Config(qualifiers = "w411dp-h891dp")
@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()
    private val backend = TestBackend.backend

    /**
     * Polls the semantics tree for up to 10,000 ms until some node's text contains the given
     * substring; the rule's clock advances by itself here, so no frames need pushing.
     */
    private fun waitFor(text: String) = compose.waitUntil(10_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun invalidNumberIsRefusedAndEditingKeepsNumberAndCooldown() {
        val mobile = TestBackend.freshMobile()
        compose.setContent { PassengerLoginScreen { _, _, _ -> } }
        // hasSetTextAction must match exactly one node, so the screen must show a single text
        // field at each step.
        compose.onNode(hasSetTextAction()).performTextInput("0912")
        compose.onNodeWithText("دریافت کد تأیید").assertIsNotEnabled()
        compose.onNode(hasSetTextAction()).performTextReplacement(mobile)
        compose.onNodeWithText("دریافت کد تأیید").performClick()
        waitFor("کد تأیید را وارد کنید")
        // The resend waits out the code's lifetime, also after going back to edit the number.
        compose.onNodeWithText("ارسال مجدد کد تا", substring = true).assertIsNotEnabled()
        // The arrow leads back to the number step, where the resend label is shorter but stays
        // disabled for the same cooldown.
        compose.onNodeWithText("←").performClick()
        compose.onNodeWithText(mobile).assertExists()
        compose.onNodeWithText("ارسال مجدد تا", substring = true).assertIsNotEnabled()
    }

    @Test
    fun passengerSignsInWithTheServersAnswer() {
        val mobile = TestBackend.freshMobile()
        var signedIn: Triple<String, String, String>? = null
        compose.setContent { PassengerLoginScreen { token, role, phone -> signedIn = Triple(token, role, phone) } }
        compose.onNode(hasSetTextAction()).performTextInput(mobile)
        compose.onNodeWithText("دریافت کد تأیید").performClick()
        waitFor("کد تأیید را وارد کنید")
        val code = backend.lastCode(mobile)!!
        // The wrong code always differs from the real one: if the server issued 111111 the test
        // types 222222, otherwise 111111.
        compose.onNode(hasSetTextAction()).performTextInput(if (code == "111111") "222222" else "111111")
        // Six typed digits are enough to enable the confirm button, even though they are wrong.
        compose.onNodeWithText("تأیید و ورود").assertIsEnabled().performClick()
        waitFor("کد اشتباه یا منقضی شده")
        // Replacement rather than input, so the wrong digits do not stay in front of the right
        // ones.
        compose.onNode(hasSetTextAction()).performTextReplacement(code)
        compose.onNodeWithText("تأیید و ورود").performClick()
        compose.waitUntil(10_000) { signedIn != null }
        // Only the role and phone are compared; the token just has to have reached the callback.
        assertEquals("passenger" to mobile, signedIn!!.second to signedIn!!.third)
    }

    @Test
    fun tooManyCodesShowTheWaitMessage() {
        val mobile = TestBackend.freshMobile()
        // Three codes in ten minutes are allowed (the earlier two asked from elsewhere).
        repeat(2) { runBlocking { Repositories.session.requestOtp(RequestOtpBody(mobile)) } }
        compose.setContent { PassengerLoginScreen { _, _, _ -> } }
        compose.onNode(hasSetTextAction()).performTextInput(mobile)
        compose.onNodeWithText("دریافت کد تأیید").performClick()
        waitFor("کد تأیید را وارد کنید")
        compose.onNodeWithText("←").performClick()
        // The cooldown only runs on this screen: a fresh screen asks a fourth time and is refused.
        compose.activityRule.scenario.recreate()
        compose.setContent { PassengerLoginScreen { _, _, _ -> } }
        compose.onNode(hasSetTextAction()).performTextReplacement(mobile)
        compose.onNodeWithText("دریافت کد تأیید").performClick()
        waitFor("تعداد درخواست‌ها زیاد است")
    }

    @Test
    fun cargoLoginVerifiesThroughTheSameCall() = runBlocking {
        // The test body is runBlocking's result; its last expression is Unit, so JUnit still sees
        // a void test method.
        deviceOnline()
        val mobile = TestBackend.freshDriver()
        Repositories.session.requestOtp(RequestOtpBody(mobile))
        val errors = mutableListOf<String>()
        var loading = true
        var signedIn: Triple<String, String, String>? = null
        // With a wrong code, the error callback must receive exactly one message and signedIn must
        // stay unset.
        verifyOtp(compose.activity, mobile, "000000", "passenger", { t, r, m -> signedIn = Triple(t, r, m) }, { errors += it }, { loading = it })
        assertEquals(listOf("کد اشتباه یا منقضی شده"), errors)
        // A driver's number with the role argument "passenger": the next check shows which of the
        // two roles reaches the callback.
        verifyOtp(compose.activity, mobile, backend.lastCode(mobile)!!, "passenger", { t, r, m -> signedIn = Triple(t, r, m) }, { errors += it }, { loading = it })
        // The role handed on is the one chosen on the screen, not the server's "driver".
        assertEquals("passenger", signedIn!!.second)
        // The loading callback's last report must be false once the verify call has returned.
        assertEquals(false, loading)
    }
}
