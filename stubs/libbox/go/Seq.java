// Stand-in for gomobile's go.Seq, the bridge of the engine's Java bindings: it loads the native
// library gojni (stubs/libbox/gojni.c here) and keeps the Go-side reference counts of the proxies.
package go;

import java.lang.ref.Cleaner;

public class Seq {
    private static final Cleaner CLEANER = Cleaner.create();

    static {
        System.loadLibrary("gojni");
    }

    public static void touch() {
    }

    /** A Java object standing for a Go object, known to both sides by its refnum. */
    public interface Proxy {
        int incRefnum();
    }

    /** Takes one more Go-side reference to refnum, for a proxy handed to the Go side. */
    public static void incGoRef(int refnum, Proxy obj) {
        incRef(refnum);
    }

    /** Drops the proxy's Go-side reference once the proxy itself is unreachable. */
    public static void trackGoRef(int refnum, Proxy obj) {
        CLEANER.register(obj, () -> decRef(refnum));
    }

    private static native void incRef(int refnum);

    private static native void decRef(int refnum);
}
