/*
 * Drives PassengerTripViewModel through whole passenger trips against the shared test backend,
 * while a DriverSocket signed in as a fresh driver plays the other side. Each test gets its own
 * view model and lists, since JUnit builds a new instance for every test method. The driver
 * socket's callbacks fill offers and driverChat, which the tests read to learn what the driver
 * side received. The needed order is: sign in and attach the token before each test, bring a
 * driver online when one is wanted, pick a route with two map clicks, then request the trip. Every
 * wait on the server or a socket polls through waitUntil, which also runs the main looper so the
 * view model's posted work is carried out.
 */
package ir.pelnenex.taxi

import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The passenger's trip through the view model as the shell joins it, with a driver on the driver socket. */
@RunWith(RobolectricTestRunner::class)
class PassengerTripTest {
    private val backend = TestBackend.backend
    private val vm = PassengerTripViewModel()
    /**
     * Written from the driver socket's callbacks and read by the polling test thread, so it is a
     * list built for concurrent use.
     */
    private val offers = CopyOnWriteArrayList<TripOffer>()
    private val driverChat = CopyOnWriteArrayList<ChatMessage>()
    private var driver: DriverSocket? = null
    private lateinit var token: String

    private val state get() = vm.uiState.value

    @Before
    fun signIn() {
        // A fresh mobile per test keeps the backend's limit of three codes per mobile in ten
        // minutes from refusing the sign-in. The Token prefix is what the backend strips from the
        // Authorization header.
        token = "Token " + TestBackend.signIn(TestBackend.freshMobile())
        vm.attachToken(token)
    }

    @After
    fun tearDown() {
        driver?.shutdown()
        vm.attachToken("")
    }

    private fun driverOnline(lat: Double = 35.700, lng: Double = 51.400): DriverSocket {
        val online = CopyOnWriteArrayList<Boolean>()
        // dispatchOnUi runs each callback at once on the calling thread rather than handing it on.
        val socket = DriverSocket(TestBackend.signIn(TestBackend.freshDriver()), { offers += it }, { _, _ -> }, { online += it }, {},
            onChatMessage = { driverChat += it }, dispatchOnUi = { it() })
        socket.connect()
        // The backend marks a driver ready only from a usable fix that arrives while it is online,
        // so the location must wait for the online status.
        waitUntil { online.contains(true) }
        assertTrue(socket.sendLocation(lat, lng, accuracy = 5f))
        driver = socket
        return socket
    }

    private fun chooseRoute() {
        vm.onMapClick(35.701, 51.401)
        vm.onMapClick(35.7575, 51.4097)
        waitUntil { state.fare != null && state.destAddress != null }
    }

    @Test
    fun requestFollowAndRateATrip() {
        val driver = driverOnline()
        chooseRoute()
        assertEquals("تهران، میدان ونک، خیابان ملاصدرا", state.destAddress)
        vm.requestTrip()
        waitUntil { offers.isNotEmpty() && state.activeTrip != null }
        val tripId = state.activeTrip!!.id
        driver.acceptOffer(tripId)
        waitUntil { state.activeTrip?.status == "accepted" && state.driverLocation != null }
        assertEquals(PinKind.DRIVER, state.driverLocation!!.kind)

        // Chat both ways over the two sockets.
        driver.sendChatMessage("رسیدم سر کوچه")
        waitUntil { state.chatMessages.any { it.text == "رسیدم سر کوچه" } && state.hasUnreadChat }
        // Repeated until the view model reports the message as sent.
        waitUntil { vm.sendChatMessage("آمدم") }
        waitUntil { driverChat.any { it.text == "آمدم" } }

        // The driver moves; the passenger sees it live.
        driver.sendLocation(35.7005, 51.4005, accuracy = 5f)
        waitUntil { state.driverLocation?.lat == 35.7005 }

        driver.sendTripAction("arrived")
        waitUntil { state.activeTrip?.status == "arrived" }
        // No boarding confirmation is sent, so the backend starts the trip only if this code
        // equals the trip's pickup code.
        driver.sendTripAction("start_trip", state.activeTrip!!.pickup_code)
        waitUntil { state.activeTrip?.status == "started" }
        driver.sendTripAction("complete_trip")
        waitUntil { state.activeTrip?.status == "completed" }
        assertNull("a finished trip shows no driver position", state.driverLocation)

        vm.submitRating(5, "عالی")
        waitUntil { state.activeTrip == null && !state.ratingLoading }
        assertNull(state.origin)
    }

    @Test
    fun noDriverThenRetryAndCancel() {
        chooseRoute()
        vm.requestTrip()
        // With no driver online, the test backend's 6 s search timeout turns the trip to
        // no_driver, well inside waitUntil's 15 s.
        waitUntil { state.activeTrip?.status == "no_driver" }
        val first = state.activeTrip!!.id
        // A driver comes online: the retry finds them; the passenger then cancels.
        driverOnline()
        vm.retryTrip()
        waitUntil { state.activeTrip?.id != first && offers.isNotEmpty() && state.activeTrip?.status == "assigned" }
        vm.cancelTrip()
        waitUntil { state.activeTrip == null && !vm.cancellationPending.value }
    }

    @Test
    fun activeTripIsRecoveredAfterRestart() {
        val driver = driverOnline()
        chooseRoute()
        vm.requestTrip()
        waitUntil { offers.isNotEmpty() && state.activeTrip != null }
        driver.acceptOffer(state.activeTrip!!.id)
        waitUntil { state.activeTrip?.status == "accepted" }
        // A new process: a fresh view model with the stored token finds the trip on the server.
        val restarted = PassengerTripViewModel()
        restarted.attachToken(token)
        waitUntil { restarted.uiState.value.activeTrip?.status == "accepted" }
        assertNotNull(restarted.uiState.value.origin)
        restarted.cancelTrip()
        waitUntil { restarted.uiState.value.activeTrip == null }
        restarted.attachToken("")
    }

    @Test
    fun fareErrorsAndStaleDriverFixes() {
        // Out of the service area: the server's message, no fare.
        vm.onMapClick(35.701, 51.401)
        // Hundreds of kilometres from the backend's city centre, far past its 60 km service
        // radius, so the estimate is refused.
        vm.onMapClick(29.6036, 52.5388)
        waitUntil { state.message != null && !state.loading }
        assertTrue(state.message!!.contains("خارج از محدوده"))
        assertNull(state.fare)
        vm.resetRoute()

        // A driver whose last fix is 40 s old is not shown.
        val driver = driverOnline()
        chooseRoute()
        vm.requestTrip()
        waitUntil { offers.isNotEmpty() && state.activeTrip != null }
        // Sent before acceptance. At 40 s the fix is already past the 30 s the view model keeps a
        // fix for.
        driver.sendLocation(35.7, 51.4, ageSeconds = 40.0, accuracy = 5f)
        driver.acceptOffer(state.activeTrip!!.id)
        waitUntil { state.activeTrip?.status == "accepted" }
        // Lets the accepted trip's first driver location arrive. Without the pause, the null check
        // below could pass before that location has been processed.
        Thread.sleep(500)
        waitUntil { state.driverLocation == null }
        // With the socket open and no newer fix, a 25 s old one goes once it is 30 s old.
        driver.sendLocation(35.7, 51.4, ageSeconds = 25.0, accuracy = 5f)
        waitUntil { state.driverLocation != null }
        // Moves the main looper's clock 6 s, with no new message, so the 25 s fix becomes 31 s
        // old, past 30 s, and is dropped.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(6))
        assertNull(state.driverLocation)
        vm.cancelTrip()
        waitUntil { state.activeTrip == null }
    }
}
