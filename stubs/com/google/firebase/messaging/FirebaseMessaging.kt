// Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging), which no registry
// here serves: the device's push token. There is no messaging service, so no token is ever issued:
// the token task fails.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseMessaging private constructor() {

    val token: Task<String>
        get() = Tasks.forException(java.io.IOException("SERVICE_NOT_AVAILABLE"))

    fun deleteToken(): Task<Void> = Tasks.forException(java.io.IOException("SERVICE_NOT_AVAILABLE"))

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
