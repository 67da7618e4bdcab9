package ir.pelnenex.taxi

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start here (README): Robolectric launches MainActivity as Android would, against the
 * backend stand-in running in this JVM on a loopback port, prints the text on the screen and writes
 * a screenshot drawn with native graphics. `-Dstart.session=passenger` or `driver` first signs a new
 * user in through the one-time code, so the stored session opens that role's shell; the file goes
 * to `-Dstart.screenshot` (default `target/app-start.png`).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h891dp")
class AppStart {
    private val backend = TestBackend.backend
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        deviceOnline()
        when (System.getProperty("start.session").orEmpty()) {
            "passenger" -> SessionStore.save(app, TestBackend.signIn(TestBackend.freshMobile()), "passenger", "")
            "driver" -> SessionStore.save(app, TestBackend.signIn(TestBackend.freshDriver()), "driver", "")
        }
        // Android's part: the driver service the driver shell binds to.
        val service = bindableDriverService()
        compose.mainClock.autoAdvance = false
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            // Two seconds of the app's life, with its calls to the server answered.
            val from = System.currentTimeMillis()
            waitUntil { compose.mainClock.advanceTimeBy(16); System.currentTimeMillis() - from > 2_000 }
            val texts = compose.onAllNodes(hasText("", substring = true), useUnmergedTree = true).fetchSemanticsNodes()
                .mapNotNull { node -> node.config.getOrElseNullable(SemanticsProperties.Text) { null }?.joinToString(" ") }
            println("Screen text:\n" + texts.joinToString("\n"))
            val file = File(System.getProperty("start.screenshot") ?: "target/app-start.png")
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                file.absoluteFile.parentFile.mkdirs()
                file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("Screenshot: ${file.absolutePath}")
        }
        service.destroy()
    }
}
