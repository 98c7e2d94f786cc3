/*
 * Exposes native entry points for setting an asset directory and a socket protector, starting with
 * a config and a tun file descriptor, stopping, reading traffic counters and the version, and
 * running TCP pings and URL probes. Results come back as wrapper objects that refer to native data
 * by refnum.
 */
package xyz.privotra.dexcore;

import go.Seq;

public abstract class Dexcore {

    static {
        // Seq is touched before _init so its static setup has already run when the native package
        // initializer is called.
        Seq.touch();
        _init();
    }

    private Dexcore() {}

    // touch is called by the package proxies to ensure this class's static
    // initializer has run.
    public static void touch() {}

    private static native void _init();

    public static final String TunTag = "tun-in";

    public static native void setAssetDir(String dir);

    public static native void setProtector(Protector protector);

    public static native void start(String config, long tunFd);

    public static native void stop();

    public static native Traffic stats();

    public static native String version();

    public static native ProbeResult pingTCP(String host, long port, long timeoutMs);

    public static native ProbeResult probe(String config, String tag, String url, long timeoutMs, long maxBytes);

    public static final class proxyProtector implements Seq.Proxy, Protector {
        private final int refnum;

        @Override public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }

        /**
         * Registers this wrapper with Seq under refnum so the native side can reach it; incRefnum
         * adds another reference to the same refnum.
         */
        public proxyProtector(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

        public native boolean protect(long fd);
    }
}
