// Project stand-in for the signature-verification server appliance (SVS). The appliance is a
// device and is not rebuilt here; this plain server only speaks its wire protocol on loopback.
package standin;

/**
 * Thrown by a handler (or a helper it calls) to answer a command with a non-zero error code.
 * The server turns it into a header-only reply carrying {@link #getCode()}. Codes follow the
 * client's {@code device2.bean.SwError} (GM/T 0018 "SDR_*" numbering).
 */
public class StandInException extends Exception {
    private static final long serialVersionUID = 1L;

    /** SDR_UNKNOWERR: any unexpected failure. */
    public static final int UNKNOWN = 0x01000001;
    /** SDR_NOTSUPPORT: command (function) not supported — used for unknown command codes. */
    public static final int NOT_SUPPORTED = 0x01000002;
    /** SDR_PARDENY: permission denied — used for a refused login. */
    public static final int LOGIN_DENIED = 0x01000007;
    /** SDR_KEYNOTEXIST: container, key, certificate or index not found. */
    public static final int KEY_NOT_EXIST = 0x01000008;
    /** SDR_ALGNOTSUPPORT. */
    public static final int ALG_NOT_SUPPORTED = 0x01000009;
    /** SDR_ALGMODNOTSUPPORT. */
    public static final int MODE_NOT_SUPPORTED = 0x0100000A;
    /** SDR_VERIFYERR: a signature or certificate did not verify. */
    public static final int VERIFY_FAILED = 0x0100000E;
    /** SWR_INVALID_PACKAGE / SWR_INVALID_PARAMETERS: malformed request or bad parameter. */
    public static final int INVALID_PARAMETERS = 0x01010005;

    private final int code;

    public StandInException(int code) {
        this(code, null);
    }

    public StandInException(int code, String message) {
        super(String.format("0x%08X", code) + (message == null ? "" : " " + message));
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
