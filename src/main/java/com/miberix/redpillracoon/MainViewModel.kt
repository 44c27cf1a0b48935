/*
 * Holds the app's UI state for sign-in, the chat list and the open conversation, and acts as the
 * engine's listener, so status, log lines and incoming messages flow straight into Compose state.
 * Sign-in first checks the account status, then signs the engine in on the IO dispatcher. On
 * success it stores the session, loads or seeds chats and starts the foreground service. Every
 * change to the chat list goes through upsert, which moves that chat to the top and rewrites the
 * chats file. On creation a saved session is restored and signed in again in the background.
 */
package com.miberix.redpillracoon

import android.app.Application
import android.content.Intent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.miberix.redpillracoon.core.Core
import com.miberix.redpillracoon.core.EventListener
import java.io.File
import java.time.Instant
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Trims the text and cuts everything from the first slash, so " user@host/phone " gives
 * "user@host"; blank input gives "".
 */
internal fun String.bareJid(): String {
    var s = trim()
    if (s.isEmpty()) return ""
    val slash = s.indexOf('/')
    if (slash >= 0) s = s.substring(0, slash)
    return s
}

/**
 * Registers itself as the engine's listener in init, so the engine's callbacks below write
 * directly into this state.
 */
class MainViewModel(app: Application) : AndroidViewModel(app), EventListener {

    /**
     * Only this class's methods change it; AppRoot reads it to choose the screen.
     */
    var screen by mutableStateOf(AppScreen.SignIn); private set

    var username by mutableStateOf("")
    var password by mutableStateOf("")

    var draft    by mutableStateOf("")
    var newTarget by mutableStateOf("")
    var showNewDm    by mutableStateOf(false)
    var showNewGroup by mutableStateOf(false)
    var showSettings by mutableStateOf(false)

    /**
     * Last status string from the engine, or "idle" when it reports null; xmppReady and
     * connectionState are derived from it.
     */
    var status by mutableStateOf("idle"); private set
    var busy   by mutableStateOf(false); private set
    var error  by mutableStateOf<String?>(null)

    /**
     * Set only after a successful sign-in or restore; while it is blank, saveChats writes nothing.
     */
    var signedJid by mutableStateOf(""); private set
    /**
     * active looks this id up in conversations, so active is null if no chat has that id.
     */
    var activeId  by mutableStateOf<String?>(null); private set

    /**
     * Ordered by latest change, because upsert always inserts at index 0.
     */
    val conversations: SnapshotStateList<Conversation> = mutableStateListOf<Conversation>()
    val logs: SnapshotStateList<String> = mutableStateListOf<String>()

    /**
     * Reads EngineHolder.engine, so EngineHolder.init must already have run. The listener is set
     * first, then status is seeded from the engine's current value, then any saved session is
     * restored.
     */
    init {
        EngineHolder.engine.setListener(this)
        onStatus(EngineHolder.engine.status())
        restoreIfSaved()
    }

    val active: Conversation? get() = conversations.firstOrNull { it.id == activeId }
    /**
     * Recomputed on every read by asking Core about the engine state directory.
     */
    val keyReady: Boolean get() = Core.hasHiddenAuthKey(EngineHolder.stateDir)
    val xmppReady: Boolean get() = status == "xmpp:ready"
    /** A short word for the engine's status, for the chat list's badge. */
    val connectionState: String get() = when {
        // Ready takes priority; any status other than ready or connecting, idle included, shows as
        // Offline.
        xmppReady -> "Online"
        status == "xmpp:connecting" -> "Connecting"
        else -> "Offline"
    }

    /**
     * Empty fields are checked on the calling thread. The status lookup and the engine sign-in run
     * on the IO dispatcher, and results are applied back in viewModelScope on the main thread.
     */
    fun signIn() {
        error = null
        val u = username.trim()
        val p = password
        if (u.isEmpty() || p.isEmpty()) {
            error = "Enter the username and password from your approved chat.example account"
            return
        }
        busy = true
        viewModelScope.launch {
            // Yields the failure or null instead of throwing, so busy is cleared on every path. A
            // pending or rejected status returns before the engine is called, while an empty
            // lookup result, such as from a network error or a non-200 reply, falls through to a
            // normal sign-in.
            val fail = withContext(Dispatchers.IO) {
                when (AccountStatus.lookup(u).lowercase()) {
                    "pending" -> return@withContext IllegalStateException(
                        "This account is waiting for ExampleAdmin to approve you. You cannot sign in until then."
                    )
                    "rejected" -> return@withContext IllegalStateException("This request was not approved.")
                }
                try {
                    EngineHolder.engine.signIn(u, p, Core.DefaultPublicWebURL)
                    null
                } catch (t: Throwable) {
                    t
                }
            }
            busy = false
            if (fail != null) {
                // friendlyError turns known engine phrases into user text; any other message is
                // shown unchanged.
                error = friendlyError(fail.message ?: fail.toString())
                return@launch
            }
            // If normalizeJID throws, the JID is built from the typed name plus a fixed domain.
            signedJid = runCatching { Core.normalizeJID(u) }.getOrDefault("$u@chat.example")
            // The field is cleared, but p still reaches saveSession so a later launch can sign in
            // again.
            password = ""
            saveSession(signedJid, p)
            // Saved chats load only into an empty list, and only if the file was written for this
            // same JID.
            if (conversations.isEmpty()) loadChats(signedJid)
            // Seeding after loading keeps saved chats and adds only missing defaults; saveChats
            // then writes the merged list.
            seedChats()
            saveChats()
            startService()
            screen = AppScreen.Chats
        }
    }

    fun signOut() {
        busy = true
        showSettings = false
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                // Disconnect errors are ignored, so the stored session and chats are deleted on
                // every sign-out.
                runCatching { EngineHolder.engine.disconnect() }
                clearStored()
            }
            stopService()
            conversations.clear()
            activeId = null
            signedJid = ""
            draft = ""
            password = ""
            screen = AppScreen.SignIn
            busy = false
        }
    }

    fun openChat(id: String) { activeId = id; screen = AppScreen.Conversation }
    /**
     * Leaving a conversation also drops its unsent draft.
     */
    fun backToChats() { activeId = null; draft = ""; screen = AppScreen.Chats }

    fun startDm() {
        val raw = newTarget.trim()
        if (raw.isEmpty()) { error = "Enter a username"; return }
        // A normalization failure shows its message and returns, leaving the dialog and typed name
        // in place.
        val jid = runCatching { Core.normalizeJID(raw) }.getOrElse { error = it.message ?: "bad username"; return }
        error = null
        val title = jid.substringBefore("@").ifBlank { jid }
        // The id is the bare JID, the same key onMessage uses, so replies from that user land in
        // this chat.
        upsert(Conversation(id = jid.bareJid(), title = title, kind = ChatKind.DM))
        newTarget = ""; showNewDm = false
        openChat(jid.bareJid())
    }

    fun startGroup() {
        val name = newTarget.trim()
        if (name.isEmpty()) { error = "Enter a group name"; return }
        error = null
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                // The result of createGroup is discarded, and the chat is added locally as a stub
                // either way.
                runCatching { EngineHolder.engine.createGroup(name) }
            }
            // For example, "Book Club" becomes "muc:book-club". Only spaces are replaced, so names
            // that differ only in case map to the same id.
            val id = "muc:" + name.lowercase(Locale.ROOT).replace(' ', '-')
            upsert(Conversation(id, name, ChatKind.GROUP, stub = true, preview = "Group chat"))
            newTarget = ""; showNewGroup = false
            openChat(id)
        }
    }

    fun send() {
        // Does nothing when no chat is open or the trimmed draft is empty.
        val conv = active ?: return
        val body = draft.trim()
        if (body.isEmpty()) return
        // Group and stub chats pass the text to sendGroup with the muc: prefix removed
        // ("muc:book-club" becomes "book-club"); no local line is added and the draft is kept.
        if (conv.kind == ChatKind.GROUP || conv.stub) {
            viewModelScope.launch {
                withContext(Dispatchers.IO) {
                    runCatching { EngineHolder.engine.sendGroup(conv.id.removePrefix("muc:"), body) }
                }
                error = "This group isn’t open yet."
            }
            return
        }
        error = null
        viewModelScope.launch {
            val err = withContext(Dispatchers.IO) {
                // A failure is returned rather than thrown, so the draft stays in place after a
                // failed send.
                try { EngineHolder.engine.send(conv.id, body); null } catch (t: Throwable) { t }
            }
            if (err != null) { error = err.message ?: err.toString(); return@launch }
            // Added locally only after the engine call returns; its time is the literal "now",
            // while incoming lines carry an ISO instant.
            append(conv.id, ChatLine(signedJid, body, "now", true))
            draft = ""
        }
    }

    override fun onStatus(status: String?) { this.status = status ?: "idle" }
    override fun onLog(line: String?) {
        if (line.isNullOrBlank()) return
        // Keeps at most 200 entries by dropping the oldest after each add.
        logs.add(line); if (logs.size > 200) logs.removeAt(0)
    }
    override fun onMessage(from: String?, direction: String?, body: String?) {
        // Keyed by the bare sender JID, so every resource of one account shares a single chat;
        // blank senders or bodies are dropped.
        val jid = from?.bareJid()?.takeIf { it.isNotEmpty() } ?: return
        if (body.isNullOrBlank()) return
        val title = jid.substringBefore("@").ifBlank { jid }
        if (conversations.none { it.id == jid }) {
            // An unknown sender gets a new DM before the line is appended, because append ignores
            // unknown ids.
            upsert(Conversation(jid, title, ChatKind.DM))
        }
        append(jid, ChatLine(jid, body, Instant.now().toString(), false))
    }
    override fun onError(message: String?) { error = message }

    /**
     * Runs from init. With a saved JID and password, it shows the cached chats at once and signs
     * in again in the background.
     */
    private fun restoreIfSaved() {
        val (jid, pass) = readSession() ?: return
        if (jid.isBlank() || pass.isBlank()) return
        username = jid.substringBefore("@")
        signedJid = jid
        loadChats(jid)
        seedChats()
        // Show the chats right away; only auth failures below send the user back to sign-in
        screen = AppScreen.Chats
        busy = true
        viewModelScope.launch {
            val err = withContext(Dispatchers.IO) {
                when (AccountStatus.lookup(username).lowercase()) {
                    "pending" -> return@withContext IllegalStateException("This account is waiting for ExampleAdmin to approve you. You cannot sign in until then.")
                    "rejected" -> return@withContext IllegalStateException("This request was not approved.")
                }
                try { EngineHolder.engine.signIn(username, pass, Core.DefaultPublicWebURL); null }
                catch (t: Throwable) { t }
            }
            busy = false
            if (err != null) {
                // Only failures whose text looks like an approval or credential problem wipe the
                // stored session and return to sign-in; other errors keep the session, so the next
                // launch tries again.
                val raw = (err.message ?: err.toString()).lowercase()
                val authBad = raw.contains("pending") || raw.contains("rejected") ||
                    raw.contains("not approved") || raw.contains("not-authorized") ||
                    raw.contains("sasl") || raw.contains("waiting for exampleadmin")
                error = friendlyError(err.message ?: err.toString())
                if (authBad) {
                    withContext(Dispatchers.IO) { clearStored() }
                    conversations.clear()
                    signedJid = ""
                    password = ""
                    screen = AppScreen.SignIn
                }
                return@launch
            }
            // On success the service starts and the chats file is rewritten.
            startService()
            saveChats()
        }
    }

    /**
     * Both files sit in the app's private files directory.
     */
    private fun sessionFile() = File(getApplication<Application>().filesDir, "rpr-session.json")
    private fun chatsFile() = File(getApplication<Application>().filesDir, "rpr-chats.json")

    private fun saveSession(jid: String, pass: String) {
        // Written in format version 1, which readSession requires; write errors are ignored.
        val o = JSONObject().put("v", 1).put("jid", jid).put("password", pass)
        runCatching { sessionFile().writeText(o.toString()) }
    }

    private fun readSession(): Pair<String, String>? {
        val f = sessionFile(); if (!f.isFile) return null
        return runCatching {
            val o = JSONObject(f.readText())
            // Missing fields read as empty strings, which restoreIfSaved treats as no session.
            if (o.optInt("v") != 1) null else o.optString("jid") to o.optString("password")
        }.getOrNull()
    }

    private fun clearStored() {
        sessionFile().delete()
        chatsFile().delete()
    }

    /**
     * Replaces the in-memory list only when the file parses, is version 1 and was saved for the
     * same JID; otherwise conversations stay untouched.
     */
    private fun loadChats(jid: String) {
        val f = chatsFile(); if (!f.isFile) return
        val root = runCatching { JSONObject(f.readText()) }.getOrNull() ?: return
        if (root.optInt("v") != 1 || root.optString("jid") != jid) return
        val arr = root.optJSONArray("convos") ?: return
        conversations.clear()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val id = o.optString("id"); if (id.isBlank()) continue
            val kindName = o.optString("kind")
            val kind = if (kindName == "GROUP") ChatKind.GROUP else ChatKind.DM
            val lines = ArrayList<ChatLine>()
            val ml = o.optJSONArray("messages")
            if (ml != null) {
                // Keeps only the newest 200 messages: with 250 saved, start is 50 and indices 50
                // to 249 load; with fewer than 200, start is 0.
                val start = (ml.length() - 200).coerceAtLeast(0)
                for (j in start until ml.length()) {
                    val m = ml.optJSONObject(j) ?: continue
                    lines.add(ChatLine(m.optString("from"), m.optString("body"), m.optString("at"), m.optBoolean("outgoing")))
                }
            }
            conversations.add(
                Conversation(
                    id, o.optString("title").ifBlank { id.substringBefore("@") }, kind,
                    o.optBoolean("stub"), o.optString("preview"), lines,
                )
            )
        }
    }

    /**
     * Writes every chat with at most its last 200 messages, tagged with the signed-in JID so
     * loadChats can reject another user's file; write errors are ignored.
     */
    private fun saveChats() {
        val jid = signedJid
        if (jid.isBlank()) return
        val arr = JSONArray()
        for (c in conversations) {
            val ml = JSONArray()
            for (m in c.messages.takeLast(200)) {
                ml.put(JSONObject().put("from", m.from).put("body", m.body).put("at", m.at).put("outgoing", m.outgoing))
            }
            arr.put(
                JSONObject().put("id", c.id).put("title", c.title).put("kind", c.kind.name)
                    .put("stub", c.stub).put("preview", c.preview).put("messages", ml)
            )
        }
        val root = JSONObject().put("v", 1).put("jid", jid).put("convos", arr)
        runCatching { chatsFile().writeText(root.toString()) }
    }

    /**
     * Adds a notes-to-self DM keyed by the user's bare JID, plus the groups listed by Core,
     * skipping any id already present so saved chats are kept.
     */
    private fun seedChats() {
        val me = signedJid.bareJid()
        if (me.isNotEmpty() && conversations.none { it.id == me }) {
            upsert(Conversation(me, "Notes to self", ChatKind.DM, preview = "Message yourself"))
        }
        // If the roster fails to parse, only the notes chat is added.
        val arr = runCatching { JSONArray(Core.stubGroupRosterJSON()) }.getOrNull() ?: return
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            val id = o.optString("id"); if (id.isBlank()) continue
            if (conversations.none { it.id == id }) {
                upsert(
                    Conversation(
                        id, o.optString("title", "Group"), ChatKind.GROUP,
                        stub = o.optBoolean("stub", true), preview = "Group chat",
                    ),
                )
            }
        }
    }

    private fun append(id: String, line: ChatLine) {
        // Lines for an id with no chat are dropped; otherwise the chat moves to the top with the
        // line as its preview.
        val cur = conversations.firstOrNull { it.id == id } ?: return
        upsert(cur.copy(messages = cur.messages + line, preview = line.body))
    }
    /**
     * Replaces any chat with the same id and puts the new one at index 0, then rewrites the whole
     * chats file on each call.
     */
    private fun upsert(c: Conversation) {
        val i = conversations.indexOfFirst { it.id == c.id }
        if (i >= 0) conversations.removeAt(i)
        conversations.add(0, c)
        saveChats()
    }

    private fun friendlyError(raw: String): String {
        val s = raw.lowercase()
        // Checks lowercased substrings in order, and the first match wins, so approval phrases are
        // tested before the looser "pending" and "password" checks. For example, "SASL auth
        // failed" gets the credentials hint.
        return when {
            s.contains("waiting for exampleadmin") || s.contains("waiting for jane doe") || s.contains("cannot sign in until") ->
                "This account is waiting for ExampleAdmin to approve you. You cannot sign in until then."
            s.contains("was not approved") -> "This request was not approved."
            s.contains("no tailnet auth key") || s.contains("ts_authkey") || s.contains("tsnet") ->
                "Couldn’t sign in right now. Try again in a moment."
            s.contains("sasl") || s.contains("not-authorized") || s.contains("pending") || s.contains("password") ->
                "Couldn’t sign in. If you just requested an account, wait until ExampleAdmin approves you. Otherwise check the username and password."
            s.contains("group chats are not provisioned") || s.contains("not provisioned") ->
                "This group isn’t open yet."
            else -> raw
        }
    }

    private fun startService() {
        val ctx = getApplication<Application>()
        ctx.startForegroundService(Intent(ctx, TsnetForegroundService::class.java))
    }

    private fun stopService() {
        val ctx = getApplication<Application>()
        // Sends the STOP action to the service instead of calling stopService.
        ctx.startService(Intent(ctx, TsnetForegroundService::class.java).setAction("com.miberix.redpillracoon.STOP"))
    }
}
