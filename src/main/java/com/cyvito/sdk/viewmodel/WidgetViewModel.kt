/*
 * Runs SDK initialization for a tenant and app and publishes the outcome as one observable
 * WidgetUiState. initializeWidget moves the state from loading to either initialized, with both
 * configs stored, or failed, with both configs cleared and an error message set. The getter
 * methods all read fullConfig from the current state and fall back to fixed defaults when it is
 * null. Until an initialization succeeds, every getter returns its default or null. After a later
 * failed attempt, they return defaults again.
 */
package com.cyvito.sdk.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.cyvito.sdk.data.auth.UserMetadata
import com.cyvito.sdk.widget.CyvitoSenseSdk
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * ViewModel for widget configuration management
 */
class WidgetViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * This is the only mutable holder of state. Each update copies the current value, so fields
     * not named in a copy keep their earlier values.
     */
    private val _uiState = MutableStateFlow(WidgetUiState())
    /**
     * Read-only view for observers, so only this class can change the state.
     */
    val uiState: StateFlow<WidgetUiState> = _uiState.asStateFlow()

    /**
     * Initialize the SDK with API call to get widget configuration
     * @param userMetadata Optional user information
     */
    fun initializeWidget(
        tenantId: String,
        appId: String,
        userMetadata: UserMetadata? = null
    ) {
        // Each call launches its own coroutine, and nothing cancels an earlier one. If calls
        // overlap, the state shows whichever attempt writes last.
        viewModelScope.launch {
            // Mark as loading and clear any previous error
            _uiState.value = _uiState.value.copy(
                isLoading = true,
                error = null
            )

            // The try covers the SDK calls and getFullConfig. Anything they throw ends in the
            // catch branch rather than escaping the coroutine.
            try {
                Log.d("WidgetSDK-VM", "\uD83D\uDE80 Starting widget initialization...")
                if (userMetadata != null) {
                    Log.d("WidgetSDK-VM", "\uD83D\uDC64 User metadata provided: ${userMetadata.name}, ${userMetadata.email}")
                }

                // The SDK entry point is chosen only by whether metadata was passed. Both paths
                // return a Result that is checked the same way.
                val result = if (userMetadata != null) {
                    CyvitoSenseSdk.initializeWithUserMetadata(
                        context = getApplication(),
                        tenantId = tenantId,
                        appId = appId,
                        userMetadata = userMetadata
                    )
                } else {
                    CyvitoSenseSdk.initialize(
                        context = getApplication(),
                        tenantId = tenantId,
                        appId = appId
                    )
                }

                // A failed Result is handled here without throwing. Only exceptions thrown
                // directly by the calls reach the catch block.
                if (result.isSuccess) {
                    // getOrThrow cannot throw here because isSuccess was checked first.
                    val basicConfig = result.getOrThrow()
                    // The full config is fetched only after a successful initialize, so it
                    // reflects the call that just completed.
                    val fullConfig = CyvitoSenseSdk.getFullConfig()

                    Log.d("WidgetSDK-VM", "\u2705 Widget initialized successfully")
                    Log.d("WidgetSDK-VM", "Widget Type: ${fullConfig.widgetType}")
                    Log.d("WidgetSDK-VM", "Primary Color: ${fullConfig.primaryColor}")

                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        isInitialized = true,
                        basicConfig = basicConfig,
                        fullConfig = fullConfig,
                        error = null
                    )
                } else {
                    // A failed Result can carry an exception whose message is null. The fixed text
                    // keeps the error non-null so the UI always has something to show.
                    val errorMessage = result.exceptionOrNull()?.message ?: "Unknown initialization error"

                    Log.e("WidgetSDK-VM", "\u274C Widget initialization failed: $errorMessage")

                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        isInitialized = false,
                        basicConfig = null,
                        fullConfig = null,
                        error = "API initialization failed: $errorMessage"
                    )
                }
            } catch (e: Exception) {
                Log.e("WidgetSDK-VM", "\uD83D\uDCA5 Exception during initialization", e)

                // This clears both configs, as the failed-Result branch does, so the getters
                // return to their defaults.
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    isInitialized = false,
                    basicConfig = null,
                    fullConfig = null,
                    error = "Exception during initialization: ${e.message}"
                )
            }
        }
    }

    /**
     * Clear any error state
     */
    fun clearError() {
        // Only the error is cleared. isInitialized and both configs are left as they were.
        _uiState.value = _uiState.value.copy(error = null)
    }

    /**
     * Get widget type from current config
     */
    fun getWidgetType(): String {
        // With no config loaded this returns "chat", which also makes isChatEnabled true before
        // initialization.
        return _uiState.value.fullConfig?.widgetType ?: "chat"
    }

    /**
     * Get primary color from current config
     */
    fun getPrimaryColor(): String {
        return _uiState.value.fullConfig?.primaryColor ?: "#6C29F3"
    }

    /**
     * Get CTA text color from current config
     */
    fun getCtaFontColor(): String {
        return _uiState.value.fullConfig?.ctaFontColor ?: "#FFFFFF"
    }

    /**
     * Get agent name based on widget type
     */
    fun getAgentName(): String {
        val config = _uiState.value.fullConfig ?: return "AI Assistant"
        // The type is lowercased, so "VOICE" matches the voice branch. A voice config with a null
        // inboundAgentName still yields "AI Assistant", and any other type also yields the
        // default.
        return when (config.widgetType.lowercase()) {
            "chat" -> config.config.chatAgentName ?: "AI Assistant"
            "voice" -> config.config.inboundAgentName ?: "AI Assistant"
            else -> "AI Assistant"
        }
    }

    /**
     * Get greeting message from config
     */
    fun getGreetingMessage(): String {
        // The greeting comes from outboundChatMessage. A missing config or a null message both
        // give the fixed greeting.
        return _uiState.value.fullConfig?.config?.outboundChatMessage
            ?: "Hi! How can I help you today?"
    }

    /**
     * Get chat instructions from config
     */
    fun getChatInstructions(): String? {
        return _uiState.value.fullConfig?.config?.chatInstructions
    }

    /**
     * Get max input size from config
     */
    fun getMaxInputSize(): Int {
        // The default input size is 200 and the default response size is 300 when no value is
        // configured.
        return _uiState.value.fullConfig?.config?.maxInputSize ?: 200
    }

    /**
     * Get max response size from config
     */
    fun getMaxResponseSize(): Int {
        return _uiState.value.fullConfig?.config?.maxResponseSize ?: 300
    }

    /**
     * Check if voice is enabled
     */
    fun isVoiceEnabled(): Boolean {
        // The comparison ignores case. Because getWidgetType defaults to "chat", voice reads as
        // disabled until a voice config loads.
        return getWidgetType().equals("voice", ignoreCase = true)
    }

    /**
     * Check if chat is enabled
     */
    fun isChatEnabled(): Boolean {
        return getWidgetType().equals("chat", ignoreCase = true)
    }

    /**
     * Get allowed call directions from config
     */
    fun getCallDirections(): List<String> {
        // Without a configured list, only "inbound" is returned.
        return _uiState.value.fullConfig?.config?.callDirection ?: listOf("inbound")
    }

    /**
     * Get inbound instructions from config
     */
    fun getInboundInstructions(): String? {
        return _uiState.value.fullConfig?.config?.inboundInstructions
    }

    /**
     * Get outbound instructions from config
     */
    fun getOutboundInstructions(): String? {
        return _uiState.value.fullConfig?.config?.outboundInstructions
    }

    /**
     * Get widget configuration gender setting, defaulting to "female"
     */
    fun getGender(): String {
        // gender is read from the top-level config rather than the nested config object.
        return _uiState.value.fullConfig?.gender ?: "female"
    }
}
