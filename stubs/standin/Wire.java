// Project stand-in for the signature-verification server appliance (SVS). The appliance is a
// device and is not rebuilt here; this plain server only speaks its wire protocol on loopback.
package standin;

/** The one place that fixes the wire byte order: every int is 4 bytes, little-endian. */
public final class Wire {
    private Wire() {
    }

    public static int getInt(byte[] b, int off) {
        return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8 | (b[off + 2] & 0xFF) << 16 | (b[off + 3] & 0xFF) << 24;
    }

    public static void putInt(byte[] b, int off, int v) {
        b[off] = (byte) v;
        b[off + 1] = (byte) (v >>> 8);
        b[off + 2] = (byte) (v >>> 16);
        b[off + 3] = (byte) (v >>> 24);
    }
}
