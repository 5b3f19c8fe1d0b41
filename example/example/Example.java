/*
 * Runs one pass over the SDK API: it loads a settings file (the first argument, or
 * example/swsvs.ini), prints 16 random bytes, signs a message with container SVS_KEY, fetches that
 * container's public key and verifies the signature with it, printing each result in hex.
 */
package example;

import com.quatetix.svs.SVSCrypto;
import com.quatetix.svs.SVSFactory;
import org.bouncycastle.util.encoders.Hex;

/**
 * Starts the SDK from a settings file, asks the server for random bytes, and signs and verifies a
 * message with the SM2 key of container SVS_KEY.
 *
 * Usage: java example.Example [swsvs.ini]
 */
public class Example {

    public static void main(String[] args) throws Exception {
        String config = args.length > 0 ? args[0] : "example/swsvs.ini";
        SVSCrypto crypto = SVSFactory.getInstance(config);
        try {
            System.out.println("random: " + Hex.toHexString(crypto.saf_GenRandom(16)));

            byte[] container = "SVS_KEY".getBytes("UTF-8");
            byte[] message = "Pay 100.00 to account 6222020000000001".getBytes("UTF-8");
            byte[] signature = crypto.saf_EccSign(container, 0x00020200, message);
            System.out.println("SM2 signature: " + Hex.toHexString(signature));
            byte[] publicKey = crypto.saf_GetEccPublicKey(container, 0x00020200);
            System.out.println("verified: " + crypto.saf_EccVerifySign(publicKey, 0x00020200, message, signature));
        } finally {
            // This runs even when a call above throws, so the instance from getInstance is always
            // released.
            SVSFactory.releaseInstance();
        }
    }
}
