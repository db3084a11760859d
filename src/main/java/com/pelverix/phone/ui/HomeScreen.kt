/*
 * Draws the inbox screen from one HomeUiState snapshot and forwards every user action to the
 * caller through its callbacks, so it changes no inbox data itself. HomeScreen stacks a header,
 * the briefing card, the capture field, the search field, the filter chips, an optional error line
 * and a pull-to-refresh list of InboxRow cards. Deleting is undone through a snackbar that watches
 * state.pendingDelete. Editing works through EditDialog, which is shown while state.editing is set
 * and keeps its own draft until Save or Cancel. CATEGORIES supplies the category keys and labels
 * for the filter row, the dialog and each row's metadata line.
 */
package com.pelverix.phone.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp

import com.pelverix.phone.HomeUiState
import com.pelverix.shared.network.InboxItem

/**
 * Each pair maps a stored category key to its shown label. The list order sets the chip order in
 * both the filter row and the edit dialog.
 */
private val CATEGORIES = listOf("task" to "Aufgabe", "note" to "Notiz", "event" to "Termin", "idea" to "Idee")

/**
 * Searches CATEGORIES in order, so "task" gives "Aufgabe". Both null and an unknown key such as
 * "reminder" fall back to "Notiz", the same label as "note".
 */
private fun categoryLabel(c: String?): String =
    CATEGORIES.firstOrNull { it.first == c }?.second ?: "Notiz"

/**
 * Does no parsing. It keeps the first 16 characters and swaps the T for a space, so
 * "YYYY-MM-DDTHH:MM:SS.fffZ" becomes "YYYY-MM-DD HH:MM". Seconds and the zone are dropped, with no
 * time zone conversion, and a shorter string passes through unchanged apart from the T.
 */
private fun prettyTime(iso: String): String =
    iso.take(16).replace('T', ' ')

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(
    state: HomeUiState,
    onInputChange: (String) -> Unit,
    onSubmit: () -> Unit,
    onSearchChange: (String) -> Unit,
    onCategoryFilter: (String?) -> Unit,
    onToggleShowDone: () -> Unit,
    onToggleDone: (InboxItem) -> Unit,
    onEdit: (InboxItem) -> Unit,
    onDelete: (InboxItem) -> Unit,
    onRefresh: () -> Unit,
    onUndoDelete: () -> Unit,
    onUnpair: () -> Unit,
    onSaveEdit: (String, String) -> Unit,
    onCancelEdit: () -> Unit,
    onGenerateBriefing: () -> Unit,
    onGoogleAuthCode: (String) -> Unit,
) {
    // The remembered snackbar state lives across recompositions. It is the only state HomeScreen
    // holds itself.
    val snackbar = remember { SnackbarHostState() }

    // Offers an undo snackbar while a delete is pending.
    LaunchedEffect(state.pendingDelete?.id) {
        // The effect is keyed on the pending item's id. A second delete restarts it, which cancels
        // the suspended showSnackbar for the first item. When pendingDelete goes back to null, the
        // restarted effect does nothing.
        if (state.pendingDelete != null) {
            val res = snackbar.showSnackbar(
                message = "Gelöscht",
                actionLabel = "Rückgängig",
                withDismissAction = true,
            )
            // Only the Rückgängig action leads to onUndoDelete. A dismissal or a timeout returns
            // Dismissed, and then nothing is called here.
            if (res == SnackbarResult.ActionPerformed) onUndoDelete()
        }
    }

    // The dialog stays on screen as long as state.editing is non-null. Its buttons only call the
    // callbacks, so closing it depends on that state being changed.
    state.editing?.let { item ->
        EditDialog(item = item, onSave = onSaveEdit, onCancel = onCancelEdit)
    }

    Scaffold(snackbarHost = { SnackbarHost(snackbar) }) { pad ->
        Column(Modifier.fillMaxSize().padding(pad).padding(horizontal = 16.dp)) {
            Row(
                Modifier.fillMaxWidth().padding(top = 8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Inbox", style = MaterialTheme.typography.headlineSmall)
                // Calls onUnpair directly, with no confirmation step.
                TextButton(onClick = onUnpair) { Text("Entkoppeln") }
            }

            // A null briefing passes null content, which switches the card to its placeholder text
            // and the "Erzeugen" label.
            BriefingCard(
                content = state.briefing?.content,
                busy = state.briefingBusy,
                onGenerate = onGenerateBriefing,
                googleConnected = state.googleConnected,
                googleBusy = state.googleBusy,
                onGoogleAuthCode = onGoogleAuthCode,
            )

            Row(
                Modifier.fillMaxWidth().padding(vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                OutlinedTextField(
                    value = state.input,
                    onValueChange = onInputChange,
                    modifier = Modifier.weight(1f),
                    label = { Text("Gedanke…") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                )
                // The button is disabled while a submission runs or while the input is blank, and
                // whitespace-only counts as blank. This blocks double submits, and the label shows
                // "…" meanwhile.
                Button(
                    onClick = onSubmit,
                    enabled = !state.submitting && state.input.isNotBlank(),
                    modifier = Modifier.padding(start = 8.dp),
                ) { Text(if (state.submitting) "…" else "Erfassen") }
            }

            // The typed query is only forwarded. This screen filters nothing, and state.items is
            // drawn exactly as given.
            OutlinedTextField(
                value = state.search,
                onValueChange = onSearchChange,
                modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
                label = { Text("Suchen…") },
                singleLine = true,
            )

            // horizontalScroll lets the six chips run past the screen width instead of wrapping.
            Row(
                Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(bottom = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                FilterChip(
                    selected = state.categoryFilter == null,
                    onClick = { onCategoryFilter(null) },
                    label = { Text("Alle") },
                )
                // Tapping the chip that is already selected clears the filter. With the filter on
                // "task", tapping Aufgabe sends null and tapping Notiz sends "note".
                CATEGORIES.forEach { (key, label) ->
                    FilterChip(
                        selected = state.categoryFilter == key,
                        onClick = { onCategoryFilter(if (state.categoryFilter == key) null else key) },
                        label = { Text(label) },
                    )
                }
                // Show-done is a separate toggle and does not change the category selection.
                FilterChip(
                    selected = state.showDone,
                    onClick = onToggleShowDone,
                    label = { Text("Erledigte anzeigen") },
                )
            }

            state.error?.let {
                Text(
                    it,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            // The refresh indicator follows state.loading, so it stays visible until the caller
            // clears loading.
            PullToRefreshBox(
                isRefreshing = state.loading,
                onRefresh = onRefresh,
                modifier = Modifier.fillMaxSize(),
            ) {
                LazyColumn {
                    // Keying rows by id keeps each row's identity across removals and reorders.
                    // Ids must be unique within state.items, because duplicate keys make
                    // LazyColumn fail.
                    items(state.items, key = { it.id }) { item ->
                        InboxRow(
                            item = item,
                            onToggleDone = { onToggleDone(item) },
                            onEdit = { onEdit(item) },
                            onDelete = { onDelete(item) },
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun InboxRow(item: InboxItem, onToggleDone: () -> Unit, onEdit: () -> Unit, onDelete: () -> Unit) {
    // Only the exact status "done" counts as done. Any other value is shown unchecked and without
    // strikethrough.
    val done = item.status == "done"
    Card(Modifier.fillMaxWidth()) {
        Row(
            Modifier.fillMaxWidth().padding(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The new checked value is ignored. The caller decides the toggle from the item it
            // receives.
            Checkbox(checked = done, onCheckedChange = { onToggleDone() })
            Column(Modifier.weight(1f).padding(start = 4.dp)) {
                Text(
                    item.content,
                    style = MaterialTheme.typography.bodyLarge,
                    textDecoration = if (done) TextDecoration.LineThrough else null,
                )
                // Builds the metadata line as category label, source and trimmed time, for example
                // "Aufgabe · <source> · YYYY-MM-DD HH:MM".
                Text(
                    "${categoryLabel(item.category)} · ${item.source} · ${prettyTime(item.createdAt)}",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.primary,
                )
            }
            TextButton(onClick = onEdit) { Text("Bearbeiten") }
            IconButton(onClick = onDelete) {
                Icon(Icons.Default.Delete, contentDescription = "Löschen")
            }
        }
    }
}

/**
 * Shows the briefing text with a generate or refresh button, next to GoogleConnectButton, which
 * receives the connection flags and the auth-code callback.
 */
@Composable
private fun BriefingCard(
    content: String?,
    busy: Boolean,
    onGenerate: () -> Unit,
    googleConnected: Boolean,
    googleBusy: Boolean,
    onGoogleAuthCode: (String) -> Unit,
) {
    Card(Modifier.fillMaxWidth().padding(top = 8.dp)) {
        Column(Modifier.padding(12.dp)) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Heute", style = MaterialTheme.typography.titleSmall)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    GoogleConnectButton(googleConnected, googleBusy, onGoogleAuthCode)
                    TextButton(onClick = onGenerate, enabled = !busy) {
                        // The label is "…" while busy, "Erzeugen" when there is no content yet and
                        // "Aktualisieren" once content exists.
                        Text(if (busy) "…" else if (content == null) "Erzeugen" else "Aktualisieren")
                    }
                }
            }
            // Without content, the placeholder is drawn in the muted onSurfaceVariant color so it
            // reads differently from a real briefing.
            Text(
                content ?: "Noch kein Briefing. Tippe auf Erzeugen.",
                style = MaterialTheme.typography.bodyMedium,
                color = if (content == null) MaterialTheme.colorScheme.onSurfaceVariant
                else MaterialTheme.colorScheme.onSurface,
            )
        }
    }
}

@Composable
private fun EditDialog(item: InboxItem, onSave: (String, String) -> Unit, onCancel: () -> Unit) {
    // The draft is keyed on item.id. Opening a different item resets it, but upstream changes to
    // the same item while the dialog is open do not reach the draft.
    var content by remember(item.id) { mutableStateOf(item.content) }
    // If the stored category matches no key, no chip is selected and the value is saved unchanged
    // unless a chip is tapped.
    var category by remember(item.id) { mutableStateOf(item.category) }
    // Save is disabled when the draft text is blank, and the text is passed on untrimmed. Tapping
    // outside the dialog or pressing back calls onCancel, just like Abbrechen.
    AlertDialog(
        onDismissRequest = onCancel,
        confirmButton = {
            TextButton(onClick = { onSave(content, category) }, enabled = content.isNotBlank()) { Text("Speichern") }
        },
        dismissButton = { TextButton(onClick = onCancel) { Text("Abbrechen") } },
        title = { Text("Eintrag bearbeiten") },
        text = {
            Column {
                // Typing changes only the local draft. Nothing reaches the caller before Save.
                OutlinedTextField(
                    value = content,
                    onValueChange = { content = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Text") },
                )
                Row(
                    Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(top = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Exactly one chip is selected at a time. Unlike the filter row, tapping the
                    // selected chip keeps it selected, because a category cannot be cleared here.
                    CATEGORIES.forEach { (key, label) ->
                        FilterChip(
                            selected = category == key,
                            onClick = { category = key },
                            label = { Text(label) },
                        )
                    }
                }
            }
        },
    )
}
