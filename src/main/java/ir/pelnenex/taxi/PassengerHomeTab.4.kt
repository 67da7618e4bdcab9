package ir.pelnenex.taxi

import android.content.Context
import android.location.LocationManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.android.gms.location.FusedLocationProviderClient
import java.util.concurrent.atomic.AtomicInteger

@Composable
private fun PassengerHomeContent(
    response: TripResponse?,
    dest: MapPoint?,
    pickedPoint: MutableState<MapPoint?>,
    routeState: RoadRouteUi,
    vm: PassengerTripViewModel,
    token: String,
    delta: Long?,
    onPrimary: () -> Unit,
    onSecondary: () -> Unit,
    onTertiary: () -> Unit,
    currentMapPoint: MapPoint?,
    nearestName: String,
    nearestRegionName: String,
    nearestRegionKm: Double?,
    nearestInside: Boolean,
    nearestRegionNames: String,
    locationManager: LocationManager,
    context: Context,
    locationState: State<*>,
    addrGen: AtomicInteger,
    locationClient: FusedLocationProviderClient,
    mapPickRequest: ManagedActivityResultLauncher<*, *>,
    pickRequest: ManagedActivityResultLauncher<*, *>,
    onConfirmOriginDest: () -> Unit,
    onPickFromMap: (MapPoint, String) -> Unit,
    myLocation: MapPoint?,
    pickMode: MutableState<Boolean>,
    pickedAddress: MutableState<String?>,
    cSearchField: MutableState<Boolean>,
    cPickError: MutableState<String?>,
    cLocating: MutableState<Boolean>,
    cMapText: MutableState<String>,
    cAddrGen: MutableState<Int>,
    cNearestName: MutableState<String>,
    cLocalPriceIRR: MutableState<Long?>,
    cNeedsQuote: MutableState<Boolean>,
) {
    // حداکثر ارتفاع برگه بر اساس وضعیت سفر
    val sheetFraction = when {
        // Order matters: an idle cargo screen gets 0.42 even when a destination or picked point
        // exists; any active trip gets 0.55 in both apps.
        isCargoApp() && response == null  -> 0.42f
        response != null                  -> 0.55f
        dest != null || pickedPoint.value != null -> 0.36f
        else                              -> 0.34f
    }
    val screenH = LocalConfiguration.current.screenHeightDp
    // The cap is screen height times the fraction, e.g. 800dp * 0.34 = 272dp; content past the cap
    // scrolls instead of growing the sheet.
    Column(
        modifier = Modifier
            .heightIn(max = (screenH * sheetFraction).dp)
            .verticalScroll(rememberScrollState())
            .navigationBarsPadding()
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // handle pill مرکزی
        Box(
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .size(width = 38.dp, height = 4.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(PassengerDesign.Line)
        )
        Spacer(Modifier.height(8.dp))

        // بازخورد مسیر: در پیش‌نمایش مسیرِ بدون پیام و غیر osrm نمایش داده نمی‌شود
        if (!(response == null && dest != null && routeState.message == null && routeState.source != "osrm")) {
            // Hidden only when all four hold: no trip, a destination set, no message, and a source
            // other than "osrm". Before a trip exists the stage is always PREVIEW.
            RouteFeedback(
                routeState,
                stage = if (response == null) RouteSnapStage.PREVIEW else response.status.driverRouteSnapStage()
            )
        }

        // حالت cargo-app + انتخاب از نقشه
        if (isCargoApp() && pickedPoint.value != null && response == null) {
            // pickMode true means the picked point is being confirmed as the origin, so the
            // address row gets the inverse flag.
            val pickTitle = if (pickMode.value) "تأیید مبدأ" else "تأیید مقصد"
            Text(pickTitle, color = PassengerDesign.Ink, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(12.dp))
            PaxAddress(!pickMode.value, "نقطه انتخابی", pickedAddress.value ?: "نقطه روی نقشه انتخاب شد")
            Spacer(Modifier.height(12.dp))
            // Keyed on vm only; the callback gets the state holders, not their values, so it reads
            // whatever they hold when tapped.
            PaxButton(if (pickMode.value) "تأیید مبدأ" else "تأیید مقصد", remember(vm) { { confirmPickup(vm, pickedPoint, pickMode, pickedAddress) } })
            // Clearing the point leaves this branch on the next recomposition, because the branch
            // requires a non-null picked point.
            TextButton(onClick = remember { { pickedPoint.value = null } }) { }
        } else if (response != null) {
            // An active trip wins over a cargo map pick, since the pick branch also requires no
            // response.
            PassengerActiveTrip(response, token, vm, delta, onPrimary, onSecondary, onTertiary)
        } else if (!isCargoApp()) {
            // حمل مسافر
            val onOriginSelectedLambda = remember(vm) { { onOriginSelected(vm, cSearchField) } }
            val onDestSelectedLambda = remember(vm) { { onDestinationSelected(vm, cSearchField) } }
            // Any key change rebuilds the callback; the MutableState holders are passed as
            // holders, so they need not be keys.
            val onSubmitRouteLambda = remember(vm, currentMapPoint, locationManager, context, locationState, addrGen, locationClient, mapPickRequest, pickRequest) {
                { submitCompactRoute(vm, currentMapPoint, cPickError, cLocating, cMapText, locationManager, context, addrGen, locationClient, locationState, cAddrGen, cNearestName, cLocalPriceIRR, cNeedsQuote, mapPickRequest, pickRequest) }
            }
            val onRouteClearedLambda = remember(vm) { vm::resetRoute }

            CompactPassengerRoute(
                currentMapPoint,
                dest,
                nearestName,
                nearestRegionName,
                nearestRegionKm,
                nearestInside,
                nearestRegionNames,
                onOriginSelectedLambda,
                onDestSelectedLambda,
                onSubmitRouteLambda,
                onConfirmOriginDest,
                onRouteClearedLambda
            )
        } else {
            // بار
            val cargo = vm.uiState.collectAsState().value.cargo
            // vm::updateCargo is remembered per view model, so the cargo form keeps the same
            // callback across recompositions.
            val onCargoChangedLambda = remember(vm) { vm::updateCargo }
            // Keyed on onPickFromMap rather than vm, because this submit path never receives the
            // view model.
            val onSubmitCargoRouteLambda = remember(onPickFromMap, locationManager, context, locationState, addrGen, locationClient, mapPickRequest, pickRequest) {
                { submitCargoRoute(onPickFromMap, cPickError, cLocating, locationManager, context, addrGen, locationClient, locationState, cAddrGen, cNearestName, cLocalPriceIRR, cMapText, cNeedsQuote, mapPickRequest, pickRequest) }
            }
            val onRouteClearedLambda = remember(vm) { { onRouteCleared(vm) } }

            PassengerRouteSelection(
                currentMapPoint,
                dest,
                nearestName,
                nearestRegionName,
                nearestRegionKm,
                nearestInside,
                nearestRegionNames,
                onConfirmOriginDest,
                onSubmitCargoRouteLambda,
                onRouteClearedLambda,
                cargo,
                onCargoChangedLambda
            )
        }

        // مکان‌های ذخیره‌شده فقط در حالت مسافر (isCargoApp()=false) و پیش از انتخاب مقصد نمایش داده می‌شوند
        if (!isCargoApp() && response == null && dest == null) {
            // A null current point means no origin is set yet.
            val isSelectingFrom = currentMapPoint == null
            // Keyed on currentMapPoint so a chosen favorite sees the current origin, not the one
            // from the first composition.
            val onFavoritePlaceSelectedLambda = remember(vm, currentMapPoint) {
                { place: GeoPlace ->
                    pickFavoritePlace(vm, currentMapPoint, cMapText, cAddrGen, cNearestName, place)
                }
            }
            PaxFavoritePlaces(token, myLocation, isSelectingFrom, onFavoritePlaceSelectedLambda)
        }
    }
}
