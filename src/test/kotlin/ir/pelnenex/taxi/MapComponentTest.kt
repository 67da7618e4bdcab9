/*
 * Puts PelnenexMap in a Robolectric activity and inspects the MapLibre MapView behind it. The
 * map's style sources must carry the marker and route data. The recenter and fit keys, plus a
 * changed centre, must move the camera. A tap on the map must come back through onMapClick. The
 * composable reads its inputs from Compose state, so assigning them and waiting for idle
 * recomposes the map before each camera check.
 */
package ir.pelnenex.taxi

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import android.view.View
import android.view.ViewGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapView
import org.maplibre.android.style.sources.GeoJsonSource
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MapComponentTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * Searches the view tree depth first from the decor view and returns the first MapView found,
     * or null if none is there yet.
     */
    private fun mapView(view: View = compose.activity.window.decorView): MapView? =
        view as? MapView ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { mapView(group.getChildAt(it)) } }

    @Test
    fun markersRouteCameraAndClicksReachTheMap() {
        val origin = MapPoint(35.70, 51.40, "مبدأ", PinKind.ORIGIN)
        val dest = MapPoint(35.75, 51.41, "مقصد", PinKind.DEST)
        var recenter by mutableIntStateOf(0)
        var fit by mutableIntStateOf(0)
        var center by mutableStateOf(origin)
        val clicks = mutableListOf<Pair<Double, Double>>()
        compose.setContent {
            // Both ends serve as markers, fit points and route points, so one composition fills
            // every source the test reads.
            PelnenexMap(Modifier.fillMaxSize(), center = center, markers = listOf(origin, dest), recenterKey = recenter,
                fitKey = fit, fitPoints = listOf(origin, dest), routePoints = listOf(origin, dest),
                onMapClick = { lat, lng -> clicks += lat to lng })
        }
        compose.waitForIdle()
        val map = mapView()!!.map
        val style = map.style!!
        // The live-points source holds the markers as GeoJSON text, so a substring check on the
        // feature ids is enough.
        val points = style.getSourceAs<GeoJsonSource>("pelnenex-live-points")!!.geoJson
        assertTrue(points.contains("pelnenex-origin") && points.contains("pelnenex-dest"))
        assertTrue(style.getSourceAs<GeoJsonSource>("pelnenex-route")!!.geoJson.contains("LineString"))
        // With both keys still at 0, the camera sits on the initial centre.
        assertEquals(LatLng(35.70, 51.40), map.cameraPosition.target)

        // A new recenter key moves the camera to the current centre; a new fit key frames both ends.
        center = dest
        recenter = 1
        compose.waitForIdle()
        assertEquals(LatLng(35.75, 51.41), map.cameraPosition.target)
        fit = 1
        compose.waitForIdle()
        val target = map.cameraPosition.target!!
        // Framing both ends centres the camera between them: the latitudes 35.70 and 35.75 give
        // 35.725, inside the loose bounds, and the longitude lies between 51.40 and 51.41.
        assertTrue(target.latitude < 35.75 && target.latitude > 35.6 && target.longitude in 51.40..51.41)

        // performClick must report the tap as handled, and onMapClick must receive it as a single
        // latitude and longitude pair.
        assertTrue(map.performClick(LatLng(35.72, 51.43)))
        assertEquals(listOf(35.72 to 51.43), clicks)
    }
}
