package com.miberix.redpillracoon

/**
 * Cuts at the first '/', e.g. "a@b/phone" becomes "a@b". Blank input gives "".
 */
internal fun bareJid(raw: String): String {
    var s = raw.trim()
    if (s.isEmpty()) return ""
    val slash = s.indexOf('/')
    if (slash >= 0) s = s.substring(0, slash)
    return s
}
