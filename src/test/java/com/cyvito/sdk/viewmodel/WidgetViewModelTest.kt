/*
 * Runs WidgetViewModel against a local HTTP server that answers each initialize request with a
 * JSON file from stubs/widgets/{tenant}/{app}.json. Before each test the SDK's shared apiBaseUrl
 * is pointed at that server. A helper starts initializeWidget and pumps the main looper until
 * loading ends. The tests check a chat and a voice config, that user metadata is posted as JSON,
 * and that a 404 or an unreachable port clears both configs and leaves the getters on defaults.
 */
package com.cyvito.sdk.viewmodel

import android.os.Looper
import com.cyvito.sdk.data.auth.UserMetadata
import com.cyvito.sdk.widget.CyvitoSenseSdk
import com.cyvito.sdk.widget.WidgetConfig
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.net.ServerSocket
import java.nio.file.Path

@RunWith(RobolectricTestRunner::class)
class WidgetViewModelTest {
    private lateinit var server: HttpServer
    /**
     * Built on first use, after startServer has set apiBaseUrl; JUnit makes a new test instance
     * for each test, so each test gets its own view model.
     */
    private val viewModel by lazy { WidgetViewModel(RuntimeEnvironment.getApplication()) }

    @Before
    fun startServer() {
        // Port 0 lets the system pick a free port, which the next line reads back; apiBaseUrl
        // lives on a singleton, so it must be set again for every test.
        server = WidgetApiServer.start(0, Path.of("stubs/widgets"))
        CyvitoSenseSdk.apiBaseUrl = "http://localhost:${server.address.port}"
    }

    @After
    fun stopServer() = server.stop(0)

    /**
     * The request runs off the main thread, so this polls for up to 10 seconds: idle() runs tasks
     * posted to the paused Robolectric main looper, and the sleep gives the IO work time. Past the
     * deadline it returns a state that is still loading.
     */
    private fun initialize(appId: String, userMetadata: UserMetadata? = null): WidgetUiState {
        viewModel.initializeWidget("acme", appId, userMetadata)
        val deadline = System.currentTimeMillis() + 10_000
        while (viewModel.uiState.value.isLoading && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return viewModel.uiState.value
    }

    @Test
    fun initializesChatWidget() {
        val state = initialize("support-chat")
        assertTrue(state.isInitialized)
        assertEquals(WidgetConfig("acme", "support-chat", null), state.basicConfig)
        assertEquals("chat", state.fullConfig?.widgetType)
        assertEquals("Max", viewModel.getAgentName())
        assertTrue(viewModel.isChatEnabled())
        assertFalse(viewModel.isVoiceEnabled())
        assertEquals("Hello, I am Max. What can I do for you?", viewModel.getGreetingMessage())
        assertEquals("Answer questions about orders.", viewModel.getChatInstructions())
        assertEquals(listOf("#1E88E5", "#FAFAFA", "male"),
            listOf(viewModel.getPrimaryColor(), viewModel.getCtaFontColor(), viewModel.getGender()))
        assertEquals(listOf(500, 800), listOf(viewModel.getMaxInputSize(), viewModel.getMaxResponseSize()))
    }

    @Test
    fun initializesVoiceWidgetForUser() {
        val user = UserMetadata("Dana", "dana@example.com")
        val stdout = System.out
        val requests = ByteArrayOutputStream()
        // The server runs in this JVM and prints the method, path and body of each request, so
        // redirecting System.out captures the posted JSON; the finally restores it even if
        // initialize throws.
        System.setOut(PrintStream(requests, true))
        val state = try { initialize("sales-voice", user) } finally { System.setOut(stdout) }
        assertTrue(requests.toString().contains("""{"user":{"name":"Dana","email":"dana@example.com"}}"""))
        assertEquals(WidgetConfig("acme", "sales-voice", user), state.basicConfig)
        assertEquals("Ava", viewModel.getAgentName())
        assertTrue(viewModel.isVoiceEnabled())
        assertFalse(viewModel.isChatEnabled())
        assertEquals(listOf("inbound", "outbound"), viewModel.getCallDirections())
        assertEquals("Ask what the caller wants to buy.", viewModel.getInboundInstructions())
        assertEquals("Follow up on open quotes.", viewModel.getOutboundInstructions())
    }

    @Test
    fun failedInitializationClearsConfigsAndFallsBackToDefaults() {
        assertTrue(initialize("support-chat").isInitialized)
        val failed = initialize("unknown-app")
        // unknown-app has no JSON file, so the server answers 404 and the SDK's IOException
        // message becomes the error text.
        assertTrue(failed.error!!.startsWith("API initialization failed: HTTP 404 "))
        assertFalse(failed.isInitialized)
        assertNull(failed.basicConfig)
        assertNull(failed.fullConfig)
        assertEquals(listOf("chat", "#6C29F3", "#FFFFFF", "AI Assistant", "female"), listOf(viewModel.getWidgetType(),
            viewModel.getPrimaryColor(), viewModel.getCtaFontColor(), viewModel.getAgentName(), viewModel.getGender()))
        assertEquals(listOf(200, 300), listOf(viewModel.getMaxInputSize(), viewModel.getMaxResponseSize()))
        assertEquals(listOf("inbound"), viewModel.getCallDirections())
        viewModel.clearError()
        assertEquals(failed.copy(error = null), viewModel.uiState.value)

        // Binding port 0 and closing the socket gives a port nothing listens on, so the connection
        // fails instead of returning a status.
        CyvitoSenseSdk.apiBaseUrl = "http://localhost:${ServerSocket(0).use { it.localPort }}"
        val unreachable = initialize("support-chat")
        assertTrue(unreachable.error!!.startsWith("API initialization failed: "))
        assertEquals(unreachable.copy(error = null), failed.copy(error = null))
    }
}
