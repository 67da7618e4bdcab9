/*
 * Keeps the app's view of an available update as a StateFlow snapshot. The snapshot starts from
 * the store's cache and is refreshed by network checks. check fetches under a non-blocking mutex,
 * verifies the response against the installed identity and caches it; on failure it sets an
 * exponential backoff window. remindLater, display and requiresBeforeNewTrip read the current
 * snapshot together with trip safety. download re-validates the snapshot around a link check
 * before opening the browser. The failure counter and next-attempt time are plain fields, changed
 * only inside check and its failure handler.
 */
package ir.pelnenex.taxi

import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withTimeout

class AppUpdateCoordinator(val identity: UpdateIdentity, private val store: UpdateStore, private val fetch: suspend () -> AppVersionResponse, private val now: () -> Long = { System.currentTimeMillis() }) {
    private val mutex = Mutex(); private val mutableState = MutableStateFlow(loadInitialState()); val state: StateFlow<UpdateSnapshot> = mutableState.asStateFlow()
    // Backoff state; a successful check resets both to zero, so the next failure starts the delay
    // again at 60,000 ms.
    private var consecutiveFailures = 0; private var nextEligibleAttempt = 0L
    // A cached response is always marked not fresh, so the first check still fetches. Any
    // exception while reading or verifying the cache yields an empty snapshot.
    private fun loadInitialState(): UpdateSnapshot = try { val (response, cachedAt) = store.cached() ?: return UpdateSnapshot(); val verified = verifyUpdate(response, identity); UpdateSnapshot(update = verified, checkedAt = cachedAt, fresh = false, noRelease = response.configured == false, reminderUntil = verified?.let { store.remindUntil(it.code) } ?: 0L) } catch (_: Throwable) { UpdateSnapshot() }
    // Stale if fresh is unset, if checkedAt lies in the future (for example, the clock was set
    // back), or once CHECK_INTERVAL has passed.
    fun isFresh(snapshot: UpdateSnapshot = state.value): Boolean = snapshot.fresh && now() >= snapshot.checkedAt && now() - snapshot.checkedAt < CHECK_INTERVAL
    // tryLock makes an overlapping call return at once instead of waiting. force skips both the
    // freshness and backoff gates. A timeout counts as a failure, while any other cancellation
    // propagates. finally clears checking and releases the lock on every path.
    suspend fun check(force: Boolean = false) { if (!mutex.tryLock()) return; try { val snapshot = state.value; if (!force && (isFresh(snapshot) || now() < nextEligibleAttempt)) return; mutableState.value = snapshot.copy(checking = true, error = null); try { val response = withTimeout(3_000) { fetch() }; val verified = verifyUpdate(response, identity); val checkedAt = now(); store.cache(response, checkedAt); consecutiveFailures = 0; nextEligibleAttempt = 0L; mutableState.value = UpdateSnapshot(update = verified, checkedAt = checkedAt, fresh = true, noRelease = response.configured == false, reminderUntil = verified?.let { store.remindUntil(it.code) } ?: 0L) } catch (e: CancellationException) { if (e !is TimeoutCancellationException) throw e; failed() } catch (_: Exception) { failed() } } finally { mutableState.value = state.value.copy(checking = false); mutex.unlock() } }
    // Failures are capped at 6, so the wait doubles from 60,000 ms after the first to 1,920,000 ms
    // at the sixth and later. fresh is cleared so display and download treat the kept update as
    // stale.
    private fun failed() { consecutiveFailures = minOf(consecutiveFailures + 1, 6); val backoff = minOf(60L * 60L * 1_000L, 30_000L shl consecutiveFailures); nextEligibleAttempt = now() + backoff; mutableState.value = state.value.copy(fresh = false, checking = false, error = "\u0628\u0631\u0631\u0633\u06cc \u0646\u0633\u062e\u0647 \u06a9\u0627\u0645\u0644 \u0646\u0634\u062f\u061b \u0627\u0631\u062a\u0628\u0627\u0637 \u0631\u0627 \u0628\u0631\u0631\u0633\u06cc \u06a9\u0646\u06cc\u062f \u0648 \u062f\u0648\u0628\u0627\u0631\u0647 \u062a\u0644\u0627\u0634 \u06a9\u0646\u06cc\u062f.") }
    // Postponing is refused when the installed code is below the verified minimum, so that update
    // cannot be deferred.
    fun remindLater() { val verified = state.value.update ?: return; if (identity.installedCode < verified.minimum) return; val until = now() + REMINDER; store.remind(verified.code, until); mutableState.value = state.value.copy(reminderUntil = until) }
    fun display(safety: UpdateTripSafety): UpdateDisplay = updateDisplay(state.value.update, identity.installedCode, isFresh(), safety, state.value.reminderUntil, now())
    // True only while idle with a fresh snapshot whose minimum exceeds the installed code.
    fun requiresBeforeNewTrip(safety: UpdateTripSafety): Boolean = safety == UpdateTripSafety.IDLE && isFresh() && state.value.update?.takeIf { identity.installedCode < it.minimum } != null
    suspend fun download(safetyNow: () -> UpdateTripSafety, checkLink: suspend (String) -> Boolean, openBrowser: (String) -> Unit): Boolean {
        val observedState = state.value; val verified = observedState.update ?: return false
        // openingDownload blocks a second concurrent call. A stale snapshot, a non-newer code or a
        // non-idle trip is rejected before any network work.
        if (observedState.openingDownload || verified.code <= identity.installedCode || !isFresh(observedState) || safetyNow() != UpdateTripSafety.IDLE) return false
        mutableState.value = observedState.copy(error = null, openingDownload = true)
        return try {
            // After the suspending link check, safety, freshness and the update itself are checked
            // again, since the snapshot may have changed meanwhile. true means only that
            // openBrowser was called.
            if (!withTimeout(3_000) { checkLink(verified.url) }) { mutableState.value = state.value.copy(error = "\u0644\u06cc\u0646\u06a9 \u062f\u0631\u06cc\u0627\u0641\u062a \u0646\u0633\u062e\u0647 \u062f\u0631 \u062f\u0633\u062a\u0631\u0633 \u0646\u06cc\u0633\u062a\u061b \u062f\u0648\u0628\u0627\u0631\u0647 \u062a\u0644\u0627\u0634 \u06a9\u0646\u06cc\u062f."); false }
            else if (safetyNow() != UpdateTripSafety.IDLE || !isFresh() || state.value.update != verified) false else { openBrowser(verified.url); true }
        } catch (e: CancellationException) { if (e !is TimeoutCancellationException) throw e; mutableState.value = state.value.copy(error = "\u062f\u0631\u06cc\u0627\u0641\u062a \u0646\u0633\u062e\u0647 \u0645\u0645\u06a9\u0646 \u0646\u0634\u062f\u061b \u062f\u0648\u0628\u0627\u0631\u0647 \u062a\u0644\u0627\u0634 \u06a9\u0646\u06cc\u062f."); false } catch (_: Exception) { mutableState.value = state.value.copy(error = "\u062f\u0631\u06cc\u0627\u0641\u062a \u0646\u0633\u062e\u0647 \u0645\u0645\u06a9\u0646 \u0646\u0634\u062f\u061b \u062f\u0648\u0628\u0627\u0631\u0647 \u062a\u0644\u0627\u0634 \u06a9\u0646\u06cc\u062f."); false } finally { mutableState.value = state.value.copy(openingDownload = false) }
    }
    // Both values are in milliseconds: six hours of check validity and a 24-hour reminder window.
    companion object { const val CHECK_INTERVAL = 6L * 60L * 60L * 1_000L; const val REMINDER = 24L * 60L * 60L * 1_000L }
}
