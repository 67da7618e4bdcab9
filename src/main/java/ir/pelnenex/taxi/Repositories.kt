/*
 * Holds one lazily built remote repository per area, all sharing ApiClient.service, with drivers
 * also given ApiClient.uploadService. Each is created on first access under lazy's default
 * synchronized mode.
 */
package ir.pelnenex.taxi

internal object Repositories {
    /**
     * Relies on the default demoMode, so the city config check runs before every road route
     * request.
     */
    val geo: GeoRepository by lazy { RemoteGeoRepository(ApiClient.service) }
    val session: SessionRepository by lazy { RemoteSessionRepository(ApiClient.service) }
    val passengerHistory: PassengerHistoryRepository by lazy { RemotePassengerHistoryRepository(ApiClient.service) }
    val trips: TripRepository by lazy { RemoteTripRepository(ApiClient.service) }
    val drivers: DriverRepository by lazy { RemoteDriverRepository(ApiClient.service, ApiClient.uploadService) }
    val wallets: WalletRepository by lazy { RemoteWalletRepository(ApiClient.service) }
    val profiles: ProfileRepository by lazy { RemoteProfileRepository(ApiClient.service) }
}
