/*
 * Covers the sign-in screen: the form on first launch, the notification channel that exists by
 * then, and a missing field. It also covers a good sign-in that saves the session, a wrong
 * password, and accounts the account-status server reports as pending or rejected.
 */
package com.miberix.redpillracoon

import android.app.NotificationManager
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SignInTest : AppTest() {
    @Test fun startShowsSignIn() {
        launch()
        compose.onNodeWithText("Username").assertIsDisplayed()
        compose.onNodeWithText("Password").assertIsDisplayed()
        compose.onNodeWithText("Sign in").assertIsDisplayed()
        // The "rpr-tailnet" channel that TsnetForegroundService posts to must already exist at
        // launch, named from R.string.service_channel. If it does not exist,
        // getNotificationChannel returns null and reading its name fails.
        val channel = app.getSystemService(NotificationManager::class.java).getNotificationChannel("rpr-tailnet")
        assertEquals(app.getString(R.string.service_channel), channel.name)
    }

    @Test fun emptyFieldShowsItsError() {
        launch()
        type("Username", "alice")
        click("Sign in")
        // Only the username is typed, so the empty password must bring up this message. It is
        // matched as a substring.
        waitFor("Enter the username and password", substring = true)
    }

    @Test fun goodSignInShowsChatsAndSavesSession() {
        signIn("alice", "alice-pass")
        waitFor("Notes to self")
        compose.onNodeWithText("Lobby").assertExists()
        compose.onNodeWithText("Night crew").assertExists()
        assertTrue(file("rpr-session.json").readText().contains("alice@chat-host.example"))
    }

    @Test fun wrongPasswordShowsFriendlyError() {
        signIn("alice", "wrong")
        waitFor("Couldn’t sign in. If you just requested an account", substring = true)
    }

    @Test fun pendingAccountStaysOnSignIn() {
        signIn("penny", "penny-pass")
        // A pending account, like a rejected one, gets its own message and leaves the "Sign in"
        // button on screen instead of moving to the chat list.
        waitFor("This account is waiting for ExampleAdmin to approve you. You cannot sign in until then.")
        compose.onNodeWithText("Sign in").assertExists()
    }

    @Test fun rejectedAccountStaysOnSignIn() {
        signIn("rex", "rex-pass")
        waitFor("This request was not approved.")
        compose.onNodeWithText("Sign in").assertExists()
    }
}
