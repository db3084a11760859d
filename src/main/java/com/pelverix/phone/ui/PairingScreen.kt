/*
 * Draws the pairing form from a PairingUiState and holds no state of its own. Every user action
 * goes out through the three callbacks: edits to onCodeChange, the button to onPair, and the error
 * row's OK to onClearError.
 */
package com.pelverix.phone.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp

import com.pelverix.phone.PairingUiState

@Composable
fun PairingScreen(
    state: PairingUiState,
    onCodeChange: (String) -> Unit,
    onPair: () -> Unit,
    onClearError: () -> Unit,
) {
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
    ) {
        Text("Handy koppeln", style = MaterialTheme.typography.headlineSmall)
        // KeyboardCapitalization.Characters only asks the soft keyboard for capitals. The field
        // does not change the text it passes to onCodeChange.
        OutlinedTextField(
            value = state.code,
            onValueChange = onCodeChange,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Pairing-Code") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters),
        )
        // The button is disabled while loading so that a second tap cannot start another pairing,
        // and it shows an ellipsis meanwhile.
        Button(
            onClick = onPair,
            enabled = !state.loading,
            modifier = Modifier.fillMaxWidth(),
        ) { Text(if (state.loading) "…" else "Koppeln") }

        // No row is drawn while error is null. The row goes away only when onClearError or a later
        // state clears the error.
        state.error?.let {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives a long message the remaining width so that it wraps and the OK
                // button stays visible.
                Text(
                    it,
                    modifier = Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
                TextButton(onClick = onClearError) { Text("OK") }
            }
        }
    }
}
