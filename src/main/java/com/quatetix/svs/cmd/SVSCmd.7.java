package com.quatetix.svs.cmd;

import com.quatetix.device2.bean.GlobalData;
import com.quatetix.device2.crypto.CryptoException;
import com.quatetix.device2.socket.NetCommunication;
import com.quatetix.device2.socket.bean.Request;
import com.quatetix.device2.socket.bean.Response;
import com.quatetix.net.log.logging.Level;
import com.quatetix.net.log.logging.Logger;
import com.quatetix.svs.bean.P7VerifyData;
import com.quatetix.swsvs.util.Bytes;
import com.quatetix.swsvs.util.ConvertUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Static helpers that each write their arguments as a flat request body and send one Request over
 * a fresh NetCommunication. Variable-size values go out as a 4-byte length followed by the bytes,
 * and ints go out as 4 bytes. A nonzero error code, where it is checked, becomes a
 * CryptoException.
 */
public class SVSCmd {
	private static final Logger logger = GlobalData.log;

	/**
	 * Sends a detached signature with its content and parses the reply. The reply is a certificate
	 * length and bytes, a 4-byte hash ID, then a signed-value length and bytes. There is no
	 * plaintext field because the content was passed in as indata.
	 */
	public static P7VerifyData swi_Ecdsa_DecodeSignedData_Detached(byte[] derP7SignedData, byte[] indata)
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
		Request request = new Request(268436516, param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
		int result = response.getErrorCode();
		if (result != 0) {
			throw new CryptoException(response.getErrorInfo());
		}
		P7VerifyData verifyData = new P7VerifyData();
		// The result is always 0 when set here, because any nonzero error code has already thrown
		// above.
		verifyData.setResult(0);
		byte[] data = response.getData();
		int offset = 0; //数据解析的偏移量
		// Each length and ID field is 4 bytes. For example, an 800-byte certificate occupies
		// 4..803, the hash ID sits at 804, the value length at 808 and the value from 812.
		int signedCertLen = ConvertUtil.ByteToInt(getBytes(data, offset, 4));
		offset += 4;

		verifyData.setSignerCert(getBytes(data, offset, signedCertLen));
		offset += signedCertLen;

		int algHash = ConvertUtil.ByteToInt(getBytes(data, offset, 4));
		verifyData.setAlgHash(algHash);
		offset += 4;

		int signedValueLen = ConvertUtil.ByteToInt(getBytes(data, offset, 4));
		offset += 4;

		// The signed value is stored through setCiphertext.
		verifyData.setCiphertext(getBytes(data, offset, signedValueLen));
		return verifyData;
	}

	public static byte[] swi_Ecdsa_EncodeEnvelopedData(byte[] data, byte[] encCertificate, int symmAlgorithm)
			throws CryptoException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			out.write(Bytes.int2bytes(data.length));
			out.write(data);
			out.write(Bytes.int2bytes(encCertificate.length));
			out.write(encCertificate);
			// The symmetric algorithm ID is the last field, written as a bare 4-byte int with no
			// length prefix.
			out.write(Bytes.int2bytes(symmAlgorithm));
			byte[] param = out.toByteArray();
			Request request = new Request(268436517, param);
			NetCommunication net = new NetCommunication();
			Response response = net.socketCommunication(request);
			byte[] output = getRespData(response);
			return output;
		} catch (IOException e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new CryptoException(e.getMessage(), e);
		}

	}

	public static byte[] swi_Ecdsa_DecodeEnvelopedData(byte[] decContainerName, int decKeyUsage, byte[] derP7EnvelopedData)
			throws CryptoException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			out.write(Bytes.int2bytes(decContainerName.length));
			out.write(decContainerName);
			// The key usage sits between the container name and the enveloped data, so the server
			// reads it at the offset just after the name.
			out.write(Bytes.int2bytes(decKeyUsage));
			out.write(Bytes.int2bytes(derP7EnvelopedData.length));
			out.write(derP7EnvelopedData);
			byte[] param = out.toByteArray();
			Request request = new Request(268436518, param);
			NetCommunication net = new NetCommunication();
			Response response = net.socketCommunication(request);
			byte[] output = getRespData(response);
			return output;
		} catch (IOException e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new CryptoException(e.getMessage(), e);
		}
	}

	public static byte[] swi_SM2_EncodeSignedData_ByKey(byte[] key, byte[] signerCertificate, int digestAlgorithms,
			byte[] data) throws CryptoException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			out.write(Bytes.int2bytes(key.length));
			out.write(key);
			out.write(Bytes.int2bytes(signerCertificate.length));
			out.write(signerCertificate);
			// The digest ID is a bare int placed between the certificate and the data length.
			out.write(Bytes.int2bytes(digestAlgorithms));
			out.write(Bytes.int2bytes(data.length));
			out.write(data);
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new CryptoException(e.getMessage(), e);
		}
		byte[] param = out.toByteArray();
		Request request = new Request(268436519, param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
		byte[] output = getRespData(response);
		return output;
	}

	public static byte[] swi_SM2_EncodeSignedData_Detached_ByKey(byte[] key, byte[] signerCertificate, int digestAlgorithms,
			byte[] data) throws CryptoException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			out.write(Bytes.int2bytes(key.length));
			out.write(key);
			out.write(Bytes.int2bytes(signerCertificate.length));
			out.write(signerCertificate);
			out.write(Bytes.int2bytes(digestAlgorithms));
			out.write(Bytes.int2bytes(data.length));
			out.write(data);
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new CryptoException(e.getMessage(), e);
		}
		byte[] param = out.toByteArray();
		Request request = new Request(268436520, param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
		byte[] output = getRespData(response);
		return output;
	}

	public static byte[] swi_SM2_DecodeEnvelopedData_ByKey(byte[] key, byte[] derEnvelopedData)
			throws CryptoException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			out.write(Bytes.int2bytes(key.length));
			out.write(key);
			out.write(Bytes.int2bytes(derEnvelopedData.length));
			out.write(derEnvelopedData);
			byte[] param = out.toByteArray();
			Request request = new Request(268436521, param);
			NetCommunication net = new NetCommunication();
			Response response = net.socketCommunication(request);
			byte[] output = getRespData(response);
			return output;
		} catch (IOException e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new CryptoException(e.getMessage(), e);
		}
	}

	public static byte[] swi_SM2_EncodeSignedData(byte[] signContainerName, int signKeyUsage,
			byte[] signerCertificate, int digestAlgorithms, byte[] data) throws CryptoException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			out.write(Bytes.int2bytes(signContainerName.length));
			out.write(signContainerName);
			out.write(Bytes.int2bytes(signKeyUsage));
			// A null or empty certificate is sent as a zero length with no bytes following, so the
			// fields after it keep the same order either way.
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
		Request request = new Request(268436522, param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
		byte[] output = getRespData(response);
		return output;
	}

	/**
	 * keyIndex goes first as a bare int, then the optional label, the hash and sign IDs, the
	 * optional certificate and key, and the input last.
	 */
	public static byte[] p7SignData(int keyIndex, byte[] keyLabel, int algoHash, int algoSign, byte[] signerCert, byte[] prikey, byte[] input) throws CryptoException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			out.write(Bytes.int2bytes(keyIndex));

			// keyLabel, signerCert and prikey always take a length slot, and an absent one is sent
			// as length 0 with no bytes. This keeps the two algorithm IDs and the input in the
			// same sequence whichever of them is given.
			if (keyLabel == null || keyLabel.length == 0) {
				out.write(Bytes.int2bytes(0));
			} else {
				out.write(Bytes.int2bytes(keyLabel.length));
				out.write(keyLabel);
			}
			out.write(Bytes.int2bytes(algoHash));
			out.write(Bytes.int2bytes(algoSign));

			if (signerCert == null || signerCert.length == 0) {
				out.write(Bytes.int2bytes(0));
			} else {
				out.write(Bytes.int2bytes(signerCert.length));
				out.write(signerCert);
			}

			if (prikey == null || prikey.length == 0) {
				out.write(Bytes.int2bytes(0));
			} else {
				out.write(Bytes.int2bytes(prikey.length));
				out.write(prikey);
			}
			out.write(Bytes.int2bytes(input.length));
			out.write(input);
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new CryptoException(e.getMessage(), e);
		}
		byte[] param = out.toByteArray();
		Request request = new Request(268435475, param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
		byte[] output = getRespData(response);
		return output;
	}

	/**
	 * Verifies an attached signature. When returnData is true, it parses the certificate, the hash
	 * ID, the plaintext and the signed value, in that order, each variable field being
	 * length-prefixed.
	 */
	public static P7VerifyData p7VerifySignedData(byte[] signedData, boolean returnData) throws CryptoException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			out.write(Bytes.int2bytes(signedData.length));
			out.write(signedData);
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new CryptoException(e.getMessage(), e);
		}
		byte[] param = out.toByteArray();
		Request request = new Request(268435476, param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
		int result = response.getErrorCode();
		if (result != 0) {
			throw new CryptoException(response.getErrorInfo());
		}
		P7VerifyData verifyData = new P7VerifyData();
		verifyData.setResult(0);
		// When returnData is false, the response body is never read and only the result is filled
		// in.
		if (returnData) {
			byte[] data = response.getData();
			int offset = 0; //数据解析的偏移量
			int signedCertLen = ConvertUtil.ByteToInt(getBytes(data, offset, 4));
			offset = 4;

			verifyData.setSignerCert(getBytes(data, offset, signedCertLen));
			// This sets the same offset the other parsers reach with +=, namely 4 + signedCertLen.
			// For example, a 900-byte certificate puts the hash ID at 904, the plaintext length at
			// 912 and the plaintext at 916.
			offset = signedCertLen + 4;

			int algHash = ConvertUtil.ByteToInt(getBytes(data, offset, 4));
			verifyData.setAlgHash(algHash);
			offset += 4;

			int plainLen = ConvertUtil.ByteToInt(getBytes(data, offset, 4));
			offset += 4;
			// The plaintext length must be skipped before the signed value's length field can be
			// read.
			verifyData.setPlaintext(getBytes(data, offset, plainLen));
			offset += plainLen;

			int cipherLen = ConvertUtil.ByteToInt(getBytes(data, offset, 4));
			offset += 4;
			verifyData.setCiphertext(getBytes(data, offset, cipherLen));
		}
		return verifyData;
	}

	public static byte[] swi_RsaPublicKeyEncByCert_OAEP(byte[] certificate, byte[] inData, int hashAlgorithmID) throws CryptoException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			out.write(Bytes.int2bytes(certificate.length));
			out.write(certificate);
			out.write(Bytes.int2bytes(inData.length));
			out.write(inData);
			// The request ends with a fixed zero int, then the hash ID written twice. These
			// trailing fields are read by position, so their count and order must stay exactly as
			// written.
			out.write(Bytes.int2bytes(0));
			out.write(Bytes.int2bytes(hashAlgorithmID));
			out.write(Bytes.int2bytes(hashAlgorithmID));
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new CryptoException(e.getMessage(), e);
		}
		byte[] param = out.toByteArray();
		Request request = new Request(268436308, param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
		// The explicit check throws with the server's error text before any response data is
		// touched.
		int result = response.getErrorCode();
		if (result != 0) {
			throw new CryptoException(response.getErrorInfo());
		}
		return getRespData(response);
	}

	public static byte[] swi_RsaPrivateKeyDec_OAEP(byte[] containerName, int algorithmID, byte[] data, int hashAlgorithmID) throws CryptoException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			out.write(Bytes.int2bytes(containerName.length));
			out.write(containerName);
			out.write(Bytes.int2bytes(algorithmID));
			out.write(Bytes.int2bytes(data.length));
			out.write(data);
			// The trailing fields are the same as in the OAEP encrypt call: a fixed zero int, then
			// the hash ID twice, in this order.
			out.write(Bytes.int2bytes(0));
			out.write(Bytes.int2bytes(hashAlgorithmID));
			out.write(Bytes.int2bytes(hashAlgorithmID));
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new CryptoException(e.getMessage(), e);
		}
		byte[] param = out.toByteArray();
		Request request = new Request(268436309, param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
		int result = response.getErrorCode();
		if (result != 0) {
			throw new CryptoException(response.getErrorInfo());
		}
		return getRespData(response);
	}

	public static byte[] swi_Pkcs7_EncodeSignedData_PSS(byte[] signContainerName, int signKeyUsage,
	                                                    byte[] signerCertificate, int digestAlgorithms, byte[] data, int saltLen) throws CryptoException {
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
			out.write(Bytes.int2bytes(digestAlgorithms));
			out.write(Bytes.int2bytes(data.length));
			out.write(data);
			// The digest ID is sent a second time after the data, just before saltLen. Dropping or
			// moving either copy shifts saltLen to a different position in the request.
			out.write(Bytes.int2bytes(digestAlgorithms));
			out.write(Bytes.int2bytes(saltLen));
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new CryptoException(e.getMessage(), e);
		}
		byte[] param = out.toByteArray();
		Request request = new Request(268436528, param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
		int result = response.getErrorCode();
		if (result != 0) {
			throw new CryptoException(response.getErrorInfo());
		}
		return getRespData(response);
	}

	/**
	 * Uses the same reply layout as p7VerifySignedData with returnData true, and always parses it.
	 */
	public static P7VerifyData swi_Pkcs7_DecodeSignedData_PSS(byte[] derP7SignedData) throws CryptoException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			out.write(Bytes.int2bytes(derP7SignedData.length));
			out.write(derP7SignedData);
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new CryptoException(e.getMessage(), e);
		}
		byte[] param = out.toByteArray();
		Request request = new Request(268436529, param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
		int result = response.getErrorCode();
		if (result != 0) {
			throw new CryptoException(response.getErrorInfo());
		}
		P7VerifyData verifyData = new P7VerifyData();
		verifyData.setResult(0);
		byte[] data = response.getData();
		int offset = 0; //数据解析的偏移量
		int signedCertLen = ConvertUtil.ByteToInt(getBytes(data, offset, 4));
		offset += 4;

		verifyData.setSignerCert(getBytes(data, offset, signedCertLen));
		offset += signedCertLen;

		int algHash = ConvertUtil.ByteToInt(getBytes(data, offset, 4));
		verifyData.setAlgHash(algHash);
		offset += 4;

		// The attached form carries the plaintext between the hash ID and the signed value, unlike
		// the detached parser below.
		int plainLen = ConvertUtil.ByteToInt(getBytes(data, offset, 4));
		offset += 4;
		verifyData.setPlaintext(getBytes(data, offset, plainLen));
		offset += plainLen;

		int signedValueLen = ConvertUtil.ByteToInt(getBytes(data, offset, 4));
		offset += 4;

		verifyData.setCiphertext(getBytes(data, offset, signedValueLen));
		return verifyData;
	}

	public static byte[] swi_Pkcs7_EncodeSignedData_Detached_PSS(byte[] signContainerName, int signKeyUsage,
	                                                             byte[] signerCertificate, int digestAlgorithms, byte[] data, int saltLen) throws CryptoException {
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
			out.write(Bytes.int2bytes(digestAlgorithms));
			out.write(Bytes.int2bytes(data.length));
			out.write(data);
			// As in the attached PSS variant, the digest ID is repeated after the data and
			// followed by saltLen.
			out.write(Bytes.int2bytes(digestAlgorithms));
			out.write(Bytes.int2bytes(saltLen));
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new CryptoException(e.getMessage(), e);
		}
		byte[] param = out.toByteArray();
		Request request = new Request(268436530, param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
		int result = response.getErrorCode();
		if (result != 0) {
			throw new CryptoException(response.getErrorInfo());
		}
		return getRespData(response);
	}

	/**
	 * Uses the same reply layout as swi_Ecdsa_DecodeSignedData_Detached: certificate, hash ID and
	 * signed value, with no plaintext.
	 */
	public static P7VerifyData swi_Pkcs7_DecodeSignedData_Detached_PSS(byte[] derP7SignedData, byte[] indata)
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
		Request request = new Request(268436531, param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
		int result = response.getErrorCode();
		if (result != 0) {
			throw new CryptoException(response.getErrorInfo());
		}
		P7VerifyData verifyData = new P7VerifyData();
		verifyData.setResult(0);
		byte[] data = response.getData();
		int offset = 0; //数据解析的偏移量
		int signedCertLen = ConvertUtil.ByteToInt(getBytes(data, offset, 4));
		offset += 4;

		verifyData.setSignerCert(getBytes(data, offset, signedCertLen));
		offset += signedCertLen;

		int algHash = ConvertUtil.ByteToInt(getBytes(data, offset, 4));
		verifyData.setAlgHash(algHash);
		offset += 4;

		int signedValueLen = ConvertUtil.ByteToInt(getBytes(data, offset, 4));
		offset += 4;

		verifyData.setCiphertext(getBytes(data, offset, signedValueLen));
		return verifyData;
	}

	public static byte[] swi_GetEddsaPublicKey(byte[] containerName, int keyUsage) throws CryptoException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			out.write(Bytes.int2bytes(containerName.length));
			out.write(containerName);
			out.write(Bytes.int2bytes(keyUsage));
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new CryptoException(e.getMessage(), e);
		}
		byte[] param = out.toByteArray();
		Request request = new Request(268436310, param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
		int result = response.getErrorCode();
		if (result != 0) {
			throw new CryptoException(response.getErrorInfo());
		}
		return getRespData(response);
	}

	public static byte[] swi_EddsaSign(byte[] containerName, byte[] inData) throws CryptoException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			out.write(Bytes.int2bytes(containerName.length));
			out.write(containerName);
			out.write(Bytes.int2bytes(inData.length));
			out.write(inData);
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new CryptoException(e.getMessage(), e);
		}
		byte[] param = out.toByteArray();
		Request request = new Request(268436311, param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
		int result = response.getErrorCode();
		if (result != 0) {
			throw new CryptoException(response.getErrorInfo());
		}
		return getRespData(response);
	}

	/**
	 * This method returns true whenever it returns at all. A failed check comes back as a nonzero
	 * error code and is thrown as CryptoException, so callers never get false.
	 */
	public static boolean swi_EddsaVerifySign(byte[] pubkey, byte[] inData, byte[] signedData) throws CryptoException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			out.write(Bytes.int2bytes(pubkey.length));
			out.write(pubkey);
			out.write(Bytes.int2bytes(inData.length));
			out.write(inData);
			out.write(Bytes.int2bytes(signedData.length));
			out.write(signedData);
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new CryptoException(e.getMessage(), e);
		}
		byte[] param = out.toByteArray();
		Request request = new Request(268436312, param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
		int result = response.getErrorCode();
		if (result != 0) {
			throw new CryptoException(response.getErrorInfo());
		}
		return true;
	}
}
