package com.quatetix.svs;

import com.quatetix.device2.crypto.CryptoException;
import com.quatetix.svs.bean.P7VerifyData;
import com.quatetix.svs.cmd.SVSCmd;

/**
 * Every method follows one order: validate the arguments, log each rejection at SEVERE, throw
 * SVSException, then delegate to SVSCmd. Every parameter rejection uses code 16842757.
 */
public class CryptoImpl extends SVSCrypto {
	@Override
	public boolean swi_EccVerifySignByCert(int algorithmID, byte[] certificate, byte[] inData, byte[] signedData)
			throws SVSException {
		// 检查参数
		// 检查1：签名值
		if (signedData == null || signedData.length == 0) {
			// 签名值为空
			logger.severe("签名值为空");
			throw new SVSException("签名值为空", 16842757);
		}

		// 检查2：签名值长度
		if (signedData.length != 64) {
			// 签名值长度错误
			String errMsg = String.format("签名值长度错误[%d]", signedData.length);
			logger.severe(errMsg);
			throw new SVSException(errMsg, 16842757);
		}

		// 对签名结构重新进行转码
		byte[] signedData_der = null;
		try {
			// The fixed 64-byte signature is converted to DER because saf_EccVerifySignByCert is
			// handed the DER form, not the raw 64 bytes.
			signedData_der = SVSUtils.transSM2SignStructureGM2Der(signedData);
		} catch (SVSException ex) {
			// Only logs before rethrowing, so the caller receives the same SVSException that the
			// converter raised.
			logger.severe(ex.getMessage());
			throw ex;
		}

		// Only signedData is checked here. algorithmID, certificate and inData go to
		// saf_EccVerifySignByCert as given.
		return saf_EccVerifySignByCert(algorithmID, certificate, inData, signedData_der);
	}

	@Override
	public byte[] swi_RsaSign_PSS(byte[] containerName, int hashAlgorithmID, byte[] inData, int saltLen)
			throws SVSException {
		// 检查参数
		// 检查1：签名密钥容器名
		if (containerName == null || containerName.length == 0) {
			// 密钥容器名为空
			logger.severe("密钥容器名为空");
			throw new SVSException("密钥容器名为空", 16842757);
		}

		// 检查2：签名密钥容器名长度
		if (containerName.length > 128) {
			// 签名密钥容器名长度错误
			String errMsg = String.format("密钥容器长度错误[%d]，长度小于%d字节", containerName.length, 128);
			logger.severe(errMsg);
			throw new SVSException(errMsg, 16842757);
		}

		// 检查3：杂凑算法索引
		try {
			// The RSA-PSS methods pass 65536 as the second argument of checkDigestAlg, while the
			// ECDSA methods pass 524288. Keep each method within its own family.
			SVSUtils.checkDigestAlg(hashAlgorithmID, 65536);
		} catch (SVSException ex) {
			logger.severe(ex.getMessage());
			throw ex;
		}

		// 检查4：原始数据
		if (inData == null || inData.length == 0) {
			// 原始数据为空
			logger.severe("原始数据为空");
			throw new SVSException("原始数据为空", 16842757);
		}

		// 检查5：盐值长度
		if (saltLen < 0 || saltLen > 512) {
			// 盐值长度错误
			String errMsg = String.format("盐值长度错误[%d]", saltLen);
			logger.severe(errMsg);
			throw new SVSException(errMsg, 16842757);
		}

		// 签名运算
		byte[] signedData = null;
		try {
			// The same hashAlgorithmID is passed in two argument positions, so both always carry
			// one value. Changing one position means adding a separate parameter.
			signedData = SVSCmd.swi_RsaSign_PSS(containerName, hashAlgorithmID, inData, hashAlgorithmID, saltLen);
		} catch (CryptoException ex) {
			// A CryptoException is wrapped with its cause and errno kept, so callers see the
			// device error number instead of 16842757.
			logger.severe("按照PKCS#1的要求对一定长度的字符串进行签名运算（RSASSA-PSS填充）失败:" + ex.getMessage());
			throw new SVSException("按照PKCS#1的要求对一定长度的字符串进行签名运算（RSASSA-PSS填充）失败: " + ex.getMessage(), ex,
					ex.getErrno());
		}

		return signedData;
	}

	@Override
	public boolean swi_VerifySignByCert_PSS(int hashAlgorithmID, byte[] certificate, byte[] inData, byte[] signedData,
			int saltLen) throws SVSException {
		// 检查参数
		// 检查1：杂凑算法索引
		try {
			SVSUtils.checkDigestAlg(hashAlgorithmID, 65536);
		} catch (SVSException ex) {
			logger.severe(ex.getMessage());
			throw ex;
		}

		// 检查2：证书
		if (certificate == null || certificate.length == 0) {
			// 证书为空
			logger.severe("数字证书为空");
			throw new SVSException("数字证书为空", 16842757);
		}

		// 检查3：原始数据
		if (inData == null || inData.length == 0) {
			// 原始数据为空
			logger.severe("原始数据为空");
			throw new SVSException("原始数据为空", 16842757);
		}

		// 检查4：签名结构
		if (signedData == null || signedData.length == 0) {
			// 签名值为空
			logger.severe("签名值为空");
			throw new SVSException("签名值为空", 16842757);
		}

		// 检查5：盐值长度
		if (saltLen < -2 || saltLen > 512) {
			// 盐值长度错误
			String errMsg = String.format("盐值长度错误[%d]", saltLen);
			logger.severe(errMsg);
			throw new SVSException(errMsg, 16842757);
		}

		// 验签运算
		boolean flag = false;

		try {
			// A false result means the signature did not verify, and it is returned as is. Only a
			// CryptoException from SVSCmd turns into a thrown SVSException.
			flag = SVSCmd.swi_VerifySignByCert_PSS(hashAlgorithmID, certificate, inData, signedData, hashAlgorithmID,
					saltLen);
		} catch (CryptoException ex) {
			logger.severe("基于证书的RSA公钥验证（RSASSA-PSS填充）失败: " + ex.getMessage());
			throw new SVSException("基于证书的RSA公钥验证（RSASSA-PSS填充）失败: " + ex.getMessage(), ex, ex.getErrno());
		}

		return flag;
	}

	@Override
	public byte[] swi_RsaSignByKey_PSS(byte[] prikey, int hashAlgorithmID, byte[] inData, int saltLen)
			throws SVSException {
		// 检查参数
		// 检查1：RSA签名私钥
		if (prikey == null || prikey.length == 0) {
			// 私钥为空
			logger.severe("RSA私钥为空");
			throw new SVSException("RSA私钥为空", 16842757);
		}

		// 检查2：杂凑算法索引
		try {
			// An external private key has no length rule, only a non-empty check.
			SVSUtils.checkDigestAlg(hashAlgorithmID, 65536);
		} catch (SVSException ex) {
			logger.severe(ex.getMessage());
			throw ex;
		}

		// 检查3：原始数据
		if (inData == null || inData.length == 0) {
			// 原始数据为空
			logger.severe("原始数据为空");
			throw new SVSException("原始数据为空", 16842757);
		}

		// 检查4：盐值长度
		if (saltLen < 0 || saltLen > 512) {
			// 盐值长度错误
			String errMsg = String.format("盐值长度错误[%d]", saltLen);
			logger.severe(errMsg);
			throw new SVSException(errMsg, 16842757);
		}

		// 签名运算
		byte[] signedData = null;
		try {
			signedData = SVSCmd.swi_RsaSignByKey_PSS(prikey, hashAlgorithmID, inData, hashAlgorithmID, saltLen);
		} catch (CryptoException ex) {
			logger.severe("RSA外部私钥签名运算（RSASSA-PSS填充）失败:" + ex.getMessage());
			throw new SVSException("RSA外部私钥签名运算（RSASSA-PSS填充）失败: " + ex.getMessage(), ex, ex.getErrno());
		}

		return signedData;
	}

	@Override
	public boolean swi_VerifySignByKey_PSS(int hashAlgorithmID, byte[] pubkey, byte[] inData, byte[] signedData,
			int saltLen) throws SVSException {
		// 检查参数
		// 检查1：杂凑算法索引
		try {
			SVSUtils.checkDigestAlg(hashAlgorithmID, 65536);
		} catch (SVSException ex) {
			logger.severe(ex.getMessage());
			throw ex;
		}

		// 检查2：RSA公钥
		if (pubkey == null || pubkey.length == 0) {
			// 公钥为空
			logger.severe("RSA公钥为空");
			throw new SVSException("RSA公钥为空", 16842757);
		}

		// 检查3：原始数据
		if (inData == null || inData.length == 0) {
			// 原始数据为空
			logger.severe("原始数据为空");
			throw new SVSException("原始数据为空", 16842757);
		}

		// 检查4：签名结构
		if (signedData == null || signedData.length == 0) {
			// 签名值为空
			logger.severe("签名值为空");
			throw new SVSException("签名值为空", 16842757);
		}

		// 检查5：盐值长度
		if (saltLen < -2 || saltLen > 512) {
			// 盐值长度错误
			String errMsg = String.format("盐值长度错误[%d]", saltLen);
			logger.severe(errMsg);
			throw new SVSException(errMsg, 16842757);
		}

		// 验签运算
		boolean flag = false;

		try {
			flag = SVSCmd.swi_VerifySignByKey_PSS(hashAlgorithmID, pubkey, inData, signedData, hashAlgorithmID, saltLen);
		} catch (CryptoException ex) {
			logger.severe("RSA公钥验证（RSASSA-PSS填充）失败: " + ex.getMessage());
			throw new SVSException("RSA公钥验证（RSASSA-PSS填充）失败: " + ex.getMessage(), ex, ex.getErrno());
		}

		return flag;
	}

	@Override
	public byte[] swi_GetEcdsaPublicKey(byte[] containerName, int keyUsage) throws SVSException {
		// 检查参数
		// 检查1：密钥容器名
		if (containerName == null || containerName.length == 0) {
			// 密钥容器名为空
			logger.severe("容器名为空");
			throw new SVSException("容器名为空", 16842757);
		}

		// 检查2：密钥容器名长度
		if (containerName.length > 128) {
			// 密钥容器名长度错误
			String errMsg = String.format("密钥容器长度错误[%d]，长度小于%d字节", containerName.length, 128);
			logger.severe(errMsg);
			throw new SVSException(errMsg, 16842757);
		}

		// 检查3：密钥用途
		try {
			// keyUsage is checked with 524288, the same value the ECDSA digest checks use.
			SVSUtils.checkKeyUsage(keyUsage, 524288);
		} catch (SVSException ex) {
			logger.severe(ex.getMessage());
			throw ex;
		}

		// 获取ECDSA公钥
		byte[] bECDSA = null;
		try {
			bECDSA = SVSCmd.swi_GetEcdsaPublicKey(containerName, keyUsage);
		} catch (CryptoException ex) {
			logger.severe("获取ECDSA公钥失败: " + ex.getMessage());
			throw new SVSException("获取ECDSA公钥失败: " + ex.getMessage(), ex, ex.getErrno());
		}

		return bECDSA;
	}

	@Override
	public byte[] swi_EcdsaSign(byte[] containerName, int hashAlgorithmID, byte[] inData) throws SVSException {
		// 检查参数
		// 检查1：签名密钥容器名
		if (containerName == null || containerName.length == 0) {
			// 密钥容器名为空
			logger.severe("密钥容器名为空");
			throw new SVSException("密钥容器名为空", 16842757);
		}

		// 检查2：签名密钥容器名长度
		if (containerName.length > 128) {
			// 签名密钥容器名长度错误
			String errMsg = String.format("密钥容器长度错误[%d]，长度小于%d字节", containerName.length, 128);
			logger.severe(errMsg);
			throw new SVSException(errMsg, 16842757);
		}

		// 检查3：杂凑算法索引
		try {
			// The ECDSA methods pass 524288 to checkDigestAlg, and checkKeyUsage receives the same
			// value.
			SVSUtils.checkDigestAlg(hashAlgorithmID, 524288);
		} catch (SVSException ex) {
			logger.severe(ex.getMessage());
			throw ex;
		}

		// 检查4：原始数据
		if (inData == null || inData.length == 0) {
			// 原始数据为空
			logger.severe("原始数据为空");
			throw new SVSException("原始数据为空", 16842757);
		}

		// 签名运算
		byte[] byEcdsaData = null;
		try {
			byEcdsaData = SVSCmd.swi_EcdsaSign(containerName, hashAlgorithmID, inData);
		} catch (CryptoException ex) {
			logger.severe("ECDSA签名运算失败: " + ex.getMessage());
			throw new SVSException("ECDSA签名运算失败: " + ex.getMessage(), ex, ex.getErrno());
		}

		return byEcdsaData;
	}

	@Override
	public boolean swi_EcdsaVerifySignByCert(int hashAlgorithmID, byte[] certificate, byte[] inData, byte[] signedData)
			throws SVSException {
		// 检查参数
		// 检查1：杂凑算法索引
		try {
			SVSUtils.checkDigestAlg(hashAlgorithmID, 524288);
		} catch (SVSException ex) {
			logger.severe(ex.getMessage());
			throw ex;
		}

		// 检查2：证书
		if (certificate == null || certificate.length == 0) {
			// 证书为空
			logger.severe("数字证书为空");
			throw new SVSException("数字证书为空", 16842757);
		}

		// 检查3：原始数据
		if (inData == null || inData.length == 0) {
			// 原始数据为空
			logger.severe("原始数据为空");
			throw new SVSException("原始数据为空", 16842757);
		}

		// 检查4：签名结构
		if (signedData == null || signedData.length == 0) {
			// 签名值为空
			logger.severe("签名值为空");
			throw new SVSException("签名值为空", 16842757);
		}

		// 验签运算
		boolean flag = false;

		try {
			// This verify takes no salt length. The signature bytes are only checked for null or
			// empty and are passed through without any length rule.
			flag = SVSCmd.swi_EcdsaVerifySignByCert(hashAlgorithmID, certificate, inData, signedData);
		} catch (CryptoException ex) {
			logger.severe("基于证书的ECDSA公钥验证失败: " + ex.getMessage());
			throw new SVSException("基于证书的ECDSA公钥验证失败: " + ex.getMessage(), ex, ex.getErrno());
		}

		return flag;
	}

	@Override
	public byte[] swi_EcdsaSignByKey(byte[] prikey, int hashAlgorithmID, byte[] inData) throws SVSException {
		// 检查参数
		// 检查1：ECDSA签名私钥
		if (prikey == null || prikey.length == 0) {
			// 私钥为空
			logger.severe("ECDSA私钥为空");
			throw new SVSException("ECDSA私钥为空", 16842757);
		}

		// 检查2：杂凑算法索引
		try {
			SVSUtils.checkDigestAlg(hashAlgorithmID, 524288);
		} catch (SVSException ex) {
			logger.severe(ex.getMessage());
			throw ex;
		}

		// 检查3：原始数据
		if (inData == null || inData.length == 0) {
			// 原始数据为空
			logger.severe("原始数据为空");
			throw new SVSException("原始数据为空", 16842757);
		}

		// 签名运算
		byte[] byEcdsaData = null;
		try {
			byEcdsaData = SVSCmd.swi_EcdsaSignByKey(prikey, hashAlgorithmID, inData);
		} catch (CryptoException ex) {
			logger.severe("ECDSA外部私钥签名运算失败: " + ex.getMessage());
			throw new SVSException("ECDSA外部私钥签名运算失败: " + ex.getMessage(), ex, ex.getErrno());
		}

		return byEcdsaData;
	}

	@Override
	public boolean swi_EcdsaVerifySignByKey(int hashAlgorithmID, byte[] pubkey, byte[] inData, byte[] signedData)
			throws SVSException {
		// 检查参数
		// 检查1：杂凑算法索引
		try {
			SVSUtils.checkDigestAlg(hashAlgorithmID, 524288);
		} catch (SVSException ex) {
			logger.severe(ex.getMessage());
			throw ex;
		}

		// 检查2：ECDSA公钥
		if (pubkey == null || pubkey.length == 0) {
			// 公钥为空
			logger.severe("ECDSA公钥为空");
			throw new SVSException("ECDSA公钥为空", 16842757);
		}

		// 检查3：原始数据
		if (inData == null || inData.length == 0) {
			// 原始数据为空
			logger.severe("原始数据为空");
			throw new SVSException("原始数据为空", 16842757);
		}

		// 检查4：签名结构
		if (signedData == null || signedData.length == 0) {
			// 签名值为空
			logger.severe("签名值为空");
			throw new SVSException("签名值为空", 16842757);
		}

		// 验签运算
		boolean flag = false;

		try {
			// As with the certificate variant, false from SVSCmd is returned and only device
			// errors throw.
			flag = SVSCmd.swi_EcdsaVerifySignByKey(hashAlgorithmID, pubkey, inData, signedData);
		} catch (CryptoException ex) {
			logger.severe("基于证书的ECDSA公钥验证失败: " + ex.getMessage());
			throw new SVSException("基于证书的ECDSA公钥验证失败: " + ex.getMessage(), ex, ex.getErrno());
		}

		return flag;
	}

	@Override
	public byte[] swi_Ecdsa_EncodeSignedData(byte[] signContainerName, int signKeyUsage, byte[] signerCertificate,
			int digestAlgorithms, byte[] data) throws SVSException {
		// 检查参数
		// 检查1：签名私钥的容器名
		if (signContainerName == null || signContainerName.length == 0) {
			// 签名私钥的容器名为空
			logger.severe("签名私钥的容器名为空");
			throw new SVSException("签名私钥的容器名为空", 16842757);
		}

		// 检查2：签名密钥容器名长度
		if (signContainerName.length > 128) {
			// 签名密钥容器名长度错误
			String errMsg = String.format("密钥容器长度错误[%d]，长度小于%d字节", signContainerName.length, 128);
			logger.severe(errMsg);
			throw new SVSException(errMsg, 16842757);
		}

		// 检查3：签名密钥用途
		try {
			// The key usage is checked before the digest algorithm, so an invalid usage is
			// reported even if the digest is also wrong.
			SVSUtils.checkKeyUsage(signKeyUsage, 524288);
		} catch (SVSException ex) {
			logger.severe(ex.getMessage());
			throw ex;
		}

		// 检查4：杂凑算法
		try {
			SVSUtils.checkDigestAlg(digestAlgorithms, 524288);
		} catch (SVSException ex) {
			logger.severe(ex.getMessage());
			throw ex;
		}

		// 检查5：原始数据
		if (data == null || data.length == 0) {
			// 原始数据为空
			logger.severe("原始数据为空");
			throw new SVSException("原始数据为空", 16842757);
		}

		byte[] signData = null;

		try {
			// signerCertificate is forwarded to SVSCmd as received. The only inputs validated
			// above are the container name, key usage, digest and data.
			signData = SVSCmd.swi_Ecdsa_EncodeSignedData(signContainerName, signKeyUsage, signerCertificate,
					digestAlgorithms, data);
		} catch (CryptoException ex) {
			logger.severe("编码PKCS7格式的ECDSA签名数据失败: " + ex.getMessage());
			throw new SVSException("编码PKCS7格式的ECDSA签名数据失败: " + ex.getMessage(), ex, ex.getErrno());
		}

		return signData;
	}

	@Override
	public P7VerifyData swi_Ecdsa_DecodeSignedData(byte[] derP7SignedData) throws SVSException {
		// 检查参数
		if (derP7SignedData == null || derP7SignedData.length == 0) {
			// ECDSA签名数据为空
			logger.severe("签名后的数据为空");
			throw new SVSException("签名后的数据为空", 16842757);
		}

		P7VerifyData p7VerifyData = null;
		try {
			// Only null or empty input is rejected here. Any structural problem in the DER data
			// surfaces as a CryptoException from SVSCmd.
			p7VerifyData = SVSCmd.swi_Ecdsa_DecodeSignedData(derP7SignedData);
		} catch (CryptoException ex) {
			logger.severe("解码PKCS7格式的ECDSA签名数据失败: " + ex.getMessage());
			throw new SVSException("解码PKCS7格式的ECDSA签名数据失败: " + ex.getMessage(), ex, ex.getErrno());
		}

		return p7VerifyData;
	}
}
