/*
 * Fetches the latest briefing through the client, passing on its nullable result unchanged.
 */
package com.pelverix.phone

import com.pelverix.shared.network.Briefing

internal class LatestBriefingCall(private val viewModel: HomeViewModel) {
    suspend operator fun invoke(token: String): Briefing? {
        return viewModel.client.latestBriefing(token)
    }
}
