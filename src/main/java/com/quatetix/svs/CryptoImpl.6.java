package com.quatetix.svs;

import com.quatetix.device2.crypto.CryptoException;
import com.quatetix.svs.bean.P7DigestedData;
import com.quatetix.svs.bean.P7VerifyData;
import com.quatetix.svs.cmd.SVSCmd;

/**
 * Each method checks its arguments here, logs any failure and throws SVSException, then hands the
 * call to SVSCmd. Checks run in a fixed order, so when several arguments are bad, only the first
 * failing one is reported.
 */
public class CryptoImpl extends SVSCrypto {

	@Override
	public P7VerifyData saf_Pkcs7_DecodeData(byte[] decContainerName, int decKeyUsage, byte[] derP7Data)
			throws SVSException
	{
		// This runs before the null and empty check below, so a null or empty container name
		// reaches checkKeyAccessStatus first.
		SVSUtils.checkKeyAccessStatus(decContainerName);
		if (decContainerName == null || decContainerName.length == 0) {
			logger.severe("解密用私钥的容器名为空");
			// Every local argument failure in this class uses this one error code. Device failures
			// instead carry the errno of the CryptoException.
			throw new SVSException("解密用私钥的容器名为空", 16842757);
		}
		// Names of exactly 128 bytes pass this check; 129 bytes or more are rejected.
		if (decContainerName.length > 128) {
			String errInfo = String.format("密钥容器长度错误[%d]，长度小于%d字节",
					decContainerName.length, 128);
			logger.severe(errInfo);
			throw new SVSException(errInfo, 16842757);
		}
		try {
			// The PKCS#7 methods pass 65536 as the second argument, and the SM2 methods pass
			// 131328. A new method should use the value of its own family.
			SVSUtils.checkKeyUsage(decKeyUsage, 65536);
		} catch (SVSException e) {
			// The exception is logged and rethrown unchanged, so the caller sees the message and
			// code that checkKeyUsage produced.
			logger.severe(e.getMessage());
			throw e;
		}
		if (derP7Data == null || derP7Data.length == 0) {
			logger.severe("编码后的数据为空");
			throw new SVSException("编码后的数据为空", 16842757);
		}
		try {
			// This is reached only after every argument check has passed.
			P7VerifyData pkcs7VerifyData = SVSCmd.saf_Pkcs7_DecodeData(decContainerName, decKeyUsage, derP7Data);
			return pkcs7VerifyData;
		} catch (CryptoException e) {
			logger.severe("解码PKCS7格式的带签名的数字信封数据失败: " + e.getMessage());
			throw new SVSException("解码PKCS7格式的带签名的数字信封数据失败: " + e.getMessage(), e, e.getErrno());
		}
	}

	@Override
	public byte[] saf_Pkcs7_EncodeSignedData(byte[] signContainerName, int signKeyUsage, byte[] signerCertificate,
			int digestAlgorithms, byte[] data)
			throws SVSException
	{
		SVSUtils.checkKeyAccessStatus(signContainerName);
		if (signContainerName == null || signContainerName.length == 0) {
			logger.severe("签名私钥的容器名为空");
			throw new SVSException("签名私钥的容器名为空", 16842757);
		}
		if (signContainerName.length > 128) {
			String errInfo = String.format("密钥容器长度错误[%d]，长度小于%d字节",
					signContainerName.length, 128);
			logger.severe(errInfo);
			throw new SVSException(errInfo, 16842757);
		}
		try {
			SVSUtils.checkKeyUsage(signKeyUsage, 65536);
		} catch (SVSException e) {
			logger.severe(e.getMessage());
			throw e;
		}
		try {
			// The digest check takes the same family value as the key-usage check above.
			SVSUtils.checkDigestAlg(digestAlgorithms, 65536);
		} catch (SVSException e) {
			logger.severe(e.getMessage());
			throw e;
		}
		if (data == null || data.length == 0) {
			logger.severe("原始数据为空");
			throw new SVSException("原始数据为空", 16842757);
		}
		try {
			byte[] derP7SignedData = SVSCmd.saf_Pkcs7_EncodeSignedData(signContainerName, signKeyUsage,
					signerCertificate, digestAlgorithms, data);
			return derP7SignedData;
		} catch (CryptoException e) {
			logger.severe("编码PKCS7格式的签名数据失败: " + e.getMessage());
			throw new SVSException("编码PKCS7格式的签名数据失败: " + e.getMessage(), e, e.getErrno());
		}
	}


	/**
	 * No container or key is involved in this method, so only the signed data is checked before
	 * decoding.
	 */
	@Override
	public P7VerifyData saf_Pkcs7_DecodeSignedData(byte[] derP7SignedData) throws SVSException {
		if (derP7SignedData == null || derP7SignedData.length == 0) {
			logger.severe("签名后的数据为空");
			throw new SVSException("签名后的数据为空", 16842757);
		}
		try {
			P7VerifyData pkcs7VerifyData = SVSCmd.saf_Pkcs7_DecodeSignedData(derP7SignedData);
			return pkcs7VerifyData;
		} catch (CryptoException e) {
			logger.severe("解码PKCS7格式的签名数据失败: " + e.getMessage());
			throw new SVSException("解码PKCS7格式的签名数据失败: " + e.getMessage(), e, e.getErrno());
		}
	}

	@Override
	public byte[] saf_Pkcs7_EncodeEnvelopedData(byte[] data, byte[] encCertificate, int symmAlgorithm)
			throws SVSException
	{
		if (data == null || data.length == 0) {
			logger.severe("需要做数字信封的数据为空");
			throw new SVSException("需要做数字信封的数据为空", 16842757);
		}
		if (encCertificate == null || encCertificate.length == 0) {
			logger.severe("接收者证书为空");
			throw new SVSException("接收者证书为空", 16842757);
		}
		try {
			// Unlike the key-usage and digest checks, the symmetric algorithm check takes no
			// family value. The same check is used by the PKCS#7 and SM2 envelope methods.
			SVSUtils.checkSymmAlg(symmAlgorithm);
		} catch (SVSException e) {
			logger.severe(e.getMessage());
			throw e;
		}
		try {
			byte[] derP7EnvelopedData = SVSCmd.saf_Pkcs7_EncodeEnvelopedData(data, encCertificate, symmAlgorithm);
			return derP7EnvelopedData;
		} catch (CryptoException e) {
			logger.severe("编码PKCS7格式的数字信封数据失败: " + e.getMessage());
			throw new SVSException("编码PKCS7格式的数字信封数据失败: " + e.getMessage(), e, e.getErrno());
		}
	}

	@Override
	public byte[] saf_Pkcs7_DecodeEnvelopedData(byte[] decContainerName, int decKeyUsage, byte[] derP7EnvelopedData)
			throws SVSException
	{
		// As in the other decrypt paths, key access is checked before the container name is tested
		// for null or empty.
		SVSUtils.checkKeyAccessStatus(decContainerName);
		if (decContainerName == null || decContainerName.length == 0) {
			logger.severe("解密用私钥的容器名为空");
			throw new SVSException("解密用私钥的容器名为空", 16842757);
		}
		if (decContainerName.length > 128) {
			String errInfo = String.format("密钥容器长度错误[%d]，长度小于%d字节",
					decContainerName.length, 128);
			logger.severe(errInfo);
			throw new SVSException(errInfo, 16842757);
		}
		try {
			SVSUtils.checkKeyUsage(decKeyUsage, 65536);
		} catch (SVSException e) {
			logger.severe(e.getMessage());
			throw e;
		}
		if (derP7EnvelopedData == null || derP7EnvelopedData.length == 0) {
			logger.severe("数字信封数据为空");
			throw new SVSException("数字信封数据为空", 16842757);
		}
		try {
			byte[] data = SVSCmd.saf_Pkcs7_DecodeEnvelopedData(decContainerName, decKeyUsage, derP7EnvelopedData);
			return data;
		} catch (CryptoException e) {
			logger.severe("解码PKCS7格式的数字信封失败: " + e.getMessage());
			throw new SVSException("解码PKCS7格式的数字信封失败: " + e.getMessage(), e, e.getErrno());
		}
	}

	@Override
	public byte[] saf_Pkcs7_EncodeDigestedData(int digestAlgorithm, byte[] data)
			throws SVSException
	{
		try {
			SVSUtils.checkDigestAlg(digestAlgorithm, 65536);
		} catch (SVSException e) {
			logger.severe(e.getMessage());
			throw e;
		}
		if (data == null || data.length == 0) {
			logger.severe("原文数据为空");
			throw new SVSException("原文数据为空", 16842757);
		}
		try {
			byte[] derP7DigestedData = SVSCmd.saf_Pkcs7_EncodeDigestedData(digestAlgorithm, data);
			return derP7DigestedData;
		} catch (CryptoException e) {
			logger.severe("编码PKCS7格式的摘要数据失败: " + e.getMessage());
			throw new SVSException("编码PKCS7格式的摘要数据失败: " + e.getMessage(), e, e.getErrno());
		}
	}

	/**
	 * The digest algorithm is validated on decode too, so an unsupported value fails before the
	 * data is parsed.
	 */
	@Override
	public P7DigestedData saf_Pkcs7_DecodeDigestedData(int digestAlgorithm, byte[] derP7DigestedData)
			throws SVSException
	{
		try {
			SVSUtils.checkDigestAlg(digestAlgorithm, 65536);
		} catch (SVSException e) {
			logger.severe(e.getMessage());
			throw e;
		}
		if (derP7DigestedData == null || derP7DigestedData.length == 0) {
			logger.severe("符合PKCS#7摘要数据格式的数据包空");
			throw new SVSException("符合PKCS#7摘要数据格式的数据包为空", 16842757);
		}
		try {
			P7DigestedData p7DigestedData = SVSCmd.saf_Pkcs7_DecodeDigestedData(digestAlgorithm, derP7DigestedData);
			return p7DigestedData;
		} catch (CryptoException e) {
			logger.severe("解码PKCS7格式的摘要数据失败: " + e.getMessage());
			throw new SVSException("解码PKCS7格式的摘要数据失败: " + e.getMessage(), e, e.getErrno());
		}
	}

	/**
	 * The algorithm parameter is named sigestAlgorithms here, but it is checked and passed through
	 * as the digest algorithm.
	 */
	@Override
	public byte[] saf_SM2_EncodeSignedAndEnvelopedData(byte[] signContainerName, int signKeyUsage,
			byte[] signerCertificate, int sigestAlgorithms,
			byte[] encCertificate, int symmAlgorithm, byte[] data) throws SVSException
	{
		SVSUtils.checkKeyAccessStatus(signContainerName);
		if (signContainerName == null || signContainerName.length == 0) {
			logger.severe("签名私钥的容器名为空");
			throw new SVSException("签名私钥的容器名为空", 16842757);
		}
		if (signContainerName.length > 128) {
			String errInfo = String.format("密钥容器长度错误[%d]，长度小于%d字节",
					signContainerName.length, 128);
			logger.severe(errInfo);
			throw new SVSException(errInfo, 16842757);
		}
		try {
			// The SM2 family value is used here in place of the PKCS#7 value 65536.
			SVSUtils.checkKeyUsage(signKeyUsage, 131328);
		} catch (SVSException e) {
			logger.severe(e.getMessage());
			throw e;
		}
		// Both the signer and the recipient certificate must be non-empty here. The signer
		// certificate is checked before the digest algorithm, and the recipient certificate after
		// it.
		if (signerCertificate == null || signerCertificate.length == 0) {
			logger.severe("签名者证书为空");
			throw new SVSException("签名者证书为空", 16842757);
		}
		try {
			SVSUtils.checkDigestAlg(sigestAlgorithms, 131328);
		} catch (SVSException e) {
			logger.severe(e.getMessage());
			throw e;
		}
		if (encCertificate == null || encCertificate.length == 0) {
			logger.severe("接收者证书为空");
			throw new SVSException("接收者证书为空", 16842757);
		}
		try {
			SVSUtils.checkSymmAlg(symmAlgorithm);
		} catch (SVSException e) {
			logger.severe(e.getMessage());
			throw e;
		}
		// The data is checked last, so an empty payload is reported only when every key,
		// certificate and algorithm argument is valid.
		if (data == null || data.length == 0) {
			logger.severe("原始数据为空");
			throw new SVSException("原始数据为空", 16842757);
		}
		try {
			byte[] derSM2P7SignedAndEnvelopedData = SVSCmd.saf_SM2_EncodeSignedAndEnvelopedData(signContainerName, signKeyUsage,
					signerCertificate, sigestAlgorithms, encCertificate, symmAlgorithm, data);
			return derSM2P7SignedAndEnvelopedData;
		} catch (CryptoException e) {
			logger.severe("编码基于SM2算法的带签名的数字信封数据失败: " + e.getMessage());
			throw new SVSException("编码基于SM2算法的带签名的数字信封数据失败: " + e.getMessage(), e, e.getErrno());
		}
	}


	@Override
	public P7VerifyData saf_SM2_DecodeSignedAndEnvelopedData(byte[] decContainerName, int decKeyUsage,
			byte[] derSignedAndEnvelopedData) throws SVSException
	{
		SVSUtils.checkKeyAccessStatus(decContainerName);
		if (decContainerName == null || decContainerName.length == 0) {
			logger.severe("解密用私钥的容器名为空");
			throw new SVSException("解密用私钥的容器名为空", 16842757);
		}
		if (decContainerName.length > 128) {
			String errInfo = String.format("密钥容器长度错误[%d]，长度小于%d字节",
					decContainerName.length, 128);
			logger.severe(errInfo);
			throw new SVSException(errInfo, 16842757);
		}
		try {
			SVSUtils.checkKeyUsage(decKeyUsage, 131328);
		} catch (SVSException e) {
			logger.severe(e.getMessage());
			throw e;
		}
		if (derSignedAndEnvelopedData == null || derSignedAndEnvelopedData.length == 0) {
			logger.severe("编码后的数据为空");
			throw new SVSException("编码后的数据为空", 16842757);
		}
		try {
			P7VerifyData p7VerifyData= SVSCmd.saf_SM2_DecodeSignedAndEnvelopedData(decContainerName, decKeyUsage,
					derSignedAndEnvelopedData);
			return p7VerifyData;
		} catch (CryptoException e) {
			logger.severe("解码基于SM2算法的带签名的数字信封数据失败: " + e.getMessage());
			throw new SVSException("解码基于SM2算法的带签名的数字信封数据失败: " + e.getMessage(), e, e.getErrno());
		}
	}

	@Override
	public byte[] saf_SM2_EncodeSignedData(byte[] signContainerName, int signKeyUsage, byte[] signerCertificate,
			int digestAlgorithms, byte[] data) throws SVSException
	{
		SVSUtils.checkKeyAccessStatus(signContainerName);
		if (signContainerName == null || signContainerName.length == 0) {
			logger.severe("签名私钥的容器名为空");
			throw new SVSException("签名私钥的容器名为空", 16842757);
		}
		if (signContainerName.length > 128) {
			String errInfo = String.format("密钥容器长度错误[%d]，长度小于%d字节",
					signContainerName.length, 128);
			logger.severe(errInfo);
			throw new SVSException(errInfo, 16842757);
		}
		try {
			SVSUtils.checkKeyUsage(signKeyUsage, 131328);
		} catch (SVSException e) {
			logger.severe(e.getMessage());
			throw e;
		}
		try {
			SVSUtils.checkDigestAlg(digestAlgorithms, 131328);
		} catch (SVSException e) {
			logger.severe(e.getMessage());
			throw e;
		}
		if (data == null || data.length == 0) {
			logger.severe("原始数据为空");
			throw new SVSException("原始数据为空", 16842757);
		}
		try {
			byte[] derSignedData = SVSCmd.saf_SM2_EncodeSignedData(signContainerName, signKeyUsage, signerCertificate,
					digestAlgorithms, data);
			return derSignedData;
		} catch (CryptoException e) {
			logger.severe("编码基于SM2算法的签名数据失败: " + e.getMessage());
			throw new SVSException("编码基于SM2算法的签名数据失败: " + e.getMessage(), e, e.getErrno());
		}
	}

	/**
	 * Like the PKCS#7 signed-data decoder, this checks only that the input is non-empty. Any
	 * format error comes back from SVSCmd as a wrapped CryptoException.
	 */
	@Override
	public P7VerifyData saf_SM2_DecodeSignedData(byte[] derSignedData) throws SVSException {
		if (derSignedData== null || derSignedData.length == 0) {
			logger.severe("签名后的数据为空");
			throw new SVSException("签名后的数据为空", 16842757);
		}
		try {
			P7VerifyData data = SVSCmd.saf_SM2_DecodeSignedData(derSignedData);
			return data;
		} catch (CryptoException e) {
			logger.severe("解码基于SM2算法的签名数据失败: " + e.getMessage());
			throw new SVSException("解码基于SM2算法的签名数据失败: " + e.getMessage(), e, e.getErrno());
		}
	}
}
