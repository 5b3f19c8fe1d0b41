package com.quatetix.svs.cmd;

import com.quatetix.device2.bean.GlobalData;
import com.quatetix.device2.crypto.CryptoException;
import com.quatetix.device2.socket.NetCommunication;
import com.quatetix.device2.socket.bean.Request;
import com.quatetix.device2.socket.bean.Response;
import com.quatetix.net.log.logging.Level;
import com.quatetix.net.log.logging.Logger;
import com.quatetix.svs.SVSException;
import com.quatetix.svs.bean.P7VerifyData;
import com.quatetix.svs.bean.UserCert;
import com.quatetix.swsvs.util.ByteUtil;
import com.quatetix.swsvs.util.Bytes;
import com.quatetix.swsvs.util.ConvertUtil;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

/**
 * Static command wrappers that build request buffers, send them over the network
 * and parse the returned data.
 */
public class SVSCmd {

	private static final Logger logger = GlobalData.log;

		/**
		 * 
		 * 签名
		 * @param containerName 容器名称
		 * @param hashAlgorithmID 算法
		 * @param inData 待签名原文
		 * @return 签名值
		 * @throws CryptoException
		 */
	public static byte[] saf_RsaSign(byte[] containerName, int hashAlgorithmID, byte[] inData)
			throws CryptoException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			// Fields are written in the order the server parses them. Each byte array is preceded
			// by its length, and integers are written bare. Reordering a field or dropping a
			// length prefix shifts every later field. A null array argument fails inside this try
			// and comes out as a CryptoException.
			out.write(Bytes.int2bytes(containerName.length));
			out.write(containerName);
			out.write(Bytes.int2bytes(hashAlgorithmID));
			out.write(Bytes.int2bytes(inData.length));
			out.write(inData);

		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new CryptoException(e.getMessage(), e);
		}
		byte[] param = out.toByteArray();
		// The command code selects the server operation and must match the field layout built
		// above.
		Request request = new Request(268436248, param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
		int result = response.getErrorCode();
		if (result != 0) {
			throw new CryptoException(response.getErrorInfo());
		}
		byte[] output = getRespData(response);
		return output;
	}

	/**
	 * 验证签名
	 * 
	 * @param hashAlgorithmID 算法ID
	 * @param publicKey RSA公钥
	 * @param inData 待验证签名原文
	 * @param signedData 待验证签名值
	 * @return 验证成功 true 验证失败（抛出异常）
	 * @throws CryptoException
	 */
	public static boolean saf_RsaVerifySign(int hashAlgorithmID, byte[] publicKey, byte[] inData, byte[] signedData)
			throws CryptoException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			out.write(Bytes.int2bytes(hashAlgorithmID));
			out.write(Bytes.int2bytes(publicKey.length));
			out.write(publicKey);
			out.write(Bytes.int2bytes(inData.length));
			out.write(inData);
			out.write(Bytes.int2bytes(signedData.length));
			out.write(signedData);

		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new CryptoException(e.getMessage(), e);
		}
		byte[] param = out.toByteArray();
		Request request = new Request(268436256, param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
		int result = response.getErrorCode();
		if (result != 0) {
			throw new CryptoException(response.getErrorInfo());
		}
		// false is never returned. A failed verification surfaces as a CryptoException carrying
		// the server's error text.
		return true;
	}

	/**
	 * 公钥加密
	 * 
	 * @param certificate RSA公钥证书
	 * @param inData 待加密原文
	 * @return 密文
	 * @throws CryptoException
	 */
	public static byte[] saf_RsaPublicKeyEncByCert(byte[] certificate, byte[] inData) throws CryptoException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			// The certificate comes first and the plaintext second. No algorithm id is sent for
			// this command.
			out.write(Bytes.int2bytes(certificate.length));
			out.write(certificate);
			out.write(Bytes.int2bytes(inData.length));
			out.write(inData);

		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new CryptoException(e.getMessage(), e);
		}
		byte[] param = out.toByteArray();
		Request request = new Request(268436258, param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
		int result = response.getErrorCode();
		if (result != 0) {
			throw new CryptoException(response.getErrorInfo());
		}
		byte[] output = getRespData(response);
		return output;
	}

	/**
	 * 外部使用的签名验证函数（带证书）
	 * @param hashAlgorithmID 模式标识
	 * @param certificate 证书
	 * @param inData 原文
	 * @param signedData 签名值
	 * @return 验证结果 true
	 * @throws CryptoException
	 */
	public static boolean saf_VerifySignByCert(int hashAlgorithmID, byte[] certificate, byte[] inData, byte[] signedData)
			throws CryptoException {
		// Same field order as saf_RsaVerifySign, with the certificate in place of the public key.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			out.write(Bytes.int2bytes(hashAlgorithmID));
			out.write(Bytes.int2bytes(certificate.length));
			out.write(certificate);
			out.write(Bytes.int2bytes(inData.length));
			out.write(inData);
			out.write(Bytes.int2bytes(signedData.length));
			out.write(signedData);

		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new CryptoException(e.getMessage(), e);
		}
		byte[] param = out.toByteArray();
		Request request = new Request(268436259, param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
		int result = response.getErrorCode();
		if (result != 0) {
			throw new CryptoException(response.getErrorInfo());
		}
		return true;
	}

	/**
	 * ECC 签名，使用容器中的内部密钥进行签名
	 * @param containerName 密钥对应容器名称
	 * @param algorithmID 算法标识 
	 * @param inData 待签名的原文
	 * @return 签名值
	 * @throws CryptoException
	 */
	public static byte[] saf_EccSign(byte[] containerName, int algorithmID, byte[] inData)
			throws CryptoException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			out.write(Bytes.int2bytes(containerName.length));
			out.write(containerName);
			out.write(Bytes.int2bytes(algorithmID));
			out.write(Bytes.int2bytes(inData.length));
			out.write(inData);
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new CryptoException(e.getMessage(), e);
		}
		byte[] param = out.toByteArray();
		Request request = new Request(268436262, param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
		int result = response.getErrorCode();
		if (result != 0) {
			// Unlike the RSA wrappers, this passes the server error code into the exception.
			throw new CryptoException(response.getErrorInfo(), result);
		}
		byte[] output = getRespData(response);
		return output;
	}

	/**
	 * ECC 验签，通过外部公钥进行验签
	 * @param publicKey 外部传入公钥值
	 * @param algorithmID 算法标识 
	 * @param inData 待验签的原文
	 * @param signedData 签名值
	 * @return 验证成功 true 验证失败（抛出异常）
	 * @throws CryptoException
	 */
	public static boolean saf_EccVerifySign(byte[] publicKey, int algorithmID, byte[] inData, byte[] signedData)
			throws CryptoException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			// Here the public key comes before the algorithm id, the reverse of saf_RsaVerifySign.
			// Each command keeps its own order.
			out.write(Bytes.int2bytes(publicKey.length));
			out.write(publicKey);
			out.write(Bytes.int2bytes(algorithmID));
			out.write(Bytes.int2bytes(inData.length));
			out.write(inData);
			out.write(Bytes.int2bytes(signedData.length));
			out.write(signedData);

		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new CryptoException(e.getMessage(), e);
		}
		byte[] param = out.toByteArray();
		Request request = new Request(268436263, param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
		int result = response.getErrorCode();
		if (result != 0) {
			throw new CryptoException(response.getErrorInfo());
		}
		return true;

	}

	/**
	 * ECC 验签，通过携带证书
	 * @param algorithmID 算法标识 
	 * @param certificate 外部传入签名证书
	 * @param inData 待验签的原文
	 * @param signedData 签名值
	 * @return 验证成功 true 验证失败（抛出异常）
	 * @throws CryptoException
	 */
	public static boolean saf_EccVerifySignByCert(int algorithmID, byte[] certificate, byte[] inData, byte[] signedData)
			throws CryptoException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			// The algorithm id leads here, while saf_EccVerifySign puts it after the key.
			out.write(Bytes.int2bytes(algorithmID));
			out.write(Bytes.int2bytes(certificate.length));
			out.write(certificate);
			out.write(Bytes.int2bytes(inData.length));
			out.write(inData);
			out.write(Bytes.int2bytes(signedData.length));
			out.write(signedData);

		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new CryptoException(e.getMessage(), e);
		}
		byte[] param = out.toByteArray();
		Request request = new Request(268436273, param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
		int result = response.getErrorCode();
		if (result != 0) {
			throw new CryptoException(response.getErrorInfo(), result);
		}
		return true;
	}

	/**
	 * 使用指定签名容器中的签名私钥对data字段进行签名生成p7格式的数据。
	 * 注意：该接口生成的是detach模式的数据
	 * @param signContainerName 密钥容器
	 * @param signKeyUsage 签名密钥类型
	 * @param signerCertificate 签名证书 可选参数，为空时只写入长度0
	 * @param digestAlgorithms 哈希算法
	 * @param data 待签名原文
	 * @return 生成的p7格式的签名数据
	 * @throws CryptoException
	 */
	public static byte[] saf_Pkcs7_EncodeSignedData_Detached(byte[] signContainerName, int signKeyUsage,
			byte[] signerCertificate, int digestAlgorithms, byte[] data) throws CryptoException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			out.write(Bytes.int2bytes(signContainerName.length));
			out.write(signContainerName);
			out.write(Bytes.int2bytes(signKeyUsage));
			// The certificate is optional. A null or empty value sends only a zero length with no
			// bytes, so the field stays present and later fields keep their relative order.
			if (signerCertificate == null || signerCertificate.length == 0) {
				out.write(Bytes.int2bytes(0));
			} else {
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
		Request request = new Request(268435529, param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
		byte[] output = getRespData(response);
		return output;
	}

	/**
	 * pkcs#7 detached数据验签并提取证书
	 * @param derP7SignedData DER格式pkcs#7数据
	 * @param indata 原文
	 * @return 证书、摘要算法及签名值封装后的P7VerifyData对象
	 * @throws CryptoException
	 */
	public static P7VerifyData saf_Pkcs7_DecodeSignedData_Detached(byte[] derP7SignedData, byte[] indata)
			throws CryptoException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			out.write(Bytes.int2bytes(derP7SignedData.length));
			out.write(derP7SignedData);
			// indata is the detached content. It is sent after the signed data so the server can
			// check it against the signature.
			out.write(Bytes.int2bytes(indata.length));
			out.write(indata);
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new CryptoException(e.getMessage(), e);
		}
		byte[] param = out.toByteArray();
		Request request = new Request(268435530, param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
		int result = response.getErrorCode();
		if (result != 0) {
			throw new CryptoException(response.getErrorInfo());
		}
		P7VerifyData verifyData = new P7VerifyData();
		// result is always 0 here, because any non-zero code has already thrown.
		verifyData.setResult(result);
		int offset = 0;
		byte[] data = response.getData();
		// Response data is read in sequence: a 4-byte certificate length, the certificate, a
		// 4-byte digest algorithm, a 4-byte signature length, then the signature. For a 3-byte
		// certificate, the algorithm starts at offset 7, the signature length at 11 and the
		// signature at 15.
		int signerCertLen = ConvertUtil.ByteToInt(getBytes(data, offset, 4));
		offset += 4;
		verifyData.setSignerCert(getBytes(data, offset, signerCertLen));
		offset += signerCertLen;
		int digestAlgorithms = ConvertUtil.ByteToInt(getBytes(data, offset, 4));
		verifyData.setAlgHash(digestAlgorithms);
		offset += 4;
		int signatureLen = ConvertUtil.ByteToInt(getBytes(data, offset, 4));
		offset += 4;
		// The signature is the last field read; any bytes after it are ignored.
		verifyData.setCiphertext(getBytes(data, offset, signatureLen));
		return verifyData;
	}

	/**
	 * Sends decKeyUsage and the length-prefixed DER data. Returns plaintext, signer certificate,
	 * digest algorithm and ciphertext. Any non-zero server error code becomes a CryptoException.
	 */
	public static P7VerifyData saf_Pkcs7_DecodeData_ByFindCert(int decKeyUsage, byte[] derP7Data) throws CryptoException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			out.write(Bytes.int2bytes(decKeyUsage));
			out.write(Bytes.int2bytes(derP7Data.length));
			out.write(derP7Data);
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new CryptoException(e.getMessage(), e);
		}
		byte[] param = out.toByteArray();
		Request request = new Request(268435572, param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
		int result = response.getErrorCode();
		if (result != 0) {
			throw new CryptoException(response.getErrorInfo());
		}
		P7VerifyData verifyData = new P7VerifyData();
		verifyData.setResult(result);
		int offset = 0;
		byte[] data = response.getData();
		// The layout here is plaintext, signer certificate, digest algorithm, then ciphertext.
		// Each variable field is preceded by a 4-byte length. A 10-byte plaintext puts the
		// certificate length at offset 14 and the certificate at 18.
		int plaintextLen = ConvertUtil.ByteToInt(getBytes(data, offset, 4));
		offset += 4;
		verifyData.setPlaintext(getBytes(data, offset, plaintextLen));
		offset += plaintextLen;
		int signerCertLen = ConvertUtil.ByteToInt(getBytes(data, offset, 4));
		offset += 4;
		verifyData.setSignerCert(getBytes(data, offset, signerCertLen));
		offset += signerCertLen;
		int digestAlgorithms = ConvertUtil.ByteToInt(getBytes(data, offset, 4));
		verifyData.setAlgHash(digestAlgorithms);
		offset += 4;
		int ciphertextLen = ConvertUtil.ByteToInt(getBytes(data, offset, 4));
		offset += 4;
		verifyData.setCiphertext(getBytes(data, offset, ciphertextLen));
		return verifyData;
	}
	/**
	 * 使用指定签名容器中的签名私钥对data字段进行SM2签名生成p7格式的数据。
	 * 注意：该接口生成的是detach模式的数据
	 * @param signContainerName 密钥容器
	 * @param signKeyUsage 签名密钥类型
	 * @param signerCertificate 签名证书 可选参数，为空时只写入长度0
	 * @param digestAlgorithms 哈希算法
	 * @param data 待签名原文
	 * @return 生成的p7格式的签名数据
	 * @throws CryptoException
	 */
	public static byte[] saf_SM2_EncodeSignedData_Detached(byte[] signContainerName, int signKeyUsage,
			byte[] signerCertificate, int digestAlgorithms, byte[] data) throws CryptoException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			out.write(Bytes.int2bytes(signContainerName.length));
			out.write(signContainerName);
			out.write(Bytes.int2bytes(signKeyUsage));
			// Same optional-certificate rule as saf_Pkcs7_EncodeSignedData_Detached: null or empty
			// sends only a zero length.
			if (signerCertificate == null || signerCertificate.length == 0) {
				out.write(Bytes.int2bytes(0));
			} else {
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
		Request request = new Request(268435531, param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
		byte[] output = getRespData(response);
		return output;
	}
	
	/**
	 *  SM2 detached数据验签并提取证书
	 * @param derSignedData DER格式SM2数据
	 * @param indata 原文
	 * @return 证书、摘要算法及签名值封装后的P7VerifyData对象
	 * @throws CryptoException
	 */
	public static P7VerifyData saf_SM2_DecodeSignedData_Detached(byte[] derSignedData, byte[] indata)
			throws CryptoException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			out.write(Bytes.int2bytes(derSignedData.length));
			out.write(derSignedData);
			out.write(Bytes.int2bytes(indata.length));
			out.write(indata);
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new CryptoException(e.getMessage(), e);
		}
		byte[] param = out.toByteArray();
		Request request = new Request(268435532, param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
		int result = response.getErrorCode();
		if (result != 0) {
			throw new CryptoException(response.getErrorInfo());
		}
		P7VerifyData verifyData = new P7VerifyData();
		verifyData.setResult(result);
		int offset = 0;
		byte[] data = response.getData();
		// Same response layout as saf_Pkcs7_DecodeSignedData_Detached: certificate, digest
		// algorithm, then signature.
		int signerCertLen = ConvertUtil.ByteToInt(getBytes(data, offset, 4));
		offset += 4;
		verifyData.setSignerCert(getBytes(data, offset, signerCertLen));
		offset += signerCertLen;
		int digestAlgorithms = ConvertUtil.ByteToInt(getBytes(data, offset, 4));
		verifyData.setAlgHash(digestAlgorithms);
		offset += 4;
		int signatureLen = ConvertUtil.ByteToInt(getBytes(data, offset, 4));
		offset += 4;
		verifyData.setCiphertext(getBytes(data, offset, signatureLen));
		return verifyData;
	}
	
	/**
	 * 使用指定签名容器中的签名私钥对data字段进行签名生成p7格式的数据。
	 * 注意：该接口生成的是detach模式的数据，需要在使用前手动计算摘要值
	 * @param signContainerName 密钥容器
	 * @param signKeyUsage 签名密钥类型
	 * @param signerCertificate 签名证书 可选参数，为空时只写入长度0
	 * @param digestAlgorithms 哈希算法
	 * @param data 待签名的哈希值
	 * @return 生成的p7格式的签名数据
	 * @throws CryptoException
	 */
	public static byte[] saf_Pkcs7_EncodeSignedData_Detached_Hash(byte[] signContainerName, int signKeyUsage,
			byte[] signerCertificate, int digestAlgorithms, byte[] data) throws CryptoException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			out.write(Bytes.int2bytes(signContainerName.length));
			out.write(signContainerName);
			out.write(Bytes.int2bytes(signKeyUsage));
			if (signerCertificate == null || signerCertificate.length == 0) {
				out.write(Bytes.int2bytes(0));
			} else {
				out.write(Bytes.int2bytes(signerCertificate.length));
				out.write(signerCertificate);
			}
			// data must already be the digest. The request layout is identical to
			// saf_Pkcs7_EncodeSignedData_Detached; only the command code below differs.
			out.write(Bytes.int2bytes(digestAlgorithms));
			out.write(Bytes.int2bytes(data.length));
			out.write(data);

		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new CryptoException(e.getMessage(), e);
		}
		byte[] param = out.toByteArray();
		Request request = new Request(268436502, param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
		byte[] output = getRespData(response);
		return output;
	}
	
	/**
	 * pkcs#7 detached数据验签并提取证书
	 * @param derP7SignedData DER格式pkcs#7数据
	 * @param indata 待验签哈希值
	 * @return 证书、摘要算法及签名值封装后的P7VerifyData对象
	 * @throws CryptoException
	 */
	public static P7VerifyData saf_Pkcs7_DecodeSignedData_Detached_Hash(byte[] derP7SignedData, byte[] indata)
			throws CryptoException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			out.write(Bytes.int2bytes(derP7SignedData.length));
			out.write(derP7SignedData);
			out.write(Bytes.int2bytes(indata.length));
			out.write(indata);
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new CryptoException(e.getMessage(), e);
		}
		byte[] param = out.toByteArray();
		Request request = new Request(268436503, param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
		int result = response.getErrorCode();
		if (result != 0) {
			throw new CryptoException(response.getErrorInfo());
		}
		P7VerifyData verifyData = new P7VerifyData();
		verifyData.setResult(result);
		int offset = 0;
		byte[] data = response.getData();
		// Same response layout as the non-hash variant. Only the command code differs.
		int signerCertLen = ConvertUtil.ByteToInt(getBytes(data, offset, 4));
		offset += 4;
		verifyData.setSignerCert(getBytes(data, offset, signerCertLen));
		offset += signerCertLen;
		int digestAlgorithms = ConvertUtil.ByteToInt(getBytes(data, offset, 4));
		verifyData.setAlgHash(digestAlgorithms);
		offset += 4;
		int signatureLen = ConvertUtil.ByteToInt(getBytes(data, offset, 4));
		offset += 4;
		verifyData.setCiphertext(getBytes(data, offset, signatureLen));
		return verifyData;
	}
	/**
	 * 获取x509证书相关信息
	 * @param Certificate 证书
	 * @param InfoType 信息项
	 * @return 证书信息
	 * @throws CryptoException
	 */
	public static byte[] saf_GetCertificateInfo(byte[] Certificate, int InfoType) throws CryptoException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			out.write(Bytes.int2bytes(Certificate.length));
			out.write(Certificate);
			// InfoType follows the certificate, unlike the verify commands, where the algorithm id
			// comes first.
			out.write(Bytes.int2bytes(InfoType));
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new CryptoException(e.getMessage(), e);
		}
		byte[] param = out.toByteArray();
		Request request = new Request(268435990, param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
		byte[] output = getRespData(response);
		return output;
	}
	/**
	 * 获取用户证书的状态列表
	 * @return 每个证书的状态、密钥用途及容器名称
	 */
	 public static ArrayList<UserCert> getCertStatus() throws CryptoException {
	  ArrayList<UserCert> status = new ArrayList<UserCert>();
	  // This command takes no parameters, so the request carries null.
	  Request request = new Request(268437761, null);
	  NetCommunication net = new NetCommunication();
	  Response response = net.socketCommunication(request);
	  int offset = 0;
	  byte[] output = response.getData();
	  // Response layout is a 4-byte entry count followed, for each entry, by status, key usage and
	  // name length (4 bytes each) and then the name bytes. The error code is not checked in this
	  // method, so the data is parsed as returned.
	  int certnum = ConvertUtil.ByteToInt(getBytes(output, offset, 4));
	  offset += 4;
	  for (int j = 0; j < certnum; j++) {
	   UserCert userCert = new UserCert();
	   int certstatus = ConvertUtil.ByteToInt(getBytes(output, offset, 4));
	   offset += 4;
	   userCert.setStatus(certstatus);
	   int certtype = ConvertUtil.ByteToInt(getBytes(output, offset, 4));
	   offset += 4;
	   userCert.setKeyUsage(certtype);
	   int containerNameLen = ConvertUtil.ByteToInt(getBytes(output, offset, 4));
	   offset += 4;
	   String containerName = null;
	   try {
	    // If the name bytes cannot be converted, the error is only logged and the entry keeps a
	    // null container name. The offset below still advances by containerNameLen, so later
	    // entries stay aligned.
	    containerName = ByteUtil.getStringByCharset(getBytes(output, offset, containerNameLen));
	   } catch (SVSException e) {
	    logger.log(Level.SEVERE, e.getMessage(), e);
	   }
	   userCert.setContainerName(containerName);
	   offset += containerNameLen;
	   status.add(userCert);	
	  }
	  return status;
	 }
	/**
	 * 保存密钥加密密钥，到KEK密钥数据区
	 * @param keyIndex 主密钥保存区域索引
	 * @param key 密钥加密密钥（明文）
	 * @return 操作成功 true 操作失败（抛出异常）
	 * @throws CryptoException
	 */
	public static boolean swmf_InputKEK(int keyIndex, byte[] key) throws CryptoException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			// The index is written bare and the key is length-prefixed. On failure the server
			// error code is kept in the exception.
			out.write(Bytes.int2bytes(keyIndex));
			out.write(Bytes.int2bytes(key.length));
			out.write(key);
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new CryptoException(e.getMessage(), e);
		}
		byte[] param = out.toByteArray();
		Request request = new Request(262162, param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
		int result = response.getErrorCode();
		if (result != 0) {
			throw new CryptoException(response.getErrorInfo(), result);
		}
		return true;
	}

	/**
	 * 对称加密
	 * @param algID 算法标识
	 * @param keyType 密钥类型
	 * @param keyIndex 密钥索引
	 * @param symmKey 密钥值，可为空
	 * @param IV 初始向量，可为空
	 * @param data  待加密的数据
	 * @return 加密后的密文
	 * @throws CryptoException
	 */
	public static byte[] sdf_Encrypt(int algID, int keyType, int keyIndex, byte[] symmKey, byte[] IV, byte[] data)
			throws CryptoException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			out.write(Bytes.int2bytes(algID));
			out.write(Bytes.int2bytes(keyType));
			out.write(Bytes.int2bytes(keyIndex));
			// A missing key or IV is sent as a zero length alone, so both optional fields always
			// occupy at least 4 bytes before data. Only data is mandatory; a null data fails with
			// a CryptoException.
			if (symmKey == null || symmKey.length == 0)
				out.write(Bytes.int2bytes(0));
			else {
				out.write(Bytes.int2bytes(symmKey.length));
				out.write(symmKey);
			}
			if (IV == null || IV.length == 0)
				out.write(Bytes.int2bytes(0));
			else {
				out.write(Bytes.int2bytes(IV.length));
				out.write(IV);
			}
			out.write(Bytes.int2bytes(data.length));
			out.write(data);

		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new CryptoException(e.getMessage(), e);
		}
		byte[] param = out.toByteArray();
		Request request = new Request(1048577, param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
		int result = response.getErrorCode();
		if (result != 0) {
			// The server error code is attached so callers can tell failure causes apart.
			throw new CryptoException(response.getErrorInfo(), result);
		}
		byte[] output = getRespData(response);
		return output;

	}

}
