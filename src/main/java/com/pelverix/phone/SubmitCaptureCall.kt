/*
 * Submits content as a capture with source "Phone" and returns the item the client gives back.
 */
package com.pelverix.phone

import com.pelverix.shared.network.CaptureRequest
import com.pelverix.shared.network.InboxItem

internal class SubmitCaptureCall(private val viewModel: HomeViewModel, private val content: String) {
    suspend operator fun invoke(token: String): InboxItem {
        return viewModel.client.capture(token, CaptureRequest(content, source = "Phone"))
    }
}
