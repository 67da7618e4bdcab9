/*
 * Fetches and shows street routes between two map points, and supplies the map's starting centre.
 * rememberRoadRoute runs a polling loop that calls Repositories.geo.roadRoute and refetches only
 * when the origin enters a new grid cell from routeGrid. It publishes each outcome as a
 * RoadRouteUi, which RouteFeedback and RouteAttribution read to show loading, messages, snap
 * notices and credit. rememberCompanyMap replaces a fixed default centre with the city from
 * cityMapConfig when that loads. The small top-level functions decide demo-mode behaviour,
 * accepted route sources, grid keys and failure texts.
 */
package ir.pelnenex.taxi

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.sp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

private val understoodLabelLambda: @Composable RowScope.() -> Unit
    get() = { Text("متوجه شدم") }

private val pointAccessLabelLambda: @Composable () -> Unit
    get() = { Text("دسترسی خودرو به نقطه\u0654 انتخابی") }

private val osmAttributionLabelLambda: @Composable RowScope.() -> Unit
    get() = {
        Text(
            text = "© OpenStreetMap",
            color = Color(0xFF40546B),
            fontSize = 11.sp
        )
    }

internal val DRIVER_ROUTE_COLOR = Color(0xFFF28A24)

const val DEMO_ROAD_DISABLED_SOURCE = "demo_road_disabled"
const val DEMO_ROAD_DISABLED_NOTICE =
    "مسیریابی خیابانی در این دمو فعال نیست؛ مبدأ و مقصد روی نقشه مشخص‌اند."

/**
 * The && short-circuits, so response.points is read only after the source comparison has shown
 * response is non-null. A null response gives false.
 */
fun intentionallyDisabledDemoRoute(response: RoadRouteResponse?, demoMode: Boolean = true): Boolean =
    demoMode && response?.source == DEMO_ROAD_DISABLED_SOURCE && response.points.isEmpty()

fun demoFareLabel(normal: String, demoMode: Boolean = true): String =
    if (demoMode) "کرایه تخمینی دمو" else normal

/**
 * "neshan" is accepted in every mode, "osrm" only when demoMode is true, and null or any other
 * source never.
 */
internal fun supportedRoadSource(source: String?, demoMode: Boolean = true): Boolean =
    source == "neshan" || (demoMode && source == "osrm")

/**
 * Returns "osrm-v1" when demoMode is true and null otherwise.
 */
internal fun osrmCapabilityHeader(demoMode: Boolean = true): String? =
    if (demoMode && supportedRoadSource("osrm", demoMode = true)) "osrm-v1" else null

/**
 * Rounds each coordinate scaled by 1000, giving cells of about 0.001°. kotlin.math.round returns a
 * Double, so for lat 35.68924 and lng 51.38896 the key is "35689.0:51389.0".
 */
internal fun routeGrid(point: MapPoint): String =
    "${kotlin.math.round(point.lat * 1000)}:${kotlin.math.round(point.lng * 1000)}"

internal fun roadRouteFailureText(code: Int): String =
    when (code) {
        401 -> "برای دریافت مسیر دوباره وارد شوید."
        403 -> "دسترسی مسیریابی برای این حساب تأیید نشد (403)."
        404 -> "سرویس مسیریابی روی سرور پیدا نشد (404)."
        429 -> "مسیریابی کمی بعد دوباره انجام می‌شود."
        503 -> "نمایش مسیر خیابانی در دسترس نیست (503). پین‌های مبدأ و مقصد باقی‌اند؛ محاسبه کرایه جداگانه انجام می‌شود."
        else -> "مسیر خیابانی آماده نشد؛ پین‌های مبدأ و مقصد را بررسی کنید."
    }

@Composable
internal fun rememberCompanyMap(token: String): MapPoint {
    // Keyed on token. The fixed default point stays unless the config loads and passes every
    // check.
    val company = remember(token) { mutableStateOf(MapPoint(35.6892, 51.3890, "مرکز محدودهٔ خدمت تهران")) }
    LaunchedEffect(token) {
        if (token.isBlank()) return@LaunchedEffect
        try {
            val response = Repositories.geo.cityMapConfig(token)
            // Accepted only when the call succeeded, the city name is not blank and the point
            // passes validRoutePoint. Otherwise the default is kept.
            response.body()?.takeIf { response.isSuccessful && it.city.isNotBlank() }
                ?.let { MapPoint(it.lat, it.lng, it.city) }
                ?.takeIf(::validRoutePoint)
                ?.let { company.value = it }
        } catch (e: CancellationException) {
            // kotlin's coroutine CancellationException is an alias of this JVM class, so this
            // catch rethrows coroutine cancellation instead of swallowing it below.
            throw e
        } catch (e: Exception) {
            // Keep the default center when the city config cannot be loaded.
        }
    }
    return company.value
}

@Composable
internal fun rememberRoadRoute(
    token: String,
    origin: MapPoint?,
    dest: MapPoint?,
    identity: String,
    enabled: Boolean = true,
    liveOrigin: Boolean = false,
): RoadRouteUi {
    // Used as an effect key: when it changes the loop restarts, and while it is false no requests
    // are made.
    val foreground = rememberForeground()
    // Lets the running loop read the newest origin without restarting the effect on every location
    // update.
    val currentOrigin = rememberUpdatedState(origin)
    // With a live origin, movements do not restart anything and the grid check handles them. With
    // a fixed origin, any change, for example 35.70:51.40 to 35.71:51.40, resets the state and
    // restarts the loop.
    val refreshKey = if (liveOrigin) null else "${origin?.lat}:${origin?.lng}"
    // New state, and so an empty route, whenever destination, identity, token, fixed origin or
    // origin validity changes, so an old route is never shown for a new trip.
    val range = remember(token, identity, dest?.lat, dest?.lng, refreshKey, validRoutePoint(origin)) {
        mutableStateOf(RoadRouteUi())
    }
    LaunchedEffect(token, identity, dest?.lat, dest?.lng, refreshKey, validRoutePoint(origin), enabled, foreground) {
        range.value = RoadRouteUi()
        if (!enabled || !foreground) return@LaunchedEffect
        if (token.isBlank()) { range.value = RoadRouteUi(message = "برای دریافت مسیر دوباره وارد شوید."); return@LaunchedEffect }
        if (origin == null || dest == null) return@LaunchedEffect
        if (!validRoutePoint(dest)) {
            range.value = RoadRouteUi(message = "موقعیت مقصد برای مسیریابی معتبر نیست.")
            return@LaunchedEffect
        }
        var fetchedGrid: String? = null
        // Runs until the effect is cancelled by a key change or by leaving composition. The only
        // other exit is the disabled-demo return.
        while (true) {
            // Re-read the latest origin each round; a route is fetched again
            // only when the origin enters a new grid cell.
            val movingOrigin = currentOrigin.value
            // With no valid origin, shows a waiting message and forgets the fetched cell so the
            // next valid origin fetches at once. A newly valid origin can still take up to 20 s to
            // be noticed.
            if (movingOrigin == null || !validRoutePoint(movingOrigin)) {
                range.value = RoadRouteUi(message = "در انتظار موقعیت معتبر مبدأ…")
                fetchedGrid = null
                delay(20_000)
                continue
            }
            val cell = routeGrid(movingOrigin)
            // Example: moving from lat 35.68924 to 35.68931 keeps cell 35689 and fetches nothing.
            // Reaching 35.68960 gives 35690, and the next round fetches.
            if (cell == fetchedGrid) { delay(20_000); continue }
            // Keeps any previous points visible while loading and clears only the message.
            range.value = range.value.copy(message = null, loading = true)
            try {
                val response = Repositories.geo.roadRoute(
                    token,
                    movingOrigin.lat,
                    movingOrigin.lng,
                    dest.lat,
                    dest.lng,
                )
                // Re-read after the await because the origin may have moved while the request ran.
                val latest = currentOrigin.value
                if (latest == null || !validRoutePoint(latest) || routeGrid(latest) != cell) {
                    // The origin left the requested cell while the request was
                    // running; drop this result and fetch for the new cell.
                    range.value = RoadRouteUi()
                    delay(250)
                    fetchedGrid = null
                    continue
                }
                val body = response.body()
                if (response.isSuccessful && intentionallyDisabledDemoRoute(body)) {
                    // The demo backend deliberately returns no road route.
                    range.value = RoadRouteUi(message = DEMO_ROAD_DISABLED_NOTICE)
                    return@LaunchedEffect
                }
                // Each pair is read as [lat, lng]. Pairs not of length 2 and points failing
                // validRoutePoint are dropped.
                val coordinates = body?.points.orEmpty()
                    .mapNotNull { pair -> pair.takeIf { it.size == 2 }?.let { MapPoint(it[0], it[1], "مسیر") } }
                    .filter(::validRoutePoint)
                // Dropped points make the route unusable. For example, 500 pairs with one of
                // length 3 leave 499 coordinates, so the sizes differ and nothing is drawn.
                val usable = response.isSuccessful &&
                    supportedRoadSource(body?.source) &&
                    coordinates.size in 2..10000 &&
                    body != null &&
                    coordinates.size == body.points.size
                if (usable) {
                    range.value = RoadRouteUi(
                        points = coordinates,
                        source = body.source,
                        snapDistancesM = body.snap_distances_m,
                    )
                    // Recording the cell makes later rounds sleep until the origin enters another
                    // cell.
                    fetchedGrid = cell
                    delay(20_000)
                } else {
                    // fetchedGrid is left unchanged, so the same cell is retried after the pause.
                    // A 2xx reply that fails the checks falls through to the generic text.
                    range.value = RoadRouteUi(message = roadRouteFailureText(response.code()))
                    delay(20_000)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                range.value = RoadRouteUi(message = "دریافت مسیر ممکن نشد؛ اینترنت را بررسی کنید.")
                delay(20_000)
            }
        }
    }
    return range.value
}

@Composable
internal fun RouteFeedback(
    route: RoadRouteUi,
    modifier: Modifier = Modifier,
    snapStage: RouteSnapStage = RouteSnapStage.PREVIEW,
    showAttribution: Boolean = true,
) {
    // Notice text depends on the source, the snap distances and the stage. Null means there is
    // nothing to say.
    val notice = routeSnapNotice(route.source, route.snapDistancesM, snapStage)
    val hasRoute = route.points.isNotEmpty()
    // The open flag resets whenever the source, the stage or the presence of a route changes, so a
    // stale dialog does not reappear.
    val dialog = remember(route.source, snapStage, hasRoute) { mutableStateOf(false) }
    val openDialog = { dialog.value = true }
    Column(modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        if (route.loading) {
            Text("در حال دریافت مسیر خیابانی…", color = Color(0xFF596779), fontSize = 11.sp)
        } else if (route.message != null) {
            Text(route.message, color = Color(0xFF9A650C), fontSize = 11.sp)
        }
        // Notices appear only with a drawn route. PREVIEW shows them inline, while the pickup and
        // drop-off stages show a button that opens them in a dialog.
        if (notice != null && hasRoute) {
            if (snapStage == RouteSnapStage.PREVIEW) {
                Text(notice, color = Color(0xFF9A650C), fontSize = 11.sp)
            } else {
                androidx.compose.material3.TextButton(onClick = openDialog) {
                    Text(
                        if (snapStage == RouteSnapStage.PICKUP) "راهنمای دسترسی به مبدأ"
                        else "راهنمای دسترسی به مقصد",
                        fontSize = 11.sp,
                    )
                }
            }
            if (dialog.value) {
                androidx.compose.material3.AlertDialog(
                    onDismissRequest = { dialog.value = false },
                    confirmButton = { androidx.compose.material3.TextButton(onClick = { dialog.value = false }, content = understoodLabelLambda) },
                    title = { Text("جزئیات اصلاح موقعیت") },
                    text = { Text(notice) },
                )
            }
        }
        // RouteAttribution draws nothing unless the route is from OSRM and has points.
        if (showAttribution) RouteAttribution(route)
    }
}

@Composable
internal fun RouteAttribution(route: RoadRouteUi, modifier: Modifier = Modifier) {
    // OpenStreetMap credit is shown only for OSRM routes that have points.
    if (route.source == "osrm" && route.points.isNotEmpty()) {
        val uriHandler = LocalUriHandler.current
        TextButton(
            onClick = {
                // A missing link handler must not break the route UI.
                runCatching { uriHandler.openUri("https://www.openstreetmap.org/copyright") }
            },
            modifier = modifier,
        ) {
            Text(
                "مسیر خیابانی © مشارکت‌کنندگان OpenStreetMap",
                color = Color(0xFF1D4ED8),
                fontSize = 11.sp,
            )
        }
    }
}
