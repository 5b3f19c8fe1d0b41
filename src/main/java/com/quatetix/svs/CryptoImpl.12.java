package com.quatetix.svs;
import com.quatetix.device2.crypto.CryptoException;
import com.quatetix.svs.bean.P7VerifyData;
import com.quatetix.svs.cmd.SVSCmd;
import java.nio.charset.Charset;

/**
 * Every public method here follows one pattern. It validates its arguments locally, logging each
 * rejection at severe level and throwing SVSException with code 16842757. It then delegates to
 * SVSCmd and wraps any CryptoException.
 */
public class CryptoImpl extends SVSCrypto{
	
	/**
	 * 编码PKCS7格式的ECDSA签名数据(Detach模式)
	 */
	@Override
	public byte[] swi_Ecdsa_EncodeSignedData_Detached(
			byte[] signContainerName, int signKeyUsage, byte[] signerCertificate, int digestAlgorithms, byte[] data) throws SVSException{
		
    	//检查签名私钥的容器名
    	if (signContainerName == null || signContainerName.length == 0) {
    		// Null and empty are rejected with the same message and code. The null test comes
    		// first, so length is never read on a null array.
    		logger.severe("签名私钥的容器名为空");
    		throw new SVSException("签名私钥的容器名为空", 16842757);
    	} 
    	//签名私钥的容器名不超过128字节
    	if (signContainerName.length > 128) {
    		// The limit is inclusive: a name of exactly 128 bytes passes and 129 is rejected. The
    		// message reports the actual length, e.g. [129].
    		String errInfo = String.format("密钥容器长度错误[%d]，长度小于%d字节", signContainerName.length, 128);
    		logger.severe(errInfo);
    		throw new SVSException(errInfo, 16842757);
    	}
    	//检查签名私钥的用法
		try {
			// The ECDSA paths pass 524288 to both the key-usage and digest checks. The SM2 paths
			// pass 131328 instead.
			SVSUtils.checkKeyUsage(signKeyUsage, 524288);
		} catch (SVSException e){
    		logger.severe(e.getMessage());
    		// The original exception is rethrown after logging, so the code and message set by
    		// checkKeyUsage reach the caller unchanged.
    		throw e;
		}
		//检查签名算法摘要类型
        try {
			SVSUtils.checkDigestAlg(digestAlgorithms, 524288);
		} catch (SVSException e){
    		logger.severe(e.getMessage());
    		throw e;
		}
    	//检查原始数据
    	if (data == null || data.length == 0) {
    		logger.severe("原始数据为空");
    		throw new SVSException("原始数据为空", 16842757);
    	}
    	try {
    		// signerCertificate is forwarded without a local null or empty check. Only the
    		// container name, usage, digest and data are validated here.
    		return SVSCmd.swi_Ecdsa_EncodeSignedData_Detached(signContainerName, signKeyUsage, signerCertificate, digestAlgorithms, data);
		} catch (CryptoException e) {
    		logger.severe("编码PKCS7格式的ECDSA签名数据(Detach模式)失败: " + e.getMessage());
    		// The wrapped exception keeps the CryptoException as its cause and reuses its errno as
    		// the code. Callers can therefore tell device-side failures from local argument
    		// rejections (16842757).
    		throw new SVSException("编码PKCS7格式的ECDSA签名数据(Detach模式)失败: " + e.getMessage(), e, e.getErrno());
		}
	}
    
	/**
	 * 解码PKCS7格式的ECDSA签名数据(Detach模式)
	 */
	@Override
	public P7VerifyData swi_Ecdsa_DecodeSignedData_Detached(
			byte[] derP7SignedData, byte[] indata) throws SVSException {
		
    	//检查签名后的数据
    	if (derP7SignedData == null || derP7SignedData.length == 0) {
    		logger.severe("签名后的数据为空");
    		throw new SVSException("签名后的数据为空", 16842757);
    	}
    	//检查原文数据
    	if (indata == null || indata.length == 0) {
    		logger.severe("原文数据为空");
    		throw new SVSException("原文数据为空", 16842757);
    	}
    	try {
    		return SVSCmd.swi_Ecdsa_DecodeSignedData_Detached(derP7SignedData, indata);
		} catch (CryptoException e) {
    		logger.severe("解码PKCS7格式的ECDSA签名数据(Detach模式)失败: " + e.getMessage());
    		throw new SVSException("解码PKCS7格式的ECDSA签名数据(Detach模式)失败: " + e.getMessage(), e, e.getErrno());
		}
	}
	
	/**
	 * 基于证书的ECDSA数字信封
	 */
	@Override
	public byte[] swi_Ecdsa_EncodeEnvelopedData(byte[] data, byte[] encCertificate, int symmAlgorithm) throws SVSException{
		
    	//检查原始数据
    	if (data == null || data.length == 0) {
    		logger.severe("需要做数字信封的数据为空");
    		throw new SVSException("需要做数字信封的数据为空", 16842757);
    	}
    	//检查加密证书
    	if (encCertificate == null || encCertificate.length == 0) {
    		logger.severe("接收者证书为空");
    		throw new SVSException("接收者证书为空", 16842757);
    	}
		//检查对称加密算法
        if (!(symmAlgorithm == 8194 || symmAlgorithm == 4098)) {
    		String errInfo = String.format("不支持的对称算法[0x%08x]", symmAlgorithm);
    		logger.severe(errInfo);
    		throw new SVSException(errInfo, 16842757);
        }
    	try {
    		return SVSCmd.swi_Ecdsa_EncodeEnvelopedData(data, encCertificate, symmAlgorithm);
		} catch (CryptoException e) {
    		logger.severe("编码PKCS7(CMS)格式的ECDSA数字信封数据失败: " + e.getMessage());
    		throw new SVSException("编码PKCS7(CMS)格式的ECDSA数字信封数据失败: " + e.getMessage(), e, e.getErrno());
		}
	}

	/**
	 * 基于私钥的ECDSA数字解信封
	 */
	@Override
	public byte[] swi_Ecdsa_DecodeEnvelopedData(byte[] decContainerName,
			int decKeyUsage, byte[] derP7EnvelopedData) throws SVSException {
		
    	//检查解密私钥的容器名
    	if (decContainerName == null || decContainerName.length == 0) {
    		logger.severe("解密用私钥的容器名为空");
    		throw new SVSException("解密用私钥的容器名为空", 16842757);
    	} 
    	//解密私钥的容器名不超过128字节
    	if (decContainerName.length > 128) {
    		String errInfo = String.format("密钥容器长度错误[%d]，长度小于%d字节", decContainerName.length, 128);
    		logger.severe(errInfo);
    		throw new SVSException(errInfo, 16842757);
    	}
    	//检查解密私钥的用法
		try {
			SVSUtils.checkKeyUsage(decKeyUsage, 524288);
		} catch (SVSException e){
    		logger.severe(e.getMessage());
    		throw e;
		}
    	//检查数字信封数据
    	if (derP7EnvelopedData == null || derP7EnvelopedData.length == 0) {
    		logger.severe("数字信封数据为空");
    		throw new SVSException("数字信封数据为空", 16842757);
    	}
    	try {
    		return SVSCmd.swi_Ecdsa_DecodeEnvelopedData(decContainerName, decKeyUsage, derP7EnvelopedData);
		} catch (CryptoException e) {
    		logger.severe("解码PKCS7(CMS)格式的ECDSA数字信封失败: " + e.getMessage());
    		throw new SVSException("解码PKCS7(CMS)格式的ECDSA数字信封失败: " + e.getMessage(), e, e.getErrno());
		}
	}

	/**
	 * 外部密钥编码基于SM2算法的签名数据
	 */
	@Override
	public byte[] swi_SM2_EncodeSignedData_ByKey(byte[] key, byte[] signerCertificate, int digestAlgorithms, byte[] data) throws SVSException{
		
        //检查签名私钥
        if (key == null || key.length == 0) {
    		// The ByKey variants take the key bytes directly. There is no container name here, so
    		// there is no 128-byte limit, only a null or empty check.
    		logger.severe("密钥为空或长度为0");
    		throw new SVSException("密钥为空或长度为0", 16842757);
        }
        //检查签名者证书
        if (signerCertificate == null || signerCertificate.length == 0) {
    		logger.severe("签名者证书为空或长度为0");
    		throw new SVSException("签名者证书为空或长度为0", 16842757);
        }
		try {
			//检查签名算法摘要类型
			SVSUtils.checkDigestAlg(digestAlgorithms, 131328);
		} catch (SVSException e){
    		logger.severe(e.getMessage());
    		throw e;
		}
    	//检查原始数据
    	if (data == null || data.length == 0) {
    		logger.severe("原始数据为空");
    		throw new SVSException("原始数据为空", 16842757);
    	}
    	try {
			return SVSCmd.swi_SM2_EncodeSignedData_ByKey(key, signerCertificate, digestAlgorithms, data);
		} catch (CryptoException e) {
    		logger.severe("外部密钥编码基于SM2算法的签名数据失败: " + e.getMessage());
    		throw new SVSException("外部密钥编码基于SM2算法的签名数据失败: " + e.getMessage(), e, e.getErrno());
		}
	}
	
	/**
	 * 外部密钥编码基于SM2算法的签名数据(Detach模式)
	 */
	@Override
	public byte[] swi_SM2_EncodeSignedData_Detached_ByKey(byte[] key, byte[] signerCertificate, int digestAlgorithms, byte[] data) throws SVSException{
		
        //检查签名私钥
        if (key == null || key.length == 0) {
    		logger.severe("密钥为空或长度为0");
    		throw new SVSException("密钥为空或长度为0", 16842757);
        }
        //检查签名者证书
        if (signerCertificate == null || signerCertificate.length == 0) {
    		logger.severe("签名者证书为空或长度为0");
    		throw new SVSException("签名者证书为空或长度为0", 16842757);
        }
		try {
			//检查签名算法摘要类型
			SVSUtils.checkDigestAlg(digestAlgorithms, 131328);
		} catch (SVSException e){
    		logger.severe(e.getMessage());
    		throw e;
		}
    	//检查原始数据
    	if (data == null || data.length == 0) {
    		logger.severe("原始数据为空");
    		throw new SVSException("原始数据为空", 16842757);
    	}
    	try {
			return SVSCmd.swi_SM2_EncodeSignedData_Detached_ByKey(key, signerCertificate, digestAlgorithms, data);
		} catch (CryptoException e) {
    		logger.severe("外部密钥编码基于SM2算法的Detach签名数据失败: " + e.getMessage());
    		throw new SVSException("外部密钥编码基于SM2算法的Detach签名数据失败: " + e.getMessage(), e, e.getErrno());
		}
	}
	
	/**
	 * 外部密钥解码基于SM2算法的数字信封
	 */
	@Override
	public byte[] swi_SM2_DecodeEnvelopedData_ByKey(byte[] key, byte[] derEnvelopedData) throws SVSException{
		
        //检查解密密钥
        if (key == null || key.length == 0) {
    		logger.severe("密钥为空或长度为0");
    		throw new SVSException("密钥为空或长度为0", 16842757);
        }
    	//检查数字信封数据
    	if (derEnvelopedData == null || derEnvelopedData.length == 0) {
    		logger.severe("数字信封数据为空");
    		throw new SVSException("数字信封数据为空", 16842757);
    	}
    	try {
			return SVSCmd.swi_SM2_DecodeEnvelopedData_ByKey(key, derEnvelopedData);
		} catch (CryptoException e) {
    		logger.severe("外部密钥解码基于SM2算法的数字信封失败: " + e.getMessage());
    		throw new SVSException("外部密钥解码基于SM2算法的数字信封失败: " + e.getMessage(), e, e.getErrno());
		}
	}

	/**
	 * 编码基于SM2算法的签名数据
	 */
	@Override
	public byte[] swi_SM2_EncodeSignedData(byte[] signContainerName, int signKeyUsage, byte[] signerCertificate, int digestAlgorithms, byte[] data) throws SVSException{
		
       	//检查签名私钥的容器名
        if (signContainerName == null || signContainerName.length == 0) {
    		logger.severe("签名私钥的容器名为空");
    		throw new SVSException("签名私钥的容器名为空", 16842757);
        }
        //签名私钥的容器名不超过128字节
        if (signContainerName.length > 128) {
    		String errInfo = String.format("密钥容器长度错误[%d]，长度小于%d字节", signContainerName.length, 128);
    		logger.severe(errInfo);
    		throw new SVSException(errInfo, 16842757);
        }
        //检查签名私钥的用法
        try {
			SVSUtils.checkKeyUsage(signKeyUsage, 131328);
		} catch (SVSException e){
    		logger.severe(e.getMessage());
    		throw e;
		}
		try {
			//检查签名算法摘要类型
			SVSUtils.checkDigestAlg(digestAlgorithms, 131328);
		} catch (SVSException e){
    		logger.severe(e.getMessage());
    		throw e;
		}
    	//检查原始数据
    	if (data == null || data.length == 0) {
    		logger.severe("原始数据为空");
    		throw new SVSException("原始数据为空", 16842757);
    	}
    	try {
			// As in the ECDSA variant, signerCertificate is passed on as given and may be null at
			// this point.
			return SVSCmd.swi_SM2_EncodeSignedData(signContainerName, signKeyUsage, signerCertificate, digestAlgorithms, data);
		} catch (CryptoException e) {
    		logger.severe("编码基于SM2算法的签名数据失败: " + e.getMessage());
    		throw new SVSException("编码基于SM2算法的签名数据失败: " + e.getMessage(), e, e.getErrno());
		}
	}
	
	/**
	 * 编码PKCS7签名数据
	 */
	@Override
	public byte[] p7SignData(String keyLabel, int algoHash, int algoSign,
			byte[] signerCert, byte[] data) throws SVSException {
		
    	//检查签名私钥的容器名
    	if (keyLabel == null || keyLabel.length() == 0) {
    		logger.severe("签名私钥的容器名为空");
    		throw new SVSException("签名私钥的容器名为空", 16842757);
    	} 
    	//签名私钥的容器名不超过128字节
    	if (keyLabel.length() > 128) {
    		// This limit counts Java chars, not the bytes produced by getBytes at the call below.
    		// With a multibyte default charset, the byte array passed on can be longer than 128
    		// even though this check passes.
    		String errInfo = String.format("密钥容器长度错误[%d]，长度小于%d字节", keyLabel.length(), 128);
    		logger.severe(errInfo);
    		throw new SVSException(errInfo, 16842757);
    	}
		//检查签名算法摘要类型
        try {
			SVSUtils.checkDigestAlg(algoHash, 65536);
		} catch (SVSException e){
    		logger.severe(e.getMessage());
    		throw e;
		}
        //签名算法
        if (!(algoSign == 65536 || algoSign == 131328)) {
    		String errInfo = String.format("不支持的签名算法[0x%08x]", algoSign);
    		logger.severe(errInfo);
    		throw new SVSException(errInfo, 16842757);
    	}
    	//检查原始数据
    	if (data == null || data.length == 0) {
    		logger.severe("原始数据为空");
    		throw new SVSException("原始数据为空", 16842757);
    	}
    	try {
    		// The container name is encoded with the platform default charset. The same label can
    		// therefore yield different bytes on JVMs with different defaults.
    		return SVSCmd.p7SignData(0, 
    				keyLabel.getBytes(Charset.defaultCharset()), algoHash, algoSign, signerCert, null, data);
    	} catch (CryptoException e) {
    		logger.severe("编码PKCS7签名数据失败: " + e.getMessage());
    		throw new SVSException("编码PKCS7签名数据失败: " + e.getMessage(), e, e.getErrno());
		}
	}

	/**
	 * 解码PKCS7签名数据
	 */
	@Override
	public P7VerifyData p7VerifySignedData(byte[] signedData, boolean returnData) throws SVSException {
		
    	//检查签名后的数据
    	if (signedData == null || signedData.length == 0) {
    		logger.severe("签名后的数据为空");
    		throw new SVSException("签名后的数据为空", 16842757);
    	}
    	try {
    		// returnData is passed through unchanged; this method adds no handling of its own for
    		// either value.
    		return SVSCmd.p7VerifySignedData(signedData, returnData);
		} catch (CryptoException e) {
    		logger.severe("解码PKCS7签名数据失败: " + e.getMessage());
    		throw new SVSException("解码PKCS7签名数据失败: " + e.getMessage(), e, e.getErrno());
		}
	}

	/**
	 * 基于证书的RSA公钥加密(RSAES-OAEP)
	 */
	@Override
	public byte[] swi_RsaPublicKeyEncByCert_OAEP(byte[] certificate, byte[] inData,	int hashAlgorithmID) throws SVSException {
		
		//检查hash算法ID
		try {
			// The hash id is checked before the certificate and data. A bad id is therefore
			// reported first, even when the other inputs are also empty.
			SVSUtils.checkDigestAlg(hashAlgorithmID, 65536);
		} catch (SVSException e){
    		logger.severe(e.getMessage());
    		throw e;
		}
   		//检查数字证书
   		if (certificate == null || certificate.length == 0) {
    		logger.severe("数字证书为空");
    		throw new SVSException("数字证书为空", 16842757);
   		}
    	//检查原始数据
    	if (inData == null || inData.length == 0) {
    		logger.severe("原始数据为空");
    		throw new SVSException("原始数据为空", 16842757);
    	}
    	//检查原始数据的长度
    	if (inData.length > 512) {
    		String errInfo = String.format("原文长度错误[%d]", inData.length);
    		logger.severe(errInfo);
    		throw new SVSException(errInfo, 16842757);
    	}
    	try {
    		return SVSCmd.swi_RsaPublicKeyEncByCert_OAEP(certificate, inData, hashAlgorithmID);
		} catch (CryptoException e) {
    		logger.severe("基于证书的RSA公钥加密(RSAES-OAEP)失败: " + e.getMessage());
    		throw new SVSException("基于证书的RSA公钥加密(RSAES-OAEP)失败: " + e.getMessage(), e, e.getErrno());
		}
	}

}
