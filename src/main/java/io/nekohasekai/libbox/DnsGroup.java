/*
 * Proxy for a Go-side DNS group holding tag, mode and current strings, each accessed natively per
 * call. members() returns a DnsGroupMemberIterator over the group's members. That iterator is not
 * part of equals, hashCode or toString, which compare and show only the three strings.
 */
package io.nekohasekai.libbox;

import go.Seq;

import java.util.Arrays;

// Proxied Go class.
public final class DnsGroup implements Seq.Proxy {
    static { Libbox.touch(); }
    
    /**
     * Adds a Go-side reference for refnum and returns it.
     */
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    public final int refnum;
    
    /**
     * Wraps a refnum already held on the Go side and registers it with Seq.
     */
    DnsGroup(int refnum) { Seq.trackGoRef(this.refnum = refnum, this); }
    
    private static native int __New();
    
    /**
     * Allocates a Go value through __New and tracks its refnum.
     */
    public DnsGroup() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }
    
    public final native String getTag();
    public final native void setTag(String v);
    
    public final native String getMode();
    public final native void setMode(String v);
    
    public final native String getCurrent();
    public final native void setCurrent(String v);
    
    public native DnsGroupMemberIterator members();
    
    /**
     * Three null-safe string checks in order tag, mode, current; members are not compared.
     */
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof DnsGroup)) {
            return false;
        }
        DnsGroup that = (DnsGroup)o;
        String thisTag = this.getTag();
        String thatTag = that.getTag();
        if (thisTag == null) {
            if (thatTag != null)
                return false;
        } else if (!thisTag.equals(thatTag)) return false;
        String thisMode = this.getMode();
        String thatMode = that.getMode();
        if (thisMode == null) {
            if (thatMode != null)
                return false;
        } else if (!thisMode.equals(thatMode)) return false;
        String thisCurrent = this.getCurrent();
        String thatCurrent = that.getCurrent();
        if (thisCurrent == null) {
            if (thatCurrent != null)
                return false;
        } else if (!thisCurrent.equals(thatCurrent)) return false;
        return true;
    }
    
    @Override public int hashCode() {
        // Arrays.hashCode folds the strings as 31 * (31 * (31 + h(tag)) + h(mode)) + h(current),
        // where a null string counts as 0.
        return java.util.Arrays.hashCode(new Object[] {getTag(), getMode(), getCurrent()    });
    }
    
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("DnsGroup").append("{");
        b.append("Tag:").append(getTag()).append(",");
        b.append("Mode:").append(getMode()).append(",");
        b.append("Current:").append(getCurrent()).append(",");
        b.append("}");
        return b.toString();
    }
}
