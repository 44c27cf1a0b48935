/*
 * Drives the chat list, the new-message and new-group dialogs, settings, chat screens and sending
 * through the UI as alice. Bob is signed in through a separate Engine so he can send messages and
 * record what he receives. Every test begins on the chat list, because signInBothSides waits for
 * "Notes to self" first. Afterwards signOutBob disconnects bob's engine, and AppTest's close ends
 * the activity and the app's engine.
 */
package com.miberix.redpillracoon

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.espresso.Espresso
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.miberix.redpillracoon.core.Engine
import com.miberix.redpillracoon.core.EventListener
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ChatTest : AppTest() {
    /** Bob, signed in through a second engine, keeps what he receives. */
    private val bob = Engine()
    /**
     * Only onMessage fills this queue, as "peer direction body". Tests poll it with a timeout
     * instead of sleeping. Logs, status and errors are dropped.
     */
    private val bobGot = LinkedBlockingQueue<String>()

    @Before fun signInBothSides() {
        bob.setWebSocketURL("ws://127.0.0.1:15280/xmpp-websocket")
        bob.setListener(object : EventListener {
            override fun onLog(text: String?) {}
            override fun onStatus(status: String?) {}
            override fun onMessage(peer: String?, direction: String?, body: String?) { bobGot.add("$peer $direction $body") }
            override fun onError(message: String?) {}
        })
        bob.signIn("bob", "bob-pass", "")
        signIn("alice", "alice-pass")
        waitFor("Notes to self")
    }

    @After fun signOutBob() = bob.disconnect()

    /**
     * Returns the top edge in root coordinates, where a smaller value means higher on screen.
     * fetchSemanticsNode fails unless exactly one node has this text.
     */
    private fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    @Test fun chatListShowsRowsAndConnection() {
        compose.onNodeWithText("NT").assertExists()
        compose.onNodeWithText("Message yourself").assertExists()
        // waitFor here matches the whole text, so the two leading spaces are part of what must be
        // shown.
        waitFor("  Group")
        waitFor("Online")
        // Disconnecting the app's shared engine directly, not through the UI, checks that the
        // status label follows the engine from Online to Offline.
        EngineHolder.engine.disconnect()
        waitFor("Offline")
    }

    @Test fun newMessageOpensDmOrShowsError() {
        compose.onNodeWithContentDescription("New").performClick()
        click("Open")
        waitFor("Enter a username")
        type("Username", "bad name")
        click("Open")
        waitFor("Not a valid username", substring = true)
        // performTextReplacement drops "bad name" entirely. The surrounding spaces and the capital
        // B check that the dialog trims and lowercases the name, as the wait for "Message bob"
        // expects.
        compose.onNodeWithText("Username").performTextReplacement(" Bob ")
        click("Open")
        waitFor("Message bob")
    }

    @Test fun newGroupOpensStubGroup() {
        compose.onNodeWithContentDescription("Settings").performClick()
        compose.onNodeWithContentDescription("New group").performClick()
        click("Create")
        waitFor("Enter a group name")
        type("Group name", "Study Hall")
        click("Create")
        waitFor("Group isn’t open yet.")
        compose.onNodeWithText("Study Hall").assertExists()
    }

    @Test fun settingsShowAccountAndClose() {
        compose.onNodeWithContentDescription("Settings").performClick()
        compose.onNodeWithText("alice").assertExists()
        compose.onNodeWithContentDescription("New group").assertExists()
        click("Close")
        compose.onNodeWithText("alice").assertDoesNotExist()
    }

    @Test fun openChatAndGoBack() {
        click("Lobby")
        waitFor("Message the group")
        compose.onNodeWithContentDescription("Back").performClick()
        waitFor("Notes to self")
        click("Lobby")
        waitFor("Message the group")
        Espresso.pressBack()
        waitFor("Notes to self")
    }

    @Test fun sendDirectMessage() {
        compose.onNodeWithContentDescription("New").performClick()
        type("Username", "bob")
        click("Open")
        type("Message bob", "hello bob")
        compose.onNodeWithContentDescription("Send").performClick()
        // Bob's listener sees alice's full address with its resource, the direction "in" and the
        // body. poll returns null after 10 seconds, which fails the equality.
        assertEquals("alice@chat-host.example/redpillracoon in hello bob", bobGot.poll(10, TimeUnit.SECONDS))
        waitFor("Message bob")
        compose.onNodeWithText("hello bob").assertExists()
        // The sent message is also written to rpr-chats.json in the app's files dir.
        assertTrue(file("rpr-chats.json").readText().contains("hello bob"))
    }

    @Test fun sendInGroupSaysNotOpen() {
        click("Lobby")
        type("Message the group", "hi all")
        compose.onNodeWithContentDescription("Send").performClick()
        waitFor("This group isn’t open yet.")
    }

    @Test fun incomingMessageMovesChatToTop() {
        bob.send("alice", "hi alice")
        waitFor("hi alice")
        // Comparing top edges checks that the incoming message moved the bob row above "Notes to
        // self".
        assertTrue(top("bob") < top("Notes to self"))
    }
}
