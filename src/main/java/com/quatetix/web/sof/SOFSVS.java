/*
 * Provides signing, verification, certificate lookup, random generation and digital-envelope
 * operations on top of static SVSCmd calls, bound to one key container name (policyName) and a
 * signature and symmetric algorithm id. Callers obtain an instance from SOF_getInstanceWithPath or
 * SOF_getInstance, which take the container name directly; a private no-argument constructor
 * instead reads policyName, signMethod and encMethod from the Application section of a
 * configuration file. Most public operations check their inputs, Base64-decode string arguments,
 * derive the key usage and digest id from signMethod, call SVSCmd, and Base64-encode binary
 * results. CryptoException and SVSException are logged and rethrown as SOFException, usually
 * carrying the crypto error number. signMethod, encryptMethod and decryptKeyUsage are set once and
 * read by later calls, so their setters must run before the operations that depend on them.
 */
package com.quatetix.web.sof;

import com.quatetix.device2.bean.GlobalData;
import com.quatetix.device2.bean.SwError;
import com.quatetix.device2.bean.config.Profile;
import com.quatetix.device2.crypto.CryptoException;
import java.util.logging.Level;
import java.util.logging.Logger;
import com.quatetix.svs.SVSCrypto;
import com.quatetix.svs.SVSException;
import com.quatetix.svs.SVSFactory;
import com.quatetix.svs.SVSUtils;
import com.quatetix.svs.cmd.SVSCmd;
import com.quatetix.svs.util.ConfigPath;
import com.quatetix.swsvs.util.ByteUtil;
import org.bouncycastle.util.encoders.Base64;
import com.quatetix.swsvs.util.io.FileUtil;
import com.quatetix.web.sof.exception.SOFException;

import java.io.IOException;

/*
 * 异常列表
 * SVSException
 * CryptoException
 * SOFException
 * NullPointerException
 * 
 */
public class SOFSVS {

	/**
	 * Failures in this class are written to this shared logger before an SOFException is thrown,
	 * so each error shows up both as a log entry and as an exception.
	 */
	private static final Logger logger = GlobalData.log;

	private SVSCrypto crypto;

	/**
	 * 签名算法ID
	 */
	private long signMethod;

	/**
	 * 数字信封加密算法ID
	 */
	private long encryptMethod;

	/**
	 * 数字信封解密密钥用途(签名密钥(SIGN_KEY = 2),加密密钥(ENC_KEY = 1))
	 */
	private int decryptKeyUsage;

	/**
	 * 密码应用标识
	 */
	private byte[] policyName;

	/**
	 * Binds the instance to a caller-supplied container name but reads no algorithm settings, so
	 * signMethod, encryptMethod and decryptKeyUsage keep the Java default of zero until a setter
	 * assigns them. A null policyName is accepted here and is rejected only later, when an
	 * operation calls SVSUtils.checkContainerName.
	 */
	private SOFSVS(String configFileFullPath, byte[] policyName)
			throws SOFException {
		try {
			this.crypto = SVSFactory.getInstance(configFileFullPath);
		} catch (SVSException e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			// The SVSException is wrapped whole, so the SOFException keeps the factory failure as
			// its cause.
			throw new SOFException(e);
		}

		this.policyName = policyName;
	}

	/**
	 * 从默认配置文件读取密钥容器名称、签名算法和加密算法
	 */
	private SOFSVS() throws SOFException {
		// Every step below can throw. The SVSException catch comes first, so factory and library
		// failures keep their own wrapping. Anything else, including parse and string-index
		// errors, lands in the generic Exception catch with a fixed message prefix.
		try {

			this.crypto = SVSFactory.getInstance();

			String configFilePath = ConfigPath.findConfigFilePath();

			String section = "Application";

			// The name is trimmed and encoded with String.getBytes(), which uses the platform
			// default charset. The public factory methods instead encode the caller's name through
			// ByteUtil.getBytesByCharset.
			this.policyName = Profile.getValue(configFilePath, section,
					"policyName").trim().getBytes();// 当前签名用的密钥容器名称

			// 签名算法标识
			String signMethodValue = Profile.getValue(configFilePath, section,
					"signMethod").trim();
			// A value starting with 0x or 0X is parsed as hexadecimal and anything else as
			// decimal, so "0x1F" and "31" both become 31. A value shorter than two characters
			// makes substring throw StringIndexOutOfBoundsException, and non-numeric text makes
			// parseLong throw NumberFormatException; both end in the generic catch.
			if ("0x".equalsIgnoreCase(signMethodValue.substring(0, 2))) {
				signMethod = Long.parseLong(signMethodValue.substring(2), 16);
			} else {
				signMethod = Long.parseLong(signMethodValue);
			}

			// 加密方法ID
			String encMethodValue = Profile.getValue(configFilePath, section,
					"encMethod").trim();
			// Uses the same hex-or-decimal rule as signMethod. Neither value passes through its
			// setter's check here. The sign id is validated only when an operation derives a key
			// usage or digest from it.
			if ("0x".equalsIgnoreCase(encMethodValue.substring(0, 2))) {
				encryptMethod = Long.parseLong(encMethodValue.substring(2), 16);
			} else {
				encryptMethod = Long.parseLong(encMethodValue);
			}

		} catch (SVSException e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new SOFException(e);
		} catch (Exception e) {
			String errorMessage = "Error parsing configuration file parameters: "
					+ e.getMessage();
			logger.log(Level.SEVERE, errorMessage, e);
			throw new SOFException("Error parsing configuration file parameters", e);
		}
	}

	private boolean SOF_setCertTrustList(String ctlAltName, String ctlContent)
			throws SOFException {
		return false;
	}

	private String SOF_getCertTrustListAltNames() throws SOFException {
		return null;
	}

	private String SOF_getCertTrustList(String ctlAltName)
			throws SOFException {
		return null;
	}

	private boolean SOF_delCertTrustList(String ctlAltName)
			throws SOFException {
		return false;
	}

	/**
	 * 获取SOF服务实例
	 * 
	 * @param configFileFullPath
	 *            配置文件全路径
	 * @param policyName
	 *            当前签名用的密钥容器名称
	 * @return
	 * @throws SOFException
	 */
	static public SOFSVS SOF_getInstanceWithPath(String configFileFullPath,
			String policyName) throws SOFException {
		// A null name is passed through as null rather than converted. Construction therefore
		// succeeds, and the missing name surfaces only when an operation calls checkContainerName.
		try {
			return new SOFSVS(configFileFullPath, policyName == null ? null
					: ByteUtil.getBytesByCharset(policyName));
		} catch (SVSException e) {
			String errorMessage = "Get an instance of the policy application: "
					+ e.getMessage();
			logger.log(Level.SEVERE, errorMessage, e);
			throw new SOFException(e);
		}
	}

	static public SOFSVS SOF_getInstance(String policyName)
			throws SOFException {
		try {
			// Behaves like SOF_getInstanceWithPath but hands a null configuration path to the
			// constructor, leaving SVSFactory.getInstance to decide which configuration a null
			// path means.
			return new SOFSVS(null, policyName == null ? null
					: ByteUtil.getBytesByCharset(policyName));
		} catch (SVSException e) {
			String errorMessage = "Get an instance of the policy application: "
					+ e.getMessage();
			logger.log(Level.SEVERE, errorMessage, e);
			throw new SOFException(e);
		}
	}

	/**
	 * Validating before assignment means this setter only ever stores one of the six ids accepted
	 * by checkSignMethod. Every later sign and verify call derives its key usage and digest from
	 * this field, so an instance built by a factory method needs this call first.
	 */
	public void SOF_setSignMethod(long signMethod) throws SOFException {
		checkSignMethod(signMethod);

		this.signMethod = signMethod;
	}

	public long SOF_getSignMethod() {
		return this.signMethod;
	}

	/**
	 * Validated against the eleven symmetric ids in checkSymmAlg. SOF_encryptData and
	 * SOF_encryptFile read the stored value through SOF_getEncryptMethod and narrow it to int.
	 */
	private void SOF_setEncryptMethod(long encryptMethod) throws SOFException {
		checkSymmAlg(encryptMethod);
		this.encryptMethod = encryptMethod;
	}

	private long SOF_getEncryptMethod() {
		return this.encryptMethod;
	}

	/**
	 * 设置解密密钥用途
	 * 
	 * @param decryptKeyUsage
	 *            密钥用途 SIGN_KEY(签名密钥) = 2; ENC_KEY (加密密钥) = 1;
	 */
	private void SOF_setDecryptKeyUsage(int decryptKeyUsage)
			throws SOFException {
		// Only KEY_USAGE_ENCRYPT or KEY_USAGE_SIGN pass. SOF_decryptData and SOF_decryptFile map
		// the stored value to a certificate type with getCertTypeByKeyUsage, which throws for any
		// other value, including a zero default that equals neither constant.
		checkKeyUsage(decryptKeyUsage);

		this.decryptKeyUsage = decryptKeyUsage;
	}

	private int SOF_getDecryptKeyUsage() {
		return this.decryptKeyUsage;
	}

	/**
	 * 获取服务器证书
	 * 
	 * @return
	 * @throws SOFException
	 */
	public String SOF_getServerCertificate() throws SOFException {
		try {
			// The container name is checked first, so a null or rejected policyName fails before
			// any certificate lookup.
			SVSUtils.checkContainerName(policyName, "policyName");
			// 先按第一种证书类型获取，失败后改用第二种
			byte[] cert = null;
			// Any exception from the first lookup, not only a CryptoException, triggers the retry
			// with CERT_TYPE_ENC. If the retry also fails, its exception reaches the catches below
			// and the first failure is discarded.
			try {				
				cert = SVSCmd.getSignCert(GlobalData.CERT_TYPE_SIGN, this.policyName);
			} catch (Exception e) {	
				cert = SVSCmd.getSignCert(GlobalData.CERT_TYPE_ENC, this.policyName);
			}

			return ByteUtil.getStringByCharset(Base64.encode(cert));
		} catch (CryptoException e) {
			// This branch builds the SOFException from the message text alone. Neither the cause
			// nor the crypto error number travels with it, unlike the other CryptoException
			// handlers here.
			String errorMessage = "Get server certificate error: "
					+ e.getMessage();
			logger.severe(errorMessage);
			throw new SOFException(errorMessage);
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new SOFException(e.getMessage(), e);
		}
	}

	/**
	 * 按照用途获取当前证书
	 * 
	 * @param certUsage
	 *            1:加密 2:签名
	 * @return
	 * @throws SOFException
	 */
	public String SOF_getServerCertificateByUsage(short certUsage)
			throws SOFException {
		try {
			SVSUtils.checkContainerName(policyName, "policyName");
			// checkCertUsage rejects anything other than CERT_USAGE_ENCRYPT or CERT_USAGE_SIGN.
			// getCertTypeByCertUsage then maps sign to CERT_TYPE_SIGN and encrypt to
			// CERT_TYPE_ENC, with no fallback to the other type as in SOF_getServerCertificate.
			checkCertUsage(certUsage);

			byte[] cert = SVSCmd.getSignCert(getCertTypeByCertUsage(certUsage),
					this.policyName);

			return ByteUtil.getStringByCharset(Base64.encode(cert));
		} catch (CryptoException e) {
			logger.severe("Get the server certificate by usage error: "
					+ e.getMessage());
			throw new SOFException("Get the server certificate by usage error: "
					+ e.getMessage(), e, e.getErrno());
		} catch (SVSException e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new SOFException(e);
		}
	}

	public String SOF_genRandom(short randLen) throws SOFException {
		try {
			// Zero and negative lengths are rejected with SWR_INVALID_PARAMETERS before any
			// library call. Because randLen is a short, the largest request is 32767 bytes. The
			// result is Base64 text of 4 × ceil(n/3) characters, so 16 random bytes come back as
			// 24 characters.
			if (randLen <= 0) {
				logger.severe("RandLen must be greater than 0");
				throw new SOFException("RandLen must be greater than 0", SwError.SWR_INVALID_PARAMETERS);
			}

			byte[] randByte = SVSCmd.saf_GenRandom_Ex(randLen);

			return ByteUtil.getStringByCharset(Base64.encode(randByte));
		} catch (CryptoException e) {
			logger.severe("Generate random error: " + e.getMessage());
			throw new SOFException("Generate random error: " + e.getMessage(),
					e, e.getErrno());
		} catch (SVSException e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new SOFException(e);
		}
	}

	/**
	 * 获取证书信息(CertInfo)
	 * 
	 * @param base64EncodeCert
	 *            base64编码的证书
	 * @param type
	 *            证书信息
	 *            {NI_X509_VERSION=1,NI_X509_SERIAL_NUMBER=2,NI_X509_SIGN_ALGORITHM
	 *            =6, NI_X509_ISSUER_CN=19,NI_X509_ISSUER_O=20,
	 *            NI_X509_ISSUER_OU=21,NI_X509_ISSUER_EMAIL=22,NI_X509_ISSUER_L=
	 *            23,
	 *            NI_X509_ISSUER_ST=24,NI_X509_ISSUER_C=25,NI_X509_NOTBEFORE=26,
	 *            NI_X509_NOTAFTER=27,
	 *            NI_X509_CERTTYPE=53,NI_X509_EXTENDEDKEYUSAGE=54}
	 * @return String 证书信息
	 * @throws SOFException
	 */
	public String SOF_getCertInfo(String base64EncodeCert, int type)
			throws SOFException {
		try {

			SVSUtils.checkParamEmpty(base64EncodeCert, "base64EncodeCert");

			byte[] certContent = Base64.decode(base64EncodeCert);

			String value = null;
			// The fourteen type codes listed below yield readable text, so their bytes become a
			// string directly; any other type is treated as binary and returned Base64-encoded.
			// For example, type 2 returns the info bytes as a string, while type 3, not in the
			// list, returns their Base64 form.
			byte[] info = SVSCmd.saf_GetCertificateInfo(certContent, type);

			// NI_X509_VERSION is 1
			// NI_X509_SERIAL_NUMBER is 2
			// NI_X509_SIGN_ALGORITHM is 6
			// NI_X509_ISSUER_CN is 19
			// NI_X509_ISSUER_O is 20
			// NI_X509_ISSUER_OU is 21
			// NI_X509_ISSUER_EMAIL is 22
			// NI_X509_ISSUER_L is 23
			// NI_X509_ISSUER_ST is 24
			// NI_X509_ISSUER_C is 25
			// NI_X509_NOTBEFORE is 26
			// NI_X509_NOTAFTER is 27
			// NI_X509_CERTTYPE is 53
			// NI_X509_EXTENDEDKEYUSAGE is 54
			if (type == 1 || type == 2 || type == 6 || type == 19 || type == 20
					|| type == 21 || type == 22 || type == 23 || type == 24
					|| type == 25 || type == 26 || type == 27 || type == 53
					|| type == 54) {
				value = ByteUtil.getStringByCharset(info);
			} else {
				value = ByteUtil.getStringByCharset(Base64.encode(info));
			}

			return value;
		} catch (CryptoException e) {
			logger.severe("Get cert info error: " + e.getMessage());
			throw new SOFException("Get cert info error: " + e.getMessage(), e,
					e.getErrno());
		} catch (SVSException e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new SOFException(e);
		}
	}

	/**
	 * 从证书的派生项中获取信息(暂不支持)
	 * 
	 * @param base64EncodeCert
	 * @param oid
	 * @return
	 * @throws SOFException
	 */
	private String SOF_getCertInfoByOid(String base64EncodeCert, String oid)
			throws SOFException {
		if (base64EncodeCert == null) {
			throw new NullPointerException();
		}

		return null;
	}

	/**
	 * 验证证书
	 * 
	 * @param base64EncodeCert
	 * @return 0:证书有效 -1:证书无效
	 * @throws SOFException
	 */
	public int SOF_validateCert(String base64EncodeCert) throws SOFException {
		try {

			SVSUtils.checkParamEmpty(base64EncodeCert, "base64EncodeCert");

			byte[] certContent = Base64.decode(base64EncodeCert);

			// An invalid certificate is reported as -1 with a log entry rather than as an
			// exception. Exceptions are reserved for failed input checks and failures inside the
			// library call.
			if (SVSCmd.saf_VerifyCertificate(certContent)) {
				return 0;
			} else {
				logger.log(Level.SEVERE, "validate cert error and code is -1");
				return -1;
			}

		} catch (CryptoException e) {
			logger.severe("validate cert error: " + e.getMessage());
			throw new SOFException("validate cert error: " + e.getMessage(), e,
					e.getErrno());
		} catch (SVSException e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new SOFException(e);
		}
	}

	/**
	 * 原文签名
	 * 
	 * @param inData
	 * @return
	 * @throws SOFException
	 */
	public String SOF_signData(byte[] inData) throws SOFException {

		try {
			SVSUtils.checkContainerName(policyName, "policyName");
			SVSUtils.checkParamEmpty(inData, "inData");

			// The key usage comes from the upper bits of signMethod and the digest id from its
			// lowest byte. Both helpers re-run checkSignMethod, so an unset or unsupported
			// signMethod throws here before any signing.
			int signKeyUsage = getSignKeyUsageBySignMethod(signMethod);
			int hashAlgorithmID = getDigestAlgBySignMethod(signMethod);

			byte[] signed = null;
			// Rsa
			if (signKeyUsage == GlobalData.RSA_USAGE_SIGN) {
				signed = SVSCmd.saf_RsaSign(this.policyName, hashAlgorithmID,
						inData);

			} else if (signKeyUsage == GlobalData.SGD_SM2_1) { // SM2
				// For SM2 the fixed key usage SGD_SM2_1 is passed in the digest position, so the
				// digest ID derived from signMethod is not used on this path.
				signed = SVSCmd.saf_EccSign(this.policyName,
						GlobalData.SGD_SM2_1, inData);

			} else if (signKeyUsage == GlobalData.SGD_ECDSA_SIGN) { // Ecc
				// ECDSA receives the digest id derived from signMethod, whereas the EdDSA branch
				// below passes no digest id at all.
				signed = SVSCmd.swi_EcdsaSign(this.policyName,
						hashAlgorithmID, inData);

			} else if (signKeyUsage == GlobalData.SGD_EdDSA_SIGN) { // Eddsa
				signed = SVSCmd.swi_EddsaSign(this.policyName, inData);

			} else {
				String errorMessage = String.format(
						"Unsupported sign key usage[0x%08x]", signKeyUsage);
				logger.severe(errorMessage);
				throw new SOFException(errorMessage);
			}

			return ByteUtil
					.getStringByCharset(Base64.encode(signed));
		} catch (CryptoException e) {
			logger.severe("Sign data error: " + e.getMessage());
			throw new SOFException("Sign data error: " + e.getMessage(), e,
					e.getErrno());
		} catch (SVSException e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new SOFException(e);
		}
	}

	/**
	 * 原文验签
	 * 
	 * @param base64EncodeCert
	 * @param inData
	 * @param signValue
	 * @return
	 * @throws SOFException
	 */
	public boolean SOF_verifySignedData(String base64EncodeCert, byte[] inData,
			String signValue) throws SOFException {
		try {
			SVSUtils.checkParamEmpty(base64EncodeCert, "base64EncodeCert");
			SVSUtils.checkParamEmpty(inData, "inData");
			SVSUtils.checkParamEmpty(signValue, "signValue");

			// Verification uses this instance's signMethod, not anything read from the certificate
			// or signature, so the caller must configure the same signMethod that produced
			// signValue.
			int signKeyUsage = getSignKeyUsageBySignMethod(signMethod);
			int hashAlgorithmID = getDigestAlgBySignMethod(signMethod);

			byte[] certData = Base64.decode(base64EncodeCert);
			byte[] signData = Base64.decode(signValue);
			
			boolean result = false;
			// SM2 goes to the ECC-specific call with SGD_SM2_1 in place of a digest id, mirroring
			// SOF_signData. RSA, ECDSA and EdDSA share one call that takes the digest id, which
			// for EdDSA is still the low byte of signMethod.
			if (signKeyUsage == GlobalData.SGD_SM2_1) {
				// Sm2
				result = SVSCmd.saf_EccVerifySignByCert(
						GlobalData.SGD_SM2_1, certData, inData, signData);

			} else if (signKeyUsage == GlobalData.RSA_USAGE_SIGN
					|| signKeyUsage == GlobalData.SGD_ECDSA_SIGN
					|| signKeyUsage == GlobalData.SGD_EdDSA_SIGN) {
				// Rsa Ecdsa Eddsa
				result = SVSCmd.saf_VerifySignByCert(
						hashAlgorithmID, certData, inData, signData);

			} else {
				String errorMessage = String.format(
						"Unsupported sign key usage[0x%08x]", signKeyUsage);
				logger.severe(errorMessage);
				throw new SOFException(errorMessage);
			}

			return result;

		} catch (CryptoException e) {
			logger.severe("Verify signed date error: " + e.getMessage());
			throw new SOFException("Verify signed date error: " + e.getMessage(), e, e.getErrno());
		} catch (SVSException e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new SOFException(e);
		}
	}

	/**
	 * 原文验签（原文为Base64编码）
	 * 
	 * @param base64EncodeCert
	 * @param inData
	 * @param signValue
	 * @return
	 * @throws SOFException
	 */
	public boolean SOF_verifySignedData(String base64EncodeCert, String inData,
			String signValue) throws SOFException {
		try {
			SVSUtils.checkParamEmpty(inData, "inData");
			
			// Only inData is checked here. The decoded bytes are then verified exactly as in the
			// byte-array overload, which also checks the certificate and signature arguments.
			byte[] inDataBin = Base64.decode(inData);
			
			return SOF_verifySignedData(base64EncodeCert, inDataBin, signValue);
		} catch (SVSException e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new SOFException(e);
		}
	}

	/**
	 * 文件签名
	 * 
	 * @param inFileFullPath
	 * @return
	 * @throws SOFException
	 */
	private String SOF_signFile(String inFileFullPath) throws SOFException {
		try {
			SVSUtils.checkContainerName(policyName, "policyName");
			SVSUtils.checkParamEmpty(inFileFullPath, "inFile");

			int signKeyUsage = getSignKeyUsageBySignMethod(signMethod);
			// File signing accepts RSA, SM2 and ECDSA only. An EdDSA signMethod is rejected here
			// even though SOF_signData handles it.
			if (signKeyUsage != GlobalData.RSA_USAGE_SIGN
					&& signKeyUsage != GlobalData.SGD_SM2_1
					&& signKeyUsage != GlobalData.SGD_ECDSA_SIGN) {		
				String errorMessage = String.format(
						"Unsupported sign key usage[0x%08x]", signKeyUsage);
				logger.severe(errorMessage);
				throw new SOFException(errorMessage);
			}
			
			int hashAlgorithmID = getDigestAlgBySignMethod(signMethod);
			byte[] pubKey = null;
			byte[] userID = null;
			// SM3withSM2 的摘要需带入公钥和用户ID
			if (this.signMethod == GlobalData.SGD_SM3_SM2) {
				// For SGD_SM3_SM2 the file digest includes the signer's SM2 public key and a user ID.
				// SOF_verifySignedFile must feed the same key (taken from the certificate) and the
				// same user ID, or every file signature fails to verify.
				pubKey = SVSCmd.saf_GetSM2PublicKey(this.policyName,
						GlobalData.SGD_SM2_1);
				userID = ByteUtil.getBytesByCharset(GlobalData.DEFAULT_SM3_USER_ID);
			}

			// The digest is computed locally over the file by SVSUtils.hashFile, so only the
			// digest, not the file content, reaches the signing call. pubKey and userID stay null
			// for every method except SGD_SM3_SM2.
			byte[] hashValue = SVSUtils.hashFile(inFileFullPath, hashAlgorithmID,
					pubKey, userID);

			// The same hashAlgorithmID feeds both hashFile and saf_P1Sign, keeping the computed
			// digest and the declared digest algorithm consistent.
			byte[] signedData = SVSCmd.saf_P1Sign(this.policyName,
					signKeyUsage, hashAlgorithmID, hashValue,
					2);

			return ByteUtil.getStringByCharset(Base64.encode(signedData));
		} catch (CryptoException e) {
			logger.severe("Sign file error: " + e.getMessage());
			throw new SOFException("Sign file error: " + e.getMessage(), e,
					e.getErrno());
		} catch (SVSException e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new SOFException(e);
		}
	}

	/**
	 * 文件验签
	 * 
	 * @param base64EncodeCert
	 *            证书Base64编码
	 * @param inFileFullPath
	 *            原文文件路径
	 * @param signValue
	 * @return
	 * @throws SOFException
	 */
	private boolean SOF_verifySignedFile(String base64EncodeCert,
			String inFileFullPath, String signValue) throws SOFException {
		try {
			SVSUtils.checkParamEmpty(base64EncodeCert, "base64EncodeCert");
			SVSUtils.checkParamEmpty(inFileFullPath, "inFile");
			SVSUtils.checkParamEmpty(signValue, "signValue");

			int signKeyUsage = getSignKeyUsageBySignMethod(signMethod);

			if (signKeyUsage != GlobalData.RSA_USAGE_SIGN
					&& signKeyUsage != GlobalData.SGD_SM2_1
					&& signKeyUsage != GlobalData.SGD_ECDSA_SIGN) {
				String errorMessage = String.format(
						"Unsupported sign key usage[0x%08x]", signKeyUsage);
				logger.severe(errorMessage);
				throw new SOFException(errorMessage);
			}

			int hashAlgorithmID = getDigestAlgBySignMethod(signMethod);
			byte[] certData = Base64.decode(base64EncodeCert);
			byte[] signData = Base64.decode(signValue);
			byte[] pubKey = null;
			byte[] userID = null;

			// SM3withSM2 的摘要需带入证书公钥和用户ID
			if (this.signMethod == GlobalData.SGD_SM3_SM2) {
				// The public key here comes from the DER certificate rather than from a key
				// container. The user ID is the same default constant SOF_signFile uses, so both
				// sides feed matching inputs into the SM3 digest.
				pubKey = SVSCmd.saf_GetCertificateInfo(certData,
						GlobalData.SGD_CERT_DER_PUBLIC_KEY);
				userID = ByteUtil.getBytesByCharset(GlobalData.DEFAULT_SM3_USER_ID);
			}

			// 获取原文hash值
			byte[] hashValue = SVSUtils.hashFile(inFileFullPath, hashAlgorithmID,
					pubKey, userID);

			// The signature is checked against the recomputed digest, not the file itself.
			// SOF_signFile and this method must therefore share signMethod for their digest inputs
			// to line up.
			return SVSCmd.saf_VerifySignHashByCert(hashAlgorithmID,
					hashValue, certData, signData);

		} catch (CryptoException e) {
			logger.severe("Verify signed file error: " + e.getMessage());
			throw new SOFException("Verify signed file error: "
					+ e.getMessage(), e, e.getErrno());
		} catch (SVSException e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new SOFException(e);
		}
	}

	/**
	 * 数字信封加密原文
	 * 
	 * @param cert
	 * @param inData
	 * @return
	 * @throws SOFException
	 */
	private String SOF_encryptData(String cert, byte[] inData)
			throws SOFException {
		try {
			SVSUtils.checkParamEmpty(cert, "cert");
			SVSUtils.checkParamEmpty(inData, "inData");

			byte[] certData = Base64.decode(cert);

			// The long encryptMethod is narrowed to int, keeping its low 32 bits. On an instance
			// built by a factory method it is still zero unless SOF_setEncryptMethod has run.
			byte[] envelopedData = SVSCmd.saf_Pkcs7_EncodeEnvelopedData(
					inData, certData, (int)this.SOF_getEncryptMethod()); 

			return ByteUtil.getStringByCharset(Base64.encode(envelopedData));
		} catch (CryptoException e) {
			logger.severe("Encrypt data for envelope error: " + e.getMessage());
			throw new SOFException("Encrypt data for envelope error: "
					+ e.getMessage(), e, e.getErrno());
		} catch (SVSException e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new SOFException(e);
		}
	}

	/**
	 * 数字信封解密
	 * 
	 * @param containerName
	 * @param inData
	 * @return
	 * @throws SOFException
	 */
	private byte[] SOF_decryptData(String containerName, String inData)
			throws SOFException {
		try {
			SVSUtils.checkParamEmpty(containerName, "containerName");
			SVSUtils.checkParamEmpty(inData, "inData");

			// The certificate type is derived from decryptKeyUsage through getCertTypeByKeyUsage,
			// which throws for any value other than KEY_USAGE_SIGN or KEY_USAGE_ENCRYPT.
			int certType = getCertTypeByKeyUsage(decryptKeyUsage);

			// Decryption uses the container named by the caller, not this instance's policyName,
			// so one instance can open envelopes addressed to other containers.
			byte[] decContainerName = ByteUtil.getBytesByCharset(containerName);

			byte[] envelopedData = Base64.decode(inData);

			return SVSCmd.saf_Pkcs7_DecodeEnvelopedData(decContainerName,
					certType, envelopedData);
		} catch (CryptoException e) {
			logger.severe("Decrypt data for envelope error: "
					+ e.getMessage());
			throw new SOFException("Decrypt data for envelope error: "
					+ e.getMessage(), e, e.getErrno());
		} catch (SVSException e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new SOFException(e);
		}
	}

	/**
	 * 数字信封加密文件
	 * 
	 * @param cert
	 * @param inFile
	 * @param outFile
	 * @return
	 * @throws SOFException
	 */
	private boolean SOF_encryptFile(String cert, String inFile, String outFile)
			throws SOFException {
		try {
			SVSUtils.checkParamEmpty(cert, "cert");
			SVSUtils.checkParamEmpty(inFile, "inFile");
			SVSUtils.checkParamEmpty(outFile, "outFile");

			byte[] certData = Base64.decode(cert);

			// The whole input file is read into memory and the whole envelope written at once, so
			// memory use grows with file size. Success returns true, and every failure is reported
			// by throwing rather than by returning false.
			byte[] inData = FileUtil.readFileByBytes(inFile);
			byte[] envelopedData = SVSCmd.saf_Pkcs7_EncodeEnvelopedData(
					inData, certData, (int)this.SOF_getEncryptMethod());

			FileUtil.writeFile(outFile, envelopedData);

			return true;
		} catch (CryptoException e) {
			logger.severe("Encrypt file for envelope error: " + e.getMessage());
			throw new SOFException("Encrypt file for envelope error: "
					+ e.getMessage(), e, e.getErrno());
		} catch (SVSException e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new SOFException(e);
		} catch (IOException e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new SOFException(e.getMessage(), e);
		}
	}

	/**
	 * 数字信封解密文件
	 * 
	 * @param containerName
	 * @param inFile
	 * @param outFile
	 * @return
	 * @throws SOFException
	 */
	private boolean SOF_decryptFile(String containerName, String inFile,
			String outFile) throws SOFException {
		try {
			SVSUtils.checkParamEmpty(containerName, "containerName");
			SVSUtils.checkParamEmpty(inFile, "inFile");
			SVSUtils.checkParamEmpty(outFile, "outFile");

			int certType = getCertTypeByKeyUsage(decryptKeyUsage);

			byte[] decContainerName = ByteUtil.getBytesByCharset(containerName);

			byte[] envelopedData = FileUtil.readFileByBytes(inFile);
			byte[] data = SVSCmd.saf_Pkcs7_DecodeEnvelopedData(
					decContainerName, certType, envelopedData);
			// The decrypted bytes are written only after decoding succeeds, so a failed decode
			// leaves outFile untouched by this call.
			FileUtil.writeFile(outFile, data);

			return true;
		} catch (CryptoException e) {
			logger.severe("Decrypt file for envelope error: "
					+ e.getMessage());
			throw new SOFException("Decrypt file for envelope error: "
					+ e.getMessage(), e, e.getErrno());
		} catch (SVSException e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new SOFException(e);
		} catch (IOException e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new SOFException(e.getMessage(), e);
		}
	}

	/**
	 * 签名消息
	 * 
	 * @param inData
	 * @return
	 * @throws SOFException
	 */
	public String SOF_signMessage(byte[] inData) throws SOFException {
		try {
			SVSUtils.checkContainerName(policyName, "policyName");
			SVSUtils.checkParamEmpty(inData, "inData");

			// Unlike SOF_signData, this attached-message path has no EdDSA branch, so an EdDSA
			// signMethod reaches the unsupported-usage error below.
			int signKeyUsage = getSignKeyUsageBySignMethod(signMethod);
			int hashAlgorithmID = getDigestAlgBySignMethod(signMethod);
			byte[] signed = null;

			// Rsa
			if (signKeyUsage == GlobalData.RSA_USAGE_SIGN) {

				// 发送端编码（原文、RSA密钥）
				signed = SVSCmd.saf_Pkcs7_EncodeSignedData(this.policyName,
						signKeyUsage, null, hashAlgorithmID, inData);

			} else if (signKeyUsage == GlobalData.SGD_SM2_1) { // SM2

				// SGD_SM2_1 SGD_SM3_SM2 (原文、SM2密钥、SM3摘要算法)
				signed = SVSCmd.saf_SM2_EncodeSignedData(this.policyName,
						signKeyUsage, null, hashAlgorithmID, inData);

			} else if (signKeyUsage == GlobalData.SGD_ECDSA_SIGN) { // Ecc

				signed = SVSCmd.swi_Ecdsa_EncodeSignedData(this.policyName,
						signKeyUsage, null, hashAlgorithmID, inData);

			} else {
				String errorMessage = String.format(
						"Unsupported sign key usage[0x%08x]", signKeyUsage);
				logger.severe(errorMessage);
				throw new SOFException(errorMessage);
			}

			return ByteUtil
					.getStringByCharset(Base64.encode(signed));
		} catch (CryptoException e) {
			logger.severe("Sign message error: " + e.getMessage());

			throw new SOFException("Sign message error: " + e.getMessage(), e,
					e.getErrno());
		} catch (SVSException e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new SOFException(e);
		}
	}

	/**
	 * 验签消息
	 * 
	 * @param signedMessage
	 * @return
	 * @throws SOFException
	 */
	public boolean SOF_verifySignedMessage(String signedMessage)
			throws SOFException {
		try {
			SVSUtils.checkParamEmpty(signedMessage, "signedMessage");

			byte[] signData = Base64.decode(signedMessage);

			// No certificate is supplied, so everything needed for verification must come from the
			// encoded message itself. Only a result of 0 counts as verified; any other code yields
			// false, while library and input failures throw.
			int code = SVSCmd.saf_Pkcs7_DecodeSignedData(signData)
					.getResult();

			return code == 0;
		} catch (CryptoException e) {
			logger.severe("Verify signed message error: " + e.getMessage());
			throw new SOFException("Verify signed message error: "
					+ e.getMessage(), e, e.getErrno());
		} catch (SVSException e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new SOFException(e);
		}
	}

	/**
	 * 从签名消息中获取信息（待实现）
	 * 
	 * @param signedMessage
	 *            签名消息
	 * @param type
	 *            信息类型
	 * @return
	 * @throws SOFException
	 */
	private byte[] SOF_getInfoFromSignedMessage(String signedMessage, short type)
			throws SOFException {
		return null;
	}

	/**
	 * 不带原文的签名消息
	 * 
	 * @param inData
	 * @return
	 * @throws SOFException
	 */
	public String SOF_signMessageDetach(byte[] inData) throws SOFException {
		try {
			SVSUtils.checkContainerName(policyName, "policyName");
			SVSUtils.checkParamEmpty(inData, "inData");

			int signKeyUsage = getSignKeyUsageBySignMethod(signMethod);
			int hashAlgorithmID = getDigestAlgBySignMethod(signMethod);
			byte[] signed = null;
			// Uses the same algorithm dispatch as SOF_signMessage, but with the detached encoders,
			// so the output omits inData. The verifier must supply the same bytes to
			// SOF_verifySignedMessageDetach.
			if (signKeyUsage == GlobalData.RSA_USAGE_SIGN) {
				signed = SVSCmd.saf_Pkcs7_EncodeSignedData_Detached(
						this.policyName, signKeyUsage, null, hashAlgorithmID,
						inData);
			} else if (signKeyUsage == GlobalData.SGD_SM2_1) {
				signed = SVSCmd.saf_SM2_EncodeSignedData_Detached(
						this.policyName, signKeyUsage, null, hashAlgorithmID,
						inData);
			} else if (signKeyUsage == GlobalData.SGD_ECDSA_SIGN) {
				signed = SVSCmd.swi_Ecdsa_EncodeSignedData_Detached(
						this.policyName, signKeyUsage, null, hashAlgorithmID,
						inData);
			} else {
				String errorMessage = String.format(
						"Unsupported sign key usage[0x%08x]", signKeyUsage);
				logger.severe(errorMessage);
				throw new SOFException(errorMessage);
			}
			return ByteUtil.getStringByCharset(Base64.encode(signed));
		} catch (CryptoException e) {
			logger.severe("Sign message detached error: " + e.getMessage());
			throw new SOFException("Sign message detached error: "
					+ e.getMessage(), e, e.getErrno());
		} catch (SVSException e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new SOFException(e);
		}
	}

	private String SOF_signedMessageDetach(byte[] inData) throws SOFException {

		// Delegates unchanged, so it produces the same output and exceptions as
		// SOF_signMessageDetach.
		return SOF_signMessageDetach(inData);
	}

	/**
	 * 验证不带原文的签名消息
	 * 
	 * @param inData
	 * @param signedMessage
	 * @return
	 * @throws SOFException
	 */
	public boolean SOF_verifySignedMessageDetach(byte[] inData,
			String signedMessage) throws SOFException {
		try {
			SVSUtils.checkParamEmpty(inData, "inData");
			SVSUtils.checkParamEmpty(signedMessage, "signedMessage");

			byte[] signData = Base64.decode(signedMessage);
			// The original bytes are passed separately because a detached message does not carry
			// them. As with the attached form, 0 is the only successful result.
			int code = SVSCmd
					.saf_Pkcs7_DecodeSignedData_Detached(signData, inData)
					.getResult();

			return (code == 0);
		} catch (CryptoException e) {
			logger.severe("Verify signed message detached error: "
					+ e.getMessage());
			throw new SOFException("Verify signed message detached error: "
					+ e.getMessage(), e, e.getErrno());
		} catch (SVSException e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new SOFException(e);
		}
	}

	/**
	 * XML签名（待实现）
	 * 
	 * @param xmlInData
	 * @return
	 * @throws SOFException
	 */
	private String SOF_signDataXML(String xmlInData) throws SOFException {

		return null;
	}

	/**
	 * XML验签（待实现）
	 * 
	 * @param xmlSignedData
	 * @return
	 * @throws SOFException
	 */
	private boolean SOF_verifySignedDataXML(String xmlSignedData)
			throws SOFException {
		return false;
	}

	/**
	 * 从XML中获取签名消息中获取信息（待实现）
	 * 
	 * @param xmlSignedData
	 * @return
	 * @throws SOFException
	 */
	private String SOF_getXMLSignatureInfo(String xmlSignedData, short type)
			throws SOFException {

		return null;
	}

	private String SOF_createTimeStampRequest(byte[] inData)
			throws SOFException {
		return null;
	}

	private String SOF_createTimeStampResponse(String timeStampRequest)
			throws SOFException {

		return null;
	}

	private boolean SOF_verifyTimeStamp(String inData, String tsResponseData)
			throws SOFException {
		return false;
	}

	private String SOF_getTimeStampInfo(String tsResponseData, short type)
			throws SOFException {
		return null;
	}

	private long SOF_GetLastError() {
		return 0;
	}

	/**
	 * 检查签名算法标识
	 * 
	 * @param signMethod
	 * @throws SOFException
	 */
	private static void checkSignMethod(long signMethod) throws SOFException {
		// Exactly six signature ids are accepted. Both derivation helpers call this first, so an
		// unsupported id is rejected before any bit masking.
		if ((signMethod != GlobalData.SGD_SHA1_RSA)
				&& (signMethod != GlobalData.SGD_SHA256_RSA)
				&& (signMethod != GlobalData.SGD_SM3_SM2)
				&& (signMethod != GlobalData.SGD_ECDSA_SHA1)
				&& (signMethod != GlobalData.SGD_ECDSA_SHA256)
				&& (signMethod != GlobalData.SGD_EdDSA)) {

			String errorMessage = String.format(
					"Unsupported signature algorithm identification[0x%08x]",
					signMethod);
			logger.severe(errorMessage);
			throw new SOFException(errorMessage);
		}
	}

	/**
	 * 检查对称算法
	 * 
	 * @param symmAlgorithm
	 * @throws SOFException
	 */
	private static void checkSymmAlg(long symmAlgorithm) throws SOFException {
		if ((symmAlgorithm != GlobalData.SGD_SM1_ECB)
				&& (symmAlgorithm != GlobalData.SGD_SM1_CBC)
				&& (symmAlgorithm != GlobalData.SGD_SM4_ECB)
				&& (symmAlgorithm != GlobalData.SGD_SM4_CBC)
				&& (symmAlgorithm != GlobalData.SGD_AES_ECB)
				&& (symmAlgorithm != GlobalData.SGD_AES_CBC)
				&& (symmAlgorithm != GlobalData.SGD_3DES_ECB)
				&& (symmAlgorithm != GlobalData.SGD_3DES_CBC)
				&& (symmAlgorithm != GlobalData.SGD_DES_ECB)
				&& (symmAlgorithm != GlobalData.SGD_DES_CBC)
				&& (symmAlgorithm != GlobalData.SGD_RC4)) {

			// Any id outside the eleven listed is rejected with its value printed as eight hex
			// digits; 255, for example, appears as 0x000000ff.
			String errorMessage = String.format(
					"Unsupported symmetric algorithm identifier[0x%08x]",
					symmAlgorithm);
			logger.severe(errorMessage);
			throw new SOFException(errorMessage);
		}
	}

	/**
	 * 检查证书使用方法是否正确
	 * 
	 * @param certUsage
	 *            签名或加密
	 * @throws SOFException
	 */
	private static void checkCertUsage(short certUsage) throws SOFException {
		// The short certUsage is widened for comparison with the GlobalData constants and printed
		// in decimal in the message.
		if (certUsage != GlobalData.CERT_USAGE_ENCRYPT && certUsage != GlobalData.CERT_USAGE_SIGN) {
			String errorMessage = String.format(
					"Unsupported certificate usage[%d]", certUsage);
			logger.severe(errorMessage);
			throw new SOFException(errorMessage);
		}
	}

	/**
	 * 检查密钥用途是否正确
	 * 
	 * @param keyUsage
	 *            签名或加密
	 * @throws SOFException
	 */
	private static void checkKeyUsage(int keyUsage) throws SOFException {
		// Accepts the same two values that getCertTypeByKeyUsage maps, so any usage passing this
		// check has a certificate type there.
		if (keyUsage != GlobalData.KEY_USAGE_ENCRYPT && keyUsage != GlobalData.KEY_USAGE_SIGN) {
			String errorMessage = String.format(
					"Unsupported key usage[%d]", keyUsage);
			logger.severe(errorMessage);
			throw new SOFException(errorMessage);
		}
	}

	/**
	 * 获取证书类型ID
	 * 
	 * @param certUsage
	 *            签名或加密
	 * @return
	 * @throws SOFException
	 */
	private static int getCertTypeByCertUsage(short certUsage)
			throws SOFException {
		// Sign maps to CERT_TYPE_SIGN and encrypt to CERT_TYPE_ENC. The else branch repeats
		// checkCertUsage's rejection, so other values are still refused when this is called
		// without that check.
		if (certUsage == GlobalData.CERT_USAGE_SIGN) {
			return GlobalData.CERT_TYPE_SIGN;
		} else if (certUsage == GlobalData.CERT_USAGE_ENCRYPT) {
			return GlobalData.CERT_TYPE_ENC;
		} else {
			String errorMessage = String.format(
					"Unsupported certificate usage[%d]", certUsage);
			logger.severe(errorMessage);
			throw new SOFException(errorMessage);
		}
	}

	/**
	 * 获取证书类型ID
	 * 
	 * @param keyUsage
	 *            密钥用途
	 * @return
	 * @throws SOFException
	 */
	private static int getCertTypeByKeyUsage(int keyUsage) throws SOFException {
		// Uses the same sign/encrypt mapping as getCertTypeByCertUsage, keyed on the KEY_USAGE
		// constants; the envelope decrypt paths use it to pick the certificate type.
		if (keyUsage == GlobalData.KEY_USAGE_SIGN) {
			return GlobalData.CERT_TYPE_SIGN;
		} else if (keyUsage == GlobalData.KEY_USAGE_ENCRYPT) {
			return GlobalData.CERT_TYPE_ENC;
		} else {
			String errorMessage = String.format(
					"Unsupported key usage[%d]", keyUsage);
			logger.severe(errorMessage);
			throw new SOFException(errorMessage);
		}
	}

	/**
	 * 根据签名算法ID获取非对称签名密钥用途
	 * 
	 * @param signMethod
	 * @return
	 * @throws SOFException
	 */
	private static int getSignKeyUsageBySignMethod(long signMethod)
			throws SOFException {
		// In the masking step below, the cast binds before the mask: the long is first narrowed to
		// its low 32 bits, then its lowest byte is cleared. For example, 0x00001234 becomes
		// 0x00001200, which is then matched against the four asymmetric family ids.
		checkSignMethod(signMethod);

		// 取高24位（清除低8位的摘要算法ID）
		int asymmAlg = (int) signMethod & 0xffffff00;

		if (asymmAlg == GlobalData.SGD_RSA) {
			// RSA签名密钥
			return GlobalData.RSA_USAGE_SIGN;
		} else if (asymmAlg == GlobalData.SGD_SM2_1) {
			// sm2签名密钥
			return GlobalData.SGD_SM2_1;
		} else if (asymmAlg == GlobalData.SGD_ECDSA) {
			// Ecc签名密钥
			return GlobalData.SGD_ECDSA_SIGN;
		} else if (asymmAlg == GlobalData.SGD_EdDSA) {
			// Eddsa签名密钥
			return GlobalData.SGD_EdDSA_SIGN;
		} else {
			String errorMessage = String.format(
					"Unsupported asymmetric algorithm identification[0x%08x]",
					asymmAlg);
			logger.severe(errorMessage);
			throw new SOFException(errorMessage);
		}
	}

	/**
	 * 根据签名算法ID获取摘要算法ID
	 * 
	 * @param signMethod
	 * @return
	 */
	private static int getDigestAlgBySignMethod(long signMethod)
			throws SOFException {
		checkSignMethod(signMethod);
		// The mask keeps only the lowest byte, so 0x00001234 yields 0x34. The digest id handed to
		// the library is whatever sits in that byte of signMethod.
		return (int) signMethod & 0xff;
	}

}
