// Stand-in for the Firebase Cloud Messaging client, which can't be had here: it issues a random
// token on this device and keeps it until it is deleted. Replies are Bundles, as the real
// service's are.
package com.google.firebase.messaging

import android.os.Bundle
import tasks.PendingTask
import java.util.UUID

class FirebaseMessaging private constructor() {
    private var autoInit = false
    private var token: String? = null

    fun isAutoInitEnabled() = autoInit

    fun setAutoInitEnabled(enabled: Boolean) {
        autoInit = enabled
    }

    // Issues a token unless one is kept; the task's result carries it as "registration_id".
    fun token() = synchronized(this) {
        val current = token ?: UUID.randomUUID().toString().also { token = it }
        reply("registration_id", current)
    }

    // Deletes the current token.
    fun deleteToken() = synchronized(this) {
        val deleted = token
        token = null
        reply("unregistered", deleted ?: "")
    }

    private fun reply(key: String, value: String) = PendingTask().apply { complete(Bundle().apply { putString(key, value) }) }

    companion object {
        private val instance = FirebaseMessaging()

        fun getInstance() = instance
    }
}
