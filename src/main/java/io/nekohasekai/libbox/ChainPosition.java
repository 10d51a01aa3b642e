/*
 * Proxy for a Go record describing one position in a chain: a tag, a group flag, a Now string,
 * transparent and disabled flags, an error count and a nested ChainCloneState. Each accessor is
 * native, so reads and writes go to the Go value named by refnum. Equality, hashing and printing
 * cover all seven fields and reach into the nested clone through ChainCloneState's own equals,
 * hashCode and toString.
 */
package io.nekohasekai.libbox;

import go.Seq;

import java.util.Arrays;

// Proxied Go class.
public final class ChainPosition implements Seq.Proxy {
    static { Libbox.touch(); }
    
    /**
     * Adds a Go-side reference for refnum via Seq and returns the number so the handle can be
     * passed across the boundary.
     */
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    public final int refnum;
    
    /**
     * Wraps a refnum the Go side already owns, such as one returned through a
     * ChainPositionIterator, and registers it with Seq.
     */
    ChainPosition(int refnum) { Seq.trackGoRef(this.refnum = refnum, this); }
    
    private static native int __New();
    
    /**
     * Creates a new Go value through __New and tracks its refnum.
     */
    public ChainPosition() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }
    
    public final native String getTag();
    public final native void setTag(String v);
    
    public final native boolean getIsGroup();
    public final native void setIsGroup(boolean v);
    
    public final native String getNow();
    public final native void setNow(String v);
    
    public final native boolean getTransparent();
    public final native void setTransparent(boolean v);
    
    public final native boolean getDisabled();
    public final native void setDisabled(boolean v);
    
    public final native long getErrors();
    public final native void setErrors(long v);
    
    public final native ChainCloneState getClone();
    public final native void setClone(ChainCloneState v);
    
    /**
     * Checks tag, group flag, Now, the two flags and the error count before the nested clone,
     * returning false at the first difference.
     */
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof ChainPosition)) {
            return false;
        }
        ChainPosition that = (ChainPosition)o;
        String thisTag = this.getTag();
        String thatTag = that.getTag();
        if (thisTag == null) {
            if (thatTag != null)
                return false;
        } else if (!thisTag.equals(thatTag)) return false;
        if (this.getIsGroup() != that.getIsGroup())
            return false;
        String thisNow = this.getNow();
        String thatNow = that.getNow();
        if (thisNow == null) {
            if (thatNow != null)
                return false;
        } else if (!thisNow.equals(thatNow)) return false;
        if (this.getTransparent() != that.getTransparent())
            return false;
        if (this.getDisabled() != that.getDisabled())
            return false;
        if (this.getErrors() != that.getErrors())
            return false;
        // The nested clone is compared with ChainCloneState.equals, so two positions holding
        // distinct proxies whose clone fields match still count as equal; both null also matches.
        ChainCloneState thisClone = this.getClone();
        ChainCloneState thatClone = that.getClone();
        if (thisClone == null) {
            if (thatClone != null)
                return false;
        } else if (!thisClone.equals(thatClone)) return false;
        return true;
    }
    
    @Override public int hashCode() {
        // getClone() enters the array as an object, so its hash comes from
        // ChainCloneState.hashCode, or 0 when null, which keeps the result in step with equals.
        return java.util.Arrays.hashCode(new Object[] {getTag(), getIsGroup(), getNow(), getTransparent(), getDisabled(), getErrors(), getClone()    });
    }
    
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("ChainPosition").append("{");
        b.append("Tag:").append(getTag()).append(",");
        b.append("IsGroup:").append(getIsGroup()).append(",");
        b.append("Now:").append(getNow()).append(",");
        b.append("Transparent:").append(getTransparent()).append(",");
        b.append("Disabled:").append(getDisabled()).append(",");
        b.append("Errors:").append(getErrors()).append(",");
        // Appends the clone's own toString output, nesting its braces inside this one, or null
        // when there is none.
        b.append("Clone:").append(getClone()).append(",");
        b.append("}");
        return b.toString();
    }
}
