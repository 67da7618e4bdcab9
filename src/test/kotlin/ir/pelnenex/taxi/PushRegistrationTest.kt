/*
 * Follows push registration from login to the server. After a stored session and onLoggedIn, the
 * flow must reach REGISTERED and the backend must hold a token for that mobile. clearPending then
 * puts the stored status back to UNKNOWN.
 */
package ir.pelnenex.taxi

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PushRegistrationTest {
    @Test
    fun tokenReachesTheServerForTheSessionUntilLogout() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val mobile = TestBackend.freshMobile()
        val token = TestBackend.signIn(mobile)
        SessionStore.save(context, token, "passenger", mobile)
        FcmTokenSync.onLoggedIn(context, "Token $token")
        waitUntil { FcmTokenSync.registration.value == PushRegistrationState.REGISTERED }
        assertTrue(TestBackend.backend.pushTokenOf(mobile)!!.startsWith("install-"))
        assertEquals(PushRegistrationState.REGISTERED, FcmTokenSync.registrationStatus(context))
        FcmTokenSync.clearPending(context)
        assertEquals(PushRegistrationState.UNKNOWN, FcmTokenSync.registrationStatus(context))
    }
}
