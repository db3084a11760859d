/*
 * Requests a newly generated briefing from the view model's client using the given token.
 */
package com.pelverix.phone

import com.pelverix.shared.network.Briefing

internal class GenerateBriefingCall(private val viewModel: HomeViewModel) {
    suspend operator fun invoke(token: String): Briefing {
        return viewModel.client.generateBriefing(token)
    }
}
