/*
 * Route legs a snap notice may cover; HIDDEN suppresses it.
 */
package ir.pelnenex.taxi

enum class RouteSnapStage { PREVIEW, PICKUP, DESTINATION, HIDDEN }
