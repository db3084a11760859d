package com.pelverix.shared.network

/**
 * An error answer of the orchestrator; message is the server's message.
 */
class ApiException(val code: String, override val message: String) : Exception(message)
