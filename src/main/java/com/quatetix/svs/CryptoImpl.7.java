package com.quatetix.svs;
import com.quatetix.device2.crypto.CryptoException;
import com.quatetix.svs.bean.P7VerifyData;
import com.quatetix.svs.cmd.SVSCmd;

/**
 * Every operation checks its arguments first and only then calls SVSCmd, so SVSCmd never receives
 * a null or empty array from here. Each failure is logged at severe before it is thrown. Argument
 * errors carry code 16842757. A CryptoException is wrapped with its message and cause, and its own
 * errno is kept.
 */
public class CryptoImpl extends SVSCrypto {

    /**
     * Data and certificate are checked before the algorithm. If the data is empty and the
     * algorithm is also bad, the empty-data error is the one reported.
     */
    @Override
    public byte[] saf_SM2_EncodeEnvelopedData(byte[] data, byte[] encCertificate, int symmAlgorithm) throws SVSException {

        
        // 输入参数校验
        if (data == null || data.length == 0) {
            logger.severe("需要做数字信封的数据为空");
            throw new SVSException("需要做数字信封的数据为空", 16842757);
        }

        if (encCertificate == null || encCertificate.length == 0) {
            logger.severe("接收者证书为空");
            throw new SVSException("接收者证书为空", 16842757);
        }

        // 参数校验
        try {
            // This catch only adds a log line; the same SVSException object is rethrown unchanged.
            SVSUtils.checkSymmAlg(symmAlgorithm);
        } catch (SVSException e) {
            logger.severe(e.getMessage());
            throw e;
        }

        try {
            // 做数字信封
            return SVSCmd.saf_SM2_EncodeEnvelopedData(data, encCertificate, symmAlgorithm);

        } catch (CryptoException e) {
            logger.severe("编码基于SM2算法的数字信封失败: " + e.getMessage());
            // The errno of the CryptoException is passed on, so callers get that code rather than
            // 16842757.
            throw new SVSException("编码基于SM2算法的数字信封失败: " + e.getMessage(), e, e.getErrno());
        }
    }

    /**
     * The container name must be non-empty and at most 128 bytes. The key usage is checked against
     * 131328 before the envelope data is looked at.
     */
    @Override
    public byte[] saf_SM2_DecodeEnvelopedData(byte[] decContainerName, int decKeyUsage, byte[] derEnvelopedData)
            throws SVSException {
        // 参数校验
        SVSUtils.checkKeyAccessStatus(decContainerName);
        if (decContainerName == null || decContainerName.length == 0) {
            logger.severe("解密用私钥的容器名为空");
            throw new SVSException("解密用私钥的容器名为空", 16842757);
        }
        // 检查容器名大小
        if (decContainerName.length > 128) {
            final String errInfo = String.format("密钥容器长度错误[%d]，长度小于%d字节", decContainerName.length, 128);
            logger.severe(errInfo);
            throw new SVSException(errInfo, 16842757);
        }
        // 参数校验
        try {
            SVSUtils.checkKeyUsage(decKeyUsage, 131328);
        } catch (SVSException e) {
            logger.severe(e.getMessage());
            throw e;
        }

        if (derEnvelopedData == null || derEnvelopedData.length == 0) {
            logger.severe("数字信封数据为空");
            throw new SVSException("数字信封数据为空", 16842757);
        }

        try {
            return SVSCmd.saf_SM2_DecodeEnvelopedData(decContainerName, decKeyUsage, derEnvelopedData);
        } catch (CryptoException e) {
            logger.severe("解码基于SM2算法的数字信封失败: " + e.getMessage());
            throw new SVSException("解码基于SM2算法的数字信封失败: " + e.getMessage(), e, e.getErrno());
        }
    }

    /**
     * The private key goes to SVSCmd as raw bytes. Only its emptiness is checked here, not its
     * format or length.
     */
    @Override
    public byte[] saf_Pkcs7_DecodeEnvelopedData_ByKey(int asymmAlg, byte[] prikey, byte[] derP7EnvelopedData)
            throws SVSException {
        try {
            SVSUtils.checkAsymm(asymmAlg);
        } catch (SVSException e) {
            logger.severe(e.getMessage());
            throw e;
        }

        if (prikey == null || prikey.length == 0) {
            logger.severe("私钥不能为空");
            throw new SVSException("私钥不能为空", 16842757);
        }

        if (derP7EnvelopedData == null || derP7EnvelopedData.length == 0) {
            logger.severe("数字信封数据不能为空");
            throw new SVSException("数字信封数据不能为空", 16842757);
        }

        try {
            return SVSCmd.saf_Pkcs7_DecodeEnvelopedData_ByKey(asymmAlg, prikey, derP7EnvelopedData);
        } catch (CryptoException e) {
            logger.severe("通过密钥解码PKCS7格式的数字信封数据失败: " + e.getMessage());
            throw new SVSException("通过密钥解码PKCS7格式的数字信封数据失败: " + e.getMessage(), e, e.getErrno());
        }
    }

    /**
     * Same checks as saf_Pkcs7_DecodeEnvelopedData_ByKey, but the result is a P7VerifyData instead
     * of plain bytes.
     */
    @Override
    public P7VerifyData saf_Pkcs7_DecodeData_ByKey(int asymmAlg, byte[] prikey, byte[] derP7Data) throws SVSException {
        try {
            SVSUtils.checkAsymm(asymmAlg);
        } catch (SVSException e) {
            logger.severe(e.getMessage());
            throw e;
        }

        if (prikey == null || prikey.length == 0) {
            logger.severe("私钥不能为空");
            throw new SVSException("私钥不能为空", 16842757);
        }

        if (derP7Data == null || derP7Data.length == 0) {
            logger.severe("带签名的数字信封数据不能为空");
            throw new SVSException("带签名的数字信封数据不能为空", 16842757);
        }

        try {
            return SVSCmd.saf_Pkcs7_DecodeData_ByKey(asymmAlg, prikey, derP7Data);
        } catch (CryptoException e) {
            logger.severe("通过密钥解码PKCS7格式的带签名的数字信封数据失败: " + e.getMessage());
            throw new SVSException("通过密钥解码PKCS7格式的带签名的数字信封数据失败: " + e.getMessage(), e, e.getErrno());
        }
    }

    /**
     * No container name is taken here. The key usage is checked with 0 as the second argument,
     * where the container variant uses 131328.
     */
    @Override
    public byte[] saf_Pkcs7_DecodeEnvelopedData_ByFindCert(int decKeyUsage, byte[] derP7EnvelopedData)
            throws SVSException {
        try {
            SVSUtils.checkKeyUsage(decKeyUsage, 0);
        } catch (SVSException e) {
            logger.severe(e.getMessage());
            throw e;
        }

        if (derP7EnvelopedData == null || derP7EnvelopedData.length == 0) {
            logger.severe("数字信封数据不能为空");
            throw new SVSException("数字信封数据不能为空", 16842757);
        }

        try {
            return SVSCmd.saf_Pkcs7_DecodeEnvelopedData_ByFindCert(decKeyUsage, derP7EnvelopedData);
        } catch (CryptoException e) {
            logger.severe("通过信封内证书查找对应的私钥解码PKCS7格式的数字信封数据失败: " + e.getMessage());
            throw new SVSException("通过信封内证书查找对应的私钥解码PKCS7格式的数字信封数据失败: " + e.getMessage(), e,
                    e.getErrno());
        }
    }

    @Override
    public P7VerifyData saf_Pkcs7_DecodeData_ByFindCert(int decKeyUsage, byte[] derP7Data) throws SVSException {
        try {
            SVSUtils.checkKeyUsage(decKeyUsage, 0);
        } catch (SVSException e) {
            logger.severe(e.getMessage());
            throw e;
        }

        if (derP7Data == null || derP7Data.length == 0) {
            logger.severe("带签名的数字信封数据不能为空");
            throw new SVSException("带签名的数字信封数据不能为空", 16842757);
        }

        try {
            return SVSCmd.saf_Pkcs7_DecodeData_ByFindCert(decKeyUsage, derP7Data);
        } catch (CryptoException e) {
            logger.severe("通过信封内证书查找对应的私钥解码PKCS7格式的带签名的数字信封数据失败: " + e.getMessage());
            throw new SVSException("通过信封内证书查找对应的私钥解码PKCS7格式的带签名的数字信封数据失败: " + e.getMessage(), e,
                    e.getErrno());
        }
    }

    /**
     * The key usage is not a parameter here. It is fixed to 1 below, and the digest algorithm is
     * checked against 65536.
     */
    @Override
    public byte[] saf_RsaSign(byte[] containerName, int hashAlgorithmID, byte[] inData) throws SVSException {
        // 参数校验
        SVSUtils.checkKeyAccessStatus(containerName);
        if (containerName == null || containerName.length == 0) {
            logger.severe("密钥容器名为空");
            throw new SVSException("密钥容器名为空", 16842757);
        }
        // 检查容器名大小
        if (containerName.length > 128) {
            final String errInfo = String.format("密钥容器长度错误[%d]，长度小于%d字节", containerName.length, 128);
            logger.severe(errInfo);
            throw new SVSException(errInfo, 16842757);
        }
        // 参数校验
        int signKeyUsage = 1;
        // signKeyUsage is always 1, so this check gives the same result on every call.
        try {
            SVSUtils.checkKeyUsage(signKeyUsage, 65536);
        } catch (SVSException e) {
            logger.severe(e.getMessage());
            throw e;
        }

        // 参数校验
        try {
            SVSUtils.checkDigestAlg(hashAlgorithmID, 65536);
        } catch (SVSException e) {
            logger.severe(e.getMessage());
            throw e;
        }

        if (inData == null || inData.length == 0) {
            logger.severe("原始数据为空");
            throw new SVSException("原始数据为空", 16842757);
        }

        try {
            return SVSCmd.saf_RsaSign(containerName, hashAlgorithmID, inData);
        } catch (CryptoException e) {
            logger.severe("按照PKCS#1的要求对一定长度的字符串进行签名运算失败 " + e.getMessage());
            throw new SVSException("按照PKCS#1的要求对一定长度的字符串进行签名运算失败: " + e.getMessage(), e, e.getErrno());
        }
    }

    /**
     * The file is hashed in this class and only the hash goes to SVSCmd. hashAlgorithmID is used
     * for both the digest and the signing call, so the two agree on the algorithm.
     */
    @Override
    public byte[] saf_RsaSignFile(byte[] containerName, int hashAlgorithmID, String fileName) throws SVSException {
        // 参数校验
        if (containerName == null || containerName.length == 0) {
            logger.severe("密钥标签为空或长度为0");
            throw new SVSException("密钥标签为空或长度为0", 16842757);
        }

        // 检查容器名大小
        if (containerName.length > 128) {
            final String errInfo = String.format("密钥容器长度错误[%d]，长度小于%d字节", containerName.length, 128);
            logger.severe(errInfo);
            throw new SVSException(errInfo, 16842757);
        }

        if (fileName == null || fileName.length() == 0) {
            logger.severe("文件名为空或长度为0");
            throw new SVSException("文件名为空或长度为0", 16842757);
        }
        // 参数校验
        byte[] hashValue = null;
        try {
            SVSUtils.checkDigestAlg(hashAlgorithmID, 65536);
        } catch (SVSException e) {
            logger.severe(e.getMessage());
            throw e;
        }

        // 计算Hash
        try {
            // A hashing failure is already an SVSException and is rethrown as is. It is not
            // wrapped as an RSA signing failure.
            hashValue = SVSUtils.hashFile(fileName, hashAlgorithmID, null, null);
        } catch (SVSException e) {
            logger.severe(e.getMessage());
            throw e;
        }

        try {
            return SVSCmd.rsaSignHashValue(containerName, hashAlgorithmID, hashValue);
        } catch (CryptoException e) {
            logger.severe("RSA文件签名失败: " + e.getMessage());
            throw new SVSException("RSA文件签名失败: " + e.getMessage(), e, e.getErrno());
        }
    }

    /**
     * All four inputs must be non-empty. The boolean from SVSCmd is returned as is, and an
     * exception inside SVSCmd becomes an SVSException rather than false.
     */
    @Override
    public boolean saf_RsaVerifySign(int hashAlgorithmID, byte[] publicKey, byte[] inData, byte[] signedData)
            throws SVSException {
        // 参数校验
        try {
            SVSUtils.checkDigestAlg(hashAlgorithmID, 65536);
        } catch (SVSException e) {
            logger.severe(e.getMessage());
            throw e;
        }

        if (publicKey == null || publicKey.length == 0) {
            logger.severe("公钥为空");
            throw new SVSException("公钥为空", 16842757);
        }

        if (inData == null || inData.length == 0) {
            logger.severe("原始数据为空");
            throw new SVSException("原始数据为空", 16842757);
        }

        if (signedData == null || signedData.length == 0) {
            logger.severe("签名值为空");
            throw new SVSException("签名值为空", 16842757);
        }

        try {
            boolean result = SVSCmd.saf_RsaVerifySign(hashAlgorithmID, publicKey, inData, signedData);
            return result;
        } catch (CryptoException e) {
            logger.severe("RSA验证签名运算失败: " + e.getMessage());
            throw new SVSException("RSA验证签名运算失败: " + e.getMessage(), e, e.getErrno());
        }
    }

    /**
     * Works like saf_RsaVerifySign, except the file is digested here and SVSCmd only sees the
     * hash.
     */
    @Override
    public boolean saf_RsaVerifySignFile(int hashAlgorithmID, String fileName, byte[] publicKey, byte[] signedData)
            throws SVSException {
        // 参数校验
        try {
            SVSUtils.checkDigestAlg(hashAlgorithmID, 65536);
        } catch (SVSException e) {
            logger.severe(e.getMessage());
            throw e;
        }
        if (fileName == null || fileName.length() == 0) {
            logger.severe("文件名为空或长度为0");
            throw new SVSException("文件名为空或长度为0", 16842757);
        }

        if (publicKey == null || publicKey.length == 0) {
            logger.severe("公钥为空或长度为0");
            throw new SVSException("公钥为空或长度为0", 16842757);
        }

        if (signedData == null || signedData.length == 0) {
            logger.severe("签名值为空或长度为0");
            throw new SVSException("签名值为空或长度为0", 16842757);
        }

        byte[] hashValue = null;
        try {
            // This runs only after every argument check has passed, so an invalid argument is
            // reported before the file is read.
            hashValue = SVSUtils.hashFile(fileName, hashAlgorithmID, null, null);
        } catch (SVSException e) {
            logger.severe(e.getMessage());
            throw e;
        }

        try {
            boolean result = SVSCmd.rsaVerifyHashValue(hashAlgorithmID, hashValue, publicKey, signedData);
            return result;
        } catch (CryptoException e) {
            logger.severe("对文件及其签名值，进行符合PKCS1的验证签名运算失败: " + e.getMessage());
            throw new SVSException("对文件及其签名值，进行符合PKCS1的验证签名运算失败: " + e.getMessage(), e, e.getErrno());
        }
    }

    /**
     * The algorithm check, the parameter checks and hashFile are not wrapped here. An SVSException
     * from them leaves the method without the extra severe log line that the other methods write.
     */
    @Override
    public boolean saf_RsaVerifySignFileByCert(int hashAlgorithmID, String fileName, byte[] cert, byte[] signedData)
            throws SVSException {
        // 参数校验
        SVSUtils.checkDigestAlg(hashAlgorithmID, 65536);

        if (fileName == null || fileName.length() == 0) {
            logger.severe("文件名为空或长度为0");
            throw new SVSException("文件名为空或长度为0", 16842757);
        }

        SVSUtils.checkParamEmpty(cert, "cert");

        SVSUtils.checkParamEmpty(signedData, "signedData");

        // The certificate is only checked for emptiness; it is parsed only by SVSCmd, after the
        // whole file has been hashed.
        byte[] hashValue = SVSUtils.hashFile(fileName, hashAlgorithmID, null, null);
        try {
            boolean result = SVSCmd.saf_VerifySignHashByCert(hashAlgorithmID, hashValue, cert, signedData);
            return result;
        } catch (CryptoException e) {
            logger.severe("对文件及其签名值，进行符合PKCS1的基于证书的验证签名运算失败: " + e.getMessage());
            throw new SVSException("对文件及其签名值，进行符合PKCS1的基于证书的验证签名运算失败: " + e.getMessage(), e, e.getErrno());
        }
    }

}
