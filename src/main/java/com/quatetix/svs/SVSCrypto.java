package com.quatetix.svs;

import com.quatetix.device2.bean.GlobalData;
import java.util.logging.Logger;
import com.quatetix.svs.bean.DeviceRunStatus;
import com.quatetix.svs.bean.HashContext;
import com.quatetix.svs.bean.P7DigestedData;
import com.quatetix.svs.bean.P7VerifyData;
import com.quatetix.svs.bean.UserCert;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

/**
 * Base type for the crypto service backends. Its only state is the shared logger and three size
 * constants, so every operation's behaviour comes from the subclass. Every operation declares the
 * checked SVSException, so each call site must catch it or declare it.
 */
public abstract class SVSCrypto {
    /**
     * GlobalData.log is read once, when this class is initialised, and the reference is shared by
     * every subclass. If GlobalData.log is reassigned later, this field keeps the old reference.
     * If it was null at that moment, it stays null.
     */
    protected static final Logger logger = GlobalData.log;

    /**
     * These three are compile-time constants, so their values are inlined into any class that
     * reads them. Changing one means rebuilding those classes too, or they keep the old number.
     * They are protected, so only subclasses and this package see them.
     */
    protected final static int SALTLEN_MAX = 512;
    protected final static int CONTAINERNAME_LEN_MAX = 128;
    protected final static int PIN_LEN = 32;

    public abstract String UnionAppRawSign(byte[] plain, int PDC_Connect, String pin) throws SVSException;

    public abstract int UnionAppRawVerify(byte[] plain, String signature, String cert, int PDC_Connect)
            throws SVSException;

    /**
     * This is the one operation here that also declares IOException, so callers handle it
     * alongside SVSException. Most of its eighteen parameters are positional ints or byte arrays.
     * Swapping two of the same type still compiles, so check argument order against the parameter
     * names.
     */
    public abstract Map<String, byte[]> UnionAppDecAndEnvelopedMessage_XYYH(int requestType, int modulus, byte[] exponent, byte[] exchKey, byte[] textA,
                                                                            String textB, String keyLabel, int alg, int keyLen, int pdcConnect, byte[] keyValue, String textP, String textQ, String textDP, int keyType, int padding, int idalg, int isFileOrSign)
            throws SVSException, IOException;

    /**
     * The Map results here and in the following operations are keyed by String. The key names are
     * set by each subclass, not by this type.
     */
    public abstract Map<String, byte[]> getMacdataAndEncdataFrom5A(int PDC_Connect, String pin, int algorithm, byte[] RInfo) throws SVSException;

    public abstract Map<String, byte[]> getDataAndSM4keyFrom53(int PDC_Connect, byte[] plainText, byte[] result, int pos, byte[] keyCipher, byte[] ENC_PubKey_1, int keylen, byte[] serialNumbertag, byte[] algorithemType) throws SVSException;

    public abstract Map<String, byte[]> getPKHashAndServerRandom(String pin) throws SVSException;

    public abstract Map<String, byte[]> getDecryptAndEncryptFrom54(String pin, int PDC_Connect, String keyLabel, int endianType) throws SVSException;

    public abstract Map<String, byte[]> UnionAppDecAndEnvelopedMessage_SYS(byte[] plain, String pin, int PDC_Connect, String cipherText, int flag)
            throws SVSException;

    public abstract Map<String, byte[]> UnionAppDecAndEnvelopedMessage_RH(byte[] plain, byte[] cert, String userpin, String keyLabel, int alg, String iv, int keyType)
            throws SVSException;

    /**
     * All twelve parameters are Strings, including keyType, keyLen and time. Passing them in the
     * wrong order compiles without complaint.
     */
    public abstract Map<String, byte[]> UnionAppDecAndEnvelopedMessage_EncKey(String plain, String pin, String keyLabel, String userpin, String iv, String certSN, String infile, int keyType, String algorithm, String keyLen, String time, String rand)
            throws SVSException;

    /**
     * This is the only Map declared with Object values. Callers must cast each value, and a wrong
     * cast fails at runtime with ClassCastException.
     */
    public abstract Map<String, Object> UnionAppEncAndDecData(int PDC_Connect, int opType, String[] text, String pin)
            throws SVSException;

    public abstract String UnionAppDeriveAndExport(String oriText, String cert, String[] text, int PDC_Connect) throws SVSException;

    public abstract String UnionAppEncAndDecDataEx(String certSignCert, String signCert,String backupSign,int id, int opType, String keyType)
            throws SVSException;

    public abstract String UnionAppEnvelopedMessage(byte[] expiration, String activation) throws SVSException;

    public abstract byte[] UnionAppDeEnvelopedMessage(String activation, String backupSign) throws SVSException;

    public abstract boolean UnionAppEncOrDecFile(int opType, String inputData, int PDC_Connect, String outputData)
            throws SVSException;

    public abstract Map<String, byte[]> UnionAppDecAndEnvelopedMessage_BigData(int PDC_Connect, int encryptType, int keyLen, byte[] data, byte[] iv, byte[] originalData, byte[] plainType, String cipherType, int keypaLen, byte[] keyType, String hashType) throws SVSException;

    /**
     * This overloads the two-argument saf_VerifyCertificate further down. A call with just a byte
     * array always binds to this one-argument form.
     */
    public abstract boolean saf_VerifyCertificate(byte[] cert) throws SVSException;

    public abstract byte[] saf_GetCertificateInfo(byte[] cert, int type) throws SVSException;

    public abstract ArrayList<UserCert> saf_EnumCertificates() throws SVSException;

    public abstract byte[] saf_GenRandom(int length) throws SVSException;

    public abstract byte[] saf_Hash(int alg, byte[] data, byte[] id, byte[] pubkey) throws SVSException;

    /**
     * saf_HashInit returns the HashContext that saf_HashUpdate and saf_HashFinal take back. That
     * context is what links the three calls of one digest.
     */
    public abstract HashContext saf_HashInit(int alg, byte[] id, byte[] pubkey) throws SVSException;

    public abstract void saf_HashUpdate(HashContext ctx, byte[] data) throws SVSException;

    public abstract byte[] saf_HashFinal(HashContext ctx) throws SVSException;

    public abstract byte[] saf_GetRsaPublicKey(byte[] cert, int alg) throws SVSException;

    public abstract byte[] saf_RsaSign(byte[] userId, int alg, byte[] data) throws SVSException;

    public abstract byte[] saf_RsaSignFile(byte[] userId, int alg, String path) throws SVSException;

    public abstract boolean saf_RsaVerifySign(int alg, byte[] pubkey, byte[] data, byte[] sign) throws SVSException;

    public abstract boolean saf_RsaVerifySignFile(int alg, String path, byte[] pubkey, byte[] sign) throws SVSException;

    public abstract boolean saf_RsaVerifySignFileByCert(int alg, String path, byte[] cert, byte[] sign) throws SVSException;

    public abstract byte[] saf_RsaPublicKeyEncByCert(byte[] cert, byte[] data) throws SVSException;

    public abstract byte[] saf_RsaPrivateKeyDec(byte[] userId, int alg, byte[] data) throws SVSException;

    public abstract boolean saf_VerifySignByCert(int alg, byte[] cert, byte[] data, byte[] signature) throws SVSException;

    public abstract byte[] saf_GetEccPublicKey(byte[] cert, int flag) throws SVSException;

    public abstract byte[] saf_EccSign(byte[] userId, int alg, byte[] data) throws SVSException;

    public abstract byte[] saf_EccSignFile(byte[] userId, int alg, String path) throws SVSException;

    public abstract boolean saf_EccVerifySign(byte[] pubkey, int alg, byte[] data, byte[] sign) throws SVSException;

    public abstract byte[] saf_EccPublicKeyEnc(byte[] pubkey, int alg, byte[] data) throws SVSException;

    public abstract byte[] saf_EccPublicKeyEncByCert(byte[] cert, int alg, byte[] data) throws SVSException;

    public abstract byte[] saf_EccPrivateKeyDec(byte[] userId, int alg, byte[] data) throws SVSException;

    public abstract boolean saf_EccVerifySignByCert(int alg, byte[] cert, byte[] data, byte[] sign) throws SVSException;

    public abstract boolean saf_EccVerifySignFile(int alg, String path, byte[] pubkey, byte[] sign) throws SVSException;

    public abstract boolean saf_EccVerifySignFileByCert(int alg, String path, byte[] cert, byte[] sign) throws SVSException;

    public abstract byte[] saf_Pkcs7_EncodeData(byte[] userId, int keyIdx, byte[] symkey, int alg, byte[] algAttr, int algLen, byte[] input) throws SVSException;

    public abstract P7VerifyData saf_Pkcs7_DecodeData(byte[] userId, int keyIdx, byte[] input) throws SVSException;

    public abstract byte[] saf_Pkcs7_EncodeSignedData(byte[] content, int width, byte[] cnt, int keyIdx, byte[] sign) throws SVSException;

    public abstract P7VerifyData saf_Pkcs7_DecodeSignedData(byte[] inputData) throws SVSException;

    public abstract byte[] saf_Pkcs7_EncodeEnvelopedData(byte[] decData, byte[] keyCipher, int keyLen) throws SVSException;

    public abstract byte[] saf_Pkcs7_DecodeEnvelopedData(byte[] userId, int flag, byte[] sessionKey) throws SVSException;

    public abstract byte[] saf_Pkcs7_EncodeDigestedData(int flag, byte[] unsafe) throws SVSException;

    public abstract P7DigestedData saf_Pkcs7_DecodeDigestedData(int flag, byte[] rsaPrivateKey) throws SVSException;

    public abstract byte[] saf_SM2_EncodeSignedAndEnvelopedData(byte[] input, int keyIdx, byte[] sign, int keyType,
                                                            byte[] App1, int App2, byte[] App3) throws SVSException;

    /**
     * The second parameter here is an int connection value, while the encode counterpart takes an
     * int key index in that position.
     */
    public abstract P7VerifyData saf_SM2_DecodeSignedAndEnvelopedData(byte[] input, int PDC_Connect, byte[] addin) throws SVSException;


    public abstract byte[] saf_SM2_EncodeSignedData(byte[] content, int contentLength, byte[] publicKey, int keyIdx, byte[] privateKey) throws SVSException;

    public abstract P7VerifyData saf_SM2_DecodeSignedData(byte[] inputData) throws SVSException;

    public abstract byte[] saf_SM2_EncodeEnvelopedData(byte[] decData, byte[] keyCipher, int keyLen) throws SVSException;

    public abstract byte[] saf_SM2_DecodeEnvelopedData(byte[] userId, int keyIdx, byte[] keyAuthen)
            throws SVSException;

    public abstract byte[] saf_Pkcs7_DecodeEnvelopedData_ByKey(int keyIdx, byte[] keyAuthen, byte[] keyCipher)
            throws SVSException;

    public abstract P7VerifyData saf_Pkcs7_DecodeData_ByKey(int keyIdx, byte[] contents, byte[] keycrypt) throws SVSException;

    public abstract byte[] saf_Pkcs7_DecodeEnvelopedData_ByFindCert(int keyIdx, byte[] keyCipher) throws SVSException;


    public abstract P7VerifyData saf_Pkcs7_DecodeData_ByFindCert(int keyIdx, byte[] inputData) throws SVSException;


    public abstract byte[] saf_Pkcs7_EncodeSignedData_Detached(byte[] contents, int contentLength, byte[] detached, int keyIdx, byte[] keyCipher) throws SVSException;


    public abstract P7VerifyData saf_Pkcs7_DecodeSignedData_Detached(byte[] contents, byte[] detached) throws SVSException;

    public abstract byte[] saf_SM2_EncodeSignedData_Detached(byte[] contents, int contentLength, byte[] detached, int keyIdx, byte[] keyCipher) throws SVSException;


    public abstract P7VerifyData saf_SM2_DecodeSignedData_Detached(byte[] inputData, byte[] detached) throws SVSException;

    public abstract byte[] swi_RsaSignHashValue(byte[] data, int keytype, byte[] pin) throws SVSException;

    public abstract boolean swi_RsaVerifyHashValue(int keylen, byte[] pubkey, byte[] data, byte[] sign) throws SVSException;

    public abstract boolean saf_RsaVerifyHashValueByCert(int keylen, byte[] data, byte[] sign, byte[] cert) throws SVSException;

    public abstract byte[] swi_EccSignHashValue(byte[] data, int keytype, byte[] pin) throws SVSException;

    public abstract boolean swi_EccVerifyHashValue(int keylen, byte[] pubkey, byte[] data, byte[] sign) throws SVSException;

    public abstract boolean saf_EccVerifyHashValueByCert(int keylen, byte[] data, byte[] sign, byte[] cert) throws SVSException;


    /**
     * The SM2 envelope encode and decode operations come in both saf_ and swi_ forms with the same
     * parameter types. The prefix alone picks which one runs.
     */
    public abstract byte[] swi_SM2_EncodeEnvelopedData(byte[] content, byte[] keyCipher, int contentLength) throws SVSException;

    public abstract byte[] swi_SM2_DecodeEnvelopedData(byte[] userId, int keyLength, byte[] keyCipher) throws SVSException;


    public abstract byte[] getCertChain(int keyIdx, String alias) throws SVSException;

    public abstract byte[] getCert(int keyIdx, String alias) throws SVSException;

    public abstract DeviceRunStatus sdf_GetDeviceRunStatus() throws SVSException;

    public abstract boolean swmf_InputKEK(int len, byte[] keyValue) throws SVSException;

    public abstract byte[] swi_Encrypt(int keyIdx, int type, int index, byte[] key, byte[] data, byte[] mode) throws SVSException;

    public abstract byte[] sdf_Encrypt(int len, int keyIdx, byte[] cipher, int type, byte[] keyValue) throws SVSException;

    public abstract byte[] swi_Decrypt(int keyIdx, int type, int index, byte[] key, byte[] data, byte[] mode) throws SVSException;

    public abstract byte[] sdf_Decrypt(int keyIdx, int type, byte[] cipher, int index, byte[] keyValue) throws SVSException;

    public abstract byte[] sdf_HMAC(int len, int keyIdx, byte[] key) throws SVSException;

    public abstract String swi_SM3(byte[] plain) throws SVSException;

    /**
     * This overloads the five-argument swi_SM2_EncodeSignedData further down. The two are told
     * apart only by parameter count.
     */
    public abstract byte[] swi_SM2_EncodeSignedData(byte[] contents, byte[] signature) throws SVSException;

    public abstract boolean swi_EccVerifySignByCert(int keyIdx, byte[] cert, byte[] signedData, byte[] signature) throws SVSException;

    public abstract byte[] swi_RsaSign_PSS(byte[] pin, int keyIdx, byte[] iv, int iv_len) throws SVSException;

    public abstract boolean swi_VerifySignByCert_PSS(int keyType, byte[] pubkey, byte[] data, byte[] sign, int l) throws SVSException;

    public abstract byte[] swi_RsaSignByKey_PSS(byte[] data, int keyIdx, byte[] input, int len) throws SVSException;

    public abstract boolean swi_VerifySignByKey_PSS(int keyIdx, byte[] data, byte[] addin, byte[] sign, int verifyKeyLen) throws SVSException;

    public abstract byte[] swi_GetEcdsaPublicKey(byte[] cert, int keyIdx) throws SVSException;

    public abstract byte[] swi_EcdsaSign(byte[] userId, int keyIdx, byte[] data) throws SVSException;

    public abstract boolean swi_EcdsaVerifySignByCert(int keyIdx, byte[] cert, byte[] signedData, byte[] signature) throws SVSException;

    public abstract byte[] swi_EcdsaSignByKey(byte[] data, int keyIdx, byte[] input) throws SVSException;

    public abstract boolean swi_EcdsaVerifySignByKey(int keyIdx, byte[] keyAuthen, byte[] contents, byte[] signature) throws SVSException;

    public abstract byte[] swi_Ecdsa_EncodeSignedData(byte[] data, int keyLength, byte[] pri, int derivateKeyId, byte[] pub) throws SVSException;

    public abstract P7VerifyData swi_Ecdsa_DecodeSignedData(byte[] inputData) throws SVSException;

    public abstract byte[] swi_Ecdsa_EncodeSignedData_Detached(byte[] addin, int keyIdx, byte[] data, int keyLen, byte[] cont) throws SVSException;


    public abstract P7VerifyData swi_Ecdsa_DecodeSignedData_Detached(byte[] inputData, byte[] cont) throws SVSException;

    public abstract byte[] swi_Ecdsa_EncodeEnvelopedData(byte[] data, byte[] keyCipher, int derivateKeyId) throws SVSException;

    public abstract byte[] swi_Ecdsa_DecodeEnvelopedData(byte[] userId, int keyLen, byte[] sk) throws SVSException;

    public abstract byte[] swi_SM2_EncodeSignedData_ByKey(byte[] data, byte[] publicKey, int alg, byte[] userID) throws SVSException;

    public abstract byte[] swi_SM2_EncodeSignedData_Detached_ByKey(byte[] input, byte[] inputData, int keyIdx, byte[] keyCipher) throws SVSException;


    public abstract byte[] swi_SM2_DecodeEnvelopedData_ByKey(byte[] data, byte[] id) throws SVSException;

    /**
     * skLen is passed separately from skpackage rather than taken from the array's length.
     */
    public abstract byte[] swi_SM2_EncodeSignedData(byte[] data, int algId, byte[] skpackage,
                                                    int skLen, byte[] cert) throws SVSException;

    public abstract byte[] p7SignData(String certId, int hashAlgorithm, int signAlgorithm, byte[] skpackage,
                                      byte[] plainData) throws SVSException;

    /**
     * signDetach picks the detached or attached form of the input, through one entry point.
     */
    public abstract P7VerifyData p7VerifySignedData(byte[] p7SignatureValue, boolean signDetach) throws SVSException;

    public abstract byte[] swi_RsaPublicKeyEncByCert_OAEP(byte[] data, byte[] cert, int flag) throws SVSException;

    public abstract byte[] swi_RsaPrivateKeyDec_OAEP(byte[] userId, int index, byte[] data, int flag) throws SVSException;

    public abstract byte[] swi_Pkcs7_EncodeSignedData_PSS(byte[] bSource, int nSourceLen, byte[] bPublicKey, int bkeyIdx, byte[] bPrivateKey, int signLen1) throws SVSException;

    public abstract P7VerifyData swi_Pkcs7_DecodeSignedData_PSS(byte[] sign) throws SVSException;

    public abstract byte[] swi_Pkcs7_EncodeSignedData_Detached_PSS(byte[] bPrivateKey, int olen, byte[] bDerSign, int index, byte[] MmReverse, int nSignLen) throws SVSException;

    public abstract P7VerifyData swi_Pkcs7_DecodeSignedData_Detached_PSS(byte[] sign, byte[] addin) throws SVSException;

    public abstract byte[] swi_Pkcs7_EncodeEnvelopedData_ex(byte[] bCertificate, byte[] publicKey, int sm2, int keyLength) throws SVSException;


    public abstract byte[] swi_GetEddsaPublicKey(byte[] cert, int keyIdx) throws SVSException;

    public abstract byte[] swi_EddsaSign(byte[] userId, byte[] input) throws SVSException;

    public abstract boolean swi_EddsaVerifySign(byte[] pubKey, byte[] input, byte[] signature) throws SVSException;

    public abstract boolean swi_EddsaVerifySignByCert(byte[] cert, byte[] data, byte[] signature) throws SVSException;


    public abstract byte[] saf_RsaSignHashValue_PSS(byte[] hashDigest, int keyIdx, byte[] userId, int flag) throws SVSException;

    public abstract boolean saf_RsaVerifyHashValue_PSS(int keyIdx, byte[] signature, byte[] pubKeyBuff, byte[] publicKey, int bit) throws SVSException;

    public abstract byte[] saf_Pkcs7_EncodeSignedData_Detached_Hash(byte[] bSource, int nSourceLen, byte[] bPublicKey, int userId, byte[] bPrivateKey) throws SVSException;

    public abstract P7VerifyData saf_Pkcs7_DecodeSignedData_Detached_Hash(byte[] cert_ECDH, byte[] enSessionKey) throws SVSException;

    public abstract byte[] saf_Pkcs7_EncodeSignedData_Detached_PSS_Hash(byte[] bSource, int nSourceLen, byte[] bPublicKey, int bKeyIdx, byte[] bPrivateKey, int signLen1) throws SVSException;

    public abstract P7VerifyData saf_Pkcs7_DecodeSignedData_Detached_PSS_Hash(byte[] sign, byte[] addin) throws SVSException;

    public abstract byte[] saf_Pkcs7_EncodeSignedData_Hash_WithAttr(byte[] bSource, int nSourceLen, byte[] bPublicKey, int bKeyIdx, byte[] bPrivateKey) throws SVSException;

    public abstract byte[] saf_GetEccPublicKey_BitStr(byte[] userId, int keyIdx) throws SVSException;

    public abstract String saf_EncodeEnvelopedData_SM4WithSM2(byte[] inputData, byte[] pubKey)
            throws SVSException;

    public abstract byte[] saf_DecodeEnvelopedData_SM4WithSM2(byte[] userId, int keyIdx, String array)
            throws SVSException;

    /**
     * These three use userRole to select the role. saf_Logout takes no userId, so it is addressed
     * by role alone.
     */
    public abstract void saf_Login(int userRole, byte[] userId, byte[] pin) throws SVSException;

    public abstract void saf_ChangePin(int userRole, byte[] userId, byte[] oldPin, byte[] newPin) throws SVSException;

    public abstract void saf_Logout(int userRole) throws SVSException;

    /**
     * This overloads the one-argument saf_VerifyCertificate. Only the extra int distinguishes the
     * two.
     */
    public abstract boolean saf_VerifyCertificate(byte[] cert, int i) throws SVSException;

    public abstract byte[] saf_GetCertificate(byte[] CertificateBase64) throws SVSException;

    public abstract boolean saf_RsaVerifySign_Internal(byte[] bKeyCipher, int keyLen, byte[] data, byte[] signature) throws SVSException;

    public abstract boolean saf_EccVerifySign_Internal(byte[] userId, int signDataLen, byte[] data, byte[] signature) throws SVSException;

    public abstract byte[] rest_sm3hmacfunc(int id, byte[] sts) throws SVSException;

    public abstract byte[] rest_exSm3hmacfunc(int id, byte[] sts, byte[] key) throws SVSException;

    public abstract byte[] rest_divSm3hmacfunc(String temp, int KeyLength, int id, int currentLength, int encryptFlag, byte[] srcAddr) throws SVSException;

    /**
     * The div, ex and plain symmetric pairs each share one parameter list between their Enc and
     * Dec forms. Calling the wrong direction still compiles.
     */
    public abstract byte[] rest_divSymmEncStrfunc(byte[] sts, String convert1, String updateString, String timeout, byte[] convert2, String id, int bIsNeedPlainTextLen, int encryptFlag, int length) throws SVSException;

    public abstract byte[] rest_divSymmDecStrfunc(byte[] sts, String convert1, String updateString, String timeout, byte[] convert2, String id, int bIsNeedPlainTextLen, int encryptFlag, int length) throws SVSException;

    public abstract byte[] rest_exSymmEncStrfunc(byte[] src, byte[] key, String abilityNo, String updateString, String id, byte[] iv) throws SVSException;

    public abstract byte[] rest_exSymmDecStrfunc(byte[] src, byte[] key, String abilityNo, String updateString, String id, byte[] iv) throws SVSException;

    public abstract byte[] rest_symmEncStrfunc(byte[] addin, int derivateKeyId, String alias, String pin, String algorithm, byte[] iv) throws SVSException;

    public abstract byte[] rest_symmDecStrfunc(byte[] sout, int iSKeyLen, String sKeyAuthen, String id, String algorithmSetting, byte[] settingRule) throws SVSException;

}
