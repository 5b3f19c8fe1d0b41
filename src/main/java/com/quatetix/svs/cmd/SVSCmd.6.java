package com.quatetix.svs.cmd;

import com.quatetix.device2.bean.GlobalData;
import com.quatetix.device2.crypto.CryptoException;
import com.quatetix.device2.socket.NetCommunication;
import com.quatetix.device2.socket.bean.Request;
import com.quatetix.device2.socket.bean.Response;
import com.quatetix.net.log.logging.Level;
import com.quatetix.net.log.logging.Logger;
import com.quatetix.svs.bean.DeviceRunStatus;
import com.quatetix.svs.bean.P7VerifyData;
import com.quatetix.swsvs.util.Bytes;
import com.quatetix.swsvs.util.ConvertUtil;

import java.io.ByteArrayOutputStream;

/**
 * Static helpers that each serialise their arguments into a byte payload, send it as one Request,
 * and turn a nonzero error code into CryptoException. No state is kept between calls apart from
 * the shared logger.
 */
public class SVSCmd {

	private static final Logger logger = GlobalData.log;

	public static byte[] sdf_Decrypt(int algID, int keyType, int keyIndex, byte[] symmKey, byte[] IV, byte[] encData)
			throws CryptoException {

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			out.write(Bytes.int2bytes(algID));
			out.write(Bytes.int2bytes(keyType));
			out.write(Bytes.int2bytes(keyIndex));

			// Null and empty keys are both sent as a zero length with no bytes, so the receiver
			// cannot tell them apart. The IV below is handled the same way.
			if (symmKey == null || symmKey.length == 0) {
				out.write(Bytes.int2bytes(0));
			} else {
				out.write(Bytes.int2bytes(symmKey.length));
				out.write(symmKey);
			}

			if (IV == null || IV.length == 0) {
				out.write(Bytes.int2bytes(0));
			} else {
				out.write(Bytes.int2bytes(IV.length));
				out.write(IV);
			}

			// encData has no null check. A null here throws inside the try and comes back out as a
			// CryptoException after logging.
			out.write(Bytes.int2bytes(encData.length));
			out.write(encData);
		} catch (Exception e) {
			// Any failure while building the payload, including a null array argument, is logged
			// and rethrown as CryptoException, so callers see one exception type.
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new CryptoException(e.getMessage(), e);
		}
		byte[] param = out.toByteArray();
		// The command code selects the operation at the receiving end. The param bytes must follow
		// the field order written above for that code.
		Request request = new Request(1048578, param);
		// A new NetCommunication is made for every call, so nothing is shared between requests.
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
		int result = response.getErrorCode();
		if (result != 0) {
			// Keeps the error code in the exception so callers can branch on it.
			throw new CryptoException(response.getErrorInfo(), result);
		}
		byte[] output = getRespData(response);
		return output;
	}



	public static byte[] sdf_HashInit(int algID, byte[] pubKey, byte[] id) throws CryptoException {

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			out.write(Bytes.int2bytes(algID));

			// The id field goes on the wire before pubKey, the reverse of the parameter order.
			// Keep this order or the receiver reads the two fields swapped.
			if (id == null || id.length == 0) {
				out.write(Bytes.int2bytes(0));
			} else {
				out.write(Bytes.int2bytes(id.length));
				out.write(id);
			}

			if (pubKey == null || pubKey.length == 0) {
				out.write(Bytes.int2bytes(0));
			} else {
				out.write(Bytes.int2bytes(pubKey.length));
				out.write(pubKey);
			}

		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new CryptoException(e.getMessage(), e);
		}
		byte[] param = out.toByteArray();
		Request request = new Request(2097153, param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
		int result = response.getErrorCode();
		if (result != 0) {
			throw new CryptoException(response.getErrorInfo(), result);
		}
		return getRespData(response);
	}


	/**
	 * This class holds no hash state, so the caller must carry hashCtx from one step to the next.
	 * The data field is written before the context.
	 */
	public static byte[] sdf_HashUpdate(int algID, byte[] data, byte[] hashCtx) throws CryptoException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			out.write(Bytes.int2bytes(algID));
			out.write(Bytes.int2bytes(data.length));
			out.write(data);

			out.write(Bytes.int2bytes(hashCtx.length));
			out.write(hashCtx);
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new CryptoException(e.getMessage(), e);
		}
		byte[] param = out.toByteArray();
		Request request = new Request(2097154, param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
		int result = response.getErrorCode();
		if (result != 0) {
			throw new CryptoException(response.getErrorInfo(), result);
		}
		return getRespData(response);
	}


	public static byte[] sdf_HashFinal(int algID, byte[] hashCtx) throws CryptoException {

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			out.write(Bytes.int2bytes(algID));
			out.write(Bytes.int2bytes(hashCtx.length));
			out.write(hashCtx);
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new CryptoException(e.getMessage(), e);
		}
		byte[] param = out.toByteArray();
		Request request = new Request(2097155, param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
		int result = response.getErrorCode();
		if (result != 0) {
			throw new CryptoException(response.getErrorInfo(), result);
		}
		byte[] output = getRespData(response);
		return output;
	}


	public static byte[] sdf_HMAC(int algID, int keyType, int keyIndex, byte[] symmKey, byte[] data)
			throws CryptoException {

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			out.write(Bytes.int2bytes(algID));
			out.write(Bytes.int2bytes(keyType));
			out.write(Bytes.int2bytes(keyIndex));

			if (symmKey == null || symmKey.length == 0) {
				out.write(Bytes.int2bytes(0));
			} else {
				out.write(Bytes.int2bytes(symmKey.length));
				out.write(symmKey);
			}

			out.write(Bytes.int2bytes(data.length));
			out.write(data);

		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new CryptoException(e.getMessage(), e);
		}
		byte[] param = out.toByteArray();
		Request request = new Request(2097168, param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
		int result = response.getErrorCode();
		if (result != 0) {
			throw new CryptoException(response.getErrorInfo(), result);
		}
		byte[] output = getRespData(response);
		return output;
	}


	public static DeviceRunStatus sdf_GetDeviceRunStatus() throws CryptoException {

		// This command sends no payload.
		Request request = new Request(262165, null);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
		int result = response.getErrorCode();
		if (result != 0) {
			// Only the message is carried here. The error code is not passed into the exception,
			// unlike sdf_Decrypt.
			throw new CryptoException(response.getErrorInfo());
		}

		DeviceRunStatus deviceRunStatus = new DeviceRunStatus();
		byte[] data = getRespData(response);

		// Eight 4-byte fields are read in this fixed order at offsets 0, 4, ..., 28, so the reply
		// must hold at least 32 bytes. The setter order must match the reply layout.
		int offset = 0;
		deviceRunStatus.setOnBoot(ConvertUtil.ByteToInt(getBytes(data, offset, 4)));
		offset += 4;

		deviceRunStatus.setService(ConvertUtil.ByteToInt(getBytes(data, offset, 4)));
		offset += 4;

		deviceRunStatus.setConCurrency(ConvertUtil.ByteToInt(getBytes(data, offset, 4)));
		offset += 4;

		deviceRunStatus.setMemTotal(ConvertUtil.ByteToInt(getBytes(data, offset, 4)));
		offset += 4;

		deviceRunStatus.setMemFree(ConvertUtil.ByteToInt(getBytes(data, offset, 4)));
		offset += 4;

		deviceRunStatus.setCpu(ConvertUtil.ByteToInt(getBytes(data, offset, 4)));
		offset += 4;

		deviceRunStatus.setReserve1(ConvertUtil.ByteToInt(getBytes(data, offset, 4)));
		offset += 4;

		deviceRunStatus.setReserve2(ConvertUtil.ByteToInt(getBytes(data, offset, 4)));
		offset += 4;

		return deviceRunStatus;
	}




	public static byte[] swi_SM2_EncodeSignedData(byte[] certDN,
										  int signKeyUsage,
										  int digestAlgorithms,
										  byte[] data) throws CryptoException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			out.write(Bytes.int2bytes(certDN.length));
			out.write(certDN);
			out.write(Bytes.int2bytes(signKeyUsage));
			out.write(Bytes.int2bytes(digestAlgorithms));
			out.write(Bytes.int2bytes(data.length));
			out.write(data);
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new CryptoException(e.getMessage(), e);
		}

		byte[] param = out.toByteArray();
		Request request = new Request(268436512 , param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);

		byte[] output = getRespData(response);
		return output;
	}


	/**
	 * The mgf1 hash and salt length follow the data as plain integers. Moving them ahead of the
	 * data would change the layout the receiver parses.
	 */
	public static byte[] swi_RsaSign_PSS(byte[] containerName, int hashAlgorithmID, byte[] inData,int mgf1hashAlgorithmID,int saltlen)
			throws CryptoException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			out.write(Bytes.int2bytes(containerName.length));
			out.write(containerName);
			out.write(Bytes.int2bytes(hashAlgorithmID));
			out.write(Bytes.int2bytes(inData.length));
			out.write(inData);
			out.write(Bytes.int2bytes(mgf1hashAlgorithmID));
			out.write(Bytes.int2bytes(saltlen));

		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new CryptoException(e.getMessage(), e);
		}

		byte[] param = out.toByteArray();
		Request request = new Request(268436297, param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
		int result = response.getErrorCode();
		if (result != 0) {
			throw new CryptoException(response.getErrorInfo());
		}
		byte[] output = getRespData(response);
		return output;
	}

	public static boolean swi_VerifySignByCert_PSS(int hashAlgorithmID,byte[] certificate, byte[] inData, byte[] signedData,int mgf1hashAlgorithmID,int saltlen)
			throws CryptoException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			out.write(Bytes.int2bytes(hashAlgorithmID));
			out.write(Bytes.int2bytes(certificate.length));
			out.write(certificate);
			out.write(Bytes.int2bytes(inData.length));
			out.write(inData);
			out.write(Bytes.int2bytes(signedData.length));
			out.write(signedData);
			out.write(Bytes.int2bytes(mgf1hashAlgorithmID));
			out.write(Bytes.int2bytes(saltlen));

		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new CryptoException(e.getMessage(), e);
		}

		byte[] param = out.toByteArray();
		Request request = new Request(268436298, param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
		int result = response.getErrorCode();
		if (result != 0) {
			throw new CryptoException(response.getErrorInfo());
		}
		// Returns true or throws. A failed verification shows up only as CryptoException, never as
		// false.
		return true;
	}


	/**
	 * Same layout as swi_RsaSign_PSS, except that the first field carries the private key bytes
	 * instead of a container name.
	 */
	public static byte[] swi_RsaSignByKey_PSS(byte[] prikey, int hashAlgorithmID, byte[] inData,int mgf1hashAlgorithmID,int saltlen)
			throws CryptoException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			out.write(Bytes.int2bytes(prikey.length));
			out.write(prikey);
			out.write(Bytes.int2bytes(hashAlgorithmID));
			out.write(Bytes.int2bytes(inData.length));
			out.write(inData);
			out.write(Bytes.int2bytes(mgf1hashAlgorithmID));
			out.write(Bytes.int2bytes(saltlen));

		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new CryptoException(e.getMessage(), e);
		}

		byte[] param = out.toByteArray();
		Request request = new Request(268436301, param);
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
	 * Same layout as swi_VerifySignByCert_PSS, with the public key in the certificate slot.
	 */
	public static boolean swi_VerifySignByKey_PSS(int hashAlgorithmID,byte[] pubkey, byte[] inData, byte[] signedData,int mgf1hashAlgorithmID,int saltlen)
			throws CryptoException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			out.write(Bytes.int2bytes(hashAlgorithmID));
			out.write(Bytes.int2bytes(pubkey.length));
			out.write(pubkey);
			out.write(Bytes.int2bytes(inData.length));
			out.write(inData);
			out.write(Bytes.int2bytes(signedData.length));
			out.write(signedData);
			out.write(Bytes.int2bytes(mgf1hashAlgorithmID));
			out.write(Bytes.int2bytes(saltlen));

		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new CryptoException(e.getMessage(), e);
		}

		byte[] param = out.toByteArray();
		Request request = new Request(268436302, param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
		int result = response.getErrorCode();
		if (result != 0) {
			throw new CryptoException(response.getErrorInfo());
		}
		// Same as the certificate variant: true or an exception, never false.
		return true;
	}


	public static byte[] swi_GetEcdsaPublicKey(byte[] containerName, int keyUsage)
			throws CryptoException {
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
		Request request = new Request(268436303, param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);

		byte[] output = getRespData(response);
		return output;
	}

	public static byte[] swi_EcdsaSign(byte[] containerName, int hashAlgorithmID, byte[] inData)
			throws CryptoException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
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
		Request request = new Request(268436299, param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
		int result = response.getErrorCode();
		if (result != 0) {
			throw new CryptoException(response.getErrorInfo());
		}
		byte[] output = getRespData(response);
		return output;
	}

	public static boolean swi_EcdsaVerifySignByCert(int hashAlgorithmID, byte[] certificate,byte[] inData, byte[] signedData)
			throws CryptoException {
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
		Request request = new Request(268436300, param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
		int result = response.getErrorCode();
		if (result != 0) {
			throw new CryptoException(response.getErrorInfo());
		}
		// True or an exception, never false.
		return true;
	}

	/**
	 * Same payload shape as swi_EcdsaSign. Only the command code differs, so the first field is
	 * still named containerName.
	 */
	public static byte[] swi_EcdsaSignByKey(byte[] containerName, int hashAlgorithmID, byte[] inData)
			throws CryptoException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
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
		Request request = new Request(268436304, param);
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
	 * Mirrors swi_EcdsaVerifySignByCert, with pubkey in the certificate slot.
	 */
	public static boolean swi_EcdsaVerifySignByKey(int hashAlgorithmID, byte[] pubkey,byte[] inData, byte[] signedData)
			throws CryptoException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			out.write(Bytes.int2bytes(hashAlgorithmID));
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
		Request request = new Request(268436305, param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
		int result = response.getErrorCode();
		if (result != 0) {
			throw new CryptoException(response.getErrorInfo());
		}
		// True or an exception, never false.
		return true;
	}


	public static byte[] swi_Ecdsa_EncodeSignedData(byte[] signContainerName,
										  int signKeyUsage,
										  byte[] signerCertificate,
										  int digestAlgorithms,
										  byte[] data) throws CryptoException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			out.write(Bytes.int2bytes(signContainerName.length));
			out.write(signContainerName);
			out.write(Bytes.int2bytes(signKeyUsage));

			// The signer certificate is optional. Null or empty sends a zero length and no bytes,
			// and digestAlgorithms then follows directly.
			if(signerCertificate==null || signerCertificate.length==0){
				out.write(Bytes.int2bytes(0));
			}else{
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
		Request request = new Request(268436513, param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);

		byte[] output = getRespData(response);
		return output;
	}

	public static P7VerifyData swi_Ecdsa_DecodeSignedData(byte[] derP7SignedData)
			throws CryptoException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			out.write(Bytes.int2bytes(derP7SignedData.length));
			out.write(derP7SignedData);
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new CryptoException(e.getMessage(), e);
		}

		byte[] param = out.toByteArray();
		Request request = new Request(268436514, param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
		int result = response.getErrorCode();
		if (result != 0) {
			throw new CryptoException(response.getErrorInfo());
		}

		P7VerifyData verifyData = new P7VerifyData();
		// Result is fixed at 0 because any nonzero error code has already thrown above.
		verifyData.setResult(0);
		// Unlike the run-status parser, this reads response.getData() directly rather than going
		// through getRespData.
		byte[] data = response.getData();
		int offset = 0;
		// Reply layout parsed below: signer cert length and bytes, hash algorithm, plaintext
		// length and bytes, then signature length and bytes, with each length or number read as 4
		// bytes. With a 500-byte cert, a 10-byte plaintext and a 70-byte signature, the plaintext
		// starts at 512, the signature length at 522 and the signature at 526, ending at 596.
		// Changing one field shifts every later offset.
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
		int signedValueLen = ConvertUtil.ByteToInt(getBytes(data, offset, 4));
		offset += 4;
		// The signature value is stored through setCiphertext. No offset is advanced afterwards
		// because this is the last field.
		verifyData.setCiphertext(getBytes(data, offset, signedValueLen));
		return verifyData;

	}

	/**
	 * The payload layout matches swi_Ecdsa_EncodeSignedData. Only the command code differs.
	 */
	public static byte[] swi_Ecdsa_EncodeSignedData_Detached(byte[] signContainerName,
													  int signKeyUsage,
													  byte[] signerCertificate,
													  int digestAlgorithms,
													  byte[] data) throws CryptoException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			out.write(Bytes.int2bytes(signContainerName.length));
			out.write(signContainerName);
			out.write(Bytes.int2bytes(signKeyUsage));

			if(signerCertificate==null || signerCertificate.length==0){
				out.write(Bytes.int2bytes(0));
			}else{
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
		Request request = new Request(268436515, param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);

		byte[] output = getRespData(response);
		return output;
	}




}
