/*
 * Shows a MapLibre vector map inside Compose, with marker pins, a driver icon and a route line
 * drawn from lists of MapPoint. pointJson and routeJson turn those lists into GeoJSON, and
 * pinBitmap and drawableBitmap draw the icons the style layers refer to. PelnenexMap builds one
 * MapView per context and passes lifecycle events to it through a VectorMapState. It loads the
 * style once the map is delivered, and marks the map ready only after the style's sources and
 * layers exist. The AndroidView update block then pushes markers, route, margins and camera moves.
 * Those steps run only when the data differs from what VectorMapState last recorded, or when a
 * recenter or fit key changes.
 */
package ir.pelnenex.taxi

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color as ComposeColor
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap
import androidx.core.view.doOnLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject
import org.maplibre.android.MapLibre
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapLibreMapOptions
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style
import org.maplibre.android.style.expressions.Expression
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.Property
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.layers.SymbolLayer
import org.maplibre.android.style.sources.GeoJsonSource

/**
 * Builds the GeoJSON for the marker source; points outside finite latitude -85..85 and longitude
 * -180..180 are dropped first. The fallback id index counts kept points only, so with the first of
 * three points dropped, the second becomes "point-0". For a DRIVER at heading 90 this gives icon
 * "pelnenex-driver", anchor "center" and bearing 90. ORIGIN and DEST anchor at the bottom so the
 * stem tip sits on the coordinate.
 */
private fun pointJson(points: List<MapPoint>): String {
    val features = JSONArray()
    points.filter {
        it.lat.isFinite() && it.lng.isFinite() && it.lat in -85.0..85.0 && it.lng in -180.0..180.0
    }.forEachIndexed { index, point ->
        val kind = point.kind.name.lowercase(Locale.ROOT)
        features.put(
            JSONObject()
                .put("type", "Feature")
                .put("id", point.markerId ?: "point-$index")
                .put(
                    "properties",
                    JSONObject()
                        .put("icon", "pelnenex-$kind")
                        .put("anchor", if (point.kind == PinKind.ORIGIN || point.kind == PinKind.DEST) "bottom" else "center")
                        .put("bearing", if (point.kind == PinKind.DRIVER) (point.heading?.takeIf(Float::isFinite) ?: 0f) else 0f)
                        .put("label", point.label)
                )
                .put(
                    "geometry",
                    JSONObject()
                        .put("type", "Point")
                        .put("coordinates", JSONArray().put(point.lng).put(point.lat))
                )
        )
    }
    return JSONObject().put("type", "FeatureCollection").put("features", features).toString()
}

/**
 * Builds the GeoJSON for the route line; coordinates go out as longitude then latitude, as GeoJSON
 * requires.
 */
private fun routeJson(points: List<MapPoint>): String {
    val coordinates = JSONArray()
    points.filter { it.lat.isFinite() && it.lng.isFinite() }
        .forEach { coordinates.put(JSONArray().put(it.lng).put(it.lat)) }
    val features = JSONArray()
    // With fewer than two finite points there is no line, so an empty collection is returned;
    // sending it clears any earlier route from the source.
    if (coordinates.length() >= 2) {
        features.put(
            JSONObject()
                .put("type", "Feature")
                .put("properties", JSONObject())
                .put("geometry", JSONObject().put("type", "LineString").put("coordinates", coordinates))
        )
    }
    return JSONObject().put("type", "FeatureCollection").put("features", features).toString()
}

// Origin pins have a round head, destination pins a square one, both on a stem.
private fun pinBitmap(context: android.content.Context, scale: Float, destination: Boolean): Bitmap {
    // Drawing happens in a 36 by 54 unit design space, scaled to pixels. At density 2 and scale 1
    // the bitmap is 72 by 108 px; a scale of 0.2 is raised to 0.4, giving 28 by 43 px.
    val density = context.resources.displayMetrics.density
    val drawScale = density * scale.coerceIn(0.4f, 1f)
    // The bitmap's density is set to the screen's so MapLibre does not rescale it when it is added
    // as a style image.
    val size = Bitmap.createBitmap(
        (36f * drawScale).toInt().coerceAtLeast(1),
        (54f * drawScale).toInt().coerceAtLeast(1),
        Bitmap.Config.ARGB_8888
    ).apply { setDensity(context.resources.displayMetrics.densityDpi) }
    val canvas = Canvas(size)
    canvas.scale(drawScale, drawScale)
    val ink = if (destination) Color.rgb(17, 17, 17) else Color.rgb(45, 75, 204)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    paint.color = Color.WHITE
    // The stem runs from the head's centre down to the bottom edge: a white outline first, then a
    // narrower ink bar over it.
    canvas.drawRoundRect(14f, 24f, 22f, 54f, 3f, 3f, paint)
    paint.color = ink
    canvas.drawRoundRect(16f, 24f, 20f, 54f, 2f, 2f, paint)
    paint.color = Color.WHITE
    // The head is layered the same way: a white shape, an ink shape 3 units smaller, then a white
    // centre mark.
    if (destination) canvas.drawRoundRect(0f, 0f, 36f, 36f, 6f, 6f, paint) else canvas.drawCircle(18f, 18f, 18f, paint)
    paint.color = ink
    if (destination) canvas.drawRoundRect(3f, 3f, 33f, 33f, 4f, 4f, paint) else canvas.drawCircle(18f, 18f, 15f, paint)
    paint.color = Color.WHITE
    if (destination) canvas.drawRoundRect(12f, 12f, 24f, 24f, 2f, 2f, paint) else canvas.drawCircle(18f, 18f, 6f, paint)
    return size
}

private fun drawableBitmap(
    context: android.content.Context,
    density: Float,
    resource: Int,
    dp: Int
): Bitmap {
    // Fails at once if the resource cannot be loaded as a drawable.
    val drawable = requireNotNull(ContextCompat.getDrawable(context, resource))
    val width = (dp * density).toInt().coerceAtLeast(1)
    // Height keeps the drawable's aspect ratio. At 24 dp and density 3 the width is 72, so a 20 by
    // 30 drawable becomes 72 by 108. The divisor is raised to 1 for a drawable without an
    // intrinsic width.
    val height = (width * (drawable.intrinsicHeight.toFloat() / drawable.intrinsicWidth.coerceAtLeast(1)))
        .toInt()
        .coerceAtLeast(1)
    return drawable.toBitmap(width = width, height = height).apply {
        setDensity(context.resources.displayMetrics.densityDpi)
    }
}

/**
 * Any change to recenterKey or fitKey to a new non-zero value triggers one camera move. Going back
 * to 0 re-arms the key, so 1, 0, 1 moves the camera twice.
 */
@Composable
fun PelnenexMap(
    modifier: Modifier = Modifier,
    center: MapPoint,
    markers: List<MapPoint> = emptyList(),
    zoom: Double = 16.0,
    recenterKey: Int = 0,
    fitKey: Int = 0,
    fitPoints: List<MapPoint> = emptyList(),
    fitVisibleArea: Boolean = false,
    routePoints: List<MapPoint> = emptyList(),
    routeColor: ComposeColor = ComposeColor(0xFF2D4BCC),
    viewportTopPx: Int = 0,
    viewportBottomPx: Int = 0,
    endpointPinScale: Float = 1f,
    // False locks the camera: the map takes no gestures.
    interactive: Boolean = true,
    // Padding around fitted points; null keeps 32 dp, capped at a quarter of the view.
    fitPaddingPx: Int? = null,
    onMapClick: ((lat: Double, lng: Double) -> Unit)? = null
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val mapState = remember { VectorMapState() }
    // Holding the latest callback lets the click listener, registered only once, call whatever
    // handler the last composition passed.
    val currentOnMapClick by rememberUpdatedState(onMapClick)
    // The deferred fit compares against this to skip a fit that a newer key has replaced.
    val latestFitKey by rememberUpdatedState(fitKey)
    var ready by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf(false) }
    var retryToken by remember { mutableIntStateOf(0) }
    // One MapView is kept per context; MapLibre is initialized with the application context before
    // the view is built.
    val mapView = remember(context) {
        MapLibre.getInstance(context.applicationContext)
        // Texture mode renders into a TextureView, which follows the view's outline clipping set
        // below, unlike a SurfaceView.
        MapView(context, MapLibreMapOptions.createFromAttributes(context).textureMode(true)).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            outlineProvider = ViewOutlineProvider.BOUNDS
            clipToOutline = true
            // MapView needs onCreate before its other lifecycle calls; no saved state is restored.
            onCreate(null)
            // These listeners drive the retry button; the destroyed check stops late callbacks
            // from writing state after disposal.
            addOnDidFailLoadingMapListener { if (!mapState.destroyed) error = true }
            addOnDidFinishLoadingMapListener { if (!mapState.destroyed) error = false }
        }
    }
    val styleJson = remember(context) {
        context.assets.open("pelnenex-vector-style.json").bufferedReader().use { it.readText() }
    }
    // Rebuilt when endpointPinScale changes; the keys here, after the "pelnenex-" prefix, are the
    // icon names the layers look up.
    val markerImages = remember(context, endpointPinScale) {
        val density = context.resources.displayMetrics.density
        val driverPx = ((if (isCargoApp()) 56 else 48) * density).toInt().coerceAtLeast(1)
        val driverResource = when {
            isCargoApp() -> R.drawable.cargo_pickup_2d
            else -> R.drawable.driver_car_white
        }
        // A bounds-only decode reads the driver image's size without allocating pixels.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeResource(context.resources, driverResource, bounds)
        var sample = 1
        // The sample size doubles while the halved image would still cover driverPx on both sides.
        // For a 512 px image and driverPx 144: 256 is still at least 144, so sample becomes 2; 128
        // is less, so the loop stops.
        while (
            bounds.outWidth / (sample * 2) >= driverPx &&
            bounds.outHeight / (sample * 2) >= driverPx
        ) {
            sample *= 2
        }
        val driverOptions = BitmapFactory.Options().apply {
            inSampleSize = sample
            // inScaled false stops BitmapFactory from applying resource-density scaling on top of
            // the sampling.
            inScaled = false
        }
        val rawDriver = requireNotNull(BitmapFactory.decodeResource(context.resources, driverResource, driverOptions))
        val driver = Bitmap.createScaledBitmap(rawDriver, driverPx, driverPx, true).also {
            // createScaledBitmap can hand back the same bitmap when the size already matches, so
            // the source is recycled only when a new one was made.
            if (it !== rawDriver) rawDriver.recycle()
            it.setDensity(context.resources.displayMetrics.densityDpi)
        }
        mapOf(
            "origin" to pinBitmap(context, endpointPinScale, false),
            "dest" to pinBitmap(context, endpointPinScale, true),
            "me" to drawableBitmap(context, density, R.drawable.ic_dot_me, 24),
            "generic" to drawableBitmap(context, density, R.drawable.ic_dot_me, 24),
            "driver" to driver
        )
    }
    // A pin scale that changes after the style has loaded replaces the images under the same names.
    LaunchedEffect(markerImages) { mapState.map?.style?.let { style -> markerImages.forEach { (name, bitmap) -> style.addImage("pelnenex-$name", bitmap) } } }

    // Lifecycle events go through VectorMapState, which ignores them after destroy; the observer
    // is removed when the owner or view changes.
    DisposableEffect(mapView, lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> mapState.start(mapView)
                Lifecycle.Event.ON_RESUME -> mapState.resume(mapView)
                Lifecycle.Event.ON_PAUSE -> mapState.pause(mapView)
                Lifecycle.Event.ON_STOP -> mapState.stop(mapView)
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    // Destroy runs only when the composable leaves or the view is replaced, separate from the
    // lifecycle observer.
    DisposableEffect(mapView) { onDispose { mapState.destroy(mapView) } }

    // Restarted by the retry button via retryToken. Clearing ready and the sent data makes the
    // update block wait, then resend everything into the new style's sources.
    LaunchedEffect(mapView, retryToken) {
        ready = false
        error = false
        mapState.points = null
        mapState.route = null
        mapView.getMapAsync { map ->
            if (mapState.destroyed) return@getMapAsync
            // On a retry the map object already exists, so the one-time setup below is skipped and
            // no listeners are added twice.
            val isFreshMap = mapState.map == null
            mapState.map = map
            // Rotation gestures are off and the bearing is forced back to north each time the map
            // is delivered.
            map.uiSettings.isRotateGesturesEnabled = false
            map.moveCamera(CameraUpdateFactory.newCameraPosition(
                CameraPosition.Builder(map.cameraPosition).bearing(0.0).build()
            ))
            // Zoom limits, the initial camera and listeners are set up once per map.
            if (isFreshMap) {
                map.setMinZoomPreference(4.0)
                map.setMaxZoomPreference(19.0)
                // The start zoom is held to the same 4 to 19 range as the zoom limits.
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(center.lat, center.lng), zoom.coerceIn(4.0, 19.0)))
                // Returning true consumes the click only when a handler exists; otherwise the map
                // handles it.
                map.addOnMapClickListener { coordinate ->
                    val callback = currentOnMapClick
                    callback?.invoke(coordinate.latitude, coordinate.longitude)
                    callback != null
                }
                // Images the style asks for but lacks get a neutral dot;
                // road shields and patterns are left blank.
                mapView.addOnStyleImageMissingListener { name ->
                    if (mapState.destroyed || Regex("shield|road_|highway|interstate|pattern", RegexOption.IGNORE_CASE).containsMatchIn(name)) return@addOnStyleImageMissingListener
                    val currentStyle = map.style ?: return@addOnStyleImageMissingListener
                    // An image added while the event was pending is kept.
                    if (currentStyle.getImage(name) != null) return@addOnStyleImageMissingListener
                    currentStyle.addImage(name, Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888).apply {
                        setDensity(320)
                        Canvas(this).drawCircle(16f, 16f, 11f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(100, 151, 142) })
                    })
                }
            }
            // Setting a style removes earlier images, sources and layers, so all of them are added
            // again in this callback.
            map.setStyle(Style.Builder().fromJson(styleJson)) { style ->
                if (mapState.destroyed) return@setStyle
                // Images are stored as "pelnenex-" plus the key, matching the "pelnenex-" plus
                // lowercased PinKind icon set in pointJson, so every PinKind name needs a key
                // here.
                markerImages.forEach { (name, bitmap) -> style.addImage("pelnenex-$name", bitmap) }
                // Both sources start empty; the update block fills them once ready is true.
                style.addSource(GeoJsonSource("pelnenex-route", routeJson(emptyList())))
                // The wider white outline is added first so it sits beneath the coloured line,
                // framing it.
                style.addLayer(
                    LineLayer("pelnenex-route-outline", "pelnenex-route").withProperties(
                        PropertyFactory.lineColor(Color.WHITE),
                        PropertyFactory.lineWidth(8f),
                        PropertyFactory.lineCap(Property.LINE_CAP_ROUND),
                        PropertyFactory.lineJoin(Property.LINE_JOIN_ROUND)
                    )
                )
                style.addLayer(
                    LineLayer("pelnenex-route-line", "pelnenex-route").withProperties(
                        PropertyFactory.lineColor(routeColor.toArgb()),
                        PropertyFactory.lineWidth(5f),
                        PropertyFactory.lineCap(Property.LINE_CAP_ROUND),
                        PropertyFactory.lineJoin(Property.LINE_JOIN_ROUND)
                    )
                )
                style.addSource(GeoJsonSource("pelnenex-live-points", pointJson(emptyList())))
                // Every icon but the driver stays upright on screen, whatever the map's rotation
                // or tilt.
                style.addLayer(
                    SymbolLayer("pelnenex-live-markers-pins", "pelnenex-live-points").withFilter(
                        Expression.neq(Expression.get("icon"), Expression.literal("pelnenex-driver"))
                    ).withProperties(
                        PropertyFactory.iconImage(Expression.get("icon")),
                        PropertyFactory.iconAnchor(Expression.get("anchor")),
                        PropertyFactory.iconRotate(0f),
                        PropertyFactory.iconRotationAlignment(Property.ICON_ROTATION_ALIGNMENT_VIEWPORT),
                        PropertyFactory.iconPitchAlignment(Property.ICON_PITCH_ALIGNMENT_VIEWPORT),
                        PropertyFactory.iconAllowOverlap(true),
                        PropertyFactory.iconIgnorePlacement(true)
                    )
                )
                // Added last, so the driver draws above the pins. Its rotation is aligned to the
                // map, so the bearing is taken from north.
                style.addLayer(
                    SymbolLayer("pelnenex-live-markers", "pelnenex-live-points").withFilter(
                        Expression.eq(Expression.get("icon"), Expression.literal("pelnenex-driver"))
                    ).withProperties(
                        PropertyFactory.iconImage(Expression.get("icon")),
                        PropertyFactory.iconAnchor("center"),
                        PropertyFactory.iconRotate(Expression.get("bearing")),
                        PropertyFactory.iconRotationAlignment(Property.ICON_ROTATION_ALIGNMENT_MAP),
                        PropertyFactory.iconAllowOverlap(true),
                        PropertyFactory.iconIgnorePlacement(true)
                    )
                )
                // These resets make the next update treat markers, route and any non-zero fit key
                // as unsent.
                mapState.route = null
                mapState.points = null
                mapState.lastFit = 0
                // Setting ready recomposes, which runs the update block against the finished
                // style.
                ready = true
            }
        }
    }

    Box(
        modifier = modifier.clipToBounds(),
        contentAlignment = Alignment.TopStart,
        propagateMinConstraints = true
    ) {
        // update runs on every recomposition that changes a value it reads, so each step below is
        // cheap or guarded by a comparison.
        AndroidView(
            factory = { mapView },
            modifier = Modifier.matchParentSize(),
            update = { view ->
                val map = mapState.map
                if (!ready || map == null || mapState.destroyed) return@AndroidView
                val margin = (8f * context.resources.displayMetrics.density).toInt()
                val bottom = viewportBottomPx + margin
                map.uiSettings.setLogoMargins(margin, margin, margin, bottom)
                map.uiSettings.setAttributionMargins(margin, margin, margin, bottom)
                map.uiSettings.setCompassMargins(margin, viewportTopPx + margin, margin, margin)
                map.uiSettings.setAllGesturesEnabled(interactive)
                if (mapState.route != routePoints) {
                    // Lists are compared by content, and a copy is stored, so later changes to the
                    // caller's list are still detected.
                    map.style?.getSourceAs<GeoJsonSource>("pelnenex-route")?.setGeoJson(routeJson(routePoints))
                    mapState.route = routePoints.toList()
                }
                map.style?.getLayerAs<LineLayer>("pelnenex-route-line")
                    ?.setProperties(PropertyFactory.lineColor(routeColor.toArgb()))
                if (recenterKey == 0) mapState.lastRecenter = 0
                if (fitKey == 0) mapState.lastFit = 0
                if (mapState.points != markers) {
                    map.style?.getSourceAs<GeoJsonSource>("pelnenex-live-points")?.setGeoJson(pointJson(markers))
                    mapState.points = markers.toList()
                }
                if (
                    recenterKey != 0 &&
                    recenterKey != mapState.lastRecenter
                ) {
                    // The key is recorded before the animation starts, so later recompositions
                    // with the same key do not restart it.
                    mapState.lastRecenter = recenterKey
                    map.animateCamera(
                        CameraUpdateFactory.newLatLngZoom(
                            LatLng(center.lat, center.lng),
                            zoom.coerceIn(4.0, 19.0)
                        ),
                        600
                    )
                }
                if (
                    fitKey != 0 &&
                    fitKey != mapState.lastFit &&
                    fitPoints.size >= 2
                ) {
                    // Route points widen the box so the whole line fits; out-of-range coordinates
                    // are dropped as in pointJson.
                    val points = (fitPoints + routePoints).filter {
                        it.lat.isFinite() && it.lng.isFinite() &&
                            it.lat in -85.0..85.0 && it.lng in -180.0..180.0
                    }
                    if (points.size >= 2) {
                        // The key is recorded even if the fit is delayed until layout.
                        mapState.lastFit = fitKey
                        // Spans are at least 0.004 degrees, so points close together do not zoom
                        // in past usable levels.
                        val latSpan = (points.maxOf { it.lat } - points.minOf { it.lat }).coerceAtLeast(0.004)
                        val lngSpan = (points.maxOf { it.lng } - points.minOf { it.lng }).coerceAtLeast(0.004)
                        // Latitude 35.70 to 35.72 gives span 0.02. Without fitVisibleArea that is
                        // 0.005 padding north and 0.024 south. With a longitude span of 0.01, each
                        // side gets 0.0015.
                        val latPadding = latSpan * if (fitVisibleArea) 0.15 else 0.25
                        val lngPadding = lngSpan * 0.15
                        val bounds = LatLngBounds.Builder()
                            // Without fitVisibleArea the south edge gets much more room.
                            .include(LatLng(points.maxOf { it.lat } + latPadding, points.maxOf { it.lng } + lngPadding))
                            .include(LatLng(points.minOf { it.lat } - latSpan * if (fitVisibleArea) 0.15 else 1.2, points.minOf { it.lng } - lngPadding))
                            .build()
                        // Fit now if the view is laid out, otherwise after its next layout.
                        view.doOnLayout {
                            // A newer key or a destroyed map makes this deferred fit stale.
                            if (mapState.destroyed || latestFitKey != fitKey) return@doOnLayout
                            if (view.width <= 0 || view.height <= 0) return@doOnLayout
                            // With no fitPaddingPx at density 2 and a 400 by 800 view, padding is
                            // min(64, 100) = 64 px.
                            val padding = fitPaddingPx ?: minOf(
                                (32f * context.resources.displayMetrics.density).toInt(),
                                minOf(view.width, view.height) / 4
                            )
                            // In an 800 px view the top inset is capped at 600, and then the
                            // bottom inset at 800 - 600 - 64 = 136.
                            val resolvedTopInset =
                                viewportTopPx.coerceIn(0, view.height * 3 / 4)
                            // The bottom inset leaves at least 64 px of map below the top inset.
                            val resolvedBottomInset =
                                viewportBottomPx.coerceIn(
                                    0,
                                    (
                                        view.height -
                                            resolvedTopInset -
                                            64
                                        ).coerceAtLeast(0)
                                )
                            map.moveCamera(
                                CameraUpdateFactory.newLatLngBounds(
                                    bounds,
                                    padding,
                                    resolvedTopInset + padding,
                                    padding,
                                    resolvedBottomInset + padding
                                )
                            )
                        }
                    }
                }
            }
        )
        // The button only appears after a load failure; bumping retryToken restarts the map setup
        // effect.
        if (error) {
            TextButton(
                onClick = { retryToken += 1 },
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(8.dp)
            ) {
                Localized(AppStrings.RETRY_BUTTON)
            }
        }
    }
}

/** What PelnenexMap keeps across recompositions: the map, what it last sent, and the view's lifecycle. */
class VectorMapState {
    /**
     * Set when getMapAsync delivers the map, and cleared on destroy so the update block stops
     * touching it.
     */
    var map: MapLibreMap? = null
    /**
     * Marker list last sent to the source; null forces the next update to send it.
     */
    var points: List<MapPoint>? = null
    /**
     * Route list last sent; null forces a resend, as with points.
     */
    var route: List<MapPoint>? = null
    /**
     * Fit key last applied; 0 means none is pending, so any non-zero key will fit.
     */
    var lastFit = 0
    /**
     * Recenter key last applied, reset to 0 the same way.
     */
    var lastRecenter = 0
    /**
     * Only destroy can set this; every callback and lifecycle call checks it first.
     */
    var destroyed = false
        private set

    fun start(view: MapView) { if (!destroyed) view.onStart() }
    fun resume(view: MapView) { if (!destroyed) view.onResume() }
    fun pause(view: MapView) { if (!destroyed) view.onPause() }
    fun stop(view: MapView) { if (!destroyed) view.onStop() }

    /**
     * Runs once; later calls return. Clearing map before onDestroy keeps the update block from
     * using a map that is being torn down.
     */
    fun destroy(view: MapView) {
        if (destroyed) return
        destroyed = true
        map = null
        view.onDestroy()
    }
}

/** Texts shared by several screens. */
object AppStrings {
    /**
     * Label of the button that retries a failed map load.
     */
    const val RETRY_BUTTON = "تلاش دوباره"
}

/**
 * Shows the given text as passed.
 */
@Composable
fun Localized(text: String) = Text(text)
