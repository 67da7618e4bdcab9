package ir.pelnenex.taxi

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.LocationManager
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.outlined.GpsFixed
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.google.android.gms.location.FusedLocationProviderClient
import java.util.concurrent.atomic.AtomicInteger

private fun refreshLocationState(
    locationManager: LocationManager,
    context: Context,
    locationEnabledState: MutableState<Boolean>,
    myPointState: MutableState<MapPoint?>,
    errorState: MutableState<String?>,
    locker: AtomicInteger,
    fused: FusedLocationProviderClient,
    passengerOriginPointState: MutableState<MapPoint?>,
    passengerRouteEditState: State<Boolean>,
    passengerDestPointState: MutableState<MapPoint?>,
    passengerMapFocusNoteState: MutableState<String?>,
    passengerDestinationTitleState: MutableState<String?>,
) {
    // The enabled flag is stored before it is read back, so every later step sees the current
    // system setting.
    setLocationEnabled(locationEnabledState, LocationManagerCompat.isLocationEnabled(locationManager))
    if (!isLocationEnabled(locationEnabledState)) {
        // With location off, the last known point and any error are cleared so neither stays on
        // screen.
        setMyPoint(myPointState, null)
        setError(errorState, null)
        return
    }
    val needsPermission =
        ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION,
        ) != PackageManager.PERMISSION_GRANTED
    // Without fine location permission this returns and leaves the point and error as they were;
    // no permission is requested here.
    if (needsPermission) return
    fetchMyLocation(
        locationManager = locationManager,
        locker = locker,
        fused = fused,
        passengerOriginPointState = passengerOriginPointState,
        myPointState = myPointState,
        passengerRouteEditState = passengerRouteEditState,
        passengerDestPointState = passengerDestPointState,
        passengerMapFocusNoteState = passengerMapFocusNoteState,
        errorState = errorState,
        passengerDestinationTitleState = passengerDestinationTitleState,
    )
}

// Runs the current location callback when the system location mode changes or the screen resumes.
private fun registerLocationReceiver(
    context: Context,
    lifecycleOwner: LifecycleOwner,
    callbackState: State<() -> Unit>,
    scope: DisposableEffectScope,
): DisposableEffectResult {
    val locationModeReceiver =
        object : BroadcastReceiver() {
            override fun onReceive(receiverContext: Context?, intent: Intent?) {
                // The callback is reached through callbackState on each event, so a newer callback
                // is used without registering the receiver again.
                locationCallback(callbackState)()
            }
        }
    // The receiver is not exported: other apps cannot send to it, while the system mode-change
    // broadcast still reaches it.
    ContextCompat.registerReceiver(
        context,
        locationModeReceiver,
        IntentFilter(LocationManager.MODE_CHANGED_ACTION),
        ContextCompat.RECEIVER_NOT_EXPORTED,
    )

    fun onLifecycleEvent() =
        object: LifecycleEventObserver {
        override fun onStateChanged(
            source: LifecycleOwner,
            event: Lifecycle.Event
        ) {
            // Resuming also covers the user coming back from system settings after switching
            // location on or granting permission.
            if (event == Lifecycle.Event.ON_RESUME) {
                locationCallback(callbackState)()
            }
        }
    }

    val lifecycleObserver = onLifecycleEvent()
    lifecycleOwner.lifecycle.addObserver(lifecycleObserver)
    // Both the receiver and the observer are removed together; leaving the receiver registered
    // would keep a reference to the context.
    return scope.onDispose {
        context.unregisterReceiver(locationModeReceiver)
        lifecycleOwner.lifecycle.removeObserver(lifecycleObserver)
    }
}

private fun routePoints(state: MutableState<List<MapPoint>>): List<MapPoint> = state.value

private fun selectedIndex(state: MutableState<Int>): Int = state.value

private fun setSelectedIndex(state: MutableState<Int>, i: Int) {
    state.value = i
}

// The cargo app drops a pin at the tapped spot; other apps hand the tap to onPick.
private fun onMapTap(
    tripViewModel: PassengerTripViewModel,
    point: MapPoint?,
    onPick: (Double, Double) -> Unit,
    originPickedState: MutableState<Boolean?>,
    panelExpandedState: MutableState<Boolean>,
    passengerDestinationTitleState: MutableState<String?>,
    passengerDestPointState: MutableState<MapPoint?>,
    selectedLat: Double,
    selectedLng: Double
) {
    // originPickedState is reset to null on every tap, whichever branch runs.
    setDialogOpen(originPickedState, null)
    if (!isCargoApp()) {
        onPick(selectedLat, selectedLng)
        return
    }
    // Route editing starts before the point is written, so the new point belongs to the edit.
    tripViewModel.beginRouteEdit()
    // This is written from point == null before isOrigin reads it below, so these two steps must
    // stay in this order.
    setOrigin(panelExpandedState, point == null)
    setTitle(passengerDestinationTitleState, null)
    setPoint(
        passengerDestPointState,
        MapPoint(
            lat = selectedLat,
            lng = selectedLng,
            label = "نقطه انتخابی",
            kind = if (isOrigin(panelExpandedState)) PinKind.ORIGIN else PinKind.DEST,
        ),
    )
}

/**
 * IntSize is in pixels, so the stored height is in pixels too.
 */
private fun onMapSizeChanged(mapHeightState: MutableState<Int>, size: IntSize) {
    setMapHeight(mapHeightState, size.height)
}

private fun popLastRouteStep(tripViewModel: PassengerTripViewModel) {
    tripViewModel.popRouteStep()
}

@Composable
private fun PassengerHeader(context: Context, onLocation: () -> Unit) {
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .heightIn(min = 64.dp)
                .padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Keyed on context, so the same click lambda survives recomposition and is rebuilt only
        // when the context changes.
        val openSettings = remember(context) {
            {
                context.startActivity(
                    Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
                        // This extra selects this app's page in the notification settings screen.
                        putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                    },
                )
            }
        }
        IconButton(onClick = openSettings) {
            Icon(Icons.Filled.Notifications, "تنظیمات اعلان‌ها", tint = PassengerDesign.ink)
        }
        // The weighted row takes the width left over by the two buttons, so the brand stays
        // centered between them.
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Filled.LocationOn, null, tint = PassengerDesign.blue, modifier = Modifier.size(30.dp))
            Spacer(Modifier.width(4.dp))
            Text(tenantBrand("سفرینو"), color = PassengerDesign.ink, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        }
        IconButton(onClick = onLocation) {
            Icon(Icons.Outlined.GpsFixed, "مکان من", tint = PassengerDesign.ink)
        }
    }
}
