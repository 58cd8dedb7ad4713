package com.cyvito.sdk.widget

import com.cyvito.sdk.data.auth.UserMetadata

/**
 * Basic widget config returned by initialization
 */
data class WidgetConfig(
    val tenantId: String,
    val appId: String,
    val userMetadata: UserMetadata? = null  // User given to initialization, if any
)
