/*
 * Shows a button that requests read-only Google Calendar access with offline access and passes the
 * server auth code to onAuthCode. A click calls authorize. If consent is still needed, the grant's
 * pending intent runs through the activity-result launcher, and its callback reads the code from
 * the returned intent. Otherwise the code is taken from the grant directly.
 */
package com.pelverix.phone.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import com.google.android.gms.auth.api.identity.AuthorizationRequest
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.common.api.Scope

// Lesender Kalenderzugriff.
private const val CALENDAR_SCOPE = "https://www.googleapis.com/auth/calendar.readonly"

// Web-OAuth-Client, für den der Offline-Auth-Code angefordert wird.
private const val WEB_CLIENT_ID = "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com"

@Composable
fun GoogleConnectButton(
    connected: Boolean,
    busy: Boolean,
    onAuthCode: (String) -> Unit,
) {
    val context = LocalContext.current
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult()
    ) { result ->
        val code = runCatching {
            Identity.getAuthorizationClient(context).getAuthorizationResultFromIntent(result.data).serverAuthCode
        }.getOrNull()
        if (code != null) onAuthCode(code)
    }

    // The button is disabled while busy or once connected, so a second request cannot start while
    // one is still running.
    TextButton(
        enabled = !busy && !connected,
        onClick = {
            val request = AuthorizationRequest.builder()
                .setRequestedScopes(listOf(Scope(CALENDAR_SCOPE)))
                .requestOfflineAccess(WEB_CLIENT_ID, true) // forceCodeForRefreshToken → server-lesbarer Auth-Code
                .build()
            Identity.getAuthorizationClient(context).authorize(request)
                .addOnSuccessListener { grant ->
                    val pending = grant.pendingIntent
                    if (grant.hasResolution() && pending != null) {
                        launcher.launch(IntentSenderRequest.Builder(pending.intentSender).build())
                    } else {
                        // No resolution means access was granted without any UI; if the grant
                        // carries no code, nothing happens.
                        grant.serverAuthCode?.let { onAuthCode(it) }
                    }
                }
        },
    ) {
        // connected is checked first, so it wins over busy.
        val label = when {
            connected -> "Google ✓"
            busy -> "…"
            else -> "Google verbinden"
        }
        Text(label)
    }
}
