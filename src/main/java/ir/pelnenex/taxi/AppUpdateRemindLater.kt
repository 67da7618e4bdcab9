/*
 * Exposes the coordinator's remindLater as a callback bound to that instance.
 */
package ir.pelnenex.taxi

fun remindLaterAction(manager: AppUpdateCoordinator): () -> Unit = manager::remindLater
