/*
 * Proxy holding a single Go-side string, WarmupError, read and written natively on each call.
 * Equality, hashing and printing depend on that field alone, and refnum ties the Java object to
 * its Go value.
 */
package io.nekohasekai.libbox;

import go.Seq;

import java.util.Arrays;

// Proxied Go class.
public final class ChainToggleResult implements Seq.Proxy {
    static { Libbox.touch(); }
    
    /**
     * Adds a Go reference for refnum and returns it.
     */
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    public final int refnum;
    
    ChainToggleResult(int refnum) { Seq.trackGoRef(this.refnum = refnum, this); }
    
    private static native int __New();
    
    /**
     * __New creates the Go value and its refnum is tracked with Seq.
     */
    public ChainToggleResult() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }
    
    public final native String getWarmupError();
    public final native void setWarmupError(String v);
    
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof ChainToggleResult)) {
            return false;
        }
        ChainToggleResult that = (ChainToggleResult)o;
        String thisWarmupError = this.getWarmupError();
        String thatWarmupError = that.getWarmupError();
        // Two null errors count as equal; a null on one side only does not.
        if (thisWarmupError == null) {
            if (thatWarmupError != null)
                return false;
        } else if (!thisWarmupError.equals(thatWarmupError)) return false;
        return true;
    }
    
    @Override public int hashCode() {
        // With a null WarmupError the array holds one null and Arrays.hashCode gives 31 * 1 + 0 =
        // 31.
        return java.util.Arrays.hashCode(new Object[] {getWarmupError()    });
    }
    
    /**
     * A null error prints as ChainToggleResult{WarmupError:null,}.
     */
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("ChainToggleResult").append("{");
        b.append("WarmupError:").append(getWarmupError()).append(",");
        b.append("}");
        return b.toString();
    }
}
