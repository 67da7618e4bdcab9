/*
 * Tests the update rules without a network. UpdateIdentity decides which release URLs count as
 * official, PreferenceUpdateStore keeps cached checks and reminders per scope key, and
 * AppUpdateCoordinator turns a release answer into blocking, prompts and reminders. The
 * coordinator gets the release through a lambda and the time through a clock, so each case sets
 * both. Its store's key adds the latest and minimum codes, so coordinators in different tests
 * share no cached check or reminder.
 */
package ir.pelnenex.taxi

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UpdateRulesTest {
    /**
     * The installed app has version code 13, named 1.0.12; only the base URL and role vary per
     * case.
     */
    private fun identity(base: String, role: String = "passenger") =
        UpdateIdentity("pelnenex-demo", role, "ir.pelnenex.taktaxi.passenger", 13, "1.0.12", "a".repeat(64), base)

    @Test
    fun officialUrlOnlyForBareHttpsRoots() {
        assertEquals(
            "https://api.example/apk/releases/passenger/14/ir.pelnenex.taktaxi.passenger.apk",
            identity("https://api.example/").officialUrl(14),
        )
        // An explicit :443 is kept in the URL, and a base without a trailing slash still works.
        assertEquals("https://api.example:443/apk/releases/driver/2/ir.pelnenex.taktaxi.passenger.apk",
            identity("https://api.example:443", "driver").officialUrl(2))
        // Each of these gives no URL: plain http, a port other than 443, a path under the root,
        // the admin role, and version code 0.
        assertNull(identity("http://api.example/").officialUrl(14))
        assertNull(identity("https://api.example:8443/").officialUrl(14))
        assertNull(identity("https://api.example/v1/").officialUrl(14))
        assertNull(identity("https://api.example/", role = "admin").officialUrl(14))
        assertNull(identity("https://api.example/").officialUrl(0))
    }

    @Test
    fun storeKeepsEachScopeApart() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val mine = PreferenceUpdateStore(context, identity("https://api.example/").scopeKey)
        val other = PreferenceUpdateStore(context, identity("https://api.example/", "driver").scopeKey)
        assertNull(mine.cached())
        // Cached at time 500, with a reminder for code 14 until 900; a code with no reminder reads
        // as 0.
        mine.cache(AppVersionResponse(configured = true, latestCode = 14), at = 500L)
        mine.remind(14, until = 900L)
        assertEquals(14L, mine.cached()!!.first.latestCode)
        assertEquals(500L, mine.cached()!!.second)
        assertEquals(900L, mine.remindUntil(14))
        assertEquals(0L, mine.remindUntil(15))
        // Same base URL but the driver role, so a separate scope that sees none of the above.
        assertNull(other.cached())
    }

    private val signer = "b".repeat(64)
    private val official = identity("https://api.example/").copy(signerSha256 = signer)

    /**
     * Its download URL is always the official one for its code, so only the signer varies between
     * cases.
     */
    private fun release(latest: Long, minimum: Long, signedBy: String = signer) = AppVersionResponse(
        configured = true, tenant = "pelnenex-demo", role = "passenger", appId = "ir.pelnenex.taktaxi.passenger",
        latestCode = latest, minimumCode = minimum, versionName = "1.0.$latest", notes = "",
        downloadUrl = official.officialUrl(latest), apkSha256 = "c".repeat(64), signerSha256 = signedBy,
    )

    private fun coordinator(body: AppVersionResponse, clock: () -> Long = { 1_000_000L }) = AppUpdateCoordinator(
        official, PreferenceUpdateStore(ApplicationProvider.getApplicationContext(), official.scopeKey + body.latestCode + body.minimumCode), { body }, clock,
    )

    @Test
    fun updatePolicyBlocksPromptsAndRemindsLater() = runBlocking {
        // Below the minimum: a new trip waits for the update, and the prompt can't be put off.
        val required = coordinator(release(latest = 15, minimum = 14))
        required.check()
        assertTrue(required.requiresBeforeNewTrip(UpdateTripSafety.IDLE))
        assertEquals(UpdateDisplay.FULL, required.display(UpdateTripSafety.IDLE))
        assertEquals("during a trip only the compact notice shows", UpdateDisplay.COMPACT, required.display(UpdateTripSafety.ACTIVE))
        // Putting off a required update changes nothing: the full prompt stays.
        required.remindLater()
        assertEquals(UpdateDisplay.FULL, required.display(UpdateTripSafety.IDLE))

        // Optional: no block, and "later" hides the prompt for a day.
        var now = 1_000_000L
        // Installed code 13 meets minimum 13, so the update is optional; the clock reads a
        // variable the test moves.
        val optional = coordinator(release(latest = 15, minimum = 13)) { now }
        optional.check()
        assertFalse(optional.requiresBeforeNewTrip(UpdateTripSafety.IDLE))
        optional.remindLater()
        assertEquals(UpdateDisplay.NONE, optional.display(UpdateTripSafety.IDLE))
        // Once the reminder period has passed, a forced check brings the full prompt back.
        now += AppUpdateCoordinator.REMINDER
        optional.check(force = true)
        assertEquals(UpdateDisplay.FULL, optional.display(UpdateTripSafety.IDLE))
    }

    @Test
    fun releaseSignedByAnotherKeyIsNotOffered() = runBlocking {
        // A signer digest other than the identity's makes the check reject the release. The result
        // is no update and an error, and download returns false without calling the opener, which
        // would throw.
        val foreign = coordinator(release(latest = 15, minimum = 13, signedBy = "d".repeat(64)))
        foreign.check()
        assertNull(foreign.state.value.update)
        assertNotNull(foreign.state.value.error)
        assertFalse(foreign.download({ UpdateTripSafety.IDLE }, { true }, { error("must not open") }))
    }
}
