// Stand-in for Firebase's instance id (the real one registers with Google's servers through Play
// services): the token is made once on this device, and handed out through a real Task.
package com.google.firebase.iid

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

interface InstanceIdResult {
    val token: String
}

class FirebaseInstanceId private constructor() {

    private val result = object : InstanceIdResult {
        override val token = UUID.randomUUID().toString()
    }

    /**
     * Already complete here, unlike Firebase's asynchronous task.
     */
    val instanceId: Task<InstanceIdResult>
        get() = Tasks.forResult(result)

    companion object {
        private val shared by lazy { FirebaseInstanceId() }

        @JvmStatic
        fun getInstance() = shared
    }
}
