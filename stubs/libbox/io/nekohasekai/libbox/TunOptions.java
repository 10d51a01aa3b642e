// Stand-in for the engine's Java bindings (gomobile): what the engine asks of the TUN it wants opened.
package io.nekohasekai.libbox;

/**
 * Libbox's TunOptions has more getters, such as getStrictRoute and getExcludePackage.
 */
public interface TunOptions {
    int getMTU() throws Exception;

    RoutePrefixIterator getInet4Address() throws Exception;

    RoutePrefixIterator getInet6Address() throws Exception;

    StringIterator getDNSServerAddress() throws Exception;

    boolean getAutoRoute() throws Exception;

    RoutePrefixIterator getInet4RouteAddress() throws Exception;

    RoutePrefixIterator getInet6RouteAddress() throws Exception;
}
