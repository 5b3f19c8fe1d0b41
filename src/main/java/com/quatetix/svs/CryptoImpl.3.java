package com.quatetix.svs;

import com.quatetix.device2.crypto.CryptoException;
import com.quatetix.svs.cmd.SVSCmd;
import com.quatetix.swsvs.util.Bytes;
import java.nio.charset.Charset;
import java.util.Map;

/**
 * Each method checks every argument before calling SVSCmd. All argument errors throw SVSException
 * with code 16842757 after logging.
 */
public class CryptoImpl extends SVSCrypto {

    @Override
    public Map<String, byte[]> UnionAppDecAndEnvelopedMessage_EncKey(String rootKeyA, String rootKeyB,
			String rootKeyC, String wallet, String fixedValue, String publicKey, String certName, int envelopMode,
			String dgtlEnvlp, String contextId, String certNameEnv, String certPK) throws SVSException {
		if (rootKeyA == null || rootKeyA.isEmpty()) {
			logger.severe("根密钥A不能为空或长度为0");
			throw new SVSException("根密钥A不能为空或长度为0", 16842757);
		}
		// Lengths are counted in bytes of the platform default charset, not in characters. A root
		// key must be 32 bytes, for example 32 hex digits. The length check runs before the hex
		// check, so a wrong-length value reports the length error.
		byte[] rooKey_a = rootKeyA.getBytes(Charset.defaultCharset());
		if (rooKey_a.length != 32) {
			String errMsg = String.format("根密钥A长度错误[%d]", rooKey_a.length);
			logger.severe(errMsg);
			throw new SVSException(errMsg, 16842757);
		}

		if (!Bytes.checkBytesHex(rooKey_a)) {
			logger.severe("根密钥A需要是Hex编码");
			throw new SVSException("根密钥A需要是Hex编码", 16842757);
		}

		if (rootKeyB == null || rootKeyB.isEmpty()) {
			logger.severe("根密钥B不能为空");
			throw new SVSException("根密钥B不能为空或长度为0", 16842757);
		}
		byte[] rooKey_b = rootKeyB.getBytes(Charset.defaultCharset());
		if (rooKey_b.length != 32) {
			String errMsg = String.format("根密钥B长度错误[%d]", rooKey_b.length);
			logger.severe(errMsg);
			throw new SVSException(errMsg, 16842757);
		}

		if (!Bytes.checkBytesHex(rooKey_b)) {
			logger.severe("根密钥B需要是Hex编码");
			throw new SVSException("根密钥B需要是Hex编码", 16842757);
		}

		if (rootKeyC == null || rootKeyC.isEmpty()) {
			logger.severe("根密钥C不能为空或长度为0");
			throw new SVSException("根密钥C不能为空或长度为0", 16842757);
		}
		byte[] rooKey_c = rootKeyC.getBytes(Charset.defaultCharset());
		if (rooKey_c.length != 32) {
			String errMsg = String.format("根密钥C长度错误[%d]", rooKey_c.length);
			logger.severe(errMsg);
			throw new SVSException(errMsg, 16842757);
		}

		if (!Bytes.checkBytesHex(rooKey_c)) {
			logger.severe("根密钥C需要是Hex编码");
			throw new SVSException("根密钥C需要是Hex编码", 16842757);
		}

		if (wallet == null || wallet.isEmpty()) {
			logger.severe("钱包ID不能为空或长度为0");
			throw new SVSException("钱包ID不能为空或长度为0", 16842757);
		}

		byte[] key_idx = wallet.getBytes(Charset.defaultCharset());
		if (key_idx.length != 16) {
			String errMsg = String.format("钱包关联码长度错误[%d]", key_idx.length);
			logger.severe(errMsg);
			throw new SVSException(errMsg, 16842757);
		}

		if (!Bytes.checkBytesHex(key_idx)) {
			logger.severe("钱包关联码需要是Hex编码");
			throw new SVSException("钱包关联码需要是Hex编码", 16842757);
		}

		byte[] rand_val = null;
		if (fixedValue == null || fixedValue.isEmpty()) {
			logger.severe("固定值不能为空或长度为0");
			throw new SVSException("固定值不能为空或长度为0", 16842757);
		} else if (!fixedValue.equals("8000000000000000")) {
			logger.severe("固定值不正确");
			throw new SVSException("固定值不正确", 16842757);
		} else {
			rand_val = fixedValue.getBytes(Charset.defaultCharset());
			if (rand_val.length != 16) {
				String errMsg = String.format("固定值长度错误[%d]", rand_val.length);
				logger.severe(errMsg);
				throw new SVSException(errMsg, 16842757);
			}
		}
		byte[] pub_key = null;
		byte[] app_id = null;
		// Blank means null or whitespace-only. Exactly one of publicKey and certName must be
		// non-blank, and the other argument's array stays null when passed to the command.
		if ((publicKey == null || publicKey.trim().isEmpty()) && (certName == null || certName.trim().isEmpty())) {
			logger.severe("公钥和证书名不能为空或长度为0");
			throw new SVSException("公钥和证书名不能为空或长度为0", 16842757);
		} else if (publicKey != null && !publicKey.trim().isEmpty() && certName != null && !certName.trim().isEmpty()) {
			logger.severe("公钥和证书名同时只存在一个,不能同时存在");
			throw new SVSException("公钥和证书名同时只存在一个,不能同时存在", 16842757);
		} else if (publicKey != null && !publicKey.trim().isEmpty()) {
			pub_key = publicKey.getBytes(Charset.defaultCharset());
			if (pub_key.length != 128) {
				String errMsg = String.format("公钥长度错误[%d]", pub_key.length);
				logger.severe(errMsg);
				throw new SVSException(errMsg, 16842757);
			}

			if (!Bytes.checkBytesHex(pub_key)) {
				logger.severe("公钥需要是Hex编码");
				throw new SVSException("公钥需要是Hex编码", 16842757);
			}
		} else {
			app_id = certName.getBytes(Charset.defaultCharset());
			// The certificate name must be at most 127 bytes; 128 or more is rejected.
			if (app_id.length >= 128) {
				String errMsg = String.format("证书应用名长度错误[%d]", app_id.length);
				logger.severe(errMsg);
				throw new SVSException(errMsg, 16842757);
			}
		}

		byte[] dgtl_envlp = null;
		byte[] context_id = null;
		byte[] cert_name_env = null;
		byte[] cert_pk = null;

		// the envelope parameters are only checked when a digital envelope is given
		if (dgtlEnvlp != null && !dgtlEnvlp.trim().isEmpty()) {
			dgtl_envlp = dgtlEnvlp.getBytes(Charset.defaultCharset());
			if (contextId != null && !contextId.trim().isEmpty()) {
				context_id = contextId.getBytes(Charset.defaultCharset());
				if (context_id.length != 16) {
					String errMsg = String.format("钱包关联码长度错误[%d]", context_id.length);
					logger.severe(errMsg);
					throw new SVSException(errMsg, 16842757);
				}

				if (!Bytes.checkBytesHex(context_id)) {
					logger.severe("钱包关联码需要是Hex编码");
					throw new SVSException("钱包关联码需要是Hex编码", 16842757);
				}
			}

			// Inside an envelope, exactly one of certNameEnv and certPK must be non-blank.
			// contextId is optional, but when present it must be 16 hex characters.
			if (certNameEnv != null && !certNameEnv.trim().isEmpty()) {
				if (certPK != null && !certPK.trim().isEmpty()) {
					logger.severe("证书应用名不能与证书同时存在");
					throw new SVSException("证书应用名不能与证书同时存在", 16842757);
				}
				cert_name_env = certNameEnv.getBytes(Charset.defaultCharset());
				if (cert_name_env.length >= 128) {
					String errMsg = String.format("证书应用名长度错误[%d]", cert_name_env.length);
					logger.severe(errMsg);
					throw new SVSException(errMsg, 16842757);
				}
			} else {
				if (certPK == null || certPK.trim().isEmpty()) {
					logger.severe("证书应用名不能与证书同时为空");
					throw new SVSException("证书应用名不能与证书同时为空", 16842757);
				}
				cert_pk = certPK.getBytes(Charset.defaultCharset());
				if (certPK.length() > 10240) {
					logger.severe("证书最大为10K");
					throw new SVSException("证书应用名不能与证书同时为空", 16842757);
				}
			}
		}


		try {
			Map stringHashMap = SVSCmd.UnionAppDecAndEnvelopedMessage_EncKey(rooKey_a, rooKey_b, rooKey_c, key_idx, rand_val,
					pub_key, app_id, envelopMode, dgtl_envlp, context_id, cert_name_env, cert_pk);
			return stringHashMap;
		} catch (CryptoException e) {
			logger.severe("硬钱包个人化密钥加密错误: " + e.getMessage());
			// Device errors are rethrown with their original errno and cause, so callers see the
			// device error code rather than 16842757.
			throw new SVSException("硬钱包个人化密钥加密错误: " + e.getMessage(), e, e.getErrno());
		}
	}


    @Override
	public Map<String, Object> UnionAppEncAndDecData(int encmode, int sm4Index, String[] inData, String macData)
			throws SVSException {
		if (encmode != 0 && encmode != 1) {
			String errMsg = String.format("不支持的加解密模式[0x%08x]", encmode);
			logger.severe(errMsg);
			throw new SVSException(errMsg, 16842757);
		}

		if (inData == null || inData.length == 0) {
			logger.severe("业务数据数组不能为空或长度为0");
			throw new SVSException("业务数据数组不能为空或长度为0", 16842757);
		}
		byte[][] in_cmdData = new byte[inData.length][];

		for (int i = 0; i < inData.length; i++) {
			// The index in the error message is zero-based, so the first element is reported as 0.
			if (inData[i] == null || inData[i].length() == 0) {
				logger.severe("第" + i + "个业务数据不能为空或长度为0");
				throw new SVSException("第" + i + "个业务数据不能为空或长度为0", 16842757);
			}
			in_cmdData[i] = inData[i].getBytes(Charset.defaultCharset());
		}
		// Business data is hex-checked only when decrypting (mode 1); in mode 0 any non-empty
		// string is accepted.
		if (encmode == 1) {
			for (int i = 0; i < in_cmdData.length; i++) {
				if (!Bytes.checkBytesHex(in_cmdData[i])) {
					logger.severe("解密时第" + i + "个业务数据需要是Hex编码");
					throw new SVSException("解密时第" + i + "个业务数据需要是Hex编码", 16842757);
				}
			}
		}
		// Mode 0 passes an empty array, not null, as the MAC. Mode 1 requires a 64-byte MAC, for
		// example 64 hex digits.
		byte[] mac_val = new byte[0];
		if (encmode == 1) {
			if (macData == null || macData.length() == 0) {
				logger.severe("MAC密文值不能为空或长度为0");
				throw new SVSException("MAC密文值不能为空或长度为0", 16842757);
			}
			mac_val = macData.getBytes(Charset.defaultCharset());
			if (mac_val.length != 64) {
				String errMsg = String.format("MAC密文值长度错误[%d]", mac_val.length);
				logger.severe(errMsg);
				throw new SVSException(errMsg, 16842757);
			}
			if (!Bytes.checkBytesHex(mac_val)) {
				logger.severe("MAC密文值需要是Hex编码");
				throw new SVSException("MAC密文值需要是Hex编码", 16842757);
			}
		}
		try {
			return SVSCmd.UnionAppEncAndDecData(encmode, sm4Index, in_cmdData, mac_val);
		} catch (CryptoException e) {
			logger.severe("业务数据加解密错误: " + e.getMessage());
			throw new SVSException("业务数据加解密错误: " + e.getMessage(), e, e.getErrno());
		}
	}

    @Override
	public String UnionAppDeriveAndExport(String key, String checkVal, String[] drvFctor, int sm4Index)
			throws SVSException {
		if (key == null || key.length() == 0) {
			logger.severe("主密钥不能为空或长度为0");
			throw new SVSException("主密钥不能为空或长度为0", 16842757);
		}
		byte[] masKey = key.getBytes(Charset.defaultCharset());
		if (masKey.length != 32) {
			String errMsg = String.format("主密钥长度错误[%d]", masKey.length);
			logger.severe(errMsg);
			throw new SVSException(errMsg, 16842757);
		}

		if (!Bytes.checkBytesHex(masKey)) {
			logger.severe("主密钥需要是Hex编码");
			throw new SVSException("主密钥需要是Hex编码", 16842757);
		}

		if (checkVal == null || checkVal.length() == 0) {
			logger.severe("主密钥校验值不能为空或长度为0");
			throw new SVSException("主密钥校验值不能为空或长度为0", 16842757);
		}
		// The check value must be non-empty hex, but its length is not fixed here.
		byte[] macCV = checkVal.getBytes(Charset.defaultCharset());

		if (!Bytes.checkBytesHex(macCV)) {
			logger.severe("主密钥校验值需要是Hex编码");
			throw new SVSException("主密钥校验值需要是Hex编码", 16842757);
		}

		if (drvFctor == null || drvFctor.length == 0) {
			logger.severe("离散因子数组不能为空或长度为0");
			throw new SVSException("离散因子数组不能为空或长度为0", 16842757);
		}
		byte[][] scatterfact = new byte[drvFctor.length][];

		for (int i = 0; i < drvFctor.length; i++) {
			if (drvFctor[i] == null || drvFctor[i].length() == 0) {
				logger.severe("第" + i + "个离散因子不能为空或长度为0");
				throw new SVSException("第" + i + "个离散因子不能为空或长度为0", 16842757);
			}
			byte[] scatterbytes = drvFctor[i].getBytes(Charset.defaultCharset());
			// Each derivation factor must be 32 bytes of hex, and the first bad factor stops the
			// whole call.
			if (scatterbytes.length != 32) {
				String errMsg = String.format("第[%d]个离散因子长度错误[%d]", i, scatterbytes.length);
				logger.severe(errMsg);
				throw new SVSException(errMsg, 16842757);
			}
			if (!Bytes.checkBytesHex(scatterbytes)) {
				logger.severe("第" + i + "个离散因子需要是Hex编码");
				throw new SVSException("第" + i + "个离散因子需要是Hex编码", 16842757);
			}
			scatterfact[i] = scatterbytes;
		}
		try {
			return SVSCmd.UnionAppDeriveAndExport(masKey, macCV, scatterfact, sm4Index);
		} catch (CryptoException e) {
			logger.severe("离散卡片密钥并以安全报文方式导出错误: " + e.getMessage());
			throw new SVSException("离散卡片密钥并以安全报文方式导出错误: " + e.getMessage(), e, e.getErrno());
		}
	}
}
