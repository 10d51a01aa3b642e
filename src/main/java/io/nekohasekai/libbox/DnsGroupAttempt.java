/*
 * Proxy for one Go-side record of a DNS group attempt: server, server type and outcome strings
 * plus an int round-trip time in milliseconds. Each accessor calls into native code on the Go
 * value named by refnum. equals and hashCode cover all four fields, and toString lists them in the
 * same order.
 */
package io.nekohasekai.libbox;

import go.Seq;

import java.util.Arrays;

// Proxied Go class.
public final class DnsGroupAttempt implements Seq.Proxy {
    static { Libbox.touch(); }
    
    /**
     * Adds a Go reference for refnum via Seq and returns it.
     */
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    public final int refnum;
    
    /**
     * Wraps an existing Go refnum, such as one yielded by a DnsGroupAttemptIterator, and registers
     * it.
     */
    DnsGroupAttempt(int refnum) { Seq.trackGoRef(this.refnum = refnum, this); }
    
    private static native int __New();
    
    /**
     * __New creates the Go value and its refnum is tracked with Seq.
     */
    public DnsGroupAttempt() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }
    
    public final native String getServer();
    public final native void setServer(String v);
    
    public final native String getServerType();
    public final native void setServerType(String v);
    
    public final native String getOutcome();
    public final native void setOutcome(String v);
    
    public final native int getRTTMs();
    public final native void setRTTMs(int v);
    
    /**
     * Compares the three strings null-safely, then the RTT, returning false at the first
     * difference.
     */
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof DnsGroupAttempt)) {
            return false;
        }
        DnsGroupAttempt that = (DnsGroupAttempt)o;
        String thisServer = this.getServer();
        String thatServer = that.getServer();
        if (thisServer == null) {
            if (thatServer != null)
                return false;
        } else if (!thisServer.equals(thatServer)) return false;
        String thisServerType = this.getServerType();
        String thatServerType = that.getServerType();
        if (thisServerType == null) {
            if (thatServerType != null)
                return false;
        } else if (!thisServerType.equals(thatServerType)) return false;
        String thisOutcome = this.getOutcome();
        String thatOutcome = that.getOutcome();
        if (thisOutcome == null) {
            if (thatOutcome != null)
                return false;
        } else if (!thisOutcome.equals(thatOutcome)) return false;
        if (this.getRTTMs() != that.getRTTMs())
            return false;
        return true;
    }
    
    @Override public int hashCode() {
        // RTTMs boxes to Integer, whose hash is the value itself, so an RTT of 12 adds 12 at the
        // last folding step after the three strings.
        return java.util.Arrays.hashCode(new Object[] {getServer(), getServerType(), getOutcome(), getRTTMs()    });
    }
    
    /**
     * Fields print in declaration order, each with a trailing comma; null strings print as null.
     */
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("DnsGroupAttempt").append("{");
        b.append("Server:").append(getServer()).append(",");
        b.append("ServerType:").append(getServerType()).append(",");
        b.append("Outcome:").append(getOutcome()).append(",");
        b.append("RTTMs:").append(getRTTMs()).append(",");
        b.append("}");
        return b.toString();
    }
}
