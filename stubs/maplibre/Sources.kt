// STAND-IN for the MapLibre Android SDK, whose native renderer cannot load on this JVM: only the
// members that MapComponent.kt calls. It draws no map; it keeps what it is given (camera, style,
// sources, layers, images, listeners) so that it can be read back, and a click can be driven.
package org.maplibre.android.style.sources

open class Source(val id: String)

class GeoJsonSource(id: String, geoJson: String) : Source(id) {
    /** The GeoJSON last given to the source. */
    var geoJson: String = geoJson
        private set

    fun setGeoJson(json: String) { geoJson = json }
}
