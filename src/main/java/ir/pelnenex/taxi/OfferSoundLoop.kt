/*
 * Plays a looping offer sound through an injected Audio. Eligibility is checked at start and again
 * once preparation succeeds. Only one Audio is held at a time. reserved(true) is reported once one
 * is created, and every stop reports reserved(false). Prepare callbacks compare their Audio to
 * current by identity, so late callbacks from a replaced or stopped instance do nothing. Failures
 * in create end quietly; failures in prepare or startLoop lead to stop.
 */
package ir.pelnenex.taxi

import java.io.IOException

internal class OfferSoundLoop(
    private val create: () -> Audio,
    private val eligible: () -> Boolean,
    private val reserved: (Boolean) -> Unit,
) {
    interface Audio {
        @Throws(IOException::class)
        fun prepare(
            ready: () -> Unit,
            failed: () -> Unit,
        )

        fun startLoop()

        fun release()
    }

    private var current: Audio? = null

    @Suppress("TooGenericExceptionCaught")
    fun start() {
        // An ineligible start also ends any sound already playing.
        if (!eligible()) {
            stop()
            return
        }
        // A repeated start while preparing or playing does nothing.
        if (current != null) return
        val audio =
            try {
                create()
            } catch (expected: Exception) {
                // Returns before current or reserved are touched, so no reserved(false) follows.
                return
            }
        // current is set before prepare, so a ready callback that fires synchronously still passes
        // the identity check.
        current = audio
        reserved(true)
        try {
            audio.prepare(
                {
                    if (current === audio) {
                        if (!eligible()) {
                            stop()
                        } else {
                            try {
                                audio.startLoop()
                            } catch (expected: Exception) {
                                stop()
                            }
                        }
                    }
                },
                {
                    if (current === audio) stop()
                },
            )
        } catch (expected: Exception) {
            if (current === audio) stop()
        }
    }

    @Suppress("TooGenericExceptionCaught")
    fun stop() {
        val audio = current
        // current is cleared before release, so any callbacks from the released Audio no longer
        // match.
        current = null
        reserved(false)
        if (audio != null) {
            try {
                audio.release()
            } catch (expected: Exception) {
                // Release failures are ignored.
            }
        }
    }
}

/**
 * All eight conditions must hold. For example, notificationVolume 0 with everything else allowed
 * gives false.
 */
internal fun mayPlayDemoOffer(
    hasOffers: Boolean,
    accepting: Boolean,
    activeTrip: Boolean,
    notificationsAllowed: Boolean,
    normalRinger: Boolean,
    notificationVolume: Int,
    interruptionsAllowed: Boolean,
    channelsAudible: Boolean,
): Boolean =
    hasOffers &&
        !accepting &&
        !activeTrip &&
        notificationsAllowed &&
        normalRinger &&
        notificationVolume > 0 &&
        interruptionsAllowed &&
        channelsAudible
