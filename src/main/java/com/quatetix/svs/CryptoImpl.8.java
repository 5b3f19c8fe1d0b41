package com.quatetix.svs;

import com.quatetix.device2.bean.config.Profile;
import com.quatetix.device2.crypto.CryptoException;
import com.quatetix.svs.bean.P7VerifyData;
import com.quatetix.svs.cmd.SVSCmd;
import com.quatetix.swsvs.util.ByteUtil;

/*
 * Overrides for RSA, ECC/SM2 and PKCS#7 operations that check their inputs, call into SVSCmd,
 * and log and rethrow failures.
 */
public class CryptoImpl extends SVSCrypto {
	
	@Override
	public byte[] saf_RsaPublicKeyEncByCert(byte[] certificate, byte[] inData) throws SVSException {
		// Every argument rejection in this class uses the same error code, so callers can tell
		// them apart only by the message.
		if (certificate == null || certificate.length == 0) {
			logger.severe("数字证书为空");
			throw new SVSException("数字证书为空", 16842757);
		}

		if (inData == null || inData.length == 0) {
			logger.severe("输入数据为空");
			throw new SVSException("输入数据为空", 16842757);
		}
		
		// Plaintext longer than 501 bytes is refused here rather than being passed to SVSCmd.
		if (null != inData && inData.length > 501) {
			String errInfo = String.format("原文长度错误[%d]", inData.length);
			logger.severe(errInfo);
			throw new SVSException(errInfo, 16842757);
		}

		try {
			return SVSCmd.saf_RsaPublicKeyEncByCert(certificate, inData);
		} catch (CryptoException e) {
			// The device errno and the original exception are kept in the rethrown SVSException.
			// This lets callers see the underlying failure code instead of a generic one.
			logger.severe("基于证书的RSA公钥加密失败 " + e.getMessage());
			throw new SVSException("基于证书的RSA公钥加密失败: " + e.getMessage(), e, e.getErrno());
		}
	}
	

	@Override
	public byte[] saf_RsaPrivateKeyDec(byte[] containerName, int keyUsage, byte[] data) throws SVSException {
		if (containerName == null || containerName.length == 0) {
			throw new SVSException("密钥标签为空", 16842757);
		}
		// Container names of 1 to 128 bytes inclusive are accepted. The same bound is used by
		// every method here that takes a container name.
		if (null != containerName && containerName.length > 128) {
			String errInfo = String.format("密钥容器长度错误[%d]，长度小于%d字节", containerName.length, 128);
			logger.severe(errInfo);
			throw new SVSException(errInfo, 16842757);
		}
		if (data == null || data.length == 0) {
			throw new SVSException("输入数据为空", 16842757);
		}
		// RSA ciphertext is exactly as long as the modulus. For example, 256 bytes matches a
		// 2048-bit key and 512 bytes a 4096-bit key. Any other length is refused before reaching
		// the device.
		if (data.length != 128 && data.length != 256 && data.length != 384 && data.length != 512) {
			String errInfo = String.format("密文长度错误[%d]", data.length);
			logger.severe(errInfo);
			throw new SVSException(errInfo, 16842757);
		}
		// Each accepted pair of usage values collapses to 1 or 2, so rsaDecryptData only ever
		// receives 1 or 2. Every other value is rejected.
		int inkeyUsage;
		if (keyUsage == 1 || keyUsage == 65792) {
			inkeyUsage = 1;
		} else if (keyUsage == 2 || keyUsage == 66048) {
			inkeyUsage = 2;
		} else {
			throw new SVSException("密钥用法错误", 16842757);
		}
		try {
			return SVSCmd.rsaDecryptData(0, containerName, inkeyUsage, data);
		} catch (CryptoException e) {
			logger.severe("RSA解密数据: " + e.getMessage());
			throw new SVSException("RSA解密数据: " + e.getMessage(), e, e.getErrno());
		}
	}

	

	@Override
	public boolean saf_VerifySignByCert(int algID, byte[] certificate, byte[] inData, byte[] signedData)
			throws SVSException {
		try {
			// The digest algorithm is checked before the null checks. An invalid algorithm is
			// therefore reported even when other arguments are also empty.
			SVSUtils.checkDigestAlg(algID, 65536);
		} catch (SVSException e) {
			logger.severe(e.getMessage());
			throw e;
		}

		if (certificate == null || certificate.length == 0) {
			logger.severe("数字证书为空");
			throw new SVSException("数字证书为空", 16842757);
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
			return SVSCmd.saf_VerifySignByCert(algID, certificate, inData, signedData);
		} catch (CryptoException ex) {
			logger.severe("基于证书的RSA公钥验证失败: " + ex.getMessage());
			throw new SVSException("基于证书的RSA公钥验证失败: " + ex.getMessage(), ex, ex.getErrno());
		}
	}

	

	@Override
	public byte[] saf_EccSign(byte[] containerName, int keyUsage, byte[] inData) throws SVSException {
		SVSUtils.checkKeyAccessStatus(containerName); // 校验密钥的可访问性
		if (containerName == null || containerName.length == 0) {
			logger.severe("密钥容器名为空");
			throw new SVSException("密钥容器名为空", 16842757);
		}

		if (null != containerName && containerName.length > 128) {
			String errInfo = String.format("密钥容器长度错误[%d]，长度小于%d字节", containerName.length, 128);
			logger.severe(errInfo);
			throw new SVSException(errInfo, 16842757);
		}

		try {
			SVSUtils.checkKeyUsage(keyUsage, 131328);
		} catch (SVSException e) {
			logger.severe(e.getMessage());
			throw e;
		}

		if (inData == null || inData.length == 0) {
			logger.severe("待签名数据为空");
			throw new SVSException("待签名数据为空", 16842757);
		}
		
		// A zero flag lets the device sign the raw data. Any other value hashes locally with SM3
		// over the data and the public key, then signs only the hash. The public key is therefore
		// fetched first, because the digest depends on it.
		int packageFlag = Profile.getSigndigest();
		if (0 == packageFlag) {
			try {
				return SVSCmd.saf_EccSign(containerName, keyUsage, inData);
			} catch (CryptoException e) {
				logger.severe("ECC签名失败 " + e.getMessage());
				throw new SVSException("ECC签名失败: " + e.getMessage(), e, e.getErrno());
			}
		} else {
			byte[] publicKey = saf_GetEccPublicKey(containerName, keyUsage);

			byte[] hashValue = JCEUtils.sm3ByKey(inData, publicKey);

			return swi_EccSignHashValue(containerName, keyUsage, hashValue);
		}
	}

	/**
	 * The file is hashed on this side and only the resulting hash is signed on the device. The
	 * file content itself is never passed to SVSCmd.
	 */
	@Override
	public byte[] saf_EccSignFile(byte[] containerName, int keyUsage, String fileName) throws SVSException {
		if (containerName == null || containerName.length == 0) {
			logger.severe("密钥标签为空");
			throw new SVSException("密钥标签为空", 16842757);
		}

		if (null != containerName && containerName.length > 128) {
			String errInfo = String.format("密钥容器长度错误[%d]，长度小于%d字节", containerName.length, 128);
			logger.severe(errInfo);
			throw new SVSException(errInfo, 16842757);
		}

		try {
			SVSUtils.checkKeyUsage(keyUsage, 131328);
		} catch (SVSException e) {
			logger.severe(e.getMessage());
			throw e;
		}

		if (fileName == null || fileName.length() == 0) {
			logger.severe("文件名为空");
			throw new SVSException("文件名为空", 16842757);
		}

		byte[] pubkey = null;
		try {
			// The public key is exported before hashing because hashFile mixes it into the file
			// digest.
			pubkey = SVSCmd.saf_GetSM2PublicKey(containerName, keyUsage);
		} catch (CryptoException e) {
			logger.severe("导出SM2公钥失败");
			throw new SVSException("导出SM2公钥失败", e, e.getErrno());
		}

		byte[] hashValue = null;
		try {
			// The fixed ID bytes feed the digest. saf_EccVerifySignFile and
			// saf_EccVerifySignFileByCert pass the same bytes, so changing them in one place alone
			// makes file signatures fail to verify.
			hashValue = SVSUtils.hashFile(fileName, 1, pubkey, ByteUtil.getBytesByCharset("1234567812345678"));
		} catch (SVSException e) {
			logger.severe(e.getMessage());
			throw e;
		}

		try {
			return SVSCmd.sm2SignHashValue(containerName, keyUsage, hashValue);
		} catch (CryptoException ex) {
			logger.severe("SM2文件签名失败: " + ex.getMessage());
			throw new SVSException("SM2文件签名失败: " + ex.getMessage(), ex, ex.getErrno());
		}
	}

	@Override
	public boolean saf_EccVerifySign(byte[] publicKey, int keyUsage, byte[] inData, byte[] signedData)
			throws SVSException {
		if (publicKey == null || publicKey.length == 0) {
			logger.severe("公钥为空");
			throw new SVSException("公钥为空", 16842757);
		}

		try {
			SVSUtils.checkAsymm(keyUsage, 131328);
		} catch (SVSException e) {
			logger.severe(e.getMessage());
			throw e;
		}

		if (inData == null || inData.length == 0) {
			logger.severe("待验证数据为空");
			throw new SVSException("待验证数据为空", 16842757);
		}

		if (signedData == null || signedData.length == 0) {
			logger.severe("签名值为空");
			throw new SVSException("签名值为空", 16842757);
		}
		
		// This branches on the same Profile flag as saf_EccSign. In the non-zero case the SM3 hash
		// over data and public key is built here and only the hash goes to the device.
		int packageFlag = Profile.getSigndigest();

		if (0 == packageFlag) {
			try {
				return SVSCmd.saf_EccVerifySign(publicKey, keyUsage, inData, signedData);
			} catch (CryptoException ex) {
				logger.severe("ECC验证失败: " + ex.getMessage());
				throw new SVSException("ECC验证失败: " + ex.getMessage(), ex, ex.getErrno());
			}
		} else {
			byte[] hashValue = JCEUtils.sm3ByKey(inData, publicKey);

			return swi_EccVerifyHashValue(keyUsage, hashValue, publicKey, signedData);
		}
	}

	@Override
	public boolean saf_EccVerifySignByCert(int keyUsage, byte[] certificate, byte[] inData, byte[] signedData)
			throws SVSException {
		// Key usage is validated first, so its error takes precedence over missing certificate,
		// data or signature.
		try {
			SVSUtils.checkAsymm(keyUsage, 131328);
		} catch (SVSException e) {
			logger.severe(e.getMessage());
			throw e;
		}

		if (certificate == null || certificate.length == 0) {
			logger.severe("数字证书为空");
			throw new SVSException("数字证书为空", 16842757);
		}

		if (inData == null || inData.length == 0) {
			logger.severe("待验证数据为空");
			throw new SVSException("待验证数据为空", 16842757);
		}

		if (signedData == null || signedData.length == 0) {
			logger.severe("签名值为空");
			throw new SVSException("签名值为空", 16842757);
		}

		try {
			return SVSCmd.saf_EccVerifySignByCert(keyUsage, certificate, inData, signedData);
		} catch (CryptoException ex) {
			logger.severe("基于证书的ECC公钥验证失败: " + ex.getMessage());
			throw new SVSException("基于证书的ECC公钥验证失败: " + ex.getMessage(), ex, ex.getErrno());
		}
	}

	@Override
	public boolean saf_EccVerifySignFile(int keyUsage, String fileName, byte[] publicKey, byte[] signedData)
			throws SVSException {
		if (fileName == null || fileName.length() == 0) {
			logger.severe("文件名为空");
			throw new SVSException("文件名为空", 16842757);
		}

		if (publicKey == null || publicKey.length == 0) {
			logger.severe("公钥为空");
			throw new SVSException("公钥为空", 16842757);
		}

		if (signedData == null || signedData.length == 0) {
			logger.severe("签名值为空");
			throw new SVSException("签名值为空", 16842757);
		}

		byte[] hashValue = null;
		try {
			// The hash must be built with the same ID and public key the signer used, or a valid
			// signature will not verify.
			hashValue = SVSUtils.hashFile(fileName, 1, publicKey, ByteUtil.getBytesByCharset("1234567812345678"));
		} catch (SVSException e) {
			logger.severe(e.getMessage());
			throw e;
		}

		try {
			return SVSCmd.sm2VerifyHashValue(keyUsage, hashValue, publicKey, signedData);
		} catch (CryptoException ex) {
			logger.severe("对文件及其签名值，进行SM2验证签名运算失败: " + ex.getMessage());
			throw new SVSException("对文件及其签名值，进行SM2验证签名运算失败: " + ex.getMessage(), ex, ex.getErrno());
		}
	}

	@Override
	public boolean saf_EccVerifySignFileByCert(int keyUsage, String fileName, byte[] cert, byte[] signedData)
			throws SVSException {
		SVSUtils.checkKeyUsage(keyUsage, 131328);

		if (fileName == null || fileName.length() == 0) {
			logger.severe("文件名为空");
			throw new SVSException("文件名为空", 16842757);
		}
		
		SVSUtils.checkParamEmpty(cert, "cert");
		SVSUtils.checkParamEmpty(signedData, "signedData");
		
		// Get publickey
		byte[] publicKey = saf_GetCertificateInfo(cert, 8);
		// The digest needs the public key from the certificate, but the device call is still given
		// the whole certificate.
		byte[] hashValue = SVSUtils.hashFile(fileName, 1, publicKey, ByteUtil.getBytesByCharset("1234567812345678"));
		try {
			return SVSCmd.saf_VerifySignHashByCert(keyUsage, hashValue, cert, signedData);
		} catch (CryptoException ex) {
			logger.severe("对文件及其签名值，进行基于证书的SM2验证签名运算失败: " + ex.getMessage());
			throw new SVSException("对文件及其签名值，进行基于证书的SM2验证签名运算失败: " + ex.getMessage(), ex, ex.getErrno());
		}
	}

	@Override
	public byte[] saf_Pkcs7_EncodeSignedData_Detached(byte[] signContainerName, int signKeyUsage,
			 byte[] signerCertificate, int digestAlgorithms, 
			byte[] data) throws SVSException {
		if (signContainerName == null || signContainerName.length == 0) {
			logger.severe("签名私钥的容器名为空");
			throw new SVSException("签名私钥的容器名为空", 16842757);
		}

		if (null != signContainerName && signContainerName.length > 128) {
			String errInfo = String.format("密钥容器长度错误[%d]，长度小于%d字节", signContainerName.length, 128);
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
			return SVSCmd.saf_Pkcs7_EncodeSignedData_Detached(signContainerName, signKeyUsage, 
					signerCertificate, digestAlgorithms, data);
		} catch (CryptoException e) {
			logger.severe("编码PKCS7格式的签名数据(Detach模式)失败: " + e.getMessage());
			throw new SVSException("编码PKCS7格式的签名数据(Detach模式)失败: " + e.getMessage(), e, e.getErrno());
		}
	}

	@Override
	public P7VerifyData saf_Pkcs7_DecodeSignedData_Detached(byte[] derP7SignedData, byte[] indata)
			throws SVSException {
		if (derP7SignedData == null || derP7SignedData.length == 0) {
			logger.severe("签名后的数据为空");
			throw new SVSException("签名后的数据为空", 16842757);
		}

		if (indata == null || indata.length == 0) {
			logger.severe("原文数据为空");
			throw new SVSException("原文数据为空", 16842757);
		}

		try {
			return SVSCmd.saf_Pkcs7_DecodeSignedData_Detached(derP7SignedData, indata);
		} catch (CryptoException e) {
			logger.severe("解码PKCS7格式的签名数据(Detach模式)失败: " + e.getMessage());
			throw new SVSException("解码PKCS7格式的签名数据(Detach模式)失败: " + e.getMessage(), e, e.getErrno());
		}
	}
}
