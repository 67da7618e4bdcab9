// STAND-IN for Firebase Cloud Messaging's client, whose push service can't be had here: only the
// members that FcmTokenSync calls. It hands out one registration token for the app's install (the
// process here) and delivers no messages.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {
    private val installToken = "install-" + UUID.randomUUID()

    val token: Task<String> get() = Tasks.forResult(installToken)

    companion object {
        private val shared by lazy { FirebaseMessaging() }
        fun getInstance(): FirebaseMessaging = shared
    }
}
