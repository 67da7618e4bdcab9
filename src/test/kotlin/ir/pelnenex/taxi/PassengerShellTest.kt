/*
 * Runs the whole PassengerAppShell in a Robolectric activity, driving its clock in 16 ms steps
 * inside waitUntil. The first test walks the drawer: each visit opens a page, checks a marker text
 * and goes back until that text is gone, then it checks the settings version page and a confirmed
 * logout. The second test plays a full trip against a DriverSocket: a request, an offer,
 * acceptance, chat, arrival, start with the pickup code, wallet payment, completion and rating. It
 * reaches the screen's trip model through the activity's ViewModelProvider.
 */
package ir.pelnenex.taxi

import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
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

    /**
     * Waits for a drawer entry to appear, so a tap on an item never happens before the drawer has
     * opened.
     */
    private fun openDrawer() {
        compose.tapMenuButton()
        waitUntil { shows("پشتیبانی") }
    }

    /**
     * Waiting until the page text has gone again after going back means the next openDrawer starts
     * from the home screen.
     */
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
        // The 5,000 seeded here is the balance the wallet visit waits for.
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
        // The first tap on this label opens the confirmation dialog; the second, on the dialog's
        // button with the same label, confirms and fires the logout callback.
        compose.onNodeWithText("خروج از حساب").performClick()
        waitUntil { loggedOut }
        assertTrue(loggedOut)
    }

    @Test
    fun tripFromRequestToRatingThroughTheShell() {
        val app = androidx.test.core.app.ApplicationProvider.getApplicationContext<android.app.Application>()
        org.robolectric.Shadows.shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        val mobile = TestBackend.freshMobile()
        val token = "Token " + TestBackend.signIn(mobile)
        TestBackend.backend.adjustWallet(mobile, 500_000)
        // Thread-safe lists, because dispatchOnUi runs each socket callback in place, so they may
        // be filled off the test thread while waitUntil reads them.
        val offers = java.util.concurrent.CopyOnWriteArrayList<TripOffer>()
        val chat = java.util.concurrent.CopyOnWriteArrayList<ChatMessage>()
        val online = java.util.concurrent.CopyOnWriteArrayList<Boolean>()
        val driver = DriverSocket(TestBackend.signIn(TestBackend.freshDriver()), { offers += it }, { _, _ -> }, { online += it }, {},
            onChatMessage = { chat += it }, dispatchOnUi = { it() })
        driver.connect()
        waitUntil { online.contains(true) }
        // The driver sits at 35.700, 51.400, right by the origin tapped below, so the trip request
        // can reach it as an offer.
        driver.sendLocation(35.700, 51.400, accuracy = 5f)
        compose.mainClock.autoAdvance = false
        compose.setContent { PassengerAppShell(token) {} }
        waitUntil { shows("مبدأ کجاست؟") }
        // The activity-scoped trip model; the taps below set the origin and then the destination
        // through it instead of through the map view.
        val vm = androidx.lifecycle.ViewModelProvider(compose.activity)[PassengerTripViewModel::class.java]
        vm.onMapClick(35.701, 51.401)
        vm.onMapClick(35.7575, 51.4097)
        waitUntil { shows("درخواست سفر") && shows("تومان") }
        compose.onNodeWithText("درخواست سفر").performClick()
        waitUntil { shows("در حال جستجوی راننده") && offers.isNotEmpty() }
        // The newest offer's trip id is accepted, since earlier offers may be for other trips.
        driver.acceptOffer(offers.last().tripId)
        // Accepted: the driver, the pickup code and the way to chat show.
        waitUntil { shows("راننده در راه است") && shows("کد شروع سفر") }
        // A message from the driver shows as a card over the map and marks the chat button unread.
        driver.sendChatMessage("رسیدم")
        waitUntil { shows("پیام از راننده") && shows("پیام جدید از راننده") }
        driver.sendTripAction("arrived")
        waitUntil { shows("راننده به مبدأ رسید") }
        // Starting the trip needs the pickup code that the passenger's active trip holds.
        driver.sendTripAction("start_trip", vm.uiState.value.activeTrip!!.pickup_code)
        waitUntil { shows("در مسیر مقصد") }
        // On the way the passenger, whose wallet holds the fare, pays by wallet (the chip lies below this small screen's fold).
        compose.onNode(hasText("کیف پول") and hasAnySibling(hasText("نقدی"))).assertIsEnabled().performSemanticsAction(SemanticsActions.OnClick)
        waitUntil { shows("در صورت کمبود موجودی") }
        driver.sendTripAction("complete_trip")
        // Completed: the rating asks for stars; sent and dismissed before the answer, the shell is back home.
        waitUntil { shows("امتیاز دهید") }
        // The rating is sent and dismissed at once; the wait below also holds until ratingLoading
        // is false, so the request finishes before the socket is shut down.
        vm.submitRating(4, "")
        vm.dismissRating()
        waitUntil { shows("مبدأ کجاست؟") && !vm.uiState.value.ratingLoading }
        driver.shutdown()
    }
}
