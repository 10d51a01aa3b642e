/*
 * Java handle for a Go-side record of one clone's status: a state string, an active connection
 * count, two ages in milliseconds, a configured and an effective MTU with a reason string, a
 * rewritten flag and a last error. Every getter and setter is native, so the values live on the Go
 * side and each call reads or writes them there. The Java object keeps only the integer refnum
 * that names the Go value. equals, hashCode and toString are built from those nine getters, and
 * none of them consult the string iterator that stripped() returns.
 */
package io.nekohasekai.libbox;

import go.Seq;

import java.util.Arrays;

// Proxied Go class.
public final class ChainCloneState implements Seq.Proxy {
    static { Libbox.touch(); }
    
    /**
     * Raises the Go-side reference count for refnum through Seq and returns refnum, so the caller
     * can pass this handle across the boundary while the Go value stays held.
     */
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    /**
     * Integer handle naming the Go value; being final, one Java proxy stays tied to one Go object
     * for its whole life.
     */
    public final int refnum;
    
    /**
     * Wraps a refnum that already exists on the Go side, as when ChainPosition.getClone hands back
     * a clone state, and registers this proxy with Seq under that number.
     */
    ChainCloneState(int refnum) { Seq.trackGoRef(this.refnum = refnum, this); }
    
    private static native int __New();
    
    /**
     * __New allocates a fresh Go value and returns its refnum, which is then tracked the same way
     * the wrapping constructor does it.
     */
    public ChainCloneState() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }
    
    public final native String getState();
    public final native void setState(String v);
    
    public final native long getActiveConns();
    public final native void setActiveConns(long v);
    
    public final native long getLastPickedAgeMs();
    public final native void setLastPickedAgeMs(long v);
    
    public final native long getCreatedAgeMs();
    public final native void setCreatedAgeMs(long v);
    
    public final native int getMTUConfigured();
    public final native void setMTUConfigured(int v);
    
    public final native int getMTUEffective();
    public final native void setMTUEffective(int v);
    
    public final native String getMTUReason();
    public final native void setMTUReason(String v);
    
    public final native boolean getRewritten();
    public final native void setRewritten(boolean v);
    
    public final native String getLastError();
    public final native void setLastError(String v);
    
    public native StringIterator stripped();
    
    /**
     * Compares field by field through the native getters and stops at the first mismatch; a string
     * field matches when both sides are null or String.equals holds, and stripped() plays no part.
     */
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof ChainCloneState)) {
            return false;
        }
        ChainCloneState that = (ChainCloneState)o;
        String thisState = this.getState();
        String thatState = that.getState();
        if (thisState == null) {
            if (thatState != null)
                return false;
        } else if (!thisState.equals(thatState)) return false;
        if (this.getActiveConns() != that.getActiveConns())
            return false;
        if (this.getLastPickedAgeMs() != that.getLastPickedAgeMs())
            return false;
        if (this.getCreatedAgeMs() != that.getCreatedAgeMs())
            return false;
        if (this.getMTUConfigured() != that.getMTUConfigured())
            return false;
        if (this.getMTUEffective() != that.getMTUEffective())
            return false;
        String thisMTUReason = this.getMTUReason();
        String thatMTUReason = that.getMTUReason();
        if (thisMTUReason == null) {
            if (thatMTUReason != null)
                return false;
        } else if (!thisMTUReason.equals(thatMTUReason)) return false;
        if (this.getRewritten() != that.getRewritten())
            return false;
        String thisLastError = this.getLastError();
        String thatLastError = that.getLastError();
        if (thisLastError == null) {
            if (thatLastError != null)
                return false;
        } else if (!thisLastError.equals(thatLastError)) return false;
        return true;
    }
    
    @Override public int hashCode() {
        // Boxes the same nine values that equals compares, so equal proxies hash alike; a long
        // such as ActiveConns contributes (int)(v ^ (v >>> 32)), and Rewritten contributes 1231
        // for true or 1237 for false.
        return java.util.Arrays.hashCode(new Object[] {getState(), getActiveConns(), getLastPickedAgeMs(), getCreatedAgeMs(), getMTUConfigured(), getMTUEffective(), getMTUReason(), getRewritten(), getLastError()    });
    }
    
    /**
     * Each field is followed by a comma, the last one included, and null strings print as null, so
     * a value with every string null reads like ChainCloneState{State:null,...,LastError:null,}.
     */
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("ChainCloneState").append("{");
        b.append("State:").append(getState()).append(",");
        b.append("ActiveConns:").append(getActiveConns()).append(",");
        b.append("LastPickedAgeMs:").append(getLastPickedAgeMs()).append(",");
        b.append("CreatedAgeMs:").append(getCreatedAgeMs()).append(",");
        b.append("MTUConfigured:").append(getMTUConfigured()).append(",");
        b.append("MTUEffective:").append(getMTUEffective()).append(",");
        b.append("MTUReason:").append(getMTUReason()).append(",");
        b.append("Rewritten:").append(getRewritten()).append(",");
        b.append("LastError:").append(getLastError()).append(",");
        b.append("}");
        return b.toString();
    }
}
