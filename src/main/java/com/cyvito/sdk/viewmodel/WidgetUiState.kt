package com.cyvito.sdk.viewmodel

import com.cyvito.sdk.data.config.WidgetConfigResponse
import com.cyvito.sdk.widget.WidgetConfig

/**
 * UI state for widget configuration and initialization
 */
data class WidgetUiState(
    val isLoading: Boolean = false,
    val isInitialized: Boolean = false,
    val basicConfig: WidgetConfig? = null,    // Basic config returned by initialization
    val fullConfig: WidgetConfigResponse? = null,  // Complete widget config
    val error: String? = null
)
