// Stand-in for the engine's Java bindings (gomobile): the app's list of network interfaces, read by the engine.
package io.nekohasekai.libbox;

public interface NetworkInterfaceIterator {
    boolean hasNext();

    NetworkInterface next();
}
