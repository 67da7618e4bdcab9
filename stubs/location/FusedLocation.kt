// STAND-IN for Google Play services' fused location provider, whose Play services host is not
// here: only the com.google.android.gms.location members that the app calls. It is fed by Android's
// LocationManager (GPS provider), so fixes given to LocationManager (Robolectric's shadow) reach
// the app. The real play-services-tasks (Task, CancellationTokenSource) stays.
package com.google.android.gms.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks

object Priority {
    const val PRIORITY_HIGH_ACCURACY = 100
}

class LocationRequest private constructor(val priority: Int, val intervalMillis: Long, val minUpdateIntervalMillis: Long) {
    class Builder(private val priority: Int, private val intervalMillis: Long) {
        private var minInterval = intervalMillis
        fun setMinUpdateIntervalMillis(value: Long) = apply { minInterval = value }
        /**
         * These setters drop their values, where Play services keeps them in the built request;
         * build() holds only priority, interval and minimum update interval.
         */
        fun setMinUpdateDistanceMeters(value: Float) = this
        fun setMaxUpdateAgeMillis(value: Long) = this
        fun setMaxUpdateDelayMillis(value: Long) = this
        fun setWaitForAccurateLocation(value: Boolean) = this
        fun build() = LocationRequest(priority, intervalMillis, minInterval)
    }
}

class CurrentLocationRequest private constructor(val priority: Int, val maxUpdateAgeMillis: Long, val durationMillis: Long) {
    class Builder {
        private var priority = Priority.PRIORITY_HIGH_ACCURACY
        private var maxAge = 60_000L
        private var duration = Long.MAX_VALUE
        fun setPriority(value: Int) = apply { priority = value }
        fun setMaxUpdateAgeMillis(value: Long) = apply { maxAge = value }
        fun setDurationMillis(value: Long) = apply { duration = value }
        fun build() = CurrentLocationRequest(priority, maxAge, duration)
    }
}

class LocationResult(val locations: List<Location>) {
    val lastLocation: Location? get() = locations.lastOrNull()
}

class LocationAvailability(val isLocationAvailable: Boolean)

abstract class LocationCallback {
    open fun onLocationResult(locationResult: LocationResult) {}
    open fun onLocationAvailability(availability: LocationAvailability) {}
}

object LocationServices {
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context.applicationContext)
}

@SuppressLint("MissingPermission")
class FusedLocationProviderClient internal constructor(context: Context) {
    private val manager = context.getSystemService(LocationManager::class.java)
    private val listeners = HashMap<LocationCallback, LocationListener>()

    /** The newest fix the GPS provider holds, or null. */
    val lastLocation: Task<Location?>
        get() = Tasks.forResult(manager.getLastKnownLocation(LocationManager.GPS_PROVIDER))

    /** A held fix up to a minute old, or else the next one. */
    fun getCurrentLocation(priority: Int, token: CancellationToken?): Task<Location?> =
        getCurrentLocation(CurrentLocationRequest.Builder().setPriority(priority).build(), token)

    fun getCurrentLocation(request: CurrentLocationRequest, token: CancellationToken?): Task<Location?> {
        val held = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
        if (held != null && (SystemClock.elapsedRealtimeNanos() - held.elapsedRealtimeNanos) / 1_000_000 <= request.maxUpdateAgeMillis) {
            return Tasks.forResult(held)
        }
        val result = if (token != null) TaskCompletionSource<Location?>(token) else TaskCompletionSource()
        val handler = Handler(Looper.getMainLooper())
        val listener = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                manager.removeUpdates(this)
                result.trySetResult(location)
            }
        }
        // The request's priority is never read: fixes come only from the GPS provider, whereas the
        // fused provider picks its sources by priority.
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, listener, Looper.getMainLooper())
        token?.onCanceledRequested { manager.removeUpdates(listener) }
        if (request.durationMillis != Long.MAX_VALUE) {
            handler.postDelayed({ manager.removeUpdates(listener); result.trySetResult(null) }, request.durationMillis)
        }
        return result.task
    }

    /** Like Play services, a missing location permission throws SecurityException here. */
    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper): Task<Void?> {
        val listener = object : LocationListener {
            override fun onLocationChanged(location: Location) = callback.onLocationResult(LocationResult(listOf(location)))
            // Availability is reported only when the GPS provider is turned on or off, not as the
            // fused provider judges it.
            override fun onProviderEnabled(provider: String) = callback.onLocationAvailability(LocationAvailability(true))
            override fun onProviderDisabled(provider: String) = callback.onLocationAvailability(LocationAvailability(false))
        }
        synchronized(listeners) { listeners.put(callback, listener) }?.let(manager::removeUpdates)
        // The GPS provider is asked at the minimum update interval with no distance filter, so the
        // request's own interval and priority play no part.
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.minUpdateIntervalMillis, 0f, listener, looper)
        return Tasks.forResult(null)
    }

    fun removeLocationUpdates(callback: LocationCallback): Task<Void?> {
        synchronized(listeners) { listeners.remove(callback) }?.let(manager::removeUpdates)
        return Tasks.forResult(null)
    }
}
