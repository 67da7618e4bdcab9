/*
 * Carries a city name and map centre, with defaults when absent.
 */
package ir.pelnenex.taxi

data class CityMapConfig(val city: String = "", val lat: Double = 29.4963, val lng: Double = 60.8629,
    val road_routing_disabled: Boolean? = null)
