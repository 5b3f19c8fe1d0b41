package com.quatetix.svs;
import com.quatetix.device2.crypto.CryptoException;
import com.quatetix.svs.bean.P7VerifyData;
import com.quatetix.svs.cmd.SVSCmd;

/**
 * Every public operation checks its arguments first and only then calls SVSCmd, so a bad argument
 * never reaches the device. Each rejection is logged at severe level and thrown as SVSException
 * with code 16842757. A CryptoException from SVSCmd is rethrown as SVSException, keeping the
 * original as cause and its errno as the code.
 */
public class CryptoImpl extends SVSCrypto {

    @Override
    public byte[] swi_RsaPrivateKeyDec_OAEP(byte[] containerName, int algorithmID,
                                            byte[] data, int hashAlgorithmID) throws SVSException {
        if (containerName == null || containerName.length == 0) {
            logger.severe("密钥容器名为空");
            throw new SVSException("密钥容器名为空",
                    16842757);
        }
        // Lengths from 1 to 128 bytes pass, so a name of exactly 128 bytes is still accepted.
        if (containerName.length > 128) {
            String errInfo = String.format("密钥容器长度错误[%d]，长度小于%d字节",
                    containerName.length, 128);
            logger.severe(errInfo);
            throw new SVSException(errInfo, 16842757);
        }
        if (algorithmID != 1
                && algorithmID != 2) {
            logger.severe("解密私钥的用途错误，仅支持签名密钥解密或加密密钥解密");
            throw new SVSException("解密私钥的用途错误，仅支持签名密钥解密或加密密钥解密",
                    16842757);
        }
        if (data == null || data.length == 0) {
            logger.severe("密文数据为空");
            throw new SVSException("密文数据为空",
                    16842757);
        }
        // An RSA ciphertext is exactly as long as the modulus, so only 128, 256, 384 or 512 bytes
        // are accepted, matching 1024-, 2048-, 3072- and 4096-bit keys. A 255-byte input is
        // rejected here and never sent to the device.
        if (data.length != 128
                && data.length != 256
                && data.length != 384
                && data.length != 512){
            String errInfo = String.format("密文长度错误[%d]", data.length);
            logger.severe(errInfo);
            throw new SVSException(errInfo,
                    16842757);
        }
        // The SVSException from checkDigestAlg is logged and rethrown unchanged, so its own
        // message and code reach the caller instead of 16842757.
        try {
            // 检查摘要算法有效性
            SVSUtils.checkDigestAlg(hashAlgorithmID, 65536);
        } catch (SVSException se) {
            logger.severe(se.getMessage());
            throw se;
        }
        try {
            // This runs only after every check above has passed.
            return SVSCmd.swi_RsaPrivateKeyDec_OAEP(containerName, algorithmID, data, hashAlgorithmID);
        } catch (CryptoException e) {
            logger.severe("RSA私钥解密(RSAES-OAEP)失败: " + e.getMessage());
            throw new SVSException("RSA私钥解密(RSAES-OAEP)失败: " + e.getMessage(), e, e.getErrno());
        }
    }

    @Override
    public byte[] swi_Pkcs7_EncodeSignedData_PSS(byte[] signContainerName,
                                                 int signKeyUsage, byte[] signerCertificate, int digestAlgorithms,
                                                 byte[] data, int saltLen) throws SVSException {
        if (signContainerName == null || signContainerName.length == 0) {
            logger.severe("密钥容器名为空");
            throw new SVSException("密钥容器名为空",
                    16842757);
        }
        if (signContainerName.length > 128) {
            String errInfo = String.format("密钥容器长度错误[%d]，长度小于%d字节",
                    signContainerName.length, 128);
            logger.severe(errInfo);
            throw new SVSException(errInfo, 16842757);
        }
        if (signKeyUsage != 1
                && signKeyUsage != 2) {
            logger.severe("私钥的用途错误，仅支持签名密钥签名或加密密钥签名");
            throw new SVSException("私钥的用途错误，仅支持签名密钥签名或加密密钥签名",
                    16842757);
        }
        try {
            // 检查摘要算法有效性
            SVSUtils.checkDigestAlg(digestAlgorithms, 65536);
        } catch (SVSException se) {
            logger.severe(se.getMessage());
            throw se;
        }
        // The digest check comes before the data check, so a call with both a bad digest and empty
        // data reports the digest error.
        if (data == null || data.length == 0) {
            logger.severe("待签名数据为空");
            throw new SVSException("待签名数据为空",
                    16842757);
        }
        // Both bounds are inclusive: a salt length of 0 and a salt length of 512 are both
        // accepted, while -1 and 513 are rejected.
        if (saltLen < 0 || saltLen > 512) {
            String errInfo = String.format("盐值长度错误[%d]", saltLen);
            logger.severe(errInfo);
            throw new SVSException(errInfo, 16842757);
        }
        try {
            return SVSCmd.swi_Pkcs7_EncodeSignedData_PSS(signContainerName,
                    signKeyUsage, signerCertificate, digestAlgorithms, data, saltLen);
        } catch (CryptoException e) {
            logger.severe("编码PKCS7格式的签名数据（RSASSA-PSS填充）失败: " + e.getMessage());
            throw new SVSException("编码PKCS7格式的签名数据（RSASSA-PSS填充）失败: " + e.getMessage(), e, e.getErrno());
        }
    }

    @Override
    public P7VerifyData swi_Pkcs7_DecodeSignedData_PSS(
            byte[] derP7SignedData) throws SVSException {
        // Only emptiness is checked here; the structure of the encoded data is left to SVSCmd.
        if (derP7SignedData == null || derP7SignedData.length == 0) {
            logger.severe("签名后的数据为空");
            throw new SVSException("签名后的数据为空",
                    16842757);
        }
        try {
            return SVSCmd.swi_Pkcs7_DecodeSignedData_PSS(derP7SignedData);
        } catch (CryptoException e) {
            logger.severe("解码PKCS7签名数据（RSASSA-PSS填充）失败: " + e.getMessage());
            throw new SVSException("解码PKCS7签名数据（RSASSA-PSS填充）失败: " + e.getMessage(), e, e.getErrno());
        }
    }

    @Override
    public byte[] swi_Pkcs7_EncodeSignedData_Detached_PSS(byte[] signContainerName,
                                                          int signKeyUsage, byte[] signerCertificate, int digestAlgorithms,
                                                          byte[] data, int saltLen) throws SVSException {
        if (signContainerName == null || signContainerName.length == 0) {
            logger.severe("密钥容器名为空");
            throw new SVSException("密钥容器名为空",
                    16842757);
        }
        if (signContainerName.length > 128) {
            String errInfo = String.format("密钥容器长度错误[%d]，长度小于%d字节",
                    signContainerName.length, 128);
            logger.severe(errInfo);
            throw new SVSException(errInfo, 16842757);
        }
        if (signKeyUsage != 1
                && signKeyUsage != 2) {
            logger.severe("私钥的用途错误，仅支持签名密钥签名或加密密钥签名");
            throw new SVSException("私钥的用途错误，仅支持签名密钥签名或加密密钥签名",
                    16842757);
        }
        try {
            // 检查摘要算法有效性
            SVSUtils.checkDigestAlg(digestAlgorithms, 65536);
        } catch (SVSException se) {
            logger.severe(se.getMessage());
            throw se;
        }
        // As in the attached variant, an invalid digest is reported ahead of empty data.
        if (data == null || data.length == 0) {
            logger.severe("待签名数据为空");
            throw new SVSException("待签名数据为空",
                    16842757);
        }
        // The salt range is the same inclusive 0 to 512 as in the attached PSS signature.
        if (saltLen < 0 || saltLen > 512) {
            String errInfo = String.format("盐值长度错误[%d]", saltLen);
            logger.severe(errInfo);
            throw new SVSException(errInfo, 16842757);
        }
        try {
            return SVSCmd.swi_Pkcs7_EncodeSignedData_Detached_PSS(signContainerName, signKeyUsage,
                    signerCertificate, digestAlgorithms,
                    data, saltLen);
        } catch (CryptoException e) {
            logger.severe("编码PKCS7格式的detached签名数据（RSASSA-PSS填充）失败: " + e.getMessage());
            throw new SVSException("编码PKCS7格式的detached签名数据（RSASSA-PSS填充）失败: " + e.getMessage(), e, e.getErrno());
        }
    }

    @Override
    public P7VerifyData swi_Pkcs7_DecodeSignedData_Detached_PSS(
            byte[] derP7SignedData, byte[] indata) throws SVSException {
        if (derP7SignedData == null || derP7SignedData.length == 0) {
            logger.severe("签名后的数据为空");
            throw new SVSException("签名后的数据为空",
                    16842757);
        }
        // A detached signature does not carry the signed content, so the original data must be
        // supplied and must not be empty.
        if (indata == null || indata.length == 0) {
            logger.severe("原文数据为空");
            throw new SVSException("原文数据为空",
                    16842757);
        }
        try {
            return SVSCmd.swi_Pkcs7_DecodeSignedData_Detached_PSS(derP7SignedData, indata);
        } catch (CryptoException e) {
            logger.severe("解码PKCS7格式的detached签名数据（RSASSA-PSS填充）失败: " + e.getMessage());
            throw new SVSException("解码PKCS7格式的detached签名数据（RSASSA-PSS填充）失败: " + e.getMessage(), e, e.getErrno());
        }
    }

    @Override
    public byte[] swi_Pkcs7_EncodeEnvelopedData_ex(byte[] data,
                                                   byte[] encCertificate, int symmAlgorithm, int keyBits)
            throws SVSException {
        // The certificate is checked before the data, so when both are empty the certificate error
        // is the one reported.
        if (encCertificate == null || encCertificate.length == 0) {
            logger.severe("接收者证书为空");
            throw new SVSException("接收者证书为空",
                    16842757);
        }
        if (data == null || data.length == 0) {
            logger.severe("需要做数字信封的数据为空");
            throw new SVSException("需要做数字信封的数据为空",
                    16842757);
        }
        try {
            // 校验数字信封的对称加密算法
            SVSUtils.checkSymmAlg(symmAlgorithm);
        } catch (SVSException se) {
            logger.severe(se.getMessage());
            throw se;
        }
        // 对这三种对称算法，密钥长度仅支持128、192、256比特
        if ((((8192 == symmAlgorithm) || (8194 == symmAlgorithm) || (8193 == symmAlgorithm)) &&
                (keyBits != 128) && (keyBits != 192) && (keyBits != 256)) ){
            String errInfo = String.format("密钥长度错误[%d]", keyBits);
            logger.severe(errInfo);
            throw new SVSException(errInfo, 16842757);
        }
        try {
            return SVSCmd.swi_Pkcs7_EncodeEnvelopedData_ex(data,
                    encCertificate, symmAlgorithm, keyBits);
        } catch (CryptoException e) {
            logger.severe("编码PKCS7格式的数字信封失败: " + e.getMessage());
            throw new SVSException("编码PKCS7格式的数字信封失败: " + e.getMessage(), e, e.getErrno());
        }
    }

    @Override
    public byte[] swi_GetEddsaPublicKey(byte[] containerName, int keyUsage) throws SVSException {
        if (containerName == null || containerName.length == 0) {
            logger.severe("密钥容器名为空");
            throw new SVSException("密钥容器名为空", 16842757);
        }
        // Only these two usage codes are accepted. Unlike the RSA paths, only emptiness is checked
        // for the container name here.
        if ((keyUsage != 2097664)
                && (keyUsage != 2098176)) {
            logger.severe("仅支持EDDSA签名和加密");
            throw new SVSException("仅支持EDDSA签名和加密", 16842757);
        }
        try {
            return SVSCmd.swi_GetEddsaPublicKey(containerName, keyUsage);
        } catch (CryptoException e) {
            logger.severe("获取EDDSA公钥失败: " + e.getMessage());
            throw new SVSException("获取EDDSA公钥失败: " + e.getMessage(), e, e.getErrno());
        }
    }

    @Override
    public byte[] swi_EddsaSign(byte[] containerName, byte[] inData) throws SVSException {
        if (containerName == null || containerName.length == 0) {
            logger.severe("密钥容器名为空");
            throw new SVSException("密钥容器名为空", 16842757);
        }
        if (inData == null || inData.length == 0) {
            logger.severe("原文数据为空");
            throw new SVSException("原文数据为空", 16842757);
        }
        try {
            return SVSCmd.swi_EddsaSign(containerName, inData);
        } catch (CryptoException e) {
            logger.severe("EDDSA签名运算失败: " + e.getMessage());
            throw new SVSException("EDDSA签名运算失败: " + e.getMessage(), e, e.getErrno());
        }
    }

    /**
     * The result reports whether the signature matched. Device or format errors still surface as
     * SVSException rather than false.
     */
    @Override
    public boolean swi_EddsaVerifySign(byte[] pubkey, byte[] inData, byte[] signedData) throws SVSException {
        if (pubkey == null || pubkey.length == 0) {
            logger.severe("公钥为空");
            throw new SVSException("公钥为空", 16842757);
        }
        if (inData == null || inData.length == 0) {
            logger.severe("原始数据为空");
            throw new SVSException("原始数据为空", 16842757);
        }
        if (signedData == null || signedData.length == 0) {
            logger.severe("签名数据为空");
            throw new SVSException("签名数据为空", 16842757);
        }
        try {
            return SVSCmd.swi_EddsaVerifySign(pubkey, inData,signedData);
        } catch (CryptoException e) {
            logger.severe("EDDSA公钥验证失败: " + e.getMessage());
            throw new SVSException("EDDSA公钥验证失败: " + e.getMessage(), e, e.getErrno());
        }
    }

    /**
     * Same as the raw-key verification, but the public key is taken from the certificate.
     */
    @Override
    public boolean swi_EddsaVerifySignByCert(byte[] certificate, byte[] inData, byte[] signedData) throws SVSException {
        if (certificate == null || certificate.length == 0) {
            logger.severe("数字证书为空");
            throw new SVSException("数字证书为空", 16842757);
        }
        if (inData == null || inData.length == 0) {
            logger.severe("原始数据为空");
            throw new SVSException("原始数据为空", 16842757);
        }
        if (signedData == null || signedData.length == 0) {
            logger.severe("签名数据为空");
            throw new SVSException("签名数据为空", 16842757);
        }
        try {
            return SVSCmd.swi_EddsaVerifySignByCert(certificate, inData, signedData);
        } catch (CryptoException e) {
            logger.severe("基于证书的EDDSA公钥验证失败: " + e.getMessage());
            throw new SVSException("基于证书的EDDSA公钥验证失败: " + e.getMessage(), e, e.getErrno());
        }
    }

    public byte[] rsaPrivateKeyOperation(int keyIndex, int keyType, byte[] data) throws SVSException {
        // Key indexes start at 1, so zero and negative values are rejected.
        if (keyIndex <= 0) {
            String errInfo = String.format("密钥索引错误[%d]", keyIndex);
            logger.severe(errInfo);
            throw new SVSException(errInfo,
                    16842757);
        }
        // Only types 1 and 2 are valid. Any other value is rejected before it can fall into the
        // else branch below and silently pick the second usage.
        if (keyType != 1 && keyType != 2) {
            String errInfo = String.format("密钥类型错误[%d]", keyType);
            logger.severe(errInfo);
            throw new SVSException(errInfo, 16842757);
        }
        // 按密钥类型选择签名或加密用途的RSA密钥
        int keyUsage = 0;
        if (keyType == 1) {
            keyUsage = 65792;
        } else {
            keyUsage = 66048;
        }

        // The same modulus-length rule as OAEP decryption applies here: 128, 256, 384 or 512 bytes
        // only.
        if (data.length != 128
                && data.length != 256
                && data.length != 384
                && data.length != 512){
            String errInfo = String.format("密文长度错误[%d]", data.length);
            logger.severe(errInfo);
            throw new SVSException(errInfo,
                    16842757);
        }

        try {
            // The device call receives the mapped usage code, not keyType.
            return SVSCmd.rsaPrivateKeyOperation(keyIndex, keyUsage, 0, null, data);
        } catch (CryptoException e) {
            logger.severe("内部RSA私钥运算失败: " + e.getMessage());
            throw new SVSException("内部RSA私钥运算失败: " + e.getMessage(), e, e.getErrno());
        }
    }
}
