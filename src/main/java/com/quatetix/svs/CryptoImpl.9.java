package com.quatetix.svs;
import com.quatetix.device2.bean.config.Profile;
import com.quatetix.device2.crypto.CryptoException;
import com.quatetix.svs.bean.DeviceRunStatus;
import com.quatetix.svs.bean.P7VerifyData;
import com.quatetix.svs.bean.UserCert;
import com.quatetix.svs.cmd.SVSCmd;
import java.util.ArrayList;

/**
 * JSVS加解密接口实现类
 */
public class CryptoImpl extends SVSCrypto {

	/**
	 * <b>编码基于SM2算法的签名数据(Detach模式)</b>
	 * <ul>
	 * <b>功能说明</b>
	 * <p>&nbsp;&nbsp;对原始数据做SM2签名运算,并将签名后的原始数据和签名信息结构化封装为符合PKCS #7标准的Detach模式签名数据</p>
	 * </ul>
	 * <ul>
	 * <b>用法信息</b>
	 * <p>&nbsp;&nbsp;参数signerCertificate为空时,会自动获取私钥对应的公钥计算摘要</p>
	 * </ul>
	 *
	 * @param signerKeyContainer 容器名. 进行数字签名的私钥的存储容器
	 * @param signerKeyUsage 签名密钥用法.
	 * @param signerCertificate DER编码的证书. 签名证书
	 * @param signatureMethod 签名使用的杂凑算法.
	 * @param plainData 原始数据.
	 *
	 * @return DER格式的签名数据.
	 *
	 * @throws SVSException 调用失败时抛出.
	 */
	@Override
	public byte[] saf_SM2_EncodeSignedData_Detached(byte[] signerKeyContainer, int signerKeyUsage, byte[] signerCertificate, int signatureMethod, byte[] plainData) throws SVSException {
		// 参数有效性检查
		if (signerKeyContainer == null || signerKeyContainer.length == 0) {
			logger.severe("\u7b7e\u540d\u79c1\u94a5\u7684\u5bb9\u5668\u540d\u4e3a\u7a7a");
			throw new SVSException("\u7b7e\u540d\u79c1\u94a5\u7684\u5bb9\u5668\u540d\u4e3a\u7a7a", 16842757);
		}
		// A name of exactly 128 bytes still passes; only 129 bytes or more is rejected. A null or
		// empty name has already been rejected above.
		if (signerKeyContainer.length > 128) {
			final String errInfo = String.format("\u5bc6\u94a5\u5bb9\u5668\u957f\u5ea6\u9519\u8bef[%d]\uff0c\u957f\u5ea6\u5c0f\u4e8e%d\u5b57\u8282", signerKeyContainer.length, 128);
			logger.severe(errInfo);
			throw new SVSException(errInfo, 16842757);
		}
		try {
			// Key usage is checked before the digest algorithm and before the data, so when
			// several arguments are bad, the key usage error is the one reported. Each check logs
			// its error and rethrows it unchanged.
			SVSUtils.checkKeyUsage(signerKeyUsage,
					131328);
		} catch (SVSException e) {
			logger.severe(e.getMessage());
			throw e;
		}
		try {
			SVSUtils.checkDigestAlg(signatureMethod, 131328);
		} catch (SVSException e) {
			logger.severe(e.getMessage());
			throw e;
		}
		if (plainData == null || plainData.length == 0) {
			logger.severe("\u539f\u59cb\u6570\u636e\u4e3a\u7a7a");
			throw new SVSException("\u539f\u59cb\u6570\u636e\u4e3a\u7a7a", 16842757);
		}
		try {
			// The configuration flag picks the signing path. With 0, the whole plainData goes to
			// the command layer. With any other value, the SM3 digest is computed here and only
			// that digest is passed on, so large data does not travel to the device.
			int packageFlag = Profile.getSigndigest();
			if (packageFlag == 0) {
				return SVSCmd.saf_SM2_EncodeSignedData_Detached(signerKeyContainer, signerKeyUsage, signerCertificate, signatureMethod, plainData);
			} else {
				// 生成HASH值
				byte[] srcData = null;
				// If the certificate is null or empty, the public key for this container and key
				// usage is fetched instead. The certificate argument is still passed on below as
				// given, even when it is null or empty.
				if (signerCertificate == null || signerCertificate.length == 0) {
					// 证书为空时，从设备获取相应密钥用法的公钥
					byte[] pubKey = saf_GetEccPublicKey(signerKeyContainer, signerKeyUsage);
					// The digest is built from the data together with a public key, so it must
					// come from the same key that will sign. A key from another container or key
					// usage gives a signature that does not verify.
					srcData = JCEUtils.sm3ByKey(plainData, pubKey);
				} else {
					srcData = JCEUtils.sm3ByCert(plainData, signerCertificate);
				}
				// 签名，HASH方式的签名
				return SVSCmd.saf_Pkcs7_EncodeSignedData_Detached_Hash(signerKeyContainer, signerKeyUsage, signerCertificate, signatureMethod, srcData);
			}
		} catch (CryptoException e) {
			logger.severe("\u7f16\u7801\u57fa\u4e8eSM2\u7b97\u6cd5\u7684\u7b7e\u540d\u6570\u636e(Detach\u6a21\u5f0f)\u5931\u8d25: " + e.getMessage());
			throw new SVSException("\u7f16\u7801\u57fa\u4e8eSM2\u7b97\u6cd5\u7684\u7b7e\u540d\u6570\u636e(Detach\u6a21\u5f0f)\u5931\u8d25: " + e.getMessage(), e, e.getErrno());
		}
	}

	/**
	 * <b>解码基于SM2算法的签名数据(Detach模式)</b>
	 * <ul>
	 * <b>功能说明</b>
	 * <p>&nbsp;&nbsp;识别符合PKCS #7标准的Detach模式签名数据中的SM2签名信息和签名前数据编码,返回签名前数据编码和证书信息</p>
	 * </ul>
	 *
	 * @param derSignedData DER格式的PKCS #7标准的签名数据. 待解码的PKCS #7标准的Detach模式签名数据编码
	 * @param indata DER格式的签名前的原始数据. 待解码的签名前原始数据
	 *
	 * @return P7VerifyData 解码后的签名前数据以及签名信息
	 *
	 * @throws SVSException 调用失败时抛出.
	 */
	@Override
	public P7VerifyData saf_SM2_DecodeSignedData_Detached(byte[] derSignedData, byte[] indata) throws SVSException {
		// 参数有效性检查
		if (derSignedData == null || derSignedData.length == 0) {
			logger.severe("\u7b7e\u540d\u540e\u7684\u6570\u636e\u4e3a\u7a7a");
			throw new SVSException("\u7b7e\u540d\u540e\u7684\u6570\u636e\u4e3a\u7a7a", 16842757);
		}
		// The original data is required on both paths, even though only the hash path hashes it
		// here.
		if (indata == null || indata.length == 0) {
			logger.severe("\u539f\u6587\u6570\u636e\u4e3a\u7a7a");
			throw new SVSException("\u539f\u6587\u6570\u636e\u4e3a\u7a7a", 16842757);
		}
		try {
			int packageFlag = Profile.getSigndigest();
			if (packageFlag == 0) {
				return SVSCmd.saf_SM2_DecodeSignedData_Detached(derSignedData, indata);
			} else {
				// 生成数字签名HASH值
				byte[] cert = JCEUtils.getCertFromSignedData(derSignedData);
				byte[] srcData = JCEUtils.sm3ByCert(indata, cert);
				return SVSCmd.saf_Pkcs7_DecodeSignedData_Detached_Hash(derSignedData, srcData);
			}
		} catch (CryptoException e) {
			logger.severe("\u89e3\u7801\u57fa\u4e8eSM2\u7b97\u6cd5\u7684\u7b7e\u540d\u6570\u636e(Detach\u6a21\u5f0f)\u5931\u8d25: " + e.getMessage());
			throw new SVSException("\u89e3\u7801\u57fa\u4e8eSM2\u7b97\u6cd5\u7684\u7b7e\u540d\u6570\u636e(Detach\u6a21\u5f0f)\u5931\u8d25: " + e.getMessage(), e, e.getErrno());
		}
	}

	/**
	 * <b>解析证书信息</b>
	 * <ul>
	 * <b>功能说明</b>
	 * <p>&nbsp;&nbsp;解析X.509证书中指定类型的信息</p>
	 * </ul>
	 *
	 * @param cert 待解码的DER编码的证书
	 * @param infoType 待解析的证书信息类型
	 *
	 * @return 对应的证书的内容
	 *
	 * @throws SVSException 调用失败时抛出.
	 */
	@Override
	public byte[] saf_GetCertificateInfo(byte[] cert, int infoType) throws SVSException {
		if (cert == null || cert.length == 0) {
			logger.severe("\u8bc1\u4e66\u4e3a\u7a7a");
			throw new SVSException("\u8bc1\u4e66\u4e3a\u7a7a", 16842757);
		}
		try {
			// infoType is not checked here; the command layer deals with any value.
			return SVSCmd.saf_GetCertificateInfo(cert, infoType);
		} catch (CryptoException e) {
			logger.severe("\u53d6\u8bc1\u4e66\u4fe1\u606f\u5931\u8d25\uff1a" + e.getMessage());
			throw new SVSException("\u53d6\u8bc1\u4e66\u4fe1\u606f\u5931\u8d25\uff1a" + e.getMessage(), e, e.getErrno());
		}
	}

	/**
	 * <b>枚举用户证书</b>
	 * <ul>
	 * <b>功能说明</b>
	 * <p>&nbsp;&nbsp;读取用户证书,返回所有用户证书的容器名和用户证书编码、证书状态、密钥用法</p>
	 * </ul>
	 *
	 * @return ArrayList<UserCert> 用户证书结构体，每个证书结构体包括证书数据、密钥用法、证书状态、容器名
	 *
	 * @throws SVSException 调用失败时抛出.
	 */
	@Override
	public ArrayList<UserCert> saf_EnumCertificates() throws SVSException {
		try {
			// The list from the command layer is changed in place and then returned. The same
			// objects reach the caller, with the certificate and key usage filled in.
			ArrayList<UserCert> userCert = SVSCmd.getCertStatus();
			for (UserCert cert : userCert) {
				int keyType = cert.getKeyUsage();
				String keyLabel = cert.getContainerName();

				// 证书状态不是1时读取证书内容
				if (cert.getStatus() != 1) {
					// getCert needs the raw key type as the list reports it. The key usage
					// conversion below must stay after this call, or the lookup would receive a
					// converted value.
					cert.setCertificate(getCert(keyType, keyLabel));
				}
				// 将密钥类型转换为密钥用法
				keyType = SVSUtils.transKeyType2KeyUsage(keyType);
				// After this, getKeyUsage holds a key usage rather than a key type. A second pass
				// over the same list would convert an already converted value.
				cert.setKeyUsage(keyType);
			}
			return userCert;
		} catch (CryptoException e) {
			logger.severe("\u83b7\u53d6\u7528\u6237\u8bc1\u4e66\u5217\u8868\u5931\u8d25: " + e.getMessage());
			throw new SVSException("\u83b7\u53d6\u7528\u6237\u8bc1\u4e66\u5217\u8868\u5931\u8d25: " + e.getMessage(), e, e.getErrno());
		}
	}

	/**
	 * <b>私钥数字签名(摘要签名)</b>
	 * <ul>
	 * <b>功能说明</b>
	 * <p>&nbsp;&nbsp;通过容器中的RSA私钥对摘要数据做数字签名运算</p>
	 * </ul>
	 *
	 * @param signContainerName 签名密钥容器名称
	 * @param digestAlg 摘要算法
	 * @param digest 待做签名运算的摘要数据
	 *
	 * @return byte[] 签名值
	 *
	 * @throws SVSException 调用失败时抛出.
	 */
	@Override
	public byte[] swi_RsaSignHashValue(byte[] signContainerName, int digestAlg, byte[] digest) throws SVSException {
		// 参数有效性检查
		if (signContainerName == null || signContainerName.length == 0) {
			logger.severe("\u7b7e\u540d\u79c1\u94a5\u7684\u5bb9\u5668\u540d\u4e3a\u7a7a");
			// This exception carries no numeric code, unlike the container length error just
			// below.
			throw new SVSException("\u7b7e\u540d\u79c1\u94a5\u7684\u5bb9\u5668\u540d\u4e3a\u7a7a");
		}
		if (signContainerName.length > 128) {
			final String errInfo = String.format("\u5bc6\u94a5\u5bb9\u5668\u957f\u5ea6\u9519\u8bef[%d]\uff0c\u957f\u5ea6\u5c0f\u4e8e%d\u5b57\u8282",
					signContainerName.length, 128);
			logger.severe(errInfo);
			throw new SVSException(errInfo, 16842757);
		}
		try {
			// The RSA methods pass 65536 to this check, while the SM2 methods pass 131328.
			SVSUtils.checkDigestAlg(digestAlg, 65536);
		} catch (SVSException e) {
			logger.severe(e.getMessage());
			throw e;
		}
		if (digest == null || digest.length == 0) {
			logger.severe("\u6458\u8981\u6570\u636e\u4e3a\u7a7a");
			throw new SVSException("\u6458\u8981\u6570\u636e\u4e3a\u7a7a");
		}
		// 根据不同的摘要算法检查摘要数据的长度
		try {
			// The length check depends on digestAlg, so it must run after the algorithm check and
			// after the empty check.
			SVSUtils.checkDigestLen(digestAlg, digest);
		} catch (SVSException e) {
			logger.severe(e.getMessage());
			throw e;
		}
		try {
			return SVSCmd.rsaSignHashValue(signContainerName, digestAlg, digest);
		} catch (CryptoException e) {
			logger.severe("RSA\u6458\u8981\u7b7e\u540d\u5931\u8d25: " + e.getMessage());
			// The CryptoException is wrapped without its error number, so callers do not get the
			// device code here. The SM2 envelope methods do pass it on.
			throw new SVSException("RSA\u6458\u8981\u7b7e\u540d\u5931\u8d25: " + e.getMessage(), e);
		}
	}

	/**
	 * <b>公钥数字验签(摘要验签)</b>
	 * <ul>
	 * <b>功能说明</b>
	 * <p>&nbsp;&nbsp;通过RSA公钥验证摘要数据的数字签名</p>
	 * </ul>
	 *
	 * @param digestAlg 数字摘要算法
	 * @param digest 需要验签的摘要数据
	 * @param rsaPublicKey 签名者的RSA公钥
	 * @param signedData 需要验证的签名数据
	 *
	 * @return boolean 验签结果.true:成功,false:失败
	 *
	 * @throws SVSException 调用失败时抛出.
	 */
	@Override
	public boolean swi_RsaVerifyHashValue(int digestAlg, byte[] digest, byte[] rsaPublicKey, byte[] signedData) throws SVSException {
		// 参数有效性检查
		try {
			SVSUtils.checkDigestAlg(digestAlg, 65536);
		} catch (SVSException e) {
			logger.severe(e.getMessage());
			throw e;
		}

		// 根据不同的算法检查摘要数据的长度
		if (digest == null || digest.length == 0) {
			logger.severe("\u6458\u8981\u6570\u636e\u4e3a\u7a7a");
			throw new SVSException("\u6458\u8981\u6570\u636e\u4e3a\u7a7a");
		}
		try {
			SVSUtils.checkDigestLen(digestAlg, digest);
		} catch (SVSException e) {
			logger.severe(e.getMessage());
			throw e;
		}
		if (rsaPublicKey == null || rsaPublicKey.length == 0) {
			logger.severe("\u516c\u94a5\u4e3a\u7a7a");
			throw new SVSException("\u516c\u94a5\u4e3a\u7a7a");
		}
		if (signedData == null || signedData.length == 0) {
			logger.severe("\u7b7e\u540d\u503c\u4e3a\u7a7a");
			throw new SVSException("\u7b7e\u540d\u503c\u4e3a\u7a7a");
		}
		// 验证签名
		try {
			return SVSCmd.rsaVerifyHashValue(digestAlg, digest, rsaPublicKey, signedData);
		} catch (CryptoException e) {
			logger.severe("RSA\u6458\u8981\u9a8c\u8bc1\u7b7e\u540d\u5931\u8d25: " + e.getMessage());
			throw new SVSException("RSA\u6458\u8981\u9a8c\u8bc1\u7b7e\u540d\u5931\u8d25: " + e.getMessage(), e);
		}
	}

	/**
	 * <b>基于证书的公钥数字验签(摘要验签)</b>
	 * <ul>
	 * <b>功能说明</b>
	 * <p>&nbsp;&nbsp;通过证书公钥验证摘要数据的RSA数字签名</p>
	 * </ul>
	 *
	 * @param digestAlg 数字摘要算法
	 * @param digest 需要验签的摘要数据
	 * @param rsaCert 签名者的RSA签名证书
	 * @param signedData 需要验证的签名数据
	 *
	 * @return boolean 验签结果.true:成功,false:失败
	 *
	 * @throws SVSException 调用失败时抛出.
	 */
	@Override
	public boolean saf_RsaVerifyHashValueByCert(int digestAlg, byte[] digest, byte[] rsaCert, byte[] signedData) throws SVSException {
		// 参数有效性检查
		SVSUtils.checkDigestAlg(digestAlg, 65536);
		// 根据不同的算法检查摘要数据的长度
		SVSUtils.checkParamEmpty(digest, "hashValue");
		// These checks throw their SVSException directly, without the logging the other methods
		// do.
		SVSUtils.checkDigestLen(digestAlg, digest);
		SVSUtils.checkParamEmpty(rsaCert, "cert");
		SVSUtils.checkParamEmpty(signedData, "signedData");
		try {
			return SVSCmd.saf_VerifySignHashByCert(digestAlg, digest, rsaCert, signedData);
		} catch (CryptoException e) {
			logger.severe("\u57fa\u4e8e\u8bc1\u4e66\u7684RSA\u6458\u8981\u9a8c\u8bc1\u7b7e\u540d\u5931\u8d25: " + e.getMessage());
			throw new SVSException("\u57fa\u4e8e\u8bc1\u4e66\u7684RSA\u6458\u8981\u9a8c\u8bc1\u7b7e\u540d\u5931\u8d25: " + e.getMessage(), e);
		}
	}

	/**
	 * <b>私钥数字签名(摘要签名)</b>
	 * <ul>
	 * <b>功能说明</b>
	 * <p>&nbsp;&nbsp;通过容器中的SM2私钥对摘要数据做数字签名运算</p>
	 * </ul>
	 *
	 * @param signContainerName 签名密钥容器名称
	 * @param keyUsage 密钥用法
	 * @param digest 待做签名运算的摘要数据(32字节)
	 *
	 * @return byte[] 签名值
	 *
	 * @throws SVSException 调用失败时抛出.
	 */
	@Override
	public byte[] swi_EccSignHashValue(byte[] signContainerName, int keyUsage, byte[] digest) throws SVSException {
		// 参数有效性检查
		if (signContainerName == null || signContainerName.length == 0) {
			logger.severe("\u7b7e\u540d\u79c1\u94a5\u7684\u5bb9\u5668\u540d\u4e3a\u7a7a");
			throw new SVSException("\u7b7e\u540d\u79c1\u94a5\u7684\u5bb9\u5668\u540d\u4e3a\u7a7a");
		}
		if (signContainerName.length > 128) {
			final String errInfo = String.format("\u5bc6\u94a5\u5bb9\u5668\u957f\u5ea6\u9519\u8bef[%d]\uff0c\u957f\u5ea6\u5c0f\u4e8e%d\u5b57\u8282",
					signContainerName.length, 128);
			logger.severe(errInfo);
			throw new SVSException(errInfo, 16842757);
		}
		if (digest == null || digest.length == 0) {
			logger.severe("\u6458\u8981\u6570\u636e\u4e3a\u7a7a");
			throw new SVSException("\u6458\u8981\u6570\u636e\u4e3a\u7a7a");
		}
		// An SM2 digest must be exactly 32 bytes; 31 or 33 bytes are rejected before the key usage
		// is checked.
		if (digest.length != 32) {
			logger.severe("\u6458\u8981\u6570\u636e\u957f\u5ea6[" + digest.length + "]\u9519\u8bef");
			throw new SVSException("\u6458\u8981\u6570\u636e\u957f\u5ea6[" + digest.length + "]\u9519\u8bef");
		}
		try {
			SVSUtils.checkKeyUsage(keyUsage,
					131328);
		} catch (SVSException e) {
			logger.severe(e.getMessage());
			throw e;
		}
		try {
			return SVSCmd.sm2SignHashValue(signContainerName, keyUsage, digest);
		} catch (CryptoException e) {
			logger.severe("SM2\u6458\u8981\u7b7e\u540d\u5931\u8d25: " + e.getMessage());
			throw new SVSException("SM2\u6458\u8981\u7b7e\u540d\u5931\u8d25: " + e.getMessage(), e);
		}
	}

	/**
	 * <b>公钥数字验签(摘要验签)</b>
	 * <ul>
	 * <b>功能说明</b>
	 * <p>&nbsp;&nbsp;通过SM2公钥验证摘要数据的数字签名</p>
	 * </ul>
	 *
	 * @param keyUsage 密钥用法
	 * @param digest 需要验签的摘要数据(32字节)
	 * @param eccPublicKey 签名者的SM2公钥
	 * @param signedData 需要验证的签名数据
	 *
	 * @return boolean 验签结果.true:成功,false:失败
	 *
	 * @throws SVSException 调用失败时抛出.
	 */
	@Override
	public boolean swi_EccVerifyHashValue(int keyUsage, byte[] digest, byte[] eccPublicKey, byte[] signedData) throws SVSException {
		if (digest == null || digest.length == 0) {
			logger.severe("\u6458\u8981\u6570\u636e\u4e3a\u7a7a");
			throw new SVSException("\u6458\u8981\u6570\u636e\u4e3a\u7a7a");
		}
		if (digest.length != 32) {
			logger.severe("\u6458\u8981\u6570\u636e\u957f\u5ea6[" + digest.length + "]\u9519\u8bef");
			throw new SVSException("\u6458\u8981\u6570\u636e\u957f\u5ea6[" + digest.length + "]\u9519\u8bef");
		}
		if (eccPublicKey == null || eccPublicKey.length == 0) {
			logger.severe("\u516c\u94a5\u4e3a\u7a7a");
			throw new SVSException("\u516c\u94a5\u4e3a\u7a7a");
		}
		if (signedData == null || signedData.length == 0) {
			logger.severe("\u7b7e\u540d\u503c\u4e3a\u7a7a");
			throw new SVSException("\u7b7e\u540d\u503c\u4e3a\u7a7a");
		}
		// Here key usage is checked last, after all data checks, so a bad digest or key is
		// reported before a bad key usage.
		try {
			SVSUtils.checkKeyUsage(keyUsage,
					131328);
		} catch (SVSException e) {
			logger.severe(e.getMessage());
			throw e;
		}
		try {
			return SVSCmd.sm2VerifyHashValue(keyUsage, digest, eccPublicKey, signedData);
		} catch (CryptoException e) {
			logger.severe("SM2\u6458\u8981\u9a8c\u8bc1\u7b7e\u540d\u5931\u8d25: " + e.getMessage());
			throw new SVSException("SM2\u6458\u8981\u9a8c\u8bc1\u7b7e\u540d\u5931\u8d25: " + e.getMessage(), e);
		}
	}

	/**
	 * <b>基于证书的公钥数字验签(摘要验签)</b>
	 * <ul>
	 * <b>功能说明</b>
	 * <p>&nbsp;&nbsp;通过证书公钥验证摘要数据的SM2数字签名</p>
	 * </ul>
	 *
	 * @param digestAlg 算法标识
	 * @param digest 需要验签的摘要数据
	 * @param eccCert 签名者的SM2签名证书
	 * @param signedData 需要验证的签名数据
	 *
	 * @return boolean 验签结果.true:成功,false:失败
	 *
	 * @throws SVSException 调用失败时抛出.
	 */
	@Override
	public boolean saf_EccVerifyHashValueByCert(int digestAlg, byte[] digest, byte[] eccCert, byte[] signedData) throws SVSException {
		// 参数有效性检查
		SVSUtils.checkKeyUsage(digestAlg,
				131328);
		// 检查摘要数据的长度
		SVSUtils.checkParamEmpty(digest, "hashValue");
		SVSUtils.checkDigestLen(1, digest);
		SVSUtils.checkParamEmpty(eccCert, "cert");
		SVSUtils.checkParamEmpty(signedData, "signedData");

		try {
			return SVSCmd.saf_VerifySignHashByCert(digestAlg, digest, eccCert, signedData);
		} catch (CryptoException e) {
			logger.severe("\u57fa\u4e8e\u8bc1\u4e66\u7684SM2\u6458\u8981\u9a8c\u8bc1\u7b7e\u540d\u5931\u8d25: " + e.getMessage());
			throw new SVSException("\u57fa\u4e8e\u8bc1\u4e66\u7684SM2\u6458\u8981\u9a8c\u8bc1\u7b7e\u540d\u5931\u8d25: " + e.getMessage(), e);
		}
	}

	/**
	 * <b>编码基于SM2算法的数字信封</b>
	 * <ul>
	 * <b>功能说明</b>
	 * <p>&nbsp;&nbsp;用接收者的SM2加密证书将原始数据封装为PKCS #7标准的数字信封数据</p>
	 * </ul>
	 *
	 * @param plainData 需要做数字信封的数据
	 * @param receiverCert DER编码的接收者证书. 接收者的SM2证书（加密证书）
	 * @param symmAlgId 对称算法标识
	 *
	 * @return byte[] 数字信封数据
	 *
	 * @throws SVSException 调用失败时抛出.
	 */
	@Override
	public byte[] swi_SM2_EncodeEnvelopedData(byte[] plainData, byte[] receiverCert, int symmAlgId) throws SVSException {
		// 参数有效性检查
		if (plainData == null || plainData.length == 0) {
			logger.severe("\u9700\u8981\u505a\u6570\u5b57\u4fe1\u5c01\u7684\u6570\u636e\u4e3a\u7a7a");
			throw new SVSException("\u9700\u8981\u505a\u6570\u5b57\u4fe1\u5c01\u7684\u6570\u636e\u4e3a\u7a7a", 16842757);
		}
		if (receiverCert == null || receiverCert.length == 0) {
			logger.severe("\u63a5\u6536\u8005\u8bc1\u4e66\u4e3a\u7a7a");
			throw new SVSException("\u63a5\u6536\u8005\u8bc1\u4e66\u4e3a\u7a7a", 16842757);
		}
		try {
			// symmAlgId is checked only after both byte arguments, so empty data is reported
			// first.
			SVSUtils.checkSymmAlg(symmAlgId);
		} catch (SVSException e) {
			logger.severe(e.getMessage());
			throw e;
		}

		try {
			return SVSCmd.swi_SM2_EncodeEnvelopedData(plainData, receiverCert, symmAlgId);
		} catch (CryptoException e) {
			logger.severe("\u7f16\u7801\u57fa\u4e8eSM2\u7b97\u6cd5\u7684\u6570\u5b57\u4fe1\u5c01\u5931\u8d25: " + e.getMessage());
			throw new SVSException("\u7f16\u7801\u57fa\u4e8eSM2\u7b97\u6cd5\u7684\u6570\u5b57\u4fe1\u5c01\u5931\u8d25: " + e.getMessage(), e, e.getErrno());
		}
	}

	/**
	 * <b>解码基于SM2算法的数字信封</b>
	 * <ul>
	 * <b>功能说明</b>
	 * <p>&nbsp;&nbsp;识别符合PKCS #7标准的SM2数字信封,解密并返回加密的原始数据编码</p>
	 * </ul>
	 *
	 * @param decKeyContainer 容器名. 解密证书对应的密钥容器名称
	 * @param decKeyUsage 解密密钥用法.
	 * @param envelopedData DER格式的PKCS7标准的SM2数字信封数据
	 *
	 * @return byte[] 原始数据
	 *
	 * @throws SVSException 调用失败时抛出.
	 */
	@Override
	public byte[] swi_SM2_DecodeEnvelopedData(byte[] decKeyContainer, int decKeyUsage, byte[] envelopedData) throws SVSException {
		// 参数有效性检查
		if (decKeyContainer == null || decKeyContainer.length == 0) {
			logger.severe("\u89e3\u5bc6\u7528\u79c1\u94a5\u7684\u5bb9\u5668\u540d\u4e3a\u7a7a");
			throw new SVSException("\u89e3\u5bc6\u7528\u79c1\u94a5\u7684\u5bb9\u5668\u540d\u4e3a\u7a7a", 16842757);
		}
		if (decKeyContainer.length > 128) {
			final String errInfo = String.format("\u5bc6\u94a5\u5bb9\u5668\u957f\u5ea6\u9519\u8bef[%d]\uff0c\u957f\u5ea6\u5c0f\u4e8e%d\u5b57\u8282", decKeyContainer.length, 128);
			logger.severe(errInfo);
			throw new SVSException(errInfo, 16842757);
		}
		try {
			SVSUtils.checkKeyUsage(decKeyUsage,
					131328);
		} catch (SVSException e) {
			logger.severe(e.getMessage());
			throw e;
		}
		if (envelopedData == null || envelopedData.length == 0) {
			logger.severe("\u6570\u5b57\u4fe1\u5c01\u6570\u636e\u4e3a\u7a7a");
			throw new SVSException("\u6570\u5b57\u4fe1\u5c01\u6570\u636e\u4e3a\u7a7a", 16842757);
		}
		try {
			// The device error number is kept on the rethrown exception, so callers can tell
			// failures apart.
			return SVSCmd.swi_SM2_DecodeEnvelopedData(decKeyContainer, decKeyUsage, envelopedData);
		} catch (CryptoException e) {
			logger.severe("\u89e3\u7801\u57fa\u4e8eSM2\u7b97\u6cd5\u7684\u6570\u5b57\u4fe1\u5c01\u5931\u8d25: " + e.getMessage());
			throw new SVSException("\u89e3\u7801\u57fa\u4e8eSM2\u7b97\u6cd5\u7684\u6570\u5b57\u4fe1\u5c01\u5931\u8d25: " + e.getMessage(), e, e.getErrno());
		}
	}

	/*******************************扩展接口******************************/
	/**
	 * <b>获取当前密码设备的运行状态信息</b>
	 * <ul>
	 * <b>功能说明</b>
	 * <p>&nbsp;&nbsp;返回密码设备当前运行状态</p>
	 * </ul>
	 *
	 * @return DeviceRunStatus 设备运行状态
	 *
	 * @throws SVSException 调用失败时抛出.
	 */
	@Override
	public DeviceRunStatus sdf_GetDeviceRunStatus() throws SVSException {
		try {
			// There is no argument to check. Any CryptoException is logged and rethrown with its
			// error number.
			return SVSCmd.sdf_GetDeviceRunStatus();
		} catch (CryptoException e) {
			logger.severe("\u83b7\u53d6\u8bbe\u5907\u8fd0\u884c\u72b6\u6001\u5931\u8d25: " + e.getMessage());
			throw new SVSException("\u83b7\u53d6\u8bbe\u5907\u8fd0\u884c\u72b6\u6001\u5931\u8d25: " + e.getMessage(), e, e.getErrno());
		}
	}

	/**
	 * 将对称密钥导入密码设备的指定索引位置。
	 * 密钥长度只能为8、16、24或32字节。
	 * @param keyIndex		输入密钥索引(不小于1)
	 * @param keyEnc		对称密钥
	 * @return true 输入成功，false 输入失败
	 * @throws SVSException 调用失败时抛出.
	 */
	@Override
	public boolean swmf_InputKEK(int keyIndex, byte[] keyEnc) throws SVSException {
		// Index 0 and all negative indexes are rejected; 1 is the lowest one accepted.
		if (keyIndex < 1) {
			final String errInfo = String.format("\u5bf9\u79f0\u5bc6\u94a5\u7d22\u5f15\u9519\u8bef[%d]", keyIndex);
			logger.severe(errInfo);
			throw new SVSException(errInfo, 16842757);
		}
		if (keyEnc == null || keyEnc.length == 0) {
			final String errInfo = "\u5bf9\u79f0\u5bc6\u94a5\u4e3a\u7a7a\u6216\u957f\u5ea6\u4e3a0";
			logger.severe(errInfo);
			throw new SVSException(errInfo, 16842757);
		}
		int keyLen = keyEnc.length;
		// Only lengths of 8, 16, 24 or 32 bytes are accepted. A 12-byte or 48-byte key, for
		// example, is rejected before the device is contacted.
		if (keyLen != 8 && keyLen != 16 && keyLen != 24 && keyLen != 32) {
			final String errInfo = String.format("\u4e0d\u652f\u6301\u7684\u5bf9\u79f0\u5bc6\u94a5\u957f\u5ea6[%d]", keyLen);
			logger.severe(errInfo);
			throw new SVSException(errInfo, 16842757);
		}
		boolean result = false;
		try {
			// The command result is returned as it comes; a failure inside the device arrives as a
			// CryptoException, not as false.
			result = SVSCmd.swmf_InputKEK(keyIndex, keyEnc);
		} catch (CryptoException e) {
			logger.severe("\u5bfc\u5165\u5bf9\u79f0\u5bc6\u94a5\u5931\u8d25: " + e.getMessage());
			throw new SVSException("\u5bfc\u5165\u5bf9\u79f0\u5bc6\u94a5\u5931\u8d25: " + e.getMessage(), e, e.getErrno());
		}
		return result;
	}
}
