/*
 * Checks the SDK's hash, HMAC, symmetric, RSA and SM2 encryption calls against values computed
 * locally with the JCE and Bouncy Castle, using the key material the test server exposes through
 * getKeys. Each test takes an SVSCrypto from TestServer.crypto, sometimes with a configuration
 * override such as Hash.HashMode, and runs the SDK call. It then compares the result with an
 * independently computed value, or checks that the inverse call restores the input. Negative cases
 * check two things: a changed key, container or key usage must fail with SVSException or give a
 * different result, and malformed lengths must fail with code 0x01010005 and no cause.
 */
package com.quatetix.svs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ky.bcfc.key.IDTransformC_WID;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import standin.Keys;
import standin.TestServer;

/** Hash, HMAC, symmetric, RSA and SM2 encryption, through the SDK and the stand-in. */
class CipherTest {

    private static final byte[] ABC = "abc".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] DATA = "plain text of the cipher jobs".getBytes(StandardCharsets.US_ASCII);
    /**
     * Sixteen bytes, one SM4 or AES block. The DESede row runs in ECB, so its reference cipher
     * never receives this IV.
     */
    private static final byte[] IV = Hex.decode("0f0e0d0c0b0a09080706050403020100");

    @Test
    void hashesAlikeLocallyAndOnTheServer() throws Exception {
        // The two clients differ only in Hash.HashMode. Their three digests are compared element
        // by element below, so both modes must agree byte for byte.
        byte[][] local = hashes(TestServer.crypto("Hash.HashMode=0"));
        byte[][] remote = hashes(TestServer.crypto("Hash.HashMode=1"));
        // GB/T 32905 example 1: SM3("abc")
        assertArrayEquals(Hex.decode("66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0"), local[0]);
        // Algorithm 4 over 70000 zero bytes must equal the JCE SHA-256 of the same buffer.
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(new byte[70000]), local[1]);
        // The first two entries are pinned to fixed answers before this loop. The third entry has
        // no fixed answer here and is checked only by agreement between the two modes.
        for (int i = 0; i < local.length; i++) {
            assertArrayEquals(local[i], remote[i]);
        }
    }

    /** SM3 of "abc", SHA-256 of 70000 bytes (three update chunks), SM3 with Z of an SM2 key. */
    private static byte[][] hashes(SVSCrypto crypto) throws Exception {
        // The SVS_KEY public key for usage 0x20200 is passed as encoded SubjectPublicKeyInfo
        // together with Keys.SM2_DEFAULT_ID. This gives saf_Hash algorithm 1 the key and identity
        // it hashes with.
        byte[] spki = TestServer.server().getKeys().byUsage("SVS_KEY", 0x20200).getPublic().getEncoded();
        // swi_SM3's result is Base64-encoded, unlike saf_Hash which yields raw bytes, hence the
        // decode before it joins the array.
        return new byte[][] {Base64.decode(crypto.swi_SM3(ABC)), crypto.saf_Hash(4, new byte[70000], null, null),
            crypto.saf_Hash(1, ABC, spki, Keys.SM2_DEFAULT_ID)};
    }

    /** Index keys through sdf_* (chunks, chained IV, PKCS#5), given keys through swi_* (whole blocks). */
    @ParameterizedTest
    @CsvSource({"SM4,1026,1,", "AES,8194,2,", "DESede,4097,3,", "SM4,1026,0,00112233445566778899aabbccddeeff",
        "AES,8194,0,000102030405060708090a0b0c0d0e0f101112131415161718191a1b1c1d1e1f"})
    void symmetricRoundTrip(String name, int alg, int index, String keyHex) throws Exception {
        SVSCrypto crypto = TestServer.crypto();
        // A positive index selects a stored key by number and leaves the keyHex column empty.
        // Index 0 uses the literal hex key from the row.
        byte[] key = index > 0 ? TestServer.server().getKeys().getSymmKey(index) : Hex.decode(keyHex);
        // 70001 is 4375 blocks of 16 plus one byte, so padding must add 15 bytes to reach 70016.
        // 64 is exactly four 16-byte or eight 8-byte blocks, as unpadded encryption needs.
        byte[] data = new byte[index > 0 ? 70001 : 64];
        // Byte i holds i mod 256, so any wrong decryption shows up as changed content.
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        byte[] cipher;
        byte[] plain;
        byte[] wrong;
        if (index > 0) {
            cipher = crypto.sdf_Encrypt(alg, index, IV, 1, data);
            plain = crypto.sdf_Decrypt(alg, index, IV, 1, cipher);
            // Stored key 4 replaces the encrypting index. The call must return bytes rather than
            // throw, because its output is compared at the end.
            wrong = crypto.sdf_Decrypt(alg, 4, IV, 0, cipher);
        } else {
            cipher = crypto.swi_Encrypt(alg, 0, 0, key, IV, data);
            plain = crypto.swi_Decrypt(alg, 0, 0, key, IV, cipher);
            byte[] other = key.clone();
            // Flipping the low bit of the first byte gives a key one bit away from the real one.
            other[0] ^= 1;
            wrong = crypto.swi_Decrypt(alg, 0, 0, other, IV, cipher);
        }
        Keys.ensureProvider();
        // The low byte of alg picks the mode. 4097 is 0x1001, low byte 1, so DESede runs in ECB.
        // 1026 (0x402) and 8194 (0x2002) have low byte 2 and run in CBC.
        boolean ecb = (alg & 0xFF) == 1;
        // The reference pads with PKCS5Padding for index keys and uses NoPadding for given keys.
        // It names the BC provider, which must be present, hence ensureProvider just before.
        Cipher ref = Cipher.getInstance(name + (ecb ? "/ECB/" : "/CBC/") + (index > 0 ? "PKCS5Padding" : "NoPadding"), "BC");
        // ECB is initialised without an IV spec, because JCE rejects an IV for ECB.
        if (ecb) {
            ref.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, name));
        } else {
            ref.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, name), new IvParameterSpec(IV));
        }
        assertArrayEquals(ref.doFinal(data), cipher);
        assertArrayEquals(data, plain);
        // wrong may be shorter or longer than data. copyOf zero-fills or truncates it to
        // data.length, so only that prefix is compared.
        assertFalse(Arrays.equals(data, Arrays.copyOf(wrong, data.length)));
    }

    @Test
    void hmacsMatchHmacSm3WithTheirKeys() throws Exception {
        SVSCrypto crypto = TestServer.crypto();
        byte[] key1 = TestServer.server().getKeys().getSymmKey(1);
        // Sixteen ASCII bytes, exactly one SM4 block, so sm4Ecb can encrypt it without padding.
        byte[] sample = "sampleidsampleid".getBytes(StandardCharsets.US_ASCII);
        // With index 1, the HMAC-SM3 key is stored key 1 itself.
        assertArrayEquals(hmacSm3(key1, DATA), crypto.sdf_HMAC(1, 1, DATA));
        byte[] expected = hmacSm3(sm4Ecb(key1, sample), DATA);
        assertArrayEquals(expected, crypto.rest_sm3hmacfunc(1, DATA));
        // The ex variant receives key1 directly instead of its index and must reach the same
        // derived key as rest_sm3hmacfunc.
        assertArrayEquals(expected, crypto.rest_exSm3hmacfunc(1, key1, DATA));
        // The output of IDTransformC_WID for the same work id is SM4-encrypted under key 1 to give
        // the HMAC key the div call must reproduce.
        byte[] div = new IDTransformC_WID("work-0001", (byte) 1, (byte) 2).Process();
        assertArrayEquals(hmacSm3(sm4Ecb(key1, div), DATA), crypto.rest_divSm3hmacfunc("work-0001", 1, 1, 2, 0, DATA));
    }

    @Test
    void restStringCiphersRoundTrip() throws Exception {
        SVSCrypto crypto = TestServer.crypto();
        // Decryption must be given the same index, cipher, mode, padding and IV as encryption.
        byte[] c = crypto.rest_symmEncStrfunc(DATA, 1, "SM4", "CBC", "PKCS5PADDING", IV);
        assertArrayEquals(DATA, crypto.rest_symmDecStrfunc(c, 1, "SM4", "CBC", "PKCS5PADDING", IV));
        byte[] key = Hex.decode("2b7e151628aed2a6abf7158809cf4f3c");
        // ECB takes a null IV.
        c = crypto.rest_exSymmEncStrfunc(DATA, key, "AES", "ECB", "PKCS7PADDING", null);
        assertArrayEquals(DATA, crypto.rest_exSymmDecStrfunc(c, key, "AES", "ECB", "PKCS7PADDING", null));
        // The div variant derives its key from stored key 2 and the work id. Decrypting with
        // identical arguments must invert it.
        c = crypto.rest_divSymmEncStrfunc(DATA, "AES", "CBC", "PKCS5PADDING", IV, "work-0001", 2, 1, 2);
        assertArrayEquals(DATA, crypto.rest_divSymmDecStrfunc(c, "AES", "CBC", "PKCS5PADDING", IV, "work-0001", 2, 1, 2));
        // the session key is the index key's AES-ECB of the transformed work id
        Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(TestServer.server().getKeys().getSymmKey(2), "AES"));
        // The transformed id is encrypted without padding, so Process must return a multiple of 16
        // bytes or doFinal throws.
        byte[] session = aes.doFinal(new IDTransformC_WID("work-0001", (byte) 1, (byte) 2).Process());
        // Opening the div ciphertext with this locally derived key through the ex call proves the
        // server used exactly this derivation.
        assertArrayEquals(DATA, crypto.rest_exSymmDecStrfunc(c, session, "AES", "CBC", "PKCS5PADDING", IV));
    }

    @Test
    void rsaEncryptByCertificateThenDecryptWithThePrivateKey() throws Exception {
        SVSCrypto crypto = TestServer.crypto();
        byte[] cert = TestServer.cert("SVS_KEY", 0x10200);
        byte[] container = "SVS_KEY".getBytes(StandardCharsets.US_ASCII);
        byte[] c = crypto.saf_RsaPublicKeyEncByCert(cert, DATA);
        // The container name with 2 opens the ciphertext. The same call with 1 must fail below.
        assertArrayEquals(DATA, crypto.saf_RsaPrivateKeyDec(container, 2, c));
        // the raw private operation ([RsaKeys] 1 = SVS_KEY) gives the PKCS#1 block 00 02 PS 00 DATA
        byte[] block = ((CryptoImpl) crypto).rsaPrivateKeyOperation(1, 2, c);
        // 256 bytes means a 2048-bit modulus. Only the type byte and the trailing DATA are
        // checked, since the padding between them is random.
        assertEquals(256, block.length);
        assertEquals(2, block[1]);
        assertArrayEquals(DATA, Arrays.copyOfRange(block, block.length - DATA.length, block.length));
        assertThrows(SVSException.class, () -> crypto.saf_RsaPrivateKeyDec(container, 1, c));
        // OAEP uses its own pair of calls, and the trailing 4 must match on both sides.
        byte[] oaep = crypto.swi_RsaPublicKeyEncByCert_OAEP(cert, DATA, 4);
        assertArrayEquals(DATA, crypto.swi_RsaPrivateKeyDec_OAEP(container, 2, oaep, 4));
    }

    @Test
    void sm2EncryptByKeyAndCertificateThenDecryptWithThePrivateKey() throws Exception {
        SVSCrypto crypto = TestServer.crypto();
        byte[] container = "SVS_KEY".getBytes(StandardCharsets.US_ASCII);
        byte[] spki = TestServer.server().getKeys().byUsage("SVS_KEY", 0x20800).getPublic().getEncoded();
        // Encryption by raw public key and by certificate must both open with the container's
        // private key. SM2 encryption is randomised, so the two ciphertexts are never compared
        // with each other.
        byte[] byKey = crypto.saf_EccPublicKeyEnc(spki, 0x20800, DATA);
        byte[] byCert = crypto.saf_EccPublicKeyEncByCert(TestServer.cert("SVS_KEY", 0x20800), 0x20800, DATA);
        assertArrayEquals(DATA, crypto.saf_EccPrivateKeyDec(container, 0x20800, byKey));
        assertArrayEquals(DATA, crypto.saf_EccPrivateKeyDec(container, 0x20800, byCert));
        // Naming the container's 0x20200 key instead of 0x20800 must fail, so decryption selects
        // the key by usage as well as by container.
        assertThrows(SVSException.class, () -> crypto.saf_EccPrivateKeyDec(container, 0x20200, byCert));
    }

    @Test
    void badLengthsAreRefusedBeforeAnythingIsSent() throws Exception {
        SVSCrypto crypto = TestServer.crypto();
        byte[] spki = TestServer.server().getKeys().byUsage("SVS_KEY", 0x20200).getPublic().getEncoded();
        // Each entry breaks one length or argument rule. The rules broken are, in order: an 8-byte
        // IV with a 16-byte key, an 8-byte key, 17 bytes in whole-block mode, a 15-byte IV, 137
        // bytes for SM2, 502 bytes for RSA, a 255-byte OAEP ciphertext, and a null ID for SM3 with
        // a key.
        Executable[] calls = {
            () -> crypto.swi_Encrypt(1026, 0, 0, new byte[16], new byte[8], new byte[16]),
            () -> crypto.swi_Decrypt(1026, 0, 0, new byte[8], IV, new byte[16]),
            () -> crypto.swi_Encrypt(8193, 1, 2, null, null, new byte[17]),
            () -> crypto.sdf_Encrypt(1026, 1, new byte[15], 1, DATA),
            () -> crypto.saf_EccPublicKeyEnc(spki, 0x20800, new byte[137]),
            () -> crypto.saf_RsaPublicKeyEncByCert(TestServer.cert("SVS_KEY", 0x10200), new byte[502]),
            () -> crypto.swi_RsaPrivateKeyDec_OAEP("SVS_KEY".getBytes(StandardCharsets.US_ASCII), 2, new byte[255], 4),
            () -> crypto.saf_HashInit(1, spki, null),
        };
        for (Executable call : calls) {
            SVSException e = assertThrows(SVSException.class, call);
            // The message is passed to both assertions so a failure shows which call misbehaved.
            assertEquals(0x01010005, e.getErrno(), e.getMessage());
            // A null cause shows the exception was raised directly, not wrapped around a
            // lower-level failure.
            assertNull(e.getCause(), e.getMessage());
        }
    }

    /**
     * HMAC over SM3 from Bouncy Castle. The 32-byte buffer matches SM3's digest size.
     */
    private static byte[] hmacSm3(byte[] key, byte[] data) {
        HMac mac = new HMac(new SM3Digest());
        mac.init(new KeyParameter(key));
        mac.update(data, 0, data.length);
        byte[] out = new byte[32];
        mac.doFinal(out, 0);
        return out;
    }

    /**
     * Encrypts without padding, so data must be a whole number of 16-byte blocks, as the sample
     * and transformed id are.
     */
    private static byte[] sm4Ecb(byte[] key, byte[] data) throws Exception {
        Keys.ensureProvider();
        Cipher c = Cipher.getInstance("SM4/ECB/NoPadding", "BC");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "SM4"));
        return c.doFinal(data);
    }
}
