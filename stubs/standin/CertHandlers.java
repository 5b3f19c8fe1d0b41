// Project stand-in for the signature-verification server appliance (SVS). The appliance is a
// device and is not rebuilt here; this plain server only speaks its wire protocol on loopback.
package standin;

import java.nio.charset.Charset;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;

/**
 * Certificates, public keys, PINs and key import: certificate by keyType or
 * label, the certificate list, certificate info, certificate verification, public-key export,
 * SAF login / change PIN, KEK import into the symmetric index store.
 */
public final class CertHandlers {
    public static final int SWC_IMP_KEK = 0x00040012;
    public static final int SWC_CERT_GET_SIGNER_CERT = 0x10000042;
    public static final int SWC_SAF_LOGIN = 0x10000105;
    public static final int SWC_SAF_CHANGE_PIN = 0x10000106;
    public static final int SWC_SAF_VERIFY_CERT = 0x10000211;
    public static final int SWC_SAF_GET_CERT_INFO = 0x10000216;
    public static final int SWC_SAF_VERIFY_CERT_BY_OCSP = 0x10000222;
    public static final int SWC_SAF_GET_CERT_BY_LABEL = 0x10000223;
    public static final int SWC_SAF_GET_RSA_PUB_KEY = 0x10000317;
    public static final int SWC_SAF_GET_SM2_PUB_KEY = 0x10000325;
    public static final int SWC_SAF_GET_ECDSA_PUB_KEY = 0x1000034F;
    public static final int SWC_SAF_GET_EDDSA_PUB_KEY = 0x10000356;
    public static final int SWC_GET_USER_CERT_STATUS_EX = 0x10000901;

    /**
     * Certificate info types of 0x10000216. The SDK names 1, 2, 6, 19–27 (text) and reads 8 as
     * the DER SubjectPublicKeyInfo; 7 is the DER subject name (GlobalData SGD_CERT_SUBJECT, which
     * SOF_getCertInfo gives back in Base64), and the subject CN / O / OU / E are at 0x31–0x34 (49–52).
     * GlobalData also names 5 (DER issuer name), 9 (DER Extensions) and the issuer CN / O / OU at
     * 0x21–0x23; SOF_getCertInfo's 53 and 54 are text: "encrypt" if the key usage has neither
     * digitalSignature nor nonRepudiation, else "sign"; the extended key usage OIDs joined with ','.
     */
    private static final int INFO_VERSION = 1;
    private static final int INFO_SERIAL = 2;
    private static final int INFO_ISSUER = 5;
    private static final int INFO_SIGN_ALG = 6;
    private static final int INFO_SUBJECT = 7;
    private static final int INFO_PUBLIC_KEY = 8;
    private static final int INFO_EXTENSIONS = 9;
    private static final int INFO_NOT_BEFORE = 26;
    private static final int INFO_NOT_AFTER = 27;
    private static final int INFO_CERT_TYPE = 53;
    private static final int INFO_EXT_KEY_USAGE = 54;
    private static final ASN1ObjectIdentifier[] ISSUER_FIELDS = {BCStyle.CN, BCStyle.O, BCStyle.OU,
        BCStyle.EmailAddress, BCStyle.L, BCStyle.ST, BCStyle.C}; // 19..25
    private static final ASN1ObjectIdentifier[] SUBJECT_FIELDS = {BCStyle.CN, BCStyle.O, BCStyle.OU,
        BCStyle.EmailAddress}; // 49..52

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private CertHandlers() {
    }

    public static void register(Map<Integer, Handler> m) {
        m.put(SWC_CERT_GET_SIGNER_CERT, new Handler() {
            @Override
            public Reply handle(Req req, StandIn ctx) throws Exception {
                // I(keyType) L(label) -> L(cert) L(caCert)
                int keyType = req.nextInt();
                Keys.Entry e = ctx.getKeys().byKeyType(req.nextLString(), keyType);
                return Reply.ok().l(e.getCertDer()).l(e.getIssuerCert().getEncoded());
            }
        });
        m.put(SWC_SAF_GET_CERT_BY_LABEL, new Handler() {
            @Override
            public Reply handle(Req req, StandIn ctx) throws Exception {
                // L(identification = container label) -> L(sign cert of [Server] certTypeAlg)
                return Reply.ok().l(ctx.getKeys().byKeyType(req.nextLString(), Keys.CERT_TYPE_SIGN).getCertDer());
            }
        });
        m.put(SWC_GET_USER_CERT_STATUS_EX, new Handler() {
            @Override
            public Reply handle(Req req, StandIn ctx) {
                // No params -> I(n) n x (I(status) I(keyType) L(container)); status 0 = certificate
                // present (the client fetches the certificate of every entry whose status is not 1).
                Keys keys = ctx.getKeys();
                List<Keys.Entry> entries = new ArrayList<Keys.Entry>();
                for (String name : keys.containerNames()) {
                    entries.addAll(keys.container(name).entries());
                }
                Reply r = Reply.ok().i(entries.size());
                for (Keys.Entry e : entries) {
                    r.i(0).i(e.getKeyType()).l(e.getContainer().getBytes(UTF8));
                }
                return r;
            }
        });
        m.put(SWC_SAF_GET_CERT_INFO, new Handler() {
            @Override
            public Reply handle(Req req, StandIn ctx) throws Exception {
                // L(cert) I(infoType) -> L(info)
                // 6 stays the signature algorithm (not SGD_CERT_VALID_TIME); 53/54 are SOF's, not SGD_CERT_NOTBEFORE/NOTAFTER_TIME.
                X509Certificate cert = Keys.parseCertificate(req.nextL());
                return Reply.ok().l(certInfo(cert, req.nextInt()));
            }
        });
        Handler verify = new Handler() {
            @Override
            public Reply handle(Req req, StandIn ctx) throws Exception {
                // L(cert) [I(needOCSP), not consulted] -> status only; chain and dates
                ctx.getKeys().verifyCertificate(Keys.parseCertificate(req.nextL()));
                return Reply.ok();
            }
        };
        m.put(SWC_SAF_VERIFY_CERT, verify);
        m.put(SWC_SAF_VERIFY_CERT_BY_OCSP, verify);
        m.put(SWC_SAF_GET_RSA_PUB_KEY, new Handler() {
            @Override
            public Reply handle(Req req, StandIn ctx) throws Exception {
                // L(container) I(keyUsage 1/2) -> L(RSAPublicKey DER)
                return Reply.ok().l(publicKey(req, ctx, Keys.Alg.RSA).parsePublicKey().getEncoded());
            }
        });
        m.put(SWC_SAF_GET_SM2_PUB_KEY, publicKeyHandler(Keys.Alg.SM2));
        m.put(SWC_SAF_GET_ECDSA_PUB_KEY, publicKeyHandler(Keys.Alg.ECDSA));
        m.put(SWC_SAF_GET_EDDSA_PUB_KEY, publicKeyHandler(Keys.Alg.EDDSA));
        m.put(SWC_SAF_LOGIN, new Handler() {
            @Override
            public Reply handle(Req req, StandIn ctx) throws Exception {
                // I(usrType) L(container) L(SM3(pin)) -> I(innerErr) I(retries left)
                req.nextInt();
                Keys.Container c = container(ctx, req.nextLString());
                boolean ok = c.verifyPin(req.nextL());
                return Reply.ok().i(ok ? 0 : StandInException.LOGIN_DENIED).i(c.getRetriesLeft());
            }
        });
        m.put(SWC_SAF_CHANGE_PIN, new Handler() {
            @Override
            public Reply handle(Req req, StandIn ctx) throws Exception {
                // I(usrType) L(container) L(SM3(old)) L(SM3(new)) -> I(innerErr) I(retries left)
                req.nextInt();
                Keys.Container c = container(ctx, req.nextLString());
                byte[] oldPin = req.nextL();
                byte[] newPin = req.nextL();
                if (newPin.length != 32) {
                    throw new StandInException(StandInException.INVALID_PARAMETERS, "new PIN hash of " + newPin.length + " bytes");
                }
                if (!c.verifyPin(oldPin)) {
                    return Reply.ok().i(StandInException.LOGIN_DENIED).i(c.getRetriesLeft());
                }
                c.setPinHash(newPin);
                return Reply.ok().i(0).i(c.getRetriesLeft());
            }
        });
        m.put(SWC_IMP_KEK, new Handler() {
            @Override
            public Reply handle(Req req, StandIn ctx) throws Exception {
                // I(keyIndex) L(key 8/16/24/32) -> status only; stored in the symmetric index store
                int index = req.nextInt();
                byte[] key = req.nextL();
                int n = key.length;
                if (index < 1 || (n != 8 && n != 16 && n != 24 && n != 32)) {
                    throw new StandInException(StandInException.INVALID_PARAMETERS, "KEK index " + index + ", " + n + " bytes");
                }
                ctx.getKeys().setSymmKey(index, key);
                return Reply.ok();
            }
        });
    }

    /** L(container) I(keyUsage of the family) -> L(SubjectPublicKeyInfo DER, as in the certificate). */
    private static Handler publicKeyHandler(final Keys.Alg alg) {
        return new Handler() {
            @Override
            public Reply handle(Req req, StandIn ctx) throws Exception {
                return Reply.ok().l(publicKey(req, ctx, alg).getEncoded());
            }
        };
    }

    private static SubjectPublicKeyInfo publicKey(Req req, StandIn ctx, Keys.Alg alg) throws Exception {
        String label = req.nextLString();
        int keyUsage = req.nextInt();
        if (Keys.algOfUsage(keyUsage) != alg) {
            throw new StandInException(StandInException.INVALID_PARAMETERS, "key usage 0x" + Integer.toHexString(keyUsage) + " is not " + alg);
        }
        byte[] der = ctx.getKeys().byUsage(label, keyUsage).getCertDer();
        return new X509CertificateHolder(der).getSubjectPublicKeyInfo();
    }

    private static Keys.Container container(StandIn ctx, String label) throws StandInException {
        Keys.Container c = ctx.getKeys().findContainer(label);
        if (c == null) {
            throw new StandInException(StandInException.KEY_NOT_EXIST, "no container '" + label + "'");
        }
        return c;
    }

    private static byte[] certInfo(X509Certificate cert, int type) throws Exception {
        X509CertificateHolder holder = new X509CertificateHolder(cert.getEncoded());
        String text;
        if (type == INFO_VERSION) {
            text = String.valueOf(cert.getVersion());
        } else if (type == INFO_SERIAL) {
            text = cert.getSerialNumber().toString(16).toUpperCase(Locale.ROOT);
        } else if (type == INFO_SIGN_ALG) {
            text = cert.getSigAlgName();
        } else if (type == INFO_ISSUER) {
            return holder.getIssuer().getEncoded();
        } else if (type == INFO_SUBJECT) {
            return holder.getSubject().getEncoded();
        } else if (type == INFO_PUBLIC_KEY) {
            return holder.getSubjectPublicKeyInfo().getEncoded();
        } else if (type == INFO_EXTENSIONS) {
            return holder.getExtensions().getEncoded();
        } else if (type >= 19 && type < 19 + ISSUER_FIELDS.length) {
            text = field(holder.getIssuer(), ISSUER_FIELDS[type - 19]);
        } else if (type == INFO_NOT_BEFORE || type == INFO_NOT_AFTER) {
            text = time(type == INFO_NOT_BEFORE ? cert.getNotBefore() : cert.getNotAfter());
        } else if (type >= 0x21 && type <= 0x23) {
            text = field(holder.getIssuer(), ISSUER_FIELDS[type - 0x21]);
        } else if (type >= 0x31 && type < 0x31 + SUBJECT_FIELDS.length) {
            text = field(holder.getSubject(), SUBJECT_FIELDS[type - 0x31]);
        } else if (type == INFO_CERT_TYPE) {
            boolean[] ku = cert.getKeyUsage();
            text = ku != null && !ku[0] && !ku[1] ? "encrypt" : "sign";
        } else if (type == INFO_EXT_KEY_USAGE) {
            List<String> eku = cert.getExtendedKeyUsage();
            text = eku == null ? "" : String.join(",", eku);
        } else {
            throw new StandInException(StandInException.INVALID_PARAMETERS, "certificate info type " + type);
        }
        return text.getBytes(UTF8);
    }

    /** The values of one attribute of a name, joined with ','; empty if absent. */
    private static String field(X500Name name, ASN1ObjectIdentifier type) {
        StringBuilder sb = new StringBuilder();
        for (RDN rdn : name.getRDNs(type)) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            ASN1Encodable v = rdn.getFirst().getValue();
            sb.append(v instanceof ASN1String ? ((ASN1String) v).getString() : IETFUtils.valueToString(v));
        }
        return sb.toString();
    }

    /** GeneralizedTime text in UTC, e.g. 20260101120000Z. */
    private static String time(Date d) {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss'Z'", Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(d);
    }
}
