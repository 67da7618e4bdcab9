/*
 * States a driver's location check can report, ending with READY.
 */
package ir.pelnenex.taxi

enum class DriverLocationHealth { SERVICES_OFF, PERMISSION_MISSING, NO_FIX, OUTSIDE_SERVICE_AREA, READY }
