// Stand-in for Google Play services' sign-in API (see Identity.kt).
package com.google.android.gms.auth.api.identity

import com.google.android.gms.common.api.Scope

class AuthorizationRequest private constructor(
    val scopes: List<Scope>,
    val serverClientId: String?,
) {
    class Builder internal constructor() {
        private var scopes: List<Scope> = emptyList()
        private var serverClientId: String? = null

        fun setRequestedScopes(scopes: List<Scope>) = apply { this.scopes = scopes }

        fun requestOfflineAccess(serverClientId: String, forceCodeForRefreshToken: Boolean) =
            apply { this.serverClientId = serverClientId }

        fun build() = AuthorizationRequest(scopes, serverClientId)
    }

    companion object {
        fun builder() = Builder()
    }
}
