/*
 * Runs the coordinator's update check with its default argument.
 */
package ir.pelnenex.taxi

suspend fun checkAppUpdate(manager: AppUpdateCoordinator) = manager.check()
