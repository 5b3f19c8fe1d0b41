/*
 * Checks that algorithm names are GM ones, and tells whether a DER-encoded signed, enveloped or
 * timestamp result carries the PKCS#7 OID (true) or the GM/T OID (false). Each result check takes
 * the first 8 bytes and lets getValueLength find where the outer SEQUENCE content starts and how
 * long it is; long-form lengths go through TlvUtils on a hex copy. It then takes at most 1024
 * content bytes and reads the leading OID with getTlvOid. Every method is static and no state is
 * shared, and any parse failure ends as one fixed error code per result kind.
 */
package cn.com.talvevo.mof.utils;

import cn.com.talvevo.new_vstk.exception.NewCSSException;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Enumeration;

/**
 * 此类是用于校验算法是国密还是国际
 * 
 *
 */
public class ConfigValidator {
	/**
	 * <b>功能描述：</b><br>
	 * 校验摘要算法是否合法<br>
	 * 
	 * @param digestAlg
	 * @return
	 * @throws NewCSSException
	 */
	public static boolean checkDigestAlgIsGM(String digestAlg) throws NewCSSException {
		// Only "sm3", in any case, passes; null or any other name throws, so this never returns
		// false.
		boolean sm = "sm3".equalsIgnoreCase(digestAlg);
		if (!sm) {
			throw new NewCSSException("-10703004", "参数不合法，不支持此种摘要算法");
		}
		return true;
	}

	/**
	 * <b>功能描述：</b><br>
	 * 校验加密算法是否合法<br>
	 * 
	 * @param encAlg
	 * @return
	 * @throws NewCSSException
	 */
	public static boolean checkEncAlgIsGM(String encAlg) throws NewCSSException {
		// Accepts only "sm4" or "sm1", ignoring case; null throws.
		boolean sm4 = "sm4".equalsIgnoreCase(encAlg);
		boolean sm1 = "sm1".equalsIgnoreCase(encAlg);
		// For example, "SM1" passes while "aes" throws _10900010.
		if (!sm4 && !sm1) {
			throw new NewCSSException("_10900010", "参数不合法，不支持此种加密算法");
		}
		return true;
	}

	/**
	 * <b>功能描述：</b><br>
	 * 校验非对称加密算法是否合法<br>
	 * 
	 * @param asymmalg
	 * @return
	 * @throws NewCSSException
	 */
	public static boolean checkAsymmalgIsGM(String asymmalg) throws NewCSSException {
		// Only "sm2" passes; this never returns false.
		boolean sm2 = "sm2".equalsIgnoreCase(asymmalg);
		if (!sm2) {
			throw new NewCSSException("_10900011", "参数不合法，不支持此种非对称加密算法");
		}
		return true;
	}

	/**
	 * <b>功能描述：</b><br>
	 * 判断算法标识是否为国际算法<br>
	 * 
	 * @param alg
	 *            算法标识
	 * @return true:RSA false:SM2
	 */
	public static boolean checkAlgIsRsa(String alg) throws NewCSSException {
		// Any name not starting with "sm" counts as RSA, unknown names included; null throws
		// NullPointerException.
		boolean sm = alg.toLowerCase().startsWith("sm");
		return !sm;
	}

	/**
	 * <b>功能描述：</b><br>
	 * 判断签名结果的算法标识是否为国密算法，通过判断算法标识oid<br>
	 * 
	 * @param data 签名结果数据
	 * @return true:RSA false:SM2
	 * @throws NewCSSException
	 */
	public static boolean checkSignDataAlg(byte[] data) throws NewCSSException {
		// Asn1定义如下：
		// ContentInfo ::= SEQUENCE {
		// contentType ContentType,
		// content
		// [0] EXPLICIT ANY DEFINED BY contentType OPTIONAL }
		//
		// ContentType ::= OBJECT IDENTIFIER
		//
		// id-signedData OBJECT IDENTIFIER ::= { iso(1) member-body(2) us(840)
		// rsadsi(113549) pkcs(1) pkcs7(7) 2 }
		//
		// SignedData ::= SEQUENCE {
		// version Version,
		// digestAlgorithms DigestAlgorithmIdentifiers,
		// contentInfo ContentInfo,
		// certificates
		// [0] IMPLICIT ExtendedCertificatesAndCertificates OPTIONAL,
		// crls
		// [1] IMPLICIT CertificateRevocationLists OPTIONAL,
		// signerInfos SignerInfos }
		String sm = "1.2.156.10197.6.1.4.2.2";
		// The GM string above is the same as GBObjectIdentifiers.signedData, and this one is the
		// PKCS#7 signedData OID from the ASN.1 notes; both are local literals.
		String rsa = "1.2.840.113549.1.7.2";
		try {
			// The first 8 bytes hold the outer SEQUENCE tag and length; shorter data fails here
			// and ends as -10709401 through the catch below.
			byte[] getLenData = new byte[] { data[0], data[1], data[2],
					data[3], data[4], data[5], data[6], data[7] };
			// lengths[0] is where the SEQUENCE content starts, lengths[1] its declared length.
			int[] lengths = getValueLength(getLenData);
			// At most 1024 content bytes are copied, enough to reach the leading contentType OID;
			// a 69-byte content copies 69, a 5000-byte one 1024. Data shorter than the copy makes
			// arraycopy throw.
			int valueLength = 1024;
			if (valueLength > lengths[1]) {
				valueLength = lengths[1];
			}
			byte[] resultByte = new byte[valueLength];
			// With data beginning 30 82 05 DC, lengths is {4, 1500}, so bytes 4 to 1027 are copied
			// and the OID object starting at byte 4 is parsed.
			System.arraycopy(data, lengths[0], resultByte, 0, valueLength);
			// Only the first object is read, so the content must open with the OID; the bytes
			// after it are ignored.
			String oid = getTlvOid(resultByte);
			// true means the PKCS#7 signedData OID, false the SM one; any other OID is an error.
			if (oid.equals(rsa)) {
				return true;
			} else if (oid.equals(sm)) {
				return false;
			} else {
				// This throw is inside the try, so the catch below rethrows it with the same code
				// and message, and every failure path of the method reports -10709401.
				throw new NewCSSException("-10709401", "签名结果结构错误");
			}
		} catch (Exception e) {
			// The cause is only printed to standard error. The rethrown exception is built from
			// the two strings alone and carries no cause.
			e.printStackTrace();
			throw new NewCSSException("-10709401", "签名结果结构错误");
		}
	}

	/**
	 * <b>功能描述：</b><br>
	 * 判断信封结果的算法标识是否为国密算法，通过判断算法标识oid<br>
	 * 
	 * @param data 信封结果数据
	 * @return true:RSA false:SM2
	 * @throws NewCSSException
	 */
	public static boolean checkEnvelopDataAlg(byte[] data) throws NewCSSException {
		// Asn1定义如下：
		// ContentInfo ::= SEQUENCE {
		// contentType ContentType,
		// content
		// [0] EXPLICIT ANY DEFINED BY contentType OPTIONAL }
		//
		// ContentType ::= OBJECT IDENTIFIER
		//
		// id-envelopedData OBJECT IDENTIFIER ::= { iso(1) member-body(2)
		// us(840) rsadsi(113549) pkcs(1) pkcs7(7) 3 }
		//
		// EnvelopedData ::= SEQUENCE {
		// version Version,
		// recipientInfos RecipientInfos,
		// contentInfo ContentInfo,}
		String sm = "1.2.156.10197.6.1.4.2.3";
		String rsa = "1.2.840.113549.1.7.3";
		try {
			// Same header parsing as checkSignDataAlg, matched against the enveloped-data OIDs.
			byte[] getLenData = new byte[] { data[0], data[1], data[2],
					data[3], data[4], data[5], data[6], data[7] };
			int[] lengths = getValueLength(getLenData);
			int valueLength = 1024;
			if (valueLength > lengths[1]) {
				valueLength = lengths[1];
			}
			byte[] resultByte = new byte[valueLength];
			System.arraycopy(data, lengths[0], resultByte, 0, valueLength);

			String oid = getTlvOid(resultByte);

			if (oid.equals(rsa)) {
				return true;
			} else if (oid.equals(sm)) {
				return false;
			} else {
				throw new NewCSSException("-10709402", "信封结果结构错误");
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new NewCSSException("-10709402", "信封结果结构错误");
		}
	}

	/**
	 * <b>功能描述：</b><br>
	 * 判断文件中信封结果结构的算法标识是否为国密算法，通过判断算法标识oid<br>
	 * 
	 * @param filePath 信封结果存储路径
	 * @return true:RSA false:SM2
	 * @throws NewCSSException
	 */
	public static boolean checkEnvelopDataAlg(String filePath) throws NewCSSException {
		// Asn1定义如下：
		// ContentInfo ::= SEQUENCE {
		// contentType ContentType,
		// content
		// [0] EXPLICIT ANY DEFINED BY contentType OPTIONAL }
		//
		// ContentType ::= OBJECT IDENTIFIER
		//
		// id-envelopedData OBJECT IDENTIFIER ::= { iso(1) member-body(2)
		// us(840) rsadsi(113549) pkcs(1) pkcs7(7) 3 }
		//
		// EnvelopedData ::= SEQUENCE {
		// version Version,
		// recipientInfos RecipientInfos,
		// contentInfo ContentInfo,}
		String sm = "1.2.156.10197.6.1.4.2.3";
		String rsa = "1.2.840.113549.1.7.3";
		// Declared outside the try so the finally block can close it. It stays null when opening
		// fails, and the finally then skips close.
		RandomAccessFile raf = null;
		try {
			// Only the 8-byte header and at most 1024 content bytes are read, not the whole file.
			byte[] getLenData = new byte[8];
			// A missing or unreadable file throws here and, like every other failure below, comes
			// back as -10709402.
			raf = new RandomAccessFile(filePath, "r");
			// A file shorter than 8 bytes is reported as a structure error.
			if (raf.read(getLenData) != getLenData.length) {
				throw new NewCSSException("-10709402","信封结果结构错误");
			}

			int[] lengths = getValueLength(getLenData);
			int valueLength = 1024;
			if (valueLength > lengths[1]) {
				valueLength = lengths[1];
			}
			byte[] resultByte = new byte[valueLength];
			// Skips tag and length to reach the contentType OID.
			raf.seek(lengths[0]);
			// The catch below rewrites this length error, so callers see the structure-error
			// message instead.
			if (raf.read(resultByte) != resultByte.length) {
				throw new NewCSSException("-10709402", "信封内容数据长度错误");
			}

			String oid = getTlvOid(resultByte);
			if (oid.equals(rsa)) {
				return true;
			} else if (oid.equals(sm)) {
				return false;
			} else {
				throw new NewCSSException("-10709402", "信封结果结构错误");
			}
		} catch (RuntimeException r) {
			r.printStackTrace();
			throw new NewCSSException("-10709402", "信封结果结构错误");
		} catch (Exception e) {
			e.printStackTrace();
			throw new NewCSSException("-10709402", "信封结果结构错误");
		} finally {
			// Runs on every path, returns included. A failing close is only printed and changes
			// neither the result nor the exception.
			if (raf != null) {
				try {
					raf.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * <b>功能描述：</b><br>
	 * 判断时间戳结果的算法标识是否为国密算法，通过判断算法标识oid<br>
	 * 
	 * @param data 时间戳结果数据
	 * @return true:RSA false:SM2
	 * @throws NewCSSException
	 */
	public static boolean checkTsaDataAlg(byte[] data) throws NewCSSException {
		// Same OID pair as checkSignDataAlg, so a timestamp result is judged by its signedData
		// content type.
		String sm = "1.2.156.10197.6.1.4.2.2";
		String rsa = "1.2.840.113549.1.7.2";
		try {
			int[] lengths = getValueLength(new byte[] { data[0], data[1],
					data[2], data[3], data[4], data[5], data[6], data[7] });
			String oid = null;
			byte[] resultByte;
			int valueLength = 1024;
			if (valueLength > lengths[1]) {
				valueLength = lengths[1];
			}
			// A copy that runs past the end of data throws here and goes to the outer catch,
			// skipping the getOid fallback.
			resultByte = new byte[valueLength];
			System.arraycopy(data, lengths[0], resultByte, 0, valueLength);
			// If the content does not open with an OID, fall back to getOid on the whole data,
			// which takes the first OID inside the outer SEQUENCE's second element.
			try {
				oid = getTlvOid(resultByte);
			} catch (Exception e) {
				oid = getOid(data,true);
				if (oid.equals(rsa)) {
					return true;
				} else if (oid.equals(sm)) {
					return false;
				} else {
					// This throw, and anything getOid throws, reach the outer catch, which
					// rethrows with the same code.
					throw new NewCSSException("-10709403", "时间戳结果结构错误");
				}
			}
			if (oid.equals(sm)) {
				return false;
			} else if (oid.equals(rsa)) {
				return true;
			} else {
				throw new NewCSSException("-10709403", "时间戳结果结构错误");
			}
		} catch (Exception e) {
			// Unlike the other result checks, this one does not print the cause.
			throw new NewCSSException("-10709403", "时间戳结果结构错误");
		}

	}
	
	/**
	 * <b>功能描述：</b><br>
	 * 获取oid标识<br>
	 * 
	 * @param data 进入函数的数据
	 * @param is3161 为true表示时间戳结果
	 * @return
	 * @throws IOException
	 */
	private static String getOid(byte[] data, boolean is3161) throws IOException {
		String oid = "";
		// getOid parses the whole data, not the 1024-byte copy, so it sees every element of the
		// outer SEQUENCE.
		InputStream input = new ByteArrayInputStream(data);
		ASN1InputStream derInput = new ASN1InputStream(input);
		// Asn1定义如下：
		// TimeStampToken::= SEQUENCE {
		// contentType ContentType,
		// contentInfo
		// [0] EXPLICIT ANY DEFINED BY contentType} OPTIONAL }

		// ContentType ::= OBJECT IDENTIFIER

		// id-signedData OBJECT IDENTIFIER ::= { iso(1) member-body(2)
		// us(840) rsadsi(113549) pkcs(1) pkcs7(7) 2 }

		// SignedData ::= SEQUENCE {
		// version Version,
		// digestAlgorithms DigestAlgorithmIdentifiers,
		// contentInfo ContentInfo,
		// certificates
		// [0] IMPLICIT ExtendedCertificatesAndCertificates OPTIONAL,
		// crls
		// [1] IMPLICIT CertificateRevocationLists OPTIONAL,
		// signerInfos SignerInfos }
		ASN1Sequence sequence = (ASN1Sequence) derInput.readObject();
		// 第一节点
		Enumeration elements = sequence.getObjects();
		// 第二节点
		elements.nextElement();
		// The second element must be a SEQUENCE, otherwise a ClassCastException reaches the
		// caller.
		ASN1Sequence derseq = (ASN1Sequence) elements.nextElement();
		// Only direct children are examined; an OID nested deeper inside a child element is never
		// reached.
		Enumeration enumeration = derseq.getObjects();
		while (enumeration.hasMoreElements()) {
			Object obj = enumeration.nextElement();
			if (obj instanceof ASN1ObjectIdentifier) {
				ASN1ObjectIdentifier identifier = (ASN1ObjectIdentifier) obj;
				// The first OID wins; with none found the empty string is returned, which matches
				// neither caller OID.
				oid = identifier.getId();
				break;
			}
		}
		derInput.close();
		input.close();
		return oid;
	}
	
	/**
	 * <b>功能描述：</b><br>
	 * 获取oid标识<br>
	 * 
	 * @param data 进入函数的数据
	 * @return
	 * @throws IOException
	 */
	private static String getTlvOid(byte[] data) throws IOException {
		String oid = "";
		// The input is the caller's copy of at most 1024 bytes. Because the OID comes first, it
		// parses fully even when later objects are cut off.
		InputStream input = new ByteArrayInputStream(data);
		ASN1InputStream derInput = new ASN1InputStream(input);
		// Throws ClassCastException if the first object is not an OID, which checkTsaDataAlg
		// relies on to choose its fallback.
		ASN1ObjectIdentifier derObject = (ASN1ObjectIdentifier) derInput
				.readObject();
		// For example, data starting 30 00 gives content length 0 and an empty copy. readObject
		// then returns null, the cast lets it through, and getId throws NullPointerException,
		// which the callers catch.
		oid = derObject.getId();
		derInput.close();
		input.close();
		return oid;
	}
	
	/**
	 * <b>功能描述：</b><br>
	 * 返回value的起始位置和value的长度<br>
	 * 返回值int[]：两个值，<br>
	 * 第一个是value在数据中的起始位置（tag和长度域所占的字节数）<br>
	 * 第二个是value的长度<br>
	 * 
	 * @param data 数据
	 * @return
	 */
	private static int[] getValueLength(byte[] data) {
		// Each of the first two bytes with all four low bits set adds one tag byte, so tagLen is 1
		// to 3; SEQUENCE 0x30 gives 1.
		int tagLen = 1;
		int current;
		// tag 的字节中低4位全为一表示下一字节也是此tag的一部分（最多检查前两个字节）
		for (current = 0; current < 2; current++) {
			byte b = data[current];
			if ((b & 0x0f) != 0x0f) {
				break;
			}
			tagLen++;
		}
		int lenValue = 0;

		// Restart at 0 so that current becomes the index of the first length byte.
		current = 0;
		current += tagLen;
		// 长度的第一个字节 有效位的第一位为1表示 长度字节的到第一位为1前的字节数表示长度域的长度
		if ((data[current] & 0x80) == 0x80) {
			// Long form: the low 7 bits count the length bytes that follow this one.
			int tmpLen = data[current] & 0x7f;
			String hexString = toHexString(data);
			String tagString = TlvUtils.getTag(hexString, 0);
			// The length value itself is decoded from the hex form, starting just after the tag's
			// hex digits.
			int[] lengths = TlvUtils.getLengthAndPosition(hexString,
					tagString.length());
			// Four length bytes whose value exceeds 7F FF FF FF make Integer.parseInt throw
			// NumberFormatException, which the callers turn into their structure error.
			lenValue = lengths[0];
			// e.g. header 30 82 ...: tagLen 1, two length bytes, so the content starts at 1 + 2 +
			// 1 = 4.
			current += tmpLen + 1;
		} else {
			// Short form, e.g. 30 45 gives {2, 69}.
			lenValue = data[current] & 0xff;
			current += 1;
		}

		// The first value is the content offset within data. The second is the declared content
		// length, not the number of bytes actually present.
		return new int[] { current, lenValue };
	}
	
	/**
	 * <b>功能描述：</b><br>
	 * byte数组转成16进制字符串格式<br>
	 * 
	 * @param b byte数组
	 * @return 16进制字符串
	 */
	private static String toHexString(byte[] b) {
		// Each byte gives exactly two hex digits, so hex index 2n is byte n, which the TlvUtils
		// positions rely on.
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < b.length; ++i) {
			buffer.append(toHexString(b[i]));
		}
		return buffer.toString();
	}

	/**
	 * <b>功能描述：</b><br>
	 * byte转成16进制字符串<br>
	 * 
	 * @param b byte
	 * @return 16进制字符串
	 */
	private static String toHexString(byte b) {
		// Masking with 0xFF stops sign extension: byte -1 gives "ff", not "ffffffff"; single
		// digits are zero-padded, 0x0A giving "0a".
		String s = Integer.toHexString(b & 0xFF);
		return s.length() == 1 ? "0" + s : s;
	}
}
