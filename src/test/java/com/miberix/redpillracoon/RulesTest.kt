/*
 * Checks rules that need no activity: address normalisation in Core, initialsOf, shortTime, and
 * AccountStatus.lookup against a MockWebServer that records each request it gets.
 */
package com.miberix.redpillracoon

import com.miberix.redpillracoon.core.Core
import java.util.TimeZone
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class RulesTest {
    @Test fun normalizeJidRules() {
        // A bare name gains the default host, loses its resource and is lowercased. Every form in
        // the bad list must throw.
        assertEquals("alice@chat-host.example", Core.normalizeJID(" Alice/phone "))
        assertEquals("bob@other.example", Core.normalizeJID("Bob@Other.example"))
        for (bad in listOf(" ", "/phone", "a b", "a@b@c", "@host", "alice@")) {
            assertThrows(bad, Exception::class.java) { Core.normalizeJID(bad) }
        }
    }

    @Test fun initialsRules() {
        assertEquals("NT", "Notes to self".initialsOf())
        assertEquals("L", " lobby ".initialsOf())
        assertEquals("?", "  ".initialsOf())
    }

    @Test fun shortTimeRules() {
        // Setting the JVM zone to UTC makes "HH:mm" of a Z timestamp the same on every machine.
        // Otherwise 10:15 would shift by the local offset.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        assertEquals("10:15", shortTime("2026-12-16T10:15:30Z"))
        assertEquals("now", shortTime("now"))
        assertEquals("", shortTime(" "))
    }

    @Test fun lookupSendsTheLocalPartAndReadsOnly200() {
        MockWebServer().use { server ->
            Core.setAccountStatusURL(server.url("/").toString())
            server.enqueue(MockResponse().setBody("""{"status":"pending"}"""))
            // Only the trimmed, lowercased local part is sent. A 404 yields "" even with a status
            // body, and " @host" gives "" without a request, so the count stays at 2.
            assertEquals("pending", AccountStatus.lookup(" Alice @Host"))
            assertEquals("/api/status?username=alice", server.takeRequest().path)
            server.enqueue(MockResponse().setResponseCode(404).setBody("""{"status":"approved"}"""))
            assertEquals("", AccountStatus.lookup("zed"))
            assertEquals("", AccountStatus.lookup(" @host"))
            assertEquals(2, server.requestCount)
        }
    }
}
