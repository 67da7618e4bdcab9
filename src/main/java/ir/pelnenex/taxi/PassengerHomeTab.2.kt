package ir.pelnenex.taxi

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import java.util.concurrent.atomic.AtomicInteger

@Composable
fun PassengerHomeTab(
    account: AccountProfile,
    homeActionToken: Int = 0,
    homeActionName: String? = null,
    modifier: Modifier = Modifier
) {
    val dismissNoOp: () -> Unit = remember { {} }
    val confirmNoOp: () -> Unit = remember { {} }
    var pending by remember { mutableStateOf(0) }
    var searches by remember { mutableStateOf(0) }
    var pickup by remember { mutableStateOf<MapPoint?>(null) }
    var busy by remember { mutableStateOf(false) }
    var searchText by remember { mutableStateOf("") }
    val clearPickup: () -> Unit = remember { { pickup = null } }
    var requestResult by remember { mutableStateOf<Boolean?>(null) }
    var success by remember { mutableStateOf(false) }
    var myLocation by remember { mutableStateOf<MapPoint?>(null) }
    var lastFixElapsedNanos by remember { mutableStateOf(0L) }
    var pendingLocationRequest by remember { mutableStateOf<Boolean?>(null) }
    var cameraFocusKey by remember { mutableStateOf(0) }
    var message by remember { mutableStateOf<String?>(null) }
    var cameraTarget by remember { mutableStateOf<MapPoint?>(null) }
    // Async listeners read this, so they see the pickup as it stands when they run.
    val routeSelected by remember { derivedStateOf { pickup != null } }
    var locationPermissionRequested by remember { mutableStateOf(false) }
    val context = LocalContext.current
    val locationManager = remember(context) { context.getSystemService(Context.LOCATION_SERVICE) as LocationManager }
    val locationClient = remember(context) { LocationServices.getFusedLocationProviderClient(context) }
    // Each fetch takes a new attempt number; callbacks of older attempts are ignored.
    val locationAttempts = remember { AtomicInteger(0) }

    fun fetchMyLocation(explicit: Boolean = false) {
        // With location services off this returns silently and leaves the current message
        // unchanged.
        if (!LocationManagerCompat.isLocationEnabled(locationManager)) return
        // The attempt number is taken before the request starts, so a slower earlier request
        // finishing later is dropped by the check in each listener.
        val attempt = locationAttempts.incrementAndGet()
        try {
            locationClient.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, null)
                .addOnSuccessListener { location: Location? ->
                    if (locationAttempts.get() != attempt || !LocationManagerCompat.isLocationEnabled(locationManager)) return@addOnSuccessListener
                    // A fix is accepted only with valid coordinates, a reported and usable
                    // accuracy, and freshness measured against elapsedRealtimeNanos, the same
                    // monotonic clock as Location.elapsedRealtimeNanos, so wall-clock changes do
                    // not affect it.
                    if (location != null && areValidCoordinates(location.latitude, location.longitude) && location.hasAccuracy() && isUsableAccuracy(location.accuracy) && isFreshGpsFix(location.elapsedRealtimeNanos, SystemClock.elapsedRealtimeNanos())) {
                        lastFixElapsedNanos = location.elapsedRealtimeNanos
                        myLocation = MapPoint(location.latitude, location.longitude, "موقعیت من", PinKind.ME)
                        if (passengerShouldFocusGps(explicit, routeSelected)) {
                            cameraTarget = myLocation
                            // The key is bumped even if the target equals the previous one, so a
                            // repeated tap refocuses.
                            cameraFocusKey = cameraFocusKey + 1
                        }
                        message = null
                    } else {
                        // No usable current fix: fall back to the last known location.
                        locationClient.lastLocation.addOnSuccessListener { last: Location? ->
                            if (locationAttempts.get() != attempt || !LocationManagerCompat.isLocationEnabled(locationManager)) return@addOnSuccessListener
                            // The last known fix must pass the same checks; if it does not,
                            // myLocation is cleared instead of keeping an old point.
                            if (last != null && areValidCoordinates(last.latitude, last.longitude) && last.hasAccuracy() && isUsableAccuracy(last.accuracy) && isFreshGpsFix(last.elapsedRealtimeNanos, SystemClock.elapsedRealtimeNanos())) {
                                lastFixElapsedNanos = last.elapsedRealtimeNanos
                                myLocation = MapPoint(last.latitude, last.longitude, "موقعیت من", PinKind.ME)
                                if (passengerShouldFocusGps(explicit, routeSelected)) { cameraTarget = myLocation; cameraFocusKey = cameraFocusKey + 1 }
                                message = null
                            } else { pendingLocationRequest = null; myLocation = null; message = "موقعیت تازه دریافت نشد؛ دوباره تلاش کنید یا روی نقشه انتخاب کنید." }
                        }.addOnFailureListener { if (locationAttempts.get() == attempt) { pendingLocationRequest = null; message = "دریافت موقعیت ناموفق بود؛ روی نقشه انتخاب کنید." } }
                    }
                }
                .addOnFailureListener { if (locationAttempts.get() == attempt) { pendingLocationRequest = null; message = "دریافت موقعیت ناموفق بود؛ دوباره تلاش کنید" } }
        } catch (_: SecurityException) { message = "برای نمایش موقعیت، مجوز لازم است" }
    }

    val singlePermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted: Boolean ->
        val focus = locationPermissionRequested
        locationPermissionRequested = false
        if (granted) {
            fetchMyLocation(focus)
        } else {
            message = "برای نمایش موقعیت، مجوز لازم است"
        }
    }
    val locationPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions: Map<String, Boolean> ->
        val focus = locationPermissionRequested
        locationPermissionRequested = false
        // Only a fine-location grant triggers a fetch; a coarse-only grant clears myLocation and
        // shows a different message than a full denial.
        if (permissions[Manifest.permission.ACCESS_FINE_LOCATION] == true) {
            fetchMyLocation(focus)
        } else {
            myLocation = null
            message = if (permissions[Manifest.permission.ACCESS_COARSE_LOCATION] == true) "برای موقعیت قابل اتکا، گزینه\u0654 موقعیت دقیق را از تنظیمات مجوز برنامه فعال کنید." else "برای نمایش موقعیت، مجوز لازم است"
        }
    }

    fun requestGpsPermission() {
        // Fine and coarse are requested together so the system can offer the precise or
        // approximate choice.
        locationPermissionLauncher.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
    }

    fun onMyLocationTap() {
        if (!LocationManagerCompat.isLocationEnabled(locationManager)) {
            // After the settings screen nothing is fetched here; the user has to tap again.
            context.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
            return
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            fetchMyLocation(explicit = true)
            return
        }
        // This must be set before launching, because the result callback reads it to decide
        // whether the camera should follow.
        locationPermissionRequested = true
        requestGpsPermission()
    }
}
