// Stand-in for Google Play services' sign-in API (see Identity.kt): the stand-in grants every
// request, so the builder only takes what the caller sets.
package com.google.android.gms.auth.api.identity

import com.google.android.gms.common.api.Scope

/**
 * Builder discards scopes and offline access, which Play services sends.
 */
class AuthorizationRequest private constructor() {
    class Builder internal constructor() {
        fun setRequestedScopes(scopes: List<Scope>) = this

        fun requestOfflineAccess(serverClientId: String, forceCodeForRefreshToken: Boolean) = this

        fun build() = AuthorizationRequest()
    }

    companion object {
        fun builder() = Builder()
    }
}
