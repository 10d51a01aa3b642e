// Stand-in for the engine's Java bindings (gomobile): where the app reports the default network interface to the engine.
package io.nekohasekai.libbox;

public interface InterfaceUpdateListener {
    void updateDefaultInterface(String interfaceName, int interfaceIndex, boolean isExpensive, boolean isConstrained);
}
