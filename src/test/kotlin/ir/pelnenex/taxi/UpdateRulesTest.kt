package ir.pelnenex.taxi

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UpdateRulesTest {
    private fun identity(base: String, role: String = "passenger") =
        UpdateIdentity("pelnenex-demo", role, "ir.pelnenex.taktaxi.passenger", 13, "1.0.12", "a".repeat(64), base)

    @Test
    fun officialUrlOnlyForBareHttpsRoots() {
        assertEquals(
            "https://api.example/apk/releases/passenger/14/ir.pelnenex.taktaxi.passenger.apk",
            identity("https://api.example/").officialUrl(14),
        )
        assertEquals("https://api.example:443/apk/releases/driver/2/ir.pelnenex.taktaxi.passenger.apk",
            identity("https://api.example:443", "driver").officialUrl(2))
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
        mine.cache(AppVersionResponse(configured = true, latestCode = 14), at = 500L)
        mine.remind(14, until = 900L)
        assertEquals(14L, mine.cached()!!.first.latestCode)
        assertEquals(500L, mine.cached()!!.second)
        assertEquals(900L, mine.remindUntil(14))
        assertEquals(0L, mine.remindUntil(15))
        assertNull(other.cached())
    }
}
