package com.quatetix.svs.cmd;

import com.quatetix.device2.bean.GlobalData;
import com.quatetix.device2.crypto.CryptoException;
import com.quatetix.device2.socket.NetCommunication;
import com.quatetix.device2.socket.bean.Request;
import com.quatetix.device2.socket.bean.Response;
import com.quatetix.net.log.logging.Level;
import com.quatetix.net.log.logging.Logger;
import com.quatetix.svs.bean.SIPMessage;
import com.quatetix.swsvs.util.Bytes;
import com.quatetix.swsvs.util.ConvertUtil;
import com.quatetix.swsvs.util.encoders.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/**
 * Each method packs its arguments into a request of length-prefixed fields, sends it over a new
 * NetCommunication and splits the reply by a matching layout. Field order on both sides must stay
 * exactly as written for each command code.
 */
public class SVSCmd {
	private static final Logger logger = GlobalData.log;
	
	/**
	 * 5A: returns the password cipher, the MAC data cipher and the weak password flag
	 * */
	public static Map<String, byte[]> getMacdataAndEncdataFrom5A(int index,
			byte[] walletidBytes, int sm4index,
			byte[] macdataCipher) throws CryptoException {
		
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			out.write(Bytes.int2bytes(index));
			out.write(Bytes.int2bytes(walletidBytes.length));
			out.write(walletidBytes);
			out.write(Bytes.int2bytes(sm4index));
			out.write(Bytes.int2bytes(macdataCipher.length));
			out.write(macdataCipher);
		} catch (Exception e) {
			 // Any failure while packing, including a null array argument, is logged and rethrown
			 // as a CryptoException.
			 logger.log(Level.SEVERE, e.getMessage(), e);
			throw new CryptoException(e.getMessage(), e);
		}
		// 拼包
		byte[] param = out.toByteArray();
		Request request = new Request(268437508, param);
		NetCommunication net = new NetCommunication();

		Response response = net.socketCommunication(request);
		int result = response.getErrorCode();
		// A non-zero error code ends the call with the device's error text, and no reply data is
		// parsed.
		if (result != 0) {
			throw new CryptoException(response.getErrorInfo());
		}
		// 拆包
		byte[] output = response.getData();
		Map<String, byte[]> map = new HashMap<String, byte[]>();
		// The reply is a 4-byte length, the password cipher, a 4-byte length, the MAC data cipher,
		// then 4 raw bytes kept unconverted as the weak password flag. With lengths 16 and 32, the
		// fields start at offsets 4, 24 and 56, for 60 bytes in all.
		int offset = 0;
		int pwdCipherLen = ConvertUtil
				.ByteToInt(getBytes(output, offset, 4));
		offset += 4;
		map.put("pwdCipher", getBytes(output, offset, pwdCipherLen));
		offset += pwdCipherLen;
		int macdataOutCipherLen = ConvertUtil
				.ByteToInt(getBytes(output, offset, 4));
		offset += 4;
		map.put("macdataOutCipher", getBytes(output, offset, macdataOutCipherLen));
		offset += macdataOutCipherLen;
		map.put("weakpwd", getBytes(output, offset, 4));
		
		return map;
	}

	/**
	 * 53: encrypt (mode 0) or decrypt (mode 1) data and generate HMAC
	 * */
	public static Map<String, byte[]> getDataAndSM4keyFrom53(int mode,
			byte[] data, byte[] keyValue, int keyindex, byte[] iv, byte[] keyByPK, 
			int encSM4Flag, byte[] keyByLmk, byte[] checkValue) throws CryptoException {
		
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			out.write(Bytes.int2bytes(mode));
			out.write(Bytes.int2bytes(data.length));
			out.write(data);
			out.write(Bytes.int2bytes(keyindex));
			// The key value itself is sent only for an encrypt call where both the key index and
			// encSM4Flag are 0. A positive key index sends keyByPK instead, in either mode.
			if(mode == 0 && keyindex == 0 && encSM4Flag == 0) {
				out.write(Bytes.int2bytes(keyValue.length));
				out.write(keyValue);
			}else if(keyindex > 0) {
				out.write(Bytes.int2bytes(keyByPK.length));
				out.write(keyByPK);
			}else {
				// When there is no key to send, a zero length still goes out so the IV stays at
				// the same position in the request.
				out.write(Bytes.int2bytes(0));
			}

			out.write(Bytes.int2bytes(iv.length));
			out.write(iv);
			out.write(Bytes.int2bytes(encSM4Flag));
			
			// The LMK-wrapped key and its check value are sent only for encryption with encSM4Flag
			// 1. In every other case keyByLmk and checkValue are not read and may be null.
			if(mode == 0 && encSM4Flag == 1) {
				out.write(Bytes.int2bytes(keyByLmk.length));
				out.write(keyByLmk);
				out.write(Bytes.int2bytes(checkValue.length));
				out.write(checkValue);
			}
		} catch (Exception e) {
			 logger.log(Level.SEVERE, e.getMessage(), e);
			throw new CryptoException(e.getMessage(), e);
		}
		// 拼包 
		byte[] param = out.toByteArray();
		Request request = new Request(268437509, param);
		NetCommunication net = new NetCommunication();

		Response response = net.socketCommunication(request);
		int result = response.getErrorCode();
		if (result != 0) {
			throw new CryptoException(response.getErrorInfo());
		}
		// 拆包
		byte[] output = response.getData();
		int outputLength = output.length;
		Map<String, byte[]> map = new HashMap<String, byte[]>();
		int offset = 0;
		int outDataLen = ConvertUtil
				.ByteToInt(getBytes(output, offset, 4));
		offset += 4;
		if(mode == 0)map.put("cipher", getBytes(output, offset, outDataLen));
		else map.put("dataplain", getBytes(output, offset, outDataLen));
		offset += outDataLen;
		
		// A decrypt reply carries the key value only when encSM4Flag is 0. Reading it in any other
		// case would shift the HMAC offset.
		if(mode == 1 && encSM4Flag == 0) {
			int keyValueLen = ConvertUtil
					.ByteToInt(getBytes(output, offset, 4));
			offset += 4;
			map.put("keyValue", getBytes(output, offset, keyValueLen));
			offset += keyValueLen;
		}
		
		int hmacLen = ConvertUtil
				.ByteToInt(getBytes(output, offset, 4));
		offset += 4;
		// The HMAC is always returned Base64 encoded, unlike the other entries in this map.
		map.put("hmac", Base64.encode(getBytes(output, offset, hmacLen)));
		offset += hmacLen;
		
		// These key fields are read only if bytes remain after the HMAC. A shorter reply leaves
		// them out of the map.
		if(mode == 1 && encSM4Flag == 1 && outputLength > offset) {
			// 密钥密文
			int keyByLmkLen = ConvertUtil
					.ByteToInt(getBytes(output, offset, 4));
			offset += 4;
			map.put("keyByLmk", getBytes(output, offset, keyByLmkLen));
			offset += keyByLmkLen;
			// 校验值
			int checkValueLen = ConvertUtil
					.ByteToInt(getBytes(output, offset, 4));
			offset += 4;
			map.put("checkValue", getBytes(output, offset, checkValueLen));
			offset += checkValueLen;
		}
		
		// 判断是否进行base64编码
		if(mode == 0 && outputLength > offset) {
			int flag = ConvertUtil
					.ByteToInt(getBytes(output, offset, 4));
			if(flag == 1) {
				map.put("cipher", Base64.encode(map.get("cipher")));
			}
		}

		return map;
	}

	/**
	 * 解析密文，取公钥哈希和服务端随机数
	 * */
	public static Map<String, byte[]> getPKHashAndServerRandom(byte[] pwdEncBytes) throws CryptoException {
		Map<String, byte[]> map = new HashMap<String, byte[]>();
        // Only an IOException from parsing is wrapped as "解析密文错误". Anything else thrown here
        // propagates unchanged.
        byte[] decode = Base64.decode(pwdEncBytes);
        try {
			SIPMessage sipMessage =  SIPMessage.getInstance(decode);
			map.put("PublickeyHash", sipMessage.getPublicKeyHash().getOctets());
			map.put("ServerRandom", sipMessage.getServerRandom().getOctets());
		} catch (IOException e) {
			throw new CryptoException("解析密文错误", e);
		}
		return map;
	}
	
	/**
	 * The Base64 SIP message is unpacked into the public key hash, server random, client random
	 * cipher, cipher text and extension info. The key index, wallet and SM4 index are appended
	 * after them. The reply has the same pindata, macdata and 4-byte checkpwd layout as the RH
	 * command.
	 */
	public static Map<String, byte[]> getDecryptAndEncryptFrom54(byte[] pwdEncBytes, 
			int vkIndex, byte[] walletBytes, int sm4Index) throws CryptoException {
		
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			// Decoding and parsing sit inside the try, so a malformed message is logged and
			// wrapped like any packing error.
			byte[] decode = Base64.decode(pwdEncBytes);
			SIPMessage sipMessage =  SIPMessage.getInstance(decode);
			byte[] publicKeyHashBytes = sipMessage.getPublicKeyHash().getOctets();
			out.write(Bytes.int2bytes(publicKeyHashBytes.length));
			out.write(publicKeyHashBytes);
			byte[] serverRandomBytes = sipMessage.getServerRandom().getOctets();
			out.write(Bytes.int2bytes(serverRandomBytes.length));
			out.write(serverRandomBytes);
			byte[] clientRandomBytes = sipMessage.getClientRandomCipher().getOctets();
			out.write(Bytes.int2bytes(clientRandomBytes.length));
			out.write(clientRandomBytes);
			byte[] cipherTextBytes = sipMessage.getCipherText().getOctets();
			out.write(Bytes.int2bytes(cipherTextBytes.length));
			out.write(cipherTextBytes);
			// Extension info is encoded with the JVM default charset, so its bytes depend on the
			// platform setting.
			byte[] extInfoBytes = sipMessage.getExtInfo().getString().getBytes(Charset.defaultCharset());
			out.write(Bytes.int2bytes(extInfoBytes.length));
			out.write(extInfoBytes);
			out.write(Bytes.int2bytes(vkIndex));
			out.write(Bytes.int2bytes(walletBytes.length));
			out.write(walletBytes);
			out.write(Bytes.int2bytes(sm4Index));
		} catch (Exception e) {
			 logger.log(Level.SEVERE, e.getMessage(), e);
			throw new CryptoException(e.getMessage(), e);
		}
		// 拼包 
		byte[] param = out.toByteArray();
		Request request = new Request(268437510, param);
		NetCommunication net = new NetCommunication();

		Response response = net.socketCommunication(request);
		int result = response.getErrorCode();
		if (result != 0) {
			throw new CryptoException(response.getErrorInfo());
		}
		// 拆包
		byte[] output = response.getData();
		Map<String, byte[]> map = new HashMap<String, byte[]>();
		int offset = 0;
		int pinDataLen = ConvertUtil
				.ByteToInt(getBytes(output, offset, 4));
		offset += 4;
		map.put("pindata", getBytes(output, offset, pinDataLen));
		offset += pinDataLen;
		int macdataLen = ConvertUtil
				.ByteToInt(getBytes(output, offset, 4));
		offset += 4;
		map.put("macdata", getBytes(output, offset, macdataLen));
		offset += macdataLen;
		map.put("checkpwd", getBytes(output, offset, 4));
		return map;
	}
	
	/**
	 * 数字封装验签和解封
	 * */
	public static Map<String, byte[]> UnionAppDecAndEnvelopedMessage_SYS(
			byte[] dgtlEnvlp,
			byte[] vkcertNameBytes , int vkindex,
			byte[] certNameBytes, int envelopMode)
			throws CryptoException {

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			out.write(Bytes.int2bytes(dgtlEnvlp.length));
			out.write(dgtlEnvlp);
			out.write(Bytes.int2bytes(vkindex));
			// The key certificate name is sent only when vkindex is 0. For other indexes
			// vkcertNameBytes is not read and may be null.
			if(vkindex == 0) {
				out.write(Bytes.int2bytes(vkcertNameBytes.length));
				out.write(vkcertNameBytes);
			}
			out.write(Bytes.int2bytes(certNameBytes.length));
			out.write(certNameBytes);
			out.write(Bytes.int2bytes(envelopMode));
		} catch (Exception e) {
			 logger.log(Level.SEVERE, e.getMessage(), e);
			throw new CryptoException(e.getMessage(), e);
		}
		// 拼包
		byte[] param = out.toByteArray();
		Request request = new Request(268437511, param);
		NetCommunication net = new NetCommunication();

		Response response = net.socketCommunication(request);
		int result = response.getErrorCode();
		if (result != 0) {
			throw new CryptoException(response.getErrorInfo());
		}
		// 拆包
		byte[] output = response.getData();
		Map<String, byte[]> map = new HashMap<String, byte[]>();
		int offset = 0;
		int outEnvlpLen = ConvertUtil
				.ByteToInt(getBytes(output, offset, 4));
		offset += 4;
		// Only the envelope is taken from the reply, and any bytes after it are ignored.
		map.put("outEnvlp", getBytes(output, offset, outEnvlpLen));

		return map;
	}
	
	/**
	 * 数字封装验签和解封
	 */
	public static Map<String, byte[]> UnionAppDecAndEnvelopedMessage_RH(
			byte[] encpinblock,
			byte[] dgtlEnvlp,
			byte[] srcwalletBytes,
			byte[] certNameBytes, int vkindex , byte[] walletBytes, int sm4Index)
			throws CryptoException {

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			out.write(Bytes.int2bytes(encpinblock.length));
			out.write(encpinblock);
			out.write(Bytes.int2bytes(dgtlEnvlp.length));
			out.write(dgtlEnvlp);
			out.write(Bytes.int2bytes(srcwalletBytes.length));
			out.write(srcwalletBytes);
			out.write(Bytes.int2bytes(vkindex));
			// As above, certNameBytes is read only when vkindex is 0.
			if(vkindex == 0) {
				out.write(Bytes.int2bytes(certNameBytes.length));
				out.write(certNameBytes);
			}
			out.write(Bytes.int2bytes(walletBytes.length));
			out.write(walletBytes);
			out.write(Bytes.int2bytes(sm4Index));
		} catch (Exception e) {
			 logger.log(Level.SEVERE, e.getMessage(), e);
			throw new CryptoException(e.getMessage(), e);
		}
		// 拼包
		byte[] param = out.toByteArray();
		Request request = new Request(268437512, param);
		NetCommunication net = new NetCommunication();

		Response response = net.socketCommunication(request);
		int result = response.getErrorCode();
		if (result != 0) {
			throw new CryptoException(response.getErrorInfo());
		}
		// 拆包
		byte[] output = response.getData();
		Map<String, byte[]> map = new HashMap<String, byte[]>();
		int offset = 0;
		int pindataLen = ConvertUtil
				.ByteToInt(getBytes(output, offset, 4));
		offset += 4;
		map.put("pindata", getBytes(output, offset, pindataLen));
		offset += pindataLen;
		int macdataLen = ConvertUtil
				.ByteToInt(getBytes(output, offset, 4));
		offset += 4;
		map.put("macdata", getBytes(output, offset, macdataLen));
		offset += macdataLen;
		map.put("checkpwd", getBytes(output, offset, 4));
		
		return map;
	}
	
	/**
	 * 三级密钥分散
	 * */
	public static Map<String, byte[]> UnionAppDecAndEnvelopedMessage_EncKey(
			byte[] rootKeyABytes,
			byte[] rootKeyBBytes, 
			byte[] rootKeyCBytes,
			byte[] walletBytes, 
			byte[] fixedValueBytes,
			byte[] publicKeyBytes, 
			byte[] certNameBytes,
			int envelopMode, 
			byte[] dgtlEnvlpBytes, 
			byte[] contextIdBytes,
			byte[] certNameEnvBytes,
			byte[] certPKBytes) throws CryptoException {

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			out.write(Bytes.int2bytes(rootKeyABytes.length));
			out.write(rootKeyABytes);
			out.write(Bytes.int2bytes(rootKeyBBytes.length));
			out.write(rootKeyBBytes);
			out.write(Bytes.int2bytes(rootKeyCBytes.length));
			out.write(rootKeyCBytes);
			out.write(Bytes.int2bytes(walletBytes.length));
			out.write(walletBytes);
			out.write(Bytes.int2bytes(fixedValueBytes.length));
			out.write(fixedValueBytes);
			// The public key and the certificate name share two length slots, and the absent one
			// is sent as a zero length. A null or empty public key makes certNameBytes required.
			if (publicKeyBytes != null && publicKeyBytes.length > 0) {
				out.write(Bytes.int2bytes(publicKeyBytes.length));
				out.write(publicKeyBytes);
				out.write(Bytes.int2bytes(0));
			} else {
				out.write(Bytes.int2bytes(0));
				out.write(Bytes.int2bytes(certNameBytes.length));
				out.write(certNameBytes);
			}
			out.write(Bytes.int2bytes(envelopMode));
			// The envelope block is sent only for a non-empty envelope. In that case
			// contextIdBytes is required, and a selector follows: 0 for a certificate name, 1 for
			// a certificate public key.
			if (dgtlEnvlpBytes != null && dgtlEnvlpBytes.length > 0) {
				out.write(Bytes.int2bytes(dgtlEnvlpBytes.length));
				out.write(dgtlEnvlpBytes);
				out.write(Bytes.int2bytes(contextIdBytes.length));
				out.write(contextIdBytes);
				if (certNameEnvBytes != null && certNameEnvBytes.length > 0) {
					out.write(Bytes.int2bytes(0));
					out.write(Bytes.int2bytes(certNameEnvBytes.length));
					out.write(certNameEnvBytes);
				} else {
					out.write(Bytes.int2bytes(1));
					out.write(Bytes.int2bytes(certPKBytes.length));
					out.write(certPKBytes);
				}
			}
		} catch (Exception e) {
			 logger.log(Level.SEVERE, e.getMessage(), e);
			throw new CryptoException(e.getMessage(), e);
		}
		// 拼包
		byte[] param = out.toByteArray();
		Request request = new Request(268437513, param);
		NetCommunication net = new NetCommunication();

		Response response = net.socketCommunication(request);
		int result = response.getErrorCode();
		if (result != 0) {
			throw new CryptoException(response.getErrorInfo());
		}
		// 拆包
		byte[] output = response.getData();
		int outputLength = output.length;
		Map<String, byte[]> map = new HashMap<String, byte[]>();
		int offset = 0;
		// 分散密钥A密文
		int divKeyALen = ConvertUtil.ByteToInt(getBytes(output, offset, 4));
		offset += 4;
		map.put("divKeyA", getBytes(output, offset, divKeyALen));
		offset += divKeyALen;
		// 分散密钥B密文
		int divKeyBLen = ConvertUtil.ByteToInt(getBytes(output, offset, 4));
		offset += 4;
		map.put("divKeyB", getBytes(output, offset, divKeyBLen));
		offset += divKeyBLen;
		// 分散密钥C密文
		int divKeyCLen = ConvertUtil.ByteToInt(getBytes(output, offset, 4));
		offset += 4;
		map.put("divKeyC", getBytes(output, offset, divKeyCLen));
		offset += divKeyCLen;
		// 钱包ID密文
		int walletIdLen = ConvertUtil.ByteToInt(getBytes(output, offset, 4));
		offset += 4;
		map.put("walletId", getBytes(output, offset, walletIdLen));
		offset += walletIdLen;
		// 数字信封
		int outEnvlpLen = ConvertUtil.ByteToInt(getBytes(output, offset, 4));
		offset += 4;
		map.put("outEnvlp", getBytes(output, offset, outEnvlpLen));
		offset += outEnvlpLen;
		// 校验值
		if (outputLength > offset) {
			// 分散密钥校验值
			map.put("divKeyChk", getBytes(output, offset, 9));
			offset += 9;
			// 密钥密文
			int divAppKeyLen = ConvertUtil.ByteToInt(getBytes(output, offset, 4));
			offset += 4;
			map.put("divAppKey", getBytes(output, offset, divAppKeyLen));
			offset += divAppKeyLen;
			// 应用密钥校验值
			map.put("divAppKeyChk", getBytes(output, offset, 3));
		}

		return map;
	}
	
	/**
	 * 数据加解密
	 */
	public static Map<String, Object> UnionAppEncAndDecData(
			int encmode, int sm4Index,
			byte[][] inDataArr, byte[] macDataBytes)
			throws CryptoException {

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			out.write(Bytes.int2bytes(encmode));
			out.write(Bytes.int2bytes(sm4Index));
			// The item count goes first, then each item with its own length. The reply uses the
			// same count-then-items form.
			out.write(Bytes.int2bytes(inDataArr.length));
			for (int i = 0; i < inDataArr.length; i++) {
				out.write(Bytes.int2bytes(inDataArr[i].length));
				out.write(inDataArr[i]);
			}
			// MAC data is sent only when encmode is 1 and returned only when it is 0. Otherwise
			// macDataBytes may be null and "macData" is absent from the map.
			if (encmode == 1) {
				out.write(Bytes.int2bytes(macDataBytes.length));
				out.write(macDataBytes);
			}
		} catch (Exception e) {
			 logger.log(Level.SEVERE, e.getMessage(), e);
			throw new CryptoException(e.getMessage(), e);
		}
		// 拼包
		byte[] param = out.toByteArray();
		Request request = new Request(268437514, param);
		NetCommunication net = new NetCommunication();

		Response response = net.socketCommunication(request);
		int result = response.getErrorCode();
		if (result != 0) {
			throw new CryptoException(response.getErrorInfo());
		}
		// 拆包
		byte[] output = response.getData();
		Map<String, Object> map = new HashMap<String, Object>();
		int offset = 0;
		int outDataSizeLen = ConvertUtil.ByteToInt(getBytes(output, offset, 4));
		offset += 4;
		// The first reply field is an item count, not a byte length, so a count of 0 gives an
		// empty array.
		String[] outData = new String[outDataSizeLen];
		for (int i = 0; i < outDataSizeLen; i++) {
			int outDataElemLen = ConvertUtil.ByteToInt(getBytes(output, offset, 4));
			offset += 4;
			// Items are decoded as text with the JVM default charset.
			outData[i] = new String(getBytes(output, offset, outDataElemLen),
					Charset.defaultCharset());
			offset += outDataElemLen;
		}
		map.put("outData", outData);
		if (encmode == 0) {
			int macDataLen = ConvertUtil.ByteToInt(getBytes(output, offset, 4));
			offset += 4;
			map.put("macData", new String(getBytes(output, offset, macDataLen),
					Charset.defaultCharset()));
		}
		return map;
	}
	
	/**
	 * 密钥分散
	 */
	public static String UnionAppDeriveAndExport(
			byte[] keyBytes, byte[] checkValBytes,
			byte[][] drvFctorBytesArr, int sm4Index)
			throws CryptoException {

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			out.write(Bytes.int2bytes(keyBytes.length));
			out.write(keyBytes);
			out.write(Bytes.int2bytes(checkValBytes.length));
			out.write(checkValBytes);
			out.write(Bytes.int2bytes(drvFctorBytesArr.length));
			for (int i = 0; i < drvFctorBytesArr.length; i++) {
				out.write(Bytes.int2bytes(drvFctorBytesArr[i].length));
				out.write(drvFctorBytesArr[i]);
			}
			out.write(Bytes.int2bytes(sm4Index));
		} catch (Exception e) {
			 logger.log(Level.SEVERE, e.getMessage(), e);
			throw new CryptoException(e.getMessage(), e);
		}
		// 拼包
		byte[] param = out.toByteArray();
		Request request = new Request(268437515, param);
		NetCommunication net = new NetCommunication();

		Response response = net.socketCommunication(request);
		int result = response.getErrorCode();
		if (result != 0) {
			throw new CryptoException(response.getErrorInfo());
		}
		// 拆包
		byte[] output = response.getData();
		int offset = 0;
		int subKeyLen = ConvertUtil.ByteToInt(getBytes(output, offset, 4));
		offset += 4;
		// Only the first length-prefixed reply field is used and returned as text in the default
		// charset.
		return new String(getBytes(output, offset, subKeyLen),
				Charset.defaultCharset());
	}
	
	/**
	 * 扩展数据加解密
	 */
	public static String UnionAppEncAndDecDataEx(
			byte[] keyBytes, byte[] checkValBytes, byte[] dataBytes, 
			int mode, int sm4Index, byte[] ivBytes)
			throws CryptoException {

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			out.write(Bytes.int2bytes(keyBytes.length));
			out.write(keyBytes);
			out.write(Bytes.int2bytes(checkValBytes.length));
			out.write(checkValBytes);
			out.write(Bytes.int2bytes(dataBytes.length));
			out.write(dataBytes);
			out.write(Bytes.int2bytes(mode));
			out.write(Bytes.int2bytes(sm4Index));
			out.write(Bytes.int2bytes(ivBytes.length));
			out.write(ivBytes);
		} catch (Exception e) {
			 logger.log(Level.SEVERE, e.getMessage(), e);
			throw new CryptoException(e.getMessage(), e);
		}
		// 拼包
		byte[] param = out.toByteArray();
		Request request = new Request(268437516, param);
		NetCommunication net = new NetCommunication();

		Response response = net.socketCommunication(request);
		int result = response.getErrorCode();
		if (result != 0) {
			throw new CryptoException(response.getErrorInfo());
		}
		// 拆包
		byte[] output = response.getData();
		int offset = 0;
		int resLen = ConvertUtil.ByteToInt(getBytes(output, offset, 4));
		offset += 4;
		// Only the first length-prefixed reply field is used and returned as text in the default
		// charset.
		return new String(getBytes(output, offset, resLen),
				Charset.defaultCharset());
	}
	
}
