package com.quatetix.svs;
import com.quatetix.device2.Digest;
import com.quatetix.device2.HashFactory;
import com.quatetix.device2.bean.config.Profile;
import com.quatetix.device2.crypto.CryptoException;
import com.quatetix.device2.digests.SM3Digest;
import com.quatetix.net.log.logging.Level;
import com.quatetix.svs.bean.HashContext;
import com.quatetix.svs.cmd.SVSCmd;
import com.quatetix.swsvs.util.BigIntegerUitl;
import com.quatetix.swsvs.util.ByteUtil;
import com.quatetix.swsvs.util.Bytes;
import java.math.BigInteger;
import java.util.Arrays;

/**
 * Each method validates its arguments, logs failures at severe level and throws SVSException.
 * Argument errors use code 16842757, and device failures keep the CryptoException errno and cause.
 */
public class CryptoImpl extends SVSCrypto {

	@Override
	public byte[] getCert(int keyType, String keyLabel) throws SVSException {
		try {
			// 验证密钥类型正确性
			SVSUtils.checkKeyType(keyType);
		} catch (SVSException e) {
			logger.severe(e.getMessage());
			throw e;
		}

		// 密钥标签：不能为空，长度不超过128字节
		if (keyLabel == null || keyLabel.length() == 0) {
			logger.severe("密钥标签为空");
			throw new SVSException("密钥标签为空", 16842757);
		}

		// The limit counts Java chars, not the bytes produced by getBytesByCharset, so a label of
		// 128 multi-byte characters passes this check.
		if (keyLabel.length() > 128) {
			String errInfo = String.format("密钥标签长度错误[%d]，长度小于%d字节", keyLabel.length(), 128);
			logger.severe(errInfo);
			throw new SVSException(errInfo, 16842757);
		}

		byte[] signCert = null;
		try {
			signCert = SVSCmd.getSignCert(keyType, ByteUtil.getBytesByCharset(keyLabel));
		} catch (CryptoException e) {
			logger.severe("获取证书错误: " + e.getMessage());
			throw new SVSException("获取证书错误: " + e.getMessage(), e, e.getErrno());
		}

		return signCert;
	}

	@Override
	public byte[] saf_Hash(int algoType, byte[] data, byte[] publicKey, byte[] userID) throws SVSException {
		// 待HASH的数据不可为空
		if (data == null || data.length == 0) {
			logger.severe("数据不能为空");
			throw new SVSException("数据不能为空", 16842757);
		}

		byte[] digest;
		// This is a one-shot wrapper over init, update and final. Any SVSException from them is
		// wrapped again with the inner message and errno.
		try {
			HashContext ctx = saf_HashInit(algoType, publicKey, userID);
			saf_HashUpdate(ctx, data);
			digest = saf_HashFinal(ctx);
		} catch (SVSException e) {
			logger.severe("HASH运算失败: " + e.getMessage());
			throw new SVSException("HASH运算失败: " + e.getMessage(), e, e.getErrno());
		}

		return digest;
	}

	@Override
	public HashContext saf_HashInit(int algorithmType, byte[] publicKey, byte[] userID) throws SVSException {
		HashContext hashContext = new HashContext();
		try {
			// SM3：公钥和id必须同时为空或同时不为空
			if (algorithmType == 1) {
				// For SM3 the public key and ID must both be present or both be absent. Supplying
				// only one is rejected rather than silently hashing without ZA.
				if (((publicKey == null || publicKey.length == 0) && userID != null && userID.length > 0) ||
						(publicKey != null && publicKey.length > 0 && (userID == null || userID.length == 0))) {
					logger.severe("SM3算法公钥或id错误");
					throw new SVSException("SM3算法公钥或id错误：", 16842757);
				}
			}
			// The hash mode is read again in update and final. It must not change between init and
			// final, because local mode fills only the digest and remote mode fills only the
			// algorithm ID and context bytes.
			if (Profile.getHashMode() == 0) {
				Digest d = HashFactory.getInstance(algorithmType);
				// 通过userId和publicKey初始化
				// 计算ZA
				if (algorithmType == 1 &&
						(publicKey != null && publicKey.length > 0) &&
						(userID != null && userID.length > 0)) {
					logger.log(Level.INFO, "sm3 with pubkey and userID");
					publicKey = SVSUtils.d2i_sm2Pubkey(publicKey);
					// The leading byte of the decoded key is skipped. X is bytes 1–32 and Y is
					// bytes 33–64, so the key must hold at least 65 bytes.
					byte[] xBuf = Bytes.subbytes(publicKey, 1, 32);
					byte[] yBuf = Bytes.subbytes(publicKey, 33, 32);
					BigInteger x = BigIntegerUitl.toPositiveInteger(xBuf);
					BigInteger y = BigIntegerUitl.toPositiveInteger(yBuf);
					// This cast relies on the factory returning an SM3Digest for algorithm type 1.
					// addId prefixes ZA before any data is hashed.
					SM3Digest sm3 = (SM3Digest) d;
					sm3.addId(x, y, userID);
				}
				hashContext.setDigest(d);
			} else {
				byte[] hashCtxVal = null;
				if (algorithmType == 1 &&
						(publicKey != null && publicKey.length > 0) &&
						(userID != null && userID.length > 0)) {
					logger.log(Level.INFO, "sm3 with pubkey and userID");
					byte[] pubKeySt = SVSUtils.d2i_sm2Pubkey(publicKey);
					// 公钥结构：4字节位长 + X + Y
					byte[] pubKeyPac = new byte[68];
					byte[] bits = Bytes.int2bytes(256);
					System.arraycopy(bits, 0, pubKeyPac, 0, bits.length);
					// This copies everything after the leading byte to offset bits.length. It fits
					// only when int2bytes yields 4 bytes and the decoded key is exactly 65 bytes
					// (4 + 64 = 68).
					System.arraycopy(pubKeySt, 1, pubKeyPac, bits.length, pubKeySt.length - 1);

					publicKey = pubKeyPac;
					hashCtxVal = SVSCmd.sdf_HashInit(algorithmType, publicKey, userID);
				} else {
					// 不带公钥和id的摘要
					hashCtxVal = SVSCmd.sdf_HashInit(algorithmType, null, null);
				}
				hashContext.setHashAlgorithmID(algorithmType);
				hashContext.setHashContext(hashCtxVal);
			}
		} catch (CryptoException e) {
			logger.severe("杂凑运算初始化失败：" + e.getMessage());
			throw new SVSException("杂凑运算初始化失败：" + e.getMessage(), e, e.getErrno());
		}
		return hashContext;
	}

	@Override
	public void saf_HashUpdate(HashContext hashContext, byte[] data) throws SVSException {
		if (hashContext == null) {
			logger.severe("杂凑上下文不能为空");
			throw new SVSException("杂凑上下文不能为空", 16842757);
		}

		// 待HASH的数据不可为空
		if (data == null || data.length == 0) {
			logger.severe("数据不能为空");
			throw new SVSException("数据不能为空", 16842757);
		}

		try {
			// 本机模式
			if (Profile.getHashMode() == 0) {
				// The Digest object carries the running state, so nothing is written back to the
				// context in local mode.
				hashContext.getDigest().update(data, 0, data.length);
			}
			// 远程模式
			else {
				byte[] hashCtxVal = hashContext.getHashContext();
				// Data is sent in chunks of at most 30720 bytes. For example, 70000 bytes go as
				// 30720, 30720 and 8560.
				int count = 30 * 1024;
				int len = data.length;
				while (len > 0) {
					byte[] tmpData = null;
					int index = data.length - len;
					if (len >= count) {
						tmpData = Arrays.copyOfRange(data, index, index + count);
						len -= count;
					} else {
						tmpData = Arrays.copyOfRange(data, index, index + len);
						// This sets len to 0 and ends the loop after the last partial chunk.
						len -= len;
					}

					// Each call returns the updated context, which must be fed into the next
					// chunk. Chunks therefore go strictly in order.
					hashCtxVal = SVSCmd.sdf_HashUpdate(hashContext.getHashAlgorithmID(), tmpData, hashCtxVal);
				}

				// The context is stored only after every chunk succeeds. If a chunk fails, the
				// hash context keeps the value it had before this call.
				hashContext.setHashContext(hashCtxVal);
			}
		} catch (CryptoException e) {
			logger.severe("杂凑运算更新数据失败: " + e.getMessage());
			throw new SVSException("杂凑运算更新数据失败: " + e.getMessage(), e, e.getErrno());
		}
	}

	@Override
	public byte[] saf_HashFinal(HashContext hashContext) throws SVSException {
		if (hashContext == null) {
			logger.severe("杂凑上下文不能为空");
			throw new SVSException("杂凑上下文不能为空", 16842757);
		}

		byte[] digest = null;
		try {
			// 本机运算
			if (Profile.getHashMode() == 0) {
				// The output buffer is sized by the digest itself, so it needs no
				// algorithm-specific length.
				digest = new byte[hashContext.getDigest().getDigestSize()];
				hashContext.getDigest().doFinal(digest, 0);
			}
			// 远程模式
			else {
				// Remote finalisation uses the algorithm ID saved at init together with the last
				// context returned by update.
				digest = SVSCmd.sdf_HashFinal(hashContext.getHashAlgorithmID(), hashContext.getHashContext());
			}
		} catch (CryptoException e) {
			logger.severe("杂凑运算结束失败: " + e.getMessage());
			throw new SVSException("杂凑运算结束失败: " + e.getMessage(), e, e.getErrno());
		}

		return digest;
	}

	@Override
	public byte[] saf_EccPublicKeyEnc(byte[] publicKey, int algorithmID, byte[] data) throws SVSException {
		// 公钥不能为空
		if (publicKey == null || publicKey.length == 0) {
			logger.severe("公钥不能为空");
			throw new SVSException("公钥不能为空", 16842757);
		}

		// 验证非对称算法标识的正确性
		try {
			SVSUtils.checkAsymm(algorithmID, 131328);
		} catch (SVSException e) {
			logger.severe(e.getMessage());
			throw e;
		}

		// 输入缓冲区不可以为空，长度不可以超过指定长度
		if (data == null || data.length == 0) {
			logger.severe("明文数据不能为空");
			throw new SVSException("明文数据不能为空", 16842757);
		}
		// Plaintext for SM2 public-key encryption is limited to 136 bytes. The same limit applies
		// to certificate-based encryption.
		if (data.length > 136) {
			String errInfo = String.format("数据长度不超过136[%d]", data.length);
			logger.severe(errInfo);
			throw new SVSException(errInfo, 16842757);
		}

		try {
			return SVSCmd.saf_Sm2PublicKeyEnc(publicKey, algorithmID, data);
		} catch (CryptoException e) {
			logger.severe("ECC公钥加密失败：" + e.getMessage());
			throw new SVSException("ECC公钥加密失败：" + e.getMessage(), e, e.getErrno());
		}
	}

	@Override
	public byte[] saf_EccPublicKeyEncByCert(byte[] certificate, int algorithmID, byte[] data) throws SVSException {
		// 数字证书不能为空
		if (certificate == null || certificate.length == 0) {
			logger.severe("数字证书不能为空");
			throw new SVSException("数字证书不能为空", 16842757);
		}

		// 验证非对称算法标识的正确性
		try {
			SVSUtils.checkAsymm(algorithmID, 131328);
		} catch (SVSException e) {
			logger.severe(e.getMessage());
			throw e;
		}

		// 输入缓冲区不可以为空，长度不可以超过指定长度
		if (data == null || data.length == 0) {
			logger.severe("明文数据不能为空");
			throw new SVSException("明文数据不能为空", 16842757);
		}
		if (data.length > 136) {
			String errInfo = String.format("数据长度不超过136[%d]", data.length);
			logger.severe(errInfo);
			throw new SVSException(errInfo, 16842757);
		}

		try {
			return SVSCmd.sm2EncryptData(certificate, algorithmID, data);
		} catch (CryptoException e) {
			logger.severe("基于证书的ECC公钥加密失败：" + e.getMessage());
			throw new SVSException("基于证书的ECC公钥加密失败：" + e.getMessage(), e, e.getErrno());
		}
	}

	@Override
	public byte[] saf_EccPrivateKeyDec(byte[] containerName, int algorithmID, byte[] data) throws SVSException {
		// 密钥容器名
		if (containerName == null || containerName.length == 0) {
			logger.severe("密钥容器名不能为空");
			throw new SVSException("密钥容器名不能为空", 16842757);
		}

		// 密钥容器名长度不超过128字节
		if (containerName.length > 128) {
			String errInfo = String.format("密钥容器长度错误[%d]，长度小于%d字节", containerName.length, 128);
			logger.severe(errInfo);
			throw new SVSException(errInfo, 16842757);
		}

		// 密文数据不能为空
		if (data == null || data.length == 0) {
			logger.severe("密文数据不能为空");
			throw new SVSException("密文数据不能为空", 16842757);
		}

		// 验证密钥使用权限的正确性
		try {
			SVSUtils.checkKeyUsage(algorithmID, 131328);
		} catch (SVSException e) {
			logger.severe(e.getMessage());
			throw e;
		}

		try {
			return SVSCmd.sm2DecryptData(containerName, algorithmID, data);
		} catch (CryptoException e) {
			logger.severe("ECC私钥解密失败：" + e.getMessage());
			throw new SVSException("ECC私钥解密失败：" + e.getMessage(), e, e.getErrno());
		}
	}

	@Override
	public boolean saf_VerifyCertificate(byte[] userCert) throws SVSException {
		boolean result = false;
		// 数字证书不可为空
		if (userCert == null || userCert.length == 0) {
			logger.severe("用户证书不能为空");
			throw new SVSException("用户证书不能为空", 16842757);
		}

		try {
			result = SVSCmd.saf_VerifyCertificate(userCert);
		} catch (CryptoException e) {
			logger.severe("验证用户证书失败: " + e.getMessage());
			throw new SVSException("验证用户证书失败: " + e.getMessage(), e, e.getErrno());
		}

		return result;
	}

	@Override
	public byte[] saf_GetRsaPublicKey(byte[] containerName, int keyUsage) throws SVSException {
		// 密钥容器名：不能为空，长度不超过128字节
		if (containerName == null || containerName.length == 0) {
			logger.severe("密钥标签为空");
			throw new SVSException("密钥标签为空", 16842757);
		}
		if (containerName.length > 128) {
			String errInfo = String.format("密钥容器长度错误[%d]，长度小于%d字节", containerName.length, 128);
			logger.severe(errInfo);
			throw new SVSException(errInfo, 16842757);
		}

		// 验证密钥使用权限的正确性
		try {
			// RSA key usage is checked against 65536. ECC methods use 131328.
			SVSUtils.checkKeyUsage(keyUsage, 65536);
		} catch (SVSException e) {
			logger.severe(e.getMessage());
			throw e;
		}

		byte[] publicKey = null;
		try {
			publicKey = SVSCmd.saf_GetRsaPublicKey(containerName, keyUsage);
		} catch (CryptoException e) {
			logger.severe("获取出符合PKCS1的RSA公钥失败: " + e.getMessage());
			throw new SVSException("获取出符合PKCS1的RSA公钥失败: " + e.getMessage(), e, e.getErrno());
		}

		return publicKey;
	}

	@Override
	public byte[] saf_GetEccPublicKey(byte[] containerName, int keyUsage) throws SVSException {
		// 密钥容器名：不能为空，长度不超过128字节
		if (containerName == null || containerName.length == 0) {
			logger.severe("容器名为空");
			throw new SVSException("容器名为空", 16842757);
		}
		if (containerName.length > 128) {
			String errInfo = String.format("密钥容器长度错误[%d]，长度小于%d字节", containerName.length, 128);
			logger.severe(errInfo);
			throw new SVSException(errInfo, 16842757);
		}

		// 验证密钥使用权限的正确性
		try {
			SVSUtils.checkKeyUsage(keyUsage, 131328);
		} catch (SVSException e) {
			logger.severe(e.getMessage());
			throw e;
		}

		byte[] sm2PubKey;
		try {
			sm2PubKey = SVSCmd.saf_GetSM2PublicKey(containerName, keyUsage);
		} catch (CryptoException e) {
			logger.severe("取出SM2公钥失败: " + e.getMessage());
			throw new SVSException("取出SM2公钥失败: " + e.getMessage(), e, e.getErrno());
		}

		return sm2PubKey;
	}


	@Override
	public byte[] saf_Pkcs7_EncodeData(byte[] signContainerName, int signKeyUsage,
									   byte[] signerCertificate, int sigestAlgorithms,
									   byte[] encCertificate, int symmAlgorithm, byte[] data)
			throws SVSException {
		// Key access status is checked before the null and length checks below.
		SVSUtils.checkKeyAccessStatus(signContainerName);

		// 签名私钥的容器名不可为空，长度不超过128字节
		if (signContainerName == null || signContainerName.length == 0) {
			logger.severe("签名私钥的容器名为空");
			throw new SVSException("签名私钥的容器名为空", 16842757);
		}
		if (signContainerName.length > 128) {
			String errInfo = String.format("密钥容器长度错误[%d]，长度小于%d字节", signContainerName.length, 128);
			logger.severe(errInfo);
			throw new SVSException(errInfo, 16842757);
		}

		// 验证密钥使用权限的正确性
		try {
			SVSUtils.checkKeyUsage(signKeyUsage, 65536);
		} catch (SVSException e) {
			logger.severe(e.getMessage());
			throw e;
		}

		// 签名者证书不能为NULL
		if (signerCertificate == null || signerCertificate.length == 0) {
			logger.severe("签名者证书为空");
			throw new SVSException("签名者证书为空", 16842757);
		}


		// 验证摘要算法的正确性
		try {
			// The digest algorithm is checked against the same value as the signing key usage.
			SVSUtils.checkDigestAlg(sigestAlgorithms, 65536);
		} catch (SVSException e) {
			logger.severe(e.getMessage());
			throw e;
		}

		// 接收者证书
		if (encCertificate == null || encCertificate.length == 0) {
			logger.severe("接收者证书为空");
			throw new SVSException("接收者证书为空", 16842757);
		}

		// 验证对称算法标识
		try {
			SVSUtils.checkSymmAlg(symmAlgorithm);
		} catch (SVSException e) {
			logger.severe(e.getMessage());
			throw e;
		}

		// 原始数据不能为空
		if (data == null || data.length == 0) {
			logger.severe("原始数据为空");
			throw new SVSException("原始数据为空", 16842757);
		}

		try {
			return SVSCmd.saf_Pkcs7_EncodeData(signContainerName, signKeyUsage, signerCertificate,
					sigestAlgorithms, encCertificate, symmAlgorithm, data);
		} catch (CryptoException e) {
			logger.severe("编码PKCS7格式的带签名的数字信封数据失败: " + e.getMessage());
			throw new SVSException("编码PKCS7格式的带签名的数字信封数据失败: " + e.getMessage(), e, e.getErrno());
		}
	}
}
