// Project stand-in for the signature-verification server appliance (SVS). The appliance is a
// device and is not rebuilt here; this plain server only speaks its wire protocol on loopback.
package standin;

import java.util.Map;

/** Enveloped and signed-and-enveloped data (commands.md §3d): PKCS#7 / GM/T 0010 / CMS envelopes and the SAF envelope 0x365/0x366. */
public final class EnvelopeHandlers {
    private EnvelopeHandlers() {
    }

    public static void register(Map<Integer, Handler> m) {
        // nothing yet
    }
}
