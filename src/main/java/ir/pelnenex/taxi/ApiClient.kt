package ir.pelnenex.taxi

import java.util.concurrent.TimeUnit
import okhttp3.ConnectionPool
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Low-level HTTP client for the backend.
 *
 * This object is the foundation of the networking layer; all API calls ultimately go through
 * these instances.  The [baseUrl] property holds the backend host.
 */
object ApiClient {

    /**
     * HTTP logging interceptor.  Configured to mask the Authorization header and disable all
     * logging.  Raising the level to BASIC or BODY would aid development but risks leaking
     * sensitive tokens.
     */
    private val loggingInterceptor = HttpLoggingInterceptor().apply {
        // Redaction stays configured even at level NONE, so raising the level later still never
        // prints bearer tokens.
        redactHeader("Authorization")
        setLevel(HttpLoggingInterceptor.Level.NONE)
    }

    /**
     * Interceptor that adds the multi-tenant header required by the backend.  Every request
     * includes the `X-Tenant` header (currently fixed to `pelnenex-demo` in the Android client).
     */
    private val tenantInterceptor = Interceptor { chain ->
        val request = chain.request()
            .newBuilder()
            .header("X-Tenant", "pelnenex-demo")
            .apply {
                // The capability header is added only when osrmCapabilityHeader() returns a value;
                // on null the request goes out without it rather than with an empty header.
                osrmCapabilityHeader()?.let { header("X-Pelnenex-Route-Capabilities", it) }
            }
            .build()
        chain.proceed(request)
    }

    /**
     * Turns backend 401 responses into one shared session-rejection event for the Authorization
     * header that was sent. Requests without an Authorization header raise no event.
     */
    private val sessionInterceptor = Interceptor { chain ->
        val request = chain.request()
        // The request is sent first because the 401 check needs the response. The response is
        // passed back unchanged, so callers still see the 401 and handle it themselves.
        val response = chain.proceed(request)
        if (response.code == 401) {
            // The header value is taken from the request this call sent, so a call made with an
            // older token reports that token, not a newer one.
            request.header("Authorization")?.let(SessionEvents::reject)
        }
        response
    }

    /** OkHttpClient that carries network timeouts and applies the header/logging interceptors. */
    private val okHttpClient = OkHttpClient.Builder()
        .addInterceptor(tenantInterceptor)
        .addInterceptor(sessionInterceptor)
        .addInterceptor(loggingInterceptor)
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .connectionPool(ConnectionPool(5, 5, TimeUnit.MINUTES))
        .build()

    /** [url], unless the JVM system property `pelnenex.baseUrl` points the app at this machine (on Robolectric). */
    fun onThisMachine(url: String): String = System.getProperty("pelnenex.baseUrl")?.takeIf { it.isNotBlank() } ?: url

    /**
     * Base URL of the backend.
     */
    val baseUrl: String = onThisMachine("https://api.example/")

    val wsBaseUrl: String
        get() = baseUrl.replace("https://", "wss://").replace("http://", "ws://")

    /**
     * Lazily constructed Retrofit instance that wires the API service to the OkHttp client and
     * the Gson converter.  Lazy initialization avoids instantiating network components until
     * the first API call is made.
     */
    val service: ApiService by lazy {
        Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }

    /**
     * Update checks use a view of the shared [okHttpClient] with a three-second call budget
     * that does not follow redirects.
     */
    internal val updateHttpClient: OkHttpClient by lazy {
        // newBuilder() keeps the tenant, session and logging interceptors and the connection pool.
        // The call timeout caps the whole call, connect and body read included. With redirects
        // off, a 3xx comes back as the response itself.
        okHttpClient.newBuilder()
            .callTimeout(3, TimeUnit.SECONDS)
            .followRedirects(false)
            .followSslRedirects(false)
            .build()
    }

    /**
     * Calls without an Authorization header, such as appVersion, raise no session event on a 401
     * through this service.
     */
    internal val updateService: ApiService by lazy {
        Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(updateHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }

    /**
     * Uploads are large and use a second OkHttp view of the shared connection pool with longer
     * read and write timeouts.
     */
    private val uploadHttpClient = okHttpClient.newBuilder()
        .writeTimeout(90, TimeUnit.SECONDS)
        .readTimeout(90, TimeUnit.SECONDS)
        .build()

    /** ApiService view for large document uploads. */
    val uploadService: ApiService by lazy {
        Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(uploadHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }
}
