// Stand-in for Google Play services' sign-in (Identity) API, a host program these machines lack:
// every authorization is granted at once with a fresh server auth code.
package com.google.android.gms.auth.api.identity

import android.content.Context

/**
 * The context is ignored here; Play services binds the client to it.
 */
object Identity {
    fun getAuthorizationClient(context: Context): AuthorizationClient = AuthorizationClient()
}
