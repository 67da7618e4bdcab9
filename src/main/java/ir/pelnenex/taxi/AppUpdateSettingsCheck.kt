/*
 * Runs the coordinator's check with true, unlike the lifecycle check.
 */
package ir.pelnenex.taxi

suspend fun forceAppUpdateCheck(manager: AppUpdateCoordinator) = manager.check(true)
