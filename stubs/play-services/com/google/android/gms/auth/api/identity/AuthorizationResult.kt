// Stand-in for Google Play services' sign-in API (see Identity.kt).
package com.google.android.gms.auth.api.identity

import android.app.PendingIntent

/**
 * Carries no access token or granted scopes, unlike Play services.
 */
class AuthorizationResult(
    val pendingIntent: PendingIntent?,
    val serverAuthCode: String?,
) {
    fun hasResolution(): Boolean = pendingIntent != null
}
