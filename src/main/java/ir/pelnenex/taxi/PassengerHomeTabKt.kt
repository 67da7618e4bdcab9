package ir.pelnenex.taxi

import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.provider.Settings
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.android.gms.location.FusedLocationProviderClient
import java.util.concurrent.atomic.AtomicInteger

// Small Compose helpers and callbacks for the passenger home screen: a red label,
// the place-selection handler, the map size callback, the location settings banner
// and the my-location tap callback.
@Composable
private fun RedLabel(text: String) {
    Text(
        text,
        color = PassengerDesign.red,
        fontSize = 12.sp,
        modifier = Modifier.padding(8.dp)
    )
}

/**
 * Sets null rather than false, so the flag reads as unset.
 */
private fun clearFlag(focusText: MutableState<Boolean?>) {
    focusText.value = null
}

private fun onPlaceChosen(
    pickOrigin: Boolean,
    model: PassengerTripViewModel,
    pickup: MapPoint?,
    picking: MutableState<Boolean?>,
    focusOrigin: MutableState<Boolean>,
    addressOrigin: MutableState<String>,
    pinned: MutableState<MapPoint?>,
    mapFocus: MutableState<MapPoint?>,
    mapFocusTick: MutableState<Int>,
    focusText: MutableState<Boolean?>,
    place: GeoPlace,
) {
    // The picking state is cleared first, so the picker closes even when the model rejects the
    // place.
    picking.value = null
    // In the cargo app the place is pinned and focused here directly, without going through the
    // model.
    if (isCargoApp()) {
        focusOrigin.value = pickOrigin
        addressOrigin.value = place.address
        pinned.value = MapPoint(
            place.lat,
            place.lng,
            place.address,
            if (pickOrigin) PinKind.ORIGIN else PinKind.DEST,
        )
        mapFocus.value = pinned.value
        // The tick always changes, so the map refocuses even when the new focus point equals the
        // previous one.
        mapFocusTick.value = mapFocusTick.value + 1
    } else if (model.chooseSearchedPlace(pickOrigin, place)) {
        // Picking a destination while a pickup is already set leaves the map where it is.
        if (pickOrigin || pickup == null) {
            mapFocus.value = MapPoint(place.lat, place.lng, place.address)
            mapFocusTick.value = mapFocusTick.value + 1
        }
    }
    // Text focus is reset on every path, whether or not the place was accepted.
    focusText.value = null
}

// Stores the measured map height in pixels.
private fun onMapSized(mapHeightPx: MutableState<Int>, size: IntSize) {
    mapHeightPx.value = size.height
}

@Composable
private fun LocationSettingsBanner(context: Context, launcher: () -> Unit) {
    Column(modifier = Modifier.padding(horizontal = 12.dp, vertical = 12.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "\u0628\u0631\u0627\u06cc \u0646\u0645\u0627\u06cc\u0634 \u0631\u0627\u0646\u0646\u062f\u0647\u200c\u0647\u0627\u06cc \u0627\u0637\u0631\u0627\u0641\u060c \u0645\u0648\u0642\u0639\u06cc\u062a \u0645\u06a9\u0627\u0646\u06cc \u0631\u0627 \u0631\u0648\u0634\u0646 \u06a9\u0646\u06cc\u062f",
                modifier = Modifier.weight(1f),
                color = PassengerDesign.ink,
                fontSize = 13.sp,
            )
            IconButton(
                onClick = launcher,
                modifier = Modifier.size(48.dp),
            ) {
                Icon(Icons.Default.Add, contentDescription = "روشن کردن")
            }
        }
        // Opens the system location settings screen, apart from the launcher used by the icon.
        TextButton(onClick = {
            context.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
        }) {
            Text("تنظیمات")
        }
    }
}

/**
 * Returns a no-argument callback that passes the same state holders and shared attempt counter to
 * onMyLocationTap on every tap.
 */
private fun myLocationTapHandler(
    manager: LocationManager,
    context: Context,
    attempts: AtomicInteger,
    client: FusedLocationProviderClient,
    uiState1: MutableState<*>,
    uiState2: MutableState<*>,
    observedState: State<*>,
    uiState3: MutableState<*>,
    uiState4: MutableState<*>,
    uiState5: MutableState<*>,
    uiState6: MutableState<*>,
    uiState7: MutableState<*>,
    permissionLauncher: ManagedActivityResultLauncher<*, *>,
    settingsLauncher: ManagedActivityResultLauncher<*, *>,
): () -> Unit = {
    onMyLocationTap(
        manager,
        context,
        attempts,
        client,
        uiState1,
        uiState2,
        observedState,
        uiState3,
        uiState4,
        uiState5,
        uiState6,
        uiState7,
        permissionLauncher,
        settingsLauncher,
    )
}
