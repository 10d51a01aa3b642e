// Stand-in for the engine's Java bindings (gomobile): the engine's routes and addresses of a TUN.
package io.nekohasekai.libbox;

public interface RoutePrefixIterator {
    boolean hasNext();

    RoutePrefix next();
}
