/*
 * Chooses notification channel IDs for trip offers and registers them as high-importance Android
 * channels. Every ID depends on demoDriver: while it is false, enabled is false and channelId
 * returns LEGACY. Otherwise offers use the live or push channel, and only push gets the bundled
 * ringtone.
 */
package ir.pelnenex.taxi

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build

object DriverTripSound {
    private const val LEGACY = "pelnenex_trips"
    private const val LIVE_V2 = "taxishahr_driver_live_offers_v2"
    private const val PUSH_V2 = "taxishahr_driver_push_offers_v2"
    private const val LIVE_DEMO_V4 = "pelnenex_demo_driver_live_offers_v4"
    private const val PUSH_DEMO_V4 = "pelnenex_demo_driver_push_offers_v4"

    val enabled: Boolean
        get() = demoDriver

    private val live: String
        get() = if (demoDriver) LIVE_DEMO_V4 else LIVE_V2

    private val push: String
        get() = if (demoDriver) PUSH_DEMO_V4 else PUSH_V2

    /**
     * Volatile, so a write on one thread is seen by channelId on another. While it is true,
     * non-socket offers also use the live channel.
     */
    @Volatile
    var socketPlaying: Boolean = false

    fun channelId(liveSocket: Boolean, tripOffer: Boolean = true): String = if (!enabled || !tripOffer) LEGACY
    else if (liveSocket || socketPlaying) live else push

    fun offerChannelIds(): List<String> = if (enabled) listOf(live, push) else listOf(LEGACY)

    /**
     * Only the push ID gets a sound. Other IDs get null, which setSound takes as a channel with no
     * sound.
     */
    fun soundUri(context: Context, channelId: String): Uri? =
        if (channelId == push)
            Uri.parse("android.resource://${context.packageName}/raw/trip_offer_ring")
        else null

    fun ensureChannel(context: Context, channelId: String) {
        // NotificationChannel exists only from API 26, and older versions need no channel.
        if (Build.VERSION.SDK_INT < 26) return
        val manager = context.getSystemService(NotificationManager::class.java)
        val name = when {
            channelId == LEGACY -> "سفرها"
            demoDriver && channelId == push -> "صدای درخواست سفر"
            else -> "درخواست سفر راننده"
        }
        val channel = NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_HIGH).apply {
            description = if (channelId == LEGACY) "پیشنهاد سفر و وضعیت سفر" else tenantBrand("زنگ درخواست سفر راهدان")
            // LEGACY keeps the default sound and vibration. Other channels get vibration and
            // ringtone-usage audio attributes.
            if (channelId != LEGACY) {
                enableVibration(true)
                setSound(
                    soundUri(context, channelId),
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
                )
            }
        }
        manager.createNotificationChannel(channel)
    }

    val demoDriver: Boolean
        get() = false
}
