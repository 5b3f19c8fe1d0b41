// Project stand-in for the signature-verification server appliance (SVS). The appliance is a
// device and is not rebuilt here; this plain server only speaks its wire protocol on loopback.
package standin;

/** What a handler sees of the running stand-in server: its key store and settings. */
public interface StandIn {
    Keys getKeys();

    Settings getSettings();

    /** Connections currently open (logged in or not). */
    int getActiveConnections();
}
