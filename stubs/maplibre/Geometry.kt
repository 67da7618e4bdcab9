// STAND-IN for the MapLibre Android SDK, whose native renderer cannot load on this JVM: only the
// members that MapComponent.kt calls. It draws no map; it keeps what it is given (camera, style,
// sources, layers, images, listeners) so that it can be read back, and a click can be driven.
package org.maplibre.android.geometry

data class LatLng(val latitude: Double, val longitude: Double)

data class LatLngBounds(val north: Double, val east: Double, val south: Double, val west: Double) {
    val center: LatLng get() = LatLng((north + south) / 2, (east + west) / 2)

    class Builder {
        private val points = mutableListOf<LatLng>()
        fun include(point: LatLng) = apply { points += point }
        fun build() = LatLngBounds(points.maxOf { it.latitude }, points.maxOf { it.longitude }, points.minOf { it.latitude }, points.minOf { it.longitude })
    }
}
