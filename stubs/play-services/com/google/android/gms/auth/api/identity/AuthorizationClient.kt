// Stand-in for Google Play services' sign-in API (see Identity.kt).
package com.google.android.gms.auth.api.identity

import android.content.Intent
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

/**
 * Always grants at once with no pendingIntent, unlike Play services, which may need user consent.
 */
class AuthorizationClient internal constructor() {
    fun authorize(request: AuthorizationRequest): Task<AuthorizationResult> = Tasks.forResult(granted())

    fun getAuthorizationResultFromIntent(intent: Intent?): AuthorizationResult {
        requireNotNull(intent) { "No authorization result" }
        return granted()
    }

    private fun granted() = AuthorizationResult(null, "auth-" + UUID.randomUUID())
}
