/*
 * Declares, as abstract methods with no bodies, the cryptographic operations a concrete backend
 * must supply: RSA, ECC, SM2, ECDSA, EdDSA and PSS signing and verification, PKCS#7 and SM2
 * enveloping, hashing, symmetric encryption, HMAC, certificate lookup, PIN login and device
 * status. All behaviour lives in subclasses, and this class fixes only the signatures, a shared
 * logger and three size constants. Every method declares SVSException, and one also declares
 * IOException. The one call order the types imply is the streamed hash, where the HashContext from
 * saf_HashInit is passed to saf_HashUpdate and then to saf_HashFinal.
 */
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
 * Abstract with no declared constructor, so it cannot be instantiated directly and each subclass
 * gets the implicit no-argument superclass constructor.
 */
public abstract class SVSCrypto {
    /**
     * Copied once from GlobalData.log when this class is initialized. As a static final reference
     * it is shared by every subclass and does not follow any later reassignment of GlobalData.log.
     */
    protected static final Logger logger = GlobalData.log;

    /**
     * These are compile-time constants, so the value is inlined into classes that read them when
     * those classes are compiled; changing one means recompiling those classes too.
     */
    protected final static int SALTLEN_MAX = 512;
    protected final static int CONTAINERNAME_LEN_MAX = 128;
    protected final static int PIN_LEN = 32;

    /**
     * The signature comes back as a String, and UnionAppRawVerify takes it back as its String
     * signedBuffer. alg is second here but last there, while account stays third, so arguments to
     * both calls need checking by position.
     */
    public abstract String UnionAppRawSign(byte[] raw, int alg, String account) throws SVSException;

    /**
     * Returns an int rather than a boolean, so the implementation decides which values mean a
     * valid signature, and a failure may instead arrive as SVSException.
     */
    public abstract int UnionAppRawVerify(byte[] raw, String signedBuffer, String account, int alg)
            throws SVSException;

    /**
     * Takes eighteen parameters, accepting both an inbytes array and infile/outfile paths. It is
     * the only method here that also declares IOException, so callers must handle both exception
     * types. The trailing ints from padmode to decouttype are interchangeable to the compiler, so
     * a swapped pair compiles silently.
     */
    public abstract Map<String, byte[]> UnionAppDecAndEnvelopedMessage_XYYH(int encmode, int tomaster, byte[] zmkcv, byte[] zekcv, byte[] encpk,
                                                                            String name, String pkbase64, int algid, int intype, int mode, byte[] inbytes, String infile, String outfile, String mercode, int padmode, int enpintype, int decpintype, int decouttype)
            throws SVSException, IOException;

    /**
     * As with every Map<String, byte[]> result here, the type does not fix the key set, so caller
     * and implementation must agree on the key strings. Map.get on a key the implementation did
     * not put returns null rather than failing.
     */
    public abstract Map<String, byte[]> getMacdataAndEncdataFrom5A(int alg, String name, int encry, byte[] macbuff) throws SVSException;

    /**
     * Of the nine parameters, six are byte[] and they come in adjacent pairs, so a transposed pair
     * of arrays compiles without complaint.
     */
    public abstract Map<String, byte[]> getDataAndSM4keyFrom53(int encDecFlag, byte[] mingwenOrMiwen, byte[] sm4keymingwen, int sm4keySuoyingindex, byte[] ivValue, byte[] keyByPK, int encSM4Flag, byte[] keyByLmk, byte[] checkValue) throws SVSException;

    public abstract Map<String, byte[]> getPKHashAndServerRandom(String encUserPD) throws SVSException;

    public abstract Map<String, byte[]> getDecryptAndEncryptFrom54(String userPasswordEncrypted, int priKeyIndex, String walletIDTarget, int keyType) throws SVSException;

    /**
     * The two certificate names are both String and the two ints are both int, so each pair must
     * be kept in declared order.
     */
    public abstract Map<String, byte[]> UnionAppDecAndEnvelopedMessage_SYS(byte[] digitalSigDigEnvelpMesg, String vkCertName, int priKeyIndex, String encCertName, int enKeyMode)
            throws SVSException;

    public abstract Map<String, byte[]> UnionAppDecAndEnvelopedMessage_RH(byte[] encryptedSM4ForPin, byte[] digitalSigDigEnvelopMesg, String walletidSrc, String certnameSrc, int priKeyIndex, String walletidTarget, int keyType)
            throws SVSException;

    /**
     * All twelve parameters but envelopMode are Strings. Passing them in the
     * wrong order compiles without complaint.
     */
    public abstract Map<String, byte[]> UnionAppDecAndEnvelopedMessage_EncKey(String rootKeyA, String rootKeyB, String rootKeyC, String wallet, String fixedValue, String publicKey, String certName, int envelopMode, String dgtlEnvlp, String contextId, String certNameEnv, String certPK)
            throws SVSException;

    /**
     * Unlike the byte[] maps elsewhere, values come back as Object, so callers cast each one, and
     * a wrong cast fails at runtime with ClassCastException.
     */
    public abstract Map<String, Object> UnionAppEncAndDecData(int encmode, int sm4Index, String[] inData, String macData)
            throws SVSException;

    public abstract String UnionAppDeriveAndExport(String key, String checkVal, String[] drvFctor, int sm4Index) throws SVSException;

    public abstract String UnionAppEncAndDecDataEx(String key, String checkVal,String data,int mode, int sm4Index, String iv)
            throws SVSException;

    /**
     * Pairs with UnionAppDeEnvelopedMessage. This method returns the envelope as a String, the
     * type that method reads, and both name the application through appName.
     */
    public abstract String UnionAppEnvelopedMessage(byte[] data, String appName) throws SVSException;

    public abstract byte[] UnionAppDeEnvelopedMessage(String p7envMess, String appName) throws SVSException;

    /**
     * Works file to file and returns a boolean while still declaring SVSException, so callers must
     * check both the result and the exception.
     */
    public abstract boolean UnionAppEncOrDecFile(int sm4Index, String srcFile, int mode, String desFile)
            throws SVSException;

    /**
     * keyValue, checkValue, DgtlEnvlp and iv are separate byte[] arguments in that order. padding
     * is a String here, although padmode is an int in the XYYH variant.
     */
    public abstract Map<String, byte[]> UnionAppDecAndEnvelopedMessage_BigData(int encmode, int algorithmID, int keyMode, byte[] keyValue, byte[] checkValue, byte[] DgtlEnvlp, byte[] iv, String certName, int dataType, byte[] inMessage, String padding) throws SVSException;

    public abstract boolean saf_VerifyCertificate(byte[] userCert) throws SVSException;

    /**
     * Every kind of certificate detail comes back as raw bytes, with the kind picked by infoType,
     * so callers decode the bytes according to the type they requested.
     */
    public abstract byte[] saf_GetCertificateInfo(byte[] cert, int infoType) throws SVSException;

    public abstract ArrayList<UserCert> saf_EnumCertificates() throws SVSException;

    public abstract byte[] saf_GenRandom(int randLen) throws SVSException;

    /**
     * One-shot form of the streamed hash. It takes the same publicKey and userID pair as
     * saf_HashInit, so both paths receive the same inputs apart from the data.
     */
    public abstract byte[] saf_Hash(int algoType, byte[] data, byte[] publicKey, byte[] userID) throws SVSException;

    /**
     * The HashContext returned here is the only handle that saf_HashUpdate and saf_HashFinal
     * accept. A stream is therefore hashed by one init, any number of updates, and then one final.
     */
    public abstract HashContext saf_HashInit(int algorithmType, byte[] publicKey, byte[] userID) throws SVSException;

    public abstract void saf_HashUpdate(HashContext hashContext, byte[] data) throws SVSException;

    public abstract byte[] saf_HashFinal(HashContext hashContext) throws SVSException;

    public abstract byte[] saf_GetRsaPublicKey(byte[] containerName, int keyUsage) throws SVSException;

    public abstract byte[] saf_RsaSign(byte[] containerName, int hashAlgorithmID, byte[] inData) throws SVSException;

    public abstract byte[] saf_RsaSignFile(byte[] containerName, int hashAlgorithmID, String fileName) throws SVSException;

    /**
     * publicKey comes before inData here, while saf_RsaVerifySignFile puts fileName before
     * publicKey, so the two verify forms do not share an order.
     */
    public abstract boolean saf_RsaVerifySign(int hashAlgorithmID, byte[] publicKey, byte[] inData, byte[] signedData) throws SVSException;

    public abstract boolean saf_RsaVerifySignFile(int hashAlgorithmID, String fileName, byte[] publicKey, byte[] signedData) throws SVSException;

    public abstract boolean saf_RsaVerifySignFileByCert(int hashAlgorithmID, String fileName, byte[] cert, byte[] signedData) throws SVSException;

    public abstract byte[] saf_RsaPublicKeyEncByCert(byte[] certificate, byte[] inData) throws SVSException;

    /**
     * Selects the container's key by keyUsage, whereas saf_EccPrivateKeyDec takes an algorithmID
     * in that position.
     */
    public abstract byte[] saf_RsaPrivateKeyDec(byte[] containerName, int keyUsage, byte[] data) throws SVSException;

    public abstract boolean saf_VerifySignByCert(int algID, byte[] certificate, byte[] inData, byte[] signedData) throws SVSException;

    public abstract byte[] saf_GetEccPublicKey(byte[] containerName, int keyUsage) throws SVSException;

    /**
     * Takes keyUsage where saf_RsaSign takes hashAlgorithmID, so the two sign methods are not
     * drop-in replacements for each other.
     */
    public abstract byte[] saf_EccSign(byte[] containerName, int keyUsage, byte[] inData) throws SVSException;

    public abstract byte[] saf_EccSignFile(byte[] containerName, int keyUsage, String fileName) throws SVSException;

    /**
     * publicKey comes first and keyUsage second, the reverse of the RSA verify order, where the
     * algorithm id leads.
     */
    public abstract boolean saf_EccVerifySign(byte[] publicKey, int keyUsage, byte[] inData, byte[] signedData) throws SVSException;

    public abstract byte[] saf_EccPublicKeyEnc(byte[] publicKey, int algorithmID, byte[] data) throws SVSException;

    public abstract byte[] saf_EccPublicKeyEncByCert(byte[] certificate, int algorithmID, byte[] data) throws SVSException;

    public abstract byte[] saf_EccPrivateKeyDec(byte[] containerName, int algorithmID, byte[] data) throws SVSException;

    public abstract boolean saf_EccVerifySignByCert(int keyUsage, byte[] certificate, byte[] inData, byte[] signedData) throws SVSException;

    public abstract boolean saf_EccVerifySignFile(int keyUsage, String fileName, byte[] publicKey, byte[] signedData) throws SVSException;

    public abstract boolean saf_EccVerifySignFileByCert(int keyUsage, String fileName, byte[] cert, byte[] signedData) throws SVSException;

    /**
     * Takes both signing inputs (container, key usage, signer certificate, digest algorithm) and
     * encryption inputs (recipient certificate, symmetric algorithm) in one call.
     */
    public abstract byte[] saf_Pkcs7_EncodeData(byte[] signContainerName, int signKeyUsage, byte[] signerCertificate, int digestAlgorithms, byte[] encCertificate, int symmAlgorithm, byte[] data) throws SVSException;

    public abstract P7VerifyData saf_Pkcs7_DecodeData(byte[] decContainerName, int decKeyUsage, byte[] derP7Data) throws SVSException;

    public abstract byte[] saf_Pkcs7_EncodeSignedData(byte[] signContainerName, int signKeyUsage, byte[] signerCertificate, int digestAlgorithms, byte[] data) throws SVSException;

    public abstract P7VerifyData saf_Pkcs7_DecodeSignedData(byte[] derP7SignedData) throws SVSException;

    public abstract byte[] saf_Pkcs7_EncodeEnvelopedData(byte[] data, byte[] encCertificate, int symmAlgorithm) throws SVSException;

    public abstract byte[] saf_Pkcs7_DecodeEnvelopedData(byte[] decContainerName, int decKeyUsage, byte[] derP7EnvelopedData) throws SVSException;

    public abstract byte[] saf_Pkcs7_EncodeDigestedData(int digestAlgorithm, byte[] data) throws SVSException;

    public abstract P7DigestedData saf_Pkcs7_DecodeDigestedData(int digestAlgorithm, byte[] derP7DigestedData) throws SVSException;

    public abstract byte[] saf_SM2_EncodeSignedAndEnvelopedData(byte[] signContainerName, int signKeyUsage, byte[] signerCertificate, int digestAlgorithms,
                                                            byte[] encCertificate, int symmAlgorithm, byte[] data) throws SVSException;

    /**
     * The second parameter here is the decryption key usage, while the encode counterpart takes the
     * signing key usage in that position.
     */
    public abstract P7VerifyData saf_SM2_DecodeSignedAndEnvelopedData(byte[] decContainerName, int decKeyUsage, byte[] derSignedAndEnvelopedData) throws SVSException;


    public abstract byte[] saf_SM2_EncodeSignedData(byte[] signContainerName, int signKeyUsage, byte[] signerCertificate, int digestAlgorithms, byte[] data) throws SVSException;

    public abstract P7VerifyData saf_SM2_DecodeSignedData(byte[] derSignedData) throws SVSException;

    public abstract byte[] saf_SM2_EncodeEnvelopedData(byte[] data, byte[] encCertificate, int symmAlgorithm) throws SVSException;

    public abstract byte[] saf_SM2_DecodeEnvelopedData(byte[] decContainerName, int decKeyUsage, byte[] derEnvelopedData)
            throws SVSException;

    /**
     * Takes raw private-key bytes and an asymmetric algorithm id in place of a container name and
     * key usage.
     */
    public abstract byte[] saf_Pkcs7_DecodeEnvelopedData_ByKey(int asymmAlg, byte[] prikey, byte[] derP7EnvelopedData)
            throws SVSException;

    public abstract P7VerifyData saf_Pkcs7_DecodeData_ByKey(int asymmAlg, byte[] prikey, byte[] derP7Data) throws SVSException;

    public abstract byte[] saf_Pkcs7_DecodeEnvelopedData_ByFindCert(int decKeyUsage, byte[] derP7EnvelopedData) throws SVSException;


    public abstract P7VerifyData saf_Pkcs7_DecodeData_ByFindCert(int decKeyUsage, byte[] derP7Data) throws SVSException;


    /**
     * Detached signing leaves the content out of the output, which is why
     * saf_Pkcs7_DecodeSignedData_Detached takes the original indata beside the signature.
     */
    public abstract byte[] saf_Pkcs7_EncodeSignedData_Detached(byte[] signContainerName, int signKeyUsage, byte[] signerCertificate, int digestAlgorithms, byte[] data) throws SVSException;


    public abstract P7VerifyData saf_Pkcs7_DecodeSignedData_Detached(byte[] derP7SignedData, byte[] indata) throws SVSException;

    public abstract byte[] saf_SM2_EncodeSignedData_Detached(byte[] signerKeyContainer, int signerKeyUsage, byte[] signerCertificate, int signatureMethod, byte[] plainData) throws SVSException;


    public abstract P7VerifyData saf_SM2_DecodeSignedData_Detached(byte[] derSignedData, byte[] indata) throws SVSException;

    /**
     * Signs a digest the caller has already computed, rather than the message, with digestAlg
     * naming its algorithm.
     */
    public abstract byte[] swi_RsaSignHashValue(byte[] signContainerName, int digestAlg, byte[] digest) throws SVSException;

    public abstract boolean swi_RsaVerifyHashValue(int digestAlg, byte[] digest, byte[] rsaPublicKey, byte[] signedData) throws SVSException;

    public abstract boolean saf_RsaVerifyHashValueByCert(int digestAlg, byte[] digest, byte[] rsaCert, byte[] signedData) throws SVSException;

    public abstract byte[] swi_EccSignHashValue(byte[] signContainerName, int keyUsage, byte[] digest) throws SVSException;

    public abstract boolean swi_EccVerifyHashValue(int keyUsage, byte[] digest, byte[] eccPublicKey, byte[] signedData) throws SVSException;

    public abstract boolean saf_EccVerifyHashValueByCert(int digestAlg, byte[] digest, byte[] eccCert, byte[] signedData) throws SVSException;


    public abstract byte[] swi_SM2_EncodeEnvelopedData(byte[] plainData, byte[] receiverCert, int symmAlgId) throws SVSException;

    public abstract byte[] swi_SM2_DecodeEnvelopedData(byte[] decKeyContainer, int decKeyUsage, byte[] envelopedData) throws SVSException;


    /**
     * Both lookups address a key by keyType and keyLabel. getCertChain returns the chain and
     * getCert returns a single certificate, each as raw bytes.
     */
    public abstract byte[] getCertChain(int keyType, String keyLabel) throws SVSException;

    public abstract byte[] getCert(int keyType, String keyLabel) throws SVSException;

    public abstract DeviceRunStatus sdf_GetDeviceRunStatus() throws SVSException;

    public abstract boolean swmf_InputKEK(int keyIndex, byte[] keyEnc) throws SVSException;

    /**
     * Takes keyType, keyIndex and an explicit symmKey together, while sdf_Encrypt takes only an
     * index and adds a padding int. The IV comes before the data in both.
     */
    public abstract byte[] swi_Encrypt(int algID, int keyType, int keyIndex, byte[] symmKey, byte[] IV, byte[] data) throws SVSException;

    public abstract byte[] sdf_Encrypt(int algID, int keyIndex, byte[] IV, int padding, byte[] data) throws SVSException;

    public abstract byte[] swi_Decrypt(int algID, int keyType, int keyIndex, byte[] symmKey, byte[] IV, byte[] encData) throws SVSException;

    public abstract byte[] sdf_Decrypt(int algID, int keyIndex, byte[] IV, int padding, byte[] encData) throws SVSException;

    public abstract byte[] sdf_HMAC(int algID, int keyIndex, byte[] data) throws SVSException;

    /**
     * Returns the digest as a String, while saf_Hash returns byte[], so results from the two need
     * conversion before they can be compared.
     */
    public abstract String swi_SM3(byte[] data) throws SVSException;

    /**
     * Overloaded by the five-argument swi_SM2_EncodeSignedData further down; this form identifies
     * the signer by certDN alone.
     */
    public abstract byte[] swi_SM2_EncodeSignedData(byte[] certDN, byte[] data) throws SVSException;

    public abstract boolean swi_EccVerifySignByCert(int algorithmID, byte[] certificate, byte[] inData, byte[] signedData) throws SVSException;

    /**
     * Each PSS method carries saltLen as a plain int. Sign and verify must be given the same
     * value, because PSS verification depends on the salt length.
     */
    public abstract byte[] swi_RsaSign_PSS(byte[] containerName, int hashAlgorithmID, byte[] inData, int saltLen) throws SVSException;

    public abstract boolean swi_VerifySignByCert_PSS(int hashAlgorithmID, byte[] certificate, byte[] inData, byte[] signedData, int saltLen) throws SVSException;

    public abstract byte[] swi_RsaSignByKey_PSS(byte[] prikey, int hashAlgorithmID, byte[] inData, int saltLen) throws SVSException;

    public abstract boolean swi_VerifySignByKey_PSS(int hashAlgorithmID, byte[] pubkey, byte[] inData, byte[] signedData, int saltLen) throws SVSException;

    public abstract byte[] swi_GetEcdsaPublicKey(byte[] containerName, int keyUsage) throws SVSException;

    public abstract byte[] swi_EcdsaSign(byte[] containerName, int hashAlgorithmID, byte[] inData) throws SVSException;

    public abstract boolean swi_EcdsaVerifySignByCert(int hashAlgorithmID, byte[] certificate, byte[] inData, byte[] signedData) throws SVSException;

    public abstract byte[] swi_EcdsaSignByKey(byte[] prikey, int hashAlgorithmID, byte[] inData) throws SVSException;

    public abstract boolean swi_EcdsaVerifySignByKey(int hashAlgorithmID, byte[] pubkey, byte[] inData, byte[] signedData) throws SVSException;

    /**
     * Uses the same argument order as saf_Pkcs7_EncodeSignedData, so callers can change the
     * signature scheme by changing only the method they call.
     */
    public abstract byte[] swi_Ecdsa_EncodeSignedData(byte[] signContainerName, int signKeyUsage, byte[] signerCertificate, int digestAlgorithms, byte[] data) throws SVSException;

    public abstract P7VerifyData swi_Ecdsa_DecodeSignedData(byte[] derP7SignedData) throws SVSException;

    public abstract byte[] swi_Ecdsa_EncodeSignedData_Detached(byte[] signContainerName, int signKeyUsage, byte[] signerCertificate, int digestAlgorithms, byte[] data) throws SVSException;


    public abstract P7VerifyData swi_Ecdsa_DecodeSignedData_Detached(byte[] derP7SignedData, byte[] indata) throws SVSException;

    public abstract byte[] swi_Ecdsa_EncodeEnvelopedData(byte[] data, byte[] encCertificate, int symmAlgorithm) throws SVSException;

    public abstract byte[] swi_Ecdsa_DecodeEnvelopedData(byte[] decContainerName, int decKeyUsage, byte[] derP7EnvelopedData) throws SVSException;

    public abstract byte[] swi_SM2_EncodeSignedData_ByKey(byte[] key, byte[] signerCertificate, int digestAlgorithms, byte[] data) throws SVSException;

    public abstract byte[] swi_SM2_EncodeSignedData_Detached_ByKey(byte[] key, byte[] signerCertificate, int digestAlgorithms, byte[] data) throws SVSException;


    public abstract byte[] swi_SM2_DecodeEnvelopedData_ByKey(byte[] key, byte[] derEnvelopedData) throws SVSException;

    /**
     * signerCertificate is passed on as given and may be null.
     */
    public abstract byte[] swi_SM2_EncodeSignedData(byte[] signContainerName, int signKeyUsage, byte[] signerCertificate,
                                                    int digestAlgorithms, byte[] data) throws SVSException;

    /**
     * Takes separate hash and signature algorithm ids, and addresses the key by a String label
     * instead of a byte[] container name.
     */
    public abstract byte[] p7SignData(String keyLabel, int algoHash, int algoSign, byte[] signerCert,
                                      byte[] data) throws SVSException;

    /**
     * returnData picks whether the reply's data is read or only the result, through one entry point.
     */
    public abstract P7VerifyData p7VerifySignedData(byte[] signedData, boolean returnData) throws SVSException;

    /**
     * hashAlgorithmID is last here and in swi_RsaPrivateKeyDec_OAEP. OAEP decryption succeeds only
     * when both sides use the same hash.
     */
    public abstract byte[] swi_RsaPublicKeyEncByCert_OAEP(byte[] certificate, byte[] inData, int hashAlgorithmID) throws SVSException;

    public abstract byte[] swi_RsaPrivateKeyDec_OAEP(byte[] containerName, int algorithmID, byte[] data, int hashAlgorithmID) throws SVSException;

    /**
     * The PSS encoders take saltLen, but swi_Pkcs7_DecodeSignedData_PSS takes no salt length, so
     * that decoder has only the encoded data to work from.
     */
    public abstract byte[] swi_Pkcs7_EncodeSignedData_PSS(byte[] signContainerName, int signKeyUsage, byte[] signerCertificate, int digestAlgorithms, byte[] data, int saltLen) throws SVSException;

    public abstract P7VerifyData swi_Pkcs7_DecodeSignedData_PSS(byte[] derP7SignedData) throws SVSException;

    public abstract byte[] swi_Pkcs7_EncodeSignedData_Detached_PSS(byte[] signContainerName, int signKeyUsage, byte[] signerCertificate, int digestAlgorithms, byte[] data, int saltLen) throws SVSException;

    public abstract P7VerifyData swi_Pkcs7_DecodeSignedData_Detached_PSS(byte[] derP7SignedData, byte[] indata) throws SVSException;

    public abstract byte[] swi_Pkcs7_EncodeEnvelopedData_ex(byte[] data, byte[] encCertificate, int symmAlgorithm, int keyBits) throws SVSException;


    public abstract byte[] swi_GetEddsaPublicKey(byte[] containerName, int keyUsage) throws SVSException;

    public abstract byte[] swi_EddsaSign(byte[] containerName, byte[] inData) throws SVSException;

    public abstract boolean swi_EddsaVerifySign(byte[] pubkey, byte[] inData, byte[] signedData) throws SVSException;

    public abstract boolean swi_EddsaVerifySignByCert(byte[] certificate, byte[] inData, byte[] signedData) throws SVSException;


    public abstract byte[] saf_RsaSignHashValue_PSS(byte[] containerName, int hashAlgorithmID, byte[] hashValue, int saltLen) throws SVSException;

    public abstract boolean saf_RsaVerifyHashValue_PSS(int hashAlgorithmID, byte[] hashValue, byte[] publicKey, byte[] signedData, int saltLen) throws SVSException;

    /**
     * The _Hash encoders take a precomputed hashValue instead of data. Their decoders take that
     * hashValue where the detached decoders take indata.
     */
    public abstract byte[] saf_Pkcs7_EncodeSignedData_Detached_Hash(byte[] signContainerName, int signKeyUsage, byte[] signerCertificate, int digestAlgorithms, byte[] hashValue) throws SVSException;

    public abstract P7VerifyData saf_Pkcs7_DecodeSignedData_Detached_Hash(byte[] derP7SignedData, byte[] hashValue) throws SVSException;

    public abstract byte[] saf_Pkcs7_EncodeSignedData_Detached_PSS_Hash(byte[] signContainerName, int signKeyUsage, byte[] signerCertificate, int digestAlgorithms, byte[] hashValue, int saltLen) throws SVSException;

    public abstract P7VerifyData saf_Pkcs7_DecodeSignedData_Detached_PSS_Hash(byte[] derP7SignedData, byte[] hashValue) throws SVSException;

    public abstract byte[] saf_Pkcs7_EncodeSignedData_Hash_WithAttr(byte[] signContainerName, int signKeyUsage, byte[] signerCertificate, int digestAlgorithms, byte[] hashValue) throws SVSException;

    public abstract byte[] saf_GetEccPublicKey_BitStr(byte[] containerName, int keyUsage) throws SVSException;

    /**
     * Encodes to a String from a bare public key. saf_DecodeEnvelopedData_SM4WithSM2 takes that
     * String back, together with a container and key usage.
     */
    public abstract String saf_EncodeEnvelopedData_SM4WithSM2(byte[] publicKey, byte[] inData)
            throws SVSException;

    public abstract byte[] saf_DecodeEnvelopedData_SM4WithSM2(byte[] containerName, int keyUsage, String inData)
            throws SVSException;

    /**
     * These three use usrType to select the role. saf_Logout takes no keyIndex, so it is addressed
     * by role alone.
     */
    public abstract void saf_Login(int usrType, byte[] keyIndex, byte[] pin) throws SVSException;

    public abstract void saf_ChangePin(int usrType, byte[] keyIndex, byte[] oldPin, byte[] newPin) throws SVSException;

    public abstract void saf_Logout(int usrType) throws SVSException;

    /**
     * needOCSP is an int rather than a boolean, so the implementation decides which values it
     * accepts.
     */
    public abstract boolean saf_VerifyCertificate(byte[] usrCertificate, int needOCSP) throws SVSException;

    public abstract byte[] saf_GetCertificate(byte[] identification) throws SVSException;

    public abstract boolean saf_RsaVerifySign_Internal(byte[] containerName, int hashAlgorithmID, byte[] inData, byte[] signedData) throws SVSException;

    public abstract boolean saf_EccVerifySign_Internal(byte[] containerName, int algorithmID, byte[] inData, byte[] signedData) throws SVSException;

    /**
     * The rest_ functions use three key forms: a keyIndex, raw key bytes in the ex forms, and
     * div_value with key index, type and version in the div forms.
     */
    public abstract byte[] rest_sm3hmacfunc(int keyIndex, byte[] plain) throws SVSException;

    public abstract byte[] rest_exSm3hmacfunc(int extraenc, byte[] hkey, byte[] plain) throws SVSException;

    public abstract byte[] rest_divSm3hmacfunc(String div_value, int keyIndex, int keytypenum, int keyvernum, int encextra, byte[] plain) throws SVSException;

    /**
     * Algorithm, mode and padding are Strings here, so a misspelled value compiles and can only be
     * rejected at runtime.
     */
    public abstract byte[] rest_divSymmEncStrfunc(byte[] data, String alg_symm, String mode, String padding, byte[] IV, String div_value, int key_index, int keytypenum, int keyvernum) throws SVSException;

    public abstract byte[] rest_divSymmDecStrfunc(byte[] data, String alg_symm, String mode, String padding, byte[] IV, String div_value, int key_index, int keytypenum, int keyvernum) throws SVSException;

    public abstract byte[] rest_exSymmEncStrfunc(byte[] data, byte[] key, String alg_symm, String mode, String padding, byte[] IV) throws SVSException;

    public abstract byte[] rest_exSymmDecStrfunc(byte[] data, byte[] key, String alg_symm, String mode, String padding, byte[] IV) throws SVSException;

    public abstract byte[] rest_symmEncStrfunc(byte[] data, int keyIndex, String alg_symm, String mode, String padding, byte[] IV) throws SVSException;

    public abstract byte[] rest_symmDecStrfunc(byte[] data, int keyIndex, String alg_symm, String mode, String padding, byte[] IV) throws SVSException;

}
