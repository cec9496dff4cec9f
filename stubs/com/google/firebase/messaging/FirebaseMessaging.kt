// Stand-in for Firebase Cloud Messaging (Google's service and Play services can't run here): only the
// members the app calls. It issues this install one FCM token, kept for the life of the process.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {
    private val installToken = "fcm-" + UUID.randomUUID()

    /**
     * Already complete here, whereas Firebase's token task completes only after contacting FCM.
     */
    val token: Task<String>
        get() = Tasks.forResult(installToken)

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
