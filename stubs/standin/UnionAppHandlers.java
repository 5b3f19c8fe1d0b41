// Project stand-in for the signature-verification server appliance (SVS). The appliance is a
// device and is not rebuilt here; this plain server only speaks its wire protocol on loopback.
package standin;

import static com.quatetix.svs.cmd.SVSCmd.SWC_ENV_ENCDEC_DATAFILE;
import static com.quatetix.svs.cmd.SVSCmd.SWC_TRANS_PINDATA;
import static com.quatetix.svs.cmd.SVSCmd.SWC_ENV_ENCDEC_DATA;
import static com.quatetix.svs.cmd.SVSCmd.SWC_TRANS_PINDATA_PBOC;
import static com.quatetix.svs.cmd.SVSCmd.SWC_TRANS_ENV;
import static com.quatetix.svs.cmd.SVSCmd.SWC_ENV_TRANS_PINDATA;
import static com.quatetix.svs.cmd.SVSCmd.SWC_ENC_DERIVEKEY_AND_DATA;
import static com.quatetix.svs.cmd.SVSCmd.SWC_ENCDEC_MAC_DATA;
import static com.quatetix.svs.cmd.SVSCmd.SWC_DERIVE_KEY;
import static com.quatetix.svs.cmd.SVSCmd.SWC_ENCDEC_DATA;
import static com.quatetix.svs.cmd.SVSCmd.SWC_ENCDEC_FILE;
import static com.quatetix.svs.cmd.SVSCmd.SWC_DEC_AND_ENV_BIG_DATA;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Locale;
import java.util.Map;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.crypto.DataLengthException;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.bouncycastle.crypto.util.PublicKeyFactory;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

/**
 * UnionApp bank operations, 0x10000803..0x1000080E. What the appliance computes
 * for them is written nowhere; what follows is the stand-in's own meaning of each, the smallest
 * that its names, parameters and the client's checks imply, worked with SM4, SM3 and SM2.
 *
 * <p>Keys and forms shared by the commands:
 * <ul>
 * <li>A certificate application name (certName, vkCertName, encCertName, certNameEnv) is a
 * container name; its UnionApp key is the container's SM2 pair of key usage 0x20200, the pair the
 * SDK's UnionAppEnvelopedMessage and UnionAppDeEnvelopedMessage use for that name. A private key
 * index (index, vkIndex, keyindex) n means the UnionApp key of the container {@code [RsaKeys]} n
 * names. A certificate (certPK, Base64, PEM or DER) encrypts with its public key and decrypts with
 * the key pair of the store that holds it.</li>
 * <li>Index key n is {@code [SymmKeys]} n used as an SM4 key; the LMK (key-wrapping master key)
 * is index key 1. A key "under" a key K is the hex text of SM4-ECB(K, key). A key's check value
 * is SM4-ECB(key, 16 zero bytes); 3 bytes of it are answered (hex text), and a given one is
 * compared on its own length (1 to 16 bytes): a mismatch is VERIFY_FAILED.</li>
 * <li>keyByPK is a key SM2-encrypted to a public key (GM/T 0009 DER), as Base64 text.</li>
 * <li>An envelope is the GM/T 0010 EnvelopedData of 0x10000435 (SM4-CBC content, SM2 key
 * transport); envelopMode 1 gives the same with PKCS#7 OIDs. Envelopes are answered as Base64
 * text and taken as Base64 text or DER.</li>
 * <li>The PIN block of a password P (1 to 15 bytes) for a 16-byte wallet id W is
 * SM4-ECB([length of P] || P || 0xFF padding to 16 bytes, XOR W) under the key; its MAC data is
 * SM4-ECB(key, SM3(W || P)); its weak flag is 1 when all characters of P are the same or each
 * is one above or one below the one before ("111111", "123456", "654321"). A PIN reply is
 * {@code L(PIN block) L(MAC data) I(weak flag)}.</li>
 * </ul>
 *
 * <p>Commands:
 * <ul>
 * <li>0x804 (5A) {@code I(index) L(walletId) I(sm4Index) L(hex SM2 cipher)}: the cipher holds P
 * for the index key; PIN reply under index key sm4Index, P's block bound to no wallet (zeros), the
 * MAC data over walletId.</li>
 * <li>0x806 (54) {@code L(pkHash) L(serverRandom) L(clientRandomCipher) L(cipherText) L(extInfo)
 * I(vkIndex) L(wallet) I(sm4Index)}: pkHash must be SM3(x || y) of the vkIndex key (else
 * KEY_NOT_EXIST); clientRandom is clientRandomCipher SM2-decrypted; P is cipherText
 * SM4-ECB/PKCS#7-decrypted under the first 16 bytes of SM3(serverRandom || clientRandom); PIN
 * reply for wallet under sm4Index. extInfo is carried, not read.</li>
 * <li>0x808 (RH) {@code L(Base64 PIN block) L(envelope) L(srcWallet) I(vkindex) [L(certName)]
 * L(wallet) I(sm4Index)}: PIN translation. The envelope, opened by the vkindex or certName key,
 * holds the source SM4 key; the PIN block under it for srcWallet gives P (a block that does not
 * unpack is VERIFY_FAILED); PIN reply for wallet under sm4Index.</li>
 * <li>0x807 (SYS) {@code L(envelope) I(vkindex) [L(vkCertName)] L(encCertName) I(envelopMode)}:
 * the envelope opened by the vkindex or vkCertName key, its content enveloped anew to
 * encCertName: {@code L(envelope)}.</li>
 * <li>0x805 (53) sensitive field: the SM4 key is keyByPK opened by the keyindex key when keyindex
 * is above 0, else (encrypting) keyByLmk checked by checkValue when encSM4Flag is 1, else the
 * Base64 keyValue; decrypting needs keyindex. SM4-CBC/PKCS#7 with the hex IV; hmac is
 * HMAC-SM3(key, plain data). Encrypting answers {@code L(cipher) L(hmac) I(1)} (1: the client
 * Base64s the cipher, and decrypting takes that Base64 text); decrypting answers {@code L(plain)}
 * then {@code L(Base64 key) L(hmac)} (encSM4Flag 0) or {@code L(hmac) L(key under LMK)
 * L(check value)} (1).</li>
 * <li>0x803 (XYYH) data or file: encrypting (encmode 0) takes a fresh SM4 key (keyMode 0) or
 * keyValue under the LMK checked by checkValue (1), decrypting (1) opens keyByPK with the
 * certName or certPK key (an SM2 cipher or an envelope). algorithmID 1 SM4-ECB, 2 SM4-CBC with a
 * zero IV; paddingFlag 1 PKCS#7, 0 none; dataType and exportFlag 3 mean Base64 text, any other
 * value bytes. Answers {@code L(out) L(key under LMK) L(check value) L(keyByPK)}; encrypting
 * sends the key to certName or certPK as an SM2 cipher (keyByPKFormat 0) or an envelope (1,
 * envelopMode), decrypting answers keyByPK empty. orgNo and mode (the client writes the file)
 * are not read.</li>
 * <li>0x80E (BigData): encrypting takes a fresh key (keyMode 0) or keyValue under the LMK
 * (1), algorithmID 0 SM4-ECB, 1 SM4-CBC with a fresh IV; paddingMode 0 none, 1 and 2 PKCS#7;
 * answers {@code L(cipher) L(envelope of the key to certName) [L(Base64 IV)]}. Decrypting opens
 * the envelope (a leading "02|" dropped) with the certName key and answers {@code L(plain)}. The
 * fixed int before the message is not read.</li>
 * <li>0x80C (WA/WB) {@code L(key) L(checkVal) L(data) I(mode) I(sm4Index) L(iv)}: the key is
 * under index key sm4Index and checked by checkVal; mode 1 encrypts, 2 decrypts the hex data,
 * SM4-CBC without padding: {@code L(hex result)}.</li>
 * <li>0x80D file {@code L(data) L0(iv) I(mode) I(sm4Index)}: mode 1 encrypts, 2 decrypts under
 * index key sm4Index, SM4-CBC/PKCS#7 with an IV, SM4-ECB/PKCS#7 without one.</li>
 * <li>0x80A items {@code I(encmode) I(sm4Index) I(n) n x L(item) [L(mac)]}: encmode 0 encrypts
 * each item SM4-ECB/PKCS#7 under index key sm4Index to hex text and adds the hex
 * HMAC-SM3(key, the item ciphers in order); encmode 1 recomputes that MAC (a mismatch is
 * VERIFY_FAILED) and decrypts each hex item.</li>
 * <li>0x80B {@code L(key) L(checkVal) I(n) n x L(factor) I(sm4Index)}: the plain hex master key,
 * checked by checkVal, is derived by each factor in turn (K = SM4-ECB(K, factor)); the result is
 * exported under index key sm4Index: {@code L(hex)}.</li>
 * <li>0x809 (EncKey) wallet personalisation: each plain hex root key A, B, C derives
 * SM4-ECB(root, wallet || fixed value); the three and the wallet id are SM2-encrypted to the
 * card, the 128-hex public key x || y or certName's key, and answered as hex text. With an
 * envelope, it is opened by the store key it is addressed to, a given contextId must begin its
 * content (else VERIFY_FAILED), and the content is enveloped anew (envelopMode) to certNameEnv or
 * certPK; no envelope answers {@code L()}. The optional check values after it are not
 * answered.</li>
 * </ul>
 */
public final class UnionAppHandlers {
    /** The key usage of a container's UnionApp key (SM2 0x20200). */
    private static final int UNIONAPP_KEY = Keys.SM2_SIGN;
    /** The index key that serves as the LMK. */
    private static final int LMK_INDEX = 1;

    private static final Charset ASCII = Charset.forName("US-ASCII");
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final int SM4_ECB = 0x401;
    private static final int SM4_CBC = 0x402;

    private UnionAppHandlers() {
    }

    public static void register(Map<Integer, Handler> m) {
        Handler h = new Handler() {
            @Override
            public Reply handle(Req req, StandIn ctx) throws Exception {
                try {
                    return UnionAppHandlers.handle(req, ctx.getKeys());
                } catch (InvalidCipherTextException e) {
                    throw new StandInException(CipherHandlers.PRIVATE_KEY_FAILED, "does not decrypt: " + e.getMessage());
                } catch (IOException | GeneralSecurityException | IllegalArgumentException | IllegalStateException
                        | ClassCastException | IndexOutOfBoundsException | DataLengthException e) {
                    throw new StandInException(StandInException.INVALID_PARAMETERS, "bad request: " + e);
                }
            }
        };
        for (int code = SWC_ENV_ENCDEC_DATAFILE; code <= SWC_DEC_AND_ENV_BIG_DATA; code++) {
            m.put(code, h);
        }
    }

    private static Reply handle(Req req, Keys keys) throws Exception {
        switch (req.command()) {
            case SWC_TRANS_PINDATA: {
                AsymmetricKeyParameter vk = privateKey(byIndex(keys, req.nextInt()));
                byte[] walletId = req.nextL();
                byte[] key = indexKey(keys, req.nextInt());
                return pinReply(key, EnvelopeHandlers.decrypt(vk, hex(req.nextL())), null, walletId);
            }
            case SWC_TRANS_PINDATA_PBOC:
                return from54(req, keys);
            case SWC_ENV_TRANS_PINDATA: {
                byte[] block = Base64.decode(req.nextL());
                byte[] envelope = der(req.nextL());
                byte[] srcWallet = req.nextL();
                Keys.Entry vk = vk(req, keys);
                byte[] wallet = req.nextL();
                byte[] key = indexKey(keys, req.nextInt());
                byte[] sourceKey = EnvelopeHandlers.open(opener(vk), envelope);
                return pinReply(key, unPinBlock(ecb(false, sourceKey, block), srcWallet), wallet, wallet);
            }
            case SWC_TRANS_ENV: {
                byte[] envelope = der(req.nextL());
                Keys.Entry vk = vk(req, keys);
                X509Certificate to = byName(keys, req.nextLString()).getCertificate();
                int envelopMode = req.nextInt();
                return Reply.ok().l(envelope(EnvelopeHandlers.open(opener(vk), envelope), to, envelopMode));
            }
            case SWC_ENV_ENCDEC_DATA:
                return from53(req, keys);
            case SWC_ENV_ENCDEC_DATAFILE:
                return dataFile(req, keys);
            case SWC_DEC_AND_ENV_BIG_DATA:
                return bigData(req, keys);
            case SWC_ENCDEC_DATA: {
                byte[] keyUnder = hex(req.nextL());
                byte[] check = req.nextL();
                byte[] data = hex(req.nextL());
                int mode = req.nextInt();
                byte[] key = checked(ecb(false, indexKey(keys, req.nextInt()), keyUnder), check);
                byte[] iv = hex(req.nextL());
                return Reply.ok().l(hexText(EnvelopeHandlers.sym(SM4_CBC, 128).crypt(encrypting(mode), key, iv, false, data)));
            }
            case SWC_ENCDEC_FILE: {
                byte[] data = req.nextL();
                byte[] iv = req.nextL();
                int mode = req.nextInt();
                byte[] key = indexKey(keys, req.nextInt());
                return Reply.ok().l(EnvelopeHandlers.sym(iv.length == 0 ? SM4_ECB : SM4_CBC, 128).crypt(encrypting(mode), key, iv, true, data));
            }
            case SWC_ENCDEC_MAC_DATA:
                return items(req, keys);
            case SWC_DERIVE_KEY: {
                byte[] key = checked(hex(req.nextL()), req.nextL());
                int n = count(req);
                for (int i = 0; i < n; i++) {
                    key = ecb(true, key, hex(req.nextL()));
                }
                return Reply.ok().l(hexText(ecb(true, indexKey(keys, req.nextInt()), key)));
            }
            case SWC_ENC_DERIVEKEY_AND_DATA:
                return walletKeys(req, keys);
            default:
                throw new StandInException(StandInException.NOT_SUPPORTED);
        }
    }

    // ---------------------------------------------------------------- PIN and MAC

    /** 0x806: the password of a SIPMessage, re-encrypted for the wallet. */
    private static Reply from54(Req req, Keys keys) throws Exception {
        byte[] pkHash = req.nextL();
        byte[] serverRandom = req.nextL();
        byte[] clientRandomCipher = req.nextL();
        byte[] cipherText = req.nextL();
        req.nextL();
        Keys.Entry vk = byIndex(keys, req.nextInt());
        byte[] wallet = req.nextL();
        byte[] key = indexKey(keys, req.nextInt());
        byte[] point = SubjectPublicKeyInfo.getInstance(vk.getPublic().getEncoded()).getPublicKeyData().getBytes();
        if (!MessageDigest.isEqual(pkHash, Keys.sm3(Arrays.copyOfRange(point, 1, point.length)))) {
            throw new StandInException(StandInException.KEY_NOT_EXIST, "the public key hash names another key than " + vk);
        }
        byte[] clientRandom = EnvelopeHandlers.decrypt(privateKey(vk), clientRandomCipher);
        byte[] session = Arrays.copyOf(Keys.sm3(Arrays.concatenate(serverRandom, clientRandom)), 16);
        byte[] pin = EnvelopeHandlers.sym(SM4_ECB, 128).crypt(false, session, null, true, cipherText);
        return pinReply(key, pin, wallet, wallet);
    }

    /** L(PIN block) L(MAC data) I(weak flag) under key; the PIN block for pinWallet (null: none). */
    private static Reply pinReply(byte[] key, byte[] pin, byte[] pinWallet, byte[] macWallet) throws StandInException {
        if (pin.length == 0 || pin.length > 15) {
            throw new StandInException(StandInException.INVALID_PARAMETERS, "a password of " + pin.length + " bytes");
        }
        byte[] block = new byte[16];
        Arrays.fill(block, (byte) 0xFF);
        block[0] = (byte) pin.length;
        System.arraycopy(pin, 0, block, 1, pin.length);
        boolean weak = true;
        boolean up = true;
        boolean down = true;
        for (int i = 1; i < pin.length; i++) {
            weak &= pin[i] == pin[0];
            up &= pin[i] == pin[i - 1] + 1;
            down &= pin[i] == pin[i - 1] - 1;
        }
        return Reply.ok().l(ecb(true, key, xor(block, pinWallet))).l(ecb(true, key, Keys.sm3(Arrays.concatenate(macWallet, pin))))
                .i(weak || up || down ? 1 : 0);
    }

    /** The password of a decrypted PIN block for a wallet; a block that does not unpack is refused. */
    private static byte[] unPinBlock(byte[] block, byte[] wallet) throws StandInException {
        byte[] b = xor(block, wallet);
        int n = b[0];
        boolean ok = n >= 1 && n <= 15;
        for (int i = n + 1; ok && i < 16; i++) {
            ok = b[i] == (byte) 0xFF;
        }
        if (!ok) {
            throw new StandInException(StandInException.VERIFY_FAILED, "the PIN block does not unpack for this key and wallet");
        }
        return Arrays.copyOfRange(b, 1, n + 1);
    }

    private static byte[] xor(byte[] block, byte[] wallet) throws StandInException {
        if (wallet == null) {
            return block;
        }
        if (wallet.length != 16) {
            throw new StandInException(StandInException.INVALID_PARAMETERS, "a wallet id of " + wallet.length + " bytes");
        }
        byte[] out = new byte[16];
        for (int i = 0; i < 16; i++) {
            out[i] = (byte) (block[i] ^ wallet[i]);
        }
        return out;
    }

    // ---------------------------------------------------------------- data and files

    /** 0x805: a sensitive field encrypted or decrypted under a key given in one of three forms. */
    private static Reply from53(Req req, Keys keys) throws Exception {
        int mode = req.nextInt();
        byte[] data = req.nextL();
        int keyIndex = req.nextInt();
        byte[] keySlot = req.nextL();
        byte[] iv = hex(req.nextL());
        boolean lmk = req.nextInt() == 1;
        byte[] key;
        if (keyIndex > 0) {
            key = EnvelopeHandlers.decrypt(privateKey(byIndex(keys, keyIndex)), Base64.decode(keySlot));
        } else if (mode == 0 && lmk) {
            key = fromLmk(keys, req.nextL(), req.nextL());
        } else if (mode == 0) {
            key = Base64.decode(keySlot);
        } else {
            throw new StandInException(StandInException.KEY_NOT_EXIST, "decrypting needs the key under a private key index");
        }
        EnvelopeHandlers.Sym cbc = EnvelopeHandlers.sym(SM4_CBC, 128);
        if (mode == 0) {
            return Reply.ok().l(cbc.crypt(true, key, iv, true, data)).l(hmac(key, data)).i(1);
        }
        if (mode != 1) {
            throw new StandInException(StandInException.INVALID_PARAMETERS, "mode " + mode);
        }
        byte[] plain = cbc.crypt(false, key, iv, true, Base64.decode(data));
        if (!lmk) {
            return Reply.ok().l(plain).l(Base64.encode(key)).l(hmac(key, plain));
        }
        return Reply.ok().l(plain).l(hmac(key, plain)).l(hexText(ecb(true, indexKey(keys, LMK_INDEX), key))).l(hexText(checkValue(key)));
    }

    /** 0x803: data or a file's content, with the key sent to a certificate or opened from one. */
    private static Reply dataFile(Req req, Keys keys) throws Exception {
        int encmode = req.nextInt();
        int keyMode = req.nextInt();
        byte[] keyByPK = req.nextL();
        byte[] keyValue = req.nextL();
        byte[] checkValue = req.nextL();
        String certName = req.nextLString();
        byte[] certPK = req.nextL();
        int alg = req.nextInt();
        int dataType = req.nextInt();
        byte[] data = req.nextL();
        req.nextL();
        boolean pad = req.nextInt() == 1;
        int keyByPKFormat = req.nextInt();
        int exportFlag = req.nextInt();
        req.nextInt();
        int envelopMode = req.nextInt();
        Keys.Entry named = certName.isEmpty() ? null : byName(keys, certName);
        X509Certificate cert = named != null ? named.getCertificate() : Keys.parseCertificate(certPK);
        if (alg != 1 && alg != 2) {
            throw new StandInException(StandInException.ALG_NOT_SUPPORTED, "algorithm " + alg);
        }
        EnvelopeHandlers.Sym sym = EnvelopeHandlers.sym(alg == 1 ? SM4_ECB : SM4_CBC, 128);
        if (dataType == 3) {
            data = Base64.decode(data);
        }
        byte[] key;
        byte[] out;
        byte[] sent = new byte[0];
        if (encmode == 0) {
            key = keyMode == 1 ? fromLmk(keys, keyValue, checkValue) : random(16);
            out = sym.crypt(true, key, null, pad, data);
            sent = keyByPKFormat == 1 ? envelope(key, cert, envelopMode)
                    : Base64.encode(EnvelopeHandlers.encrypt(PublicKeyFactory.createKey(cert.getPublicKey().getEncoded()), key));
        } else if (encmode == 1) {
            Keys.Entry owner = named != null ? named : keys.byCertificate(cert);
            if (owner == null) {
                throw new StandInException(StandInException.KEY_NOT_EXIST, "no key pair holds the certificate");
            }
            byte[] wrapped = der(keyByPK);
            key = ASN1Sequence.getInstance(wrapped).getObjectAt(0) instanceof ASN1ObjectIdentifier
                    ? EnvelopeHandlers.open(opener(owner), wrapped) : EnvelopeHandlers.decrypt(privateKey(owner), wrapped);
            out = sym.crypt(false, key, null, pad, data);
        } else {
            throw new StandInException(StandInException.INVALID_PARAMETERS, "encmode " + encmode);
        }
        return Reply.ok().l(exportFlag == 3 ? Base64.encode(out) : out).l(hexText(ecb(true, indexKey(keys, LMK_INDEX), key)))
                .l(hexText(checkValue(key))).l(sent);
    }

    /** 0x80E: big data under a key carried in an envelope. */
    private static Reply bigData(Req req, Keys keys) throws Exception {
        int encmode = req.nextInt();
        int alg = req.nextInt();
        if (alg != 0 && alg != 1) {
            throw new StandInException(StandInException.ALG_NOT_SUPPORTED, "algorithm " + alg);
        }
        byte[] key = null;
        byte[] envelope = null;
        byte[] iv = null;
        if (encmode == 0) {
            key = req.nextInt() == 1 ? fromLmk(keys, req.nextL(), req.nextL()) : random(16);
            iv = alg == 1 ? random(16) : null;
        } else if (encmode == 1) {
            envelope = req.nextL();
            iv = alg == 1 ? Base64.decode(req.nextL()) : null;
        } else {
            throw new StandInException(StandInException.INVALID_PARAMETERS, "encmode " + encmode);
        }
        Keys.Entry owner = byName(keys, req.nextLString());
        req.nextInt();
        byte[] message = req.nextL();
        boolean pad = req.nextInt() != 0;
        EnvelopeHandlers.Sym sym = EnvelopeHandlers.sym(alg == 1 ? SM4_CBC : SM4_ECB, 128);
        if (encmode == 1) {
            if (envelope.length > 3 && envelope[0] == '0' && envelope[1] == '2' && envelope[2] == '|') {
                envelope = Arrays.copyOfRange(envelope, 3, envelope.length);
            }
            key = EnvelopeHandlers.open(opener(owner), der(envelope));
            return Reply.ok().l(sym.crypt(false, key, iv, pad, message));
        }
        Reply r = Reply.ok().l(sym.crypt(true, key, iv, pad, message)).l(envelope(key, owner.getCertificate(), 0));
        return alg == 1 ? r.l(Base64.encode(iv)) : r;
    }

    /** 0x80A: items encrypted with a MAC over their ciphers, or the MAC checked and the items decrypted. */
    private static Reply items(Req req, Keys keys) throws Exception {
        int encmode = req.nextInt();
        byte[] key = indexKey(keys, req.nextInt());
        byte[][] items = new byte[count(req)][];
        for (int i = 0; i < items.length; i++) {
            items[i] = req.nextL();
        }
        Reply r = Reply.ok().i(items.length);
        byte[] ciphers = new byte[0];
        if (encmode == 0) {
            for (byte[] item : items) {
                byte[] c = EnvelopeHandlers.sym(SM4_ECB, 128).crypt(true, key, null, true, item);
                ciphers = Arrays.concatenate(ciphers, c);
                r.l(hexText(c));
            }
            return r.l(hexText(hmac(key, ciphers)));
        }
        if (encmode != 1) {
            throw new StandInException(StandInException.INVALID_PARAMETERS, "encmode " + encmode);
        }
        for (int i = 0; i < items.length; i++) {
            items[i] = hex(items[i]);
            ciphers = Arrays.concatenate(ciphers, items[i]);
        }
        if (!MessageDigest.isEqual(hex(req.nextL()), hmac(key, ciphers))) {
            throw new StandInException(StandInException.VERIFY_FAILED, "the MAC does not match the items");
        }
        for (byte[] item : items) {
            r.l(EnvelopeHandlers.sym(SM4_ECB, 128).crypt(false, key, null, true, item));
        }
        return r;
    }

    // ---------------------------------------------------------------- key derivation

    /** 0x809: a wallet's keys derived and encrypted to its card; an envelope translated. */
    private static Reply walletKeys(Req req, Keys keys) throws Exception {
        byte[][] roots = {hex(req.nextL()), hex(req.nextL()), hex(req.nextL())};
        byte[] wallet = hex(req.nextL());
        byte[] factor = Arrays.concatenate(wallet, hex(req.nextL()));
        byte[] pub = req.nextL();
        String certName = req.nextLString();
        AsymmetricKeyParameter card = pub.length > 0 ? EnvelopeHandlers.sm2PublicKey(hex(pub))
                : PublicKeyFactory.createKey(byName(keys, certName).getPublic().getEncoded());
        int envelopMode = req.nextInt();
        Reply r = Reply.ok();
        for (byte[] root : roots) {
            r.l(hexText(EnvelopeHandlers.encrypt(card, ecb(true, root, factor))));
        }
        r.l(hexText(EnvelopeHandlers.encrypt(card, wallet)));
        if (!req.hasMore()) {
            return r.l(null);
        }
        byte[] envelope = der(req.nextL());
        byte[] contextId = hex(req.nextL());
        X509Certificate to = req.nextInt() == 0 ? byName(keys, req.nextLString()).getCertificate() : Keys.parseCertificate(req.nextL());
        byte[] content = EnvelopeHandlers.open(new EnvelopeHandlers.Opener(null, null, keys), envelope);
        if (!Arrays.areEqual(contextId, Arrays.copyOf(content, Math.min(contextId.length, content.length)))) {
            throw new StandInException(StandInException.VERIFY_FAILED, "the envelope is not for wallet context " + Hex.toHexString(contextId));
        }
        return r.l(envelope(content, to, envelopMode));
    }

    // ---------------------------------------------------------------- keys and forms

    /** The UnionApp key of the container a private key index names ([RsaKeys]). */
    private static Keys.Entry byIndex(Keys keys, int index) throws StandInException {
        return byName(keys, keys.rsaByIndex(index, Keys.RSA_ENC).getContainer());
    }

    /** The UnionApp key of a certificate application name. */
    private static Keys.Entry byName(Keys keys, String name) throws StandInException {
        return keys.byUsage(name, UNIONAPP_KEY);
    }

    /** I(vkindex) [L(certName) when vkindex is 0]. */
    private static Keys.Entry vk(Req req, Keys keys) throws StandInException {
        int index = req.nextInt();
        return index == 0 ? byName(keys, req.nextLString()) : byIndex(keys, index);
    }

    private static AsymmetricKeyParameter privateKey(Keys.Entry e) throws IOException {
        return PrivateKeyFactory.createKey(e.getPrivate().getEncoded());
    }

    private static EnvelopeHandlers.Opener opener(Keys.Entry e) throws IOException {
        return new EnvelopeHandlers.Opener(privateKey(e), e.getCertificate(), null);
    }

    /** A new envelope of content to a certificate, Base64: envelopMode 0 GM/T 0010, 1 PKCS#7. */
    private static byte[] envelope(byte[] content, X509Certificate to, int envelopMode) throws Exception {
        if (envelopMode != 0 && envelopMode != 1) {
            throw new StandInException(StandInException.INVALID_PARAMETERS, "envelope mode " + envelopMode);
        }
        return Base64.encode(EnvelopeHandlers.envelope(content, to, SM4_CBC, 0, envelopMode == 0));
    }

    /** DER as given, or decoded from Base64 text. */
    private static byte[] der(byte[] b) {
        return b.length > 0 && b[0] == 0x30 ? b : Base64.decode(b);
    }

    private static byte[] indexKey(Keys keys, int index) throws StandInException {
        return keys.getSymmKey(index);
    }

    /** A key under the LMK (hex) with its check value (hex). */
    private static byte[] fromLmk(Keys keys, byte[] keyByLmk, byte[] check) throws StandInException {
        return checked(ecb(false, indexKey(keys, LMK_INDEX), hex(keyByLmk)), check);
    }

    /** The key, once its check value (hex) matches on the given length. */
    private static byte[] checked(byte[] key, byte[] check) throws StandInException {
        byte[] c = hex(check);
        byte[] full = ecb(true, key, new byte[16]);
        if (c.length == 0 || c.length > 16 || !MessageDigest.isEqual(c, Arrays.copyOf(full, c.length))) {
            throw new StandInException(StandInException.VERIFY_FAILED, "the check value does not match the key");
        }
        return key;
    }

    private static byte[] checkValue(byte[] key) throws StandInException {
        return Arrays.copyOf(ecb(true, key, new byte[16]), 3);
    }

    /** SM4-ECB without padding. */
    private static byte[] ecb(boolean encrypt, byte[] key, byte[] data) throws StandInException {
        return EnvelopeHandlers.sym(SM4_ECB, 128).crypt(encrypt, key, null, false, data);
    }

    private static byte[] hmac(byte[] key, byte[] data) {
        HMac mac = new HMac(new SM3Digest());
        mac.init(new KeyParameter(key));
        mac.update(data, 0, data.length);
        byte[] out = new byte[mac.getMacSize()];
        mac.doFinal(out, 0);
        return out;
    }

    private static boolean encrypting(int mode) throws StandInException {
        if (mode != 1 && mode != 2) {
            throw new StandInException(StandInException.INVALID_PARAMETERS, "mode " + mode);
        }
        return mode == 1;
    }

    /** I(n), no more items than the request can hold. */
    private static int count(Req req) throws StandInException {
        int n = req.nextInt();
        if (n < 0 || n > req.remaining() / 4) {
            throw new StandInException(StandInException.INVALID_PARAMETERS, "count " + n);
        }
        return n;
    }

    private static byte[] hex(byte[] text) {
        return Hex.decode(new String(text, ASCII));
    }

    private static byte[] hexText(byte[] b) {
        return Hex.toHexString(b).toUpperCase(Locale.ROOT).getBytes(ASCII);
    }

    private static byte[] random(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return b;
    }
}
