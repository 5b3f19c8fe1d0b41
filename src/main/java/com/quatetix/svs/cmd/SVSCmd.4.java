package com.quatetix.svs.cmd;

import com.quatetix.device2.bean.GlobalData;
import com.quatetix.device2.crypto.CryptoException;
import com.quatetix.device2.socket.NetCommunication;
import com.quatetix.device2.socket.bean.Request;
import com.quatetix.device2.socket.bean.Response;
import com.quatetix.net.log.logging.Level;
import com.quatetix.net.log.logging.Logger;
import com.quatetix.svs.bean.P7DigestedData;
import com.quatetix.svs.bean.P7VerifyData;
import com.quatetix.swsvs.util.Bytes;
import com.quatetix.swsvs.util.ConvertUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Static wrappers that pack arguments, send them to the device over a socket,
 * and unpack the reply for PKCS#7 and SM2 signing, envelope and digest operations.
 */
public class SVSCmd {
	/**
	 * Shared logger. Every packing failure below is logged at SEVERE before it is rethrown as a
	 * CryptoException, so the stack trace stays in the log even when callers discard it.
	 */
	private static final Logger logger = GlobalData.log;

	/**
	 * Decodes a PKCS#7 signed-and-enveloped message with the key in the given container.
	 * The reply holds plaintext, signer certificate, hash algorithm and signature value,
	 * each prefixed by its length except the hash algorithm.
	 */
	public static P7VerifyData saf_Pkcs7_DecodeData(byte[] decContainerName, int decKeyUsage, byte[] derP7Data)
			throws CryptoException {
		// The catch covers Exception, so a null container name or data fails on length and reaches
		// the caller as a CryptoException.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			// Request layout is nameLen|name|keyUsage|dataLen|data. Every variable field is
			// preceded by a 4-byte length from Bytes.int2bytes, and plain ints take 4 bytes with
			// no prefix.
			out.write(Bytes.int2bytes(decContainerName.length));
			out.write(decContainerName);
			out.write(Bytes.int2bytes(decKeyUsage));
			out.write(Bytes.int2bytes(derP7Data.length));
			out.write(derP7Data);
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new CryptoException(e.getMessage(), e);
		}
		byte[] param = out.toByteArray();
		// The command code selects the device operation. The payload built above must match the
		// layout the device expects for that code.
		Request request = new Request(268436483, param);
		// A new NetCommunication is created per call, so this class keeps no connection state
		// between operations.
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
		int result = response.getErrorCode();
		// Any nonzero device code becomes a CryptoException carrying the device's error text.
		// Parsing only starts after this check.
		if (result != 0) {
			throw new CryptoException(response.getErrorInfo());
		}
		P7VerifyData verifyData = new P7VerifyData();
		// Result is set to 0 only because reaching this line requires the device to have reported
		// success.
		verifyData.setResult(0);
		byte[] data = response.getData();
		int offset = 0;
		// Reply layout is plainLen|plain|certLen|cert|hashAlg|sigLen|sig, read strictly in order.
		// Each length decides where the next field starts, so a reordered read shifts every later
		// field.
		int plainLen = ConvertUtil.ByteToInt(getBytes(data, offset, 4));
		offset += 4;
		verifyData.setPlaintext(getBytes(data, offset, plainLen));
		offset += plainLen;
		int signedCertLen = ConvertUtil.ByteToInt(getBytes(data, offset, 4));
		offset += 4;
		verifyData.setSignerCert(getBytes(data, offset, signedCertLen));
		offset += signedCertLen;
		// The hash algorithm is a bare 4-byte int with no length prefix, so the offset moves by
		// exactly 4. With a 5-byte plaintext and a 600-byte certificate it sits at offset 613, and
		// the signature length follows at 617.
		int algHash = ConvertUtil.ByteToInt(getBytes(data, offset, 4));
		verifyData.setAlgHash(algHash);
		offset += 4;
		int signDataLen = ConvertUtil.ByteToInt(getBytes(data, offset, 4));
		offset += 4;
		verifyData.setCiphertext(getBytes(data, offset, signDataLen));
		return verifyData;
	}

	/**
	 * SAF_Pkcs7_EncodeSignedData
	 * 
	 * @param signContainerName
	 *            签名所用密钥容器名
	 * @param signKeyUsage
	 *            签名密钥用法
	 * @param signerCertificate
	 *            签名者证书
	 * @param digestAlgorithms
	 *            签名中使用的摘要算法
	 * @param data
	 *            签名原文
	 * @return pkcs#7的二进制数据
	 * @throws CryptoException
	 */
	public static byte[] saf_Pkcs7_EncodeSignedData(byte[] signContainerName, int signKeyUsage,
			byte[] signerCertificate, int digestAlgorithms, byte[] data) throws CryptoException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			// Layout is nameLen|name|usage|certLen|cert|digestAlg|dataLen|data. A 4-byte name, no
			// certificate and 10 bytes of data give 4+4+4+4+0+4+4+10 = 34 bytes.
			out.write(Bytes.int2bytes(signContainerName.length));
			out.write(signContainerName);
			out.write(Bytes.int2bytes(signKeyUsage));
			// A null certificate and an empty certificate both encode as a zero length with no
			// bytes after it, so the device cannot tell them apart.
			if (signerCertificate == null || signerCertificate.length == 0) {
				out.write(Bytes.int2bytes(0));
			}else {
				out.write(Bytes.int2bytes(signerCertificate.length));
				out.write(signerCertificate);
			}
			out.write(Bytes.int2bytes(digestAlgorithms));

			out.write(Bytes.int2bytes(data.length));
			out.write(data);

		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new CryptoException(e.getMessage(), e);
		}
		byte[] param = out.toByteArray();
		Request request = new Request(268436484, param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
		byte[] output=getRespData(response);
		return output;
	}

	/**
	 * SAF_Pkcs7_DecodeSignedData
	 * 
	 * @param derP7SignedData
	 *            签名编码后的DER数据
	 * @return 验签返回的原文、证书、结果等信息
	 * @throws CryptoException
	 */
	public static P7VerifyData saf_Pkcs7_DecodeSignedData(byte[] derP7SignedData)
			throws CryptoException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			// The only payload is the length-prefixed DER message. The signer is taken from the
			// message itself.
			out.write(Bytes.int2bytes(derP7SignedData.length));
			out.write(derP7SignedData);
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new CryptoException(e.getMessage(), e);
		}
		byte[] param = out.toByteArray();
		Request request = new Request(268436485, param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
		int result = response.getErrorCode();
		if (result != 0) {
			throw new CryptoException(response.getErrorInfo());
		}
		P7VerifyData verifyData = new P7VerifyData();
		verifyData.setResult(0);
		byte[] data = response.getData();
		int offset = 0;

		// This reply starts with the certificate, not the plaintext:
		// certLen|cert|hashAlg|plainLen|plain|valueLen|value. It differs from the order in
		// saf_Pkcs7_DecodeData, so the two parsers cannot share code as written.
		int signedCertLen = ConvertUtil.ByteToInt(getBytes(data, offset, 4));
		offset += 4;
		verifyData.setSignerCert(getBytes(data, offset, signedCertLen));
		offset += signedCertLen;
		int algHash = ConvertUtil.ByteToInt(getBytes(data, offset, 4));
		verifyData.setAlgHash(algHash);
		offset += 4;
		int plainLen = ConvertUtil.ByteToInt(getBytes(data, offset, 4));
		offset += 4;
		verifyData.setPlaintext(getBytes(data, offset, plainLen));
		offset += plainLen;
		int verifyDataLen = ConvertUtil.ByteToInt(getBytes(data, offset, 4));
		offset += 4;
		verifyData.setCiphertext(getBytes(data, offset, verifyDataLen));
		return verifyData;
	}

	/**
	 * SAF_Pkcs7_EncodeEnvelopedData
	 * 
	 * @param data
	 *            加密数据
	 * @param encCertificate
	 *            加密证书
	 * @param symmAlgorithm
	 *            对称算法标识
	 * @return 数字信封结构数据
	 * @throws CryptoException
	 */
	public static byte[] saf_Pkcs7_EncodeEnvelopedData(byte[] data, byte[] encCertificate,
			int symmAlgorithm) throws CryptoException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			// In this method the send also sits inside the try, but only IOException is caught. A
			// null argument therefore escapes as a NullPointerException rather than a
			// CryptoException.
			out.write(Bytes.int2bytes(data.length));
			out.write(data);
			out.write(Bytes.int2bytes(encCertificate.length));
			out.write(encCertificate);
			// The symmetric algorithm id comes last and has no length prefix.
			out.write(Bytes.int2bytes(symmAlgorithm));
			byte[] param = out.toByteArray();
			Request request = new Request(268436486, param);
			NetCommunication net = new NetCommunication();
			Response response = net.socketCommunication(request);
             byte[] pkcs7number=getRespData(response);
			return pkcs7number;
		} catch (
        IOException e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new CryptoException(e.getMessage(), e);
		}
	}

	/**
	 * SAF_Pkcs7_DecodeEnvelopedData
	 * 
	 * @param decContainerName
	 *            解密私钥所在容器名
	 * @param decKeyUsage
	 *            容器中解密密钥用法
	 * @param derP7EnvelopedData
	 *            数字信封的DER编码
	 * @return 解密后的原文
	 * @throws CryptoException
	 */
	public static byte[] saf_Pkcs7_DecodeEnvelopedData(byte[] decContainerName, int decKeyUsage,
			byte[] derP7EnvelopedData) throws CryptoException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			out.write(Bytes.int2bytes(decContainerName.length));
			out.write(decContainerName);
			out.write(Bytes.int2bytes(decKeyUsage));
			out.write(Bytes.int2bytes(derP7EnvelopedData.length));
			out.write(derP7EnvelopedData);
			byte[] param = out.toByteArray();
			Request request = new Request(268436487, param);
			NetCommunication net = new NetCommunication();
			Response response = net.socketCommunication(request);
			byte[] decData=getRespData(response);
			return decData;
		} catch (IOException e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new CryptoException(e.getMessage(), e);
		}
	}

	/**
	 * SAF_Pkcs7_EncodeDigestedData
	 * 
	 * @param digestAlgorithm
	 *            摘要算法标识
	 * @param data
	 *            一次待摘要数据
	 * @return P7数据
	 * @throws CryptoException
	 */
	public static byte[] saf_Pkcs7_EncodeDigestedData(int digestAlgorithm, byte[] data)
			throws CryptoException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			// The digest algorithm comes before the data length here, unlike the envelope calls,
			// where the algorithm id is the last field.
			out.write(Bytes.int2bytes(digestAlgorithm));
			out.write(Bytes.int2bytes(data.length));
			out.write(data);
			byte[] param = out.toByteArray();
			Request request = new Request(268436488, param);
			NetCommunication net = new NetCommunication();
			Response response = net.socketCommunication(request);
			return getRespData(response);
		} catch (IOException e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new CryptoException(e.getMessage(), e);
		}
	}

	/**
	 * SAF_Pkcs7_DecodeDigestedData
	 * 
	 * @param digestAlgorithm
	 *            摘要算法标识
	 * @param derP7DigestedData
	 *            摘要数据结构
	 * @return 摘要数据包含的原文和摘要值
	 * @throws CryptoException
	 */
	public static P7DigestedData saf_Pkcs7_DecodeDigestedData(int digestAlgorithm,
			byte[] derP7DigestedData) throws CryptoException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
	    	// Same leading algorithm id as the encode call, followed by the length-prefixed DER
	    	// structure.
	    	out.write(Bytes.int2bytes(digestAlgorithm));
	        out.write(Bytes.int2bytes(derP7DigestedData.length));
	        out.write(derP7DigestedData);
		} catch (IOException e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new CryptoException(e.getMessage(), e);
		}
		byte[] param = out.toByteArray();
		Request request = new Request(268436489, param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
		P7DigestedData digestedData = new P7DigestedData();

		byte[] data = response.getData();
		int offset = 0;
		// Reply layout is dataLen|data|hashLen|hash. The original data comes first and the digest
		// second.
		int plainDataLen = ConvertUtil.ByteToInt(getBytes(data, offset, 4));
		offset += 4;
		digestedData.setData(getBytes(data, offset, plainDataLen));
		offset += plainDataLen;
		int hashLen = ConvertUtil.ByteToInt(getBytes(data, offset, 4));
		offset += 4;
		digestedData.setDigest(getBytes(data, offset, hashLen));

		return digestedData;
	}

	/**
	 * SAF_SM2_EncodeSignedAndEnvelopedData SM2数字信封的签名加密
	 * 
	 * @param signContainerName
	 *            签名私钥所在容器名
	 * @param signKeyUsage
	 *            签名密钥用法
	 * @param signerCertificate
	 *            签名证书
	 * @param sigestAlgorithms
	 *            数字摘要算法标识
	 * @param encCertificate
	 *            加密证书，接收者的加密证书
	 * @param symmAlgorithm
	 *            对称加密算法标识
	 * @param data
	 *            SM2数字信封加密原文
	 * @return DER编码的SignedAndEnvelopedData结构
	 * @throws CryptoException
	 */
	public static byte[] saf_SM2_EncodeSignedAndEnvelopedData(byte[] signContainerName,
			int signKeyUsage, byte[] signerCertificate, int sigestAlgorithms,
			byte[] encCertificate, int symmAlgorithm, byte[] data) throws CryptoException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			// Layout is
			// nameLen|name|usage|certLen|cert|digestAlg|encCertLen|encCert|symmAlg|dataLen|data.
			// The signing fields precede the encryption fields.
			out.write(Bytes.int2bytes(signContainerName.length));
			out.write(signContainerName);
			out.write(Bytes.int2bytes(signKeyUsage));

			// Unlike the plain signing calls, a certificate is required here. A null value fails
			// on length, and the catch turns that into a CryptoException.
			out.write(Bytes.int2bytes(signerCertificate.length));
			out.write(signerCertificate);

			out.write(Bytes.int2bytes(sigestAlgorithms));
			out.write(Bytes.int2bytes(encCertificate.length));
			out.write(encCertificate);
			out.write(Bytes.int2bytes(symmAlgorithm));

			out.write(Bytes.int2bytes(data.length));
			out.write(data);

		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new CryptoException(e.getMessage(), e);
		}
		byte[] param = out.toByteArray();
		Request request = new Request(268436496, param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
		
		return getRespData(response);
	}

	/**
	 * SAF_SM2_DecodeSignedAndEnvelopedData SM2数字信封的解密验签
	 * 
	 * @param decContainerName
	 *            SM2数字信封解密私钥所用的容器名
	 * @param decKeyUsage
	 *            SM2数字信封解密私钥所用容器中解密私钥用法
	 * @param derSignedAndEnvelopedData
	 *            DER编码的SM2 SignedAndEnvelopedData结构数据
	 * @return 解密后的原文、签名证书和摘要算法
	 * @throws CryptoException
	 */
	public static P7VerifyData saf_SM2_DecodeSignedAndEnvelopedData(byte[] decContainerName,
			int decKeyUsage, byte[] derSignedAndEnvelopedData) throws CryptoException {

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			// Same request layout as the other container-based decode calls:
			// nameLen|name|keyUsage|dataLen|data.
			out.write(Bytes.int2bytes(decContainerName.length));
			out.write(decContainerName);
			out.write(Bytes.int2bytes(decKeyUsage));
			out.write(Bytes.int2bytes(derSignedAndEnvelopedData.length));
			out.write(derSignedAndEnvelopedData);
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new CryptoException(e.getMessage(), e);
		}
		byte[] param = out.toByteArray();
		Request request = new Request(268436497, param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
		int result = response.getErrorCode();
		if (result != 0) {
			throw new CryptoException(response.getErrorInfo());
		}
		P7VerifyData verifyData = new P7VerifyData();
		verifyData.setResult(0);
		byte[] data = response.getData();
		int offset = 0;
		int plainLen = ConvertUtil.ByteToInt(getBytes(data, offset, 4));
		offset += 4;
		verifyData.setPlaintext(getBytes(data, offset, plainLen));
		offset += plainLen;
		int signedCertLen = ConvertUtil.ByteToInt(getBytes(data, offset, 4));
		offset += 4;
		verifyData.setSignerCert(getBytes(data, offset, signedCertLen));
		offset += signedCertLen;
		// This reply ends at the hash algorithm, so the offset is not advanced further.
		int algHash = ConvertUtil.ByteToInt(getBytes(data, offset, 4));
		verifyData.setAlgHash(algHash);

		// The reply carries no signature value, so ciphertext is set to null explicitly. Callers
		// must not expect bytes here as they do from the other decode methods.
		verifyData.setCiphertext(null);
		return verifyData;
	}

	/**
	 * SAF_SM2_EncodeSignedData SM2签名数据编码
	 * 
	 * @return DER编码的签名数据
	 * @throws CryptoException
	 */
	public static byte[] saf_SM2_EncodeSignedData(byte[] signContainerName, int signKeyUsage,
			byte[] signerCertificate, int digestAlgorithms, byte[] data) throws CryptoException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			// Same request layout as saf_Pkcs7_EncodeSignedData, including the zero-length form
			// for a missing certificate. Only the command code differs.
			out.write(Bytes.int2bytes(signContainerName.length));
			out.write(signContainerName);
			out.write(Bytes.int2bytes(signKeyUsage));

			if (signerCertificate == null || signerCertificate.length == 0) {
				out.write(Bytes.int2bytes(0));
			}else {
				out.write(Bytes.int2bytes(signerCertificate.length));
				out.write(signerCertificate);
			}
			out.write(Bytes.int2bytes(digestAlgorithms));

			out.write(Bytes.int2bytes(data.length));
			out.write(data);

		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new CryptoException(e.getMessage(), e);
		}
		byte[] param = out.toByteArray();
		Request request = new Request(268436498, param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
	
		return getRespData(response);
	}

	/**
	 * SAF_SM2_DecodeSignedData SM2签名数据解析
	 * 
	 * @param derSignedData
	 *            DER编码的签名数据
	 * @return P7VerifyData对象
	 * @throws CryptoException
	 */
	public static P7VerifyData saf_SM2_DecodeSignedData(byte[] derSignedData)
			throws CryptoException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			out.write(Bytes.int2bytes(derSignedData.length));
			out.write(derSignedData);
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new CryptoException(e.getMessage(), e);
		}
		byte[] param = out.toByteArray();
		Request request = new Request(268436499, param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
		int result = response.getErrorCode();
		if (result != 0) {
			throw new CryptoException(response.getErrorInfo());
		}
		P7VerifyData verifyData = new P7VerifyData();
		verifyData.setResult(0);
		byte[] data = response.getData();
		int offset = 0;

		// Same reply order as saf_Pkcs7_DecodeSignedData: certificate, hash algorithm, plaintext,
		// then signature value.
		int signedCertLen = ConvertUtil.ByteToInt(getBytes(data, offset, 4));
		offset += 4;
		verifyData.setSignerCert(getBytes(data, offset, signedCertLen));
		offset += signedCertLen;
		int algHash = ConvertUtil.ByteToInt(getBytes(data, offset, 4));
		verifyData.setAlgHash(algHash);
		offset += 4;
		int plainLen = ConvertUtil.ByteToInt(getBytes(data, offset, 4));
		offset += 4;
		verifyData.setPlaintext(getBytes(data, offset, plainLen));
		offset += plainLen;
		int verifyDataLen = ConvertUtil.ByteToInt(getBytes(data, offset, 4));
		offset += 4;
		verifyData.setCiphertext(getBytes(data, offset, verifyDataLen));
		return verifyData;
	}

	/**
	 * SAF_SM2_EncodeEnvelopedData SM2数字信封数据编码
	 * 
	 * @param data
	 *            SM2数字信封加密数据
	 * @param encCertificate
	 *            加密证书，接收者的加密证书
	 * @param symmAlgorithm
	 *            对称加密算法标识
	 * @return EnvelopedData结构数据(DER编码)
	 * @throws CryptoException
	 */
	public static byte[] saf_SM2_EncodeEnvelopedData(byte[] data, byte[] encCertificate,
			int symmAlgorithm) throws CryptoException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			out.write(Bytes.int2bytes(data.length));
			out.write(data);
			out.write(Bytes.int2bytes(encCertificate.length));
			out.write(encCertificate);
			out.write(Bytes.int2bytes(symmAlgorithm));
			byte[] param = out.toByteArray();
			Request request = new Request(268436500, param);
			NetCommunication net = new NetCommunication();
			Response response = net.socketCommunication(request);
			return getRespData(response);
		} catch (IOException e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new CryptoException(e.getMessage(), e);
		}
	}

	/**
	 * SAF_SM2_DecodeEnvelopedData SM2数字信封解密
	 * 
	 * @param decContainerName
	 *            解密私钥所在容器名
	 * @param decKeyUsage
	 *            容器中解密私钥密钥用法
	 * @param derEnvelopedData
	 *            DER编码的EnvelopedData结构数据
	 * @return SM2数字信封解密原文
	 * @throws CryptoException
	 */
	public static byte[] saf_SM2_DecodeEnvelopedData(byte[] decContainerName, int decKeyUsage,
			byte[] derEnvelopedData) throws CryptoException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			out.write(Bytes.int2bytes(decContainerName.length));
			out.write(decContainerName);
			out.write(Bytes.int2bytes(decKeyUsage));
			out.write(Bytes.int2bytes(derEnvelopedData.length));
			out.write(derEnvelopedData);
			byte[] param = out.toByteArray();
			Request request = new Request(268436501, param);
			NetCommunication net = new NetCommunication();
			Response response = net.socketCommunication(request);
		    return getRespData(response);
		} catch (IOException e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new CryptoException(e.getMessage(), e);
		}
	}

	/**
	 * SWI_SM2_EncodeEnvelopedData SM2数字信封数据编码
	 * 
	 * @param data
	 *            SM2数字信封加密数据
	 * @param encCertificate
	 *            加密证书，接收者的加密证书
	 * @param symmAlgorithm
	 *            对称加密算法标识
	 * @return EnvelopedData结构数据(DER编码)
	 * @throws CryptoException
	 */
	public static byte[] swi_SM2_EncodeEnvelopedData(byte[] data, byte[] encCertificate,
			int symmAlgorithm) throws CryptoException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			out.write(Bytes.int2bytes(data.length));
			out.write(data);
			out.write(Bytes.int2bytes(encCertificate.length));
			out.write(encCertificate);
			out.write(Bytes.int2bytes(symmAlgorithm));
			byte[] param = out.toByteArray();
			// Same request layout as saf_SM2_EncodeEnvelopedData. Only the command code differs.
			Request request = new Request(268436504, param);
			NetCommunication net = new NetCommunication();
			Response response = net.socketCommunication(request);
		     return getRespData(response);
		} catch (IOException e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new CryptoException(e.getMessage(), e);
		}
	}

	/**
	 * SWI_SM2_DecodeEnvelopedData SM2数字信封解密
	 * 
	 * @param decContainerName
	 *            解密私钥所在容器名
	 * @param decKeyUsage
	 *            容器中解密私钥密钥用法
	 * @param derEnvelopedData
	 *            DER编码的EnvelopedData结构数据
	 * @return SM2数字信封解密原文
	 * @throws CryptoException
	 */
	public static byte[] swi_SM2_DecodeEnvelopedData(byte[] decContainerName, int decKeyUsage,
			byte[] derEnvelopedData) throws CryptoException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			out.write(Bytes.int2bytes(decContainerName.length));
			out.write(decContainerName);
			out.write(Bytes.int2bytes(decKeyUsage));
			out.write(Bytes.int2bytes(derEnvelopedData.length));
			out.write(derEnvelopedData);
			byte[] param = out.toByteArray();
			// Same request layout as saf_SM2_DecodeEnvelopedData. Only the command code differs.
			Request request = new Request(268436505, param);
			NetCommunication net = new NetCommunication();
			Response response = net.socketCommunication(request);
			return getRespData(response);
		} catch (IOException e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new CryptoException(e.getMessage(), e);
		}

	}
	/**
	 * Decodes a PKCS#7 enveloped message with a private key passed by the caller.
	 */
	public static byte[] saf_Pkcs7_DecodeEnvelopedData_ByKey(int asymmAlg, byte[] prikey,byte[] derP7EnvelopedData)throws CryptoException
	{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try {
					// Layout is asymmAlg|keyLen|key|dataLen|data. The private key bytes go into
					// the request payload as given, length-prefixed like any other field.
					out.write(Bytes.int2bytes(asymmAlg));
					out.write(Bytes.int2bytes(prikey.length));
					out.write(prikey);
					out.write(Bytes.int2bytes(derP7EnvelopedData.length));
					out.write(derP7EnvelopedData);
			} catch (Exception e) {
					logger.log(Level.SEVERE, e.getMessage(), e);
					throw new CryptoException(e.getMessage(), e);
			}
			byte[] param = out.toByteArray();
			Request request = new Request(268435569, param);
			NetCommunication net = new NetCommunication();
			Response response = net.socketCommunication(request);
			int result = response.getErrorCode();
	                // The device error code is checked before getRespData, so a failure surfaces
	                // with the device's error text as the message.
	                if (result != 0) {
				throw new CryptoException(response.getErrorInfo());
			}
			byte[] decData=getRespData(response);
			return decData;
	}
	/**
	 * Decodes a PKCS#7 signed-and-enveloped message with a private key passed by the caller.
	 */
	public static P7VerifyData saf_Pkcs7_DecodeData_ByKey(int asymmAlg, byte[] prikey,byte[] derP7Data)throws CryptoException
	{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try {
					// Same key-passing layout as saf_Pkcs7_DecodeEnvelopedData_ByKey. The reply is
					// parsed in the same order as saf_Pkcs7_DecodeData.
					out.write(Bytes.int2bytes(asymmAlg));
					out.write(Bytes.int2bytes(prikey.length));
					out.write(prikey);
					out.write(Bytes.int2bytes(derP7Data.length));
					out.write(derP7Data);
			} catch (Exception e) {
					logger.log(Level.SEVERE, e.getMessage(), e);
					throw new CryptoException(e.getMessage(), e);
			}
			byte[] param = out.toByteArray();
			Request request = new Request(268435570, param);
			NetCommunication net = new NetCommunication();
			Response response = net.socketCommunication(request);
			int result = response.getErrorCode();
			if (result != 0) {
				throw new CryptoException(response.getErrorInfo());
			}
			P7VerifyData verifyData = new P7VerifyData();
			verifyData.setResult(0);
			byte[] data = response.getData();
			int offset = 0;
			// Reply order is plaintext, certificate, hash algorithm, then signature value,
			// matching saf_Pkcs7_DecodeData.
			int plainLen = ConvertUtil.ByteToInt(getBytes(data, offset, 4));
			offset += 4;
			verifyData.setPlaintext(getBytes(data, offset, plainLen));
			offset += plainLen;
			int signedCertLen = ConvertUtil.ByteToInt(getBytes(data, offset, 4));
			offset += 4;
			verifyData.setSignerCert(getBytes(data, offset, signedCertLen));
			offset += signedCertLen;
			int algHash = ConvertUtil.ByteToInt(getBytes(data, offset, 4));
			verifyData.setAlgHash(algHash);
			offset += 4;
			int signDataLen = ConvertUtil.ByteToInt(getBytes(data, offset, 4));
			offset += 4;
			verifyData.setCiphertext(getBytes(data, offset, signDataLen));
			return verifyData;
	}
	/**
	 * Decodes a PKCS#7 enveloped message; the device locates the decryption certificate itself.
	 */
	public static byte[] saf_Pkcs7_DecodeEnvelopedData_ByFindCert(int decKeyUsage,byte[] derP7EnvelopedData)throws CryptoException
	{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try {
					// No container name is sent, only the key usage and the envelope. Which key
					// decrypts is left to the device.
					out.write(Bytes.int2bytes(decKeyUsage));
					out.write(Bytes.int2bytes(derP7EnvelopedData.length));
					out.write(derP7EnvelopedData);
			} catch (Exception e) {
					logger.log(Level.SEVERE, e.getMessage(), e);
					throw new CryptoException(e.getMessage(), e);
			}
			byte[] param = out.toByteArray();
			Request request = new Request(268435573, param);
			NetCommunication net = new NetCommunication();
			Response response = net.socketCommunication(request);
			int result = response.getErrorCode();
			if (result != 0) {
				throw new CryptoException(response.getErrorInfo());
			}
			byte[] decData=getRespData(response);
			return decData;
	}

}
