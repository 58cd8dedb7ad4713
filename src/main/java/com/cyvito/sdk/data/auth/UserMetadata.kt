package com.cyvito.sdk.data.auth

/**
 * User information sent to the widget API on initialization
 */
data class UserMetadata(
    val name: String,
    val email: String
)
