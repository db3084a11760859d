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
            // The pairing flag picks the whole screen, so a change in pairing state swaps home and
            // pairing content on the next recomposition.
            val pairing by activity.pairingViewModel.ui.collectAsState()
            if (pairing.paired) {
                // Home state is collected only while paired, so it is not observed on the pairing
                // screen.
                val home by activity.homeViewModel.ui.collectAsState()
                HomeScreen(
                    state = home,
                    onThemeModeChange = activity.homeViewModel::setThemeMode,
                    onVpnToggle = activity.homeViewModel::onVpnToggle,
                    onDnsChange = activity.homeViewModel::setDnsEnabled,
                    onAntiTrackingChange = activity.homeViewModel::setAntiTrackingEnabled,
                    onRequestPermissions = activity.homeViewModel::requestRuntimePermissions,
                    onPlayIntegrityModeChange = activity.homeViewModel::setPlayIntegrityMode,
                    onPlayIntegrityNotesChange = activity.homeViewModel::setPlayIntegrityNotes,
                    onAlwaysOnChange = activity.homeViewModel::setAlwaysOnEnabled,
                    onDismissReadiness = activity.homeViewModel::dismissReadiness,
                    onRefreshApps = activity.homeViewModel::refreshInstalledApps,
                    onUnpair = activity.pairingViewModel::unpair,
                    onSetAppEnabled = activity.homeViewModel::setAppEnabled,
                    onExportVpnConfig = activity.homeViewModel::exportVpnConfig,
                    onImportVpnConfig = activity.homeViewModel::importVpnConfig,
                    onUninstallApp = activity.homeViewModel::uninstallApp,
                )
            } else {
                // Pairing sends the device model as its id, or "Phone" when the model is null.
                PairingScreen(
                    state = pairing,
                    onCodeChange = activity.pairingViewModel::onCodeChange,
                    onPairDebug = {
                        activity.pairingViewModel.pair(deviceId = Build.MODEL ?: "Phone")
                    },
                    onClearError = activity.pairingViewModel::clearError,
                )
            }
        }
    }
}
