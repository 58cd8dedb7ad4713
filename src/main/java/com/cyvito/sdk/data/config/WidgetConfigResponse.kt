package com.cyvito.sdk.data.config

/**
 * Complete widget config as answered by the widget API
 */
data class WidgetConfigResponse(
    val widgetType: String,
    val primaryColor: String?,
    val ctaFontColor: String?,
    val gender: String?,
    val config: AgentConfig
)

/**
 * Agent settings of a widget config
 */
data class AgentConfig(
    val chatAgentName: String?,
    val inboundAgentName: String?,
    val outboundChatMessage: String?,
    val chatInstructions: String?,
    val inboundInstructions: String?,
    val outboundInstructions: String?,
    val maxInputSize: Int?,
    val maxResponseSize: Int?,
    val callDirection: List<String>?
)
