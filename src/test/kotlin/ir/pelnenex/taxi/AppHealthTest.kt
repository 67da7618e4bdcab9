/*
 * Drives AppHealthActivity under Robolectric against TestBackend with a freshly signed-in driver:
 * the test stores the session, launches the activity with the Compose clock held, and steps that
 * clock while polling for the sentences each health card shows. Location is checked twice, first
 * without the permission and then after granting it, cycling the activity and feeding a fix. The
 * push card is then re-registered and the backend is asked for the stored token, before back must
 * finish the activity.
 */
package ir.pelnenex.taxi

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The app health screen as the profile opens it: its checks against the device and the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h3000dp")
class AppHealthTest {
    private val backend = TestBackend.backend
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Each poll advances the held Compose clock by one 16 ms frame before testing the condition,
     * so effects and recomposition progress only while waiting; the top-level waitUntil's default
     * limit applies.
     */
    private fun waitUntil(condition: () -> Boolean) = ir.pelnenex.taxi.waitUntil {
        compose.mainClock.advanceTimeBy(16)
        condition()
    }

    /**
     * Substring match, so a card's sentence is found inside longer text; fetching nodes instead of
     * asserting lets it return false while polling.
     */
    private fun shows(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    /**
     * Clicks the first clickable node whose text equals the label exactly; indexing throws if none
     * exists yet, so most callers wait for the text first.
     */
    private fun click(text: String) = compose.onAllNodes(hasText(text) and hasClickAction())[0].performClick()

    @Test
    fun checksServerLocationAndPushThenGoesBack() {
        deviceOnline()
        val mobile = TestBackend.freshDriver()
        // A new process: no registration left from an earlier test's session.
        FcmTokenSync.clearPending(app)
        SessionStore.save(app, TestBackend.signIn(mobile), "driver", mobile)
        val locationManager = app.getSystemService(LocationManager::class.java)
        shadowOf(locationManager).setLocationEnabled(true)
        // With autoAdvance off, the clock moves only inside waitUntil, so screen work runs only
        // between checks.
        compose.mainClock.autoAdvance = false
        val scenario = ActivityScenario.launch(AppHealthActivity::class.java)

        // Without the location permission the card warns and offers its settings.
        waitUntil { shows("مجوز موقعیت برنامه فعال نیست.") && shows("ارتباط با سرور برقرار است.") }
        waitUntil { shows("حساب راننده برای آنلاین‌شدن تأیید شده است.") }

        // Granted and back on the screen: a fresh, accurate fix passes.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Stepping down to STARTED and back to RESUMED passes the activity through pause and
        // resume, as returning from settings would, so the screen sees the permission just
        // granted.
        scenario.moveToState(Lifecycle.State.STARTED)
        scenario.moveToState(Lifecycle.State.RESUMED)
        // The fix carries the current wall time, the current elapsed-realtime stamp and 8 m
        // accuracy, so both its age and its accuracy are acceptable.
        shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 35.7; longitude = 51.4; accuracy = 8f
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        waitUntil { shows("دسترسی دقیق به موقعیت فعال است.") && shows("موقعیت تازه با دقت قابل قبول از گوشی دریافت شد.") }

        // Push registration: sent again from its card, then shown as registered.
        waitUntil { shows("ثبت دوباره اعلان") }
        click("ثبت دوباره اعلان")
        waitUntil { shows("توکن اعلان همین نشست در سرور ثبت شده") }
        // The re-registration must have reached the backend too, not only changed the card's text.
        assertNotNull(backend.pushTokenOf(mobile))

        // onActivity hands the instance back on the main thread; keeping it lets the wait below
        // poll isFinishing after the back click.
        lateinit var activity: AppHealthActivity
        scenario.onActivity { activity = it }
        click("بازگشت")
        waitUntil { activity.isFinishing }
    }
}
