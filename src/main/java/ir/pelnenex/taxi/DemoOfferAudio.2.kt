package ir.pelnenex.taxi

import android.app.NotificationManager
import android.content.Context
import android.media.AudioManager
import android.os.Build
import androidx.core.app.NotificationManagerCompat

fun demoOfferAudioAllowed(context: Context, hasOffers: Boolean, accepting: Boolean, activeTrip: Boolean): Boolean {
    val audio = context.getSystemService(AudioManager::class.java)
    val manager = context.getSystemService(NotificationManager::class.java)
    // Below Android O there are no notification channels, so this check passes.
    val foundationChannelAllowed = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
        true
    } else {
        // Create the offer channels first so the lookups below find them instead of reading null
        // and failing the check.
        DriverTripSound.offerChannelIds().forEach { DriverTripSound.ensureChannel(context, it) }
        // Every offer channel needs at least default importance, and the last one must also have a
        // sound.
        DriverTripSound.offerChannelIds().all { id ->
            val channel = manager.getNotificationChannel(id)
            channel != null && channel.importance >= NotificationManager.IMPORTANCE_DEFAULT
        } && manager.getNotificationChannel(DriverTripSound.offerChannelIds().last())?.sound != null
    }
    return mayPlayDemoOffer(
        hasOffers,
        accepting,
        activeTrip,
        NotificationManagerCompat.from(context).areNotificationsEnabled(),
        audio.ringerMode == AudioManager.RINGER_MODE_NORMAL,
        audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION),
        manager.currentInterruptionFilter == NotificationManager.INTERRUPTION_FILTER_ALL,
        foundationChannelAllowed,
    )
}
