/*
 * Persists update metadata, the time of the last successful check and per-version reminder
 * deadlines in one preferences file, prefixing every key with scope so stores of different scopes
 * don't collide.
 */
package ir.pelnenex.taxi

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson

class PreferenceUpdateStore(context: Context, private val scope: String) : UpdateStore {
    private val prefs: SharedPreferences = context.applicationContext.getSharedPreferences("app_updates_v1", Context.MODE_PRIVATE)
    private val gson = Gson()

    /**
     * Yields null when nothing is stored or the JSON fails to parse; a missing timestamp reads as
     * 0.
     */
    override fun cached(): Pair<AppVersionResponse, Long>? = runCatching {
        val json = prefs.getString("$scope|metadata", null) ?: return null
        gson.fromJson(json, AppVersionResponse::class.java) to prefs.getLong("$scope|last_success", 0L)
    }.getOrNull()

    override fun cache(body: AppVersionResponse, at: Long) {
        prefs.edit()
            .putString("$scope|metadata", gson.toJson(body))
            .putLong("$scope|last_success", at)
            .apply()
    }

    override fun remindUntil(code: Long): Long = prefs.getLong("$scope|remind|$code", 0L)
    override fun remind(code: Long, until: Long) {
        prefs.edit().putLong("$scope|remind|$code", until).apply()
    }
}
