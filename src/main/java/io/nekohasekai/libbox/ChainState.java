/*
 * Proxy for Go-side counters of one chain, identified by a tag: dials, errors, clones created,
 * clones evicted and live clones. Each value is read or written natively per call. positions()
 * returns a ChainPositionIterator over the chain's positions, which equals, hashCode and toString
 * leave out, so two states with equal counters but different positions compare equal.
 */
package io.nekohasekai.libbox;

import go.Seq;

import java.util.Arrays;

// Proxied Go class.
public final class ChainState implements Seq.Proxy {
    static { Libbox.touch(); }
    
    /**
     * Adds a Go-side reference for refnum through Seq and returns it for passing the handle
     * onward.
     */
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    public final int refnum;
    
    /**
     * Wraps an existing Go refnum and registers this proxy with Seq.
     */
    ChainState(int refnum) { Seq.trackGoRef(this.refnum = refnum, this); }
    
    private static native int __New();
    
    /**
     * __New allocates the Go value; its refnum is then tracked like the wrapping constructor's.
     */
    public ChainState() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }
    
    public final native String getTag();
    public final native void setTag(String v);
    
    public final native long getDials();
    public final native void setDials(long v);
    
    public final native long getErrors();
    public final native void setErrors(long v);
    
    public final native long getClonesCreated();
    public final native void setClonesCreated(long v);
    
    public final native long getClonesEvicted();
    public final native void setClonesEvicted(long v);
    
    public final native long getLiveClones();
    public final native void setLiveClones(long v);
    
    public native ChainPositionIterator positions();
    
    /**
     * Null-safe tag check first, then the five long counters in declaration order; the first
     * difference returns false.
     */
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof ChainState)) {
            return false;
        }
        ChainState that = (ChainState)o;
        String thisTag = this.getTag();
        String thatTag = that.getTag();
        if (thisTag == null) {
            if (thatTag != null)
                return false;
        } else if (!thisTag.equals(thatTag)) return false;
        if (this.getDials() != that.getDials())
            return false;
        if (this.getErrors() != that.getErrors())
            return false;
        if (this.getClonesCreated() != that.getClonesCreated())
            return false;
        if (this.getClonesEvicted() != that.getClonesEvicted())
            return false;
        if (this.getLiveClones() != that.getLiveClones())
            return false;
        return true;
    }
    
    @Override public int hashCode() {
        // Six values in the order equals uses; each long counter hashes as (int)(v ^ (v >>> 32)),
        // so for example 5 dials contribute 5.
        return java.util.Arrays.hashCode(new Object[] {getTag(), getDials(), getErrors(), getClonesCreated(), getClonesEvicted(), getLiveClones()    });
    }
    
    /**
     * Prints the tag and counters only, each followed by a comma, with no position data.
     */
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("ChainState").append("{");
        b.append("Tag:").append(getTag()).append(",");
        b.append("Dials:").append(getDials()).append(",");
        b.append("Errors:").append(getErrors()).append(",");
        b.append("ClonesCreated:").append(getClonesCreated()).append(",");
        b.append("ClonesEvicted:").append(getClonesEvicted()).append(",");
        b.append("LiveClones:").append(getLiveClones()).append(",");
        b.append("}");
        return b.toString();
    }
}
