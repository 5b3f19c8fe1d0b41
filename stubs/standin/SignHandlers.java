// Project stand-in for the signature-verification server appliance (SVS). The appliance is a
// device and is not rebuilt here; this plain server only speaks its wire protocol on loopback.
package standin;

import java.util.Map;

/** Raw asymmetric signatures (commands.md §3c): public keys, RSA PKCS#1/PSS, SM2, ECDSA and EdDSA sign and verify. */
public final class SignHandlers {
    private SignHandlers() {
    }

    public static void register(Map<Integer, Handler> m) {
        // nothing yet
    }
}
