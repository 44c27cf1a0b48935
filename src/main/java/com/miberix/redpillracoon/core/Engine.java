package com.miberix.redpillracoon.core;

import go.Seq;

import java.util.Arrays;

public final class Engine implements Seq.Proxy {
    static {
        Core.touch();
    }

    private final int refnum;

    @Override
    public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    public Engine() {
        this.refnum = __NewEngine();
        Seq.trackGoRef(refnum, this);
    }

    Engine(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    private static native int __NewEngine();

    public native void setListener(EventListener listener);

    public native void setWebSocketURL(String value);

    public native void setSignInTsnet(boolean value);

    public native String status();

    public native void connectTailnet(String hostname, String authTicket, String controlURL) throws Exception;

    public native void login(String jid, String password, String resource, boolean insecureSkipVerify) throws Exception;

    public native void signIn(String email, String password, String publicWebURL) throws Exception;

    public native void joinGroup(String room) throws Exception;

    public native void createGroup(String room) throws Exception;

    public native void send(String peer, String body) throws Exception;

    public native void sendGroup(String room, String body) throws Exception;

    public native String snapshotJSON();

    public native void disconnect() throws Exception;

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof Engine)) {
            return false;
        }
        Engine that = (Engine)o;
        return true;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] {  });
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("Engine").append("{");
        return b.append("}").toString();
    }
}
