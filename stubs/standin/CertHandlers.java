// Project stand-in for the signature-verification server appliance (SVS). The appliance is a
// device and is not rebuilt here; this plain server only speaks its wire protocol on loopback.
package standin;

import java.security.cert.X509Certificate;
import java.util.Map;

/** Certificates and PINs (commands.md §3b): signer cert by keyType, cert by label, cert status list, cert info, cert verification, SAF login / change PIN. */
public final class CertHandlers {
    public static final int SWC_SAF_GET_SM2_PUB_KEY = 0x10000325;
    public static final int SWC_SAF_GET_CERT_INFO = 0x10000216;

    private CertHandlers() {
    }

    public static void register(Map<Integer, Handler> m) {
        m.put(SWC_SAF_GET_SM2_PUB_KEY, new Handler() {
            @Override
            public Reply handle(Req req, StandIn ctx) throws Exception {
                // L(container) I(keyUsage 0x20200/0x20800) -> L(SubjectPublicKeyInfo DER).
                Keys.Entry e = ctx.getKeys().byUsage(req.nextLString(), req.nextInt());
                if (e.getAlg() != Keys.Alg.SM2) {
                    throw new StandInException(StandInException.INVALID_PARAMETERS, "not an SM2 key usage");
                }
                return Reply.ok().l(e.getPublic().getEncoded());
            }
        });
        m.put(SWC_SAF_GET_CERT_INFO, new Handler() {
            @Override
            public Reply handle(Req req, StandIn ctx) throws Exception {
                // L(cert) I(infoType) -> L(info); only type 8 (SubjectPublicKeyInfo DER) so far.
                X509Certificate cert = Keys.parseCertificate(req.nextL());
                if (req.nextInt() != 8) {
                    throw new StandInException(StandInException.NOT_SUPPORTED, "certificate info type");
                }
                return Reply.ok().l(cert.getPublicKey().getEncoded());
            }
        });
    }
}
