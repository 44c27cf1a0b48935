/*
 * Holds one engine and its directory paths for the whole process. init must run before any member
 * is read, because the lateinit fields throw until they are set.
 */
package com.miberix.redpillracoon

import com.miberix.redpillracoon.core.Engine
import java.io.File

/** Process-wide engine, created once per app process. */
object EngineHolder {
    lateinit var engine: Engine
        private set
    lateinit var stateDir: String
        private set
    lateinit var filesDir: String
        private set

    fun init(appFilesDir: String) {
        // Repeat calls return at once, so the directory from the first call stays in use.
        if (::engine.isInitialized) return
        filesDir = appFilesDir
        stateDir = "$appFilesDir/tsnet"
        File(stateDir).mkdirs()
        installBuildAuthKey()
        engine = Engine()
        val ws = "wss://xmpp.rpr.example/xmpp-websocket".trim()
        if (ws.isNotEmpty()) engine.setWebSocketURL(ws)
        engine.setSignInTsnet(false)
    }

    private fun installBuildAuthKey() {
        val key = "".trim()
        if (key.isEmpty()) return
        val dest = File(filesDir, "tsnet-auth.key")
        // An existing key file is never overwritten.
        if (!dest.exists()) dest.writeText(key)
    }
}
