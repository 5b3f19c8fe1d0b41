package com.quatetix.svs.cmd;

import com.quatetix.device2.bean.GlobalData;
import com.quatetix.device2.crypto.CryptoException;
import com.quatetix.device2.socket.NetCommunication;
import com.quatetix.device2.socket.bean.Request;
import com.quatetix.device2.socket.bean.Response;
import com.quatetix.net.log.logging.Level;
import com.quatetix.net.log.logging.Logger;
import com.quatetix.swsvs.util.Bytes;
import com.quatetix.swsvs.util.ConvertUtil;
import com.quatetix.swsvs.util.io.FileUtil;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Static wrappers that pack their arguments into one byte buffer, send it with a command code
 * through NetCommunication, and turn a non-zero error code into CryptoException. The class holds
 * no instance state, and each call creates its own NetCommunication.
 */
public class SVSCmd {
	
	/**
	 * Command codes passed to Request to choose the server operation. Codes without public are
	 * visible only inside this package.
	 */
	static final int SWC_GEN_RANDOM                         = 0x00020002;
	
	public static final int SWC_SYMM_ENCRYPT                = 0x00100001;
	
	public static final int SWC_SYMM_DECRYPT                = 0x00100002;

	static final int SWC_EXP_PUB_KEY_BY_LABEL              = 0x00040000;
	
	public static final int SWC_HASH_INIT                   = 0x00200001;
	
	public static final int SWC_HASH_UPDATE                 = 0x00200002;
	
	public static final int SWC_HASH_FINAL                  = 0x00200003;
	
	public static final int SWC_HMAC                        = 0x00200010;
	
	public static final int SWC_GET_RUN_STATUS              = 0x00040015;
	
	public static final int SWC_IMP_KEK                     = 0x00040012;
	
	public static final int SWC_RSA_PRI_KEY_OPT             = 0x00080002;
	
	static final int SWC_PKCS1_VERIFY_CERT         = 0x10000000;
	static final int SWC_PKCS1_SIGN_DATA           = 0x10000001;
	static final int SWC_PKCS1_VERIFY_SIGNED_DATA	 = 0x10000002;
	static final int SWC_PKCS7_DATA_ENCODE         = 0x10000011;
	static final int SWC_PKCS7_DATA_DECODE         = 0x10000012;
	static final int SWC_PKCS7_SIGN_DATA           = 0x10000013;
	static final int SWC_PKCS7_VERIFY_SIGNED_DATA  = 0x10000014;
	static final int SWC_PKCS7_ENVELOPED_ENCODE    = 0x10000015;
	static final int SWC_PKCS7_ENVELOPED_DECODE    = 0x10000016;
	static final int SWC_PKCS7_SIGNED_ENVELOPED_ENCODE  = 0x10000017;
	static final int SWC_PKCS7_SIGNED_ENVELOPED_DECODE  = 0x10000018;
	static final int SWC_PKCS7_DIGEST_ENCODE       = 0x10000019;
	static final int SWC_PKCS7_DIGEST_DECODE       = 0x1000001A;
	static final int SWC_PKCS7_ENCRYPTED_ENCODE    = 0x1000001B;
	static final int SWC_PKCS7_ENCRYPTED_DECODE    = 0x1000001C;

	static final int SWC_VERIFY_CERT_BY_CERTSTORE  = 0x1000001D;
	static final int SWC_RAW_SIGN_ATIME      				 = 0x10000021;
	static final int SWC_RAW_VERIFY_ATIME    			   = 0x10000022;
	static final int SWC_GET_SVS_RSA_KEY_STATUS    = 0x10000031;
	static final int SWC_GET_SVS_SM2_KEY_STATUS    = 0x10000032;

	static final int SWC_SM2_ENCRYPT_BY_CERT       = 0x10000033;
	static final int SWC_SM2_DECRYPT			   = 0x10000034;
	static final int SWC_SM2_VERIFY_BY_CERT       = 0x10000035;
	static final int SWC_SM2_SIGN_BY_KEYLABEL = 0x10000036;

	static final int SWC_GET_CERT_DETAIL          = 0x10000037;
	static final int SWC_GET_CERT_DETAIL_BY_OID          = 0x10000038;
	static final int SWC_GET_KEYINDEX_BY_KEYLABEL       = 0x10000039;

	static final int SWC_CERT_ADD_SIGNER_CERT      = 0x10000040;
	static final int SWC_CERT_DETELE_SIGNER_CERT   = 0x10000041;
	static final int SWC_CERT_GET_SIGNER_CERT      = 0x10000042;
	static final int SWC_RSA_ENCRYPT_BY_CERT       = 0x10000043;
	static final int SWC_RSA_DECRYPT			   = 0x10000044;

	static final int SWC_GET_USER_CERT_STATUS	   = 0x10000045;
	static final int SWC_GET_CERT_REVOCATIONTIME_FJCA	   = 0x12000001;
	static final int SWC_ENUM_CERT_EXT_INFO	       = 0x10000046;

	static final int SWC_SM2_SIGN_FILE            = 0x10000047;
	static final int SWC_SM2_VERIFY_SIGN_FILE     = 0x10000048;
	static final int SWC_PKCS7_ENCODE_SIGN_DATA_DETACHED      = 0x10000049;
	static final int SWC_PKCS7_DECODE_SIGN_DATA_DETACHED      = 0x1000004A;
	static final int SWC_SM2_ENCODE_SIGN_DATA_DETACHED      = 0x1000004B;
	static final int SWC_SM2_DECODE_SIGN_DATA_DETACHED      = 0x1000004C;
	static final int SWC_RAW_SIGN_CHBANK          = 0x10000051;
	static final int SWC_RAW_VERIFY_CHBANK        = 0x10000052;
	static final int SWC_DETACHED_SIGN_CHBANK    = 0x10000053;
	static final int SWC_DETACHED_VERIFY_CHBANK  = 0x10000054;
	static final int SWC_UPLOAD_CERT_CHBANK       = 0x10000055;
	static final int SWC_DELETE_CERT_CHBANK       = 0x10000056;
	static final int SWC_DOWLOADCERT_SCCBA        = 0x10000057;
	static final int SWC_GETCERTLIST_SCCBA        = 0x10000058;
	static final int SWC_ISCERTEXIST_SCCBA        = 0x10000059;
	static final int SWC_ENCODE_ENVELOP_P7        = 0x1000005A;
	static final int SWC_ENCODE_SIGNEDENVELOP_P7  = 0x1000005B;	
	static final int SWC_DECODE_ENVELOP_P7        = 0x1000005C;
	static final int SWC_DECODE_SIGNEDENVELOP_P7  = 0x1000005D;	
	static final int SWC_ATTACHED_SIGN_JIT        = 0x1000005F;
	static final int SWC_DETACHED_SIGN_JIT        = 0x10000060;
	static final int SWC_ATTACHED_VERIFY_JIT      = 0x10000061;
	static final int SWC_DETACHED_VERIFY_JIT      = 0x10000062;
	static final int SWC_SAF_PKCS7_DECODE_ENVELOP_DATA_BYKEY = 0x10000071;
	static final int SWC_SAF_PKCS7_DECODE_DATA_BYKEY = 0x10000072;
	static final int SWC_SAF_PKCS7_DECODE_DATA_BYFINDCERT = 0x10000074;
	static final int SWC_SAF_PKCS7_DECODE_ENVELOP_DATA_BYFINDCERT = 0x10000075;
	
	static final int SWC_SAF_LOGIN                   = 0x10000105;
	static final int SWC_SAF_CHANGE_PIN              = 0x10000106;
	static final int SWC_SAF_LOGOUT                  = 0x10000107;

	static final int SWC_SAF_ADD_TRUST_ROOT_CA_CERT       = 0x10000202;
	static final int SWC_SAF_GET_ROOT_CA_CERT_COUNT     	= 0x10000203;
	static final int SWC_SAF_GET_ROOT_CA_CERT             = 0x10000204;
	static final int SWC_SAF_REMOVE_ROOT_CA_CERT          = 0x10000205;
	static final int SWC_SAF_ADD_CA_CERT   	              = 0x10000206;
	static final int SWC_SAF_GET_CA_CERT_COUNT     	      = 0x10000207;
	static final int SWC_SAF_GET_CA_CERT             	  = 0x10000208;
	static final int SWC_SAF_REMOVE_CA_CERT          	  = 0x10000209;

	static final int SWC_SAF_ADD_CRL                      = 0x10000210;
	static final int SWC_SAF_VERIFY_CERT                  = 0x10000211;
	static final int SWC_SAF_VERIFY_CERT_BY_CRL           = 0x10000212;
	static final int SWC_SAF_GET_CERT_STATE_BY_OCSP       = 0x10000213;
	static final int SWC_SAF_GET_CERT_FROM_LDAP           = 0x10000214;	
	static final int SWC_SAF_GET_CRL_FROM_LDAP            = 0x10000215; 
	static final int SWC_SAF_GET_CERT_INFO                = 0x10000216; 
	static final int SWC_SAF_GET_CERT_EXT_TYPE_INFO       = 0x10000217;
	static final int SWC_SAF_ENUM_CERTS                   = 0x10000218;
	static final int SWC_SAF_VERIFY_CERT_BY_OCSP          = 0x10000222;
	static final int SWC_SAF_GET_CERT_BY_LABEL            = 0x10000223;

	static final int SWC_SAF_GEN_RANDOM                   = 0x10000310;	
	static final int SWC_SAF_GEN_RSA_KEY_PAIR             = 0x10000316;
	static final int SWC_SAF_GET_RSA_PUB_KEY              = 0x10000317;
	static final int SWC_SAF_RSA_SIGN                     = 0x10000318;
	static final int SWC_SAF_RSA_SIGN_FILE                = 0x10000319;
	static final int SWC_SAF_RSA_VERIFY_SIGN              = 0x10000320;
	static final int SWC_SAF_RSA_VERIFY_SIGN_FILE         = 0x10000321;
	static final int SWC_SAF_RSA_PUB_KEY_ENC_BY_CERT      = 0x10000322;
	static final int SWC_SAF_VERIFY_SIGN_BY_CERT          = 0x10000323;
	static final int SWC_SAF_GEN_SM2_KEY_PAIR             = 0x10000324;
	static final int SWC_SAF_GET_SM2_PUB_KEY              = 0x10000325;
	static final int SWC_SAF_SM2_SIGN                     = 0x10000326;	
	static final int SWC_SAF_SM2_VERIFY_SIGN              = 0x10000327;
	static final int SWC_SAF_SM2_PUB_KEY_ENC              = 0x10000328;
	static final int SWC_SAF_SM2_PRI_KEY_DEC              = 0x10000329;
	static final int SWC_SAF_SM2_PUB_KEY_ENC_BY_CERT      = 0x10000330;
	static final int SWC_SAF_SM2_VERIFY_SIGN_BY_CERT      = 0x10000331;
	static final int SWC_SAF_RSASIGN_PSS                  = 0x10000349;
	static final int SWC_SAF_VERIFY_SIGN_BYCERT_PSS       = 0x1000034A;
	
	static final int SWC_SAF_ECDSA_SIGN                   = 0x1000034B;
	static final int SWC_SAF_ECDSA_VERIFY_SIGN_BY_CERT    = 0x1000034C;
	static final int SWC_SAF_RSASIGN_BY_KEY_PSS           = 0x1000034D;
	static final int SWC_SAF_VERIFY_SIGN_BY_KEY_PSS       = 0x1000034E;
	static final int SWC_SAF_GET_ECDSA_PUB_KEY            = 0x1000034F;
	static final int SWC_SAF_ECDSA_SIGN_BY_KEY            = 0x10000350;
	static final int SWC_SAF_ECDSA_VERIFY_SIGN_BY_KEY     = 0x10000351;
	static final int SVSSER_SAF_RSA_PUBLIC_KEY_ENC_BY_CERT_OAEP    = 0x10000354;
	static final int SVSSER_SAF_RSA_PRIVATE_KEY_DEC_OAEP           = 0x10000355;
	static final int SVSSER_SAF_GET_EDDSA_PUBLIC_KEY               = 0x10000356;
	static final int SVSSER_SAF_EDDSA_SIGN                         = 0x10000357;
	static final int SVSSER_SAF_EDDSA_VERIFY_SIGN                  = 0x10000358;
	static final int SVSSER_SAF_EDDSA_VERIFY_SIGN_BY_CERT          = 0x10000359;
	
	static final int SWC_SAF_VERIFY_SIGN_BY_CERTNAME      = 0x10000360;
	static final int SWC_SAF_RSA_SIGN_HASH_PSS            = 0x10000361;
	static final int SWC_SAF_RSA_VERIFY_SIGN_HASH_PSS     = 0x10000362;
	static final int SWC_SAF_VERIFY_SIGN_HASH_BY_CERT     = 0x10000363;
	static final int SWC_SAF_ENCODE_ENVELOPEDDATA         = 0x10000365;	
	static final int SWC_SAF_DECODE_ENVELOPEDDATA         = 0x10000366;
	static final int SWC_SAF_PKCS7_ENCODE_DATA            = 0x10000402;	
	static final int SWC_SAF_PKCS7_DECODE_DATA            = 0x10000403;
	static final int SWC_SAF_PKCS7_ENCODE_SIGN_DATA       = 0x10000404;	
	static final int SWC_SAF_PKCS7_DECODE_SIGN_DATA       = 0x10000405;
	static final int SWC_SAF_PKCS7_ENCODE_ENVELOP_DATA    = 0x10000406;	
	static final int SWC_SAF_PKCS7_DECODE_ENVELOP_DATA    = 0x10000407;
	static final int SWC_SAF_PKCS7_ENCODE_DIGEST_DATA     = 0x10000408;	
	static final int SWC_SAF_PKCS7_DECODE_DIGEST_DATA     = 0x10000409;
	static final int SWC_SAF_SM2_ENCODE_SIGN_ENVELOP_DATA = 0x10000410;	
	static final int SWC_SAF_SM2_DECODE_SIGN_ENVELOP_DATA = 0x10000411;
	static final int SWC_SAF_SM2_ENCODE_SIGN_DATA	      = 0x10000412;	
	static final int SWC_SAF_SM2_DECODE_SIGN_DATA	      = 0x10000413;
	static final int SWC_SAF_SM2_ENCODE_ENVELOP_DATA	  = 0x10000414;	
	static final int SWC_SAF_SM2_DECODE_ENVELOP_DATA	  = 0x10000415;
	static final int SWC_ENCODE_SIGNEDDATA_DIGEST		  = 0x10000416;	
	static final int SWC_DECODE_SIGNEDDATA_DIGEST	      = 0x10000417;
	static final int SWC_SAF_SM2_ENCODE_ENVELOP_DATA_YS	  = 0x10000418;	
	static final int SWC_SAF_SM2_DECODE_ENVELOP_DATA_YS	  = 0x10000419;

	static final int SWC_SWI_PBC_SM2_ATTACHEDSIGN		  = 0x10000420;	
	static final int SWC_SAF_SIGN_XML                     = 0x10000416;
	static final int SWC_SAF_VERIFY_XML                   = 0x10000418;
	static final int SWC_SAF_GET_SIGN_INFO                = 0x1000041a;	
	static final int SWC_SAF_ECDSA_ENCODE_SIGN_DATA       = 0x10000421;  //ECDSA签名数字信封   
	static final int SWC_SAF_ECDSA_DECODE_SIGN_DATA       = 0x10000422;
	static final int SWC_SAF_ECDSA_ENCODE_SIGN_DATA_DETACHED        = 0x10000423;  //ECDSA签名数字信封   
	static final int SWC_SAF_ECDSA_DECODE_SIGN_DATA_DETACHED       = 0x10000424;
	static final int SWC_SAF_ECDSA_ENCODE_ENVELOP_DATA    = 0x10000425;  //ECDSA加密数字信封   
	static final int SWC_SAF_ECDSA_DECODE_ENVELOP_DATA    = 0x10000426;
	
	static final int SWC_SAF_SM2_ENCODE_SIGN_DATA_BYKEY	  = 0x10000427;	
	static final int SWC_SM2_ENCODE_SIGN_DATA_DETACHED_BYKEY       = 0x10000428;
	static final int SWC_SAF_SM2_DECODE_ENVELOP_DATA_BYKEY	  = 0x10000429;
	static final int SWC_SAF_SM2_ENCODE_SIGN_DATA_EX1	  = 0x1000042a;
	static final int SVSSER_SAF_PKCS7_ENCODE_SIGNED_DATA_PSS       = 0x10000430;
	static final int SVSSER_SAF_PKCS7_DECODE_SIGNED_DATA_PSS       = 0x10000431;
	static final int SVSSER_SAF_PKCS7_ENCODE_SIGNED_DATA_DETACHED_PSS       = 0x10000432;
	static final int SVSSER_SAF_PKCS7_DECODE_SIGNED_DATA_DETACHED_PSS       = 0x10000433;
	static final int SVSSER_SAF_PKCS7_ENCODE_ENVELOPED_DATA_EX       = 0x10000434;
	static final int SVSSER_SAF_PKCS7_ENCODEENVELOPEDDATA_BYCERTNAME       = 0x10000435;
	static final int SVSSER_SAF_PKCS7_ENCODE_SIGNED_DATA_DETACHED_PSS_Hash = 0x10000436;
	static final int SVSSER_SAF_PKCS7_DECODE_SIGNED_DATA_DETACHED_PSS_Hash = 0x10000437;
	static final int SVSSER_SAF_PKCS7_ENCODE_SIGNED_DATA_Ex       = 0x10000438;
	
	// EPCC签名验签加解密
	public static final int SWC_EPCC_SIGN                = 0x10000601;
	public static final int SWC_EPCC_VERIFY              = 0x10000602;
	public static final int SWC_EPCC_ENCODEENV_AND_ENCDATA  = 0x10000603;
	public static final int SWC_EPCC_DECODEENV_AND_DECDATA  = 0x10000604;
	public static final int SWC_EPCC_ENCODE_ENVELOPEDKEY  = 0x10000605;
	public static final int SWC_EPCC_ENCRYPT_DZDATA  = 0x10000606;
	public static final int SWC_EPCC_DECRYPT_DZDATA  = 0x10000607;
	public static final int SWC_EPCC_ENCRYPT_DZDATA_PART  = 0x10000609;
	public static final int SWC_EPCC_DECRYPT_DZDATA_PART  = 0x1000060A;

	
	// 证书验证高级接口
	public static final int SWC_PKCS7_ENCODE_SIGN_DATA_EX = 0x10000621;
	public static final int SWC_PKCS7_DECODE_SIGN_DATA_EX = 0x10000622;
	public static final int SWC_SAF_VERIFY_CERT_EX = 0x10000623;
	public static final int SWC_CHECK_CERT_POLICY = 0x10000624;

	static final int SWC_ENCMESSAGE_PBOC                  = 0x10000801;		
	static final int SWC_DECMESSAGE_PBOC                  = 0x10000802;	
	public static final int SWC_ENV_ENCDEC_DATAFILE                        = 0x10000803;	
	public static final int SWC_TRANS_PINDATA                              = 0x10000804;	
	public static final int SWC_ENV_ENCDEC_DATA                            = 0x10000805;
	public static final int SWC_TRANS_PINDATA_PBOC                         = 0x10000806;	
	public static final int SWC_TRANS_ENV                                  = 0x10000807;
	public static final int SWC_ENV_TRANS_PINDATA                          = 0x10000808;
	public static final int SWC_ENC_DERIVEKEY_AND_DATA                     = 0x10000809;
	public static final int SWC_ENCDEC_MAC_DATA                            = 0x1000080A;	
	public static final int SWC_DERIVE_KEY                                 = 0x1000080B;
	public static final int SWC_ENCDEC_DATA                                = 0x1000080C;
	public static final int SWC_ENCDEC_FILE                                = 0x1000080D;
	public static final int SWC_DEC_AND_ENV_BIG_DATA                       = 0x1000080E;
	
	static final int SWC_GET_USER_CERT_STATUS_EX	   = 0x10000901;
	static final int SWC_SAF_P1_SIGN                    = 0x10000A01;
	static final int SWC_SAF_VERIFY_SIGN_WITH_KEY_BY_LABEL = 0x10000A13;
	
	/**
	 * Shared logger. Serialization failures are logged at SEVERE before they are rethrown, so each
	 * one shows up both in the log and to the caller.
	 */
	private static final Logger logger  = GlobalData.log;

	/**
	 * PEM armor lines that enclose a Base64-encoded certificate.
	 */
	public static final String BEGIN_CERT = "-----BEGIN CERTIFICATE-----";
	public static final String END_CERT = "-----END CERTIFICATE-----";

	/**
	 * 按应用名称验证原始签名，成功返回0，否则抛出异常
	 */
	public static int UnionAppRawVerify(
			final byte[] msg,
			final byte[] signedDataBytes,
			final byte[] appNameBytes,
			final int iAlgorithm) throws CryptoException {
		    final ByteArrayOutputStream out = new ByteArrayOutputStream();
		    int result = 0;

			try{
				// Each variable field is preceded by its length from Bytes.int2bytes, and the
				// algorithm goes last as a bare int with no length. The server parses them in this
				// order. A null msg, signature or name fails here with a NullPointerException,
				// which the catch below turns into CryptoException.
				out.write(Bytes.int2bytes(msg.length));
				out.write(msg);
				out.write(Bytes.int2bytes(signedDataBytes.length));
				out.write(signedDataBytes);
				out.write(Bytes.int2bytes(appNameBytes.length));
				out.write(appNameBytes);
				out.write(Bytes.int2bytes(iAlgorithm));
		     } catch (final Exception e) {
			   logger.log(Level.SEVERE, e.getMessage(), e);
			   throw new CryptoException(e.getMessage(), e);
			}
		    byte[] param = out.toByteArray();
		    Request request = new Request(SWC_SAF_VERIFY_SIGN_BY_CERTNAME, param);
		    NetCommunication net = new NetCommunication();
		    Response response = net.socketCommunication(request);
		    // Only 0 is ever returned. Any non-zero error code throws with the server's error
		    // text, so callers need not test the return value.
		    result = response.getErrorCode();
		    if (result != 0) {
		    	throw new CryptoException(response.getErrorInfo());
		    }
		    return result;
	}
	
	
	/**
	 * 解密数据并生成数字信封；mode为1时同时将输出写入outFile
	 */
	public static Map<String, byte[]> UnionAppDecAndEnvelopedMessage_XYYH(
			final int encmode,
			final int keyMode,
			final byte[] keyValue,              
			final byte[] checkValue,
			final byte[] keyByPK,               
			final byte[] certNameBytes,
			final byte[] certPKBytes,
			final int    algorithmID,
			final int dataType,
			final int mode,
			final byte[] inData,
			final String outFile, 
			final byte[] orgNoBytes,	
			final int paddingFlag , 
	        final int keyByPKFormat,  
	        final int exportFlag, 
	        final int envelopMode) throws CryptoException {		
		    final ByteArrayOutputStream out = new ByteArrayOutputStream();
		    int result = 0;

			try{
				// The server reads the fields in exactly this order, which differs from the
				// parameter list: keyByPK comes before keyValue, and mode is sent near the end
				// after exportFlag. Moving any write shifts every field after it.
				out.write(Bytes.int2bytes(encmode));
				out.write(Bytes.int2bytes(keyMode));
				out.write(Bytes.int2bytes(keyByPK.length));	
				out.write(keyByPK);
				out.write(Bytes.int2bytes(keyValue.length));	
				out.write(keyValue);
				out.write(Bytes.int2bytes(checkValue.length));	
				out.write(checkValue);
				out.write(Bytes.int2bytes(certNameBytes.length));	
				out.write(certNameBytes);
				out.write(Bytes.int2bytes(certPKBytes.length));	
				out.write(certPKBytes);
				
				out.write(Bytes.int2bytes(algorithmID));	
				out.write(Bytes.int2bytes(dataType));	
				out.write(Bytes.int2bytes(inData.length));	
				out.write(inData);
				out.write(Bytes.int2bytes(orgNoBytes.length));	
				out.write(orgNoBytes);
				out.write(Bytes.int2bytes(paddingFlag));
				out.write(Bytes.int2bytes(keyByPKFormat));	
				out.write(Bytes.int2bytes(exportFlag));
				out.write(Bytes.int2bytes(mode));
				out.write(Bytes.int2bytes(envelopMode));
				
		     } catch (final Exception e) {
			   logger.log(Level.SEVERE, e.getMessage(), e);
			   throw new CryptoException(e.getMessage(), e);
			}			
		    byte[] param = out.toByteArray();
		    Request request = new Request(SWC_ENV_ENCDEC_DATAFILE, param);
		    NetCommunication net = new NetCommunication();
		    Response response = net.socketCommunication(request);
		    // The response data is only read after a zero error code. On failure nothing is parsed
		    // and no file is written.
		    result = response.getErrorCode();
		    if (result != 0) {
		    	throw new CryptoException(response.getErrorInfo()); 
		    }
		    byte[] output = response.getData();
		    Map<String, byte[]> map = new HashMap<String, byte[]>();
		    int pos = 0;
		    int len = 0;
			// 解析输出结果
			// 
			// 4字节len + 输出数据    4字节len + lmk加密密钥密文 + 4字节len + lmk加密密钥对应校验值 + 4字节len + 公钥加密密钥密文
			
			len = ConvertUtil.ByteToInt(getBytes(output, pos, 4));  
		    pos += 4;
		    // outMessage is kept in the map whether or not it is also written to outFile.
		    byte[] outMessageBytes = getBytes(output, pos, len);
		    map.put("outMessage",outMessageBytes );
		    // mode is both sent to the server and used here to decide the local write. outFile is
		    // only touched when mode is 1, so it may be null for other modes. The file is written
		    // before the remaining fields are parsed, so it already exists if a later read throws.
		    if (mode == 1) {
		    	FileUtil.writeFileByBytes(outFile,outMessageBytes);
		    }
		    
		    pos += len;
		    int keyByLmkLen = ConvertUtil.ByteToInt(getBytes(output, pos, 4));
			pos += 4;
		    map.put("keyByLmk",getBytes(output, pos, keyByLmkLen) );
		    pos += keyByLmkLen;
		    
		    //检查值
		    int checkValueLen = ConvertUtil.ByteToInt(getBytes(output, pos, 4));
			pos += 4;
		    map.put("checkValue",getBytes(output, pos, checkValueLen) );
		    
		    pos += checkValueLen;
		    //公钥保护模式
		    int keyByPKLen = ConvertUtil.ByteToInt(getBytes(output, pos, 4));
			pos += 4;
		    // pos is not advanced past keyByPK, so any bytes after it are ignored. Callers read
		    // the results by the keys outMessage, keyByLmk, checkValue and keyByPK, so these names
		    // must stay in step with them.
		    map.put("keyByPK",getBytes(output, pos, keyByPKLen) );
		    
		    
		    return map;
	}
		
}
