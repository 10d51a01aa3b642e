/*
 * Proxy for a Go-side record of one DNS query: a domain, an int query type, rcode and TTL, a
 * source, a failed flag with an error string, the DNS server and its type, fanned and survival
 * flags, and a ProcessInfo. Each accessor is native, so values are read from or written to the Go
 * value named by refnum on every call. Four further native methods return iterators over answers,
 * group attempts, the group path and outbound strings. Those lists sit outside equals, hashCode
 * and toString, which use only the twelve field values.
 */
package io.nekohasekai.libbox;

import go.Seq;

import java.util.Arrays;

// Proxied Go class.
public final class DnsQuery implements Seq.Proxy {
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
     * Wraps a refnum already owned by the Go side and registers this proxy with Seq.
     */
    DnsQuery(int refnum) { Seq.trackGoRef(this.refnum = refnum, this); }
    
    private static native int __New();
    
    /**
     * __New allocates the Go value; its refnum is then tracked with Seq.
     */
    public DnsQuery() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }
    
    public final native String getDomain();
    public final native void setDomain(String v);
    
    public final native int getQueryType();
    public final native void setQueryType(int v);
    
    public final native int getRcode();
    public final native void setRcode(int v);
    
    public final native int getTTL();
    public final native void setTTL(int v);
    
    public final native String getSource();
    public final native void setSource(String v);
    
    public final native boolean getFailed();
    public final native void setFailed(boolean v);
    
    public final native String getError();
    public final native void setError(String v);
    
    public final native String getDNSServer();
    public final native void setDNSServer(String v);
    
    public final native String getDNSServerType();
    public final native void setDNSServerType(String v);
    
    public final native boolean getFanned();
    public final native void setFanned(boolean v);
    
    public final native boolean getSurvival();
    public final native void setSurvival(boolean v);
    
    public final native ProcessInfo getProcessInfo();
    public final native void setProcessInfo(ProcessInfo v);
    
    /**
     * Checks the twelve fields in declaration order and returns false at the first difference;
     * string and ProcessInfo fields match when both are null.
     */
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof DnsQuery)) {
            return false;
        }
        DnsQuery that = (DnsQuery)o;
        String thisDomain = this.getDomain();
        String thatDomain = that.getDomain();
        if (thisDomain == null) {
            if (thatDomain != null)
                return false;
        } else if (!thisDomain.equals(thatDomain)) return false;
        if (this.getQueryType() != that.getQueryType())
            return false;
        if (this.getRcode() != that.getRcode())
            return false;
        if (this.getTTL() != that.getTTL())
            return false;
        String thisSource = this.getSource();
        String thatSource = that.getSource();
        if (thisSource == null) {
            if (thatSource != null)
                return false;
        } else if (!thisSource.equals(thatSource)) return false;
        if (this.getFailed() != that.getFailed())
            return false;
        String thisError = this.getError();
        String thatError = that.getError();
        if (thisError == null) {
            if (thatError != null)
                return false;
        } else if (!thisError.equals(thatError)) return false;
        String thisDNSServer = this.getDNSServer();
        String thatDNSServer = that.getDNSServer();
        if (thisDNSServer == null) {
            if (thatDNSServer != null)
                return false;
        } else if (!thisDNSServer.equals(thatDNSServer)) return false;
        String thisDNSServerType = this.getDNSServerType();
        String thatDNSServerType = that.getDNSServerType();
        if (thisDNSServerType == null) {
            if (thatDNSServerType != null)
                return false;
        } else if (!thisDNSServerType.equals(thatDNSServerType)) return false;
        if (this.getFanned() != that.getFanned())
            return false;
        if (this.getSurvival() != that.getSurvival())
            return false;
        // ProcessInfo is compared with its own equals, so two queries pointing at distinct proxies
        // with matching process data count as equal.
        ProcessInfo thisProcessInfo = this.getProcessInfo();
        ProcessInfo thatProcessInfo = that.getProcessInfo();
        if (thisProcessInfo == null) {
            if (thatProcessInfo != null)
                return false;
        } else if (!thisProcessInfo.equals(thatProcessInfo)) return false;
        return true;
    }
    
    @Override public int hashCode() {
        // Hashes the twelve values equals compares; Failed, Fanned and Survival add 1231 or 1237,
        // ints add themselves, and a null ProcessInfo adds 0.
        return java.util.Arrays.hashCode(new Object[] {getDomain(), getQueryType(), getRcode(), getTTL(), getSource(), getFailed(), getError(), getDNSServer(), getDNSServerType(), getFanned(), getSurvival(), getProcessInfo()    });
    }
    
    /**
     * Prints the twelve fields with trailing commas, ProcessInfo through its own toString;
     * answers, attempts, group path and outbound are not shown.
     */
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("DnsQuery").append("{");
        b.append("Domain:").append(getDomain()).append(",");
        b.append("QueryType:").append(getQueryType()).append(",");
        b.append("Rcode:").append(getRcode()).append(",");
        b.append("TTL:").append(getTTL()).append(",");
        b.append("Source:").append(getSource()).append(",");
        b.append("Failed:").append(getFailed()).append(",");
        b.append("Error:").append(getError()).append(",");
        b.append("DNSServer:").append(getDNSServer()).append(",");
        b.append("DNSServerType:").append(getDNSServerType()).append(",");
        b.append("Fanned:").append(getFanned()).append(",");
        b.append("Survival:").append(getSurvival()).append(",");
        b.append("ProcessInfo:").append(getProcessInfo()).append(",");
        b.append("}");
        return b.toString();
    }
    /**
     * Answers are reachable only through this iterator, and equals and hashCode ignore them, so
     * two queries differing only in answers compare equal.
     */
    public native DnsAnswerIterator answers();
    /**
     * Iterator over the query's group attempts as DnsGroupAttempt proxies, not part of equality.
     */
    public native DnsGroupAttemptIterator attempts();
    /**
     * Strings of the group path, read from the Go side and not part of equality or printing.
     */
    public native StringIterator groupPath();
    /**
     * Outbound strings for the query, likewise left out of equals, hashCode and toString.
     */
    public native StringIterator outbound();
}
