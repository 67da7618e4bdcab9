/*
 * Renders DriverHomeScreen in a plain ComponentActivity for a driver signed in on TestBackend and
 * walks the driver's screens by their visible text, with the Compose clock held and stepped one
 * frame per poll. The cases cover registration with picked photos and the review states the
 * backend is switched through, the no-internet screen before a suspended account, and a full trip:
 * going online by a long press, taking an offer a PassengerTripViewModel posts, checking the
 * pickup code, rating, then the trips and profile tabs and back handling. Where Android would
 * start the service or return an activity result, the test does so through Robolectric shadows.
 */
package ir.pelnenex.taxi

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The driver's screens from DriverHomeScreen as the app joins them, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h891dp")
class DriverScreensTest {
    private val backend = TestBackend.backend

    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * A 20 s limit on each wait, since these flows make several server round trips; each poll
     * moves the held clock one 16 ms frame.
     */
    private fun waitUntil(condition: () -> Boolean) = ir.pelnenex.taxi.waitUntil(20_000) {
        compose.mainClock.advanceTimeBy(16)
        condition()
    }

    private fun shows(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    /**
     * Waits for the text, then clicks the first node containing it by substring match.
     */
    private fun click(text: String) {
        waitUntil { shows(text) }
        compose.onAllNodes(hasText(text, substring = true))[0].performClick()
    }

    /**
     * The screen receives the token with the "Token " prefix; the trailing lambda is an empty one.
     */
    private fun start(token: String) {
        compose.mainClock.autoAdvance = false
        compose.setContent { DriverHomeScreen("Token $token") {} }
    }

    /** Answers the app's photo picker as the system's would, with a small file. */
    private fun pickPhoto() {
        // Takes the picker intent the preceding click started; answering that same intent with
        // RESULT_OK delivers the photo Uri to the launcher waiting on it.
        val request = shadowOf(compose.activity).nextStartedActivityForResult
        // Elapsed nanoseconds make each Uri distinct, so the two photos get separate registered
        // streams.
        val photo = Uri.parse("content://media/photo/${SystemClock.elapsedRealtimeNanos()}")
        // The resolver shadow serves three bytes for this Uri when the app opens it.
        shadowOf(compose.activity.contentResolver).registerInputStream(photo, java.io.ByteArrayInputStream(byteArrayOf(1, 2, 3)))
        shadowOf(compose.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(photo))
    }

    /** A tall screen holds the whole form, so nothing needs scrolling with the clock held. */
    @Test
    @Config(qualifiers = "h1400dp")
    fun registrationThenPendingRejectedAndApproved() {
        deviceOnline()
        val mobile = "09120000002"
        start(TestBackend.signIn(mobile))
        waitUntil { shows("ثبت‌نام راننده") }
        // Values go to the text fields by their index in layout order; the two empty strings leave
        // the third and fourth fields untouched.
        listOf("علی رانا", "0012345678", "", "", "12345", "پژو ۲۰۶", "سفید", "۱۲ب۳۴۵").forEachIndexed { index, value ->
            if (value.isNotEmpty()) compose.onAllNodes(hasSetTextAction())[index].performTextReplacement(value)
        }
        click("عکس گواهینامه")
        pickPhoto()
        click("عکس چهره")
        pickPhoto()
        // onNode requires exactly one toggleable node on the form, or it throws.
        compose.onNode(isToggleable()).performClick()
        click("ارسال مدارک")
        waitUntil { shows("در انتظار بررسی مدارک") }
        // The approved shell later binds to the driver service, so the service is made bindable
        // before approval is reached.
        bindableDriverService()

        // Statuses change on the backend only; the screen learns each one after its button asks
        // again.
        backend.setDriverStatus(mobile, "rejected")
        click("بررسی مجدد وضعیت")
        waitUntil { shows("درخواست ثبت‌نام تأیید نشد") }
        backend.setDriverStatus(mobile, "approved")
        click("تازه")
        waitUntil { shows("درآمد خالص امروز") }
    }

    @Test
    fun withoutInternetTheConnectionScreenThenASuspendedAccount() {
        // deviceOnline is called only once the connection screen shows; retrying then reaches the
        // server, which answers with the suspended status set here.
        val mobile = TestBackend.freshDriver()
        backend.setDriverStatus(mobile, "suspended")
        start(TestBackend.signIn(mobile))
        waitUntil { shows("اینترنت گوشی قطع است") }
        deviceOnline()
        click("تلاش دوباره")
        waitUntil { shows("حساب شما مسدود شده است") }
    }

    @Test
    fun goOnlineTakeAnOfferAndDriveItThroughTheShell() {
        deviceOnline()
        val app = compose.activity.application
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(true)
        val service = bindableDriverService()
        start(TestBackend.signIn(TestBackend.freshDriver()))
        waitUntil { shows("برای روشن کردن نگه دارید") }

        // Hold the power button until it toggles, then deliver the start command as Android would.
        // The button ends the row that holds the status texts, 22 dp from the edge.
        val title = compose.onNodeWithText("وضعیت فعالیت").fetchSemanticsNode().boundsInRoot
        // The press point lies 58 dp in from the right edge, halfway down from the title's top to
        // the hint's bottom, the row the existing comment places the button in.
        val hint = compose.onNodeWithText("برای روشن کردن نگه دارید").fetchSemanticsNode().boundsInRoot
        compose.onRoot().performTouchInput {
            down(androidx.compose.ui.geometry.Offset(width - 58.dp.toPx(), (title.top + hint.bottom) / 2))
        }
        val from = System.currentTimeMillis()
        // The press is held over 1.5 s of wall time while frames keep advancing, then released.
        waitUntil { System.currentTimeMillis() - from > 1_500 }
        compose.onRoot().performTouchInput { up() }
        // Skips recorded binds and other starts up to the first ACTION_START intent; startCommand
        // then delivers it as Android would.
        val startIntent = generateSequence { shadowOf(app).nextStartedService }.first { it.action == DriverOnlineService.ACTION_START }
        service.withIntent(startIntent).startCommand(0, 1)
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 35.700; longitude = 51.400; accuracy = 5f
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix)
        waitUntil { shows("آماده دریافت سفر") }

        // A separate passenger taps origin then destination near the driver's fix, waits for a
        // priced fare and requests, so the online driver gets an offer.
        val passenger = PassengerTripViewModel()
        val passengerToken = "Token " + TestBackend.signIn(TestBackend.freshMobile())
        passenger.attachToken(passengerToken)
        passenger.onMapClick(35.701, 51.401)
        passenger.onMapClick(35.7575, 51.4097)
        waitUntil { passenger.uiState.value.fare != null }
        passenger.requestTrip()

        click("پذیرش سفر")
        click("رسیدم به مبدأ")
        click("شروع سفر")
        waitUntil { shows("کد سوار شدن مسافر") }
        compose.onNode(hasSetTextAction()).performTextReplacement("0000")
        click("تأیید کد و شروع سفر")
        waitUntil { shows("اشتباه") }
        val tripId = passenger.uiState.value.activeTrip!!.id
        // The real pickup code is read from the server through the passenger's token and typed
        // over the wrong one.
        val code = runBlocking { Repositories.trips.getTrip(passengerToken, tripId).body()!!.pickup_code!! }
        compose.onNode(hasSetTextAction()).performTextReplacement(code)
        click("تأیید کد و شروع سفر")
        click("پایان سفر")
        click("ثبت امتیاز")
        waitUntil { shows("درآمد خالص امروز") }
        passenger.attachToken("")

        // The trip is in the trips tab; the profile's settings open the app health screen.
        click("سفرها")
        waitUntil { shows("انجام شده") }
        click("حساب")
        waitUntil { compose.onAllNodes(hasContentDescription("تنظیمات")).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(hasContentDescription("تنظیمات"))[0].performClick()
        click("سلامت اپ")
        // Only the started intent is checked; the activity is not launched, so the next back press
        // acts on the shell and returns it home.
        assertEquals(AppHealthActivity::class.java.name, shadowOf(compose.activity).nextStartedActivity.component!!.className)
        // Back leads home, and on home it asks before leaving.
        compose.activity.onBackPressedDispatcher.onBackPressed()
        waitUntil { shows("درآمد خالص امروز") }
        // On home, back opens the leave dialog; choosing to stay must close it.
        compose.activity.onBackPressedDispatcher.onBackPressed()
        click("ماندن")
        waitUntil { !shows("خروج از برنامه") }
        service.destroy()
    }
}
