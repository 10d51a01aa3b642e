// Stand-in for the engine's Java bindings (gomobile): an iterator of strings that the app and the engine hand each other.
package io.nekohasekai.libbox;

public interface StringIterator {
    boolean hasNext();

    String next();
}
