/*
 * Proxy for an invite record held on the native side of the Seq bridge and identified by refnum;
 * the four fields are read and written only through native getters and setters and are never
 * stored in this object. A new Invite either allocates a record through __New or wraps a refnum
 * that was handed over, and both paths register it with Seq.trackGoRef. equals, hashCode and
 * toString call the getters each time, so they reflect the record's current values rather than a
 * snapshot.
 */
package com.miberix.redpillracoon.core;

import go.Seq;

import java.util.Arrays;

public final class Invite implements Seq.Proxy {
    static {
        Core.touch();
    }

    private final int refnum;

    @Override
    public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    /**
     * Package-private: wraps an existing refnum instead of allocating a new record.
     */
    Invite(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    public Invite() {
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }

    private static native int __New();

    public final native String getAuthKey();

    public final native void setAuthKey(String v);

    public final native String getJID();

    public final native void setJID(String v);

    public final native String getXMPPHost();

    public final native void setXMPPHost(String v);

    public final native String getHostname();

    public final native void setHostname(String v);

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof Invite)) {
            return false;
        }
        Invite that = (Invite)o;
        // Each field comparison is null-safe: two nulls count as equal, and any single differing
        // field makes the invites unequal.
        String thisAuthKey = getAuthKey();
        String thatAuthKey = that.getAuthKey();
        if (thisAuthKey == null) {
            if (thatAuthKey != null) {
                return false;
            }
        } else if (!thisAuthKey.equals(thatAuthKey)) {
            return false;
        }
        String thisJID = getJID();
        String thatJID = that.getJID();
        if (thisJID == null) {
            if (thatJID != null) {
                return false;
            }
        } else if (!thisJID.equals(thatJID)) {
            return false;
        }
        String thisXMPPHost = getXMPPHost();
        String thatXMPPHost = that.getXMPPHost();
        if (thisXMPPHost == null) {
            if (thatXMPPHost != null) {
                return false;
            }
        } else if (!thisXMPPHost.equals(thatXMPPHost)) {
            return false;
        }
        String thisHostname = getHostname();
        String thatHostname = that.getHostname();
        if (thisHostname == null) {
            if (thatHostname != null) {
                return false;
            }
        } else if (!thisHostname.equals(thatHostname)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal invites hash alike;
        // Arrays.hashCode accepts null elements.
        return Arrays.hashCode(new Object[]{getAuthKey(), getJID(), getXMPPHost(), getHostname()});
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("Invite").append("{");
        b.append("AuthKey:").append(getAuthKey()).append(",");
        b.append("JID:").append(getJID()).append(",");
        b.append("XMPPHost:").append(getXMPPHost()).append(",");
        b.append("Hostname:").append(getHostname()).append(",");
        return b.append("}").toString();
    }
}
