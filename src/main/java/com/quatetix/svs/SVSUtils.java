/*
 * Static helpers for the signature and verification service. They validate container names,
 * parameter lengths, and algorithm, key-usage, digest and key-type identifiers, throwing
 * SVSException with SWR_INVALID_PARAMETERS after logging a severe message. They also convert
 * between key types, key usages and symmetric algorithm identifiers, apply and strip PKCS#5-style
 * padding, and advance an IV across modes. They decode SM2 public keys from DER, hash data or
 * whole files, and re-encode raw SM2 signatures. The only mutable shared state is the static
 * private-key access map: addKeyAccessStatus must run for a container before checkKeyAccessStatus
 * passes for it while the access-control profile setting is non-zero.
 */
package com.quatetix.svs;

import com.quatetix.device2.Digest;
import com.quatetix.device2.HashFactory;
import com.quatetix.device2.bean.GlobalData;
import com.quatetix.device2.bean.SM2SignStructure_SWSVS;
import com.quatetix.device2.bean.SwError;
import com.quatetix.device2.bean.config.Profile;
import com.quatetix.device2.crypto.CryptoException;
import com.quatetix.device2.digests.SM3Digest;
import java.util.logging.Level;
import java.util.logging.Logger;
import com.quatetix.swsvs.util.BigIntegerUtil;
import com.quatetix.swsvs.util.Bytes;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

/**
 * 工具类
 */
public class SVSUtils {
	/**
	 * Shared with GlobalData, so every message here goes to the same log as the device layer.
	 */
	protected static final Logger logger = GlobalData.log;
	/**
	 * Static and concurrent, so it is shared by all callers and threads. The key is the container
	 * name as lowercase hex, and the value is a two-flag array that checkKeyAccessStatus requires
	 * to be non-zero in both slots.
	 */
	private static ConcurrentHashMap<String, Integer[]> keyAccessStatusMap = new ConcurrentHashMap<String, Integer[]>();
	
	/** 容器名最大长度 */
	protected static final int CONTAINERNAME_LEN_MAX = 128;

	// 字节数组转换为十六进制字符串
	private static String bytes2hex(byte[] bytes) 
	{
		// Two lowercase hex digits per byte, so {0x0A, (byte) 0xFF} gives "0aff". Equal byte
		// contents always give equal keys, which is why the map is keyed by this string rather
		// than by the array itself.
		String hex = "";
	    for(int i = 0; i < bytes.length; i++) 
	    {
	    	// For a Byte argument, %02x formats a negative value as its unsigned form, so 0xFF
	    	// becomes "ff" and not a sign-extended string.
	    	hex += String.format("%02x", bytes[i]);
	    }
	    
	    return hex;
	}
	
	/**
	 * 添加容器对应的私钥访问控制状态
	 * 
	 * @param containerName
	 *            容器名
	 */
	protected static void addKeyAccessStatus(byte[] containerName)
			throws SVSException {
		// Both flags are set to 1. A later put for the same container replaces the entry rather
		// than adding a second one.
		Integer[] status = new Integer[] { 1, 1 };
		keyAccessStatusMap.put(bytes2hex(containerName), status);
	}

	/**
	 * 检查容器对应的私钥访问控制状态
	 * 
	 * @param containerName
	 *            容器名
	 */
	protected static void checkKeyAccessStatus(byte[] containerName)
			throws SVSException {
		// Access control is enforced only when the profile value is non-zero. With zero, any
		// container passes, even one that was never added.
		if (Profile.getControlAuthority() != 0) {
			Integer[] keyAccessStatus = keyAccessStatusMap.get(bytes2hex(containerName));
			
			// A container that is missing from the map, or that has either flag at 0, is rejected.
			// Entries made by addKeyAccessStatus always pass until clearKeyAccessStatus runs.
			if(keyAccessStatus == null || keyAccessStatus[0] == 0 || keyAccessStatus[1] == 0)
			{
				logger.severe("私钥访问控制权限状态错误" + keyAccessStatus);
				throw new SVSException("私钥访问控制权限状态错误");		
			}
		}
	}

	/**
	 * 清空容器对应的私钥访问控制状态
	 */
	protected static void clearKeyAccessStatus() throws SVSException {
		// Drops the state for every container at once. Afterwards each container must be added
		// again before its check succeeds under access control.
		keyAccessStatusMap.clear();
	}

	public static void checkContainerName(byte[] containerName, String messagePrefix) throws SVSException 
	{
		// A container name must hold 1 to CONTAINERNAME_LEN_MAX bytes. Null and empty are rejected
		// first, so the length test below never sees null.
		if (containerName == null || containerName.length == 0)
		{
			logger.severe(messagePrefix + " is null or length is 0");
			throw new SVSException(messagePrefix + " is null or length is 0",
					SwError.SWR_INVALID_PARAMETERS);
		}

		// The bound is inclusive: 128 bytes passes and 129 fails.
		if (containerName.length > CONTAINERNAME_LEN_MAX) {
			String errInfo = String.format("%s length is %d，length must be less than %d",
					messagePrefix, containerName.length, CONTAINERNAME_LEN_MAX);
			logger.severe(errInfo);
			throw new SVSException(errInfo,
					SwError.SWR_INVALID_PARAMETERS);
		}
	}

	/**
	 * Rejects only null or empty input, with no upper bound. The String overload below applies the
	 * same rule to text.
	 */
	public static void checkParamEmpty(byte[] data, String messagePrefix) throws SVSException 
	{
		if (data == null || data.length == 0)
		{
			logger.severe(messagePrefix + " is null or length is 0");
			throw new SVSException(messagePrefix + " is null or length is 0",
					SwError.SWR_INVALID_PARAMETERS);
		}
	}
	
	public static void checkParamEmpty(String data, String messagePrefix) throws SVSException 
	{
		if (data == null || data.length() == 0)
		{
			logger.severe(messagePrefix + " is null or length is 0");
			throw new SVSException(messagePrefix + " is null or length is 0",
					SwError.SWR_INVALID_PARAMETERS);
		}
	}
	
	/** 检查参数长度 */
	protected static void checkParamMaxLen(byte[] data, int maxDataLen, String messagePrefix) 
	throws SVSException
	{
		// Empty input fails here even though only a maximum is named, so callers get a non-empty
		// check as well.
		if (data == null || data.length == 0) 
		{
			logger.severe(messagePrefix + "为空或长度为0");
			throw new SVSException(messagePrefix + "为空或长度为0", SwError.SWR_INVALID_PARAMETERS);
		}

		// maxDataLen is inclusive, so data of exactly that length passes.
		if (data.length > maxDataLen)
		{
			String errInfo = String.format("%s长度错误[%d]", messagePrefix, data.length);
			logger.severe(errInfo);
			throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
		}
	}
	
	/** 检查对称密钥类型 */
	protected static void checkSymmKeyType(int keyType) throws SVSException 
	{
		// Only the external-key and KEK key types are allowed. Any other value fails.
		if (keyType != GlobalData.KEY_TYPE_EXTERNAL_KEY && keyType != GlobalData.KEY_TYPE_KEK) 
		{
			String errInfo = String.format("不支持的对称密钥类型[%d]", keyType);
			logger.severe(errInfo);
			throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
		}
	}
	
	/** 检查数据长度 */
	protected static void checkSymmDataLen(int algID, byte[] data) throws SVSException 
	{
		if (data == null || data.length == 0)
		{
			String errInfo = "数据为空或长度为0";
			logger.severe(errInfo);
			throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
		}

		// The high 24 bits name the algorithm and the low byte names the mode. Masking drops the
		// mode, so SM4 in ECB and SM4 in CBC are checked alike.
		int symmAlg = algID & 0xffffff00;

		int dataLen = data.length;

		// && binds tighter than ||, so each algorithm group is paired with its own block size. A
		// 20-byte input for AES gives 20 % 16 = 4 and fails, while 24 bytes for 3DES gives 24 % 8
		// = 0 and passes. An algorithm in neither group skips the length test.
		if ((symmAlg == GlobalData.SGD_SM1 || symmAlg == GlobalData.SGD_SM4
				|| symmAlg == GlobalData.SGD_AES) && (dataLen % 16 != 0)
				|| ((symmAlg == GlobalData.SGD_DES || symmAlg == GlobalData.SGD_3DES || symmAlg == GlobalData.SGD_SM7) && (dataLen % 8 != 0))) {
			String errInfo = String.format("对称运算不支持的数据（裸数据）长度[0x%08x][%d]", algID, dataLen);
			logger.severe(errInfo);
			throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
		}
	}

	/** 检查对称密钥长度 */
	protected static void checkSymmKeyLen(int algID, byte[] key)
			throws SVSException {
		if (key == null || key.length == 0) {
			String errInfo = "对称密钥为空或长度为0";
			logger.severe(errInfo);
			throw new SVSException(errInfo,
					SwError.SWR_INVALID_PARAMETERS);
		}

		// The mode byte is masked off, so the required key length depends only on the algorithm.
		int symmAlg = algID & 0xffffff00;

		int keyLen = key.length;

		// SM1, SM4 and SM7 need 16 bytes, DES needs 8, 3DES accepts 16 or 24, and AES accepts 16,
		// 24 or 32. Algorithms not listed pass any non-empty key.
		if (((symmAlg == GlobalData.SGD_SM1 || symmAlg == GlobalData.SGD_SM4 || symmAlg == GlobalData.SGD_SM7)
				&& keyLen != 16)
				|| (symmAlg == GlobalData.SGD_DES && keyLen != 8)
				|| (symmAlg == GlobalData.SGD_3DES && keyLen != 16 && keyLen != 24)
				|| (symmAlg == GlobalData.SGD_AES && keyLen != 16 && keyLen != 24 && keyLen != 32)) {
			String errInfo = String.format("不支持的对称密钥长度[0x%08x][%d]", algID,
					keyLen);
			logger.severe(errInfo);
			throw new SVSException(errInfo,
					SwError.SWR_INVALID_PARAMETERS);
		}
	}

	/** 检查IV长度 */
	protected static void checkSymmIVLen(int algID, byte[] iv)
			throws SVSException 
	{
		// The mode is the low byte of the identifier.
		int symmMode = algID & 0x000000ff;
		
		// ECB uses no IV, so the IV is not inspected at all, even if it is null.
		if (symmMode == GlobalData.SGD_ECB) 
		{
			return;
		}
		
		if (iv == null || iv.length == 0) 
		{
			String errInfo = "iv为空或长度为0";
			logger.severe(errInfo);
			throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
		}
		
		int symmAlg = algID & 0xffffff00;

		int ivLen = iv.length;

		// The IV must equal the block size: 16 bytes for SM1, SM4 and AES, and 8 for DES, 3DES and
		// SM7. Any other algorithm accepts any non-empty IV.
		if ((symmAlg == GlobalData.SGD_SM1 || symmAlg == GlobalData.SGD_SM4 || symmAlg == GlobalData.SGD_AES)
				&& ivLen != 16
				|| (symmAlg == GlobalData.SGD_DES || symmAlg == GlobalData.SGD_3DES || symmAlg == GlobalData.SGD_SM7)
				&& ivLen != 8) 
		{
			String errInfo = String.format("不支持的IV长度[0x%08x][%d]", algID, ivLen);
			logger.severe(errInfo);
			throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
		}
	}

	/** 检查非对称算法标识类型（用于数据签名的情形，算法标识只能是RSA或SM2） */
	protected static void checkAsymmBySignLen(int length, int asymmAlg) throws SVSException 
	{
		switch(asymmAlg) 
		{
			case GlobalData.SGD_RSA:
			{
				// The accepted range is 128 to 512 bytes, inclusive at both ends. A mismatch is
				// thrown without an explicit error code, unlike the unsupported-algorithm case
				// below.
				if (length < 128 || length > 512)
					throw new SVSException("数据签名算法与接调用接口算法不匹配，接口算法为RSA，签名数据长度为" + length);
	
				break;
			}
			case GlobalData.SGD_SM2:
			{
				// A DER SEQUENCE of two 32-byte INTEGERs is 70 bytes. Each INTEGER can grow by one
				// byte for a leading zero, giving 72, and shrinks by one for each leading zero byte of
				// its value, down to one byte each, giving 8.
				if (length < 8 || length > 72)
					throw new SVSException("数据签名算法与接调用接口算法不匹配，接口算法为SM2，签名数据长度为" + length);
	
				break;
			}
			// Only SGD_RSA and SGD_SM2 are valid here. The finer sign and encrypt identifiers fall
			// to this branch.
			default:
				logger.severe("不支持的非对称算法");
				throw new SVSException("不支持的非对称算法", SwError.SWR_INVALID_PARAMETERS);
		}
	}

	/** 检查非对称算法标识（用于公钥） */
	protected static void checkAsymm(int asymmAlg) throws SVSException {
		// Only the RSA sign and encrypt identifiers and the two SM2 identifiers pass. ECDSA and
		// EdDSA identifiers fail.
		if (asymmAlg != GlobalData.SGD_RSA_SIGN && asymmAlg != GlobalData.SGD_RSA_ENC
				&& asymmAlg != GlobalData.SGD_SM2_1 && asymmAlg != GlobalData.SGD_SM2_3) {
			String errInfo = String.format("不支持的非对称算法[0x%08x]", asymmAlg);
			logger.severe(errInfo);
			throw new SVSException(errInfo,
					SwError.SWR_INVALID_PARAMETERS);
		}
	}

	/** 检查非对称算法标识 */
	protected static void checkAsymm(int asymmAlg, int asymm) throws SVSException 
	{
		switch (asymm) 
		{
			// An asymm value of 0 means any family is allowed, which accepts the same four
			// identifiers as the single-argument overload.
			case 0:
	
				if (asymmAlg != GlobalData.SGD_RSA_SIGN && asymmAlg != GlobalData.SGD_RSA_ENC
						&& asymmAlg != GlobalData.SGD_SM2_1
						&& asymmAlg != GlobalData.SGD_SM2_3) 
				{
					String errInfo = String.format("不支持的算法标识[0x%08x]", asymmAlg);
					logger.severe(errInfo);
					throw new SVSException(errInfo,
							SwError.SWR_INVALID_PARAMETERS);
				}
				break;
	
			// The family is fixed, so the identifier must belong to it. An SM2 identifier passed
			// with SGD_RSA fails.
			case GlobalData.SGD_RSA:
				if (asymmAlg != GlobalData.SGD_RSA_SIGN
						&& asymmAlg != GlobalData.SGD_RSA_ENC) {
					String errInfo = String.format("不支持的算法标识[0x%08x]", asymmAlg);
					logger.severe(errInfo);
					throw new SVSException(errInfo,
							SwError.SWR_INVALID_PARAMETERS);
				}
				break;
	
			case GlobalData.SGD_SM2:
	
				if (asymmAlg != GlobalData.SGD_SM2_1 && asymmAlg != GlobalData.SGD_SM2_3) {
					String errInfo = String.format("不支持的算法标识[0x%08x]", asymmAlg);
					logger.severe(errInfo);
					throw new SVSException(errInfo,
							SwError.SWR_INVALID_PARAMETERS);
				}
				break;
	
			default:
				String errInfo = String.format("不支持的非对称算法[0x%08x]", asymm);
				logger.severe(errInfo);
				throw new SVSException(errInfo,
						SwError.SWR_INVALID_PARAMETERS);
		}
	}

	/** 检查密钥用途 */
	protected static void checkKeyUsage(int keyUsage, int asymmAlg)
			throws SVSException {
		switch (asymmAlg) {
		// When asymmAlg is 0, only the RSA and SM2 usages pass. ECDSA and EdDSA usages pass only
		// when their own family is given.
		case 0:
			if (keyUsage != GlobalData.RSA_USAGE_SIGN
					&& keyUsage != GlobalData.RSA_USAGE_ENC
					&& keyUsage != GlobalData.SGD_SM2_1
					&& keyUsage != GlobalData.SGD_SM2_3) {
				String errInfo = String.format("不支持的私钥用途[0x%08x]", keyUsage);
				logger.severe(errInfo);
				throw new SVSException(errInfo,
						SwError.SWR_INVALID_PARAMETERS);
			}
			break;

		case GlobalData.SGD_RSA:

			if (keyUsage != GlobalData.RSA_USAGE_SIGN
					&& keyUsage != GlobalData.RSA_USAGE_ENC) {
				String errInfo = String.format("不支持的私钥用途[0x%08x]", keyUsage);
				logger.severe(errInfo);
				throw new SVSException(errInfo,
						SwError.SWR_INVALID_PARAMETERS);
			}
			break;

		case GlobalData.SGD_SM2:

			if (keyUsage != GlobalData.SGD_SM2_1
					&& keyUsage != GlobalData.SGD_SM2_3) {
				String errInfo = String.format("不支持的私钥用途[0x%08x]", keyUsage);
				logger.severe(errInfo);
				throw new SVSException(errInfo,
						SwError.SWR_INVALID_PARAMETERS);
			}
			break;

		case GlobalData.SGD_ECDSA:

			if (keyUsage != GlobalData.SGD_ECDSA_SIGN
					&& keyUsage != GlobalData.SGD_ECDSA_ENC) {
				String errInfo = String.format("不支持的私钥用途[0x%08x]", keyUsage);
				logger.severe(errInfo);
				throw new SVSException(errInfo,
						SwError.SWR_INVALID_PARAMETERS);
			}
			break;

		case GlobalData.SGD_EdDSA:

			if (keyUsage != GlobalData.SGD_EdDSA_SIGN
					&& keyUsage != GlobalData.SGD_EdDSA_ENC) {
				String errInfo = String.format("不支持的私钥用途[0x%08x]", keyUsage);
				logger.severe(errInfo);
				throw new SVSException(errInfo,
						SwError.SWR_INVALID_PARAMETERS);
			}
			break;

		default:
			String errInfo = String.format("不支持的非对称算法[0x%08x]", asymmAlg);
			logger.severe(errInfo);
			throw new SVSException(errInfo,
					SwError.SWR_INVALID_PARAMETERS);
		}
	}

	/** 检查KeyType */
	protected static void checkKeyType(int keyType) throws SVSException {
		// The eight asymmetric key types and the two certificate types are accepted.
		// transKeyType2KeyUsage passes the certificate types through unchanged.
		if (keyType != GlobalData.KEY_TYPE_RSA_SIGN
				&& keyType != GlobalData.KEY_TYPE_RSA_ENC
				&& keyType != GlobalData.KEY_TYPE_SM2_SIGN
				&& keyType != GlobalData.KEY_TYPE_SM2_ENC
				&& keyType != GlobalData.KEY_TYPE_ECDSA_SIGN
				&& keyType != GlobalData.KEY_TYPE_ECDSA_ENC
				&& keyType != GlobalData.KEY_TYPE_EdDSA_SIGN
				&& keyType != GlobalData.KEY_TYPE_EdDSA_ENC
				&& keyType != GlobalData.CERT_TYPE_SIGN
				&& keyType != GlobalData.CERT_TYPE_ENC) {
			String errInfo = String.format("不支持的密钥类型[0x%08x]", keyType);
			logger.severe(errInfo);
			throw new SVSException(errInfo,
					SwError.SWR_INVALID_PARAMETERS);
		}
	}

	/** 检查对称密钥算法 */
	protected static void checkSymmAlg(int symmAlgorithm) throws SVSException {
		// Whole identifiers are compared, including the mode, so a combination not listed fails
		// even when its algorithm and mode are each known. checkSymmAlgEx instead checks the
		// algorithm and the mode separately.
		if (symmAlgorithm != GlobalData.SGD_SM1
				&& symmAlgorithm != GlobalData.SGD_SM1_ECB
				&& symmAlgorithm != GlobalData.SGD_SM1_CBC
				&& symmAlgorithm != GlobalData.SGD_SM4
				&& symmAlgorithm != GlobalData.SGD_SM4_ECB
				&& symmAlgorithm != GlobalData.SGD_SM4_CBC
				&& symmAlgorithm != GlobalData.SGD_AES_ECB
				&& symmAlgorithm != GlobalData.SGD_AES_CBC
				&& symmAlgorithm != GlobalData.SGD_3DES_ECB
				&& symmAlgorithm != GlobalData.SGD_3DES_CBC
				&& symmAlgorithm != GlobalData.SGD_DES_ECB
				&& symmAlgorithm != GlobalData.SGD_DES_CBC
				&& symmAlgorithm != GlobalData.SGD_RC4) {
			String errInfo = String.format("不支持的对称算法[0x%08x]", symmAlgorithm);
			logger.severe(errInfo);
			throw new SVSException(errInfo,
					SwError.SWR_INVALID_PARAMETERS);
		}
	}

	/** 检查对称密钥算法扩展 */
	protected static void checkSymmAlgEx(int symmAlgorithm) throws SVSException 
	{
		// Splits the identifier the same way as the length checks, so any listed algorithm may be
		// paired with any listed mode.
		int alg = symmAlgorithm & 0xffffff00;
		int mode = symmAlgorithm & 0x000000ff;

		if (alg != GlobalData.SGD_SM1 &&
			alg != GlobalData.SGD_SM4 &&
			alg != GlobalData.SGD_SM7 &&
			alg != GlobalData.SGD_AES &&
			alg != GlobalData.SGD_DES &&
			alg != GlobalData.SGD_3DES) 
		{
			String errInfo = String.format("不支持的对称算法[0x%08x]", symmAlgorithm);
			logger.severe(errInfo);
			throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
		}

		// The mode is checked only after the algorithm passes. An identifier with both parts bad
		// reports only the algorithm.
		if (mode != GlobalData.SGD_ECB &&
			mode != GlobalData.SGD_CBC &&
			mode != GlobalData.SGD_CFB &&
			mode != GlobalData.SGD_OFB &&
			mode != GlobalData.SGD_MAC &&
			mode != GlobalData.SGD_CTR) 
		{
			String errInfo = String.format("不支持的对称算法模式[0x%08x]", symmAlgorithm);
			logger.severe(errInfo);
			throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
		}
	}

	/** 检查杂凑算法标识 */
	protected static void checkDigestAlg(int digestAlgorithm, int asymmAlg)
			throws SVSException 
	{
		switch (asymmAlg) 
		{

			case GlobalData.SGD_RSA:

				// RSA accepts SM3, the SHA family and MD5.
				if (digestAlgorithm != GlobalData.SGD_SM3
						&& digestAlgorithm != GlobalData.SGD_SHA1
						&& digestAlgorithm != GlobalData.SGD_SHA256
						&& digestAlgorithm != GlobalData.SGD_SHA512
						&& digestAlgorithm != GlobalData.SGD_SHA384    
						&& digestAlgorithm != GlobalData.SGD_SHA224
						&& digestAlgorithm != GlobalData.SGD_MD5) 
			{
					String errInfo = String.format("不支持的HASH算法[0x%08x]", digestAlgorithm);
					logger.severe(errInfo);
					throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
			}
			break;
	
			case GlobalData.SGD_SM2:

				// SM2 accepts only SM3.
				if (digestAlgorithm != GlobalData.SGD_SM3) {
					String errInfo = String.format("不支持的HASH算法[0x%08x]", digestAlgorithm);
					logger.severe(errInfo);
					throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
				}
				break;
	
			// ECDSA accepts the SHA family only, with neither SM3 nor MD5.
			case GlobalData.SGD_ECDSA:
	
				if (digestAlgorithm != GlobalData.SGD_SHA1
						&& digestAlgorithm != GlobalData.SGD_SHA256
						&& digestAlgorithm != GlobalData.SGD_SHA512
						&& digestAlgorithm != GlobalData.SGD_SHA384
						&& digestAlgorithm != GlobalData.SGD_SHA224) {
					String errInfo = String.format("不支持的HASH算法[0x%08x]", digestAlgorithm);
					logger.severe(errInfo);
					throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
				}
				break;
	
			// Any family not listed fails, including EdDSA, which checkKeyUsage does accept.
			default:
				String errInfo = String
						.format("不支持的非对称算法[0x%08x]", asymmAlg);
				logger.severe(errInfo);
				throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
		}
	}

	/** 检查hash长度 */
	protected static void checkDigestLen(int digestAlgorithm, byte[] hashValue)
			throws SVSException {
		// hashValue must not be null, since its length is read whatever the algorithm. Each
		// algorithm is paired with its digest size: 32 bytes for SM3 and SHA-256, 20 for SHA-1, 64
		// for SHA-512, 48 for SHA-384, 28 for SHA-224 and 16 for MD5. An algorithm not listed
		// passes with any length.
		if (digestAlgorithm == GlobalData.SGD_SM3 && hashValue.length != 32
				|| digestAlgorithm == GlobalData.SGD_SHA1
				&& hashValue.length != 20
				|| digestAlgorithm == GlobalData.SGD_SHA256
				&& hashValue.length != 32
				|| digestAlgorithm == GlobalData.SGD_SHA512
				&& hashValue.length != 64
				|| digestAlgorithm == GlobalData.SGD_SHA384
				&& hashValue.length != 48
				|| digestAlgorithm == GlobalData.SGD_SHA224
				&& hashValue.length != 28
				|| digestAlgorithm == GlobalData.SGD_MD5
				&& hashValue.length != 16) {
			String errInfo = String.format(
					"HASH值长度错误，HASH算法[0x%08x]，HASH值长度[%d]", digestAlgorithm,
					hashValue.length);
			logger.severe(errInfo);
			throw new SVSException(errInfo,
					SwError.SWR_INVALID_PARAMETERS);
		}
	}

	/** 密钥类型转密钥用途 */
	protected static int transKeyType2KeyUsage(int keyType) {
		// Maps each of the eight asymmetric key types to the usage identifier that
		// getKeyTypeByKeyUsage maps back from.
		int keyUsage = 0;

		switch (keyType) {
		case GlobalData.KEY_TYPE_RSA_SIGN:
			keyUsage = GlobalData.RSA_USAGE_SIGN;
			break;
		case GlobalData.KEY_TYPE_RSA_ENC:
			keyUsage = GlobalData.RSA_USAGE_ENC;
			break;
		case GlobalData.KEY_TYPE_SM2_SIGN:
			keyUsage = GlobalData.SGD_SM2_1;
			break;
		case GlobalData.KEY_TYPE_SM2_ENC:
			keyUsage = GlobalData.SGD_SM2_3;
			break;
		case GlobalData.KEY_TYPE_ECDSA_SIGN:
			keyUsage = GlobalData.SGD_ECDSA_SIGN;
			break;
		case GlobalData.KEY_TYPE_ECDSA_ENC:
			keyUsage = GlobalData.SGD_ECDSA_ENC;
			break;
		case GlobalData.KEY_TYPE_EdDSA_SIGN:
			keyUsage = GlobalData.SGD_EdDSA_SIGN;
			break;
		case GlobalData.KEY_TYPE_EdDSA_ENC:
			keyUsage = GlobalData.SGD_EdDSA_ENC;
			break;
		default:
			// Any value not matched is returned as it stands, so the certificate types come back
			// unchanged.
			keyUsage = keyType;
		}

		return keyUsage;
	}

	/** 根据密钥用途返回密钥类型 */
	protected static int getKeyTypeByKeyUsage(int keyUsage, int asymmAlg)
			throws SVSException {
		int keyType = 0;
		switch (asymmAlg) {

		// With asymmAlg 0, all eight usages are mapped, including ECDSA and EdDSA, which are wider
		// than checkKeyUsage allows for 0.
		case 0:

			switch (keyUsage) {
			case GlobalData.RSA_USAGE_SIGN:
				keyType = GlobalData.KEY_TYPE_RSA_SIGN;
				break;
			case GlobalData.RSA_USAGE_ENC:
				keyType = GlobalData.KEY_TYPE_RSA_ENC;
				break;
			case GlobalData.SGD_SM2_1:
				keyType = GlobalData.KEY_TYPE_SM2_SIGN;
				break;
			case GlobalData.SGD_SM2_3:
				keyType = GlobalData.KEY_TYPE_SM2_ENC;
				break;
			case GlobalData.SGD_ECDSA_SIGN:
				keyType = GlobalData.KEY_TYPE_ECDSA_SIGN;
				break;
			case GlobalData.SGD_ECDSA_ENC:
				keyType = GlobalData.KEY_TYPE_ECDSA_ENC;
				break;
			case GlobalData.SGD_EdDSA_SIGN:
				keyType = GlobalData.KEY_TYPE_EdDSA_SIGN;
				break;
			case GlobalData.SGD_EdDSA_ENC:
				keyType = GlobalData.KEY_TYPE_EdDSA_ENC;
				break;
			default:
				String errInfo = String.format("不支持的私钥用途[0x%08x]", keyUsage);
				logger.severe(errInfo);
				throw new SVSException(errInfo,
						SwError.SWR_INVALID_PARAMETERS);
			}

			break;

		case GlobalData.SGD_RSA:

			switch (keyUsage) {
			case GlobalData.RSA_USAGE_SIGN:
				keyType = GlobalData.KEY_TYPE_RSA_SIGN;
				break;
			case GlobalData.RSA_USAGE_ENC:
				keyType = GlobalData.KEY_TYPE_RSA_ENC;
				break;

			default:
				String errInfo = String.format("不支持的私钥用途[0x%08x]", keyUsage);
				logger.severe(errInfo);
				throw new SVSException(errInfo,
						SwError.SWR_INVALID_PARAMETERS);
			}

			break;

		case GlobalData.SGD_SM2:

			switch (keyUsage) {
			case GlobalData.SGD_SM2_1:
				keyType = GlobalData.KEY_TYPE_SM2_SIGN;
				break;
			case GlobalData.SGD_SM2_3:
				keyType = GlobalData.KEY_TYPE_SM2_ENC;
				break;

			default:
				String errInfo = String.format("不支持的私钥用途[0x%08x]", keyUsage);
				logger.severe(errInfo);
				throw new SVSException(errInfo,
						SwError.SWR_INVALID_PARAMETERS);
			}
			break;

		case GlobalData.SGD_ECDSA:

			switch (keyUsage) {
			case GlobalData.SGD_ECDSA_SIGN:
				keyType = GlobalData.KEY_TYPE_ECDSA_SIGN;
				break;
			case GlobalData.SGD_ECDSA_ENC:
				keyType = GlobalData.KEY_TYPE_ECDSA_ENC;
				break;

			default:
				String errInfo = String.format("不支持的私钥用途[0x%08x]", keyUsage);
				logger.severe(errInfo);
				throw new SVSException(errInfo,
						SwError.SWR_INVALID_PARAMETERS);
			}
			break;

		case GlobalData.SGD_EdDSA:
			switch (keyUsage) {
			case GlobalData.SGD_EdDSA_SIGN:
				keyType = GlobalData.KEY_TYPE_EdDSA_SIGN;
				break;
			case GlobalData.SGD_EdDSA_ENC:
				keyType = GlobalData.KEY_TYPE_EdDSA_ENC;
				break;

			default:
				String errInfo = String.format("不支持的私钥用途[0x%08x]", keyUsage);
				logger.severe(errInfo);
				throw new SVSException(errInfo,
						SwError.SWR_INVALID_PARAMETERS);
			}
			break;

		default:
			String errInfo = String.format("不支持的非对称算法[0x%08x]", asymmAlg);
			logger.severe(errInfo);
			throw new SVSException(errInfo,
					SwError.SWR_INVALID_PARAMETERS);
		}

		return keyType;
	}

	/** 转SVS对称算法 */
	protected static int transSymmAlg(String alg_symm, String mode)
			throws SVSException {
		int symmAlg = 0;
		int symmMode = 0;
		int symm = 0;

		if (alg_symm == null || alg_symm.length() == 0) {
			String errInfo = "对称算法类型为空或长度为0";
			logger.severe(errInfo);
			throw new SVSException(errInfo,
					SwError.SWR_INVALID_PARAMETERS);
		}

		if (mode == null || mode.length() == 0) {
			String errInfo = "对称算法模式为空或长度为0";
			logger.severe(errInfo);
			throw new SVSException(errInfo,
					SwError.SWR_INVALID_PARAMETERS);
		}

		// Matching ignores case, so "sm4" and "Sm4" both resolve. Only SM4 and AES are offered
		// here.
		if ("SM4".equalsIgnoreCase(alg_symm)) {
			symmAlg = GlobalData.SGD_SM4;
		} else if ("AES".equalsIgnoreCase(alg_symm)) {
			symmAlg = GlobalData.SGD_AES;
		} else {
			String errInfo = String.format("不支持的对称算法类型[%s]", alg_symm);
			logger.severe(errInfo);
			throw new SVSException(errInfo,
					SwError.SWR_INVALID_PARAMETERS);
		}

		// Only ECB and CBC are offered. Other modes that checkSymmAlgEx accepts cannot be produced
		// from text.
		if ("ECB".equalsIgnoreCase(mode)) 
		{
			symmMode = GlobalData.SGD_ECB;
		} 
		else if ("CBC".equalsIgnoreCase(mode)) 
		{
			symmMode = GlobalData.SGD_CBC;
		} else 
		{
			String errInfo = String.format("不支持的对称算法模式[%s]", mode);
			logger.severe(errInfo);
			throw new SVSException(errInfo,
					SwError.SWR_INVALID_PARAMETERS);
		}

		// XOR joins the algorithm and the mode. The other helpers split the result back with the
		// masks 0xffffff00 and 0x000000ff.
		symm = symmAlg ^ symmMode;

		return symm;
	}

	/** 转SDF对称算法标识 */
	protected static int gm2sdf_symmAlg(int symmAlgorithm) throws SVSException 
	{
		// Splits the identifier as elsewhere. The mode byte is carried into every result below.
		int symmAlg = symmAlgorithm & 0xffffff00;
		int symmMode = symmAlgorithm & 0x000000ff;
		int symm = 0;

		// SM1 and SM7 identifiers are returned unchanged, mode included.
		if (symmAlg == GlobalData.SGD_SM1 || symmAlg == GlobalData.SGD_SM7) 
		{
			symm = symmAlgorithm;
		} 
		else if (symmAlg == GlobalData.SGD_SM4) 
		{
			// For SM4, AES and DES or 3DES, the algorithm part is replaced by a fixed value while
			// the low mode byte is kept, so SM4 with mode m becomes 0x2000 ^ m. DES and 3DES map
			// to the same value.
			symm = 0x2000 ^ symmMode;
		} 
		else if (symmAlg == GlobalData.SGD_AES) 
		{
			symm = 0x400 ^ symmMode;
		} 
		else if (symmAlg == GlobalData.SGD_3DES || symmAlg == GlobalData.SGD_DES) 
		{
			symm = 0x800 ^ symmMode;
		} 
		else 
		{
			String errInfo = String.format("不支持的对称算法[0x%08x]", symmAlgorithm);
			logger.severe(errInfo);
			throw new SVSException(errInfo,
					SwError.SWR_INVALID_PARAMETERS);
		}

		return symm;
	}

	/**
	 * 设置iv
	 * @param encrypt 是否是加密
	 * @param algorithmId 对称算法标识
	 * @param iv 若为输入参数，表示处理数据块之前的iv的值，若为输出参数，表示返回处理数据块之后的iv的值
	 * @param input 输入数据
	 * @param out 输出数据
	 */
	public static void setIv(boolean encrypt, int algorithmId, byte[] iv, byte[] input, byte[] out)
	{
		int index;
		// With less input than one IV there is no full block to feed back, so iv is left as it
		// was.
		if (input.length < iv.length)
			return;

		// Modes are tested in this order, and the first whose bits are all set in algorithmId
		// decides. An identifier matching none of the four leaves iv unchanged.
		if (((algorithmId & GlobalData.SGD_CBC) == GlobalData.SGD_CBC) || ((algorithmId & GlobalData.SGD_CFB) == GlobalData.SGD_CFB))
		{
			if (encrypt)
			{
				// In CBC and CFB, the next IV is the last ciphertext block. When encrypting, that
				// block is at the end of out.
				System.arraycopy(out, out.length - iv.length, iv, 0, iv.length);
			}
			else
			{
				// When decrypting, the ciphertext is the input, so its last block becomes the next
				// IV.
				System.arraycopy(input, input.length - iv.length, iv, 0, iv.length);
			}
		}
		else if ((algorithmId & GlobalData.SGD_OFB) == GlobalData.SGD_OFB)
		{
			// In OFB, output equals input XOR keystream, so XOR-ing the last blocks of input and
			// out recovers the final keystream block, which is the next feedback value.
			for (index = 0; index < iv.length; index++)
			{
				iv[index] = (byte) (input[input.length - iv.length + index] ^ out[out.length - iv.length + index]);
			}
		}
		else if ((algorithmId & GlobalData.SGD_CTR) == GlobalData.SGD_CTR)
		{
			// This is the number of whole blocks processed. Integer division drops a trailing
			// partial block, so 40 bytes with a 16-byte IV counts as 2.
			int unInv = input.length / iv.length;
			int unSize = iv.length;

			// The counter is big-endian. For one block it adds 1 from the last byte, with carry:
			// ...0x01 0xFF becomes ...0x02 0x00, and an all-0xFF counter wraps to all zeros.
			if (unInv == 1)
			{// 单个分组：计数器加1，逐字节进位
				for (index = unSize - 1; index >= 0; index--)
				{
					if (iv[index] != (byte) 0xFF)
					{
						iv[index]++;
						break;
					}
					iv[index] = 0;
				}
			}
			else
			{// 多个分组：计数器加上分组数
				// The block count is added to the counter as a 32-bit big-endian number, held in
				// pbInv.
				int sum;
				byte[] pbInv = new byte[4];

				pbInv[3] = (byte) (unInv & 0xff);
				pbInv[2] = (byte) (unInv >>> 8 & 0xff);
				pbInv[1] = (byte) (unInv >>> 16 & 0xff);
				pbInv[0] = (byte) (unInv >>> 24 & 0xff);

				sum = 0;
				// Walks from the least significant byte. The first four positions add a count
				// byte, the IV byte and the carry, and later positions add only the carry. With a
				// last byte of 0xF0 and 0x20 blocks, 0xF0 + 0x20 = 0x110, so the byte becomes 0x10
				// and 1 carries into the next byte.
				for (index = 0; index < unSize; index++)
				{
					if (index < 4)
					{
						sum += (pbInv[3 - index] & 0xFF) + (iv[unSize - 1 - index] & 0xFF);
					}
					else
					{
						// Past the four count bytes, a zero carry leaves the remaining higher
						// bytes unchanged, so the loop stops early.
						if (sum == 0)
						{
							break;
						}
						sum += (iv[unSize - 1 - index] & 0xFF);
					}
					iv[unSize - 1 - index] = (byte) (sum & 0xFF);
					sum >>>= 8;
				}
			}
		}
	}
	
	/** 按PKCS5PADDING方式对明文打补丁 */
	protected static byte[] addP5Padding(int symm, byte[] data)
			throws SVSException {
		// Empty data is rejected here, while addP5PaddingEx accepts it and returns one full block
		// of padding.
		if (data == null || data.length == 0) {
			String errInfo = "PKCS5PADDING打补丁时，数据为空或长度为0";
			logger.severe(errInfo);
			throw new SVSException(errInfo,
					SwError.SWR_INVALID_PARAMETERS);
		}

		// Padding always adds at least one byte, so the result is strictly longer than data.
		return addP5PaddingEx(symm, data);

	}

	/** 按PKCS5PADDING方式对明文打补丁 */
	protected static byte[] addP5PaddingEx(int symm, byte[] data)
			throws SVSException {
		if (data == null) {
			String errInfo = "PKCS5PADDING打补丁时，数据为空";
			logger.severe(errInfo);
			throw new SVSException(errInfo,
					SwError.SWR_INVALID_PARAMETERS);
		}

		int len = data.length;
		byte[] padData = null;

		int symmAlg = symm & 0xffffff00;

		if (symmAlg == GlobalData.SGD_SM1 || symmAlg == GlobalData.SGD_SM4
				|| symmAlg == GlobalData.SGD_AES) {
			// With moreLen 0, a whole extra block is added: 32 bytes gain 16 bytes of 0x10. With
			// 20 bytes, moreLen is 4, so 12 bytes of 0x0C are appended for a total of 32. Empty
			// data gives 16 bytes of 0x10.
			int moreLen = len % 16;
			padData = new byte[len + 16 - moreLen];
			byte[] padding = new byte[16 - moreLen];
			Arrays.fill(padding, (byte) (16 - moreLen));
			System.arraycopy(data, 0, padData, 0, len);
			System.arraycopy(padding, 0, padData, len, 16 - moreLen);
		} else if (symmAlg == GlobalData.SGD_3DES || symmAlg == GlobalData.SGD_DES
				|| symmAlg == GlobalData.SGD_SM7) {
			// This is the same scheme with an 8-byte block. 13 bytes gain 3 bytes of 0x03.
			int moreLen = len % 8;
			padData = new byte[len + 8 - moreLen];
			byte[] padding = new byte[8 - moreLen];
			Arrays.fill(padding, (byte) (8 - moreLen));
			System.arraycopy(data, 0, padData, 0, len);
			System.arraycopy(padding, 0, padData, len, 8 - moreLen);
		} else {
			String errInfo = String.format("不支持的对称算法[0x%08x]", symm);
			logger.severe(errInfo);
			throw new SVSException(errInfo,
					SwError.SWR_INVALID_PARAMETERS);
		}

		return padData;
	}

	/** PKCS5PADDING方式对明文去补丁 */
	protected static byte[] delP5Padding(byte[] plainPadding)
			throws SVSException {
		byte[] plain = null;

		if (plainPadding == null || plainPadding.length == 0) {
			String errInfo = "PKCS5PADDING去补丁时，数据为空或长度为0";
			logger.severe(errInfo);
			throw new SVSException(errInfo,
					SwError.SWR_INVALID_PARAMETERS);
		}

		int plainPaddingLen = plainPadding.length;
		// The last byte gives the padding count and is read unsigned, so 0xFF is 255 and not -1.
		int paddingLen = plainPadding[plainPaddingLen - 1] & 0xff;

		// Up to 16 is accepted whatever the block size, but never 0 or more than the data holds.
		if (paddingLen == 0 || paddingLen > 16 || paddingLen > plainPaddingLen) {
			String errInfo = String.format(
					"PKCS5PADDING去补丁时，补丁长度错误[%d]", paddingLen);
			logger.severe(errInfo);
			throw new SVSException(errInfo,
					SwError.SWR_INVALID_PARAMETERS);
		}

		int i;
		// Every padding byte must equal the last one. For ...0x03 0x03 0x03, the two bytes before
		// the last are compared and the three bytes are then removed.
		for (i = 1; i < paddingLen; i++) {
			if (plainPadding[plainPaddingLen - 1] != plainPadding[plainPaddingLen
					- 1 - i]) {
				String errInfo = "PKCS5PADDING去补丁时，补丁格式错误";
				logger.severe(errInfo);
				throw new SVSException(errInfo,
						SwError.SWR_INVALID_PARAMETERS);
			}
		}

		// If the whole array is padding, the result is an empty array rather than an error.
		int plainLen = plainPaddingLen - paddingLen;
		plain = new byte[plainLen];
		System.arraycopy(plainPadding, 0, plain, 0, plainLen);

		return plain;
	}

	/** 求SM3 hash */
	protected static byte[] sm3(byte[] plain) throws SVSException {
		Digest digest = null;
		try {
			// A factory failure is wrapped, keeping the original as the cause.
			digest = HashFactory.getInstance(GlobalData.SGD_SM3);
		} catch (CryptoException e) {
			throw new SVSException(e.getMessage(), e);
		}

		// SM3 always yields 32 bytes, so the buffer is sized to that directly. plain must not be
		// null.
		byte[] hashValue = new byte[32];
		digest.update(plain, 0, plain.length);
		digest.doFinal(hashValue, 0);

		return hashValue;
	}

	/** der解码SM2公钥 */
	protected static byte[] d2i_sm2Pubkey(byte[] derPubkey) throws SVSException 
	{
		ASN1InputStream asn1Parser = null;
		byte[] pubKey = null;
		try 
		{
			ByteArrayInputStream inputStream = new ByteArrayInputStream(derPubkey);
			asn1Parser = new ASN1InputStream(inputStream);

			ASN1Object o = asn1Parser.readObject();
			// Two inputs are accepted: a full SubjectPublicKeyInfo SEQUENCE, or a bare BIT STRING
			// holding only the key. The SEQUENCE path checks the algorithm identifier and the
			// curve parameter against the two expected identifiers before unwrapping.
			if (o instanceof ASN1Sequence) 
			{
				SubjectPublicKeyInfo keyInfo = SubjectPublicKeyInfo.getInstance(o);
				String algorithm = keyInfo.getAlgorithm().getAlgorithm().toString();
				if (!("1.2.840.10045.2.1".equals(algorithm))) 
				{
					throw new SVSException("公钥算法错误" + algorithm, SwError.SWR_INVALID_PARAMETERS);
				}
				
				ASN1Encodable parameters_obj = keyInfo.getAlgorithm().getParameters();
				if (parameters_obj == null) 
				{
					throw new SVSException("公钥参数未空", SwError.SWR_INVALID_PARAMETERS);
				}
				
				// If the parameters are not an object identifier, this cast throws. That is caught
				// below and reported as a decoding failure with SDR_UNKNOWERR.
				String parameters = ((ASN1ObjectIdentifier) parameters_obj).toString();
				if (!("1.2.156.10197.1.301".equals(parameters))) 
				{
					throw new SVSException("公钥参数错误" + parameters, SwError.SWR_INVALID_PARAMETERS);
				}
				
				// Element 1 of SubjectPublicKeyInfo is the key BIT STRING, so both input forms
				// reach the same check below.
				o = (ASN1Object)((ASN1Sequence) o).getObjectAt(1);
			}
			
			// A top-level object that is neither a SEQUENCE nor a BIT STRING, or a SEQUENCE whose
			// second element is not a BIT STRING, ends here.
			if(!(o instanceof DERBitString))
			{
				throw new SVSException("公钥DER解码失败,编码格式不正确", SwError.SWR_INVALID_PARAMETERS);
			}

			DERBitString derBit = (DERBitString) o;
			pubKey = derBit.getBytes();
			
			// Only the 65-byte uncompressed point is accepted: a leading format byte followed by
			// 32-byte X and Y. hashFile relies on this layout when it slices out the coordinates.
			if (pubKey.length != 65) 
			{
				throw new SVSException(String.format("公钥有效长度错误[%d]",pubKey.length), SwError.SWR_INVALID_PARAMETERS);
			}
		} 
		catch (SVSException e) 
		{
			// The code's own errors are rethrown unchanged, so their specific error code is not
			// replaced by the generic one below.
			throw e;
		} 
		catch (Exception e) 
		{
			// Any other failure, such as a parse error, a bad cast or a missing element, becomes a
			// decoding error with SDR_UNKNOWERR.
			logger.log(Level.SEVERE, "公钥DER解码失败,编码格式不正确," + e.getMessage(), e);
			throw new SVSException("公钥DER解码失败,编码格式不正确," + e.getMessage(),
					SwError.SDR_UNKNOWERR);
		} 
		finally 
		{
			// The parser is closed on every path. A failure to close is only logged, so it cannot
			// mask the result or the original exception.
			if (asn1Parser != null) 
			{
				try {
					asn1Parser.close();
				} catch (IOException e) {
					logger.log(Level.SEVERE, e.getMessage(), e);
				}
			}
		}
		return pubKey;
	}

	/**
	 * Returns the complete DER encoding of the key BIT STRING, including its tag, length and
	 * unused-bits byte. This is unlike d2i_sm2Pubkey, which returns only the content bytes and
	 * checks no identifiers.
	 */
	protected static byte[] getBitStrFromX509(byte[] publicKey)
			throws SVSException 
	{
		try {
			ASN1Sequence seq = ASN1Sequence.getInstance(publicKey);

			// This assumes element 1 is a BIT STRING. A bad cast, a missing element or a parse
			// error are all wrapped into SVSException with the cause kept.
			return ((DERBitString) seq.getObjectAt(1)).getEncoded();
		} catch (Exception e) {
			throw new SVSException(e.getMessage(), e);
		}
	}
	
	/**
	 * 对文件内容求hash
	 * @param fileName 文件名
	 * @param hashAlgorithmID 摘要算法标识
	 * @param publicKey DER编码的SM2公钥，仅在SM3算法且同时给出用户ID时使用
	 * @param userID 用户标识
	 * @return hash值
	 */
	public static byte[] hashFile(String fileName, int hashAlgorithmID, byte[] publicKey, byte[] userID) throws SVSException
	{
		// The name and algorithm are validated before any file is opened, so bad parameters never
		// touch the file system.
		if (fileName == null || fileName.length() == 0) 
		{
			logger.severe("文件名为空或长度为0");
			throw new SVSException("文件名为空或长度为0", SwError.SWR_INVALID_PARAMETERS);
		}
		
		// This is the same digest set that checkDigestAlg allows for RSA.
		if (hashAlgorithmID != GlobalData.SGD_SM3 && hashAlgorithmID != GlobalData.SGD_SHA1
		&& hashAlgorithmID != GlobalData.SGD_SHA256 && hashAlgorithmID != GlobalData.SGD_SHA512
		&& hashAlgorithmID != GlobalData.SGD_SHA384 && hashAlgorithmID != GlobalData.SGD_SHA224
		&& hashAlgorithmID != GlobalData.SGD_MD5) 
		{
			String errInfo = String.format("不支持的HASH算法[0x%08x]", hashAlgorithmID);
			logger.severe(errInfo);
			throw new SVSException(errInfo,
					SwError.SWR_INVALID_PARAMETERS);
		}
		
		byte[] hashValue = null;
		FileInputStream fis = null;
		BufferedInputStream in = null;

		try
		{
			fis = new FileInputStream(fileName);
			in = new BufferedInputStream(fis);

			// The output buffer takes its size from the digest, so one path serves every
			// algorithm.
			Digest digest = HashFactory.getInstance(hashAlgorithmID);
			hashValue = new byte[digest.getDigestSize()];

			// 对sm3算法，若输入公钥数据和用户ID，则先将公钥和用户ID加入摘要
			if (hashAlgorithmID == GlobalData.SGD_SM3 && publicKey != null && publicKey.length > 0 && userID != null && userID.length > 0) 
			{
				logger.log(Level.INFO, "sm3 with pubkey and userID");

				// Decoding enforces the 65-byte form. Bad key material throws from here before any
				// file data is read.
				publicKey = d2i_sm2Pubkey(publicKey);

				byte[] xBuf = Bytes.subbytes(publicKey, 1, 32);
				byte[] yBuf = Bytes.subbytes(publicKey, 33, 32);

				// The coordinates are turned into non-negative integers, so a byte with the high
				// bit set is not read as a sign.
				BigInteger x = BigIntegerUtil.toPositiveInteger(xBuf);
				BigInteger y = BigIntegerUtil.toPositiveInteger(yBuf);

				((SM3Digest) digest).addId(x, y, userID);
			}

			// The file is read in 1024-byte chunks, so memory use does not grow with file size. An
			// empty file hashes only what was added before the loop.
			byte[] temp = new byte[1024];
			int size = 0;
			while ((size = in.read(temp)) != -1) 
			{
				digest.update(temp, 0, size);
			}
			digest.doFinal(hashValue, 0);
		} 
		catch (CryptoException e) 
		{
			String errInfo = String.format("不支持的HASH算法[0x%08x]", hashAlgorithmID);
			logger.log(Level.SEVERE, errInfo, e);
			throw new SVSException(errInfo, e, e.getErrno());
		} 
		catch (FileNotFoundException e) 
		{
			logger.log(Level.SEVERE, "文件" + fileName + "不存在", e);
			throw new SVSException("文件" + fileName + "不存在", e);
		} 
		catch (IOException e) 
		{
			logger.log(Level.SEVERE, "IO异常", e);
			throw new SVSException("IO异常", e);
		} 
		finally 
		{
			// The buffered stream is closed first and then the file stream. Each close failure is
			// only logged, so the hash result or the earlier exception still wins.
			if (in != null) 
			{
				try {
					in.close();
				} catch (IOException e) {
					logger.log(Level.SEVERE, e.getMessage(), e);
				}
			}

			if (fis != null) 
			{
				try {
					fis.close();
				} catch (IOException e) {
					logger.log(Level.SEVERE, e.getMessage(), e);
				}
			}
		}

		return hashValue;
	}

	/** 转sm2的签名值的格式 */
	protected static byte[] transSM2SignStructureGM2Der(byte[] signedData)
			throws SVSException {
		// The input must be exactly 64 bytes, r followed by s. signedData must not be null, since
		// its length is read at once.
		if (signedData.length != 64) {
			String errInfo = String.format("签名值长度错误[%d]", signedData.length);
			throw new SVSException(errInfo,
					SwError.SWR_INVALID_PARAMETERS);
		}

		// Each half is a 32-byte big-endian value.
		byte[] r = Arrays.copyOf(signedData, 32);
		byte[] s = Arrays.copyOfRange(signedData, 32, 64);

		// Signum 1 makes r and s positive even when their first byte is 0x80 or above, so the
		// encoder never sees a negative integer.
		SM2SignStructure_SWSVS sm2SignSt = new SM2SignStructure_SWSVS(new BigInteger(
				1, r), new BigInteger(1, s));

		try 
		{
			// The structure's encoding is returned as produced, and an IOException from encoding
			// is wrapped with its cause.
			return sm2SignSt.getEncoded();
		} 
		catch (IOException e) 
		{
			throw new SVSException(e.getMessage(), e);
		}
	}
}
