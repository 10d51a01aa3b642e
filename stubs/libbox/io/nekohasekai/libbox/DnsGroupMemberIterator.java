// Stand-in for the engine's Java bindings (gomobile): a type that the app names only in signatures.
package io.nekohasekai.libbox;

public interface DnsGroupMemberIterator {
}
