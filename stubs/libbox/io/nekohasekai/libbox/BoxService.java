// Stand-in for the engine's running service (Go code shipped as a native library): start opens
// the TUN of the config's tun inbound through the platform, close ends the service.
package io.nekohasekai.libbox;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class BoxService {
    private final JSONObject config;
    private final PlatformInterface platform;
    private boolean closed;

    BoxService(JSONObject config, PlatformInterface platform) {
        this.config = config;
        this.platform = platform;
    }

    /**
     * Only opens one TUN per tun inbound through the platform and starts nothing else, whereas
     * libbox's start runs the whole service that the config describes.
     */
    public void start() throws Exception {
        if (closed) {
            throw new Exception("service closed");
        }
        JSONArray inbounds = config.optJSONArray("inbounds");
        for (int i = 0; inbounds != null && i < inbounds.length(); i++) {
            JSONObject inbound = inbounds.getJSONObject(i);
            if ("tun".equals(inbound.optString("type"))) {
                int fd = platform.openTun(new Tun(inbound));
                if (fd < 0) {
                    throw new Exception("open tun: invalid file descriptor " + fd);
                }
            }
        }
    }

    /**
     * Only marks the service closed and leaves the descriptors from openTun open, whereas libbox's
     * close shuts down the running service.
     */
    public void close() {
        closed = true;
    }

    /** The TunOptions of one tun inbound: mtu, address, auto_route and route_address. */
    private static final class Tun implements TunOptions {
        private final JSONObject inbound;

        Tun(JSONObject inbound) {
            this.inbound = inbound;
        }

        @Override public int getMTU() {
            return inbound.optInt("mtu");
        }

        @Override public RoutePrefixIterator getInet4Address() throws Exception {
            return prefixes("address", false);
        }

        @Override public RoutePrefixIterator getInet6Address() throws Exception {
            return prefixes("address", true);
        }

        /** The host part of each tun address. */
        @Override public StringIterator getDNSServerAddress() throws Exception {
            List<String> hosts = new ArrayList<>();
            for (RoutePrefix prefix : list("address")) {
                hosts.add(prefix.address());
            }
            Iterator<String> it = hosts.iterator();
            return new StringIterator() {
                @Override public boolean hasNext() {
                    return it.hasNext();
                }

                @Override public String next() {
                    return it.next();
                }
            };
        }

        @Override public boolean getAutoRoute() {
            return inbound.optBoolean("auto_route");
        }

        @Override public RoutePrefixIterator getInet4RouteAddress() throws Exception {
            return prefixes("route_address", false);
        }

        @Override public RoutePrefixIterator getInet6RouteAddress() throws Exception {
            return prefixes("route_address", true);
        }

        private RoutePrefixIterator prefixes(String key, boolean inet6) throws Exception {
            List<RoutePrefix> family = new ArrayList<>();
            for (RoutePrefix prefix : list(key)) {
                if (prefix.address().contains(":") == inet6) {
                    family.add(prefix);
                }
            }
            Iterator<RoutePrefix> it = family.iterator();
            return new RoutePrefixIterator() {
                @Override public boolean hasNext() {
                    return it.hasNext();
                }

                @Override public RoutePrefix next() {
                    return it.next();
                }
            };
        }

        /** A key's "address/prefix" entries, given as one string or as a list of them. */
        private List<RoutePrefix> list(String key) throws Exception {
            JSONArray values = inbound.optJSONArray(key);
            if (values == null) {
                values = new JSONArray();
                if (inbound.has(key)) {
                    values.put(inbound.getString(key));
                }
            }
            List<RoutePrefix> out = new ArrayList<>();
            for (int i = 0; i < values.length(); i++) {
                String entry = values.getString(i);
                int slash = entry.indexOf('/');
                if (slash < 0) {
                    throw new Exception("invalid " + key + ": " + entry);
                }
                out.add(new RoutePrefix(entry.substring(0, slash), Integer.parseInt(entry.substring(slash + 1))));
            }
            return out;
        }
    }
}
