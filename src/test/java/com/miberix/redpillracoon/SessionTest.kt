/*
 * Tests what carries over between launches. save writes rpr-session.json and rpr-chats.json into
 * the app's files dir before launch, standing for what a signed-in run leaves behind. The tests
 * check that a good saved session shows its chats and then signs in, that a refused one is
 * deleted, and that chats of another version or account are ignored. They also check that signing
 * out removes both files, and that the foreground service starts and stops with the session.
 */
package com.miberix.redpillracoon

import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class SessionTest : AppTest() {
    private val alice = "alice@chat-host.example"

    /**
     * The chats file holds a single DM titled Carol. chatsVersion and chatsJid let a test make
     * that file mismatch the session, so its chats should not appear.
     */
    private fun save(password: String, chatsVersion: Int = 1, chatsJid: String = alice) {
        file("rpr-session.json").writeText("""{"v":1,"jid":"$alice","password":"$password"}""")
        file("rpr-chats.json").writeText(
            """{"v":$chatsVersion,"jid":"$chatsJid","convos":[{"id":"carol@chat-host.example","title":"Carol","kind":"DM","preview":"see you"}]}"""
        )
    }

    @Test fun relaunchShowsSavedChatsAndSignsIn() {
        save("alice-pass")
        launch()
        compose.onNodeWithText("Carol").assertExists()
        waitFor("Online")
    }

    @Test fun refusedSavedSessionReturnsToSignIn() {
        save("wrong")
        launch()
        waitFor("Couldn’t sign in. If you just requested an account", substring = true)
        compose.onNodeWithText("Sign in").assertExists()
        // A saved session that the server refuses is removed from disk, not kept.
        assertFalse(file("rpr-session.json").exists())
    }

    @Test fun chatsOfAnotherVersionOrAccountAreSkipped() {
        // Covers two cases: version 2 with the right account, and version 1 with another account.
        // Each pass rewrites both files, and launch closes the previous activity first.
        for ((version, jid) in listOf(2 to alice, 1 to "bob@chat-host.example")) {
            save("alice-pass", version, jid)
            launch()
            waitFor("Notes to self")
            compose.onNodeWithText("Carol").assertDoesNotExist()
        }
    }

    @Test fun signOutClearsTheSession() {
        signIn("alice", "alice-pass")
        waitFor("Notes to self")
        signOut()
        assertFalse(file("rpr-session.json").exists())
        assertFalse(file("rpr-chats.json").exists())
        assertEquals("idle", EngineHolder.engine.status())
    }

    @Test fun serviceRunsInTheForegroundWhileSignedIn() {
        signIn("alice", "alice-pass")
        waitFor("Notes to self")
        // Robolectric only records started services. The test takes the Intent the app started and
        // builds the service from it, calling create and startCommand by hand.
        val start = shadowOf(app).nextStartedService
        val controller = Robolectric.buildService(TsnetForegroundService::class.java, start).create().startCommand(0, 1)
        val service = shadowOf(controller.get())
        assertEquals(app.getString(R.string.service_title), shadowOf(service.lastForegroundNotification).contentTitle)
        assertEquals("rpr-tailnet", service.lastForegroundNotification.channelId)

        signOut()
        // After sign-out, the next started Intent is expected to carry STOP. Feeding it to the
        // same controller must end foreground mode and stop the service.
        controller.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        assertTrue(service.isStoppedBySelf)
        assertTrue(service.isForegroundStopped)
    }
}
