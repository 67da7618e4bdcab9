// STAND-IN for the MapLibre Android SDK, whose native renderer cannot load on this JVM: only the
// members that MapComponent.kt calls. It draws no map; it keeps what it is given (camera, style,
// sources, layers, images, listeners) so that it can be read back, and a click can be driven.
package org.maplibre.android.maps

import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.widget.FrameLayout
import org.json.JSONObject
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdate
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.style.layers.Layer
import org.maplibre.android.style.sources.Source

class MapLibreMapOptions private constructor() {
    var textureMode = false
        private set

    fun textureMode(value: Boolean) = apply { textureMode = value }

    companion object {
        /**
         * The context and any XML attributes are ignored and default options are returned, where
         * MapLibre reads its options from the attributes.
         */
        fun createFromAttributes(context: Context) = MapLibreMapOptions()
    }
}

class MapView(context: Context, val options: MapLibreMapOptions) : FrameLayout(context) {
    fun interface OnDidFailLoadingMapListener { fun onDidFailLoadingMap(message: String) }
    fun interface OnDidFinishLoadingMapListener { fun onDidFinishLoadingMap() }
    fun interface OnStyleImageMissingListener { fun onStyleImageMissing(id: String) }

    /** The last lifecycle call the view was given: "create", "start", "resume", ... "destroy". */
    var lifecycleState = "new"
        private set
    val map = MapLibreMap(this)
    internal val failListeners = mutableListOf<OnDidFailLoadingMapListener>()
    internal val finishListeners = mutableListOf<OnDidFinishLoadingMapListener>()
    internal val imageMissingListeners = mutableListOf<OnStyleImageMissingListener>()

    fun onCreate(savedInstanceState: Bundle?) { lifecycleState = "create" }
    fun onStart() { lifecycleState = "start" }
    fun onResume() { lifecycleState = "resume" }
    fun onPause() { lifecycleState = "pause" }
    fun onStop() { lifecycleState = "stop" }
    fun onDestroy() { lifecycleState = "destroy" }

    fun getMapAsync(callback: OnMapReadyCallback) {
        post { if (lifecycleState != "destroy") callback.onMapReady(map) }
    }

    fun addOnDidFailLoadingMapListener(listener: OnDidFailLoadingMapListener) { failListeners += listener }
    fun addOnDidFinishLoadingMapListener(listener: OnDidFinishLoadingMapListener) { finishListeners += listener }
    fun addOnStyleImageMissingListener(listener: OnStyleImageMissingListener) { imageMissingListeners += listener }
}

fun interface OnMapReadyCallback {
    fun onMapReady(map: MapLibreMap)
}

class UiSettings {
    var isRotateGesturesEnabled = true
    var isScrollGesturesEnabled = true
    var isZoomGesturesEnabled = true
    val logoMargins = IntArray(4)
    val attributionMargins = IntArray(4)
    val compassMargins = IntArray(4)

    fun setAllGesturesEnabled(enabled: Boolean) {
        isRotateGesturesEnabled = enabled
        isScrollGesturesEnabled = enabled
        isZoomGesturesEnabled = enabled
    }

    fun setLogoMargins(left: Int, top: Int, right: Int, bottom: Int) = intArrayOf(left, top, right, bottom).copyInto(logoMargins)
    fun setAttributionMargins(left: Int, top: Int, right: Int, bottom: Int) = intArrayOf(left, top, right, bottom).copyInto(attributionMargins)
    fun setCompassMargins(left: Int, top: Int, right: Int, bottom: Int) = intArrayOf(left, top, right, bottom).copyInto(compassMargins)
}

class MapLibreMap internal constructor(private val view: MapView) {
    fun interface OnMapClickListener { fun onMapClick(point: LatLng): Boolean }

    val uiSettings = UiSettings()
    var cameraPosition = CameraPosition(LatLng(0.0, 0.0), 0.0, 0.0)
        private set
    var minZoom = 0.0
        private set
    var maxZoom = 25.5
        private set
    var style: Style? = null
        private set
    private val clickListeners = mutableListOf<OnMapClickListener>()

    fun moveCamera(update: CameraUpdate) {
        val next = update.apply(cameraPosition, view.width, view.height)
        cameraPosition = next.copy(zoom = next.zoom.coerceIn(minZoom, maxZoom))
    }

    /** The stand-in does not animate: the camera is at the end position at once. */
    fun animateCamera(update: CameraUpdate, durationMs: Int) = moveCamera(update)

    fun setMinZoomPreference(zoom: Double) { minZoom = zoom }
    fun setMaxZoomPreference(zoom: Double) { maxZoom = zoom }
    fun addOnMapClickListener(listener: OnMapClickListener) { clickListeners += listener }

    /** A tap on the map at [point], as a finger would give it: true when a listener took it. */
    fun performClick(point: LatLng): Boolean = clickListeners.any { it.onMapClick(point) }

    /** Loads the style JSON; a style that does not parse fails loading, as the renderer would. */
    fun setStyle(builder: Style.Builder, onLoaded: Style.OnStyleLoaded) {
        view.post {
            val parsed = runCatching { JSONObject(builder.json) }.getOrNull()
            if (parsed == null) {
                view.failListeners.forEach { it.onDidFailLoadingMap("style does not parse") }
                return@post
            }
            // Sources and layers declared inside the JSON are not parsed, so getSourceAs and
            // getLayerAs find only what code adds later, unlike MapLibre, which also gives back
            // the style's own.
            val loaded = Style(builder.json)
            style = loaded
            onLoaded.onStyleLoaded(loaded)
            view.finishListeners.forEach { it.onDidFinishLoadingMap() }
        }
    }
}

class Style internal constructor(val json: String) {
    fun interface OnStyleLoaded { fun onStyleLoaded(style: Style) }

    class Builder {
        internal var json = ""
        fun fromJson(value: String) = apply { json = value }
    }

    val images = linkedMapOf<String, Bitmap>()
    val sources = linkedMapOf<String, Source>()
    val layers = mutableListOf<Layer>()

    fun addImage(name: String, bitmap: Bitmap) { images[name] = bitmap }
    fun getImage(name: String): Bitmap? = images[name]
    /**
     * A source whose id is already used silently replaces the first here, where MapLibre throws
     * CannotAddSourceException.
     */
    fun addSource(source: Source) { sources[source.id] = source }
    /**
     * A layer with an id already used is appended beside the first, and getLayerAs keeps returning
     * the earlier one, where MapLibre throws CannotAddLayerException.
     */
    fun addLayer(layer: Layer) { layers += layer }

    @Suppress("UNCHECKED_CAST")
    fun <T : Source> getSourceAs(id: String): T? = sources[id] as T?

    @Suppress("UNCHECKED_CAST")
    fun <T : Layer> getLayerAs(id: String): T? = layers.firstOrNull { it.id == id } as T?
}
