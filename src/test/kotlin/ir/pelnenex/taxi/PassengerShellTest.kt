package ir.pelnenex.taxi

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The passenger shell as the app starts it: its drawer reaches each page, and logout asks first. */
@RunWith(RobolectricTestRunner::class)
class PassengerShellTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    private fun waitUntil(condition: () -> Boolean) = ir.pelnenex.taxi.waitUntil {
        compose.mainClock.advanceTimeBy(16)
        condition()
    }

    private fun shows(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    /** The menu button: the first clickable of the header, top-left. */
    private fun openDrawer() {
        val nodes = compose.onAllNodes(hasClickAction()).fetchSemanticsNodes()
        val menu = nodes.indices.filter { nodes[it].boundsInRoot.width > 0 }.minBy { nodes[it].boundsInRoot.top * 10_000 + nodes[it].boundsInRoot.left }
        compose.onAllNodes(hasClickAction())[menu].performClick()
        waitUntil { shows("پشتیبانی") }
    }

    private fun visit(item: String, expect: String) {
        openDrawer()
        compose.onNodeWithText(item).performClick()
        waitUntil { shows(expect) }
        compose.activity.onBackPressedDispatcher.onBackPressed()
        waitUntil { !shows(expect) }
    }

    @Test
    fun drawerPagesAndLogout() {
        val mobile = TestBackend.freshMobile()
        val token = "Token " + TestBackend.signIn(mobile)
        TestBackend.backend.adjustWallet(mobile, 5_000)
        var loggedOut = false
        compose.mainClock.autoAdvance = false
        compose.setContent { PassengerAppShell(token) { loggedOut = true } }
        waitUntil { shows("مبدأ کجاست؟") }
        visit("سفرهای من", "هنوز سفری نداشته‌اید")
        visit("کیف پول", "5,000 تومان")
        visit("پشتیبانی", "شماره آن را از فهرست سفرها")
        // Settings lead to the version page, which asks the server.
        openDrawer()
        compose.onNodeWithText("تنظیمات").performClick()
        waitUntil { shows("به‌روزرسانی برنامه") }
        compose.onNodeWithText("به‌روزرسانی برنامه").performClick()
        waitUntil { shows("نسخه‌ای برای انتشار ثبت نشده است") }
        compose.activity.onBackPressedDispatcher.onBackPressed()
        waitUntil { shows("مبدأ کجاست؟") }

        openDrawer()
        compose.onNodeWithText("خروج از حساب").performClick()
        waitUntil { shows("خروج از حساب کاربری؟") }
        compose.onNodeWithText("خروج از حساب").performClick()
        waitUntil { loggedOut }
        assertTrue(loggedOut)
    }
}
