// Project stand-in for the signature-verification server appliance (SVS). The appliance is a
// device and is not rebuilt here; this plain server only speaks its wire protocol on loopback.
package standin;

import java.util.Map;

/** Ciphers (commands.md §3a, §3c): symmetric encrypt/decrypt, hash, HMAC, KEK import, raw RSA/SM2 public-key encrypt and private-key decrypt. */
public final class CipherHandlers {
    private CipherHandlers() {
    }

    public static void register(Map<Integer, Handler> m) {
        // nothing yet
    }
}
