// Stand-in for the engine's Java bindings (gomobile) and for the engine itself, which is Go code
// shipped as a native library: newService parses the JSON config; the service it returns opens
// the TUN that the config's tun inbound describes through the platform's openTun.
package io.nekohasekai.libbox;

import go.Seq;

import org.json.JSONObject;

public abstract class Libbox {
    static {
        Seq.touch();
    }

    private Libbox() {
    }

    public static void touch() {
    }

    /** A config that is not a JSON object fails here, with the parser's message. */
    public static BoxService newService(String config, PlatformInterface platform) throws Exception {
        // Only parses the JSON; libbox also checks every option and builds the service here.
        return new BoxService(new JSONObject(config), platform);
    }
}
