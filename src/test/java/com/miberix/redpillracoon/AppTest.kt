package com.miberix.redpillracoon

import android.app.Application
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.miberix.redpillracoon.core.Core
import java.io.File
import org.junit.After
import org.junit.Before
import org.junit.Rule

/**
 * Starts MainActivity as the app does, against the servers that scripts/servers.sh runs on
 * loopback: Prosody and the account-status stand-in.
 */
abstract class AppTest {
    @get:Rule val compose = createEmptyComposeRule()
    private var scenario: ActivityScenario<MainActivity>? = null
    val app: Application get() = ApplicationProvider.getApplicationContext()

    @Before fun pointAtLocalServers() {
        // RprApp has run: EngineHolder holds the production URL until the start points it here.
        EngineHolder.engine.setWebSocketURL("ws://127.0.0.1:15280/xmpp-websocket")
        Core.setAccountStatusURL("http://127.0.0.1:15281")
        // Robolectric keeps statics from test to test: this factory would keep the first test's Application.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
    }

    @After fun close() {
        scenario?.close()
        EngineHolder.engine.disconnect()
    }

    fun launch(): ActivityScenario<MainActivity> {
        scenario?.close()
        return ActivityScenario.launch(MainActivity::class.java).also { scenario = it }
    }

    fun file(name: String) = File(app.filesDir, name)

    fun waitFor(text: String, substring: Boolean = false) = compose.waitUntil(20_000) {
        compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()
    }

    fun type(label: String, text: String) = compose.onNodeWithText(label).performTextInput(text)

    fun click(text: String) = compose.onNodeWithText(text).performClick()

    fun signIn(user: String, password: String) {
        launch()
        type("Username", user)
        type("Password", password)
        click("Sign in")
    }

    /** Sign out from the settings dialog, back to the sign-in screen. */
    fun signOut() {
        compose.onNodeWithContentDescription("Settings").performClick()
        compose.onNodeWithContentDescription("Sign out").performClick()
        waitFor("Sign in")
    }
}
