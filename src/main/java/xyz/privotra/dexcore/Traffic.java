/*
 * Holds up and down byte counters stored natively and reached by refnum, as returned by stats.
 * Each accessor reads or writes the native value directly.
 */
package xyz.privotra.dexcore;

import go.Seq;

import java.util.Arrays;

public final class Traffic implements Seq.Proxy {
    static {
        Dexcore.touch();
    }

    private final int refnum;

    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    /**
     * Allocates a fresh native object; the int constructor instead wraps a refnum the native side
     * already owns.
     */
    public Traffic() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }

    public Traffic(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

    private static native int __New();

    public final native long getUp();
    public final native void setUp(long v);

    public final native long getDown();
    public final native void setDown(long v);

    /**
     * Equality depends only on the two counter values, not on refnum identity.
     */
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof Traffic)) {
            return false;
        }
        Traffic that = (Traffic)o;
        if (this.getUp() != that.getUp()) {
            return false;
        }
        if (this.getDown() != that.getDown()) {
            return false;
        }
        return true;
    }

    @Override public int hashCode() {
        // Hashes the boxed Up and Down values in order, so it matches equals.
        return Arrays.hashCode(new Object[] {getUp(), getDown() });
    }

    @Override public String toString() {
        // A trailing comma stays before the brace, for example Traffic{Up:5,Down:9,}.
        StringBuilder b = new StringBuilder();
        b.append("Traffic").append("{");
        b.append("Up:").append(getUp()).append(",");
        b.append("Down:").append(getDown()).append(",");
        return b.append("}").toString();
    }
}
