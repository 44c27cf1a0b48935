package com.miberix.redpillracoon.core;

import go.Seq;

public abstract class Core {
    static {
        Seq.touch(); // for loading the shared libs
        _init();
    }
    private Core() {}

    // touch is called from other bound packages to initialize this package
    public static void touch() {}

    private static native void _init();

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

    public static native String normalizeJID(String s) throws Exception;

    public static native String normalizeLocalpart(String s) throws Exception;

    public static native boolean hasHiddenAuthKey(String domain);

    public static native String loadHiddenAuthKey(String domain) throws Exception;

    public static native String redactKey(String key);

    public static native String defaultsJSON();

    public static native String stubGroupRosterJSON();

    public static native String accountStatusURL();

    public static native void setAccountStatusURL(String value);

    public static native void setErrPendingApproval(Exception value);

    public static native void setErrPendingOrBadCreds(Exception value);

    public static native void setErrRejectedAccount(Exception value);

    public static native Exception getErrPendingApproval();

    public static native Exception getErrPendingOrBadCreds();

    public static native Exception getErrRejectedAccount();

    public static native Engine newEngine();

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
