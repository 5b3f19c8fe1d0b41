// Project stand-in for the signature-verification server appliance (SVS). The appliance is a
// device and is not rebuilt here; this plain server only speaks its wire protocol on loopback.
package standin;

import java.io.ByteArrayOutputStream;

/**
 * Builder of one reply: {@code [total][taskSN][errorCode][body]}, ints little-endian. Most
 * successes are {@code Reply.ok().l(result)}; status-only successes are {@code Reply.ok()}
 * (header only); errors are {@code Reply.error(code)} and always go out header-only.
 */
public final class Reply {
    private final int code;
    private final ByteArrayOutputStream body = new ByteArrayOutputStream();

    private Reply(int code) {
        this.code = code;
    }

    public static Reply ok() {
        return new Reply(0);
    }

    public static Reply error(int code) {
        return new Reply(code);
    }

    /** Appends a bare 4-byte little-endian int. */
    public Reply i(int v) {
        byte[] b = new byte[4];
        Wire.putInt(b, 0, v);
        body.write(b, 0, 4);
        return this;
    }

    /** Appends {@code L(x)}: int length then the bytes; null is written as length 0. */
    public Reply l(byte[] data) {
        if (data == null) {
            return i(0);
        }
        i(data.length);
        body.write(data, 0, data.length);
        return this;
    }

    public int code() {
        return code;
    }

    /** The body as it would be sent (empty for an error reply). */
    public byte[] body() {
        return code == 0 ? body.toByteArray() : new byte[0];
    }

    /** The whole frame, with the given taskSN echoed. */
    public byte[] toFrame(int taskSN) {
        byte[] b = body();
        byte[] frame = new byte[12 + b.length];
        Wire.putInt(frame, 0, frame.length);
        Wire.putInt(frame, 4, taskSN);
        Wire.putInt(frame, 8, code);
        System.arraycopy(b, 0, frame, 12, b.length);
        return frame;
    }
}
