/*
 * Checks that libbox status objects behave as values: equals and hashCode follow every field,
 * nested objects and nulls included, and toString prints "Name{Field:value,...,}" with a trailing
 * comma. Each case builds objects with apply and compares them with copies that differ in a single
 * field, checking inequality in both directions where one side holds null.
 */
package io.nekohasekai.libbox

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Under Robolectric, so that the native library lives in the one class loader that every test uses.
@RunWith(RobolectricTestRunner::class)
class StatusValuesTest {
    /**
     * Every call sets the same fixed fields and only state varies, so two calls with an equal
     * state must compare equal; lastPickedAgeMs exceeds Int.MAX_VALUE, so the printed 40000000000
     * shows the Long is kept whole.
     */
    private fun clone(state: String?) = ChainCloneState().apply {
        this.state = state
        activeConns = 3
        lastPickedAgeMs = 40_000_000_000
        createdAgeMs = 7
        mtuConfigured = 1500
        mtuEffective = 1400
        mtuReason = "pmtu"
        rewritten = true
        lastError = null
    }

    @Test
    fun chainValuesCompareByTheirFields() {
        val a = clone("live")
        assertEquals("ChainCloneState{State:live,ActiveConns:3,LastPickedAgeMs:40000000000,CreatedAgeMs:7," +
            "MTUConfigured:1500,MTUEffective:1400,MTUReason:pmtu,Rewritten:true,LastError:null,}", a.toString())
        assertEquals(clone("live"), a)
        assertEquals(clone("live").hashCode(), a.hashCode())
        // A null state on either side of equals must give unequal, not throw.
        assertNotEquals(clone(null), a)
        assertNotEquals(a, clone(null))

        val p = ChainPosition().apply { tag = "proxy"; isGroup = true; errors = 2; clone = a }
        val q = ChainPosition().apply { tag = "proxy"; isGroup = true; errors = 2; clone = clone("live") }
        // The getter hands back the very instance stored, while q below holds an equal but
        // separate clone, so equals compares the nested object by its fields.
        assertSame(a, p.clone)
        assertEquals(q, p)
        assertEquals(q.hashCode(), p.hashCode())
        // Fields never set print their defaults (Now:null, Transparent:false, Disabled:false), and
        // the nested clone prints its own toString inline.
        assertEquals("ChainPosition{Tag:proxy,IsGroup:true,Now:null,Transparent:false,Disabled:false,Errors:2," +
            "Clone:$a,}", p.toString())
        q.clone = null
        assertNotEquals(q, p)
        assertNotEquals(p, q)

        val s = ChainState().apply { tag = "c"; dials = 5; errors = 1; clonesCreated = 2; clonesEvicted = 1; liveClones = 3 }
        assertEquals("ChainState{Tag:c,Dials:5,Errors:1,ClonesCreated:2,ClonesEvicted:1,LiveClones:3,}", s.toString())
        // Equal tags alone are not enough, because the counters take part in equals.
        assertNotEquals(ChainState().apply { tag = "c" }, s)

        val t = ChainToggleResult()
        assertNull(t.warmupError)
        assertEquals("ChainToggleResult{WarmupError:null,}", t.toString())
        assertEquals(ChainToggleResult(), t)
        t.warmupError = "timeout"
        assertNotEquals(ChainToggleResult(), t)
    }

    @Test
    fun dnsValuesCompareByTheirFields() {
        val g = DnsGroup()
        assertEquals(29791, g.hashCode())
        g.tag = "dns"; g.mode = "fallback"; g.current = "a"
        assertEquals("DnsGroup{Tag:dns,Mode:fallback,Current:a,}", g.toString())
        assertEquals(DnsGroup().apply { tag = "dns"; mode = "fallback"; current = "a" }, g)

        val at = DnsGroupAttempt().apply { server = "1.1.1.1"; serverType = "udp"; outcome = "ok"; rttMs = 12 }
        val at2 = DnsGroupAttempt().apply { server = "1.1.1.1"; serverType = "udp"; outcome = "ok"; rttMs = 13 }
        assertEquals("DnsGroupAttempt{Server:1.1.1.1,ServerType:udp,Outcome:ok,RTTMs:12,}", at.toString())
        // Only rttMs differs, by one, and the test expects the hash codes to differ by exactly one
        // as well.
        assertEquals(1, at2.hashCode() - at.hashCode())
        assertNotEquals(at2, at)

        val m = DnsGroupMember().apply {
            tag = "m"; serverType = "tls"; clean = true; liveErrors = 1; lastErrorAgeMs = 9; liveWins = 4; current = true; lastRTTMs = 40
        }
        assertEquals("DnsGroupMember{Tag:m,ServerType:tls,Clean:true,LiveErrors:1,LastErrorAgeMs:9,LiveWins:4," +
            "Current:true,LastRTTMs:40,}", m.toString())
        val flipped = DnsGroupMember().apply {
            tag = "m"; serverType = "tls"; clean = true; liveErrors = 1; lastErrorAgeMs = 9; liveWins = 4; current = false; lastRTTMs = 40
        }
        assertNotEquals(flipped, m)
        // Flipping only the Boolean current must change the hash as well as equality.
        assertNotEquals(flipped.hashCode(), m.hashCode())

        val q = DnsQuery().apply {
            domain = "example.org"; queryType = 28; rcode = 3; ttl = 60; source = "app"; failed = true
            error = "nxdomain"; dnsServer = "8.8.8.8"; dnsServerType = "udp"; fanned = true; survival = false
        }
        assertEquals("DnsQuery{Domain:example.org,QueryType:28,Rcode:3,TTL:60,Source:app,Failed:true," +
            "Error:nxdomain,DNSServer:8.8.8.8,DNSServerType:udp,Fanned:true,Survival:false,ProcessInfo:null,}", q.toString())
        val info = ProcessInfo()
        q.processInfo = info
        // processInfo keeps the stored instance; toString printed ProcessInfo:null before it was
        // set.
        assertSame(info, q.processInfo)
        assertNotEquals(DnsQuery().apply { domain = "example.org" }, q)
    }
}
