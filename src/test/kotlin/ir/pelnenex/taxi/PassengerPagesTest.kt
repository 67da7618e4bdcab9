/*
 * Shows the passenger's wallet, profile and trip-history tabs against a live backend. Each test
 * signs in a number and seeds its data, either with backend helpers or by calling the repositories
 * directly, before composing a tab with that token. Tests then wait on text, scrolling to a
 * control first whenever it might lie below the visible list. The top-up test switches the
 * backend's testMode on and restores it in a finally block, so later tests see normal payment
 * verification again.
 */
package ir.pelnenex.taxi

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The passenger's wallet and drawer pages against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class PassengerPagesTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()
    private val backend = TestBackend.backend

    private fun waitFor(text: String) = compose.waitUntil(10_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun walletShowsBalancePagesFiltersAndTopsUp() {
        val mobile = TestBackend.freshMobile()
        val token = "Token " + TestBackend.signIn(mobile)
        // Twenty-two adjustments of 1,000 give the 22,000 balance waited for below, and one more
        // item than a page of twenty holds.
        repeat(22) { backend.adjustWallet(mobile, 1_000) }
        compose.setContent { PassengerWalletTab(token) }
        waitFor("22,000 تومان")
        // 20 a page, then the rest on "more".
        compose.onAllNodes(hasScrollAction())[0].performScrollToNode(hasText("نمایش بیشتر"))
        compose.onNodeWithText("نمایش بیشتر").performClick()
        // Either twenty-two rows or a vanished "more" button ends the wait, so both ways of
        // showing the whole list pass.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("اصلاح موجودی")).fetchSemanticsNodes().size >= 22 || compose.onAllNodes(hasText("نمایش بیشتر")).fetchSemanticsNodes().isEmpty() }
        // A filter with nothing in it says so.
        compose.onAllNodes(hasScrollAction())[0].performScrollToNode(hasText("برگشت وجه"))
        compose.onNodeWithText("برگشت وجه").performClick()
        waitFor("تراکنشی از این نوع نیست")
        // Top-up: unpaid, the server's verify refuses it and the balance stays.
        compose.onAllNodes(hasScrollAction())[0].performScrollToNode(hasText("شارژ کیف پول"))
        // The label appears more than once, so the first match is clicked.
        compose.onAllNodes(hasText("شارژ کیف پول"))[0].performClick()
        // This 50,000 amount is what turns 22,000 into the 72,000 waited for once payment
        // succeeds.
        compose.onNodeWithText("50 هزار").performClick()
        compose.onNodeWithText("پرداخت").performClick()
        waitFor("پرداخت انجام نشده است")
        compose.onAllNodes(hasText("22,000 تومان", substring = true)).fetchSemanticsNodes().isNotEmpty().let(::assertTrue)
        // A server in test mode verifies at once, and the balance follows.
        backend.testMode = true
        try {
            // Pay is pressed again in the same dialog, this time with the server verifying at
            // once.
            compose.onNodeWithText("پرداخت").performClick()
            waitFor("72,000 تومان")
        } finally { backend.testMode = false }
    }

    @Test
    fun walletErrorShowsAndCanRetry() {
        // A session the server does not know yields the expired-session message along with a retry
        // button.
        compose.setContent { PassengerWalletTab("Token not-a-session") }
        waitFor("نشست شما منقضی شده است")
        compose.onNodeWithText("تلاش مجدد").assertExists()
    }

    @Test
    fun profileNameChangesAndHistoryListsTrips() {
        val mobile = TestBackend.freshMobile()
        val token = "Token " + TestBackend.signIn(mobile)
        // A trip that is requested and then cancelled gives the history one cancelled entry
        // carrying the destination address checked at the end.
        val trip = runBlocking { Repositories.trips.requestTrip(token, TripRequestBody(35.70, 51.40, 35.75, 51.41, "cash", originAddress = "میدان آزادی", destAddress = "میدان ونک")) }.body()!!
        runBlocking { Repositories.trips.cancelTrip(token, trip.id) }
        var screen by androidx.compose.runtime.mutableStateOf("profile")
        compose.setContent {
            // The profile tab's last callback switches the screen variable, which is how the
            // history button below reaches the trips tab.
            if (screen == "profile") PassengerProfileTab(token, mobile, {}, {}, {}, { screen = "trips" }) else PassengerTripsTab(token, {})
        }
        compose.onNode(hasSetTextAction()).performTextReplacement("سارا محمدی")
        compose.onNodeWithText("ذخیره نام").performClick()
        waitFor("نام ذخیره شد")
        // The name is read back from the server, not from the screen.
        assertEquals("سارا محمدی", runBlocking { Repositories.profiles.getProfile(token) }.body()!!.name)
        compose.onNodeWithText("سفرهای من").performClick()
        waitFor("لغو شده")
        compose.onNodeWithText("میدان ونک").assertExists()
    }
}
