/*
 * Renders MainActivity's full-screen Compose content and chooses between the home and pairing
 * screens from the pairing view model's state. Invoking an instance inside a composition collects
 * pairingViewModel.ui. While that state reports paired, homeViewModel.ui is also collected, and
 * HomeScreen gets callbacks bound to homeViewModel, except unpair, which goes to pairingViewModel.
 * Otherwise PairingScreen is shown, wired to the pairing callbacks. Both view models are read from
 * the activity each time the content composes.
 */
package com.pelverix.phone

import android.os.Build
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import com.pelverix.phone.ui.HomeScreen
import com.pelverix.phone.ui.PairingScreen

internal class MainSurfaceContent(
    private val activity: MainActivity,
) {
    @Composable operator fun invoke() {
        Surface(modifier = Modifier.fillMaxSize()) {
            // Recomposes whenever the pairing state emits, so a change in paired swaps which
            // screen is shown.
            val pairing by activity.pairingViewModel.ui.collectAsState()
            if (pairing.paired) {
                // Collected only inside the paired branch, so the home state is observed only
                // while paired, and that collection stops when the branch leaves composition.
                val home by activity.homeViewModel.ui.collectAsState()
                HomeScreen(
                    state = home,
                    onInputChange = activity.homeViewModel::onInputChange,
                    onSubmit = activity.homeViewModel::submit,
                    onSearchChange = activity.homeViewModel::onSearchChange,
                    onCategoryFilter = activity.homeViewModel::setCategoryFilter,
                    onToggleShowDone = activity.homeViewModel::toggleShowDone,
                    onToggleDone = activity.homeViewModel::toggleDone,
                    onEdit = activity.homeViewModel::startEdit,
                    onDelete = activity.homeViewModel::requestDelete,
                    onRefresh = activity.homeViewModel::loadInbox,
                    onUndoDelete = activity.homeViewModel::undoDelete,
                    onUnpair = activity.pairingViewModel::unpair,
                    onSaveEdit = activity.homeViewModel::saveEdit,
                    onCancelEdit = activity.homeViewModel::cancelEdit,
                    onGenerateBriefing = activity.homeViewModel::generateBriefing,
                    onGoogleAuthCode = activity.homeViewModel::onGoogleAuthCode,
                )
            } else {
                // Pairing sends the device model as its name, or "Phone" when the model is null.
                PairingScreen(
                    state = pairing,
                    onCodeChange = activity.pairingViewModel::onCodeChange,
                    onPair = {
                        activity.pairingViewModel.pair(deviceName = Build.MODEL ?: "Phone")
                    },
                    onClearError = activity.pairingViewModel::clearError,
                )
            }
        }
    }
}
