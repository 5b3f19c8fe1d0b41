// Project stand-in for the signature-verification server appliance (SVS). The appliance is a
// device and is not rebuilt here; this plain server only speaks its wire protocol on loopback.
package standin;

import java.nio.charset.Charset;

/**
 * Reader over one request's parameters (the bytes after the 12-byte header). Ints are 4 bytes
 * little-endian; {@code L(x)} fields are an int length followed by that many bytes. Reading past
 * the end throws {@link StandInException} with {@link StandInException#INVALID_PARAMETERS}.
 */
public final class Req {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final int command;
    private final byte[] params;
    private int pos;

    public Req(int command, byte[] params) {
        this.command = command;
        this.params = params == null ? new byte[0] : params;
    }

    public int command() {
        return command;
    }

    /** Next bare 4-byte little-endian int. */
    public int nextInt() throws StandInException {
        need(4);
        int v = Wire.getInt(params, pos);
        pos += 4;
        return v;
    }

    /** Next {@code L(x)} field: int length then bytes; length 0 gives an empty array. */
    public byte[] nextL() throws StandInException {
        int len = nextInt();
        if (len < 0) {
            throw new StandInException(StandInException.INVALID_PARAMETERS, "negative length " + len);
        }
        return nextRaw(len);
    }

    /** Next {@code L(x)} field read as UTF-8 text, trailing NUL bytes dropped (names, labels). */
    public String nextLString() throws StandInException {
        byte[] b = nextL();
        int n = b.length;
        while (n > 0 && b[n - 1] == 0) {
            n--;
        }
        return new String(b, 0, n, UTF8);
    }

    /** Next {@code n} bytes without a length prefix. */
    public byte[] nextRaw(int n) throws StandInException {
        need(n);
        byte[] out = new byte[n];
        System.arraycopy(params, pos, out, 0, n);
        pos += n;
        return out;
    }

    public int remaining() {
        return params.length - pos;
    }

    public boolean hasMore() {
        return pos < params.length;
    }

    private void need(int n) throws StandInException {
        if (n < 0 || params.length - pos < n) {
            throw new StandInException(StandInException.INVALID_PARAMETERS,
                    "request too short: need " + n + " bytes at offset " + pos + " of " + params.length);
        }
    }
}
