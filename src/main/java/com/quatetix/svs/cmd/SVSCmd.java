/*
 * Client-side command layer for a remote cryptographic service device. Each public static method
 * packs its arguments into a byte buffer, sends that buffer as a Request tagged with one of the
 * command codes below, and turns the Response into the caller's result: bytes, a map, a String, a
 * boolean, a bean or nothing. Every integer goes on the wire as a 4-byte Bytes.int2bytes word, and
 * every variable field as such a length word followed by its bytes, so the order of the writes is
 * the contract with the device. Every method that sends a request turns a non-zero error code into
 * a CryptoException. Replies are read either through getRespData or by walking an offset with
 * getBytes and ConvertUtil.ByteToInt, and the static logger is the only state the methods share.
 */
package com.quatetix.svs.cmd;

import com.quatetix.device2.bean.GlobalData;
import com.quatetix.device2.crypto.CryptoException;
import com.quatetix.device2.socket.NetCommunication;
import com.quatetix.device2.socket.bean.Request;
import com.quatetix.device2.socket.bean.Response;
import java.util.logging.Level;
import java.util.logging.Logger;
import com.quatetix.swsvs.util.Bytes;
import com.quatetix.swsvs.util.ConvertUtil;
import com.quatetix.swsvs.util.io.FileUtil;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import com.quatetix.svs.bean.SIPMessage;
import org.bouncycastle.util.encoders.Base64;
import java.io.IOException;
import java.nio.charset.Charset;
import com.quatetix.svs.SVSException;
import com.quatetix.svs.bean.P7DigestedData;
import com.quatetix.svs.bean.P7VerifyData;
import com.quatetix.svs.bean.UserCert;
import com.quatetix.swsvs.util.ByteUtil;
import java.util.ArrayList;
import com.quatetix.svs.bean.DeviceRunStatus;
import com.quatetix.device2.bean.SwError;
import com.quatetix.svs.bean.EnvelopedDataRaw;

public class SVSCmd {
	
	/**
	 * Command codes passed to the Request constructor. Each wrapper pairs one code with one fixed
	 * parameter layout and one reply layout, so a code, its packing order and its parsing order
	 * have to change together or the device and this class will disagree about field boundaries.
	 */
	static final int SWC_GEN_RANDOM                         = 0x00020002;
	
	/**
	 * Codes marked public, like this one, can be referenced from outside the package. Codes with
	 * no modifier are package-private and visible only inside com.quatetix.svs.cmd.
	 */
	public static final int SWC_SYMM_ENCRYPT                = 0x00100001;
	
	public static final int SWC_SYMM_DECRYPT                = 0x00100002;

	/**
	 * Package-private; only classes in this package can use this code.
	 */
	static final int SWC_EXP_PUB_KEY_BY_LABEL              = 0x00040000;
	
	/**
	 * The three hash codes are used by sdf_HashInit, sdf_HashUpdate and sdf_HashFinal. The last
	 * two of those methods carry a caller-supplied hashCtx array on the wire.
	 */
	public static final int SWC_HASH_INIT                   = 0x00200001;
	
	public static final int SWC_HASH_UPDATE                 = 0x00200002;
	
	public static final int SWC_HASH_FINAL                  = 0x00200003;
	
	/**
	 * Used by sdf_HMAC, whose buffer has the same optional-key encoding as sdf_Encrypt but no IV
	 * field.
	 */
	public static final int SWC_HMAC                        = 0x00200010;
	
	/**
	 * Used by sdf_GetDeviceRunStatus, which sends this code with a null parameter buffer and reads
	 * eight status words back.
	 */
	public static final int SWC_GET_RUN_STATUS              = 0x00040015;
	
	/**
	 * Used by swmf_InputKEK. That method passes the device's numeric error code into its
	 * exception.
	 */
	public static final int SWC_IMP_KEK                     = 0x00040012;
	
	/**
	 * Used by rsaPrivateKeyOperation, where the private key bytes are optional and are sent as a
	 * zero length when absent.
	 */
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
	static final int SWC_CERT_DELETE_SIGNER_CERT   = 0x10000041;
	/**
	 * Both getCertChain and getSignCert send this code with an identical buffer. They differ only
	 * in how much of the reply they keep.
	 */
	static final int SWC_CERT_GET_SIGNER_CERT      = 0x10000042;
	/**
	 * rsaEncryptData and rsaDecryptData use this pair. The SM2 by-certificate encrypt wrapper
	 * sends the same field order under an SM2 code.
	 */
	static final int SWC_RSA_ENCRYPT_BY_CERT       = 0x10000043;
	static final int SWC_RSA_DECRYPT			   = 0x10000044;

	static final int SWC_GET_USER_CERT_STATUS	   = 0x10000045;
	static final int SWC_GET_CERT_REVOCATIONTIME_FJCA	   = 0x12000001;
	static final int SWC_ENUM_CERT_EXT_INFO	       = 0x10000046;

	/**
	 * sm2SignHashValue and sm2VerifyHashValue send these SIGN_FILE codes with a caller-computed
	 * hash value rather than the original data.
	 */
	static final int SWC_SM2_SIGN_FILE            = 0x10000047;
	static final int SWC_SM2_VERIFY_SIGN_FILE     = 0x10000048;
	/**
	 * The detached encode and decode pairs below return or accept signed structures without the
	 * content. The decoders therefore take the content as a separate indata argument.
	 */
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
	static final int SWC_DOWNLOADCERT_SCCBA        = 0x10000057;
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
	
	/**
	 * Used by saf_Login and saf_ChangePin. Their replies hold an inner error code and a
	 * remaining-retry count in the data, in addition to the outer error code.
	 */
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
	/**
	 * Used by the two-argument saf_VerifyCertificate. That method sends a needOCSP word after the
	 * certificate.
	 */
	static final int SWC_SAF_VERIFY_CERT_BY_OCSP          = 0x10000222;
	/**
	 * Used by saf_GetCertificate, which keeps only the first length-prefixed field of the reply.
	 */
	static final int SWC_SAF_GET_CERT_BY_LABEL            = 0x10000223;

	/**
	 * Used by saf_GenRandom. saf_GenRandom_Ex issues this command several times in a row for large
	 * counts.
	 */
	static final int SWC_SAF_GEN_RANDOM                   = 0x10000310;	
	static final int SWC_SAF_GEN_RSA_KEY_PAIR             = 0x10000316;
	static final int SWC_SAF_GET_RSA_PUB_KEY              = 0x10000317;
	/**
	 * saf_RsaSign sends the original data under this code. rsaSignHashValue sends a hash under the
	 * SIGN_FILE code that follows, with the same field order.
	 */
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
	/**
	 * The OAEP pair is used by swi_RsaPublicKeyEncByCert_OAEP and swi_RsaPrivateKeyDec_OAEP. Both
	 * buffers end with a zero word and the hash id written twice.
	 */
	static final int SVSSER_SAF_RSA_PUBLIC_KEY_ENC_BY_CERT_OAEP    = 0x10000354;
	static final int SVSSER_SAF_RSA_PRIVATE_KEY_DEC_OAEP           = 0x10000355;
	static final int SVSSER_SAF_GET_EDDSA_PUBLIC_KEY               = 0x10000356;
	static final int SVSSER_SAF_EDDSA_SIGN                         = 0x10000357;
	static final int SVSSER_SAF_EDDSA_VERIFY_SIGN                  = 0x10000358;
	static final int SVSSER_SAF_EDDSA_VERIFY_SIGN_BY_CERT          = 0x10000359;
	
	/**
	 * Used by UnionAppRawVerify, which identifies the verifying key by an application name instead
	 * of a certificate.
	 */
	static final int SWC_SAF_VERIFY_SIGN_BY_CERTNAME      = 0x10000360;
	static final int SWC_SAF_RSA_SIGN_HASH_PSS            = 0x10000361;
	static final int SWC_SAF_RSA_VERIFY_SIGN_HASH_PSS     = 0x10000362;
	static final int SWC_SAF_VERIFY_SIGN_HASH_BY_CERT     = 0x10000363;
	/**
	 * saf_EncodeEnvelopedData and saf_DecodeEnvelopedData use this pair. The encoder's two output
	 * arrays are the decoder's last two inputs.
	 */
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
	/**
	 * Used by the _Detached_Hash encode and decode pair, where the caller supplies a digest
	 * instead of the content.
	 */
	static final int SWC_ENCODE_SIGNEDDATA_DIGEST		  = 0x10000416;	
	static final int SWC_DECODE_SIGNEDDATA_DIGEST	      = 0x10000417;
	static final int SWC_SAF_SM2_ENCODE_ENVELOP_DATA_YS	  = 0x10000418;	
	static final int SWC_SAF_SM2_DECODE_ENVELOP_DATA_YS	  = 0x10000419;

	/**
	 * Used by the swi_SM2_EncodeSignedData overload that takes a certificate DN instead of a
	 * container name.
	 */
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
	
	/**
	 * The by-key SM2 group sends caller-supplied key bytes in the request buffer instead of naming
	 * a container.
	 */
	static final int SWC_SAF_SM2_ENCODE_SIGN_DATA_BYKEY	  = 0x10000427;	
	static final int SWC_SM2_ENCODE_SIGN_DATA_DETACHED_BYKEY       = 0x10000428;
	static final int SWC_SAF_SM2_DECODE_ENVELOP_DATA_BYKEY	  = 0x10000429;
	static final int SWC_SAF_SM2_ENCODE_SIGN_DATA_EX1	  = 0x1000042a;
	static final int SVSSER_SAF_PKCS7_ENCODE_SIGNED_DATA_PSS       = 0x10000430;
	static final int SVSSER_SAF_PKCS7_DECODE_SIGNED_DATA_PSS       = 0x10000431;
	static final int SVSSER_SAF_PKCS7_ENCODE_SIGNED_DATA_DETACHED_PSS       = 0x10000432;
	static final int SVSSER_SAF_PKCS7_DECODE_SIGNED_DATA_DETACHED_PSS       = 0x10000433;
	static final int SVSSER_SAF_PKCS7_ENCODE_ENVELOPED_DATA_EX       = 0x10000434;
	/**
	 * Used by UnionAppEnvelopedMessage, which sends a container name, key usage, symmetric
	 * algorithm and data.
	 */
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

	/**
	 * The 0x100008xx block drives the wallet, PIN and envelope wrappers near the top of the class.
	 * Most of the wrappers that use these codes return a map of named fields parsed from the
	 * reply.
	 */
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
	
	/**
	 * Used by getCertStatus, which sends no parameters and reads back a counted list of entries.
	 */
	static final int SWC_GET_USER_CERT_STATUS_EX	   = 0x10000901;
	/**
	 * saf_P1Sign uses this code. The verify-with-key-by-label code below it is used by
	 * saf_VerifySignWithKeyByLabel.
	 */
	static final int SWC_SAF_P1_SIGN                    = 0x10000A01;
	static final int SWC_SAF_VERIFY_SIGN_WITH_KEY_BY_LABEL = 0x10000A13;
	
	/**
	 * Shared logger taken from GlobalData. Packing failures are logged here at SEVERE before they
	 * are rethrown, and getRespData logs its computed payload length at CONFIG.
	 */
	private static final Logger logger  = GlobalData.log;

	/**
	 * Standard PEM armour lines that surround a Base64 certificate body. They are public static,
	 * so any class can read them.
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
		    // Buffer layout is msg, signature and application name, each as a 4-byte length plus
		    // bytes, then the algorithm id as a bare word. For a 5-byte msg, a 64-byte signature
		    // and a 3-byte name the buffer is 4+5+4+64+4+3+4 = 88 bytes.
		    final ByteArrayOutputStream out = new ByteArrayOutputStream();
		    int result = 0;

			try{
				out.write(Bytes.int2bytes(msg.length));
				out.write(msg);
				out.write(Bytes.int2bytes(signedDataBytes.length));
				out.write(signedDataBytes);
				out.write(Bytes.int2bytes(appNameBytes.length));
				out.write(appNameBytes);
				out.write(Bytes.int2bytes(iAlgorithm));
		     } catch (final Exception e) {
			   logger.log(Level.SEVERE, e.getMessage(), e);
			   // Any packing failure is logged and rethrown as CryptoException, the only checked
			   // exception this method declares. This includes a NullPointerException when a null
			   // argument's length is read.
			   throw new CryptoException(e.getMessage(), e);
			}
		    byte[] param = out.toByteArray();
		    Request request = new Request(SWC_SAF_VERIFY_SIGN_BY_CERTNAME, param);
		    // Each call creates its own NetCommunication, so no NetCommunication instance is
		    // shared between calls or between wrappers in this class.
		    NetCommunication net = new NetCommunication();
		    Response response = net.socketCommunication(request);
		    result = response.getErrorCode();
		    // A failed verification arrives as a non-zero error code and is thrown. The method
		    // therefore never returns anything but 0.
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
		    // Write order differs from the parameter list: keyByPK is written before keyValue, and
		    // mode is packed near the end after exportFlag. Reordering these writes changes what
		    // the device reads into each slot.
		    final ByteArrayOutputStream out = new ByteArrayOutputStream();
		    int result = 0;

			try{
				out.write(Bytes.int2bytes(encmode));
				out.write(Bytes.int2bytes(keyMode));
				// keyByPK, keyValue, checkValue, certNameBytes and certPKBytes are dereferenced
				// unconditionally. An empty array is sent as a zero length word, but null fails
				// inside the try and comes out as CryptoException.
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
				
				// From here the fields are mostly bare words. Only inData and orgNoBytes carry
				// length prefixes; algorithmID, dataType, paddingFlag, keyByPKFormat, exportFlag,
				// mode and envelopMode are single 4-byte words.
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
		    result = response.getErrorCode();
		    if (result != 0) {
		    	throw new CryptoException(response.getErrorInfo()); 
		    }
		    // pos always points at the next unread byte. Each field is read as a 4-byte length
		    // followed by that many bytes, and pos is moved past both before the next field is
		    // read.
		    byte[] output = response.getData();
		    Map<String, byte[]> map = new HashMap<String, byte[]>();
		    int pos = 0;
		    int len = 0;
			// 解析输出结果
			// 
			// 4字节len + 输出数据    4字节len + lmk加密密钥密文 + 4字节len + lmk加密密钥对应校验值 + 4字节len + 公钥加密密钥密文
			
			len = ConvertUtil.ByteToInt(getBytes(output, pos, 4));  
		    pos += 4;
		    // Worked trace: with a 16-byte output message, its length word occupies bytes 0-3 and
		    // the message occupies bytes 4-19, so the keyByLmk length word is read starting at
		    // byte 20.
		    byte[] outMessageBytes = getBytes(output, pos, len);
		    map.put("outMessage",outMessageBytes );
		    // Only mode 1 writes the output file; in other modes outFile is not used. The bytes
		    // are put into the map whatever the mode, so callers can always read outMessage from
		    // the result.
		    if (mode == 1) {
		    	FileUtil.writeFileByBytes(outFile,outMessageBytes);
		    }
		    
		    pos += len;
		    // The key encrypted under the local master key comes next, then its check value. Both
		    // are length-prefixed and stored unchanged.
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
		    // The public-key-protected key is the last field. The parser stops after it and does
		    // not compare its end with output.length, so any trailing bytes are ignored.
		    map.put("keyByPK",getBytes(output, pos, keyByPKLen) );
		    
		    
		    return map;
	}
		

	
	/**
	 * 5A: returns the password cipher, the MAC data cipher and the weak password flag
	 * */
	public static Map<String, byte[]> getMacdataAndEncdataFrom5A(int index,
			byte[] walletidBytes, int sm4index,
			byte[] macdataCipher) throws CryptoException {
		
		// Packs the key index, wallet id, SM4 key index and MAC-data cipher. The two indexes are
		// bare words and the two byte arrays are length-prefixed.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			out.write(Bytes.int2bytes(index));
			out.write(Bytes.int2bytes(walletidBytes.length));
			out.write(walletidBytes);
			out.write(Bytes.int2bytes(sm4index));
			out.write(Bytes.int2bytes(macdataCipher.length));
			out.write(macdataCipher);
		} catch (Exception e) {
			 logger.log(Level.SEVERE, e.getMessage(), e);
			throw new CryptoException(e.getMessage(), e);
		}
		// 拼包
		byte[] param = out.toByteArray();
		Request request = new Request(SWC_TRANS_PINDATA, param);
		NetCommunication net = new NetCommunication();

		// The reply is only parsed after a zero error code; a non-zero code is thrown with the
		// device's error text.
		Response response = net.socketCommunication(request);
		int result = response.getErrorCode();
		if (result != 0) {
			throw new CryptoException(response.getErrorInfo());
		}
		// 拆包
		byte[] output = response.getData();
		Map<String, byte[]> map = new HashMap<String, byte[]>();
		int offset = 0;
		// Reply layout: pwdCipher and macdataOutCipher as length-prefixed fields, then a fixed
		// 4-byte weakpwd word with no length prefix.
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
		// weakpwd is stored as its raw 4 bytes, not converted to an int, so callers must decode it
		// themselves. With a 16-byte pwdCipher and a 32-byte MAC cipher it starts at offset
		// 4+16+4+32 = 56.
		map.put("weakpwd", getBytes(output, offset, 4));
		
		return map;
	}

	/**
	 * 53: encrypt (mode 0) or decrypt (mode 1) data and generate HMAC
	 * */
	public static Map<String, byte[]> getDataAndSM4keyFrom53(int mode,
			byte[] data, byte[] keyValue, int keyindex, byte[] iv, byte[] keyByPK, 
			int encSM4Flag, byte[] keyByLmk, byte[] checkValue) throws CryptoException {
		
		// Both the request layout and the reply parsing branch on mode and encSM4Flag, and the
		// request also branches on keyindex. A caller must pass the same mode and flag it intends
		// the device to act on, because the parser uses them to decide which optional fields
		// exist.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			out.write(Bytes.int2bytes(mode));
			out.write(Bytes.int2bytes(data.length));
			out.write(data);
			out.write(Bytes.int2bytes(keyindex));
			// Exactly one key field follows keyindex. The plaintext keyValue is sent only when
			// encrypting (mode 0) with keyindex 0 and encSM4Flag 0. Otherwise keyByPK is sent when
			// keyindex is positive, and in every remaining case a bare zero length is sent. For
			// example, mode 0, keyindex 0, flag 1 sends the zero length.
			if(mode == 0 && keyindex == 0 && encSM4Flag == 0) {
				out.write(Bytes.int2bytes(keyValue.length));
				out.write(keyValue);
			}else if(keyindex > 0) {
				out.write(Bytes.int2bytes(keyByPK.length));
				out.write(keyByPK);
			}else {
				out.write(Bytes.int2bytes(0));
			}

			// iv is always length-prefixed and must be non-null; an empty array sends a zero
			// length.
			out.write(Bytes.int2bytes(iv.length));
			out.write(iv);
			out.write(Bytes.int2bytes(encSM4Flag));
			
			// keyByLmk and checkValue are sent only when encrypting with encSM4Flag 1. In every
			// other case they are never read and may be null.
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
		Request request = new Request(SWC_ENV_ENCDEC_DATA, param);
		NetCommunication net = new NetCommunication();

		Response response = net.socketCommunication(request);
		int result = response.getErrorCode();
		if (result != 0) {
			throw new CryptoException(response.getErrorInfo());
		}
		// 拆包
		byte[] output = response.getData();
		// The reply length is kept so that optional trailing sections can be detected: the parser
		// reads them only when bytes remain past the current offset.
		int outputLength = output.length;
		Map<String, byte[]> map = new HashMap<String, byte[]>();
		int offset = 0;
		int outDataLen = ConvertUtil
				.ByteToInt(getBytes(output, offset, 4));
		offset += 4;
		// The first field is stored as cipher for mode 0 and as dataplain for any other mode.
		// Callers must look up the key that matches the mode they passed.
		if(mode == 0)map.put("cipher", getBytes(output, offset, outDataLen));
		else map.put("dataplain", getBytes(output, offset, outDataLen));
		offset += outDataLen;
		
		// A plaintext key field follows the data only when decrypting (mode 1) with encSM4Flag 0.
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
		// The HMAC is Base64-encoded before it is stored. The other map entries are stored as raw
		// bytes, except cipher when the trailing flag below is set.
		map.put("hmac", Base64.encode(getBytes(output, offset, hmacLen)));
		offset += hmacLen;
		
		// When decrypting with encSM4Flag 1, the device may append keyByLmk and checkValue. The
		// length check lets a reply that ends right after the HMAC be accepted without reading
		// past its end.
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
		// Works locally and sends no request. The Base64 input is decoded and parsed by
		// SIPMessage, and only the public key hash and server random octets are returned, under
		// the keys PublickeyHash and ServerRandom.
		Map<String, byte[]> map = new HashMap<String, byte[]>();
        // Base64.decode runs before the try block, so anything it throws propagates unchanged
        // rather than being wrapped.
        byte[] decode = Base64.decode(pwdEncBytes);
        try {
			SIPMessage sipMessage =  SIPMessage.getInstance(decode);
			map.put("PublickeyHash", sipMessage.getPublicKeyHash().getOctets());
			map.put("ServerRandom", sipMessage.getServerRandom().getOctets());
		} catch (IOException e) {
			// Only an IOException raised while SIPMessage parses the decoded bytes is wrapped
			// here, with a fixed message and the original exception as cause.
			throw new CryptoException("解析密文错误", e);
		}
		return map;
	}
	
	/**
	 * Parses the Base64 SIP message locally and forwards five of its fields, plus a key index, the
	 * wallet id and an SM4 index, to the device. It returns the translated PIN data, the MAC data
	 * and a 4-byte check word.
	 */
	public static Map<String, byte[]> getDecryptAndEncryptFrom54(byte[] pwdEncBytes, 
			int vkIndex, byte[] walletBytes, int sm4Index) throws CryptoException {
		
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			// Decoding and parsing happen inside the try, so a malformed message surfaces as
			// CryptoException with the underlying exception as its cause.
			byte[] decode = Base64.decode(pwdEncBytes);
			SIPMessage sipMessage =  SIPMessage.getInstance(decode);
			// The public key hash, server random, client random cipher and cipher text are written
			// in that order, each as length plus octets. The device reads them positionally.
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
			// extInfo is converted from a string with the platform default charset. The bytes sent
			// can therefore differ between JVMs that are configured with different default
			// encodings.
			byte[] extInfoBytes = sipMessage.getExtInfo().getString().getBytes(Charset.defaultCharset());
			out.write(Bytes.int2bytes(extInfoBytes.length));
			out.write(extInfoBytes);
			// After the message fields come the key index, the length-prefixed wallet id and the
			// SM4 index.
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
		Request request = new Request(SWC_TRANS_PINDATA_PBOC, param);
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
		// Reply layout: pindata and macdata as length-prefixed fields, then a raw 4-byte checkpwd
		// word that is stored without conversion.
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
			// vkcertNameBytes is written only when vkindex is 0. With a non-zero index it is
			// skipped entirely, the device reads certNameBytes next, and the argument may be null.
			out.write(Bytes.int2bytes(vkindex));
			if(vkindex == 0) {
				out.write(Bytes.int2bytes(vkcertNameBytes.length));
				out.write(vkcertNameBytes);
			}
			out.write(Bytes.int2bytes(certNameBytes.length));
			out.write(certNameBytes);
			// envelopMode is the last word of the request.
			out.write(Bytes.int2bytes(envelopMode));
		} catch (Exception e) {
			 logger.log(Level.SEVERE, e.getMessage(), e);
			throw new CryptoException(e.getMessage(), e);
		}
		// 拼包
		byte[] param = out.toByteArray();
		Request request = new Request(SWC_TRANS_ENV, param);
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
		// Only the outEnvlp field is read from the reply; nothing after it is examined.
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
			// The encrypted PIN block, the envelope and the source wallet id are always sent, each
			// length-prefixed, so all three must be non-null.
			out.write(Bytes.int2bytes(encpinblock.length));
			out.write(encpinblock);
			out.write(Bytes.int2bytes(dgtlEnvlp.length));
			out.write(dgtlEnvlp);
			out.write(Bytes.int2bytes(srcwalletBytes.length));
			out.write(srcwalletBytes);
			out.write(Bytes.int2bytes(vkindex));
			// The certificate name is sent only when vkindex is 0, the same rule as in the SYS
			// variant. Otherwise the wallet id follows the index word directly.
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
		Request request = new Request(SWC_ENV_TRANS_PINDATA, param);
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
		// The reply matches getDecryptAndEncryptFrom54: pindata, then macdata, then a raw 4-byte
		// checkpwd with no length prefix.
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
			// The three root key ciphers, the wallet id and the fixed value are always sent, each
			// length-prefixed. A null in any of them fails during packing.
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
			// The public key and the certificate name are alternatives in two consecutive slots. A
			// non-empty publicKeyBytes is sent followed by a zero length for the name; otherwise a
			// zero length comes first and then certNameBytes. The slot order stays public key then
			// name in both cases.
			if (publicKeyBytes != null && publicKeyBytes.length > 0) {
				out.write(Bytes.int2bytes(publicKeyBytes.length));
				out.write(publicKeyBytes);
				out.write(Bytes.int2bytes(0));
			} else {
				out.write(Bytes.int2bytes(0));
				out.write(Bytes.int2bytes(certNameBytes.length));
				out.write(certNameBytes);
			}
			// envelopMode is always sent. The envelope block after it appears only when
			// dgtlEnvlpBytes is non-empty, and in that case contextIdBytes must be non-null.
			out.write(Bytes.int2bytes(envelopMode));
			if (dgtlEnvlpBytes != null && dgtlEnvlpBytes.length > 0) {
				out.write(Bytes.int2bytes(dgtlEnvlpBytes.length));
				out.write(dgtlEnvlpBytes);
				out.write(Bytes.int2bytes(contextIdBytes.length));
				out.write(contextIdBytes);
				// Inside the envelope block a selector word picks the recipient form. Selector 0
				// is followed by certNameEnvBytes when that array is non-empty; selector 1 is
				// followed by certPKBytes otherwise, and then certPKBytes must be non-null.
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
		Request request = new Request(SWC_ENC_DERIVEKEY_AND_DATA, param);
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
			// The array is sent as an element count followed by each element as length plus bytes.
			// An empty array sends only a zero count; a null element fails during packing.
			out.write(Bytes.int2bytes(inDataArr.length));
			for (int i = 0; i < inDataArr.length; i++) {
				out.write(Bytes.int2bytes(inDataArr[i].length));
				out.write(inDataArr[i]);
			}
			// MAC data is sent only for encmode 1 and read back only for encmode 0. macDataBytes
			// is therefore never read, and may be null, when encmode is 0.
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
		Request request = new Request(SWC_ENCDEC_MAC_DATA, param);
		NetCommunication net = new NetCommunication();

		Response response = net.socketCommunication(request);
		int result = response.getErrorCode();
		if (result != 0) {
			throw new CryptoException(response.getErrorInfo());
		}
		// 拆包
		byte[] output = response.getData();
		// The map holds values of different types: outData is a String[] and macData is a String,
		// so callers must cast by key.
		Map<String, Object> map = new HashMap<String, Object>();
		int offset = 0;
		int outDataSizeLen = ConvertUtil.ByteToInt(getBytes(output, offset, 4));
		offset += 4;
		// The reply count sizes the output array, and each element is decoded into a String with
		// the platform default charset. Trace: count 2 with elements of 3 and 5 bytes ends at
		// offset 4+4+3+4+5 = 20, where the MAC length word is read for encmode 0.
		String[] outData = new String[outDataSizeLen];
		for (int i = 0; i < outDataSizeLen; i++) {
			int outDataElemLen = ConvertUtil.ByteToInt(getBytes(output, offset, 4));
			offset += 4;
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
			byte[][] deriveFactorBytesArr, int sm4Index)
			throws CryptoException {

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			// The key cipher and its check value are sent first, each length-prefixed.
			out.write(Bytes.int2bytes(keyBytes.length));
			out.write(keyBytes);
			out.write(Bytes.int2bytes(checkValBytes.length));
			out.write(checkValBytes);
			// Derivation factors are sent as a count and then each factor length-prefixed, in
			// array order. The device receives them in the order the caller put them in the array.
			out.write(Bytes.int2bytes(deriveFactorBytesArr.length));
			for (int i = 0; i < deriveFactorBytesArr.length; i++) {
				out.write(Bytes.int2bytes(deriveFactorBytesArr[i].length));
				out.write(deriveFactorBytesArr[i]);
			}
			out.write(Bytes.int2bytes(sm4Index));
		} catch (Exception e) {
			 logger.log(Level.SEVERE, e.getMessage(), e);
			throw new CryptoException(e.getMessage(), e);
		}
		// 拼包
		byte[] param = out.toByteArray();
		Request request = new Request(SWC_DERIVE_KEY, param);
		NetCommunication net = new NetCommunication();

		Response response = net.socketCommunication(request);
		int result = response.getErrorCode();
		if (result != 0) {
			throw new CryptoException(response.getErrorInfo());
		}
		// 拆包
		byte[] output = response.getData();
		int offset = 0;
		// Only the first length-prefixed field is read. It is returned as text decoded with the
		// platform default charset.
		int subKeyLen = ConvertUtil.ByteToInt(getBytes(output, offset, 4));
		offset += 4;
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
			// Key cipher, check value and data are length-prefixed, then mode and SM4 index are
			// sent as bare words, then the IV. ivBytes must be non-null, though an empty array
			// sends a zero length.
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
		Request request = new Request(SWC_ENCDEC_DATA, param);
		NetCommunication net = new NetCommunication();

		Response response = net.socketCommunication(request);
		int result = response.getErrorCode();
		if (result != 0) {
			throw new CryptoException(response.getErrorInfo());
		}
		// 拆包
		byte[] output = response.getData();
		int offset = 0;
		// The result is the first length-prefixed field decoded as default-charset text. Java's
		// String constructor replaces any bytes that are invalid in that charset instead of
		// throwing.
		int resLen = ConvertUtil.ByteToInt(getBytes(output, offset, 4));
		offset += 4;
		return new String(getBytes(output, offset, resLen),
				Charset.defaultCharset());
	}
	


	/**
	 * Sends the container name, key usage, symmetric algorithm and data under the
	 * by-certificate-name enveloped-data command. The finished envelope is the payload returned by
	 * getRespData.
	 */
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

		Request request = new Request(SVSSER_SAF_PKCS7_ENCODEENVELOPEDDATA_BYCERTNAME, param);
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
	 * Sends the data, an optional IV, the mode and the SM4 index, and returns the payload
	 * unwrapped by getRespData. A null or empty IV is sent as a bare zero length.
	 */
	public static byte[] UnionAppEncOrDecFile(byte[] inData, byte[] iv, int mode, int sm4Index)
			throws CryptoException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			out.write(Bytes.int2bytes(inData.length));
			out.write(inData);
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

		Request request = new Request(SWC_ENCDEC_FILE, param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
		int result = response.getErrorCode();
		if (result != 0) {
			throw new CryptoException(response.getErrorInfo());
		}
		return getRespData(response);
	}

	/**
	 * Request and reply both branch on encmode and algorithmID. The envelope and IV that come back
	 * when encmode is 0 are the same kinds of field that are sent in the request when encmode is
	 * 1.
	 */
	public static Map<String, byte[]> UnionAppDecAndEnvelopedMessage_BigData(int encmode, int algorithmID, int keyMode,
			byte[] keyValue, byte[] checkValue, byte[] dgtlEnvlp, byte[] iv, byte[] certNameBytes, int dataType,
			byte[] inMessage, int paddingMode) throws CryptoException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			out.write(Bytes.int2bytes(encmode));
			out.write(Bytes.int2bytes(algorithmID));
			// keyMode is sent only for encmode 0, and keyValue with checkValue only when keyMode
			// is also 1. In other cases those arguments are never read.
			if (encmode == 0) {
				out.write(Bytes.int2bytes(keyMode));
				if (keyMode == 1) {
					out.write(Bytes.int2bytes(keyValue.length));
					out.write(keyValue);
					out.write(Bytes.int2bytes(checkValue.length));
					out.write(checkValue);
				}
			}
			// For encmode 1 the envelope is required, and the IV only when algorithmID is 1. An
			// encmode other than 0 or 1 sends neither the key block nor the envelope block.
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
			// A constant word 1 is always written between the certificate name and the
			// length-prefixed message.
			out.write(Bytes.int2bytes(1));
			out.write(Bytes.int2bytes(inMessage.length));
			out.write(inMessage);
			out.write(Bytes.int2bytes(paddingMode));

		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new CryptoException(e.getMessage(), e);
		}
		byte[] param = out.toByteArray();

		Request request = new Request(SWC_DEC_AND_ENV_BIG_DATA, param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
		int result = response.getErrorCode();
		if (result != 0) {
			throw new CryptoException(response.getErrorInfo());
		}
		byte[] output = response.getData();
		Map<String, byte[]> map = new HashMap<String, byte[]>();
		int offset = 0;
		int outMessageLen = ConvertUtil.ByteToInt(getBytes(output, offset, 4));
		offset += 4;
		// outMessage is stored Base64-encoded, while DgtlEnvlp and iv stay as raw bytes.
		map.put("outMessage", Base64.encode(getBytes(output, offset, outMessageLen)));
		offset += outMessageLen;
		if (encmode == 0) {
			int dgtlEnvlpLen = ConvertUtil.ByteToInt(getBytes(output, offset, 4));
			offset += 4;
			map.put("DgtlEnvlp", getBytes(output, offset, dgtlEnvlpLen));
			offset += dgtlEnvlpLen;

		}
		// The IV is parsed only for encmode 0 with algorithmID 1. This mirrors the request side,
		// which supplies an IV only for encmode 1 with the same algorithm.
		if (encmode == 0 && algorithmID == 1) {
			int ivLen = ConvertUtil.ByteToInt(getBytes(output, offset, 4));
			offset += 4;
			map.put("iv", getBytes(output, offset, ivLen));
		}

		return map;
	}

	/**
	 * Slices length bytes starting at offset out of a reply buffer by delegating to
	 * Bytes.subbytes. All the offset-walking parsers in this class cut their fields through this
	 * helper.
	 */
	private static byte[] getBytes(byte[] bytesResponse, int offset, int length) {
		return Bytes.subbytes(bytesResponse, offset, length);
	}

	/**
	 * Shared unwrapper for commands that return one payload. It rejects a non-zero error code,
	 * checks that the data after a leading 4-byte word is exactly totalLength minus 16 bytes long,
	 * and returns those bytes. Trace: totalLength 48 gives outputLen 32, so data must be 36 bytes
	 * and bytes 4-35 are returned; 37 bytes raises the length error.
	 */
	private static byte[] getRespData(Response response) throws CryptoException {
		if (response.getErrorCode() != 0) {
			throw new CryptoException(response.getErrorInfo());
		}
		// The expected payload length is the response total less 12 and less 4. It is logged at
		// CONFIG before the comparison, so a mismatch can be traced from the log.
		int outputLen = response.getTotalLength() - 12 - 4;
		logger.log(Level.CONFIG, "outputlen:" + outputLen);
		byte[] data = response.getData();
		if (data.length - 4 != outputLen) {
			throw new CryptoException("数据包长度非法");
		}
		// The leading 4-byte word is skipped without being read; only the length comparison ties
		// it to the payload.
		byte[] output = getBytes(data, 4, outputLen);
		return output;
	}

	/**
	 * Asks the device for randLen random bytes in a single request. No bound on randLen is checked
	 * here; saf_GenRandom_Ex below splits large counts into several of these calls.
	 */
	public static byte[] saf_GenRandom(int randLen) throws CryptoException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			// ByteArrayOutputStream.write(byte[]) is inherited from OutputStream, which declares
			// IOException, so the compiler requires this catch.
			out.write(Bytes.int2bytes(randLen));
		} catch (IOException e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new CryptoException(e.getMessage(), e);
		}
		byte[] param = out.toByteArray();

		Request request = new Request(SWC_SAF_GEN_RANDOM, param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
		byte[] output = getRespData(response);
		return output;
	}

	public static byte[] saf_GenRandom_Ex(int randLen) throws CryptoException {
		// Chunk size 0xa000 is 40960 bytes. Trace: randLen 100000 makes two full 40960-byte
		// requests (81920 bytes) and one request for the remaining 18080, and the results are
		// concatenated in request order.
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
		// A randLen that is an exact multiple of the chunk size makes no trailing call. A zero or
		// negative randLen makes no request at all and returns an empty array.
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
		try {
			// keyType and the length-prefixed keyLabel form the whole request. getSignCert sends
			// the identical buffer under the same command.
			out.write(Bytes.int2bytes(keyType));
			out.write(Bytes.int2bytes(keyLabel.length));
			out.write(keyLabel);
		} catch (IOException e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new CryptoException(e.getMessage(), e);
		}
		byte[] param = out.toByteArray();

		Request request = new Request(SWC_CERT_GET_SIGNER_CERT, param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
		if (response.getErrorCode() != 0) {
			throw new CryptoException(response.getErrorInfo());
		}
		byte[] data = response.getData();
		int offset = 0;
		// The reply holds the signer certificate and then the CA certificate, each
		// length-prefixed. Both are copied into one array, signer first.
		int certLen = ConvertUtil.ByteToInt(getBytes(data, offset, 4));
		offset += 4;
		byte[] cert = getBytes(data, offset, certLen);
		offset += certLen;
		int caCertLen = ConvertUtil.ByteToInt(getBytes(data, offset, 4));
		offset += 4;
		byte[] caCert = getBytes(data, offset, caCertLen);
		offset += caCertLen;
		// Trace: certificates of 900 and 1100 bytes give a 2000-byte chain, with the CA
		// certificate starting at index 900. Callers must know the first length to split the chain
		// again.
		byte[] certChain = new byte[certLen + caCertLen];
		System.arraycopy(cert, 0, certChain, 0, certLen);
		System.arraycopy(caCert, 0, certChain, certLen, caCertLen);
		return certChain;
	}

	public static byte[] getSignCert(int keyType, byte[] keyLabel) throws CryptoException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			out.write(Bytes.int2bytes(keyType));
			out.write(Bytes.int2bytes(keyLabel.length));
			out.write(keyLabel);
		} catch (IOException e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new CryptoException(e.getMessage(), e);
		}
		byte[] param = out.toByteArray();

		Request request = new Request(SWC_CERT_GET_SIGNER_CERT, param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
		if (response.getErrorCode() != 0) {
			throw new CryptoException(response.getErrorInfo());
		}
		byte[] data = response.getData();
		int offset = 0;
		// Only the first length-prefixed certificate is read, and any CA certificate after it is
		// ignored. offset is set directly to 4, the size of the length word.
		int signedCertLen = ConvertUtil.ByteToInt(getBytes(data, offset, 4));
		offset = 4;
		byte[] signedCert = getBytes(data, offset, signedCertLen);
		return signedCert;

	}

	/**
	 * Encrypts data to a caller-supplied SM2 public key: the key is length-prefixed, the algorithm
	 * id is a bare word and the data is length-prefixed. The ciphertext comes back through
	 * getRespData, which also rejects a device error.
	 */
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
		Request request = new Request(SWC_SAF_SM2_PUB_KEY_ENC, param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
		byte[] output = getRespData(response);
		return output;
	}

	/**
	 * Same wire shape as rsaEncryptData (certificate, key usage, data), sent under the SM2
	 * encrypt-by-certificate command. The two methods differ only in the code they send.
	 */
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
		Request request = new Request(SWC_SAF_SM2_PUB_KEY_ENC_BY_CERT, param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
		byte[] output = getRespData(response);
		return output;
	}

	public static byte[] sm2DecryptData(byte[] keyLabel, int keyUsage, byte[] data) throws CryptoException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			// A null keyLabel is sent as length zero. That is exactly what an empty array
			// produces, so the device receives the same bytes for both.
			if (keyLabel == null) {
				out.write(Bytes.int2bytes(0));
			} else {
				out.write(Bytes.int2bytes(keyLabel.length));
				out.write(keyLabel);
			}
			out.write(Bytes.int2bytes(keyUsage));
			out.write(Bytes.int2bytes(data.length));
			out.write(data);
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new CryptoException(e.getMessage(), e);
		}
		byte[] param = out.toByteArray();
		Request request = new Request(SWC_SAF_SM2_PRI_KEY_DEC, param);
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
		Request request = new Request(SWC_RSA_ENCRYPT_BY_CERT, param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
		byte[] output = getRespData(response);
		return output;
	}

	public static byte[] rsaDecryptData(int keyIndex, byte[] keyLabel, int keyUsage, byte[] data)
			throws CryptoException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			// keyIndex is sent ahead of the optional label. A null label is encoded as a zero
			// length, as in sm2DecryptData.
			out.write(Bytes.int2bytes(keyIndex));
			if (keyLabel == null) {
				out.write(Bytes.int2bytes(0));
			} else {
				out.write(Bytes.int2bytes(keyLabel.length));
				out.write(keyLabel);
			}
			out.write(Bytes.int2bytes(keyUsage));
			out.write(Bytes.int2bytes(data.length));
			out.write(data);
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new CryptoException(e.getMessage(), e);
		}
		byte[] param = out.toByteArray();
		Request request = new Request(SWC_RSA_DECRYPT, param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
		byte[] output = getRespData(response);
		return output;
	}

	/**
	 * Returns true when the device accepts the certificate. Rejection is reported only by
	 * CryptoException, never by a false return.
	 */
	public static boolean saf_VerifyCertificate(byte[] userCert) throws CryptoException {
		boolean result = false;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			out.write(Bytes.int2bytes(userCert.length));
			out.write(userCert);
			byte[] param = out.toByteArray();

			Request request = new Request(SWC_SAF_VERIFY_CERT, param);
			NetCommunication net = new NetCommunication();
			Response response = net.socketCommunication(request);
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

	/**
	 * Signs a caller-computed hash with the key in containerName. It shares the field order of
	 * saf_RsaSign (name, hash id, data), but goes out under the SIGN_FILE command instead of the
	 * plain RSA sign command.
	 */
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
		Request request = new Request(SWC_SAF_RSA_SIGN_FILE, param);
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
	 * Wire order is hash id, public key, hash, signature, which differs from the parameter order.
	 * Success returns true and failure throws, so false is never returned.
	 */
	public static boolean rsaVerifyHashValue(int hashAlgorithmID, byte[] hashValue, byte[] publicKey, byte[] signedData)
			throws CryptoException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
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
		Request request = new Request(SWC_SAF_RSA_VERIFY_SIGN_FILE, param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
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
		Request request = new Request(SWC_SAF_GET_RSA_PUB_KEY, param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
		byte[] output = getRespData(response);
		return output;
	}

	/**
	 * SM2 counterpart of rsaSignHashValue: the container name, key usage and the hash are sent
	 * under SWC_SM2_SIGN_FILE.
	 */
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
		Request request = new Request(SWC_SM2_SIGN_FILE, param);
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
	 * The public key comes first and keyUsage second on the wire. In rsaVerifyHashValue the
	 * algorithm word leads instead.
	 */
	public static boolean sm2VerifyHashValue(int keyUsage, byte[] hashValue, byte[] publicKey, byte[] signedData)
			throws CryptoException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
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
		Request request = new Request(SWC_SM2_VERIFY_SIGN_FILE, param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
		int result = response.getErrorCode();
		if (result != 0) {
			throw new CryptoException(response.getErrorInfo());
		}
		return true;
	}

	/**
	 * Same layout as rsaVerifyHashValue with a certificate in the key slot; it returns true or
	 * throws.
	 */
	public static boolean saf_VerifySignHashByCert(int hashAlg, byte[] hashValue, byte[] cert, byte[] signedData)
			throws CryptoException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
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
		Request request = new Request(SWC_SAF_VERIFY_SIGN_HASH_BY_CERT, param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
		int result = response.getErrorCode();
		if (result != 0) {
			throw new CryptoException(response.getErrorInfo());
		}
		return true;
	}

	/**
	 * Sends the container name and key usage and returns the SM2 public key payload.
	 * saf_GetRsaPublicKey sends the same buffer shape under the RSA code.
	 */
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
		Request request = new Request(SWC_SAF_GET_SM2_PUB_KEY, param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
		byte[] output = getRespData(response);
		return output;
	}

	/**
	 * Signs with the sender's container and encrypts to encCertificate in one device call. Every
	 * array, including signerCertificate, must be non-null, because this buffer has no zero-length
	 * fallback such as saf_Pkcs7_EncodeSignedData uses.
	 */
	public static byte[] saf_Pkcs7_EncodeData(byte[] signContainerName, int signKeyUsage, byte[] signerCertificate,
			int digestAlgorithms, byte[] encCertificate, int symmAlgorithm, byte[] data) throws CryptoException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			out.write(Bytes.int2bytes(signContainerName.length));
			out.write(signContainerName);
			out.write(Bytes.int2bytes(signKeyUsage));
			out.write(Bytes.int2bytes(signerCertificate.length));
			out.write(signerCertificate);
			out.write(Bytes.int2bytes(digestAlgorithms));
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
		Request request = new Request(SWC_SAF_PKCS7_ENCODE_DATA, param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
		byte[] output = getRespData(response);
		return output;
	}

    /*
     * Static wrappers that pack arguments, send them to the device over a socket,
     * and unpack the reply for PKCS#7 and SM2 signing, envelope and digest operations.
     */

	/**
	 * Decodes a PKCS#7 signed-and-enveloped message with the key in the given container.
	 * The reply holds plaintext, signer certificate, hash algorithm and signature value,
	 * each prefixed by its length except the hash algorithm.
	 */
	public static P7VerifyData saf_Pkcs7_DecodeData(byte[] decContainerName, int decKeyUsage, byte[] derP7Data)
			throws CryptoException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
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
		Request request = new Request(SWC_SAF_PKCS7_DECODE_DATA, param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
		int result = response.getErrorCode();
		if (result != 0) {
			throw new CryptoException(response.getErrorInfo());
		}
		P7VerifyData verifyData = new P7VerifyData();
		// The result is set to 0 because this point is reached only after a zero error code;
		// failures never produce a P7VerifyData.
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
		// Trace: a 10-byte plaintext and an 800-byte certificate put the algorithm word at offset
		// 4+10+4+800 = 818, and the signature length word at 822.
		int algHash = ConvertUtil.ByteToInt(getBytes(data, offset, 4));
		verifyData.setAlgHash(algHash);
		offset += 4;
		int signDataLen = ConvertUtil.ByteToInt(getBytes(data, offset, 4));
		offset += 4;
		// This class uses the bean's ciphertext slot to carry the signature value returned by the
		// device.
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
			out.write(Bytes.int2bytes(signContainerName.length));
			out.write(signContainerName);
			out.write(Bytes.int2bytes(signKeyUsage));
			// A null or empty signer certificate is sent as a bare zero length word. Several other
			// signed-data encoders in this class apply the same rule.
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
		Request request = new Request(SWC_SAF_PKCS7_ENCODE_SIGN_DATA, param);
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
			out.write(Bytes.int2bytes(derP7SignedData.length));
			out.write(derP7SignedData);
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new CryptoException(e.getMessage(), e);
		}
		byte[] param = out.toByteArray();
		Request request = new Request(SWC_SAF_PKCS7_DECODE_SIGN_DATA, param);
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

		// Field order here is signer certificate, hash algorithm, plaintext, signature. In
		// saf_Pkcs7_DecodeData the plaintext comes first, so a parser copied between the two must
		// be reordered.
		int signedCertLen = ConvertUtil.ByteToInt(getBytes(data, offset, 4));
		offset += 4;
		verifyData.setSignerCert(getBytes(data, offset, signedCertLen));
		offset += signedCertLen;
		int algHash = ConvertUtil.ByteToInt(getBytes(data, offset, 4));
		verifyData.setAlgHash(algHash);
		offset += 4;
		// Trace: a 700-byte certificate puts the algorithm word at offset 704, the plaintext
		// length word at 708, and the plaintext from 712.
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
			out.write(Bytes.int2bytes(data.length));
			out.write(data);
			out.write(Bytes.int2bytes(encCertificate.length));
			out.write(encCertificate);
			out.write(Bytes.int2bytes(symmAlgorithm));
			// The device call and the reply unwrapping sit inside the try block. Unlike most
			// packing blocks in this class, the catch here handles only IOException rather than
			// Exception.
			byte[] param = out.toByteArray();
			Request request = new Request(SWC_SAF_PKCS7_ENCODE_ENVELOP_DATA, param);
			NetCommunication net = new NetCommunication();
			Response response = net.socketCommunication(request);
			return getRespData(response);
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
			// Returns the decrypted content, which is the single payload validated by getRespData.
			byte[] param = out.toByteArray();
			Request request = new Request(SWC_SAF_PKCS7_DECODE_ENVELOP_DATA, param);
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
			// The digest algorithm word leads, then the length-prefixed data. The DER result is
			// the getRespData payload.
			out.write(Bytes.int2bytes(digestAlgorithm));
			out.write(Bytes.int2bytes(data.length));
			out.write(data);
			byte[] param = out.toByteArray();
			Request request = new Request(SWC_SAF_PKCS7_ENCODE_DIGEST_DATA, param);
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
	    	// digestAlgorithm is sent together with the DER structure. The reply is then parsed by
	    	// hand rather than through getRespData.
	    	out.write(Bytes.int2bytes(digestAlgorithm));
	        out.write(Bytes.int2bytes(derP7DigestedData.length));
	        out.write(derP7DigestedData);
		} catch (IOException e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new CryptoException(e.getMessage(), e);
		}
		byte[] param = out.toByteArray();
		Request request = new Request(SWC_SAF_PKCS7_DECODE_DIGEST_DATA, param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
		if (response.getErrorCode() != 0) {
			throw new CryptoException(response.getErrorInfo());
		}
		P7DigestedData digestedData = new P7DigestedData();

		byte[] data = response.getData();
		int offset = 0;
		// The reply has two length-prefixed fields: the original content and then the digest. No
		// result code is stored in the bean.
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
	 * @param digestAlgorithms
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
			int signKeyUsage, byte[] signerCertificate, int digestAlgorithms,
			byte[] encCertificate, int symmAlgorithm, byte[] data) throws CryptoException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			out.write(Bytes.int2bytes(signContainerName.length));
			out.write(signContainerName);
			out.write(Bytes.int2bytes(signKeyUsage));

			// Unlike the signed-only encoders, signerCertificate has no zero-length fallback here
			// and must be non-null.
			out.write(Bytes.int2bytes(signerCertificate.length));
			out.write(signerCertificate);

			out.write(Bytes.int2bytes(digestAlgorithms));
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
		Request request = new Request(SWC_SAF_SM2_ENCODE_SIGN_ENVELOP_DATA, param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
		
		// getRespData performs the error-code check itself, so no separate check is needed before
		// it.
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
		Request request = new Request(SWC_SAF_SM2_DECODE_SIGN_ENVELOP_DATA, param);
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
		// The reply carries only the plaintext, the signer certificate and the hash algorithm;
		// parsing stops after the algorithm word.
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

		// The ciphertext slot is set to null because this reply has no signature field to fill it.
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
			out.write(Bytes.int2bytes(signContainerName.length));
			out.write(signContainerName);
			out.write(Bytes.int2bytes(signKeyUsage));

			// Same zero-length rule for an absent certificate as saf_Pkcs7_EncodeSignedData, with
			// the same buffer shape, sent under the SM2 signed-data code.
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
		Request request = new Request(SWC_SAF_SM2_ENCODE_SIGN_DATA, param);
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
		Request request = new Request(SWC_SAF_SM2_DECODE_SIGN_DATA, param);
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

		// Parsed in the same certificate, algorithm, plaintext, signature order as
		// saf_Pkcs7_DecodeSignedData.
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
			// No container or key usage is sent; the recipient is identified only by
			// encCertificate.
			out.write(Bytes.int2bytes(data.length));
			out.write(data);
			out.write(Bytes.int2bytes(encCertificate.length));
			out.write(encCertificate);
			out.write(Bytes.int2bytes(symmAlgorithm));
			byte[] param = out.toByteArray();
			Request request = new Request(SWC_SAF_SM2_ENCODE_ENVELOP_DATA, param);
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
			// The container name and key usage select the decryption key; the plaintext is the
			// getRespData payload.
			out.write(Bytes.int2bytes(decContainerName.length));
			out.write(decContainerName);
			out.write(Bytes.int2bytes(decKeyUsage));
			out.write(Bytes.int2bytes(derEnvelopedData.length));
			out.write(derEnvelopedData);
			byte[] param = out.toByteArray();
			Request request = new Request(SWC_SAF_SM2_DECODE_ENVELOP_DATA, param);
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
			// Identical buffer to saf_SM2_EncodeEnvelopedData; only the command code (the _YS
			// variant) differs.
			out.write(Bytes.int2bytes(data.length));
			out.write(data);
			out.write(Bytes.int2bytes(encCertificate.length));
			out.write(encCertificate);
			out.write(Bytes.int2bytes(symmAlgorithm));
			byte[] param = out.toByteArray();
			Request request = new Request(SWC_SAF_SM2_ENCODE_ENVELOP_DATA_YS, param);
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
			// Identical buffer to saf_SM2_DecodeEnvelopedData, sent under the _YS decode code.
			out.write(Bytes.int2bytes(decContainerName.length));
			out.write(decContainerName);
			out.write(Bytes.int2bytes(decKeyUsage));
			out.write(Bytes.int2bytes(derEnvelopedData.length));
			out.write(derEnvelopedData);
			byte[] param = out.toByteArray();
			Request request = new Request(SWC_SAF_SM2_DECODE_ENVELOP_DATA_YS, param);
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
					// The private key travels in the request buffer itself, after the asymmetric
					// algorithm word, instead of being named by a container.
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
			Request request = new Request(SWC_SAF_PKCS7_DECODE_ENVELOP_DATA_BYKEY, param);
			NetCommunication net = new NetCommunication();
			Response response = net.socketCommunication(request);
			int result = response.getErrorCode();
	                // The explicit check throws on a device error before getRespData runs, with
	                // the same message that getRespData would use.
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
			Request request = new Request(SWC_SAF_PKCS7_DECODE_DATA_BYKEY, param);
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
			// The reply is parsed in the same plaintext, certificate, algorithm, signature order
			// as saf_Pkcs7_DecodeData.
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
					// Only key usage and the envelope are sent; this side supplies no container
					// and no key.
					out.write(Bytes.int2bytes(decKeyUsage));
					out.write(Bytes.int2bytes(derP7EnvelopedData.length));
					out.write(derP7EnvelopedData);
			} catch (Exception e) {
					logger.log(Level.SEVERE, e.getMessage(), e);
					throw new CryptoException(e.getMessage(), e);
			}
			byte[] param = out.toByteArray();
			Request request = new Request(SWC_SAF_PKCS7_DECODE_ENVELOP_DATA_BYFINDCERT, param);
			NetCommunication net = new NetCommunication();
			Response response = net.socketCommunication(request);
			int result = response.getErrorCode();
			if (result != 0) {
				throw new CryptoException(response.getErrorInfo());
			}
			byte[] decData=getRespData(response);
			return decData;
	}


    /*
     * Static command wrappers that build request buffers, send them over the network
     * and parse the returned data.
     */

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
			// Sends the container name, hash id and original data. The signature is the
			// getRespData payload.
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
		Request request = new Request(SWC_SAF_RSA_SIGN, param);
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
			// Verification uses a raw public key. The device's verdict arrives only as the error
			// code, so the method either returns true or throws.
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
		Request request = new Request(SWC_SAF_RSA_VERIFY_SIGN, param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
		int result = response.getErrorCode();
		if (result != 0) {
			throw new CryptoException(response.getErrorInfo());
		}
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
			// Only the certificate and the data are sent, with no algorithm or padding word. The
			// OAEP variant, by contrast, appends three extra words.
			out.write(Bytes.int2bytes(certificate.length));
			out.write(certificate);
			out.write(Bytes.int2bytes(inData.length));
			out.write(inData);

		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new CryptoException(e.getMessage(), e);
		}
		byte[] param = out.toByteArray();
		Request request = new Request(SWC_SAF_RSA_PUB_KEY_ENC_BY_CERT, param);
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
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			// The hash id leads, then the certificate, data and signature, each array
			// length-prefixed.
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
		Request request = new Request(SWC_SAF_VERIFY_SIGN_BY_CERT, param);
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
		Request request = new Request(SWC_SAF_SM2_SIGN, param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
		int result = response.getErrorCode();
		if (result != 0) {
			// The numeric error code is passed into the exception here, which makes it available
			// to callers. getRespData's own check throws with the message only.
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
			// The public key comes first and the algorithm second, the same shape as the SM2
			// verify-by-key command this is sent under.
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
		Request request = new Request(SWC_SAF_SM2_VERIFY_SIGN, param);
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
		Request request = new Request(SWC_SAF_SM2_VERIFY_SIGN_BY_CERT, param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
		int result = response.getErrorCode();
		if (result != 0) {
			// The error code is included in the exception, as in saf_EccSign.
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
			if (signerCertificate == null || signerCertificate.length == 0) {
				out.write(Bytes.int2bytes(0));
			} else {
				out.write(Bytes.int2bytes(signerCertificate.length));
				out.write(signerCertificate);
			}
			out.write(Bytes.int2bytes(digestAlgorithms));
			out.write(Bytes.int2bytes(data.length));
			// The full content is sent here. To verify the result,
			// saf_Pkcs7_DecodeSignedData_Detached must be given the same content bytes as its
			// indata argument.
			out.write(data);

		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new CryptoException(e.getMessage(), e);
		}
		byte[] param = out.toByteArray();
		Request request = new Request(SWC_PKCS7_ENCODE_SIGN_DATA_DETACHED, param);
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
			out.write(Bytes.int2bytes(indata.length));
			out.write(indata);
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new CryptoException(e.getMessage(), e);
		}
		byte[] param = out.toByteArray();
		Request request = new Request(SWC_PKCS7_DECODE_SIGN_DATA_DETACHED, param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
		int result = response.getErrorCode();
		if (result != 0) {
			throw new CryptoException(response.getErrorInfo());
		}
		P7VerifyData verifyData = new P7VerifyData();
		// setResult receives the error code, which is always 0 at this point because non-zero
		// codes have already thrown.
		verifyData.setResult(result);
		int offset = 0;
		byte[] data = response.getData();
		// There is no plaintext field: the caller already holds the content, so the reply is the
		// certificate, the algorithm word and the signature only.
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
	 * Decodes a signed-and-enveloped message using key usage only. The reply is parsed in the
	 * plaintext, certificate, algorithm, signature order of saf_Pkcs7_DecodeData.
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
		Request request = new Request(SWC_SAF_PKCS7_DECODE_DATA_BYFINDCERT, param);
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
			// Same zero-length rule for an absent certificate as the PKCS#7 detached encoder, sent
			// under the SM2 detached code.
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
		Request request = new Request(SWC_SM2_ENCODE_SIGN_DATA_DETACHED, param);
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
		Request request = new Request(SWC_SM2_DECODE_SIGN_DATA_DETACHED, param);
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
		// The reply is parsed like the PKCS#7 detached decoder: certificate, algorithm word,
		// signature.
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
			out.write(Bytes.int2bytes(digestAlgorithms));
			out.write(Bytes.int2bytes(data.length));
			// data here is a digest the caller has already computed, so its length follows
			// digestAlgorithms. The buffer shape is otherwise identical to the plain detached
			// encoder.
			out.write(data);

		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new CryptoException(e.getMessage(), e);
		}
		byte[] param = out.toByteArray();
		Request request = new Request(SWC_ENCODE_SIGNEDDATA_DIGEST, param);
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
		Request request = new Request(SWC_DECODE_SIGNEDDATA_DIGEST, param);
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
		// The reply layout matches the other detached decoders: certificate, algorithm word,
		// signature, with no content field.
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
	 * @param certificate 证书
	 * @param infoType 信息项
	 * @return 证书信息
	 * @throws CryptoException
	 */
	public static byte[] saf_GetCertificateInfo(byte[] certificate, int infoType) throws CryptoException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			out.write(Bytes.int2bytes(certificate.length));
			out.write(certificate);
			// infoType follows the certificate, unlike the verify commands, where the algorithm id
			// comes first.
			out.write(Bytes.int2bytes(infoType));
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new CryptoException(e.getMessage(), e);
		}
		byte[] param = out.toByteArray();
		Request request = new Request(SWC_SAF_GET_CERT_INFO, param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
		// The requested item is returned as raw bytes from getRespData; how to interpret them
		// depends on infoType.
		byte[] output = getRespData(response);
		return output;
	}
	/**
	 * 获取用户证书的状态列表
	 * @return 每个证书的状态、密钥用途及容器名称
	 */
	 public static ArrayList<UserCert> getCertStatus() throws CryptoException {
	  ArrayList<UserCert> status = new ArrayList<UserCert>();
	  // No parameters are sent, so the Request is built with a null buffer.
	  Request request = new Request(SWC_GET_USER_CERT_STATUS_EX, null);
	  NetCommunication net = new NetCommunication();
	  Response response = net.socketCommunication(request);
	  if (response.getErrorCode() != 0) {
	   throw new CryptoException(response.getErrorInfo());
	  }
	  int offset = 0;
	  byte[] output = response.getData();
	  // Response layout is a 4-byte entry count followed, for each entry, by status, key usage and
	  // name length (4 bytes each) and then the name bytes.
	  int certnum = ConvertUtil.ByteToInt(getBytes(output, offset, 4));
	  offset += 4;
	  // The loop trusts the count, and each entry consumes 12 bytes plus its name. Trace: two
	  // entries with names of 5 and 8 bytes end at offset 4 + (12+5) + (12+8) = 41.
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
	    // A name that fails charset decoding is logged and stored as null. Parsing continues
	    // because offset still advances by containerNameLen.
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
			out.write(Bytes.int2bytes(keyIndex));
			out.write(Bytes.int2bytes(key.length));
			out.write(key);
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new CryptoException(e.getMessage(), e);
		}
		byte[] param = out.toByteArray();
		Request request = new Request(SWC_IMP_KEK, param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
		int result = response.getErrorCode();
		if (result != 0) {
			// The device error code is attached to the exception so callers can tell failures
			// apart by code.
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
	 * @param iv 初始向量，可为空
	 * @param data  待加密的数据
	 * @return 加密后的密文
	 * @throws CryptoException
	 */
	public static byte[] sdf_Encrypt(int algID, int keyType, int keyIndex, byte[] symmKey, byte[] iv, byte[] data)
			throws CryptoException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			out.write(Bytes.int2bytes(algID));
			out.write(Bytes.int2bytes(keyType));
			out.write(Bytes.int2bytes(keyIndex));
			// The key and the IV are both optional: null or empty is sent as a zero length. With
			// no key bytes, only keyType and keyIndex identify the key on the wire.
			if (symmKey == null || symmKey.length == 0)
				out.write(Bytes.int2bytes(0));
			else {
				out.write(Bytes.int2bytes(symmKey.length));
				out.write(symmKey);
			}
			if (iv == null || iv.length == 0)
				out.write(Bytes.int2bytes(0));
			else {
				out.write(Bytes.int2bytes(iv.length));
				out.write(iv);
			}
			out.write(Bytes.int2bytes(data.length));
			out.write(data);

		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new CryptoException(e.getMessage(), e);
		}
		byte[] param = out.toByteArray();
		Request request = new Request(SWC_SYMM_ENCRYPT, param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
		int result = response.getErrorCode();
		if (result != 0) {
			// The numeric code is attached here; getRespData's own check would throw with the
			// message only.
			throw new CryptoException(response.getErrorInfo(), result);
		}
		byte[] output = getRespData(response);
		return output;

	}



	public static byte[] sdf_Decrypt(int algID, int keyType, int keyIndex, byte[] symmKey, byte[] iv, byte[] encData)
			throws CryptoException {

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			// Mirror of sdf_Encrypt: the same field order and the same optional-key and
			// optional-IV encoding, sent under SWC_SYMM_DECRYPT.
			out.write(Bytes.int2bytes(algID));
			out.write(Bytes.int2bytes(keyType));
			out.write(Bytes.int2bytes(keyIndex));

			if (symmKey == null || symmKey.length == 0) {
				out.write(Bytes.int2bytes(0));
			} else {
				out.write(Bytes.int2bytes(symmKey.length));
				out.write(symmKey);
			}

			if (iv == null || iv.length == 0) {
				out.write(Bytes.int2bytes(0));
			} else {
				out.write(Bytes.int2bytes(iv.length));
				out.write(iv);
			}

			out.write(Bytes.int2bytes(encData.length));
			out.write(encData);
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new CryptoException(e.getMessage(), e);
		}
		byte[] param = out.toByteArray();
		Request request = new Request(SWC_SYMM_DECRYPT, param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
		int result = response.getErrorCode();
		if (result != 0) {
			throw new CryptoException(response.getErrorInfo(), result);
		}
		byte[] output = getRespData(response);
		return output;
	}



	/**
	 * Wire order is algorithm, then id, then public key, the reverse of the parameter order for
	 * the last two. Either may be null or empty and is then sent as a zero length.
	 */
	public static byte[] sdf_HashInit(int algID, byte[] pubKey, byte[] id) throws CryptoException {

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			out.write(Bytes.int2bytes(algID));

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
		Request request = new Request(SWC_HASH_INIT, param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
		int result = response.getErrorCode();
		if (result != 0) {
			throw new CryptoException(response.getErrorInfo(), result);
		}
		// The payload is returned unchanged. sdf_HashUpdate and sdf_HashFinal each take a hashCtx
		// array and send it verbatim, so a caller threads context bytes through init, update and
		// final.
		return getRespData(response);
	}


	public static byte[] sdf_HashUpdate(int algID, byte[] data, byte[] hashCtx) throws CryptoException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			out.write(Bytes.int2bytes(algID));
			out.write(Bytes.int2bytes(data.length));
			out.write(data);

			// hashCtx is required because its length is read unconditionally; it is sent after the
			// data.
			out.write(Bytes.int2bytes(hashCtx.length));
			out.write(hashCtx);
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new CryptoException(e.getMessage(), e);
		}
		byte[] param = out.toByteArray();
		Request request = new Request(SWC_HASH_UPDATE, param);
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
			// Only the algorithm and hashCtx are sent; the result is the getRespData payload.
			out.write(Bytes.int2bytes(hashCtx.length));
			out.write(hashCtx);
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new CryptoException(e.getMessage(), e);
		}
		byte[] param = out.toByteArray();
		Request request = new Request(SWC_HASH_FINAL, param);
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
			// Like sdf_Encrypt without an IV: algorithm, key type, key index, optional key bytes,
			// then data.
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
		Request request = new Request(SWC_HMAC, param);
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

		// No parameter buffer is sent for the status query.
		Request request = new Request(SWC_GET_RUN_STATUS, null);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
		int result = response.getErrorCode();
		if (result != 0) {
			throw new CryptoException(response.getErrorInfo());
		}

		DeviceRunStatus deviceRunStatus = new DeviceRunStatus();
		// Unlike the hand-written parsers, the reply is unwrapped by getRespData first. Offset 0
		// therefore refers to the first status word after the 4-byte prefix.
		byte[] data = getRespData(response);

		int offset = 0;
		// Eight consecutive 4-byte words are read in fixed order, 32 bytes in all: boot state,
		// service, concurrency, total memory, free memory, CPU and two reserved words.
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
			// The signer is identified by certDN rather than a container name. Key usage, digest
			// algorithm and data follow, and there is no certificate field.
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
		Request request = new Request(SWC_SWI_PBC_SM2_ATTACHEDSIGN , param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);

		byte[] output = getRespData(response);
		return output;
	}


	public static byte[] swi_RsaSign_PSS(byte[] containerName, int hashAlgorithmID, byte[] inData,int mgf1hashAlgorithmID,int saltlen)
			throws CryptoException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			out.write(Bytes.int2bytes(containerName.length));
			out.write(containerName);
			out.write(Bytes.int2bytes(hashAlgorithmID));
			out.write(Bytes.int2bytes(inData.length));
			out.write(inData);
			// The PSS parameters come after the data: the MGF1 hash id, then the salt length.
			out.write(Bytes.int2bytes(mgf1hashAlgorithmID));
			out.write(Bytes.int2bytes(saltlen));

		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new CryptoException(e.getMessage(), e);
		}

		byte[] param = out.toByteArray();
		Request request = new Request(SWC_SAF_RSASIGN_PSS, param);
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
			// The PSS tail is the same as in swi_RsaSign_PSS, placed after the hash id,
			// certificate, data and signature.
			out.write(Bytes.int2bytes(mgf1hashAlgorithmID));
			out.write(Bytes.int2bytes(saltlen));

		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new CryptoException(e.getMessage(), e);
		}

		byte[] param = out.toByteArray();
		Request request = new Request(SWC_SAF_VERIFY_SIGN_BYCERT_PSS, param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
		int result = response.getErrorCode();
		if (result != 0) {
			throw new CryptoException(response.getErrorInfo());
		}
		return true;
	}


	public static byte[] swi_RsaSignByKey_PSS(byte[] prikey, int hashAlgorithmID, byte[] inData,int mgf1hashAlgorithmID,int saltlen)
			throws CryptoException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			// The private key bytes take the first slot where swi_RsaSign_PSS puts the container
			// name; the rest of the layout matches.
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
		Request request = new Request(SWC_SAF_RSASIGN_BY_KEY_PSS, param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
		int result = response.getErrorCode();
		if (result != 0) {
			throw new CryptoException(response.getErrorInfo());
		}
		byte[] output = getRespData(response);
		return output;
	}

	public static boolean swi_VerifySignByKey_PSS(int hashAlgorithmID,byte[] pubkey, byte[] inData, byte[] signedData,int mgf1hashAlgorithmID,int saltlen)
			throws CryptoException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			out.write(Bytes.int2bytes(hashAlgorithmID));
			// The public key sits in the certificate slot of swi_VerifySignByCert_PSS; the layout
			// is otherwise the same.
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
		Request request = new Request(SWC_SAF_VERIFY_SIGN_BY_KEY_PSS, param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
		int result = response.getErrorCode();
		if (result != 0) {
			throw new CryptoException(response.getErrorInfo());
		}
		return true;
	}


	public static byte[] swi_GetEcdsaPublicKey(byte[] containerName, int keyUsage)
			throws CryptoException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			// Sends the container name and key usage; the ECDSA public key is the getRespData
			// payload.
			out.write(Bytes.int2bytes(containerName.length));
			out.write(containerName);
			out.write(Bytes.int2bytes(keyUsage));

		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new CryptoException(e.getMessage(), e);
		}

		byte[] param = out.toByteArray();
		Request request = new Request(SWC_SAF_GET_ECDSA_PUB_KEY, param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);

		byte[] output = getRespData(response);
		return output;
	}

	public static byte[] swi_EcdsaSign(byte[] containerName, int hashAlgorithmID, byte[] inData)
			throws CryptoException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			// Sends the container name, hash id and data; the signature is the getRespData
			// payload.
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
		Request request = new Request(SWC_SAF_ECDSA_SIGN, param);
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
			// The hash id leads, then the certificate, data and signature; returns true or throws.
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
		Request request = new Request(SWC_SAF_ECDSA_VERIFY_SIGN_BY_CERT, param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
		int result = response.getErrorCode();
		if (result != 0) {
			throw new CryptoException(response.getErrorInfo());
		}
		return true;
	}

	public static byte[] swi_EcdsaSignByKey(byte[] containerName, int hashAlgorithmID, byte[] inData)
			throws CryptoException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			// Sends the same container-name buffer as swi_EcdsaSign; only the command code
			// differs.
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
		Request request = new Request(SWC_SAF_ECDSA_SIGN_BY_KEY, param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
		int result = response.getErrorCode();
		if (result != 0) {
			throw new CryptoException(response.getErrorInfo());
		}
		byte[] output = getRespData(response);
		return output;
	}

	public static boolean swi_EcdsaVerifySignByKey(int hashAlgorithmID, byte[] pubkey,byte[] inData, byte[] signedData)
			throws CryptoException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			// The public key takes the certificate slot of swi_EcdsaVerifySignByCert.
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
		Request request = new Request(SWC_SAF_ECDSA_VERIFY_SIGN_BY_KEY, param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
		int result = response.getErrorCode();
		if (result != 0) {
			throw new CryptoException(response.getErrorInfo());
		}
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

			// A null or empty certificate is sent as a zero length, as in the PKCS#7 encoders.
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
		Request request = new Request(SWC_SAF_ECDSA_ENCODE_SIGN_DATA, param);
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
		Request request = new Request(SWC_SAF_ECDSA_DECODE_SIGN_DATA, param);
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
		// Parsed in certificate, algorithm, plaintext, signature order, like
		// saf_Pkcs7_DecodeSignedData.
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
		verifyData.setCiphertext(getBytes(data, offset, signedValueLen));
		return verifyData;

	}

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

			// Same zero-length certificate rule as the attached ECDSA encoder, sent under the
			// detached code.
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
		Request request = new Request(SWC_SAF_ECDSA_ENCODE_SIGN_DATA_DETACHED, param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);

		byte[] output = getRespData(response);
		return output;
	}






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
		Request request = new Request(SWC_SAF_ECDSA_DECODE_SIGN_DATA_DETACHED, param);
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
		// Detached reply: certificate, algorithm word and signature, with no content field.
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

	public static byte[] swi_Ecdsa_EncodeEnvelopedData(byte[] data, byte[] encCertificate, int symmAlgorithm)
			throws CryptoException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			// Data, recipient certificate and symmetric algorithm, the same shape as the SM2 and
			// PKCS#7 envelope encoders.
			out.write(Bytes.int2bytes(data.length));
			out.write(data);
			out.write(Bytes.int2bytes(encCertificate.length));
			out.write(encCertificate);
			out.write(Bytes.int2bytes(symmAlgorithm));
			byte[] param = out.toByteArray();
			Request request = new Request(SWC_SAF_ECDSA_ENCODE_ENVELOP_DATA, param);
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
			// The container name and key usage select the key that opens the envelope.
			out.write(Bytes.int2bytes(decContainerName.length));
			out.write(decContainerName);
			out.write(Bytes.int2bytes(decKeyUsage));
			out.write(Bytes.int2bytes(derP7EnvelopedData.length));
			out.write(derP7EnvelopedData);
			byte[] param = out.toByteArray();
			Request request = new Request(SWC_SAF_ECDSA_DECODE_ENVELOP_DATA, param);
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
			// Both the key bytes and the signer certificate are required here; there is no
			// zero-length fallback for the certificate.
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
		Request request = new Request(SWC_SAF_SM2_ENCODE_SIGN_DATA_BYKEY, param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
		byte[] output = getRespData(response);
		return output;
	}

	public static byte[] swi_SM2_EncodeSignedData_Detached_ByKey(byte[] key, byte[] signerCertificate, int digestAlgorithms,
			byte[] data) throws CryptoException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			// Same buffer as swi_SM2_EncodeSignedData_ByKey, sent under the detached by-key code.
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
		Request request = new Request(SWC_SM2_ENCODE_SIGN_DATA_DETACHED_BYKEY, param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
		byte[] output = getRespData(response);
		return output;
	}

	public static byte[] swi_SM2_DecodeEnvelopedData_ByKey(byte[] key, byte[] derEnvelopedData)
			throws CryptoException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			// The key bytes replace the container and key usage of the non-key decoder.
			out.write(Bytes.int2bytes(key.length));
			out.write(key);
			out.write(Bytes.int2bytes(derEnvelopedData.length));
			out.write(derEnvelopedData);
			byte[] param = out.toByteArray();
			Request request = new Request(SWC_SAF_SM2_DECODE_ENVELOP_DATA_BYKEY, param);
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
			// Overload of the certDN variant, distinguished by its parameter types. This one uses
			// a container name with the zero-length certificate rule and the EX1 code.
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
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new CryptoException(e.getMessage(), e);
		}
		byte[] param = out.toByteArray();
		Request request = new Request(SWC_SAF_SM2_ENCODE_SIGN_DATA_EX1, param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
		byte[] output = getRespData(response);
		return output;
	}

	public static byte[] p7SignData(int keyIndex, byte[] keyLabel, int algoHash, int algoSign, byte[] signerCert, byte[] prikey, byte[] input) throws CryptoException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			out.write(Bytes.int2bytes(keyIndex));

			// The label, signer certificate and private key are each optional and sent as a zero
			// length when null or empty. keyIndex and the hash and sign algorithm words are always
			// present.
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
		Request request = new Request(SWC_PKCS7_SIGN_DATA, param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
		byte[] output = getRespData(response);
		return output;
	}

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
		Request request = new Request(SWC_PKCS7_VERIFY_SIGNED_DATA, param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
		int result = response.getErrorCode();
		if (result != 0) {
			throw new CryptoException(response.getErrorInfo());
		}
		P7VerifyData verifyData = new P7VerifyData();
		verifyData.setResult(0);
		// With returnData false the reply is not read at all; only the result is set.
		if (returnData) {
			byte[] data = response.getData();
			int offset = 0; //数据解析的偏移量
			int signedCertLen = ConvertUtil.ByteToInt(getBytes(data, offset, 4));
			offset = 4;

			verifyData.setSignerCert(getBytes(data, offset, signedCertLen));
			// Absolute assignment: 4 for the length word plus the certificate, which equals
			// advancing by signedCertLen. Trace: a 600-byte certificate puts the algorithm word at
			// offset 604.
			offset = signedCertLen + 4;

			int algHash = ConvertUtil.ByteToInt(getBytes(data, offset, 4));
			verifyData.setAlgHash(algHash);
			offset += 4;

			int plainLen = ConvertUtil.ByteToInt(getBytes(data, offset, 4));
			offset += 4;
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
			// After the certificate and data come a constant zero word and hashAlgorithmID written
			// twice. swi_RsaPrivateKeyDec_OAEP ends with the same three-word tail.
			out.write(Bytes.int2bytes(0));
			out.write(Bytes.int2bytes(hashAlgorithmID));
			out.write(Bytes.int2bytes(hashAlgorithmID));
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new CryptoException(e.getMessage(), e);
		}
		byte[] param = out.toByteArray();
		Request request = new Request(SVSSER_SAF_RSA_PUBLIC_KEY_ENC_BY_CERT_OAEP, param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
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
			// Same zero word and repeated hash id as the OAEP encrypt wrapper, after the
			// container, algorithm and data.
			out.write(Bytes.int2bytes(0));
			out.write(Bytes.int2bytes(hashAlgorithmID));
			out.write(Bytes.int2bytes(hashAlgorithmID));
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new CryptoException(e.getMessage(), e);
		}
		byte[] param = out.toByteArray();
		Request request = new Request(SVSSER_SAF_RSA_PRIVATE_KEY_DEC_OAEP, param);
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
			// digestAlgorithms is written a second time after the data and is followed by saltLen.
			// The detached PSS encoder uses the same tail.
			out.write(Bytes.int2bytes(digestAlgorithms));
			out.write(Bytes.int2bytes(saltLen));
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new CryptoException(e.getMessage(), e);
		}
		byte[] param = out.toByteArray();
		Request request = new Request(SVSSER_SAF_PKCS7_ENCODE_SIGNED_DATA_PSS, param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
		int result = response.getErrorCode();
		if (result != 0) {
			throw new CryptoException(response.getErrorInfo());
		}
		return getRespData(response);
	}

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
		Request request = new Request(SVSSER_SAF_PKCS7_DECODE_SIGNED_DATA_PSS, param);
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
		// Parsed in certificate, algorithm, plaintext, signature order.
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
			// Same repeated digest word and salt length as the attached PSS encoder.
			out.write(Bytes.int2bytes(digestAlgorithms));
			out.write(Bytes.int2bytes(saltLen));
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new CryptoException(e.getMessage(), e);
		}
		byte[] param = out.toByteArray();
		Request request = new Request(SVSSER_SAF_PKCS7_ENCODE_SIGNED_DATA_DETACHED_PSS, param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
		int result = response.getErrorCode();
		if (result != 0) {
			throw new CryptoException(response.getErrorInfo());
		}
		return getRespData(response);
	}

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
		Request request = new Request(SVSSER_SAF_PKCS7_DECODE_SIGNED_DATA_DETACHED_PSS, param);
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
		// Detached PSS reply: certificate, algorithm word, signature.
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
			// Sends the container name and key usage; the EdDSA public key is the getRespData
			// payload.
			out.write(Bytes.int2bytes(containerName.length));
			out.write(containerName);
			out.write(Bytes.int2bytes(keyUsage));
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new CryptoException(e.getMessage(), e);
		}
		byte[] param = out.toByteArray();
		Request request = new Request(SVSSER_SAF_GET_EDDSA_PUBLIC_KEY, param);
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
			// No algorithm or key usage word is sent, only the container name and the data.
			out.write(Bytes.int2bytes(containerName.length));
			out.write(containerName);
			out.write(Bytes.int2bytes(inData.length));
			out.write(inData);
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new CryptoException(e.getMessage(), e);
		}
		byte[] param = out.toByteArray();
		Request request = new Request(SVSSER_SAF_EDDSA_SIGN, param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
		int result = response.getErrorCode();
		if (result != 0) {
			throw new CryptoException(response.getErrorInfo());
		}
		return getRespData(response);
	}

	public static boolean swi_EddsaVerifySign(byte[] pubkey, byte[] inData, byte[] signedData) throws CryptoException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			// The public key, data and signature are each length-prefixed; returns true or throws.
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
		Request request = new Request(SVSSER_SAF_EDDSA_VERIFY_SIGN, param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
		int result = response.getErrorCode();
		if (result != 0) {
			throw new CryptoException(response.getErrorInfo());
		}
		return true;
	}

    /*
     * Static wrappers that build request payloads, send them to the server
     * and decode the replies.
     */


    /*
    *  EDDSA
    */
    public static boolean swi_EddsaVerifySignByCert(byte[] certificate, byte[] inData, byte[] signedData) throws CryptoException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        try {
            // Certificate, data and signature, with no algorithm word; the device's verdict comes
            // only through the error code.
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
        Request request = new Request(SVSSER_SAF_EDDSA_VERIFY_SIGN_BY_CERT, param);

        // 发送命令
        NetCommunication net = new NetCommunication();
        Response response = net.socketCommunication(request);

        // 处理返回结果
        int result = response.getErrorCode();

        if (result != 0) {
            throw new CryptoException(response.getErrorInfo());
        }

        return true;
    }
    
    
    /**
     * PKCS7/CMS信封加密 - SWI_PKCS7_EncodeEnvelopedData_ex
     *
     * @param data                    待加密数据
     * @param encCertificate          加密证书DER编码
     * @param symmAlgorithm           加密算法  参考SGD.h
     * @param keyBits                 加密密钥长度
     * @return 加密后数据
     */
    public static byte[] swi_Pkcs7_EncodeEnvelopedData_ex(byte[] data,byte[] encCertificate,  int symmAlgorithm,int keyBits) throws CryptoException {


        ByteArrayOutputStream out = new ByteArrayOutputStream();

        try {
        	out.write(Bytes.int2bytes(data.length));
			out.write(data);

			out.write(Bytes.int2bytes(encCertificate.length));
            out.write(encCertificate);
			
			out.write(Bytes.int2bytes(symmAlgorithm));
			// keyBits is the only addition over saf_Pkcs7_EncodeEnvelopedData's buffer, and it is
			// appended last.
			out.write(Bytes.int2bytes(keyBits));
        } catch (Exception e) { 
            logger.log(Level.SEVERE, e.getMessage(), e);
            throw new CryptoException(e.getMessage(), e);
        }

        byte[] param = out.toByteArray();
        Request request = new Request(SVSSER_SAF_PKCS7_ENCODE_ENVELOPED_DATA_EX, param);

        // 发送命令
        NetCommunication net = new NetCommunication();
        Response response = net.socketCommunication(request);

        // 处理返回结果
        int result = response.getErrorCode();

        if (result != 0) {
            throw new CryptoException(response.getErrorInfo());
        }

        return getRespData(response);
    }
    
    /**
     * Raw RSA private-key operation. keyIndex, keyUsage and pkcs1Flag are sent as words, then an
     * optional private key (zero length when null or empty), then the data; the result is the
     * getRespData payload.
     */
    public static byte[] rsaPrivateKeyOperation(int keyIndex, int keyUsage, int pkcs1Flag, byte[] prikey, byte[] data) throws CryptoException {

        ByteArrayOutputStream out = new ByteArrayOutputStream();

        try {
            out.write(Bytes.int2bytes(keyIndex));
            out.write(Bytes.int2bytes(keyUsage));
            out.write(Bytes.int2bytes(pkcs1Flag));
            if (prikey == null || prikey.length == 0) {
                out.write(Bytes.int2bytes(0));
            } else {
                out.write(Bytes.int2bytes(prikey.length));
                out.write(prikey);
            }
            out.write(Bytes.int2bytes(data.length));
            out.write(data);
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
            throw new CryptoException(e.getMessage(), e);
        }

        byte[] param = out.toByteArray();
        Request request = new Request(SWC_RSA_PRI_KEY_OPT, param);

        // 发送命令
        NetCommunication net = new NetCommunication();
        Response response = net.socketCommunication(request);

        // 处理返回结果
        int result = response.getErrorCode();

        if (result != 0) {
            throw new CryptoException(response.getErrorInfo());
        }

        return getRespData(response);
    }
    
    /**
     * 使用keyLabel索引，基于RSA算法对HASH值进行签名操作，如果摘要算法是PSS，则输入数据为待签名原始数据
     *
     * @param containerName        密钥容器名称
     * @param hashAlgorithmID      做签名的hash算法标识符
     * @param hashValue            待签名的数据，在hashAlgorithmID=PSS的情况下，填写待签名原文
     * @param mgf1hashAlgorithmID  PSS中的MGF1HashAlgorithmID
     * @param saltlen              PSS中的saltlen
     * @return 签名结果
     */
    public static byte[] saf_RsaSignHashValue_PSS(byte[] containerName, int hashAlgorithmID, byte[] hashValue, int mgf1hashAlgorithmID, int saltlen) throws CryptoException {

        ByteArrayOutputStream out = new ByteArrayOutputStream();

        try {
            out.write(Bytes.int2bytes(containerName.length));
            out.write(containerName);

            out.write(Bytes.int2bytes(hashAlgorithmID));
            out.write(Bytes.int2bytes(hashValue.length));
            out.write(hashValue);
            // The PSS parameters follow the hash value: the MGF1 hash id, then the salt length.
            out.write(Bytes.int2bytes(mgf1hashAlgorithmID));
            out.write(Bytes.int2bytes(saltlen));
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
            throw new CryptoException(e.getMessage(), e);
        }

        byte[] param = out.toByteArray();
        Request request = new Request(SWC_SAF_RSA_SIGN_HASH_PSS, param);

        // 发送命令
        NetCommunication net = new NetCommunication();
        Response response = net.socketCommunication(request);

        // 处理返回结果
        int result = response.getErrorCode();

        if (result != 0) {
            throw new CryptoException(response.getErrorInfo());
        }

        byte[] output = getRespData(response);
        return output;
    }

    /**
     * 校验RSA算法的PSS签名数据，如果摘要算法是PSS，则输入数据为待验签名原始数据
     *
     * @param hashAlgorithmID      做签名的hash算法标识符
     * @param hashValue            待验签的数据的杂凑值,在hashAlgorithmID=PSS的情况下，填写待验签的原文
     * @param publicKey            验签使用的公钥
     * @param signedData           签名数据
     * @param mgf1hashAlgorithmID  PSS中的MGF1HashAlgorithmID
     * @param saltlen              PSS中的saltlen
     * @return true/验签通过，失败时抛出异常
     */
    public static boolean saf_RsaVerifyHashValue_PSS(int hashAlgorithmID, byte[] hashValue, byte[] publicKey, byte[] signedData, int mgf1hashAlgorithmID, int saltlen) throws CryptoException {

        ByteArrayOutputStream out = new ByteArrayOutputStream();

        try {
            // The hash id leads, then the public key, hash, signature and the PSS tail, which
            // differs from the parameter order.
            out.write(Bytes.int2bytes(hashAlgorithmID));
            out.write(Bytes.int2bytes(publicKey.length));
            out.write(publicKey);
            out.write(Bytes.int2bytes(hashValue.length));
            out.write(hashValue);
            out.write(Bytes.int2bytes(signedData.length));
            out.write(signedData);
            out.write(Bytes.int2bytes(mgf1hashAlgorithmID));
            out.write(Bytes.int2bytes(saltlen));
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
            throw new CryptoException(e.getMessage(), e);
        }

        byte[] param = out.toByteArray();
        Request request = new Request(SWC_SAF_RSA_VERIFY_SIGN_HASH_PSS, param);

        // 发送命令
        NetCommunication net = new NetCommunication();
        Response response = net.socketCommunication(request);

        // 处理返回结果
        int result = response.getErrorCode();

        if (result != 0) {
            throw new CryptoException(response.getErrorInfo());
        }

        return true;
    }
    
    
    /**
     * 使用pss 签名算法, 签名原数据hash值的detached方式, 产生符合 pkcs#7标准的签名实体
     *
     * @param inContainerName    签名私钥容器名称
     * @param inSignKeyIndex     签名私钥的KeyUsage的值,取值为:SF_KEY_SIGN,SAF_KEY_KEYEXCHANGE
     * @param inSignCert         签名证书的DER编码, 证书的公钥算法应与签名私钥算法相同
     * @param inAlg              签名所使用的摘要算法
     * @param inData             签名原文数据的hash值
     * @param inSaltLen          原始数据的Salt值长度
     * @return derP7SignedData    PKCS7格式签名信息
     */
    public static byte[] saf_Pkcs7_EncodeSignedData_Detached_PSS_Hash(byte[] inContainerName, int inSignKeyIndex, byte[] inSignCert, int inAlg, byte[] inData, int inSaltLen) throws CryptoException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        try {
            out.write(Bytes.int2bytes(inContainerName.length));
            out.write(inContainerName);
            out.write(Bytes.int2bytes(inSignKeyIndex));
            if (inSignCert == null || inSignCert.length == 0) {
                out.write(Bytes.int2bytes(0));
            } else {
                out.write(Bytes.int2bytes(inSignCert.length));
                out.write(inSignCert);
            }
            out.write(Bytes.int2bytes(inAlg));
            out.write(Bytes.int2bytes(inData.length));
            out.write(inData);
            // inAlg is written again after the data and is followed by inSaltLen, the same tail as
            // the other PSS encoders.
            out.write(Bytes.int2bytes(inAlg));
            out.write(Bytes.int2bytes(inSaltLen));
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
            throw new CryptoException(e.getMessage(), e);
        }

        byte[] param = out.toByteArray();
        Request request = new Request(SVSSER_SAF_PKCS7_ENCODE_SIGNED_DATA_DETACHED_PSS_Hash, param);

        // 发送命令
        NetCommunication net = new NetCommunication();
        Response response = net.socketCommunication(request);

        // 处理返回结果
        int result = response.getErrorCode();

        if (result != 0) {
            throw new CryptoException(response.getErrorInfo());
        }

        return getRespData(response);
    }

    /**
     * 对pss 签名算法的PKCS#7 签名数据进行验签
     *
     * @param derP7SignedData        DER编码的PKCS#7签名数据
     * @param inOptionalContentData  原文数据的Hash值
     * @return P7VerifyData 解析PKCS7SignedData完成的情况下返回签名结构体
     */
    public static P7VerifyData saf_Pkcs7_DecodeSignedData_Detached_PSS_Hash(byte[] derP7SignedData, byte[] inOptionalContentData) throws CryptoException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        try {

            out.write(Bytes.int2bytes(derP7SignedData.length));
            out.write(derP7SignedData);

            out.write(Bytes.int2bytes(inOptionalContentData.length));
            out.write(inOptionalContentData);
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
            throw new CryptoException(e.getMessage(), e);
        }

        byte[] param = out.toByteArray();
        Request request = new Request(SVSSER_SAF_PKCS7_DECODE_SIGNED_DATA_DETACHED_PSS_Hash, param);

        // 发送命令
        NetCommunication net = new NetCommunication();
        Response response = net.socketCommunication(request);

        // 处理返回结果
        int result = response.getErrorCode();

        if (result != 0) {
            throw new CryptoException(response.getErrorInfo());
        }

        P7VerifyData verifyData = new P7VerifyData();
        verifyData.setResult(0);
        byte[] data = response.getData();
        int offset = 0;

        // Detached reply: certificate, algorithm word, signature.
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
    
    
    /**
     * @param inContainerName  密钥容器名称
     * @param inSignKeyIndex   签名私钥的KeyUsage的值,取值为:SF_KEY_SIGN,SAF_KEY_KEYEXCHANGE
     * @param inSignCert       签名证书DER编码, 证书的公钥算法应与签名私钥算法相同
     * @param inAlg            签名算法
     * @param inData           原文数据
     * @param inSignType       签名类型
     * @return PKCS7签名数据
     */
    public static byte[] saf_Pkcs7_EncodeSignedData_Ex(byte[] inContainerName, int inSignKeyIndex, byte[] inSignCert, int inAlg, byte[] inData, int inSignType) throws CryptoException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        try {
            out.write(Bytes.int2bytes(inContainerName.length));
            out.write(inContainerName);
            out.write(Bytes.int2bytes(inSignKeyIndex));
            if (inSignCert == null || inSignCert.length == 0) {
                out.write(Bytes.int2bytes(0));
            } else {
                out.write(Bytes.int2bytes(inSignCert.length));
                out.write(inSignCert);
            }
            out.write(Bytes.int2bytes(inAlg));
            out.write(Bytes.int2bytes(inData.length));
            out.write(inData);
            // inSignType is appended as the last word, after the length-prefixed data.
            out.write(Bytes.int2bytes(inSignType));
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
            throw new CryptoException(e.getMessage(), e);
        }

        byte[] param = out.toByteArray();
        Request request = new Request(SVSSER_SAF_PKCS7_ENCODE_SIGNED_DATA_Ex, param);

        // 发送命令
        NetCommunication net = new NetCommunication();
        Response response = net.socketCommunication(request);

        // 处理返回结果
        int result = response.getErrorCode();

        if (result != 0) {
            throw new CryptoException(response.getErrorInfo());
        }

        return getRespData(response);
    }

    /**
     * Produces a raw envelope as two parts, the encrypted symmetric key and the encrypted data,
     * returned together as an EnvelopedDataRaw. saf_DecodeEnvelopedData takes those two arrays
     * back as encKey and encData.
     */
    public static EnvelopedDataRaw saf_EncodeEnvelopedData(byte[] publicKey, int KeyFormat, int asymmAlg, int symmAlg, int bits, byte[] iv, int padding, int encKeyFormat, byte[] inData) throws CryptoException {

        ByteArrayOutputStream out = new ByteArrayOutputStream();

        try {
            out.write(Bytes.int2bytes(publicKey.length));
            out.write(publicKey);
            out.write(Bytes.int2bytes(KeyFormat));
            out.write(Bytes.int2bytes(asymmAlg));
            out.write(Bytes.int2bytes(symmAlg));
            out.write(Bytes.int2bytes(bits));
            // A null or empty IV is sent as a bare zero length.
            if (iv == null || iv.length == 0) {
                out.write(Bytes.int2bytes(0));
            } else {
                out.write(Bytes.int2bytes(iv.length));
                out.write(iv);
            }
            out.write(Bytes.int2bytes(padding));
            out.write(Bytes.int2bytes(encKeyFormat));
            out.write(Bytes.int2bytes(inData.length));
            out.write(inData);
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
            throw new CryptoException(e.getMessage(), e);
        }

        byte[] param = out.toByteArray();
        Request request = new Request(SWC_SAF_ENCODE_ENVELOPEDDATA, param);

        // 发送命令
        NetCommunication net = new NetCommunication();
        Response response = net.socketCommunication(request);

        // 处理返回结果
        int result = response.getErrorCode();

        if (result != 0) {
            throw new CryptoException(response.getErrorInfo());
        }

        byte[] data = response.getData();
        int offset = 0;

        // Trace: a 113-byte encKey puts the data length word at offset 117 and the encrypted data
        // from offset 121.
        int encKeyLen = ConvertUtil.ByteToInt(getBytes(data, offset, 4));
        offset += 4;

        byte[] encKey = getBytes(data, offset, encKeyLen);
        offset += encKeyLen;

        int encDataLen = ConvertUtil.ByteToInt(getBytes(data, offset, 4));
        offset += 4;

        byte[] encData = getBytes(data, offset, encDataLen);
        return new EnvelopedDataRaw(encKey, encData);
    }
    
    
    /**
     * Takes the same symmetric algorithm, IV, padding and key-format words that the encoder sent,
     * followed by the two arrays it returned, and opens them with the container's key.
     */
    public static byte[] saf_DecodeEnvelopedData(byte[] containerName, int keyUsage, int symmAlg, byte[] iv, int padding, int encKeyFormat, byte[] encKey, byte[] encData) throws CryptoException {

        ByteArrayOutputStream out = new ByteArrayOutputStream();

        try {
            out.write(Bytes.int2bytes(containerName.length));
            out.write(containerName);
            out.write(Bytes.int2bytes(keyUsage));
            out.write(Bytes.int2bytes(symmAlg));
            if (iv == null || iv.length == 0) {
                out.write(Bytes.int2bytes(0));
            } else {
                out.write(Bytes.int2bytes(iv.length));
                out.write(iv);
            }
            out.write(Bytes.int2bytes(padding));
            out.write(Bytes.int2bytes(encKeyFormat));
            out.write(Bytes.int2bytes(encKey.length));
            out.write(encKey);
            out.write(Bytes.int2bytes(encData.length));
            out.write(encData);
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
            throw new CryptoException(e.getMessage(), e);
        }

        byte[] param = out.toByteArray();
        Request request = new Request(SWC_SAF_DECODE_ENVELOPEDDATA, param);

        // 发送命令
        NetCommunication net = new NetCommunication();
        Response response = net.socketCommunication(request);

        // 处理返回结果
        int result = response.getErrorCode();

        if (result != 0) {
            throw new CryptoException(response.getErrorInfo());
        }

        byte[] data = response.getData();
        int offset = 0;

        // Only the first length-prefixed field is read, and it is returned as the plaintext.
        int plainDataLen = ConvertUtil.ByteToInt(getBytes(data, offset, 4));
        offset += 4;

        byte[] plainData = getBytes(data, offset, plainDataLen);
        return plainData;
    }
 

    /**
     * 验证证书有效性
     */
    public static boolean saf_VerifyCertificate(byte[] userCert, int needOCSP) throws CryptoException {

        // Overload that adds a needOCSP word and uses the OCSP verify command. Like the
        // one-argument form, it returns true or throws, never false.
        boolean result = false;
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        try {
            out.write(Bytes.int2bytes(userCert.length));
            out.write(userCert);
            out.write(Bytes.int2bytes(needOCSP));

            byte[] param = out.toByteArray();
            Request request = new Request(SWC_SAF_VERIFY_CERT_BY_OCSP, param);

            // 发送命令
            NetCommunication net = new NetCommunication();
            Response response = net.socketCommunication(request);

            // 处理返回结果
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
 
    
    /**
     * 根据证书标识类型获取证书、公钥证书
     *
     * @param identification 容器名称 (证书标识类型 + 真实标识)
     * @return 证书DER
     */
    public static byte[] saf_GetCertificate(byte[] identification) throws CryptoException {

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            out.write(Bytes.int2bytes(identification.length));
            out.write(identification);

        } catch (IOException e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
            throw new CryptoException(e.getMessage(), e);
        }

        byte[] param = out.toByteArray();
        Request request = new Request(SWC_SAF_GET_CERT_BY_LABEL, param);

        // 发送命令
        NetCommunication net = new NetCommunication();
        Response response = net.socketCommunication(request);
        if (response.getErrorCode() != 0) {
            throw new CryptoException(response.getErrorInfo());
        }

        byte[] data = response.getData();
        int offset = 0;

        // Only the first length-prefixed field is kept; offset is set directly to 4.
        int signedCertLen = ConvertUtil.ByteToInt(getBytes(data, offset, 4));

        offset = 4;
        byte[] signedCert = getBytes(data, offset, signedCertLen);

        return signedCert;
    }

    /**
     * 先对数据进行hash，然后对hash值进行签名操作
     *
     * @param containerName 密钥容器名称
     * @param keyUsage      密钥KeyUsage属性
     * @param algorithmID   签名使用的hash算法标识符
     * @param inData        待签名的数据
     * @param dataMode      签名原文明文密文标志：0-明文；1-密文
     * @return P1 签名结果
     */
    public static byte[] saf_P1Sign(byte[] containerName, int keyUsage, int algorithmID, byte[] inData, int dataMode) throws CryptoException {

        ByteArrayOutputStream out = new ByteArrayOutputStream();

        try {
            out.write(Bytes.int2bytes(containerName.length));
            out.write(containerName);
            out.write(Bytes.int2bytes(keyUsage));
            out.write(Bytes.int2bytes(algorithmID));
            out.write(Bytes.int2bytes(inData.length));
            out.write(inData);
            // dataMode is the last word, after the length-prefixed data.
            out.write(Bytes.int2bytes(dataMode));
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
            throw new CryptoException(e.getMessage(), e);
        }

        byte[] param = out.toByteArray();
        Request request = new Request(SWC_SAF_P1_SIGN, param);

        // 发送命令
        NetCommunication net = new NetCommunication();
        Response response = net.socketCommunication(request);

        // 处理返回结果
        int result = response.getErrorCode();

        if (result != 0) {
            // The error code is attached to the exception, as in saf_EccSign.
            throw new CryptoException(response.getErrorInfo(), result);
        }

        byte[] output = getRespData(response);
        return output;
    }
    
    
    /**
     * 使用密钥容器中的密钥对签名数据进行验签
     *
     * @param inContainerName                密钥容器名称
     * @param inSignKeyIndex                 私钥的KeyUsage的值,取值为:SF_KEY_SIGN,SAF_KEY_KEYEXCHANGE
     * @param inAlg                          杂凑算法
     * @param inData                         原文数据
     * @param signedData                     签名数据
     * @param dataMode                       原文明文密文标志
     * @return true/验签通过，失败时抛出异常
     */
    public static boolean saf_VerifySignWithKeyByLabel(byte[] inContainerName, int inSignKeyIndex, int inAlg, byte[] inData, byte[] signedData, int dataMode) throws CryptoException {

        ByteArrayOutputStream out = new ByteArrayOutputStream();

        try {
            // The algorithm word leads, ahead of the container name, although it is the third
            // parameter.
            out.write(Bytes.int2bytes(inAlg));
            out.write(Bytes.int2bytes(inContainerName.length));
            out.write(inContainerName);
            out.write(Bytes.int2bytes(inSignKeyIndex));
            out.write(Bytes.int2bytes(inData.length));
            out.write(inData);
            out.write(Bytes.int2bytes(signedData.length));
            out.write(signedData);
            out.write(Bytes.int2bytes(dataMode));
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
            throw new CryptoException(e.getMessage(), e);
        }

        byte[] param = out.toByteArray();
        Request request = new Request(SWC_SAF_VERIFY_SIGN_WITH_KEY_BY_LABEL, param);

        // 发送命令
        NetCommunication net = new NetCommunication();
        Response response = net.socketCommunication(request);

        // 处理返回结果
        int result = response.getErrorCode();

        if (result != 0) {
            throw new CryptoException(response.getErrorInfo());
        }

        return true;
    }

    /**
     * 私钥验证
     *
     * @param usrType  用户類型,有效值为:SAR_USER_GM:区分当前用户为普通用户
     * @param keyIndex 密钥索引号，用户根据权限申请的key存放到设备中的索引值
     * @param pin      用户PIN值
     */
    public static void saf_Login(int usrType, byte[] keyIndex, byte[] pin) throws CryptoException {

        ByteArrayOutputStream out = new ByteArrayOutputStream();

        try {
            // keyIndex is a byte array here, so it is length-prefixed; the PIN is length-prefixed
            // as well.
            out.write(Bytes.int2bytes(usrType));
            out.write(Bytes.int2bytes(keyIndex.length));
            out.write(keyIndex);
            out.write(Bytes.int2bytes(pin.length));
            out.write(pin);
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
            throw new CryptoException(e.getMessage(), e);
        }

        byte[] param = out.toByteArray();
        Request request = new Request(SWC_SAF_LOGIN, param);

        // 发送命令
        NetCommunication net = new NetCommunication();
        Response response = net.socketCommunication(request);

        // 处理返回结果
        int result = response.getErrorCode();

        if (result != 0) {
            throw new CryptoException(response.getErrorInfo());
        }
        //结果判断
        byte[] data = response.getData();
        int offset = 0;

        // A zero outer error code is not success on its own. The data also carries an inner error
        // code and a remaining-retry count, each 4 bytes.
        int nErrorCode = ConvertUtil.ByteToInt(getBytes(data, offset, 4));
        offset += 4;

        int remainCount = ConvertUtil.ByteToInt(getBytes(data, offset, 4));
        // For a non-zero inner code, SwError.toErrorInfo turns it into text, the retry count is
        // appended, and the message is logged and thrown. Trace: remainCount 2 gives a message
        // ending in [2].
        if (nErrorCode != 0) {
            String errInfo = String.format("%s  私钥授权码重试次数[%d]", SwError.toErrorInfo(nErrorCode), remainCount);
            logger.log(Level.SEVERE, errInfo);
            throw new CryptoException(errInfo);
        }
        // On success the remaining retry count is still logged at INFO.
        logger.log(Level.INFO, String.format("私钥授权码重试次数[%d]", remainCount));
    }

    /**
     * 修改私钥验证密码
     *
     * @param usrType  用户Type,有效值为:SAR_USER_GM:区分当前用户为普通用户
     * @param keyIndex 密钥索引号，用户根据权限申请的key存放到设备中的索引值
     * @param oldPin   用户旧PIN值
     * @param newPin   用户新PIN值
     */
    public static void saf_ChangePin(int usrType, byte[] keyIndex, byte[] oldPin, byte[] newPin) throws CryptoException {

        ByteArrayOutputStream out = new ByteArrayOutputStream();

        try {
            // The old PIN and then the new PIN follow the user type and key index, each
            // length-prefixed.
            out.write(Bytes.int2bytes(usrType));
            out.write(Bytes.int2bytes(keyIndex.length));
            out.write(keyIndex);
            out.write(Bytes.int2bytes(oldPin.length));
            out.write(oldPin);
            out.write(Bytes.int2bytes(newPin.length));
            out.write(newPin);
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
            throw new CryptoException(e.getMessage(), e);
        }

        byte[] param = out.toByteArray();
        Request request = new Request(SWC_SAF_CHANGE_PIN, param);

        // 发送命令
        NetCommunication net = new NetCommunication();
        Response response = net.socketCommunication(request);

        // 处理返回结果
        int result = response.getErrorCode();

        if (result != 0) {
            throw new CryptoException(response.getErrorInfo());
        }
        //结果判断
        byte[] data = response.getData();
        int offset = 0;

        // The reply is handled as in saf_Login: a non-zero inner code is thrown with the retry
        // count in the message.
        int nErrorCode = ConvertUtil.ByteToInt(getBytes(data, offset, 4));
        offset += 4;

        int remainCount = ConvertUtil.ByteToInt(getBytes(data, offset, 4));
        if (nErrorCode != 0) {
            String errInfo = String.format("%s  私钥授权码重试次数[%d]", SwError.toErrorInfo(nErrorCode), remainCount);
            logger.log(Level.SEVERE, errInfo);
            throw new CryptoException(errInfo);
        }
        logger.log(Level.INFO, String.format("私钥授权码重试次数[%d]", remainCount));
    }
}
