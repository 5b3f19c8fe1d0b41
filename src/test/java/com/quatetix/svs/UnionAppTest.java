/*
 * Exercises the UnionApp operations of SVSCrypto end to end against TestServer. Expected values
 * are built independently with Bouncy Castle SM3 and SM4 and with keys read straight from the
 * server's key store, so results can be decrypted or recomputed locally. Several tests chain
 * calls: one operation's map outputs (envelopes, PIN blocks, keys under the LMK, check values)
 * feed the next, and channels that should agree are compared byte for byte. Failures are matched
 * by the hex code in the exception message, and a final parameterised test checks that malformed
 * arguments fail with errno 0x01010005.
 */
package com.quatetix.svs;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quatetix.svs.bean.SIPMessage;
import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import standin.TestServer;

/**
 * The UnionApp bank operations, with the stand-in's meaning of them (standin.UnionAppHandlers).
 * A certificate application name is a container, private key index 1 is SVS_KEY, both with its SM2
 * key pair of usage 0x20200; the LMK is index key 1.
 */
class UnionAppTest {
    /**
     * 21 ASCII bytes, which the file test expects to grow to 32 once encrypted.
     */
    private static final byte[] PLAIN = "unionapp data, please".getBytes(US_ASCII);
    private static final byte[] TEST = "TEST_KEY".getBytes(US_ASCII);
    private static final int UNIONAPP = 0x20200;
    /**
     * 16-digit account used as the wallet id by the PIN and item tests.
     */
    private static final String WALLET = "6217000010001234";
    /**
     * Six-digit password. 54 reports checkpwd as four zero bytes for it, while "123456" is flagged
     * by 5A as weak.
     */
    private static final byte[] PIN = "802413".getBytes(US_ASCII);
    /**
     * 32 hex characters (16 bytes). 53 receives it as the ASCII bytes of the hex, the Ex data call
     * as a String.
     */
    private static final String IV = "000102030405060708090A0B0C0D0E0F";
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Matches the code as eight zero-padded uppercase hex digits, e.g. 0x01000008 gives
     * "0x01000008", inside the message. errno is not compared, and the message doubles as the
     * failure text.
     */
    private static void refused(int code, Executable call) {
        SVSException e = assertThrows(SVSException.class, call);
        assertTrue(e.getMessage().contains(String.format("0x%08X", code)), e.getMessage());
    }

    private static byte[] random(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return b;
    }

    /**
     * Raw SM4-ECB without padding, so data must be a multiple of 16 bytes. It needs the BC
     * provider registered.
     */
    private static byte[] sm4(boolean encrypt, byte[] key, byte[] data) throws Exception {
        Cipher c = Cipher.getInstance("SM4/ECB/NoPadding", "BC");
        c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "SM4"));
        return c.doFinal(data);
    }

    private static byte[] sm3(byte[] data) throws Exception {
        return MessageDigest.getInstance("SM3", "BC").digest(data);
    }

    /**
     * Check value of a 16-byte key: one zero block encrypted, of which the first 3 bytes are kept
     * as 6 lowercase hex digits.
     */
    private static String checkValue(byte[] key) throws Exception {
        return Hex.toHexString(Arrays.copyOf(sm4(true, key, new byte[16]), 3));
    }

    /**
     * Raw symmetric key at this index in the server's store, used to build or open values locally.
     */
    private static byte[] indexKey(int index) throws Exception {
        return TestServer.server().getKeys().getSymmKey(index);
    }

    /** x || y of a container's UnionApp public key. */
    private static byte[] point(String container) throws Exception {
        // Public key bits of the container's key pair of usage 0x20200.
        byte[] p = SubjectPublicKeyInfo.getInstance(TestServer.server().getKeys().byUsage(container, UNIONAPP).getPublic()
                .getEncoded()).getPublicKeyData().getBytes();
        // Drops the leading point-format byte, leaving x followed by y.
        return Arrays.copyOfRange(p, 1, p.length);
    }

    /** 54, RH and 5A bring one password to the same PIN block and MAC data under index key 1. */
    @Test
    void pinChannelsReencryptOnePasswordAlike() throws Exception {
        SVSCrypto crypto = TestServer.crypto();
        byte[] cert = TestServer.cert("SVS_KEY", UNIONAPP);
        // The session key depends on both randoms, so the server can only read the PIN after
        // recovering clientRandom from its SM2 ciphertext.
        byte[] serverRandom = random(16);
        byte[] clientRandom = random(16);
        byte[] pkHash = sm3(point("SVS_KEY"));
        Cipher session = Cipher.getInstance("SM4/ECB/PKCS5Padding", "BC");
        // randoms = serverRandom || clientRandom. copyOf pads serverRandom to 32 bytes, and
        // arraycopy then fills bytes 16 to 31 with the client half.
        byte[] randoms = Arrays.copyOf(serverRandom, 32);
        System.arraycopy(clientRandom, 0, randoms, 16, 16);
        // The session key is the first 16 bytes of SM3(randoms).
        session.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(sm3(randoms), 16), "SM4"));
        // Fields in order: version 1, SM3 of SVS_KEY's point, the server random in clear, the
        // client random SM2-encrypted to the certificate, the 6-byte PIN padded to one block under
        // the session key, and an extension string. The whole is DER-encoded, then Base64.
        String sip = Base64.toBase64String(new SIPMessage(new ASN1Integer(1), new DEROctetString(pkHash),
                new DEROctetString(serverRandom), new DEROctetString(crypto.saf_EccPublicKeyEncByCert(cert, UNIONAPP, clientRandom)),
                new DEROctetString(session.doFinal(PIN)), new DERUTF8String("ext")).getEncoded());

        // The parser must return the hash and the server random unchanged, under the keys
        // PublickeyHash and ServerRandom.
        Map<String, byte[]> parsed = crypto.getPKHashAndServerRandom(sip);
        assertArrayEquals(pkHash, parsed.get("PublickeyHash"));
        assertArrayEquals(serverRandom, parsed.get("ServerRandom"));
        // 54 decrypts the whole chain and re-encrypts the PIN for WALLET under index key 1,
        // returning pindata, macdata and checkpwd.
        Map<String, byte[]> pboc = crypto.getDecryptAndEncryptFrom54(sip, 1, WALLET, 1);
        assertArrayEquals(new byte[4], pboc.get("checkpwd"));

        // RH: 54's PIN block for another wallet, its key (index key 1) in an envelope, brought to WALLET
        String src = "6217000099998888";
        // Index key 1's raw bytes enveloped to SVS_KEY, so RH can recover the key that the block
        // is under.
        byte[] env = crypto.UnionAppEnvelopedMessage(indexKey(1), "SVS_KEY").getBytes(US_ASCII);
        // 54 run for src instead, its pindata Base64-encoded in the form RH takes.
        byte[] block = Base64.encode(crypto.getDecryptAndEncryptFrom54(sip, 1, src, 1).get("pindata"));
        Map<String, byte[]> rh = crypto.UnionAppDecAndEnvelopedMessage_RH(block, env, src, "SVS_KEY", 0, WALLET, 1);
        // RH's translation to WALLET must equal 54's direct output exactly, for both pindata and
        // macdata.
        assertArrayEquals(pboc.get("pindata"), rh.get("pindata"));
        assertArrayEquals(pboc.get("macdata"), rh.get("macdata"));
        // The same block and envelope are refused with 0x0100000E when WALLET is named as the
        // source and the opening key is given by index 1 instead of by name.
        refused(0x0100000E, () -> crypto.UnionAppDecAndEnvelopedMessage_RH(block, env, WALLET, null, 1, WALLET, 1));

        // 5A: the password under the public key; the wallet id only enters the MAC data
        byte[] hex = Hex.toHexString(crypto.saf_EccPublicKeyEncByCert(cert, UNIONAPP, PIN)).getBytes(US_ASCII);
        // 5A takes the PIN SM2-encrypted as ASCII hex. Its MAC data for WALLET equals 54's, so
        // both channels build MAC data from the wallet id the same way.
        assertArrayEquals(pboc.get("macdata"), crypto.getMacdataAndEncdataFrom5A(1, WALLET, 1, hex).get("macdataOutCipher"));
        byte[] weak = Hex.toHexString(crypto.saf_EccPublicKeyEncByCert(cert, UNIONAPP, "123456".getBytes(US_ASCII))).getBytes(US_ASCII);
        // Even with no wallet id, 5A reports weakpwd as 1,0,0,0 for "123456".
        assertArrayEquals(new byte[] {1, 0, 0, 0}, crypto.getMacdataAndEncdataFrom5A(1, null, 1, weak).get("weakpwd"));
    }

    @Test
    void sysOpensAnEnvelopeAndEnvelopesItAnew() throws Exception {
        SVSCrypto crypto = TestServer.crypto();
        byte[] env = crypto.UnionAppEnvelopedMessage(PLAIN, "SVS_KEY").getBytes(US_ASCII);
        // Opening key chosen by private key index 1 with no name; the result must open under
        // TEST_KEY.
        byte[] byIndex = crypto.UnionAppDecAndEnvelopedMessage_SYS(env, null, 1, "TEST_KEY", 0).get("outEnvlp");
        assertArrayEquals(PLAIN, crypto.UnionAppDeEnvelopedMessage(new String(byIndex, US_ASCII), "TEST_KEY"));
        // The same with the opening key named and index 0, and a final argument of 1 instead of 0;
        // TEST_KEY still opens the output.
        byte[] byName = crypto.UnionAppDecAndEnvelopedMessage_SYS(env, "SVS_KEY", 0, "TEST_KEY", 1).get("outEnvlp");
        assertArrayEquals(PLAIN, crypto.UnionAppDeEnvelopedMessage(new String(byName, US_ASCII), "TEST_KEY"));
        // Asking TEST_KEY to open an envelope made for SVS_KEY is refused with 0x01000008.
        refused(0x01000008, () -> crypto.UnionAppDecAndEnvelopedMessage_SYS(env, "TEST_KEY", 0, "SVS_KEY", 0));
    }

    /** 53 with the key under the index-1 public key, in plain and under the LMK. */
    @Test
    void sensitiveFieldRoundTripsWithItsKeyInEachForm() throws Exception {
        SVSCrypto crypto = TestServer.crypto();
        // A new random SM4 key each run, so the equalities below cannot pass by chance on fixed
        // data.
        byte[] key = random(16);
        // The key SM2-encrypted to SVS_KEY's certificate and Base64-encoded, the form 53 takes
        // together with public key index 1.
        byte[] keyByPK = Base64.encode(crypto.saf_EccPublicKeyEncByCert(TestServer.cert("SVS_KEY", UNIONAPP), UNIONAPP, key));
        byte[] iv = IV.getBytes(US_ASCII);
        // Mode 0 encrypts PLAIN, giving cipher and hmac.
        Map<String, byte[]> enc = crypto.getDataAndSM4keyFrom53(0, PLAIN, null, 1, iv, keyByPK, 0, null, null);
        // Mode 1 with the same key and IV gives back dataplain, the key itself in Base64 as
        // keyValue, and the same hmac.
        Map<String, byte[]> dec = crypto.getDataAndSM4keyFrom53(1, enc.get("cipher"), null, 1, iv, keyByPK, 0, null, null);
        assertArrayEquals(PLAIN, dec.get("dataplain"));
        assertArrayEquals(Base64.encode(key), dec.get("keyValue"));
        assertArrayEquals(enc.get("hmac"), dec.get("hmac"));

        // The same decryption with the flag after keyByPK set to 1 also returns keyByLmk and
        // checkValue.
        Map<String, byte[]> lmk = crypto.getDataAndSM4keyFrom53(1, enc.get("cipher"), null, 1, iv, keyByPK, 1, null, null);
        // Encrypting again with the key given only under the LMK plus its check value must
        // reproduce the cipher exactly, so output depends only on key, IV and data.
        assertArrayEquals(enc.get("cipher"),
                crypto.getDataAndSM4keyFrom53(0, PLAIN, null, 0, iv, null, 1, lmk.get("keyByLmk"), lmk.get("checkValue")).get("cipher"));
        // The same cipher results when the key is passed in plain as Base64 and no other key form
        // is given.
        assertArrayEquals(enc.get("cipher"),
                crypto.getDataAndSM4keyFrom53(0, PLAIN, Base64.encode(key), 0, iv, null, 0, null, null).get("cipher"));
    }

    /** XYYH: data with its key SM2-encrypted to a name, a file with that key in an envelope to a certificate. */
    @Test
    void dataAndFileRoundTripWithTheKeySentToACertificate() throws Exception {
        SVSCrypto crypto = TestServer.crypto();
        // Encryption of PLAIN for the name SVS_KEY returns the data key SM2-encrypted to it
        // (keyByPK), the same key under the LMK with a check value, and outMessage.
        Map<String, byte[]> enc = crypto.UnionAppDecAndEnvelopedMessage_XYYH(0, 0, null, null, null, "SVS_KEY", null, 2, 1, 0,
                PLAIN, null, null, null, 1, 0, 3, 0);
        // Decryption recovers the key from keyByPK, returns PLAIN, and reports the same keyByLmk
        // as the encryption.
        Map<String, byte[]> dec = crypto.UnionAppDecAndEnvelopedMessage_XYYH(1, 0, null, null, enc.get("keyByPK"), "SVS_KEY", null, 2,
                3, 0, enc.get("outMessage"), null, null, null, 1, 0, 1, 0);
        assertArrayEquals(PLAIN, dec.get("outMessage"));
        assertArrayEquals(enc.get("keyByLmk"), dec.get("keyByLmk"));

        // TEST_KEY's certificate in Base64, the recipient for the file round trip.
        String cert = Base64.toBase64String(TestServer.cert("TEST_KEY", UNIONAPP));
        File in = new File(TestServer.dir(), "xyyh.txt");
        File out = new File(TestServer.dir(), "xyyh.enc");
        File back = new File(TestServer.dir(), "xyyh.back");
        Files.write(in.toPath(), PLAIN);
        // The file mode reuses the data key, given by its LMK form and check value, and sends it
        // to the certificate in the returned keyByPK.
        Map<String, byte[]> file = crypto.UnionAppDecAndEnvelopedMessage_XYYH(0, 1, enc.get("keyByLmk"), enc.get("checkValue"), null,
                null, cert, 1, 1, 1, null, in.getPath(), out.getPath(), "ORG001", 1, 1, 1, 0);
        // Decrypting the encrypted file with that keyByPK and the same certificate writes the back
        // file, which must equal PLAIN.
        crypto.UnionAppDecAndEnvelopedMessage_XYYH(1, 0, null, null, file.get("keyByPK"), null, cert, 1, 1, 1, null, out.getPath(),
                back.getPath(), null, 1, 0, 1, 0);
        assertArrayEquals(PLAIN, Files.readAllBytes(back.toPath()));
    }

    @Test
    void bigDataRoundTripsWithItsKeyInAnEnvelope() throws Exception {
        SVSCrypto crypto = TestServer.crypto();
        // Encryption for SVS_KEY with PKCS#7 padding returns the key in an envelope (DgtlEnvlp),
        // the iv, and outMessage.
        Map<String, byte[]> enc = crypto.UnionAppDecAndEnvelopedMessage_BigData(0, 1, 0, null, null, null, null, "SVS_KEY", 1, PLAIN,
                "PKCS#7PADDING");
        // Decryption takes the envelope and iv back. Its outMessage holds the plaintext in Base64,
        // hence the decode below.
        Map<String, byte[]> dec = crypto.UnionAppDecAndEnvelopedMessage_BigData(1, 1, 0, null, null, enc.get("DgtlEnvlp"),
                enc.get("iv"), "SVS_KEY", 2, enc.get("outMessage"), "PKCS#7PADDING");
        assertArrayEquals(PLAIN, Base64.decode(dec.get("outMessage")));
        // Opening the envelope as TEST_KEY is refused with the code SYS gives for a wrong
        // recipient.
        refused(0x01000008, () -> crypto.UnionAppDecAndEnvelopedMessage_BigData(1, 1, 0, null, null, enc.get("DgtlEnvlp"),
                enc.get("iv"), "TEST_KEY", 2, enc.get("outMessage"), "PKCS#7PADDING"));
    }

    @Test
    void fileEncryptsAndDecryptsUnderAnIndexKey() throws Exception {
        SVSCrypto crypto = TestServer.crypto();
        File in = new File(TestServer.dir(), "plain.txt");
        File enc = new File(TestServer.dir(), "plain.enc");
        File back = new File(TestServer.dir(), "plain.back");
        Files.write(in.toPath(), PLAIN);
        // Mode 1 encrypts the file under index key 4.
        assertTrue(crypto.UnionAppEncOrDecFile(4, in.getPath(), 1, enc.getPath()));
        // The 21-byte input must come out as exactly 32 bytes, two 16-byte blocks.
        assertEquals(32, enc.length());
        // Mode 2 decrypts under the same index back to the original bytes.
        assertTrue(crypto.UnionAppEncOrDecFile(4, enc.getPath(), 2, back.getPath()));
        assertArrayEquals(PLAIN, Files.readAllBytes(back.toPath()));
    }

    @Test
    void itemsRoundTripUnderTheirMacAndAnotherMacIsRefused() throws Exception {
        SVSCrypto crypto = TestServer.crypto();
        String[] items = {WALLET, "Zhang San", "13800138000"};
        // Mode 0 encrypts each item under index key 1. It returns the ciphertexts as outData and
        // one MAC string as macData.
        Map<String, Object> enc = crypto.UnionAppEncAndDecData(0, 1, items, null);
        String[] ciphers = (String[]) enc.get("outData");
        String mac = (String) enc.get("macData");
        // Decryption needs the ciphertexts together with their MAC and must return the items in
        // order.
        assertArrayEquals(items, (String[]) crypto.UnionAppEncAndDecData(1, 1, ciphers, mac).get("outData"));
        // Changes only the first hex digit, 0 becoming 1 and anything else becoming 0 (e.g. "3F.."
        // becomes "0F.."), so the MAC check must refuse it.
        String other = (mac.charAt(0) == '0' ? "1" : "0") + mac.substring(1);
        refused(0x0100000E, () -> crypto.UnionAppEncAndDecData(1, 1, ciphers, other));
    }

    /** 80B exports a derived key under the index key; 80C takes it there with its check value. */
    @Test
    void derivedKeyIsExportedUnderTheIndexKeyAndEncryptsData() throws Exception {
        SVSCrypto crypto = TestServer.crypto();
        byte[] master = Hex.decode("00112233445566778899AABBCCDDEEFF");
        String factor = "0123456789ABCDEF0011223344556677";
        // One factor derives a key from master, exported under index key 2 as hex. master's check
        // value accompanies it.
        String sub = crypto.UnionAppDeriveAndExport(Hex.toHexString(master), checkValue(master), new String[] {factor}, 2);
        // Decrypting sub locally under index key 2 yields the derived key itself, whose check
        // value the later calls need.
        byte[] derived = sm4(false, indexKey(2), Hex.decode(sub));
        // Giving the derived key's check value for master is refused with 0x0100000E.
        refused(0x0100000E, () -> crypto.UnionAppDeriveAndExport(Hex.toHexString(master), checkValue(derived), new String[] {factor}, 2));

        // 64 hex characters, i.e. 32 bytes or two SM4 blocks.
        String data = "00112233445566778899AABBCCDDEEFF0123456789ABCDEF0123456789ABCDEF";
        // sub with the derived key's check value encrypts in mode 1. Mode 2 must restore the hex
        // string exactly.
        String cipher = crypto.UnionAppEncAndDecDataEx(sub, checkValue(derived), data, 1, 2, IV);
        assertEquals(data, crypto.UnionAppEncAndDecDataEx(sub, checkValue(derived), cipher, 2, 2, IV));
        // master's check value does not belong to the key inside sub, so the call is refused.
        refused(0x0100000E, () -> crypto.UnionAppEncAndDecDataEx(sub, checkValue(master), data, 1, 2, IV));
    }

    /**
     * EncKey: root keys derived by the wallet, SM2-encrypted to the card, and an envelope translated.
     * Without a contextId the client's own check passes it, and its length was written from null.
     */
    @Test
    void walletKeysAreDerivedForTheCardAndItsEnvelopeTranslated() throws Exception {
        SVSCrypto crypto = TestServer.crypto();
        // Three 16-byte root keys in hex, passed in this order to the derivation.
        String[] roots = {"00112233445566778899AABBCCDDEEFF", "0123456789ABCDEF0123456789ABCDEF", "FEDCBA9876543210FEDCBA9876543210"};
        String wallet = "0102030405060708";
        // Envelope for SVS_KEY that the call translates.
        String env = crypto.UnionAppEnvelopedMessage(PLAIN, "SVS_KEY");
        // The card is given as TEST_KEY's point in hex (x then y), with no card name and no
        // context id.
        Map<String, byte[]> m = crypto.UnionAppDecAndEnvelopedMessage_EncKey(roots[0], roots[1], roots[2], wallet, "8000000000000000",
                Hex.toHexString(point("TEST_KEY")), null, 0, env, null, "TEST_KEY", null);
        // Each derived key arrives SM2-encrypted to the card as hex and must decrypt with TEST_KEY
        // to 16 bytes.
        for (String name : new String[] {"divKeyA", "divKeyB", "divKeyC"}) {
            assertEquals(16, crypto.saf_EccPrivateKeyDec(TEST, UNIONAPP, Hex.decode(m.get(name))).length);
        }
        // The wallet id is sent the same way and decrypts to its 8 bytes.
        assertArrayEquals(Hex.decode(wallet), crypto.saf_EccPrivateKeyDec(TEST, UNIONAPP, Hex.decode(m.get("walletId"))));
        // The translated envelope must open under TEST_KEY.
        assertArrayEquals(PLAIN, crypto.UnionAppDeEnvelopedMessage(new String(m.get("outEnvlp"), US_ASCII), "TEST_KEY"));

        // the card by name, the envelope for a context id and to a certificate
        String context = Hex.toHexString(Arrays.copyOf(PLAIN, 8));
        // A SVS_KEY certificate in Base64, so the re-made envelope opens with SVS_KEY.
        String cert = Base64.toBase64String(TestServer.cert("SVS_KEY", UNIONAPP));
        // This time the card is named rather than given as a point, and the envelope is made for a
        // context id of 16 hex digits taken from PLAIN's first 8 bytes.
        byte[] out = crypto.UnionAppDecAndEnvelopedMessage_EncKey(roots[0], roots[1], roots[2], wallet, "8000000000000000", null,
                "TEST_KEY", 0, env, context, null, cert).get("outEnvlp");
        assertArrayEquals(PLAIN, crypto.UnionAppDeEnvelopedMessage(new String(out, US_ASCII), "SVS_KEY"));
        // The same call with an all-zero context id is refused with 0x0100000E.
        refused(0x0100000E, () -> crypto.UnionAppDecAndEnvelopedMessage_EncKey(roots[0], roots[1], roots[2], wallet,
                "8000000000000000", null, "TEST_KEY", 0, env, "0000000000000000", null, cert));
    }

    /** Argument rules the client applies before anything is sent (code 0x01010005). */
    @ParameterizedTest
    @ValueSource(ints = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11})
    void clientRejectsBadArgumentsBeforeSending(int which) throws Exception {
        SVSCrypto crypto = TestServer.crypto();
        // A one-byte hex string reused wherever a byte-array argument only has to be present.
        byte[] hex = "00".getBytes(US_ASCII);
        String key = "00112233445566778899AABBCCDDEEFF";
        // Each entry breaks an argument rule. Examples are a 33-digit wallet id, a 15-digit one, a
        // SIP message that is not Base64, a source wallet with letters, ZEROPADDING as the padding
        // name and a key starting with the non-hex 'G'.
        Executable[] calls = {
            () -> crypto.getMacdataAndEncdataFrom5A(1, "621700001000123462170000100012345", 1, hex),
            () -> crypto.getDecryptAndEncryptFrom54("AAAA", 1, "621700001000123", 1),
            () -> crypto.getPKHashAndServerRandom("not base64"),
            () -> crypto.UnionAppDecAndEnvelopedMessage_RH("AAAA".getBytes(US_ASCII), hex, "62170000100012AB", "SVS_KEY", 0, WALLET, 1),
            () -> crypto.UnionAppDecAndEnvelopedMessage_SYS(hex, "SVS_KEY", 1, "TEST_KEY", 0),
            () -> crypto.getDataAndSM4keyFrom53(0, PLAIN, "AAAA".getBytes(US_ASCII), 0, hex, null, 0, null, null),
            () -> crypto.UnionAppDecAndEnvelopedMessage_XYYH(0, 0, null, null, null, "SVS_KEY", null, 3, 1, 0, PLAIN, null, null, null,
                    1, 0, 1, 0),
            () -> crypto.UnionAppDecAndEnvelopedMessage_BigData(0, 0, 0, null, null, null, null, "SVS_KEY", 1, PLAIN, "ZEROPADDING"),
            () -> crypto.UnionAppEncAndDecDataEx("G" + key.substring(1), "00", "00", 1, 1, IV),
            () -> crypto.UnionAppEncAndDecData(1, 1, new String[] {"00"}, "00"),
            () -> crypto.UnionAppDeriveAndExport(key, "00", new String[] {"0011"}, 1),
            () -> crypto.UnionAppDecAndEnvelopedMessage_EncKey(key, key, key, "0102030405060708", "8000000000000001", null, "TEST_KEY", 0,
                    null, null, null, null),
        };
        // Only the selected entry runs, so each case shows that this one call alone fails with
        // errno 0x01010005.
        assertEquals(0x01010005, assertThrows(SVSException.class, calls[which]).getErrno());
    }
}
