/*
 * Keeps an access token, refresh token and user id in a Preferences DataStore and exposes them as
 * a Flow of AuthTokens. save writes all three together, updateAccessToken replaces only the access
 * token, and clear removes every stored key.
 */
package com.pelverix.shared.auth

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Top-level delegate, so every TokenStore shares this one DataStore file.
 */
private val Context.authDataStore by preferencesDataStore(name = "pelverix_auth")

/** Persists auth tokens in a Preferences DataStore. */
class TokenStore(private val context: Context) {
    private val accessKey = stringPreferencesKey("access_token")
    private val refreshKey = stringPreferencesKey("refresh_token")
    private val userKey = stringPreferencesKey("user_id")

    // Emits null unless all three values are stored.
    val tokens: Flow<AuthTokens?> = context.authDataStore.data.map { prefs ->
        val access = prefs[accessKey]
        val refresh = prefs[refreshKey]
        val user = prefs[userKey]
        if (access != null && refresh != null && user != null) AuthTokens(access, refresh, user) else null
    }

    suspend fun save(tokens: AuthTokens) {
        // One edit applies all three writes together, so tokens sees no partial set from this
        // call.
        context.authDataStore.edit {
            it[accessKey] = tokens.accessToken
            it[refreshKey] = tokens.refreshToken
            it[userKey] = tokens.userId
        }
    }

    suspend fun updateAccessToken(accessToken: String) {
        // The other keys are left as they are; with no refresh token or user id stored, tokens
        // still emits null.
        context.authDataStore.edit { it[accessKey] = accessToken }
    }

    suspend fun clear() {
        // Removes all keys, so tokens then emits null.
        context.authDataStore.edit { it.clear() }
    }
}
