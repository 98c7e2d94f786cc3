/*
 * Wraps one probe outcome whose five fields are stored natively and reached by refnum, so every
 * getter and setter crosses into native code. Objects come either from native calls such as
 * pingTCP and probe, which pass an existing refnum, or from the no-arg constructor, which
 * allocates a new native object.
 */
package xyz.privotra.dexcore;

import go.Seq;

import java.util.Arrays;

public final class ProbeResult implements Seq.Proxy {
    static {
        Dexcore.touch();
    }

    private final int refnum;

    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    /**
     * __New allocates the native object first, then the refnum is tracked so Seq keeps this
     * wrapper tied to it.
     */
    public ProbeResult() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }

    public ProbeResult(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

    private static native int __New();

    public final native boolean getOK();
    public final native void setOK(boolean v);

    public final native long getTTFBMs();
    public final native void setTTFBMs(long v);

    public final native long getMs();
    public final native void setMs(long v);

    public final native long getBytes();
    public final native void setBytes(long v);

    public final native String getError();
    public final native void setError(String v);

    /**
     * Two distinct wrappers are equal when all five values read through native getters match.
     * Error is compared null-safely, so two null errors count as equal.
     */
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof ProbeResult)) {
            return false;
        }
        ProbeResult that = (ProbeResult)o;
        if (this.getOK() != that.getOK()) {
            return false;
        }
        if (this.getTTFBMs() != that.getTTFBMs()) {
            return false;
        }
        if (this.getMs() != that.getMs()) {
            return false;
        }
        if (this.getBytes() != that.getBytes()) {
            return false;
        }
        if (this.getError() == null) {
            if (that.getError() != null) { return false; }
        } else if (!this.getError().equals(that.getError())) { return false; }
        return true;
    }

    @Override public int hashCode() {
        // The values are boxed into an array in field order, so objects that are equal under
        // equals get the same hash.
        return Arrays.hashCode(new Object[] {getOK(), getTTFBMs(), getMs(), getBytes(), getError() });
    }

    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        // Output keeps a trailing comma before the brace, for example
        // ProbeResult{OK:true,TTFBMs:12,Ms:40,Bytes:0,Error:null,}.
        b.append("ProbeResult").append("{");
        b.append("OK:").append(getOK()).append(",");
        b.append("TTFBMs:").append(getTTFBMs()).append(",");
        b.append("Ms:").append(getMs()).append(",");
        b.append("Bytes:").append(getBytes()).append(",");
        b.append("Error:").append(getError()).append(",");
        return b.append("}").toString();
    }
}
