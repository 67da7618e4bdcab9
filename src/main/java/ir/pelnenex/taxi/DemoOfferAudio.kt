/*
 * Plays a looping offer ring through MediaPlayer for OfferSoundLoop.Audio, and checks whether
 * device settings allow the demo ring. The caller runs prepare first, then startLoop after ready
 * fires, and release at the end. An error from the player, losing audio focus, or a refused focus
 * request all go to the failed callback that prepare stored.
 */
package ir.pelnenex.taxi

import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import androidx.core.app.NotificationManagerCompat

import java.io.IOException

class DemoOfferAudio(context: Context) : OfferSoundLoop.Audio {
    private val audio = context.getSystemService(AudioManager::class.java)
    private val player = MediaPlayer()
    private var failure: (() -> Unit)? = null
    /**
     * Negative focus changes are the loss variants, and each one reports failure.
     */
    private val listener = AudioManager.OnAudioFocusChangeListener { change -> if (change < 0) failure?.invoke() }
    private val attributes = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build()
    /**
     * The request object exists only from API 26, so the !! uses below run only on those versions.
     */
    private val focus = if (Build.VERSION.SDK_INT >= 26) AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
        .setAudioAttributes(attributes).setOnAudioFocusChangeListener(listener).build() else null
    private val resources = context.resources
    @Throws(IOException::class)
    override fun prepare(ready: () -> Unit, failed: () -> Unit) {
        failure = failed
        player.setAudioAttributes(attributes)
        // use closes the resource descriptor once the player has taken its data source.
        resources.openRawResourceFd(R.raw.trip_offer_ring).use { player.setDataSource(it.fileDescriptor, it.startOffset, it.length) }
        player.isLooping = true
        player.setOnPreparedListener { ready() }
        // Returning true marks the error as handled after failed has been reported.
        player.setOnErrorListener { _, _, _ -> failed(); true }
        player.prepareAsync()
    }
    override fun startLoop() {
        val granted = if (Build.VERSION.SDK_INT >= 26) audio.requestAudioFocus(focus!!) else @Suppress("DEPRECATION")
            audio.requestAudioFocus(listener, AudioManager.STREAM_NOTIFICATION, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
        if (granted == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) player.start() else failure?.invoke()
    }
    override fun release() {
        // failure is cleared first, so a focus change after release reports nothing; the player
        // cannot be reused afterwards.
        failure = null; player.setOnPreparedListener(null); player.setOnErrorListener(null); player.release()
        if (Build.VERSION.SDK_INT >= 26) audio.abandonAudioFocusRequest(focus!!) else @Suppress("DEPRECATION") audio.abandonAudioFocus(listener)
    }
}

fun demoOfferAudioAllowed(context: Context, hasOffers: Boolean, accepting: Boolean, activeTrip: Boolean): Boolean {
    val audio = context.getSystemService(AudioManager::class.java)
    val manager = context.getSystemService(NotificationManager::class.java)
    // Below Android O there are no channels, so they count as audible.
    val channelsAudible = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
        true
    } else {
        // Channels are created before being read, so a fresh install does not fail the check on a
        // null channel.
        DriverTripSound.offerChannelIds().forEach { DriverTripSound.ensureChannel(context, it) }
        // Every offer channel must be at least default importance, and the last one must have a
        // sound.
        DriverTripSound.offerChannelIds().all { id ->
            val channel = manager.getNotificationChannel(id)
            channel != null && channel.importance >= NotificationManager.IMPORTANCE_DEFAULT
        } && manager.getNotificationChannel(DriverTripSound.offerChannelIds().last())?.sound != null
    }
    // Passes the raw notification-stream volume, and whether Do Not Disturb lets every
    // notification through, as plain values.
    return mayPlayDemoOffer(
        hasOffers,
        accepting,
        activeTrip,
        NotificationManagerCompat.from(context).areNotificationsEnabled(),
        audio.ringerMode == AudioManager.RINGER_MODE_NORMAL,
        audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION),
        manager.currentInterruptionFilter == NotificationManager.INTERRUPTION_FILTER_ALL,
        channelsAudible,
    )
}
