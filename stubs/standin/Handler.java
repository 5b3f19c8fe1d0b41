// Project stand-in for the signature-verification server appliance (SVS). The appliance is a
// device and is not rebuilt here; this plain server only speaks its wire protocol on loopback.
package standin;

/**
 * Answers one command code. Read the parameters from {@code req} in wire order and return the
 * reply. Throw {@link StandInException} to answer an error code; any other exception is answered
 * with {@link StandInException#UNKNOWN} and logged to stderr.
 */
public interface Handler {
    Reply handle(Req req, StandIn ctx) throws Exception;
}
