/*
 * Runs DriverViewModel against a bound DriverOnlineService and TestBackend, with a
 * PassengerTripViewModel creating the trips the driver takes. Each test starts with a fresh driver
 * signed in and the view model attached to the service; going online takes three steps the test
 * performs itself: the toggle, delivering the recorded ACTION_START intent to the service, and a
 * simulated GPS fix, after which offers can arrive. Teardown cancels any trip the passenger still
 * has and destroys the service. The last two tests check the start helper and the recovery and
 * location-proof objects directly.
 */
package ir.pelnenex.taxi

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * The driver's side through DriverViewModel and the bound DriverOnlineService as the shell joins
 * them. Robolectric doesn't start or bind services itself, so the test plays Android's part: it
 * hands the service's binder to bindService and delivers the start command.
 */
@RunWith(RobolectricTestRunner::class)
class DriverServiceTest {
    private val backend = TestBackend.backend
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var service: ServiceController<DriverOnlineService>
    private lateinit var vm: DriverViewModel
    private lateinit var token: String
    private var passengerToken = ""
    private val passenger = PassengerTripViewModel()
    /**
     * Read again on each access, so waits see the latest state, including after vm is replaced in
     * the restart test.
     */
    private val state get() = vm.uiState.value

    @Before
    fun setUp() {
        deviceOnline()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(true)
        service = bindableDriverService()
        vm = DriverViewModel(app)
        token = TestBackend.signIn(TestBackend.freshDriver())
        vm.attachToken(token)
        // Nothing else runs until the view model reports itself attached to the service.
        waitUntil { state.local.serviceAttached }
    }

    /** Leaves no trip searching and no driver online for the tests that follow on the same server. */
    @After
    fun tearDown() {
        // The server refuses what can't be cancelled any more; that is fine here.
        passenger.uiState.value.activeTrip?.let { trip -> runBlocking { Repositories.trips.cancelTrip(passengerToken, trip.id) } }
        passenger.attachToken("")
        service.destroy()
    }

    /**
     * The defaults give a 5 m GPS fix stamped now in both wall and elapsed time.
     */
    private fun fix(lat: Double = 35.700, lng: Double = 51.400, accuracy: Float = 5f) {
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat
            longitude = lng
            this.accuracy = accuracy
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(location)
    }

    /**
     * Waits out real time through waitUntil.
     */
    private fun pause(ms: Long) {
        val from = System.currentTimeMillis()
        waitUntil { System.currentTimeMillis() - from > ms }
    }

    /** The next service start the app asked Android for with [action] (binds are recorded too). */
    private fun started(action: String) = generateSequence { shadowOf(app).nextStartedService }.first { it.action == action }

    /** Taps go online and delivers the start command as Android would. */
    private fun goOnline() {
        // Online needs both the toggle and the start command; offers also need an accepted fix,
        // hence the wait on canReceiveOffers.
        vm.toggleOnline()
        service.withIntent(started(DriverOnlineService.ACTION_START)).startCommand(0, 1)
        fix()
        waitUntil { state.isOnline && state.service.canReceiveOffers }
    }

    private fun passengerRequests() {
        // Each call signs in a new passenger and keeps its token so teardown can cancel the trip.
        passengerToken = "Token " + TestBackend.signIn(TestBackend.freshMobile())
        passenger.attachToken(passengerToken)
        passenger.onMapClick(35.701, 51.401)
        passenger.onMapClick(35.7575, 51.4097)
        waitUntil { passenger.uiState.value.fare != null }
        passenger.requestTrip()
    }

    @Test
    fun goOnlineTakeAnOfferDriveItAndRateThePassenger() {
        goOnline()
        passengerRequests()
        waitUntil { state.offers.isNotEmpty() }
        val tripId = state.offers.single().tripId

        vm.acceptOffer(tripId)
        // Once accepted, the offer list must be empty and no acceptance left pending.
        waitUntil { state.activeTripStatus == "accepted" && state.offers.isEmpty() }
        assertNull(state.service.pendingAcceptanceTripId)

        vm.advanceTripStage()
        waitUntil { state.activeTripStatus == "arrived" && !state.actionPending }
        // A wrong pickup code is refused and the trip stays where it was.
        vm.advanceTripStage("0000".takeIf { it != passenger.uiState.value.activeTrip?.pickup_code } ?: "1111")
        waitUntil { state.tripActionError != null }
        assertEquals("arrived", state.activeTripStatus)
        vm.dismissTripActionError()
        // The passenger's trip is polled until it carries the pickup code before the right code is
        // sent.
        waitUntil { passenger.uiState.value.activeTrip?.pickup_code != null }
        waitUntil { !state.actionPending }
        vm.advanceTripStage(passenger.uiState.value.activeTrip!!.pickup_code)
        waitUntil { state.activeTripStatus == "started" && !state.actionPending }
        vm.advanceTripStage()
        // Finishing the trip sets pendingRatingTripId to it and clears the active trip.
        waitUntil { state.pendingRatingTripId == tripId && state.activeTripId == null }

        vm.submitRating(5, "")
        waitUntil { state.pendingRatingTripId == null && !state.ratingLoading }

        vm.toggleOnline()
        // The stop command is delivered with start id 2, after the start command's 1.
        service.withIntent(started(DriverOnlineService.ACTION_STOP)).startCommand(0, 2)
        waitUntil { !state.isOnline }
    }

    @Test
    fun anInaccurateFixIsRefusedAndARejectedOfferLeaves() {
        vm.toggleOnline()
        service.withIntent(started(DriverOnlineService.ACTION_START)).startCommand(0, 1)
        waitUntil { state.isOnline }
        // A 500 m fix must leave no raw location and keep offers off.
        fix(accuracy = 500f)
        // The provider spaces updates at least 2 s apart.
        pause(2_500)
        assertNull(state.rawGpsLocation)
        assertFalse(state.service.canReceiveOffers)

        fix()
        waitUntil { state.service.canReceiveOffers }
        passengerRequests()
        waitUntil { state.offers.isNotEmpty() }
        vm.rejectOffer(state.offers.single().tripId)
        // Checked at once with no wait, so rejecting removes the offer from state synchronously.
        assertTrue(state.offers.isEmpty())
    }

    @Test
    fun anAcceptedTripSurvivesARestartCarriesChatAndIsCancelledByTheDriver() {
        goOnline()
        passengerRequests()
        waitUntil { state.offers.isNotEmpty() }
        val tripId = state.offers.single().tripId
        vm.acceptOffer(tripId)
        waitUntil { state.activeTripStatus == "accepted" }

        // A new process: a fresh service and view model find the trip on the server.
        service.destroy()
        service = bindableDriverService()
        vm = DriverViewModel(app)
        vm.attachToken(token)
        waitUntil { state.activeTripId == tripId && state.activeTripStatus == "accepted" }
        vm.toggleOnline()
        service.withIntent(started(DriverOnlineService.ACTION_START)).startCommand(0, 1)
        fix()
        waitUntil { state.isOnline }
        // Until recovery joins the trip on the new connection, a message reaches the driver only
        // through the history; the passenger asks again until one arrives live.
        var asked = 0L
        // Resends the question at most once a second, and only when sendChatMessage returns true,
        // until the driver has unread chat.
        waitUntil {
            if (System.currentTimeMillis() - asked > 1_000 && passenger.sendChatMessage("کجایید؟")) asked = System.currentTimeMillis()
            state.hasUnreadChat
        }
        assertTrue(state.chatMessages.any { it.text == "کجایید؟" })
        vm.markChatRead()
        // Retried until sendChatMessage returns true.
        waitUntil { vm.sendChatMessage("دو دقیقه دیگر") }
        waitUntil { passenger.uiState.value.chatMessages.any { it.text == "دو دقیقه دیگر" } }

        vm.cancelTripByDriver()
        waitUntil { state.activeTripId == null }
        // The passenger's trip must be gone or in a cancelled status.
        waitUntil { passenger.uiState.value.activeTrip == null || isCancelledTrip(passenger.uiState.value.activeTrip!!.status) }
    }

    @Test
    fun anUnapprovedDriverIsRefusedOnline() {
        val mobile = TestBackend.freshDriver()
        TestBackend.backend.setDriverStatus(mobile, "pending")
        vm.attachToken(TestBackend.signIn(mobile))
        vm.toggleOnline()
        service.withIntent(started(DriverOnlineService.ACTION_START)).startCommand(0, 1)
        waitUntil { state.onlineRejectedMsg != null }
        assertFalse(state.isOnline)
    }

    @Test
    fun aStartTheServiceWillRefuseIsNotAForegroundStart() {
        val starts = mutableListOf<String>()
        // The wrapper only records which start call the helper makes: an empty token gets a plain
        // start, a real token a foreground start.
        val device = object : ContextWrapper(app) {
            override fun startForegroundService(service: Intent): ComponentName? = null.also { starts += "foreground" }
            override fun startService(service: Intent): ComponentName? = null.also { starts += "plain" }
        }
        DriverOnlineService.start(device, "")
        DriverOnlineService.start(device, token)
        assertEquals(listOf("plain", "foreground"), starts)
    }

    @Test
    fun recoveryFenceAndServerProofDropStaleAnswers() {
        val fence = DriverTripRecoveryFence()
        // A revision read before changed() is no longer current; after retire(9) trip 9 can't be
        // restored while 10 still can.
        val asked = fence.revision
        fence.changed()
        assertFalse(fence.current(asked))
        fence.retire(9)
        assertFalse(fence.mayRestore(9))
        assertTrue(fence.mayRestore(10))

        val proof = DriverServerLocationProof()
        proof.reset("s1")
        val now = SystemClock.elapsedRealtimeNanos()
        // The packet is built for session s1 and epoch 3; the copies below change only one of
        // those fields each.
        val packet = DriverLocationTransmission(1, "s1", 3, now - 1_000, 0, false)
        // A receipt counts only if its session and epoch match those the proof expects: s0 or
        // epoch 2 is refused, the exact packet accepted.
        assertFalse(proof.receive(DriverLocationReceipt(packet.copy(session = "s0"), true, 0, true), 3, now, 0))
        assertFalse(proof.receive(DriverLocationReceipt(packet.copy(epoch = 2), true, 0, true), 3, now, 0))
        assertTrue(proof.receive(DriverLocationReceipt(packet, true, 0, true), 3, now, 0))
        // Fresh only for epoch 3 at that instant, not for epoch 4 and not 31 s later.
        assertTrue(proof.fresh(3, now, 0))
        assertFalse(proof.fresh(4, now, 0))
        assertFalse(proof.fresh(3, now + 31_000_000_000L, 0))
        // A not-ready receipt for the same packet is accepted yet leaves the proof not fresh.
        assertTrue(proof.receive(DriverLocationReceipt(packet, false, 0, true), 3, now, 0))
        assertFalse(proof.fresh(3, now, 0))
    }
}
