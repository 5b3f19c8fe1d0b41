// Project stand-in for the signature-verification server appliance (SVS). The appliance is a
// device and is not rebuilt here; this plain server only speaks its wire protocol on loopback.
package standin;

import java.util.Map;

/** UnionApp bank-specific commands (commands.md §3e), 0x10000803..0x1000080E. */
public final class UnionAppHandlers {
    private UnionAppHandlers() {
    }

    public static void register(Map<Integer, Handler> m) {
        // nothing yet
    }
}
