// Project stand-in for the signature-verification server appliance (SVS). The appliance is a
// device and is not rebuilt here; this plain server only speaks its wire protocol on loopback.
package standin;

import java.util.Map;

/** Certificates and PINs (commands.md §3b): signer cert by keyType, cert by label, cert status list, cert info, cert verification, SAF login / change PIN. */
public final class CertHandlers {
    private CertHandlers() {
    }

    public static void register(Map<Integer, Handler> m) {
        // nothing yet
    }
}
