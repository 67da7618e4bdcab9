/*
 * Exercises the passenger home tab with a real PassengerTripViewModel, a granted location fix and
 * a signed-in session, all built in setUp. showHome binds every field of the model's uiState to
 * the tab and sends its callbacks back to the model, the same wiring the app shell uses. The frame
 * clock is advanced by hand in waitUntil, so tests poll the map's GeoJSON sources and on-screen
 * text until they change. One test connects a DriverSocket for a nearby driver, and tearDown shuts
 * it down if one was made.
 */
package ir.pelnenex.taxi

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapView
import org.maplibre.android.style.sources.GeoJsonSource
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The passenger's home map and route choice, with the screen fed as the shell feeds it. */
@RunWith(RobolectricTestRunner::class)
class PassengerHomeTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()
    private lateinit var token: String
    private lateinit var vm: PassengerTripViewModel
    /**
     * Only the nearby-driver test creates a socket, so it stays null elsewhere and tearDown checks
     * it.
     */
    private var driver: DriverSocket? = null

    @Before
    fun setUp() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Both location permissions, an enabled location manager and one GPS fix at 35.700, 51.400
        // give the home screen a position to centre on. The fix carries the current wall clock and
        // elapsed-realtime stamps.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val manager = app.getSystemService(LocationManager::class.java)
        shadowOf(manager).setLocationEnabled(true)
        shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 35.700; longitude = 51.400; accuracy = 5f; time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        token = "Token " + TestBackend.signIn(TestBackend.freshMobile())
        // Built directly rather than through a ViewModelProvider, so each test owns this instance
        // and passes it to showHome.
        vm = PassengerTripViewModel()
        vm.attachToken(token)
        // The home screen polls forever (GPS, nearby drivers), so its clock is driven by hand.
        compose.mainClock.autoAdvance = false
        showHome()
    }

    private fun showHome() {
        compose.setContent {
            val state by vm.uiState.collectAsState()
            // collectAsState recomposes the tab on every uiState change. Map taps and the request,
            // cancel, finish and rating callbacks all go to the same model the tests inspect.
            PassengerHomeTab(token, vm, state.origin, state.dest, state.originAddress, state.destAddress, state.fare, state.loading,
                state.message, state.activeTrip, state.driverLocation, null, { lat, lng -> vm.onMapClick(lat, lng) }, {}, { vm.requestTrip() },
                { vm.cancelTrip() }, { vm.finishTrip() }, state.ratingLoading, state.ratingError, state.ratingDismissedTripId,
                { stars, comment -> vm.submitRating(stars, comment) }, { vm.dismissRating() })
        }
    }

    @After
    fun tearDown() {
        driver?.shutdown()
        vm.attachToken("")
    }

    private fun mapView(view: View = compose.activity.window.decorView): MapView? =
        view as? MapView ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { mapView(group.getChildAt(it)) } }

    /** Frames and the main looper run, in step with real time, until [condition] holds. */
    private fun waitUntil(condition: () -> Boolean) = ir.pelnenex.taxi.waitUntil {
        // With auto-advance off, each poll moves the test clock by 16 ms, about one frame, before
        // checking the condition.
        compose.mainClock.advanceTimeBy(16)
        condition()
    }

    /**
     * Returns an empty string until the map, its style and the source all exist, so a contains
     * check just stays false while the map loads.
     */
    private fun points() = mapView()?.map?.style?.getSourceAs<GeoJsonSource>("pelnenex-live-points")?.geoJson.orEmpty()
    private fun shows(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun homeMapShowsMeAndNearbyDrivers() {
        val online = mutableListOf<Boolean>()
        // The callbacks run inline through dispatchOnUi, and each connection state is appended to
        // online, so the wait below ends once the socket reports true.
        driver = DriverSocket(TestBackend.signIn(TestBackend.freshDriver()), {}, { _, _ -> }, { online += it }, {}, dispatchOnUi = { it() })
        driver!!.connect()
        waitUntil { online.contains(true) }
        // The driver reports a position 0.002 degrees from the passenger's fix, close enough to
        // count as nearby.
        driver!!.sendLocation(35.702, 51.402, accuracy = 5f)
        waitUntil { points().contains("pelnenex-me") && points().contains("pelnenex-driver") }
        // The camera went to my fix.
        assertEquals(LatLng(35.700, 51.400), mapView()!!.map.cameraPosition.target)
    }

    @Test
    fun approximateLocationOnlyAsksForThePreciseOne() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // After the permissions are denied, the activity is recreated so the home composes again
        // without them; showHome must then rerun.
        compose.activityRule.scenario.recreate()
        showHome()
        // Without the permission the home asks for it; the user allows only approximate location.
        waitUntil { shadowOf(compose.activity).lastRequestedPermission != null }
        val request = shadowOf(compose.activity).lastRequestedPermission
        // Grants only the coarse permission, with 0 and -1 being Android's granted and denied
        // result codes, and hands the answer back as the system would.
        val grants = request.requestedPermissions.map { if (it == Manifest.permission.ACCESS_COARSE_LOCATION) 0 else -1 }
        compose.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, grants.toIntArray())
        waitUntil { shows("موقعیت دقیق را از تنظیمات مجوز برنامه فعال کنید") }
    }

    @Test
    fun routeByMapTapsGivesAFareAndARequest() {
        // Map taps are only tried once the style has loaded.
        waitUntil { mapView()?.map?.style != null }
        // Origin by a tap on the map: the pin gets the place's address.
        mapView()!!.map.performClick(LatLng(35.6997, 51.3380))
        waitUntil { shows("تهران، میدان آزادی") }
        // The back press must come before the destination prompt appears, and the wait below holds
        // until it does.
        compose.activity.onBackPressedDispatcher.onBackPressed()
        // Destination by a second tap.
        waitUntil { shows("جستجوی مقصد") }
        mapView()!!.map.performClick(LatLng(35.7575, 51.4097))
        waitUntil { shows("تهران، میدان ونک") }
        compose.activity.onBackPressedDispatcher.onBackPressed()
        waitUntil { shows("تومان") }
        // The stored destination address is longer than the text matched on screen; shows matches
        // by substring, so the shorter prefix was enough there.
        assertEquals("تهران، میدان ونک، خیابان ملاصدرا", vm.uiState.value.destAddress)
        // The route is drawn between the two ends.
        waitUntil { mapView()!!.map.style!!.getSourceAs<GeoJsonSource>("pelnenex-route")!!.geoJson.contains("LineString") }
        compose.onNodeWithText("درخواست سفر").performClick()
        waitUntil { shows("در حال جستجوی راننده") }
        // The trip is cancelled through the model, and the wait for activeTrip to clear keeps any
        // request from outliving the test.
        vm.cancelTrip()
        waitUntil { vm.uiState.value.activeTrip == null }
    }
}
