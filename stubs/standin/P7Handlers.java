// Project stand-in for the signature-verification server appliance (SVS). The appliance is a
// device and is not rebuilt here; this plain server only speaks its wire protocol on loopback.
package standin;

import java.util.Map;

/** PKCS#7 / GM/T 0010 signed and digested data (commands.md §3d): encode and decode SignedData, detached, DigestedData. */
public final class P7Handlers {
    private P7Handlers() {
    }

    public static void register(Map<Integer, Handler> m) {
        // nothing yet
    }
}
