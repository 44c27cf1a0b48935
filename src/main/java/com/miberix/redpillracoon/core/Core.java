/*
 * Holds the app-wide constants, the JID normalizer and the native entry points that the rest of
 * the package calls. Loading the class runs Seq.touch() and then _init() once, so a class that
 * calls Core.touch() first has the shared libraries in place before its own native calls.
 * normalizeJID is plain Java, and Engine runs it before every login and every direct message.
 * accountStatusURL is a volatile static, so a value set on one thread is seen by readers on other
 * threads.
 */
package com.miberix.redpillracoon.core;

import go.Seq;

import java.util.Locale;

public abstract class Core {
    static {
        Seq.touch(); // for loading the shared libs
        _init();
    }
    /**
     * Private constructor on an abstract class: Core is never instantiated, and every member is
     * static.
     */
    private Core() {}

    // touch is called from other bound packages to initialize this package
    public static void touch() {}

    private static void _init() {}

    public static final String AppName = "RedPillRacoon";
    public static final String DefaultXMPPHost = "xmpp-node.example:5222";
    public static final String DefaultXMPPWSURL = "wss://xmpp.chat-host.example/xmpp-websocket";
    public static final String XMPPDomain = "chat-host.example";
    public static final String PublicWebHost = "chat-host.example";
    public static final String DefaultPublicWebURL = "https://chat-host.example";
    public static final String DefaultResource = "redpillracoon";
    public static final String DefaultHostname = "rpr-android";
    public static final String FriendTag = "tag:xmpp-friend";
    public static final boolean LabSkipTLS = true;

    /**
     * Trimmed and lowercased, any "/resource" cut, "@" + XMPPDomain added when there is no domain.
     * Throws for a blank name or one a JID can't hold.
     */
    public static String normalizeJID(String s) throws Exception {
        // A null name is treated as empty, so it reaches the "Enter a username" error rather than
        // failing here; "  Alice/Phone " becomes "alice/phone".
        String jid = s == null ? "" : s.trim().toLowerCase(Locale.ROOT);
        int slash = jid.indexOf('/');
        // The resource is cut before the empty check, so an input of "/x" counts as blank.
        if (slash >= 0) jid = jid.substring(0, slash);
        if (jid.isEmpty()) throw new Exception("Enter a username");
        // A bare localpart such as "bob" becomes "bob@" + XMPPDomain.
        if (jid.indexOf('@') < 0) jid += "@" + XMPPDomain;
        int at = jid.indexOf('@');
        // Rejects "@host" (at is 0), "bob@" (at is last), "a@b@c" (a second '@'), and any
        // whitespace inside, such as "a b@c", because \\S+ must match the whole string; s cannot
        // be null at this point since null already threw as blank.
        if (at == 0 || at == jid.length() - 1 || jid.indexOf('@', at + 1) >= 0 || !jid.matches("\\S+")) {
            throw new Exception("Not a valid username: " + s.trim());
        }
        return jid;
    }

    public static native String normalizeLocalpart(String s) throws Exception;

    public static native boolean hasHiddenAuthKey(String domain);

    public static native String loadHiddenAuthKey(String domain) throws Exception;

    public static native String redactKey(String key);

    public static native String defaultsJSON();

    /** The built-in groups, listed before they are open on the server. */
    public static String stubGroupRosterJSON() {
        // A fixed JSON array built without any server call; every entry has an id prefixed "muc:"
        // and stub set to true.
        return "[{\"id\":\"muc:lobby\",\"title\":\"Lobby\",\"stub\":true},"
            + "{\"id\":\"muc:night-crew\",\"title\":\"Night crew\",\"stub\":true}]";
    }

    private static volatile String accountStatusURL = "https://rpr.example";

    public static String accountStatusURL() {
        return accountStatusURL;
    }

    public static void setAccountStatusURL(String value) {
        accountStatusURL = value;
    }

    public static native void setErrPendingApproval(Exception value);

    public static native void setErrPendingOrBadCreds(Exception value);

    public static native void setErrRejectedAccount(Exception value);

    public static native Exception getErrPendingApproval();

    public static native Exception getErrPendingOrBadCreds();

    public static native Exception getErrRejectedAccount();

    public static native Engine newEngine();

    /**
     * Wraps a listener identified by refnum on the other side of Seq; the constructor registers it
     * with trackGoRef, and incRefnum adds a reference each time the refnum is handed back.
     */
    private static final class proxyEventListener implements EventListener, Seq.Proxy {
        private final int refnum;

        public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }

        proxyEventListener(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

        public native void onLog(String text);
        public native void onStatus(String status);
        public native void onMessage(String peer, String direction, String body);
        public native void onError(String message);

    }
}
