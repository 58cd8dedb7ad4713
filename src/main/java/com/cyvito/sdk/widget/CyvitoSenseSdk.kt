package com.cyvito.sdk.widget

import android.content.Context
import com.cyvito.sdk.data.auth.UserMetadata
import com.cyvito.sdk.data.config.WidgetConfigResponse
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * SDK entry point: initializes a widget through the widget API
 */
object CyvitoSenseSdk {

    /**
     * Base URL of the widget API
     */
    var apiBaseUrl = "http://localhost:8080"

    private val gson = Gson()
    /**
     * Only replaced after a 200 answer that parses, so a failed request leaves the config of an
     * earlier successful initialization here.
     */
    private var fullConfig: WidgetConfigResponse? = null

    /**
     * Initialize a widget without user information
     */
    suspend fun initialize(context: Context, tenantId: String, appId: String): Result<WidgetConfig> =
        requestInitialization(tenantId, appId, null)

    /**
     * Initialize a widget for the given user
     */
    suspend fun initializeWithUserMetadata(
        context: Context,
        tenantId: String,
        appId: String,
        userMetadata: UserMetadata
    ): Result<WidgetConfig> = requestInitialization(tenantId, appId, userMetadata)

    /**
     * Get the complete config of the last successful initialization
     */
    fun getFullConfig(): WidgetConfigResponse =
        fullConfig ?: throw IllegalStateException("Widget is not initialized")

    /**
     * POST to the widget's initialize endpoint and keep the config it answers
     */
    private suspend fun requestInitialization(
        tenantId: String,
        appId: String,
        userMetadata: UserMetadata?
    ): Result<WidgetConfig> = withContext(Dispatchers.IO) {
        // Any failure becomes a failed Result rather than a throw: a non-200 status, an
        // unreachable host or a body Gson cannot parse.
        runCatching {
            val url = URL("$apiBaseUrl/widgets/$tenantId/$appId/initialize")
            val connection = url.openConnection() as HttpURLConnection
            try {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                // Gives "{}" without a user, or {"user":{"name":...,"email":...}} with one. The
                // test checks this exact form.
                val body = if (userMetadata != null) mapOf("user" to userMetadata) else emptyMap()
                connection.outputStream.use { it.write(gson.toJson(body).toByteArray()) }
                // Non-200 answers have their body on errorStream. If there is none, the message
                // ends in "null".
                val status = connection.responseCode
                if (status != HttpURLConnection.HTTP_OK) {
                    throw IOException("HTTP $status ${connection.errorStream?.reader()?.use { it.readText() }}")
                }
                // Gson sets fields reflectively, so a missing widgetType or config arrives as null
                // despite the non-null Kotlin types.
                fullConfig = connection.inputStream.reader().use {
                    gson.fromJson(it, WidgetConfigResponse::class.java)
                }
                WidgetConfig(tenantId, appId, userMetadata)
            } finally {
                // Runs on failure too, so the connection is released either way.
                connection.disconnect()
            }
        }
    }
}
