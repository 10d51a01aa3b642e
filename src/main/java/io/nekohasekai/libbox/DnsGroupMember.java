/*
 * Proxy for a Go-side DNS group member: a tag, a server type, a clean flag, live error and win
 * counts, the age of the last error in milliseconds, a current flag and the last RTT in
 * milliseconds. Every accessor is native, so the values stay on the Go side and are fetched on
 * each call. equals, hashCode and toString all cover the same eight fields in the same order.
 */
package io.nekohasekai.libbox;

import go.Seq;

import java.util.Arrays;

// Proxied Go class.
public final class DnsGroupMember implements Seq.Proxy {
    static { Libbox.touch(); }
    
    /**
     * Adds a Go-side reference for refnum and returns it so the handle can cross the boundary.
     */
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    public final int refnum;
    
    /**
     * Wraps an existing Go refnum, such as one yielded by a DnsGroupMemberIterator, and registers
     * it with Seq.
     */
    DnsGroupMember(int refnum) { Seq.trackGoRef(this.refnum = refnum, this); }
    
    private static native int __New();
    
    /**
     * Allocates a Go value through __New and tracks its refnum.
     */
    public DnsGroupMember() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }
    
    public final native String getTag();
    public final native void setTag(String v);
    
    public final native String getServerType();
    public final native void setServerType(String v);
    
    public final native boolean getClean();
    public final native void setClean(boolean v);
    
    public final native int getLiveErrors();
    public final native void setLiveErrors(int v);
    
    public final native long getLastErrorAgeMs();
    public final native void setLastErrorAgeMs(long v);
    
    public final native int getLiveWins();
    public final native void setLiveWins(int v);
    
    public final native boolean getCurrent();
    public final native void setCurrent(boolean v);
    
    public final native int getLastRTTMs();
    public final native void setLastRTTMs(int v);
    
    /**
     * Strings first, null-safely, then flags and counts in declaration order; any mismatch returns
     * false at once.
     */
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof DnsGroupMember)) {
            return false;
        }
        DnsGroupMember that = (DnsGroupMember)o;
        String thisTag = this.getTag();
        String thatTag = that.getTag();
        if (thisTag == null) {
            if (thatTag != null)
                return false;
        } else if (!thisTag.equals(thatTag)) return false;
        String thisServerType = this.getServerType();
        String thatServerType = that.getServerType();
        if (thisServerType == null) {
            if (thatServerType != null)
                return false;
        } else if (!thisServerType.equals(thatServerType)) return false;
        if (this.getClean() != that.getClean())
            return false;
        if (this.getLiveErrors() != that.getLiveErrors())
            return false;
        if (this.getLastErrorAgeMs() != that.getLastErrorAgeMs())
            return false;
        if (this.getLiveWins() != that.getLiveWins())
            return false;
        if (this.getCurrent() != that.getCurrent())
            return false;
        if (this.getLastRTTMs() != that.getLastRTTMs())
            return false;
        return true;
    }
    
    @Override public int hashCode() {
        // Clean and Current add 1231 for true or 1237 for false, the int counts add themselves,
        // and LastErrorAgeMs adds (int)(v ^ (v >>> 32)), which equals v for any age from 0 to
        // Integer.MAX_VALUE.
        return java.util.Arrays.hashCode(new Object[] {getTag(), getServerType(), getClean(), getLiveErrors(), getLastErrorAgeMs(), getLiveWins(), getCurrent(), getLastRTTMs()    });
    }
    
    /**
     * Prints all eight fields in the order equals checks them, each followed by a comma.
     */
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("DnsGroupMember").append("{");
        b.append("Tag:").append(getTag()).append(",");
        b.append("ServerType:").append(getServerType()).append(",");
        b.append("Clean:").append(getClean()).append(",");
        b.append("LiveErrors:").append(getLiveErrors()).append(",");
        b.append("LastErrorAgeMs:").append(getLastErrorAgeMs()).append(",");
        b.append("LiveWins:").append(getLiveWins()).append(",");
        b.append("Current:").append(getCurrent()).append(",");
        b.append("LastRTTMs:").append(getLastRTTMs()).append(",");
        b.append("}");
        return b.toString();
    }
}
