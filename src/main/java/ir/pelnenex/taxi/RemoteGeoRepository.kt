/*
 * Adapts ApiService to GeoRepository by passing each token through authorization() and wrapping
 * each reply with asOutcome(). In demo mode, road routing first fetches the city map config and
 * returns an empty route with source "demo_road_disabled" when routing is disabled there;
 * otherwise it calls the route endpoint.
 */
package ir.pelnenex.taxi

internal class RemoteGeoRepository(
    private val api: ApiService,
    private val demoMode: Boolean = true,
) : GeoRepository {
    override suspend fun searchPlaces(
        token: String,
        query: String,
        lat: Double,
        lng: Double,
    ): ApiOutcome<GeoSearchResponse> = api.searchPlaces(token.authorization(), query, lat, lng).asOutcome()

    override suspend fun roadRoute(
        token: String,
        originLat: Double,
        originLng: Double,
        destLat: Double,
        destLng: Double,
    ): ApiOutcome<RoadRouteResponse> {
        if (demoMode) {
            val cityCfg = api.cityMapConfig(token.authorization()).asOutcome()
            // A failed config fetch stops routing and passes its status code and error text on
            // with a null body.
            if (!cityCfg.isSuccessful()) {
                return ApiOutcome(cityCfg.code(), null, cityCfg.errorText)
            }
            val cityBody = cityCfg.body()
            // A missing body or a null flag counts as enabled, so control falls through to the
            // route call.
            if (cityBody != null && cityBody.road_routing_disabled == true) {
                return ApiOutcome(
                    code = 200,
                    body =
                        RoadRouteResponse(
                            source = "demo_road_disabled",
                        ),
                )
            }
        }
        return api.roadRoute(
            token.authorization(),
            originLat,
            originLng,
            destLat,
            destLng,
        ).asOutcome()
    }

    override suspend fun cityMapConfig(token: String): ApiOutcome<CityMapConfig> =
        api.cityMapConfig(token.authorization()).asOutcome()
}
