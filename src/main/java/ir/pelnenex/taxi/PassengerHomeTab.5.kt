package ir.pelnenex.taxi

import android.content.Context
import android.location.LocationManager
import android.os.SystemClock
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.google.android.gms.location.FusedLocationProviderClient
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.abs

private fun setSelectedPoint(state: MutableState<MapPoint?>, point: MapPoint?) {
    state.value = point
}

private fun confirmSearchedPoint(
    model: PassengerTripViewModel,
    pointState: MutableState<MapPoint?>,
    flagState: MutableState<Boolean>,
    titleState: MutableState<String?>
) {
    // With no selected point this does nothing.
    val point = readSelectedPoint(pointState) ?: return
    // The title falls back to a fixed label when no title has been set.
    val place = GeoPlace(
        point.lat, point.lng,
        readTitleState(titleState) ?: "نقطه انتخاب\u200cشده روی نقشه",
        "نقطه انتخابی"
    )
    // The pin is cleared only when the model accepts the place, so a rejected choice leaves it on
    // the map for another try.
    if (model.chooseSearchedPlace(readBooleanState(flagState), place)) {
        setSelectedPoint(pointState, null)
    }
}

private fun clearSelectedPoint(pointState: MutableState<MapPoint?>) {
    setSelectedPoint(pointState, null)
}

private fun setTitle(state: MutableState<String?>, s: String?) {
    state.value = s
}

private fun beginOriginRouteEdit(
    model: PassengerTripViewModel,
    editState: MutableState<Boolean?>
) {
    // The model enters route editing before the UI state says which end is edited: true for
    // origin, false for destination.
    model.beginRouteEdit()
    setRouteEditing(editState, true)
}

private fun beginDestinationRouteEdit(
    model: PassengerTripViewModel,
    editState: MutableState<Boolean?>
) {
    model.beginRouteEdit()
    setRouteEditing(editState, false)
}

private fun setRouteEditing(state: MutableState<Boolean?>, b: Boolean?) {
    state.value = b
}

private fun setLivePoint(state: MutableState<MapPoint?>, point: MapPoint?) {
    state.value = point
}

private fun onMyLocationChosen(
    model: PassengerTripViewModel,
    gpsPoint: MapPoint?,
    livePointState: MutableState<MapPoint?>,
    gpsTimeState: MutableState<Long>,
    pendingState: MutableState<Boolean?>,
    manager: LocationManager,
    context: Context,
    integer: AtomicInteger,
    client: FusedLocationProviderClient,
    mapFlagState: State<Boolean>,
    listState: MutableState<List<MapPoint>>,
    originState: MutableState<MapPoint?>,
    titleState: MutableState<String?>,
    counterState: MutableState<Int>,
    launcher: ManagedActivityResultLauncher<*, *>,
    launcher1: ManagedActivityResultLauncher<*, *>
) {
    // The stored timestamp is judged against elapsedRealtimeNanos, so it has to be recorded on
    // that same clock. Wall-clock time would make every fix look stale or fresh.
    val gps = readLiveGpsPoint(livePointState)
        ?.takeIf { isFreshGpsFix(readGpsTimestamp(gpsTimeState), SystemClock.elapsedRealtimeNanos()) }
    if (gps != null) {
        val place = GeoPlace(
            gps.lat, gps.lng,
            "",
            "موقعیت من"
        )
        // The flag is true exactly when gpsPoint is null. Unlike the other callers, the result of
        // chooseSearchedPlace is not checked here.
        model.chooseSearchedPlace(gpsPoint == null, place)
    } else {
        // Drop the stale point so onMyLocationTap captures a fresh fix.
        setLivePoint(livePointState, null)
        // Remember where the awaited fix should go once it arrives.
        setPendingFlag(pendingState, gpsPoint == null)
        onMyLocationTap(manager, context, integer, client, gpsTimeState, livePointState, mapFlagState, listState, originState, titleState, pendingState, counterState, launcher, launcher1)
    }
}

private fun onLocateMe(
    onPicked: (Double, Double) -> Unit,
    livePointState: MutableState<MapPoint?>,
    gpsTimeState: MutableState<Long>,
    manager: LocationManager,
    context: Context,
    integer: AtomicInteger,
    client: FusedLocationProviderClient,
    mapFlagState: State<Boolean>,
    listState: MutableState<List<MapPoint>>,
    originState: MutableState<MapPoint?>,
    titleState: MutableState<String?>,
    pendingState: MutableState<Boolean?>,
    counterState: MutableState<Int>,
    launcher: ManagedActivityResultLauncher<*, *>,
    launcher1: ManagedActivityResultLauncher<*, *>
) {
    // Only reuse the cached point if its timestamp says it is fresh; otherwise capture a fresh fix.
    val gps = readLiveGpsPoint(livePointState)
        ?.takeIf { isFreshGpsFix(readGpsTimestamp(gpsTimeState), SystemClock.elapsedRealtimeNanos()) }
    // Without a fresh fix, onPicked is not called here, and neither the live point nor the pending
    // flag is touched before the capture starts.
    if (gps != null) onPicked(gps.lat, gps.lng)
    else onMyLocationTap(
        manager, context, integer, client, gpsTimeState, livePointState,
        mapFlagState, listState, originState, titleState, pendingState, counterState, launcher, launcher1
    )
}

private fun resetRouteOnly(model: PassengerTripViewModel) {
    model.resetRoute()
}

private fun onPlaceSelected(
    model: PassengerTripViewModel,
    gpsPoint: MapPoint?,
    pendingState: MutableState<Boolean?>,
    chosenState: MutableState<MapPoint?>,
    counterState: MutableState<Int>,
    place: GeoPlace
) {
    // انتخاب جدید از جستجو، هر درخواست «موقعیت من» قبلی را لغو می‌کند.
    setPendingFlag(pendingState, null)
    // The chosen point and the counter change only on acceptance. The counter rises by one per
    // accepted pick.
    if (model.chooseSearchedPlace(gpsPoint == null, place)) {
        setChosenPoint(chosenState, MapPoint(place.lat, place.lng, place.address))
        writeCounter(counterState, readCounter(counterState) + 1)
    }
}

private fun readFlagState(state: State<Boolean>): Boolean {
    return state.value
}

private fun setPendingFlag(state: MutableState<Boolean?>, b: Boolean?) {
    state.value = b
}

private fun setStatusText(state: MutableState<String?>, s: String?) {
    state.value = s
}

private fun setChosenPoint(state: MutableState<MapPoint?>, point: MapPoint?) {
    state.value = point
}

fun currentCallback(state: State<() -> Unit>): () -> Unit {
    return state.value
}

// Hides the ME pin wherever an origin or destination pin sits on the same spot.
fun passengerVisibleMarkers(markers: List<MapPoint>): List<MapPoint> =
    markers.filter { marker ->
        if (marker.kind != PinKind.ME) return@filter true
        // An ME pin is dropped only when an ORIGIN or DEST pin lies within 0.0001 degrees on both
        // axes, which is about 11 m of latitude. Pins of every other kind are always kept.
        markers.none { other ->
            (other.kind == PinKind.ORIGIN || other.kind == PinKind.DEST) &&
                abs(other.lat - marker.lat) < 0.0001 &&
                abs(other.lng - marker.lng) < 0.0001
        }
    }

private fun setPointList(state: MutableState<List<MapPoint>>, list: List<MapPoint>) {
    state.value = list
}

private fun readMapPoint(state: State<MapPoint?>): MapPoint? {
    return state.value
}

private fun readOtherPoint(state: State<MapPoint?>): MapPoint? {
    return state.value
}

private fun readTimestamp(state: State<Long>): Long {
    return state.value
}

/**
 * GPS gets focus on an explicit request, or whenever no route is selected.
 */
fun passengerShouldFocusGps(explicit: Boolean, routeSelected: Boolean): Boolean =
    explicit || !routeSelected

fun createCounterDisposable(
    integer: AtomicInteger,
    scope: DisposableEffectScope
): DisposableEffectResult {
    return scope.onDispose {
        // This must pair with an increment made when the effect starts, or the count drifts on
        // every dispose.
        integer.decrementAndGet()
    }
}
