package ir.pelnenex.taxi

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import java.util.UUID
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/** The signed-in session: the raw token (callers add "Token "), the server's role and the mobile. */
object SessionStore {
    private fun prefs(context: Context) = context.applicationContext.getSharedPreferences("session", Context.MODE_PRIVATE)

    fun save(context: Context, token: String, role: String, mobile: String) {
        prefs(context).edit().putString("token", token.removePrefix("Token ").trim()).putString("role", role)
            .putString("mobile", mobile).apply()
    }

    fun loadToken(context: Context): String? = prefs(context).getString("token", null)
    fun loadRole(context: Context): String? = prefs(context).getString("role", null)
    fun loadMobile(context: Context): String? = prefs(context).getString("mobile", null)
    fun clear(context: Context) = prefs(context).edit().clear().apply()
}

/** One sign-out event for each Authorization header the server refused, until the next sign-in. */
object SessionEvents {
    private val rejected = HashSet<String>()
    private val events = MutableSharedFlow<String>(extraBufferCapacity = 8)
    val invalidToken: SharedFlow<String> = events

    fun reject(header: String) {
        if (synchronized(rejected) { rejected.add(header) }) events.tryEmit(header)
    }

    fun reset() = synchronized(rejected) { rejected.clear() }
}

/** A random id made once per install, sent as the device id at sign-in. */
object InstallationIdentity {
    fun id(context: Context): String {
        val prefs = context.applicationContext.getSharedPreferences("installation", Context.MODE_PRIVATE)
        return prefs.getString("id", null) ?: UUID.randomUUID().toString().also { prefs.edit().putString("id", it).apply() }
    }
}

/**
 * Gives the screens of one signed-in session their own view models: a new token gets a new store,
 * and the previous token's view models are cleared with it.
 */
class SessionViewModels(application: Application) : AndroidViewModel(application) {
    private inner class SessionOwner : ViewModelStoreOwner, HasDefaultViewModelProviderFactory {
        override val viewModelStore = ViewModelStore()
        override val defaultViewModelProviderFactory: ViewModelProvider.Factory =
            ViewModelProvider.AndroidViewModelFactory.getInstance(getApplication())
    }

    private var token: String? = null
    private var owner = SessionOwner()

    fun forSession(token: String?): ViewModelStoreOwner {
        if (token != this.token) {
            owner.viewModelStore.clear()
            owner = SessionOwner()
            this.token = token
        }
        return owner
    }

    override fun onCleared() = owner.viewModelStore.clear()
}
