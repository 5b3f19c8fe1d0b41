package com.quatetix.svs.cmd;

import com.quatetix.device2.bean.GlobalData;
import com.quatetix.device2.crypto.CryptoException;
import com.quatetix.device2.socket.NetCommunication;
import com.quatetix.device2.socket.bean.Request;
import com.quatetix.device2.socket.bean.Response;
import com.quatetix.net.log.logging.Level;
import com.quatetix.net.log.logging.Logger;
import com.quatetix.svs.SVSException;
import com.quatetix.swsvs.util.Bytes;
import com.quatetix.swsvs.util.ConvertUtil;
import com.quatetix.swsvs.util.encoders.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Every command here encodes its arguments as a flat run of 4-byte ints from Bytes.int2bytes, with
 * each byte array preceded by its length. It sends the result as a Request carrying the command
 * code and turns a non-zero error code into a CryptoException. The field order must match what the
 * server expects for that code.
 */
public class SVSCmd {
	private static final Logger logger = GlobalData.log;

	public static byte[] UnionAppEnvelopedMessage(byte[] containerName, int keyUsage, int symmAlgorithm, byte[] data)
			throws CryptoException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			out.write(Bytes.int2bytes(containerName.length));
			out.write(containerName);
			out.write(Bytes.int2bytes(keyUsage));
			out.write(Bytes.int2bytes(symmAlgorithm));
			out.write(Bytes.int2bytes(data.length));
			out.write(data);
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new CryptoException(e.getMessage(), e);

		}
		byte[] param = out.toByteArray();

		Request request = new Request(0x10000435, param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
		int result = response.getErrorCode();
		if (result != 0) {
			throw new CryptoException(response.getErrorInfo());
		}
		byte[] output = getRespData(response);
		return output;
	}

	public static byte[] UnionAppEncOrDecFile(byte[] inData, byte[] iv, int mode, int sm4Index)
			throws CryptoException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			out.write(Bytes.int2bytes(inData.length));
			out.write(inData);
			// A null iv and an empty iv are both sent as length 0 with no bytes after it.
			if (iv != null && iv.length != 0) {
				out.write(Bytes.int2bytes(iv.length));
				out.write(iv);
			} else {
				out.write(Bytes.int2bytes(0));
			}
			out.write(Bytes.int2bytes(mode));
			out.write(Bytes.int2bytes(sm4Index));
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new CryptoException(e.getMessage(), e);

		}
		byte[] param = out.toByteArray();

		Request request = new Request(0x1000080d, param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
		int result = response.getErrorCode();
		if (result != 0) {
			throw new CryptoException(response.getErrorInfo());
		}
		return getRespData(response);
	}

	/**
	 * Sends the fields in the order built below and decodes a variable-layout response into a map
	 * keyed by outMessage, DgtlEnvlp and iv.
	 */
	public static Map<String, byte[]> UnionAppDecAndEnvelopedMessage_BigData(int encmode, int algorithmID, int keyMode,
			byte[] keyValue, byte[] checkValue, byte[] dgtlEnvlp, byte[] iv, byte[] certNameBytes, int dataType,
			byte[] inMessage, int paddingMode) throws CryptoException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			out.write(Bytes.int2bytes(encmode));
			out.write(Bytes.int2bytes(algorithmID));
			// What follows encmode depends on its value. With 0, keyMode is sent, and keyValue and
			// checkValue follow only when keyMode is 1. With 1, the envelope is sent, and the iv
			// follows only when algorithmID is 1. Arrays outside the taken branch are never read
			// and may be null. Any other encmode sends neither block.
			if (encmode == 0) {
				out.write(Bytes.int2bytes(keyMode));
				if (keyMode == 1) {
					out.write(Bytes.int2bytes(keyValue.length));
					out.write(keyValue);
					out.write(Bytes.int2bytes(checkValue.length));
					out.write(checkValue);
				}
			}
			if (encmode == 1) {
				out.write(Bytes.int2bytes(dgtlEnvlp.length));
				out.write(dgtlEnvlp);
				if (algorithmID == 1) {
					out.write(Bytes.int2bytes(iv.length));
					out.write(iv);
				}
			}
			out.write(Bytes.int2bytes(certNameBytes.length));
			out.write(certNameBytes);
			// A fixed int 1 always goes before the message length.
			out.write(Bytes.int2bytes(1));
			out.write(Bytes.int2bytes(inMessage.length));
			out.write(inMessage);
			out.write(Bytes.int2bytes(paddingMode));

		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new CryptoException(e.getMessage(), e);
		}
		byte[] param = out.toByteArray();

		Request request = new Request(0x1000080e, param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
		int result = response.getErrorCode();
		if (result != 0) {
			throw new CryptoException(response.getErrorInfo());
		}
		// The response is read from getData directly, so the total-length check in getRespData is
		// not applied here.
		byte[] output = response.getData();
		Map<String, byte[]> map = new HashMap<String, byte[]>();
		int offset = 0;
		int outMessageLen = ConvertUtil.ByteToInt(getBytes(output, offset, 4));
		offset += 4;
		// outMessage is returned Base64-encoded, while DgtlEnvlp and iv are returned as raw bytes.
		map.put("outMessage", Base64.encode(getBytes(output, offset, outMessageLen)));
		offset += outMessageLen;
		// A digital envelope comes back only when encmode is 0. The iv follows it only when
		// algorithmID is also 1, so the map holds one, two or three entries.
		if (encmode == 0) {
			int DgtlEnvlpLen = ConvertUtil.ByteToInt(getBytes(output, offset, 4));
			offset += 4;
			map.put("DgtlEnvlp", getBytes(output, offset, DgtlEnvlpLen));
			offset += DgtlEnvlpLen;

		}
		if (encmode == 0 && algorithmID == 1) {
			int ivLen = ConvertUtil.ByteToInt(getBytes(output, offset, 4));
			offset += 4;
			map.put("iv", getBytes(output, offset, ivLen));
		}

		return map;
	}

	/**
	 * The offset and length count from the start of bytesResponse.
	 */
	private static byte[] getBytes(byte[] bytesResponse, int offset, int length) {
		return Bytes.subbytes(bytesResponse, offset, length);
	}

	private static byte[] getRespData(Response response) throws CryptoException {
		// This check also covers callers that do not test the error code before calling here.
		if (response.getErrorCode() != 0) {
			throw new CryptoException(response.getErrorInfo());
		}
		// The payload length is the total length minus 12 and then minus 4. The data must be
		// exactly 4 bytes longer than that, and those first 4 bytes are skipped. For example, a
		// total length of 48 gives outputLen 32, so the data must hold 36 bytes and the output is
		// bytes 4 to 35.
		int outputLen = response.getTotalLength() - 12 - 4;
		logger.log(Level.CONFIG, "outputlen:" + outputLen);
		byte[] data = response.getData();
		if (data.length - 4 != outputLen) {
			throw new CryptoException("数据包长度非法");
		}
		byte[] output = getBytes(data, 4, outputLen);
		return output;
	}

	/**
	 * Asks the server for randLen random bytes in one request. saf_GenRandom_Ex splits larger
	 * amounts into chunks.
	 */
	public static byte[] saf_GenRandom(int randLen) throws CryptoException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			out.write(Bytes.int2bytes(randLen));
		} catch (IOException e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new CryptoException(e.getMessage(), e);
		}
		byte[] param = out.toByteArray();

		Request request = new Request(0x10000310, param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
		byte[] output = getRespData(response);
		return output;
	}

	public static byte[] saf_GenRandom_Ex(int randLen) throws CryptoException {
		// Requests are split into chunks of 0xa000 (40960) bytes. For example, randLen 100000
		// makes two full requests (81920 bytes) and then one request for the remaining 18080. A
		// randLen of zero or below sends no request and returns an empty array.
		int randomSingleLen = 0xa000;
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		for (int i = 0; i < randLen / randomSingleLen; i++) {
			byte[] random = saf_GenRandom(randomSingleLen);
			try {
				output.write(random);
			} catch (IOException e) {
				logger.log(Level.SEVERE, e.getMessage(), e);
				throw new CryptoException(e.getMessage(), e);
			}
		}
		int remainLen = randLen % randomSingleLen;
		if (remainLen > 0) {
			byte[] random = saf_GenRandom(remainLen);
			try {
				output.write(random);
			} catch (IOException e) {
				logger.log(Level.SEVERE, e.getMessage(), e);
				throw new CryptoException(e.getMessage(), e);
			}
		}
		return output.toByteArray();
	}

	public static byte[] getCertChain(int keyType, byte[] keyLabel) throws CryptoException, SVSException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Only IOException is caught here, so a null keyLabel raises NullPointerException rather
		// than CryptoException.
		try {
			out.write(Bytes.int2bytes(keyType));
			out.write(Bytes.int2bytes(keyLabel.length));
			out.write(keyLabel);
		} catch (IOException e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new CryptoException(e.getMessage(), e);
		}
		byte[] param = out.toByteArray();

		Request request = new Request(0x10000042, param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
		// The data holds a length-prefixed certificate followed by a length-prefixed CA
		// certificate. They are joined with no separator. For example, 800 and 900 bytes give a
		// 1700-byte chain with the CA certificate starting at offset 800.
		byte[] data = response.getData();
		int offset = 0;
		int certLen = ConvertUtil.ByteToInt(getBytes(data, offset, 4));
		offset += 4;
		byte[] cert = getBytes(data, offset, certLen);
		offset += certLen;
		int caCertLen = ConvertUtil.ByteToInt(getBytes(data, offset, 4));
		offset += 4;
		byte[] caCert = getBytes(data, offset, caCertLen);
		offset += caCertLen;
		byte[] certChain = new byte[certLen + caCertLen];
		System.arraycopy(cert, 0, certChain, 0, certLen);
		System.arraycopy(caCert, 0, certChain, certLen, caCertLen);
		return certChain;
	}

	public static byte[] getSignCert(int keyType, byte[] keyLabel) throws CryptoException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Only IOException is caught here, so a null keyLabel raises NullPointerException rather
		// than CryptoException.
		try {
			out.write(Bytes.int2bytes(keyType));
			out.write(Bytes.int2bytes(keyLabel.length));
			out.write(keyLabel);
		} catch (IOException e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new CryptoException(e.getMessage(), e);
		}
		byte[] param = out.toByteArray();

		// This uses the same command code as getCertChain but keeps only the first length-prefixed
		// block.
		Request request = new Request(0x10000042, param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
		byte[] data = response.getData();
		int offset = 0;
		int signedCertLen = ConvertUtil.ByteToInt(getBytes(data, offset, 4));
		offset = 4;
		byte[] signedCert = getBytes(data, offset, signedCertLen);
		return signedCert;

	}

	public static byte[] saf_Sm2PublicKeyEnc(byte[] publicKey, int algorithmID, byte[] data) throws CryptoException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			out.write(Bytes.int2bytes(publicKey.length));
			out.write(publicKey);
			out.write(Bytes.int2bytes(algorithmID));
			out.write(Bytes.int2bytes(data.length));
			out.write(data);
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new CryptoException(e.getMessage(), e);
		}
		byte[] param = out.toByteArray();
		Request request = new Request(0x10000328, param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
		byte[] output = getRespData(response);
		return output;
	}

	public static byte[] sm2EncryptData(byte[] userCert, int keyUsage, byte[] data) throws CryptoException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			out.write(Bytes.int2bytes(userCert.length));
			out.write(userCert);
			out.write(Bytes.int2bytes(keyUsage));
			out.write(Bytes.int2bytes(data.length));
			out.write(data);
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new CryptoException(e.getMessage(), e);
		}
		byte[] param = out.toByteArray();
		Request request = new Request(0x10000330, param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
		byte[] output = getRespData(response);
		return output;
	}

	public static byte[] sm2DecryptData(byte[] KeyLabel, int keyUsage, byte[] data) throws CryptoException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			// A null label is sent as length 0, so the server receives no label bytes.
			if (KeyLabel == null) {
				out.write(Bytes.int2bytes(0));
			} else {
				out.write(Bytes.int2bytes(KeyLabel.length));
				out.write(KeyLabel);
			}
			out.write(Bytes.int2bytes(keyUsage));
			out.write(Bytes.int2bytes(data.length));
			out.write(data);
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new CryptoException(e.getMessage(), e);
		}
		byte[] param = out.toByteArray();
		Request request = new Request(0x10000329, param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
		byte[] output = getRespData(response);
		return output;
	}

	public static byte[] rsaEncryptData(byte[] userCert, int keyUsage, byte[] data) throws CryptoException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			out.write(Bytes.int2bytes(userCert.length));
			out.write(userCert);
			out.write(Bytes.int2bytes(keyUsage));
			out.write(Bytes.int2bytes(data.length));
			out.write(data);
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new CryptoException(e.getMessage(), e);
		}
		byte[] param = out.toByteArray();
		Request request = new Request(0x10000043, param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
		byte[] output = getRespData(response);
		return output;
	}

	public static byte[] rsaDecryptData(int KeyIndex, byte[] KeyLabel, int keyUsage, byte[] data)
			throws CryptoException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			out.write(Bytes.int2bytes(KeyIndex));
			// A null label is sent as length 0 after the key index.
			if (KeyLabel == null) {
				out.write(Bytes.int2bytes(0));
			} else {
				out.write(Bytes.int2bytes(KeyLabel.length));
				out.write(KeyLabel);
			}
			out.write(Bytes.int2bytes(keyUsage));
			out.write(Bytes.int2bytes(data.length));
			out.write(data);
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new CryptoException(e.getMessage(), e);
		}
		byte[] param = out.toByteArray();
		Request request = new Request(0x10000044, param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
		byte[] output = getRespData(response);
		return output;
	}

	public static boolean saf_VerifyCertificate(byte[] userCert) throws CryptoException {
		boolean result = false;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Only IOException is caught here, so a null userCert raises NullPointerException.
		try {
			out.write(Bytes.int2bytes(userCert.length));
			out.write(userCert);
			byte[] param = out.toByteArray();

			Request request = new Request(0x10000211, param);
			NetCommunication net = new NetCommunication();
			Response response = net.socketCommunication(request);
			// A non-zero error code throws, so this method returns true or throws and never
			// returns false.
			if (response.getErrorCode() != 0) {
				throw new CryptoException(response.getErrorInfo());
			}
			result = true;
		} catch (IOException e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new CryptoException(e.getMessage(), e);
		}

		return result;
	}

	public static byte[] rsaSignHashValue(byte[] containerName, int hashAlgorithmID, byte[] hashValue)
			throws CryptoException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			out.write(Bytes.int2bytes(containerName.length));
			out.write(containerName);
			out.write(Bytes.int2bytes(hashAlgorithmID));
			out.write(Bytes.int2bytes(hashValue.length));
			out.write(hashValue);
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new CryptoException(e.getMessage(), e);
		}
		byte[] param = out.toByteArray();
		Request request = new Request(0x10000319, param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
		int result = response.getErrorCode();
		if (result != 0) {
			throw new CryptoException(response.getErrorInfo());
		}
		byte[] output = getRespData(response);
		return output;
	}

	public static boolean rsaVerifyHashValue(int hashAlgorithmID, byte[] hashValue, byte[] publicKey, byte[] signedData)
			throws CryptoException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			// The wire order is the hash algorithm, public key, hash value and then signature,
			// which differs from the parameter order.
			out.write(Bytes.int2bytes(hashAlgorithmID));
			out.write(Bytes.int2bytes(publicKey.length));
			out.write(publicKey);
			out.write(Bytes.int2bytes(hashValue.length));
			out.write(hashValue);
			out.write(Bytes.int2bytes(signedData.length));
			out.write(signedData);
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new CryptoException(e.getMessage(), e);
		}
		byte[] param = out.toByteArray();
		Request request = new Request(0x10000321, param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
		// A failed verification surfaces as a CryptoException carrying the server's error info,
		// never as a false return.
		int result = response.getErrorCode();
		if (result != 0) {
			throw new CryptoException(response.getErrorInfo());
		}
		return true;
	}

	public static byte[] saf_GetRsaPublicKey(byte[] containerName, int keyUsage) throws CryptoException {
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
		Request request = new Request(0x10000317, param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
		byte[] output = getRespData(response);
		return output;
	}

	public static byte[] sm2SignHashValue(byte[] containerName, int keyUsage, byte[] hashValue) throws CryptoException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			out.write(Bytes.int2bytes(containerName.length));
			out.write(containerName);
			out.write(Bytes.int2bytes(keyUsage));
			out.write(Bytes.int2bytes(hashValue.length));
			out.write(hashValue);
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new CryptoException(e.getMessage(), e);
		}
		byte[] param = out.toByteArray();
		Request request = new Request(0x10000047, param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
		int result = response.getErrorCode();
		if (result != 0) {
			throw new CryptoException(response.getErrorInfo());
		}
		byte[] output = getRespData(response);
		return output;
	}

	public static boolean sm2VerifyHashValue(int keyUsage, byte[] hashValue, byte[] publicKey, byte[] signedData)
			throws CryptoException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			// The public key goes before keyUsage on the wire, although it is the third parameter.
			out.write(Bytes.int2bytes(publicKey.length));
			out.write(publicKey);
			out.write(Bytes.int2bytes(keyUsage));
			out.write(Bytes.int2bytes(hashValue.length));
			out.write(hashValue);
			out.write(Bytes.int2bytes(signedData.length));
			out.write(signedData);
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new CryptoException(e.getMessage(), e);
		}
		byte[] param = out.toByteArray();
		Request request = new Request(0x10000048, param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
		// A failed verification throws, so true is the only value returned.
		int result = response.getErrorCode();
		if (result != 0) {
			throw new CryptoException(response.getErrorInfo());
		}
		return true;
	}

	public static boolean saf_VerifySignHashByCert(int hashAlg, byte[] hashValue, byte[] cert, byte[] signedData)
			throws CryptoException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			// The certificate is sent before the hash value, which does not match the parameter
			// order.
			out.write(Bytes.int2bytes(hashAlg));
			out.write(Bytes.int2bytes(cert.length));
			out.write(cert);
			out.write(Bytes.int2bytes(hashValue.length));
			out.write(hashValue);
			out.write(Bytes.int2bytes(signedData.length));
			out.write(signedData);
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new CryptoException(e.getMessage(), e);
		}
		byte[] param = out.toByteArray();
		Request request = new Request(0x10000363, param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
		// A failed verification throws, so true is the only value returned.
		int result = response.getErrorCode();
		if (result != 0) {
			throw new CryptoException(response.getErrorInfo());
		}
		return true;
	}

	public static byte[] saf_GetSM2PublicKey(byte[] containerName, int keyUsage) throws CryptoException {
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
		Request request = new Request(0x10000325, param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
		byte[] output = getRespData(response);
		return output;
	}

	/**
	 * The fields go in pairs: the signing container and key usage, the signer certificate and
	 * digest algorithm, and the encryption certificate and symmetric algorithm, with the data
	 * last.
	 */
	public static byte[] saf_Pkcs7_EncodeData(byte[] signContainerName, int signKeyUsage, byte[] signerCertificate,
			int sigestAlgorithms, byte[] encCertificate, int symmAlgorithm, byte[] data) throws CryptoException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			out.write(Bytes.int2bytes(signContainerName.length));
			out.write(signContainerName);
			out.write(Bytes.int2bytes(signKeyUsage));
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
		Request request = new Request(0x10000402, param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
		byte[] output = getRespData(response);
		return output;
	}
}
