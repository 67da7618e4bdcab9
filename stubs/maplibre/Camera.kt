// STAND-IN for the MapLibre Android SDK, whose native renderer cannot load on this JVM: only the
// members that MapComponent.kt calls. It draws no map; it keeps what it is given (camera, style,
// sources, layers, images, listeners) so that it can be read back, and a click can be driven.
package org.maplibre.android.camera

import kotlin.math.ln
import kotlin.math.min
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds

data class CameraPosition(val target: LatLng?, val zoom: Double, val bearing: Double) {
    class Builder(from: CameraPosition? = null) {
        private val target = from?.target
        private val zoom = from?.zoom ?: 0.0
        private var bearing = from?.bearing ?: 0.0
        fun bearing(value: Double) = apply { bearing = value }
        fun build() = CameraPosition(target, zoom, bearing)
    }
}

/** Turns the current position and the view's size into the next position. */
fun interface CameraUpdate {
    fun apply(current: CameraPosition, width: Int, height: Int): CameraPosition
}

object CameraUpdateFactory {
    fun newCameraPosition(position: CameraPosition) = CameraUpdate { _, _, _ -> position }

    fun newLatLngZoom(target: LatLng, zoom: Double) = CameraUpdate { current, _, _ -> current.copy(target = target, zoom = zoom) }

    /** The zoom at which the bounds fill the view inside the padding (256 px tiles). */
    fun newLatLngBounds(bounds: LatLngBounds, left: Int, top: Int, right: Int, bottom: Int) = CameraUpdate { current, width, height ->
        val lngZoom = ln((width - left - right).coerceAtLeast(1) / 256.0 * 360.0 / (bounds.east - bounds.west).coerceAtLeast(1e-9)) / ln(2.0)
        val latZoom = ln((height - top - bottom).coerceAtLeast(1) / 256.0 * 180.0 / (bounds.north - bounds.south).coerceAtLeast(1e-9)) / ln(2.0)
        current.copy(target = bounds.center, zoom = min(lngZoom, latZoom))
    }
}
