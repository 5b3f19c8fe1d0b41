/*
 * Provides a client that signs, verifies, and builds and opens digital envelopes, combining a
 * key-holding service handle with settings loaded from one configuration path. The constructor
 * must finish first, because every method reads both the profile and the service handle, and those
 * two fields are never reassigned. The configured digest algorithm picks the path. For "sm3", the
 * client hashes data locally, gets a raw SM2 signature from the service and assembles the P7
 * structure itself. For "sha1", the service builds and checks the PKCS#7 data, and the client only
 * adds a timestamp attribute. Envelopes follow the same split: the service builds des/des3/aes
 * envelopes, while SM1/SM4 envelopes are assembled locally, and decryption chooses its path from
 * the envelope's outer OID.
 */
package cn.com.talvevo.mof;

import cn.com.talvevo.bean.MofProfile;
import cn.com.talvevo.bean.asn1.envelop.EnvelopedData;
import cn.com.talvevo.bean.asn1.envelop.OutSM2Envelop;
import cn.com.talvevo.bean.asn1.envelop.RecipientInfo;
import cn.com.talvevo.bean.asn1.p7.OutRSAP7;
import cn.com.talvevo.bean.asn1.p7.OutSM2P7;
import cn.com.talvevo.bean.asn1.p7.ServerInfo;
import cn.com.talvevo.bean.asn1.p7.SignedData;
import cn.com.talvevo.bean.asn1.timestamp.TimeStampInfo;
import cn.com.talvevo.mof.bean.MOFDecryptResult;
import cn.com.talvevo.mof.bean.MOFEnvelopResult;
import cn.com.talvevo.mof.bean.MOFSignResult;
import cn.com.talvevo.mof.bean.MOFVerifyResult;
import cn.com.talvevo.new_vstk.Bean.CertParams;
import cn.com.talvevo.new_vstk.Bean.DecryptResult;
import cn.com.talvevo.new_vstk.Bean.EnvelopResult;
import cn.com.talvevo.new_vstk.Bean.SignResult;
import cn.com.talvevo.new_vstk.Bean.VerifyResult;
import cn.com.talvevo.new_vstk.Bean.VerifyTsaResult;
import cn.com.talvevo.new_vstk.exception.NewCSSException;
import cn.com.talvevo.new_vstk.utils.ParamValidator;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTCTime;
import org.bouncycastle.asn1.DLSet;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import com.quatetix.asn1.pkcs.GBObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import com.quatetix.asn1.pkcs.SM2SignStructure;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import com.quatetix.device2.bean.GlobalData;
import com.quatetix.device2.bean.config.ParseConfigException;
import com.quatetix.jce.provider.SwxaProvider;
import java.util.logging.Level;
import java.util.logging.Logger;
import com.quatetix.net.util.BytesUtil;
import com.quatetix.svs.SVSCrypto;
import com.quatetix.svs.SVSException;
import com.quatetix.svs.SVSFactory;
import com.quatetix.svs.bean.P7VerifyData;
import com.quatetix.swsvs.util.ByteUtil;
import org.bouncycastle.util.encoders.Base64;
import com.quatetix.swsvs.util.io.FileUtil;
import cn.com.talvevo.mof.bean.MOFTsaResult;
import cn.com.talvevo.mof.bean.MOFTsaVerifyResult;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * The only instance state is the two fields set in the constructor, so after construction the
 * public methods can be called in any order. Each call reads the profile again and does not depend
 * on earlier calls.
 */
public class MOFCustomClient implements IMOFSignClient {

	/**
	 * The logger is shared with the rest of the library. Every failure below is logged at SEVERE
	 * before it is rethrown as a NewCSSException, and most of those rethrows keep only the
	 * message, not the cause.
	 */
	private static final Logger logger = GlobalData.log;

	/**
	 * The service handle performs every operation that needs a held private key, and some
	 * public-key and hash operations as well. Keys are addressed by a container name (the certId
	 * as bytes) or by a key type plus certId.
	 */
	private SVSCrypto svsCrypto;

	/**
	 * The profile supplies the digest algorithm, the timestamp flag, the TSA config path, the
	 * server info text, the symmetric algorithm and the envelope certificate mode. Each method
	 * reads these values at call time.
	 */
	private MofProfile mofProfile;

	/**
	 * Both setup steps read the same path. A config parse failure stops construction before the
	 * service is created, and either failure surfaces only as a NewCSSException carrying the
	 * original message.
	 */
	public MOFCustomClient(String path) throws NewCSSException {
		// The provider is registered first so that the later lookups of MessageDigest,
		// KeyGenerator and Cipher by provider name can find it. Security.addProvider leaves an
		// already-installed provider of the same name in place, so repeated construction does not
		// stack copies.
		Security.addProvider(new SwxaProvider(null, null));

		try {
			// Loading the profile before creating the service means a bad config file fails
			// without touching the service.
			mofProfile = new MofProfile();
			mofProfile.loadConfig(path);
		} catch (ParseConfigException e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new NewCSSException(e.getMessage());
		}

		try {
			svsCrypto = SVSFactory.getInstance(path);
		} catch (SVSException e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new NewCSSException(e.getMessage());
		}
	}

	/**
	 * Produces a P7 signature over plain. In the SM branch, the signed input is the 64-byte join
	 * of SM3(plain) and SM3(server info with optional timestamp), and the client wraps that raw
	 * signature in its own SignedData. In the other branch, the service returns a detached PKCS#7,
	 * which optionally gets a timestamp attribute. The returned bytes are the encoded P7 in both
	 * cases.
	 */
	public MOFSignResult sign(String certId, byte[] plain)
			throws NewCSSException {

		ParamValidator.validateCertId(certId);
		ParamValidator.validatePlain(plain);

		// The same mapping appears in verifySign, so signer and verifier must share this setting.
		// "sha1" selects SGD_SHA1, "sm3" selects SGD_SM2_1, and any other value, including null or
		// "sha256", is rejected. The initial SGD_SM3 value is therefore always replaced or never
		// used.
		String digestAlg = mofProfile.getDigestALG();

		// 计算P7使用的摘要算法
		int hashAlgorithmID = GlobalData.SGD_SM3;
		if ("sha1".equalsIgnoreCase(digestAlg)) {
			hashAlgorithmID = GlobalData.SGD_SHA1;
		} else if ("sm3".equalsIgnoreCase(digestAlg)) {
			hashAlgorithmID = GlobalData.SGD_SM2_1;
		} else {
			logger.log(Level.SEVERE, "The config digestAlg is" + digestAlg);
			throw new NewCSSException(
					"digestAlg support sha1,sha256,sm3.");
		}

		// The timestamp stays null unless the flag is "1" and the SM branch fetches one. A null
		// value decides both the bytes that are hashed and the SignedData field.
		TimeStampInfo timeStampInfo = null;
		String timeStamp = mofProfile.getTimeStamp();

		byte[] containerName = null;
		byte[] signData = null;
		try {
			// The certId, converted to bytes by the library charset helper, is the container name
			// that saf_EccSign and the RSA P7 call use to find the private key.
			containerName = ByteUtil.getBytesByCharset(certId);
		} catch (SVSException e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new NewCSSException(e.getMessage(), e);
		}

		try {
			// Only the raw SM2 signature comes from the service. The digest input, the certificate
			// set, the algorithm identifiers and the outer P7 are all built here, and verifySign
			// rebuilds the same layout.
			if ("sm3".equalsIgnoreCase(digestAlg)) { // 国密
				String serverInfoStr = mofProfile.getServerInfo();
				if (ParamValidator.isNull(serverInfoStr)) {
					logger.log(Level.SEVERE, "serverInfo is null");
					throw new NewCSSException("serverInfo is null");
				}

				// 拼装serverInfo
				DEROctetString server = new DEROctetString(
						ByteUtil.getBytesByCharset(serverInfoStr));
				// The current time goes into ServerInfo, and ServerInfo is hashed into the signed
				// input. Two signatures over the same plain therefore differ, and the verifier
				// must use the ServerInfo stored in the signature rather than a fresh one.
				DERUTCTime time = new DERUTCTime(new Date());
				ServerInfo serverInfo = new ServerInfo(server, time);

				// 获得签名证书
				int keyType = GlobalData.KEY_TYPE_SM2_SIGN;
				// The signing certificate is fetched and parsed before any signing, so a missing
				// or malformed certificate fails without producing a signature.
				byte[] certSign = svsCrypto.getCert(keyType, certId);
				X509Certificate x509Certificate = parseCert(certSign);

				// When the flag is "1", a timestamp is required. A missing TSA config path or a
				// TSA error aborts the whole sign call, with no fallback to an unstamped
				// signature.
				if ("1".equalsIgnoreCase(timeStamp)) {
					// 国密获取时间戳
					byte[] timeStampBytes = null;
					try {
						String tsaConfigPath = mofProfile.getTsaConfPath();
						if (tsaConfigPath == null) {
							throw new NewCSSException(
									"配置文件中未配置时间戳配置文件路径");
						}
						// A new TSA client is created from its own config file on every call. The
						// token is requested over the raw plain with "SM3", not over the signature
						// value.
						com.quatetix.tsa.client.MOFClient client = new com.quatetix.tsa.client.MOFClient(
								tsaConfigPath);
						MOFTsaResult tsaResult = client.applyTsa(
								"SM3", certId, plain);
						timeStampBytes = tsaResult.getTsaData();
					} catch (com.quatetix.tsa.client.exceptions.NewCSSException e) {
						logger.log(Level.SEVERE, "SM2申请时间戳失败," + e.getMessage(),
								e);
						throw new NewCSSException(e.getMessage());
					}

					try {
						// The TSA response must be DER that parses as TimeStampInfo. An
						// IOException from the parse becomes a NewCSSException.
						timeStampInfo = TimeStampInfo
								.getInstance(ASN1Primitive
										.fromByteArray(timeStampBytes));
					} catch (IOException e) {
						logger.log(Level.SEVERE, "解析TimeStampInfo失败"
								+ e.getMessage(), e);
						throw new NewCSSException(e.getMessage());
					}
				}
				
				// The signature covers the concatenation of two SM3 digests. SM3 yields 32 bytes,
				// so the 32 bytes of plainHash plus the 32 bytes of tmpHash form the 64-byte input
				// passed to saf_EccSign.
				byte [] plainHash = null;
				byte [] tmpHash = null;
				try {
					plainHash = doHash("SM3", plain);
					byte [] doHashData = null;
					// 判断tsa
					if (timeStampInfo != null) {
						// The timestamp is hashed in explicit context tag [1] form, so the hashed
						// bytes are DER(serverInfo) followed by DER([1] EXPLICIT TimeStampInfo).
						// verifySign must use the same tag number and tagging mode, or tmpHash
						// will differ.
						DERTaggedObject timeStampInfoTaggedObject = new DERTaggedObject(
								true, 1, timeStampInfo);
						doHashData =  BytesUtil.combineBytes(
								serverInfo.getEncoded(),
								timeStampInfoTaggedObject.getEncoded());
					}else {
						doHashData =  serverInfo.getEncoded();
					}
					// Without a timestamp, tmpHash is the SM3 digest of DER(serverInfo) alone.
					tmpHash = doHash("SM3", doHashData);
					
				} catch (IOException e) {
					logger.log(Level.SEVERE, "serverInfo getEncoded error"
							+ e.getMessage(), e);
					throw new NewCSSException(e.getMessage());
				}
				
				// 对两段摘要拼接后的数据做P1签名
				signData = svsCrypto.saf_EccSign(containerName, hashAlgorithmID,
						BytesUtil.combineBytes(plainHash, tmpHash));

				// 拼装签名证书
				ASN1EncodableVector certs = new ASN1EncodableVector();
				try {
					// The parsed certificate is re-encoded and placed as the only member of a SET.
					// verifySign reads element 0 of this set as the signer certificate.
					certs.add(ASN1Primitive.fromByteArray(x509Certificate
							.getEncoded()));
				} catch (IOException e) {
					logger.log(Level.SEVERE, "拼装SignedData证书" + e.getMessage(),
							e);
					throw new NewCSSException(e.getMessage());
				} catch (CertificateEncodingException e) {
					logger.log(Level.SEVERE, "拼装SignedData证书" + e.getMessage(),
							e);
					throw new NewCSSException(e.getMessage());
				}
				// DERSet sorts its members by encoding, which makes no difference here because the
				// set has a single member.
				ASN1Set certificates = new DERSet(certs);

				// 拼装摘要算法标识
				AlgorithmIdentifier digestAlgorithm = new AlgorithmIdentifier(
						GMObjectIdentifiers.sm3);

				// 拼装数字签名算法标识符
				AlgorithmIdentifier digestEncryptionAlgorithm = new AlgorithmIdentifier(
						GMObjectIdentifiers.sm2sign);

				// The raw service output must be a DER SM2 signature structure. This parse turns
				// it into the encryptedDigest field, and verifySign re-encodes that field back to
				// the same bytes.
				SM2SignStructure encryptedDigest = SM2SignStructure
						.getInstance(signData);

				// 拼装扩展数据
				Random random = new Random();
				// The 32 random bytes are added after signing, so extendData is not covered by the
				// signature and changes on every call.
				byte[] extendRand = new byte[32];
				random.nextBytes(extendRand);
				DEROctetString extendData = new DEROctetString(extendRand);

				// The ServerInfo and timestamp stored here must be the same objects that were
				// hashed above, because the verifier rehashes exactly these fields. The last
				// argument is left null.
				SignedData signedData = new SignedData(certificates,
						digestAlgorithm, digestEncryptionAlgorithm, serverInfo,
						timeStampInfo, encryptedDigest, extendData, null);

				// 拼装P7
				ASN1ObjectIdentifier sm2_pkcs7_signedData = GBObjectIdentifiers.signedData;
				// The SignedData is wrapped under the GB signedData OID, which tells it apart from
				// the PKCS structure the RSA branch returns.
				OutSM2P7 outSM2P7 = new OutSM2P7(sm2_pkcs7_signedData,
						signedData);

				try {
					// signData is reused: it now holds the full encoded P7 instead of the raw
					// signature returned by the service.
					signData = outSM2P7.getEncoded();
				} catch (IOException e) {
					logger.log(Level.SEVERE,
							"SignedData getEncoded" + e.getMessage(), e);
					throw new NewCSSException(e.getMessage());
				}

			} else { // 国际
				// Only "sha1" reaches this branch, so hashAlgorithmID is SGD_SHA1 here. The signer
				// certificate argument is passed as null, leaving certificate lookup to the
				// service.
				int signKeyUsage = GlobalData.RSA_USAGE_SIGN;
				byte[] signerCertificate = null;
				// The service returns a detached PKCS#7, which does not carry plain. The verifier
				// must therefore be given plain separately.
				signData = svsCrypto.saf_Pkcs7_EncodeSignedData_Detached(
						containerName, signKeyUsage, signerCertificate,
						hashAlgorithmID, plain);

				// The timestamp request here uses "SHA1" over plain, matching the digest used by
				// this branch.
				if ("1".equalsIgnoreCase(timeStamp)) {
					// 国际获取时间戳
					byte[] timeStampBytes = null;
					try {
						String tsaConfigPath = mofProfile.getTsaConfPath();
						com.quatetix.tsa.client.MOFClient client = new com.quatetix.tsa.client.MOFClient(
								tsaConfigPath);
						MOFTsaResult tsaResult = client.applyTsa(
								"SHA1", certId, plain);
						timeStampBytes = tsaResult.getTsaData();
					} catch (com.quatetix.tsa.client.exceptions.NewCSSException e) {
						logger.log(Level.SEVERE, "RSA申请时间戳失败" + e.getMessage(),
								e);
						throw new NewCSSException(e.getMessage());
					}

					// The attribute has the shape SEQUENCE { id_aa_signatureTimeStampToken, SET {
					// token } }. verifySign reads the token back from position 1, then element 0.
					ASN1EncodableVector vector = new ASN1EncodableVector();

					OutRSAP7 outRSAP7 = null;
					try {
						// The token bytes must parse as a SEQUENCE. Any other ASN.1 type throws
						// ClassCastException, which none of the IOException handlers catch.
						outRSAP7 = new OutRSAP7(
								(ASN1Sequence) ASN1Primitive
										.fromByteArray(timeStampBytes));

						vector.add(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
						vector.add(new DERSet(outRSAP7));
					} catch (IOException e) {
						logger.log(Level.SEVERE, "解析TimeStampInfo失败"
								+ e.getMessage(), e);
						throw new NewCSSException(e.getMessage());
					}

					try {
						// The service's P7 is parsed again so that the timestamp attribute can be
						// added. Re-encoding then replaces signData with the stamped P7.
						outRSAP7 = new OutRSAP7(
								(ASN1Sequence) ASN1Primitive
										.fromByteArray(signData));
						// The attribute is added after the service has signed, so the timestamp is
						// not part of what the service signature covers.
						outRSAP7.addTimeStamp(new DERSequence(vector));

						signData = outRSAP7.getEncoded();
					} catch (IOException e) {
						logger.log(
								Level.SEVERE,
								"解析签名验签服务器返回的RSA P7失败"
										+ e.getMessage(), e);
						throw new NewCSSException(e.getMessage());
					}
				}
			}
		} catch (SVSException e) {
			// Any service failure in either branch ends the call here, so no partial signature is
			// returned.
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new NewCSSException(e.getMessage());
		}
		return new MOFSignResult(new SignResult(signData));
	}

	/**
	 * Checks a signature produced by sign. The branch comes from the configured digest algorithm,
	 * not from the OID inside signData, so verifier and signer configuration must match. On
	 * success it returns the signer certificate details and, if a timestamp was checked, the TSA
	 * result. Every failure throws, and error code 0x0001 means the signature check itself
	 * returned false.
	 */
	public MOFVerifyResult verifySign(byte[] signData, byte[] plain)
			throws NewCSSException {
		ParamValidator.validatePlain(plain);
		ParamValidator.validateResult(signData);

		String digestAlg = mofProfile.getDigestALG();

		// 计算P7使用的摘要算法
		int hashAlgorithmID = GlobalData.SGD_SM3;
		if ("sha1".equalsIgnoreCase(digestAlg)) {
			hashAlgorithmID = GlobalData.SGD_SHA1;
		} else if ("sm3".equalsIgnoreCase(digestAlg)) {
			hashAlgorithmID = GlobalData.SGD_SM2_1;
		} else {
			logger.log(Level.SEVERE, "The config digestAlg is" + digestAlg);
			throw new NewCSSException(
					"digestAlg support sha1,sha256,sm3");
		}

		// With the flag set to "1", a timestamp is mandatory and a signature without one is
		// rejected. With any other value, the SM branch hashes ServerInfo alone, so the flag must
		// match the one used when signing for the rebuilt digest to match.
		String timeStamp = mofProfile.getTimeStamp();

		try {
			if ("sm3".equalsIgnoreCase(digestAlg)) { // 国密
				OutSM2P7 outSM2P7 = null;
				try {
					// signData must be a DER SEQUENCE in the SM P7 layout. Other input either
					// fails to parse (IOException) or fails the cast.
					outSM2P7 = new OutSM2P7(
							(ASN1Sequence) ASN1Primitive
									.fromByteArray(signData));
				} catch (IOException e) {
					logger.log(Level.SEVERE, "解析signData 失败," + e.getMessage());
					throw new NewCSSException("解析signData 失败," + e.getMessage());
				}

				TimeStampInfo timeStampInfo = null;
				MOFTsaVerifyResult tsaResult = null;

				// The timestamp is checked by the TSA client before the signature itself, so a bad
				// timestamp fails the call even when the signature would verify.
				if ("1".equalsIgnoreCase(timeStamp)) {
					// 国密时间戳
					try {
						String tsaConfigPath = mofProfile.getTsaConfPath();
						if (tsaConfigPath == null) {
							throw new NewCSSException(
									"配置文件中未配置时间戳配置文件路径");
						}

						// The TimeStampInfo taken from the signature is also the value rehashed
						// below, which ties the timestamp to the signed input.
						timeStampInfo = outSM2P7.getSignedData()
								.getTimeStampInfo();
						if (timeStampInfo == null) {
							throw new NewCSSException("签名数据中没有时间戳");
						}

						com.quatetix.tsa.client.MOFClient client = new com.quatetix.tsa.client.MOFClient(
								tsaConfigPath);
						// The TSA result is kept only to be copied into the success result. A
						// verification failure is expected to surface as an exception from the
						// client.
						tsaResult = client.verifyTsa(timeStampInfo.getEncoded());

					} catch (com.quatetix.tsa.client.exceptions.NewCSSException e) {
						logger.log(Level.SEVERE, "验证SM2时间戳失败," + e.getMessage(),
								e);
						throw new NewCSSException(e.getMessage());
					} catch (IOException e) {
						logger.log(Level.SEVERE, "验证SM2时间戳失败," + e.getMessage(),
								e);
						throw new NewCSSException(e.getMessage());
					}
				}

				byte[] signCert = null;
				byte[] p1SignData = null;

				try {
					// The signer certificate and the signature value come from inside the P7
					// itself. The signature value is re-encoded to the same DER form the service
					// produced when signing.
					signCert = outSM2P7.getSignedData().getCertificates()
							.getObjectAt(0).toASN1Primitive().getEncoded();
					// 从P7里面取出P1签名值
					p1SignData = outSM2P7.getSignedData().getEncryptedDigest()
							.getEncoded();
				} catch (IOException e) {
					logger.log(Level.SEVERE, "从P7中解析出P1签名值失败," + e.getMessage());
					throw new NewCSSException("从P7中解析出P1签名值失败,"
							+ e.getMessage());
				}
				X509Certificate x509Certificate = parseCert(signCert);
				// The stored ServerInfo, including the signer's time, is used instead of a fresh
				// one, because it is part of the signed input.
				ServerInfo serverInfo = outSM2P7.getSignedData().getServerInfo();

				byte [] plainHash = null;
				byte [] tmpHash = null;

				// This rebuilds the same 64-byte input that sign produced: SM3(plain) followed by
				// SM3 of the ServerInfo with the optional tagged timestamp.
				try {
					plainHash = doHash("SM3", plain);
					byte [] doHashData = null;
					// 判断tsa
					if (timeStampInfo != null) {
						DERTaggedObject timeStampInfoTaggedObject = new DERTaggedObject(
								true, 1, timeStampInfo);
						doHashData =  BytesUtil.combineBytes(
								serverInfo.getEncoded(),
								timeStampInfoTaggedObject.getEncoded());
					}else {
						doHashData =  serverInfo.getEncoded();
					}
					tmpHash = doHash("SM3", doHashData);
					
				} catch (IOException e1) {
					logger.log(Level.SEVERE, "serverInfo getEncoded error"
							+ e1.getMessage(), e1);
					throw new NewCSSException(e1.getMessage());
				}
				
				// The public key for the check comes from the certificate embedded in the
				// signature. hashAlgorithmID is SGD_SM2_1 here, the same id used when signing.
				boolean ret = svsCrypto.saf_EccVerifySignByCert(hashAlgorithmID, signCert,
						BytesUtil.combineBytes(plainHash, tmpHash), p1SignData);

				if (ret) {
					VerifyResult verifyResult = new VerifyResult();
					verifyResult.setSubjectdn(x509Certificate.getSubjectDN()
							.toString());
					verifyResult.setIssure(x509Certificate.getIssuerDN()
							.toString());
					// The serial number is written in lowercase hex with no padding; for example,
					// a serial of 255 becomes "ff".
					verifyResult.setSn(x509Certificate.getSerialNumber()
							.toString(16));
					verifyResult.setDsCert(ByteUtil.getStringByCharset(Base64
							.encode(signCert)));
					if (null != tsaResult) {
						VerifyTsaResult tsaVerifyResult = new VerifyTsaResult();
						tsaVerifyResult.setDsCert(tsaResult.getDsCert());
						tsaVerifyResult.setSignedTimeByMS(tsaResult
								.getSignedTimeByMS());
						verifyResult.setTsaResult(tsaVerifyResult);
					}
					return new MOFVerifyResult(verifyResult);
				} else {
					// A false result from the service becomes error code 0x0001. Failed checks are
					// reported only by exception, never by a returned value.
					logger.log(Level.SEVERE, "P1 verify error, error code 0x0001");
					throw new NewCSSException("0x0001",
							"P1 verify error, error code 0x0001");
				}
			} else { // 国际
				OutRSAP7 outRSAP7 = null;
				try {
					// The RSA branch parses the P7 locally only to reach the timestamp attribute;
					// the signature itself is checked by the service.
					outRSAP7 = new OutRSAP7(
							(ASN1Sequence) ASN1Primitive
									.fromByteArray(signData));
				} catch (IOException e) {
					logger.log(Level.SEVERE, "解析signData 失败," + e.getMessage());
					throw new NewCSSException("解析signData 失败,"
							+ e.getMessage());
				}

				ASN1Sequence timeStampInfo = null;
				MOFTsaVerifyResult tsaResult = null;

				// As in the SM branch, the flag "1" makes a timestamp mandatory. Here, though, the
				// timestamp is checked only by the TSA, because the service signature does not
				// cover it.
				if ("1".equalsIgnoreCase(timeStamp)) {
					// 国际时间戳
					try {
						String tsaConfigPath = mofProfile.getTsaConfPath();
						if (tsaConfigPath == null) {
							throw new NewCSSException(
									"配置文件中未配置时间戳配置文件路径");
						}

						if (outRSAP7.getTimeStamp() == null) {
							throw new NewCSSException("签名数据中没有时间戳");
						}
						// This reverses the attribute built in sign. Position 1 of the attribute
						// is the SET, which is read as the parsed DLSet type, and its element 0 is
						// the token sequence. A different layout throws ClassCastException.
						timeStampInfo = (ASN1Sequence) ((DLSet) outRSAP7
								.getTimeStamp().getObjectAt(1))
								.getObjectAt(0);

						com.quatetix.tsa.client.MOFClient client = new com.quatetix.tsa.client.MOFClient(
								tsaConfigPath);
						tsaResult = client.verifyTsa(timeStampInfo.getEncoded());

					} catch (com.quatetix.tsa.client.exceptions.NewCSSException e) {
						logger.log(Level.SEVERE, "验证RSA时间戳失败," + e.getMessage(),
								e);
						throw new NewCSSException(e.getMessage());
					} catch (IOException e) {
						logger.log(Level.SEVERE, "验证RSA时间戳失败," + e.getMessage(),
								e);
						throw new NewCSSException(e.getMessage());
					}
				}

				// The service checks the detached P7 against plain and returns a result code. Only
				// 0 counts as success, and only then is the signer certificate read.
				P7VerifyData p7VerifyData = svsCrypto.saf_Pkcs7_DecodeSignedData_Detached(
						signData, plain);
				// On success, the result is filled from the certificate the service returns. Any
				// other result code becomes error code 0x0001.
				if (p7VerifyData.getResult() == 0) {
					byte[] signCert = p7VerifyData.getSignerCert();

					X509Certificate x509Certificate = parseCert(signCert);

					VerifyResult verifyResult = new VerifyResult();
					verifyResult.setSubjectdn(x509Certificate.getSubjectDN()
							.toString());
					verifyResult.setIssure(x509Certificate.getIssuerDN()
							.getName());
					verifyResult.setSn(x509Certificate.getSerialNumber()
							.toString(16));
					verifyResult.setDsCert(ByteUtil.getStringByCharset(Base64
							.encode(signCert)));
					if (null != tsaResult) {
						VerifyTsaResult tsaVerifyResult = new VerifyTsaResult();
						tsaVerifyResult.setDsCert(tsaResult.getDsCert());
						tsaVerifyResult.setSignedTimeByMS(tsaResult
								.getSignedTimeByMS());
						verifyResult.setTsaResult(tsaVerifyResult);
					}
					return new MOFVerifyResult(verifyResult);
				} else {
					logger.log(Level.SEVERE, "P7 verify error, error code 0x0001");
					throw new NewCSSException("0x0001",
							"P7 verify error, error code 0x0001");
				}
			}

		} catch (SVSException e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new NewCSSException(e.getMessage());
		}
	}

	/**
	 * Only certIds[0] is used, and the profile mode decides how it is read. In "dsCert" mode it is
	 * Base64 certificate text, in "CertId" mode it is a service certificate id, and in
	 * "fileDsCert" mode it is a file path. The symmetric algorithm then decides whether the
	 * service builds the envelope or this method assembles an SM envelope for that single
	 * recipient.
	 */
	public MOFEnvelopResult encryptEnvelop(String[] certIds, byte[] plain)
			throws NewCSSException {

		ParamValidator.validateCertIds(certIds);
		ParamValidator.validatePlain(plain);

		// The symmetric algorithm chooses both the key type used in CertId mode and the envelope
		// path below, so one setting controls both steps.
		String encAlg = mofProfile.getEncAlg();
		logger.log(Level.INFO, "encAlg=" + encAlg);

		byte[] certificate = null;
		String encryptEnvelopCertId = mofProfile.getEncryptEnvelopCertId();
		logger.log(Level.INFO, "encryptEnvelopCertId=" + encryptEnvelopCertId);
		// In "dsCert" mode, certIds[0] is decoded straight from Base64, without a service call.
		if ("dsCert".equalsIgnoreCase(encryptEnvelopCertId)) {
			certificate = Base64.decode(certIds[0]);
		} else if ("issuerDNAndSN".equalsIgnoreCase(encryptEnvelopCertId)) {
			logger.log(Level.SEVERE, "The config encryptEnvelopCertId is"
					+ encryptEnvelopCertId);
			throw new NewCSSException(
					"encryptEnvelopCertId support dsCert,issuerDNAndSN,CertId,fileDsCert");
		} else if ("CertId".equalsIgnoreCase(encryptEnvelopCertId)) {
			// In CertId mode, the certificate is fetched by key type: RSA encryption for
			// des/des3/aes and SM2 encryption for sm1/sm4. An unknown algorithm fails here, before
			// any service call.
			int keyType = 0;
			if ("des".equalsIgnoreCase(encAlg)
					|| "des3".equalsIgnoreCase(encAlg)
					|| "aes".equalsIgnoreCase(encAlg)) {
				keyType = GlobalData.KEY_TYPE_RSA_ENC;
			} else if ("sm1".equalsIgnoreCase(encAlg)
					|| "sm4".equalsIgnoreCase(encAlg)) {
				keyType = GlobalData.KEY_TYPE_SM2_ENC;
			} else {
				logger.log(
						Level.SEVERE,
						"Symmetric algorithm support sm1,sm4,des,des3,aes. The config symmetric algorithm is"
								+ encAlg);
				throw new NewCSSException(
						"Symmetric algorithm support sm1,sm4,des,des3,aes. The config symmetric algorithm is"
								+ encAlg);
			}

			try {
				certificate = svsCrypto.getCert(keyType, certIds[0]);
			} catch (SVSException e) {
				logger.log(Level.SEVERE, e.getMessage(), e);
				throw new NewCSSException(e.getMessage());
			}
		} else if ("fileDsCert".equalsIgnoreCase(encryptEnvelopCertId)) {
			try {
				// In "fileDsCert" mode, the certificate bytes are read from the file named by
				// certIds[0], and I/O errors become NewCSSException.
				certificate = FileUtil.readFileByBytes(certIds[0]);
			} catch (IOException e) {
				logger.log(Level.SEVERE, e.getMessage(), e);
				throw new NewCSSException(e.getMessage());
			}
		} else {
			logger.log(Level.SEVERE, "The config encryptEnvelopCertId is"
					+ encryptEnvelopCertId);
			throw new NewCSSException(
					"encryptEnvelopCertId support dsCert,issuerDNAndSN,CertId,fileDsCert");
		}

		// For des, des3 and aes, the service builds the whole PKCS#7 envelope, using the matching
		// CBC algorithm id.
		if ("des".equalsIgnoreCase(encAlg) || "des3".equalsIgnoreCase(encAlg)
				|| "aes".equalsIgnoreCase(encAlg)) {
			int symmAlgorithm = 0;
			if ("des".equalsIgnoreCase(encAlg)) {
				symmAlgorithm = GlobalData.SGD_DES_CBC;
			} else if ("des3".equalsIgnoreCase(encAlg)) {
				symmAlgorithm = GlobalData.SGD_3DES_CBC;
			} else if ("aes".equalsIgnoreCase(encAlg)) {
				symmAlgorithm = GlobalData.SGD_AES_CBC;
			} else {
				logger.log(Level.SEVERE, "The config encAlg is" + encAlg);
				throw new NewCSSException("The config encAlg is" + encAlg);
			}
			byte[] envelopData = null;
			try {
				// The service receives the plain data, the recipient certificate and the algorithm
				// id, and returns the encoded envelope, which is returned unchanged.
				envelopData = svsCrypto.saf_Pkcs7_EncodeEnvelopedData(plain,
						certificate, symmAlgorithm);
			} catch (SVSException e) {
				logger.log(Level.SEVERE, e.getMessage(), e);
				throw new NewCSSException(e.getMessage());
			}

			EnvelopResult envelopResult = new EnvelopResult();
			envelopResult.setSuccess(true);
			envelopResult.setErrorCode(0L);
			envelopResult.setData(envelopData);
			return new MOFEnvelopResult(envelopResult);
		} else if ("sm1".equalsIgnoreCase(encAlg)
				|| "sm4".equalsIgnoreCase(encAlg)) {
			// The SM envelope stores an SM3 digest of plain, so this path requires the digest
			// setting to be sm3 and otherwise fails before any crypto work.
			String digestAlg = mofProfile.getDigestALG();
			if (!"sm3".equalsIgnoreCase(digestAlg)) {
				logger.log(Level.INFO, "GM digestAlg is sm3, The config digestAlg is" + digestAlg);
				throw new NewCSSException("GM digestAlg is sm3, The config digestAlg is" + digestAlg);
			} 
			
			AlgorithmIdentifier digestAlgorithm = new AlgorithmIdentifier(
					GBObjectIdentifiers.sm3);

			// 计算摘要值
			byte[] hash = null;
			try {
				// The digest is computed by the service and carried in the envelope.
				// decryptEnvelop recomputes it over the decrypted data and rejects any mismatch.
				hash = svsCrypto.saf_Hash(GlobalData.SGD_SM3, plain,
						null, null);
				logger.log(Level.INFO, "digestData=" + BytesUtil.bytes2hex(hash));
			} catch (SVSException e) {
				logger.log(Level.SEVERE, e.getMessage(), e);
				throw new NewCSSException(e.getMessage());
			}
			DEROctetString digestData = new DEROctetString(hash);

			AlgorithmIdentifier contentEncryptionAlgorithm = null;
			if ("sm1".equalsIgnoreCase(encAlg)) {
				contentEncryptionAlgorithm = new AlgorithmIdentifier(
						GBObjectIdentifiers.sm1);
			} else if ("sm4".equalsIgnoreCase(encAlg)) {
				contentEncryptionAlgorithm = new AlgorithmIdentifier(
						GBObjectIdentifiers.sm4);
			} else {
				logger.log(Level.SEVERE, "The config encAlg is" + encAlg);
				throw new NewCSSException("The config encAlg is" + encAlg);
			}

			// 对明文数据进行对称加密
			byte[] symmKey = null;
			// A fresh random key is created for each call and used in ECB mode with PKCS5 padding.
			// With SM4's 16-byte block, for example, a 20-byte plain becomes 32 bytes of
			// ciphertext.
			byte[] symmCipherData = null;
			try {
				// 采用国密实现
				encAlg = encAlg.toUpperCase();
				// The key is generated by the provider named by the string, and its raw bytes are
				// kept so they can be wrapped for the recipient.
				SecretKey secretKey = KeyGenerator.getInstance(encAlg, "SwxaJCE").generateKey();
				symmKey = secretKey.getEncoded();

				// Both catch blocks below wrap every failure, such as an unavailable algorithm or
				// provider or a cipher error, in a NewCSSException.
				Cipher cipher = Cipher.getInstance(encAlg + "/ECB/PKCS5Padding",
						"SwxaJCE");
				cipher.init(Cipher.ENCRYPT_MODE, secretKey);

				symmCipherData = cipher.doFinal(plain);
			} catch (RuntimeException e) {
				logger.log(Level.SEVERE, e.getMessage(), e);
				throw new NewCSSException(e.getMessage());
			} catch (Exception e) {
				logger.log(Level.SEVERE, e.getMessage(), e);
				throw new NewCSSException(e.getMessage());
			}

			DEROctetString encryptedContent = new DEROctetString(symmCipherData);

			// 对称密钥数据进行非对称加密
			byte[] eccCipher = null;
			try {
				// The symmetric key is encrypted to the recipient certificate's SM2 public key
				// with SGD_SM2_3. decryptEnvelop reverses this with saf_EccPrivateKeyDec using the
				// same id.
				eccCipher = svsCrypto.saf_EccPublicKeyEncByCert(certificate,
						GlobalData.SGD_SM2_3, symmKey);
				logger.log(Level.INFO, "encryptedKey=" + BytesUtil.bytes2hex(eccCipher));
			} catch (SVSException e) {
				logger.log(Level.SEVERE, e.getMessage(), e);
				throw new NewCSSException(e.getMessage());
			}
			AlgorithmIdentifier keyEncryptionAlgorithm = new AlgorithmIdentifier(
					GBObjectIdentifiers.sm2_3);
			DEROctetString encryptedKey = new DEROctetString(eccCipher);

			// 拼装信封中的RecipientInfo结构
			RecipientInfo recipientInfo = new RecipientInfo(certificate,
					keyEncryptionAlgorithm, encryptedKey);

			// 获得信封中相应的收件人信息的集合
			ASN1EncodableVector recipientInfoVector = new ASN1EncodableVector();
			// The SET holds exactly one RecipientInfo, for the certificate resolved from
			// certIds[0]. decryptEnvelop reads only element 0.
			recipientInfoVector.add(recipientInfo.toASN1Primitive());
			DERSet recipientInfos = new DERSet(recipientInfoVector);

			// The envelope version is fixed at 0.
			ASN1Integer version = new ASN1Integer(0L);

			// ServerInfo is required here as in sign. It records the configured server text and
			// the current time, and decryptEnvelop returns both.
			String serverInfoStr = mofProfile.getServerInfo();
			if (ParamValidator.isNull(serverInfoStr)) {
				logger.log(Level.SEVERE, "serverInfo is null");
				throw new NewCSSException("serverInfo is null");
			}

			DEROctetString server = null;
			try {
				server = new DEROctetString(
						ByteUtil.getBytesByCharset(serverInfoStr));
			} catch (SVSException e) {
				logger.log(Level.SEVERE, e.getMessage(), e);
				throw new NewCSSException(e.getMessage(), e);
			}

			DERUTCTime time = new DERUTCTime(new Date());
			ServerInfo serverInfo = new ServerInfo(server, time);

			EnvelopedData envelopedData = new EnvelopedData(version,
					recipientInfos, serverInfo, digestData, digestAlgorithm,
					contentEncryptionAlgorithm, encryptedContent, null);

			// 拼装P7Data
			ASN1ObjectIdentifier sm2Envelop = GBObjectIdentifiers.envelopedData;
			// The GB envelopedData OID placed here is what decryptEnvelop uses to choose its local
			// SM path.
			OutSM2Envelop outSM2Envelop = new OutSM2Envelop(sm2Envelop,
					envelopedData);

			EnvelopResult envelopResult = new EnvelopResult();
			envelopResult.setSuccess(true);
			envelopResult.setErrorCode(0L);
			try {
				// Encoding the outer structure is the last step that can fail. The result is
				// marked successful only if encoding succeeds.
				envelopResult.setData(outSM2Envelop.getEncoded());
			} catch (IOException e) {
				logger.log(Level.SEVERE, e.getMessage(), e);
				throw new NewCSSException(e.getMessage());
			}
			return new MOFEnvelopResult(envelopResult);
		} else {
			logger.log(
					Level.SEVERE,
					"Symmetric algorithm support sm1,sm4,des,des3,aes. The config symmetric algorithm is"
							+ encAlg);
			throw new NewCSSException(
					"Symmetric algorithm support sm1,sm4,des,des3,aes. The config symmetric algorithm is"
							+ encAlg);
		}
	}

	/**
	 * Opens an envelope from either encryptEnvelop path. The outer OID chooses the path: PKCS
	 * envelopedData goes to the service, and GB envelopedData is decrypted locally through the
	 * first recipient's key. The SM path returns the plain data only after its SM3 digest matches
	 * the digest carried in the envelope, and it also returns the sender's server info and time.
	 */
	public MOFDecryptResult decryptEnvelop(byte[] envelopData)
			throws NewCSSException {
		ParamValidator.validateResult(envelopData);

		OutSM2Envelop outSM2Envelop = null;
		try {
			// The bytes are parsed as the outer wrapper even for PKCS envelopes, because the OID
			// is needed to choose the path. A parse failure rejects both kinds.
			outSM2Envelop = OutSM2Envelop.getInstance(envelopData);
		} catch (IOException e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new NewCSSException(e.getMessage());
		}

		ASN1ObjectIdentifier envelopID = outSM2Envelop.getEnvelopID();
		EnvelopedData envelopedData = outSM2Envelop.getEnvelopedData();

		// For a PKCS envelope, the original bytes go to the service unchanged. The service finds
		// the RSA encryption certificate and returns the plain data, without the digest check or
		// server info that the SM path adds.
		if (PKCSObjectIdentifiers.envelopedData.equals(envelopID)) { // 国际算法
			byte[] symmPlain = null;
			try {
				// The service's plain output is returned without further checks.
				symmPlain = svsCrypto.saf_Pkcs7_DecodeEnvelopedData_ByFindCert(
						GlobalData.RSA_USAGE_ENC, envelopData);
			} catch (SVSException e) {
				logger.log(Level.SEVERE, e.getMessage(), e);
				throw new NewCSSException(e.getMessage());
			}

			DecryptResult decryptResult = new DecryptResult();
			decryptResult.setPlainData(symmPlain);
			return new MOFDecryptResult(decryptResult);
		} else if (GBObjectIdentifiers.envelopedData.equals(envelopID)) { // 国密算法

			// 获取收件人信息
			ASN1Set recipientInfos = envelopedData.getRecipientInfos();

			// Only the first recipient is used. Element 0 must be a SEQUENCE that RecipientInfo
			// accepts, or the cast or constructor fails.
			RecipientInfo recipientInfo0 = new RecipientInfo(
					(ASN1Sequence) recipientInfos.getObjectAt(0));

			String issuerAndSerialNumber0 = null;
			try {
				// The octets in the recipient's issuer-and-serial field are converted to a string
				// and back to bytes, and the result serves as the container name for the
				// private-key decryption below.
				issuerAndSerialNumber0 = ByteUtil
						.getStringByCharset(recipientInfo0
								.getIssuerAndSerialNumber().getOctets());
			} catch (SVSException e) {
				logger.log(Level.SEVERE, e.getMessage(), e);
				throw new NewCSSException(e.getMessage());
			}
			AlgorithmIdentifier keyEncryptionAlgorithm0 = recipientInfo0
					.getKeyEncryptionAlgorithm();
			byte[] encryptedKey0 = recipientInfo0.getEncryptedKey().getOctets();

			logger.log(Level.INFO, "issuerAndSerialNumber0=" + issuerAndSerialNumber0);
			logger.log(Level.INFO, "keyEncryptionAlgorithm0=" + keyEncryptionAlgorithm0.getAlgorithm().getId());
			logger.log(Level.INFO, "encryptedKey0=" + BytesUtil.bytes2hex(encryptedKey0));

			// 对密钥数据进行解密
			byte[] sm2Plain = null;
			try {
				// The wrapped key is decrypted with the private key in that container, using the
				// same SGD_SM2_3 id that encryptEnvelop used. The result is the raw SM1 or SM4
				// key.
				sm2Plain = svsCrypto.saf_EccPrivateKeyDec(
						ByteUtil.getBytesByCharset(issuerAndSerialNumber0),
						GlobalData.SGD_SM2_3, encryptedKey0);
			} catch (SVSException e) {
				logger.log(Level.SEVERE, e.getMessage(), e);
				throw new NewCSSException(e.getMessage());
			}

			// 对加密数据解密
			AlgorithmIdentifier contentEncryptionAlgorithm = envelopedData
					.getContentEncryptionAlgorithm();
			String encAlg = null;
			// Only the SM1 and SM4 OIDs map to cipher names. Any other content algorithm is
			// rejected before decryption.
			if (GBObjectIdentifiers.sm1.equals(contentEncryptionAlgorithm
					.getAlgorithm())) {
				encAlg = "SM1";
			} else if (GBObjectIdentifiers.sm4.equals(contentEncryptionAlgorithm
					.getAlgorithm())) {
				encAlg = "SM4";
			} else {
				logger.log(Level.SEVERE,
						"Unsupported symmetric algorithm identification, this oid is "
								+ contentEncryptionAlgorithm.getAlgorithm()
										.getId());
				throw new NewCSSException(
						"Unsupported symmetric algorithm identification, this oid is "
								+ contentEncryptionAlgorithm.getAlgorithm()
										.getId());
			}

			byte[] encryptedContent = envelopedData.getEncryptedContent()
					.getOctets();

			byte[] symmPlain = null;
			try {
				// The decrypted key bytes are used directly as the key, in the same ECB mode with
				// PKCS5 padding as encryption. A wrong key usually fails in padding removal inside
				// doFinal.
				SecretKey secretKey = new SecretKeySpec(sm2Plain, encAlg);

				Cipher cipher = Cipher.getInstance(encAlg + "/ECB/PKCS5Padding",
						"SwxaJCE");
				cipher.init(Cipher.DECRYPT_MODE, secretKey);

				symmPlain = cipher.doFinal(encryptedContent);
			} catch (RuntimeException e) {
				logger.log(Level.SEVERE, e.getMessage(), e);
				throw new NewCSSException(e.getMessage());
			} catch (Exception e) {
				logger.log(Level.SEVERE, e.getMessage(), e);
				throw new NewCSSException(e.getMessage());
			}

			// 校验摘要值
			int hashAlg = GlobalData.SGD_SM3;
			// Only an SM3 digest identifier is accepted, because hashAlg is fixed to SGD_SM3 for
			// the comparison.
			AlgorithmIdentifier digestAlgorithm = envelopedData
					.getDigestAlgorithm();
			if (!GBObjectIdentifiers.sm3
					.equals(digestAlgorithm.getAlgorithm())) {
				logger.log(
						Level.SEVERE,
						"Unsupported digest algorithm identification, this oid is "
								+ digestAlgorithm.getAlgorithm().getId());
				throw new NewCSSException(
						"Unsupported digest algorithm identification, this oid is "
								+ digestAlgorithm.getAlgorithm().getId());
			}

			byte[] symmPlainHash = null;
			try {
				// The digest is recomputed over the decrypted data with the service hash, the same
				// call encryptEnvelop used, so equal data gives byte-equal digests.
				symmPlainHash = svsCrypto.saf_Hash(hashAlg, symmPlain, null,
						null);
				logger.log(Level.INFO, "symmPlainHash=" + BytesUtil.bytes2hex(symmPlainHash));
			} catch (SVSException e) {
				logger.log(Level.SEVERE, e.getMessage(), e);
				throw new NewCSSException(e.getMessage());
			}

			byte[] digestData = envelopedData.getDigestData().getOctets();
			logger.log(Level.INFO, "digestData=" + BytesUtil.bytes2hex(digestData));
			
			// Arrays.equals needs the same length and the same bytes. If they differ, decryption
			// fails and the plain data is discarded.
			if (!Arrays.equals(digestData, symmPlainHash)) {
				logger.log(Level.SEVERE,
						"Failed to compare the digest value after decoding envelop");
				throw new NewCSSException(
						"Failed to compare the digest value after decoding envelop");
			}

			DecryptResult decryptResult = new DecryptResult();
			decryptResult.setPlainData(symmPlain);
			MOFDecryptResult mofDecryptResult = new MOFDecryptResult(
					decryptResult);

			// The sender's server text and ServerInfo time are added to the result only after the
			// digest check succeeds.
			ServerInfo serverInfo = envelopedData.getServerInfo();
			try {
				mofDecryptResult.setServerInfo(ByteUtil
						.getStringByCharset(serverInfo.getServer()
								.getOctets()));
			} catch (SVSException e) {
				logger.log(Level.SEVERE, e.getMessage(), e);
				throw new NewCSSException(e.getMessage());
			}
			try {
				// getDate parses the UTCTime and throws ParseException if the stored time is
				// malformed, which fails the whole decryption.
				mofDecryptResult.setEncryptTime(serverInfo.getTime().getDate());
			} catch (ParseException e) {
				logger.log(Level.SEVERE, e.getMessage(), e);
				throw new NewCSSException(e.getMessage());
			}
			return mofDecryptResult;
		} else {
			logger.log(Level.SEVERE, "envelopData oid is error, this oid is "
					+ envelopID.getId());
			throw new NewCSSException(
					"envelopData oid is error, this oid is " + envelopID.getId());
		}
	}

	/**
	 * Produces a bare signature with no P7 wrapper, timestamp or ServerInfo; plain is passed to
	 * the service as-is. Unlike sign, this method also accepts "sha256".
	 */
	public MOFSignResult p1Sign(String certId, byte[] plain)
			throws NewCSSException {
		ParamValidator.validateCertId(certId);
		ParamValidator.validatePlain(plain);

		String digestAlg = mofProfile.getDigestALG();

		int hashAlgorithmID = GlobalData.SGD_SM3;
		// "sm3" maps to SGD_SM2_1 and uses the ECC call; sha1 and sha256 use the RSA call. Any
		// other value is rejected before the container name is built.
		if ("sha256".equalsIgnoreCase(digestAlg)) {
			hashAlgorithmID = GlobalData.SGD_SHA256;
		} else if ("sha1".equalsIgnoreCase(digestAlg)) {
			hashAlgorithmID = GlobalData.SGD_SHA1;
		} else if ("sm3".equalsIgnoreCase(digestAlg)) {
			hashAlgorithmID = GlobalData.SGD_SM2_1;
		} else {
			logger.log(Level.SEVERE, "The config digestAlg is" + digestAlg);
			throw new NewCSSException(
					"digestAlg support sha1,sha256,sm3");
		}

		byte[] containerName = null;
		byte[] signData = null;
		try {
			containerName = ByteUtil.getBytesByCharset(certId);
		} catch (SVSException e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new NewCSSException(e.getMessage());
		}

		try {
			// The algorithm family is chosen by the digest setting, so the key in the container
			// must match it: SM2 for sm3 and RSA otherwise.
			if ("sm3".equalsIgnoreCase(digestAlg)) {
				signData = svsCrypto.saf_EccSign(containerName, hashAlgorithmID,
						plain);
			} else {
				signData = svsCrypto.saf_RsaSign(containerName, hashAlgorithmID,
						plain);
			}
		} catch (SVSException e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new NewCSSException(e.getMessage());
		}
		return new MOFSignResult(new SignResult(signData));
	}

	/**
	 * Checks a bare signature against a certificate supplied by the caller. Only the "dscert" mode
	 * is supported, with certInfo holding Base64 certificate text. The algorithm family follows
	 * the configured digest, in the same way as p1Sign.
	 */
	public MOFVerifyResult p1Verify(byte[] signData, byte[] srcData,
			CertParams certParams) throws NewCSSException {
		ParamValidator.validatePlain(srcData);
		ParamValidator.validateResult(signData);
		ParamValidator.validateCertParams(certParams);

		String digestAlg = mofProfile.getDigestALG();

		// 计算P1验签使用的摘要算法
		int hashAlgorithmID = GlobalData.SGD_SM3;
		if ("sha256".equalsIgnoreCase(digestAlg)) {
			hashAlgorithmID = GlobalData.SGD_SHA256;
		} else if ("sha1".equalsIgnoreCase(digestAlg)) {
			hashAlgorithmID = GlobalData.SGD_SHA1;
		} else if ("sm3".equalsIgnoreCase(digestAlg)) {
			hashAlgorithmID = GlobalData.SGD_SM2_1;
		} else {
			logger.log(Level.SEVERE, "The config digestAlg is" + digestAlg);
			throw new NewCSSException(
					"digestAlg support sha1,sha256,sm3");
		}

		String base64Cert = certParams.getCertInfo();
		byte[] certificate = null;
		// The mode check ignores case, so "dsCert" and "DSCERT" are both accepted. Any other mode
		// fails with a message that contains the given mode.
		if ("dscert".equalsIgnoreCase(certParams.getCertMode())) {
			certificate = Base64.decode(base64Cert);
			// Parsing the certificate before verification makes a malformed certificate fail with
			// a parse error instead of a service error.
			X509Certificate x509Certificate = parseCert(certificate);

			boolean ret = false;
			try {
				// For sm3, the ECC verify call is used; for sha1 and sha256, the general
				// certificate verify call is used, matching the split in p1Sign.
				if ("SM3".equalsIgnoreCase(digestAlg)) {
					ret = svsCrypto.saf_EccVerifySignByCert(hashAlgorithmID, certificate,
							srcData, signData);
				} else {
					ret = svsCrypto.saf_VerifySignByCert(hashAlgorithmID, certificate,
							srcData, signData);
				}
			} catch (SVSException e) {
				logger.log(Level.SEVERE, e.getMessage(), e);
				e.printStackTrace();
				throw new NewCSSException(e.getMessage());
			}

			if (ret) {
				VerifyResult verifyResult = new VerifyResult();
				verifyResult.setSubjectdn(x509Certificate.getSubjectDN()
						.toString());
				verifyResult.setIssure(x509Certificate.getIssuerDN()
						.toString());
				verifyResult.setSn(x509Certificate.getSerialNumber()
						.toString(16));
				// dsCert echoes the caller's Base64 text unchanged instead of re-encoding the
				// parsed certificate.
				verifyResult.setDsCert(base64Cert);
				return new MOFVerifyResult(verifyResult);
			} else {
				logger.log(Level.SEVERE, "P1 verify error, error code 0x0001");
				throw new NewCSSException("0x0001",
						"P1 verify error, error code 0x0001");
			}
		} else {
			// The error names the unsupported mode.
			String errInfo = String.format("证书类型错误[%s]",
					certParams.getCertMode());
			logger.log(Level.SEVERE, errInfo);
			throw new NewCSSException(errInfo);
		}
	}

	/**
	 * Turns DER certificate bytes into an X509Certificate using a new provider instance on each
	 * call. A CertificateException becomes a NewCSSException with a prefixed message.
	 */
	private X509Certificate parseCert(byte[] certificate)
			throws NewCSSException {
		try {
			// An X.509 factory returns X509Certificate objects, so the cast at the end holds for
			// any input it accepts.
			CertificateFactory cf = CertificateFactory.getInstance("X509",
					new SwxaProvider());
			Certificate cert = cf.generateCertificate(new ByteArrayInputStream(
					certificate));
			return (X509Certificate) cert;
		} catch (CertificateException e) {
			logger.log(Level.SEVERE, "解析证书失败" + e.getMessage());
			e.printStackTrace();
			throw new NewCSSException("解析证书失败," + e.getMessage());
		}
	}

	/**
	 * Computes a one-shot digest of the whole input with the provider named by the string. For
	 * "SM3", the result is 32 bytes. The signing and verifying paths depend on this length and
	 * content when they join two digests.
	 */
	private byte[] doHash(String alg, byte[] input) throws NewCSSException {
		MessageDigest messageDigest = null;
		try {
			// The algorithm or provider being unavailable (for example, if the provider was never
			// registered) is the only failure wrapped here. Both cases give the same message.
			messageDigest = MessageDigest.getInstance(alg,
					"SwxaJCE");
		} catch (NoSuchAlgorithmException e) {
			logger.log(Level.SEVERE, "摘要运算失败" + e.getMessage());
			e.printStackTrace();
			throw new NewCSSException("摘要运算失败," + e.getMessage());
		} catch (NoSuchProviderException e) {
			logger.log(Level.SEVERE, "摘要运算失败" + e.getMessage());
			e.printStackTrace();
			throw new NewCSSException("摘要运算失败," + e.getMessage());
		}
		// update then digest hashes the input in one pass and resets the MessageDigest, which is
		// local to this call anyway.
		messageDigest.update(input);
		return messageDigest.digest();
	}
}
