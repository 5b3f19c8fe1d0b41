// Project stand-in for the signature-verification server appliance (SVS). The appliance is a
// device and is not rebuilt here; this plain server only speaks its wire protocol on loopback.
package standin;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.encoders.Hex;

/**
 * The login frame (first frame on a connection): {@code I(total) I(version) I(session=123)
 * pwd[16|64] authCode[16|32] reserved[16]}. The server keeps the configured password string and
 * derives what each client variant sends from it:
 * <ul>
 * <li>60 (v1, beanV4.LoginRequest and legacy ReqLogin): the 8 password characters, zero padded;</li>
 * <li>108 (v1, LoginRequest, other passwords): SM3 of the first 8 bytes of SM4-ECB-decrypt(key
 * 16x00, hex2bytes(passwd));</li>
 * <li>124 (v2/v3): the same SM3, or SM3 of the decrypted text up to its 0x80 pad (legacy
 * ReqLogin), or the raw hex bytes (LoginRequest v2 other lengths, v3).</li>
 * </ul>
 */
public final class Login {
    public static final int V1 = 0x01000000;
    public static final int V2 = 0x02000000;
    public static final int V3 = 0x03000000;
    public static final int SESSION_ID = 123;

    private Login() {
    }

    /** True if the first three ints look like a login frame rather than a command. */
    public static boolean isLoginFrame(int total, int version, int session) {
        return session == SESSION_ID && (total == 60 || total == 108 || total == 124)
                && (version == V1 || version == V2 || version == V3);
    }

    /** Checks a whole login frame (all {@code total} bytes) against the configured password. */
    public static boolean check(byte[] frame, String passwd) {
        if (frame.length < 12 || passwd == null) {
            return false;
        }
        int total = Wire.getInt(frame, 0);
        int version = Wire.getInt(frame, 4);
        if (total != frame.length || !isLoginFrame(total, version, Wire.getInt(frame, 8))) {
            return false;
        }
        byte[] field;
        List<byte[]> expected = new ArrayList<byte[]>();
        if (total == 60) {
            if (version != V1) {
                return false;
            }
            field = Arrays.copyOfRange(frame, 12, 28);
            byte[] ascii = passwd.getBytes(Charset.forName("UTF-8"));
            if (ascii.length == 8) {
                expected.add(ascii);
            }
        } else {
            if ((total == 108) != (version == V1)) {
                return false;
            }
            field = Arrays.copyOfRange(frame, 12, 76);
            byte[] hex = hex(passwd);
            if (hex != null && hex.length > 0 && hex.length % 16 == 0) {
                byte[] plain = sm4EcbDecrypt(new byte[16], hex);
                expected.add(Keys.sm3(Arrays.copyOf(plain, 8)));
                int pad = plain.length - 1;
                while (pad >= 0 && plain[pad] != (byte) 0x80) {
                    pad--;
                }
                if (pad >= 0) {
                    expected.add(Keys.sm3(Arrays.copyOf(plain, pad)));
                }
            }
            if (hex != null && (total == 124 || passwd.length() == 64)) {
                expected.add(hex);
            }
        }
        for (byte[] e : expected) {
            if (matchesPadded(field, e)) {
                return true;
            }
        }
        return false;
    }

    static byte[] sm4EcbDecrypt(byte[] key, byte[] data) {
        SM4Engine e = new SM4Engine();
        e.init(false, new KeyParameter(key));
        byte[] out = new byte[data.length];
        for (int i = 0; i + 16 <= data.length; i += 16) {
            e.processBlock(data, i, out, i);
        }
        return out;
    }

    private static byte[] hex(String s) {
        try {
            return s.length() % 2 == 0 ? Hex.decode(s) : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static boolean matchesPadded(byte[] field, byte[] value) {
        if (value.length > field.length) {
            return false;
        }
        int diff = 0;
        for (int i = 0; i < field.length; i++) {
            diff |= field[i] ^ (i < value.length ? value[i] : 0);
        }
        return diff == 0;
    }
}
