/*
 * Hosts the phone app's screen. One OrchestratorClient, one TokenStore and one InboxSocket are
 * each built lazily on first use and shared by the pairing and home view models. onCreate puts
 * MainSurfaceContent inside MaterialTheme.
 */
package com.pelverix.phone

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.lifecycle.ViewModelLazy
import com.pelverix.shared.auth.TokenStore
import com.pelverix.shared.network.InboxSocket
import com.pelverix.shared.network.OrchestratorClient

class MainActivity : ComponentActivity() {
    private val client by lazy { OrchestratorClient(BuildConfig.orchestratorUrl()) }
    private val store by lazy { TokenStore(applicationContext) }
    private val socket by lazy { InboxSocket(BuildConfig.orchestratorUrl()) }

    /**
     * ViewModelLazy keeps each view model in the activity's ViewModelStore, so it outlives
     * configuration changes. The factory lambda runs only when the store holds no instance yet.
     */
    val pairingViewModel: PairingViewModel by ViewModelLazy(
        PairingViewModel::class,
        ActivityStoreProducer(this),
        { PairingViewModel.Factory(client, store) },
        ActivityExtrasProducer(null, this),
    )

    val homeViewModel: HomeViewModel by ViewModelLazy(
        HomeViewModel::class,
        ActivityStoreProducer(this),
        { HomeViewModel.Factory(client, store, socket) },
        ActivityExtrasProducer(null, this),
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { MaterialTheme { MainSurfaceContent(this)() } }
    }
}
