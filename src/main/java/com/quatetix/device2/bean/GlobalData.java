/*
 * Holds shared constants of the device layer as static finals with no instance state: size limits,
 * integer identifiers for asymmetric, symmetric, hash and signature algorithms, key and
 * certificate usage codes, padding modes, a package logger and SM2 curve numbers. Many identifiers
 * are bit flags, so a combined code is built by OR-ing a family value with a mode or hash bit. The
 * same integer often appears in several groups, so a value only has meaning together with the
 * group the caller expects.
 */
package com.quatetix.device2.bean;

import java.util.logging.Level;
import java.util.logging.Logger;

import java.math.BigInteger;

/**
 *
 * 全局变量类
 *
 */
public class GlobalData {

    /**
     * Charset name in the form accepted by String.getBytes(String) and Charset.forName.
     */
    public static final String CHARSET_UTF_8 = "utf-8";

    //最大缓冲区长度
    public static final int MAX_BUFFER_SIZE = 8 * 1000;
    //--------------------------------------------------------------------------
    //
    //  通用数据结构
    //
    //--------------------------------------------------------------------------
    //ExRSAref MAXLEN
    public static final int ExRSAref_MAX_BITS = 4096;
    /**
     * Bytes needed for a 4096-bit modulus, rounded up: (4096 + 7) / 8 = 512.
     */
    public static final int ExRSAref_MAX_LEN = ((ExRSAref_MAX_BITS + 7) / 8);
    /**
     * Bit length of one prime factor, half the modulus rounded up: (4096 + 1) / 2 = 2048 with
     * integer division.
     */
    public static final int ExRSAref_MAX_PBITS = ((ExRSAref_MAX_BITS + 1) / 2);
    /**
     * Bytes for one prime factor: (2048 + 7) / 8 = 256.
     */
    public static final int ExRSAref_MAX_PLEN = ((ExRSAref_MAX_PBITS + 7) / 8);

    public static final int ECCref_MAX_CIPHER_LEN = 136;


    //RSAref MAXLEN
    public static final int LiteRSAref_MAX_BITS = 2048;
    /**
     * Same rounding for 2048-bit keys: (2048 + 7) / 8 = 256 bytes.
     */
    public static final int LiteRSAref_MAX_LEN = ((LiteRSAref_MAX_BITS + 7) / 8);
    /**
     * (2048 + 1) / 2 = 1024 bits per prime factor.
     */
    public static final int LiteRSAref_MAX_PBITS = ((LiteRSAref_MAX_BITS + 1) / 2);
    /**
     * (1024 + 7) / 8 = 128 bytes per prime factor, half the modulus length.
     */
    public static final int LiteRSAref_MAX_PLEN = ((LiteRSAref_MAX_PBITS + 7) / 8);

    //ECCref MAXLEN
    public static final int ECCref_MAX_BITS = 256;
    /**
     * (256 + 7) / 8 = 32 bytes, enough for any value of up to 256 bits.
     */
    public static final int ECCref_MAX_LEN = ((ECCref_MAX_BITS + 7) / 8);

    //--------------------------------------------------------------------------
    //
    //  非对称密钥 密钥规格
    //
    //--------------------------------------------------------------------------
    public static final int SGD_SM2 = 0x00020100;                //SM2 密码算法加密签名类型
    /**
     * The SM2 variants keep the upper half 0x0002 of the family value and set one bit above the
     * low byte: 0x0200 for sign, 0x0400 for key exchange, 0x0800 for encrypt, while SGD_SM2 itself
     * uses 0x0100.
     */
    public static final int SGD_SM2_1 = 0x00020200;                //SM2 密码算法签名类型
    public static final int SGD_SM2_2 = 0x00020400;                //SM2 密码算法密钥交换协议类型
    public static final int SGD_SM2_3 = 0x00020800;                //SM2 密码算法加密类型

    /**
     * The RSA family value is 0x00010000; the sign and encrypt variants add 0x0100 and 0x0200.
     */
    public static final int SGD_RSA = 0x00010000;                //RSA
    public static final int SGD_RSA_SIGN = 0x00010100;                //RSA
    public static final int SGD_RSA_ENC = 0x00010200;                //RSA

    /**
     * DSA has only a family value, with no sign or encrypt variant.
     */
    public static final int SGD_DSA = 0x00040000;                //DSA


    /**
     * The ECDSA variants add 0x0100, 0x0200 and 0x0400 to the family value 0x00080000.
     */
    public static final int SGD_ECDSA = 0x00080000;                //ECC密钥类的算法标识
    public static final int SGD_ECDSA_SIGN = 0x00080100;                //ECCSign密钥算法
    public static final int SGD_ECDSA_ENC = 0x00080200;                //ECC加密密钥算法
    public static final int SGD_ECDSA_ECDH = 0x00080400;                //ECDH密钥算法

    /**
     * Unlike the other families, the EdDSA class value already has the 0x0100 bit set, and its
     * variants use 0x0200, 0x0400 and 0x0800.
     */
    public static final int SGD_EdDSA = 0x00200100;                //EdDSA密钥类ID
    public static final int SGD_EdDSA_SIGN = 0x00200200;                //EdDSA签名
    public static final int SGD_EdDSA_ENC = 0x00200400;                //EdDSA加密
    public static final int SGD_EdDSA_AGR = 0x00200800;                //EdDSA密钥交换


    //--------------------------------------------------------------------------
    //
    //  签名算法标识符
    //
    //--------------------------------------------------------------------------
    public static final int SGD_SM3_SM2 = 0x00020201;                //SM2-1 SM3 签名
    /**
     * Each signature identifier is a key algorithm ORed with a hash bit from the hash group below:
     * SGD_RSA | SGD_SM3 = 0x00010000 | 0x01 = 0x00010001, and SGD_SM3_SM2 is SGD_SM2_1 | SGD_SM3 =
     * 0x00020201.
     */
    public static final int SGD_SM3_RSA = 0x00010001;                //RSA SM3 签名
    public static final int SGD_SHA1_RSA = 0x00010002;                //RSA SHA1 签名
    /**
     * SGD_RSA | SGD_SHA256 = 0x00010000 | 0x04.
     */
    public static final int SGD_SHA256_RSA = 0x00010004;                //RSA SHA256 签名

    /**
     * SGD_ECDSA | SGD_SHA1 = 0x00080000 | 0x02; the next one uses the SHA-256 bit 0x04 instead.
     */
    public static final int SGD_ECDSA_SHA1 = 0x00080002;
    public static final int SGD_ECDSA_SHA256 = 0x00080004;

    //--------------------------------------------------------------------------
    //
    //  密钥用途
    //
    //--------------------------------------------------------------------------
    public static final int KEY_USAGE_ENCRYPT = 0x01;
    /**
     * These usage values are the reverse of KEY_TYPE_SIGN and KEY_TYPE_ENC below, where 1 means
     * sign and 2 means encrypt, so the two groups must not be mixed.
     */
    public static final int KEY_USAGE_SIGN = 0x02;


    //--------------------------------------------------------------------------
    //
    //  密钥的使用权限标志
    //
    //--------------------------------------------------------------------------
    public static final int SGD_KEYUSAGE_SIGN = 0x00000001;        //签名用途
    public static final int SGD_KEYUSAGE_KEYEXCHANGE = 0x00000002;        //密钥交换用途

    /**
     * RSA usage reuses 1 for signing like SGD_KEYUSAGE_SIGN, but here 2 means encryption rather
     * than key exchange.
     */
    public static final int RSA_USAGE_SIGN = 0x00000001;        //签名用途
    public static final int RSA_USAGE_ENC = 0x00000002;        //加密用途


    //--------------------------------------------------------------------------
    //
    //  密钥类型
    //
    //--------------------------------------------------------------------------
    public static final int KEY_TYPE_SIGN = 0x01;    //签名密钥
    public static final int KEY_TYPE_ENC = 0x02;    //加密密钥

    /**
     * The certificate types keep the low value 1 for sign or 2 for encrypt from KEY_TYPE_SIGN and
     * KEY_TYPE_ENC, and put 0x0F in the top byte.
     */
    public static final int CERT_TYPE_SIGN = 0x0F000001;    //签名证书
    public static final int CERT_TYPE_ENC = 0x0F000002;    //加密证书

    /**
     * Algorithm-specific key types run from 0x11 to 0x18 in pairs: odd values are signing keys and
     * even values are encryption keys.
     */
    public static final int KEY_TYPE_RSA_SIGN = 0x11;    //RSA密钥类型 签名密钥
    public static final int KEY_TYPE_RSA_ENC = 0x12;    //RSA密钥类型 加密密钥
    public static final int KEY_TYPE_SM2_SIGN = 0x13;    //SM2密钥类型 签名密钥
    public static final int KEY_TYPE_SM2_ENC = 0x14;    //SM2密钥类型 加密密钥
    public static final int KEY_TYPE_ECDSA_SIGN = 0x15;    //ECDSA密钥类型 签名密钥
    public static final int KEY_TYPE_ECDSA_ENC = 0x16;    //ECDSA密钥类型 加密密钥
    public static final int KEY_TYPE_EdDSA_SIGN = 0x17;    //EdDSA密钥类型 签名密钥
    public static final int KEY_TYPE_EdDSA_ENC = 0x18;    //EdDSA密钥类型 加密密钥

    //--------------------------------------------------------------------------
    //
    //  杂凑算法标识
    //
    //--------------------------------------------------------------------------
    public static final int SGD_SM3 = 0x00000001;        //SM3 密码杂凑算法
    /**
     * Hash identifiers are single bits (0x01 to 0x20, then 0x80), so they can be ORed into
     * signature identifiers such as SGD_SHA1_RSA.
     */
    public static final int SGD_SHA1 = 0x00000002;        //SHA-1 密码杂凑算法
    public static final int SGD_SHA256 = 0x00000004;        //SHA-256 密码杂凑算法
    /**
     * SHA-512 is 0x08 and SHA-384 is 0x10, so the bit order does not follow digest size.
     */
    public static final int SGD_SHA512 = 0x00000008;        //SHA-512 密码杂凑算法
    public static final int SGD_SHA384 = 0x00000010;        //SHA-384 密码杂凑算法
    public static final int SGD_SHA224 = 0x00000020;        //SHA-224 密码杂凑算法
    /**
     * The bit 0x40 is skipped between SHA-224 and MD5; being deprecated, any use of MD5 draws a
     * compiler warning.
     */
    @Deprecated
    public static final int SGD_MD5 = 0x00000080;        //MD5 密码杂凑算法
    /**
     * The SHA-3 identifiers add 0x1000 to the SHA-2 bit of the same digest size, e.g. 0x1000 |
     * SGD_SHA256 = 0x1004. That value equals SGD_3DES_CFB, so hash and cipher codes overlap and
     * must be read within their group.
     */
    public static final int SGD_SHA3_256 = 0x00001004;        //SHA3_256 密码杂凑算法
    public static final int SGD_SHA3_512 = 0x00001008;        //SHA3_512 密码杂凑算法
    public static final int SGD_SHA3_384 = 0x00001010;        //SHA3_384 密码杂凑算法
    public static final int SGD_SHA3_224 = 0x00001020;        //SHA3_224 密码杂凑算法
    /**
     * The two remaining SHA-3 identifiers continue the bit sequence above 0x1000 with 0x40 and
     * 0x80.
     */
    public static final int SGD_SHA3_KE128 = 0x00001040;        //SHA3_KE128 密码杂凑算法
    public static final int SGD_SHA3_KE256 = 0x00001080;        //SHA3_KE256 密码杂凑算法

    //--------------------------------------------------------------------------
    //
    //  对称密钥 算法模式
    //
    //--------------------------------------------------------------------------
    public static final int SGD_ECB = 0x00000001;        //ECB模式
    /**
     * Each mode is one bit, and a cipher identifier is its algorithm base ORed with one mode, e.g.
     * SGD_SM1 | SGD_CBC = 0x100 | 0x02 = 0x102 = SGD_SM1_CBC.
     */
    public static final int SGD_CBC = 0x00000002;        //CBC模式
    public static final int SGD_CFB = 0x00000004;        //CFB模式
    public static final int SGD_OFB = 0x00000008;        //OFB模式
    public static final int SGD_MAC = 0x00000010;        //MAC运算
    /**
     * 0x20 is the highest mode bit, so in the SM1, SSF33, SM4, SM7, AES, 3DES and DES identifiers
     * the low byte holds the mode and the bits above it hold the algorithm.
     */
    public static final int SGD_CTR = 0x00000020;    //CTR模式

    //--------------------------------------------------------------------------
    //
    //  对称密钥 密钥规格
    //
    //--------------------------------------------------------------------------
    public static final int SGD_SM1 = 0x00000100;    //SM1
    public static final int SGD_SM1_ECB = 0x00000101;    //SM1 ECB模式
    public static final int SGD_SM1_CBC = 0x00000102;    //SM1 CBC模式
    public static final int SGD_SM1_CFB = 0x00000104;    //SM1 CFB模式
    public static final int SGD_SM1_OFB = 0x00000108;    //SM1 OFB模式
    public static final int SGD_SM1_MAC = 0x00000110;    //SM1 MAC运算
    public static final int SGD_SM1_CTR = 0x00000120;    //SM1 CTR模式

    /**
     * SSF33 uses base 0x200 with the same mode bits, e.g. 0x200 | 0x10 = 0x210 for MAC.
     */
    public static final int SGD_SSF33 = 0x00000200;    //SSF33
    public static final int SGD_SSF33_ECB = 0x00000201;    //SSF33 ECB模式
    public static final int SGD_SSF33_CBC = 0x00000202;    //SSF33 CBC模式
    public static final int SGD_SSF33_CFB = 0x00000204;    //SSF33 CFB模式
    public static final int SGD_SSF33_OFB = 0x00000208;    //SSF33 OFB模式
    public static final int SGD_SSF33_MAC = 0x00000210;    //SSF33 MAC运算
    public static final int SGD_SSF33_CTR = 0x00000220;    //SSF33 CTR模式

    /**
     * The SGD_SMS4 constants have exactly the same values as the SGD_SM4 ones below, so a code
     * compared against either name gives the same result.
     */
    public static final int SGD_SMS4 = 0x00000400;    //SM4
    public static final int SGD_SMS4_ECB = 0x00000401;    //SM4 ECB模式
    public static final int SGD_SMS4_CBC = 0x00000402;    //SM4 CBC模式
    public static final int SGD_SMS4_CFB = 0x00000404;    //SM4 CFB模式
    public static final int SGD_SMS4_OFB = 0x00000408;    //SM4 OFB模式
    public static final int SGD_SMS4_MAC = 0x00000410;    //SM4 MAC运算
    public static final int SGD_SMS4_CTR = 0x00000420;    //SM4 CTR模式

    /**
     * Base 0x400 with the usual mode bits, identical to the SGD_SMS4 group.
     */
    public static final int SGD_SM4 = 0x00000400;    //SM4
    public static final int SGD_SM4_ECB = 0x00000401;    //SM4 ECB模式
    public static final int SGD_SM4_CBC = 0x00000402;    //SM4 CBC模式
    public static final int SGD_SM4_CFB = 0x00000404;    //SM4 CFB模式
    public static final int SGD_SM4_OFB = 0x00000408;    //SM4 OFB模式
    public static final int SGD_SM4_MAC = 0x00000410;    //SM4 MAC运算
    public static final int SGD_SM4_CTR = 0x00000420;    //SM4 CTR模式

    /**
     * The symmetric bases are single bits: 0x100 SM1, 0x200 SSF33, 0x400 SM4, 0x800 ZUC, 0x1000
     * 3DES, 0x2000 AES, 0x4000 DES and 0x8000 SM7.
     */
    public static final int SGD_SM7 = 0x00008000;    //SM7
    public static final int SGD_SM7_ECB = 0x00008001;    //SM7 ECB模式
    public static final int SGD_SM7_CBC = 0x00008002;    //SM7 CBC模式
    public static final int SGD_SM7_CFB = 0x00008004;    //SM7 CFB模式
    public static final int SGD_SM7_OFB = 0x00008008;    //SM7 OFB模式
    public static final int SGD_SM7_MAC = 0x00008010;    //SM7 MAC运算
    public static final int SGD_SM7_CTR = 0x00008020;    //SM7 CTR模式

    /**
     * ZUC has no block modes; its two variants use the low values 1 and 2, which are numerically
     * the ECB and CBC bits.
     */
    public static final int SGD_ZUC = 0x00000800;    //ZUC
    public static final int SGD_ZUC_EEA3 = 0x00000801;    //ZUC EEA3模式
    public static final int SGD_ZUC_EIA3 = 0x00000802;    //ZUC EIA3模式

    /**
     * AES base 0x2000 with the usual mode bits, e.g. SGD_AES_CTR = 0x2000 | 0x20 = 0x2020.
     */
    public static final int SGD_AES = 0x00002000;    //AES
    public static final int SGD_AES_ECB = 0x00002001;    //AES ECB模式
    public static final int SGD_AES_CBC = 0x00002002;    //AES CBC模式
    public static final int SGD_AES_CFB = 0x00002004;    //AES CFB模式
    public static final int SGD_AES_OFB = 0x00002008;    //AES OFB模式
    public static final int SGD_AES_MAC = 0x00002010;    //AES MAC运算
    public static final int SGD_AES_CTR = 0x00002020;    //AES CTR模式

    //--------------------------------------------------------------------------
    //
    //  对称密钥 密钥规格
    //
    //--------------------------------------------------------------------------
    public static final int SGD_3DES = 0x00001000;    //3DES
    public static final int SGD_3DES_ECB = 0x00001001;    //3DES ECB模式
    public static final int SGD_3DES_CBC = 0x00001002;    //3DES CBC模式
    public static final int SGD_3DES_CFB = 0x00001004;    //3DES CFB模式
    public static final int SGD_3DES_OFB = 0x00001008;    //3DES OFB模式
    public static final int SGD_3DES_MAC = 0x00001010;    //3DES MAC运算
    public static final int SGD_3DES_CTR = 0x00001020;    //3DES CTR模式

    /**
     * Every DES identifier is deprecated, so each use of one draws a compiler warning.
     */
    @Deprecated
    public static final int SGD_DES = 0x00004000;    //DES
    @Deprecated
    public static final int SGD_DES_ECB = 0x00004001;    //DES ECB模式
    @Deprecated
    public static final int SGD_DES_CBC = 0x00004002;    //DES CBC模式
    @Deprecated
    public static final int SGD_DES_CFB = 0x00004004;    //DES CFB模式
    @Deprecated
    public static final int SGD_DES_OFB = 0x00004008;    //DES OFB模式
    @Deprecated
    public static final int SGD_DES_MAC = 0x00004010;    //DES MAC运算
    @Deprecated
    public static final int SGD_DES_CTR = 0x00004020;    //DES CTR模式

    public static final int SGD_RC4 = 0x00020001;

    //--------------------------------------------------------------------------
    //
    //  填充模式
    //
    //--------------------------------------------------------------------------
    public static final int NOPADDING = 0;    //无填充
    /**
     * Padding modes are plain sequential numbers rather than bit flags, so only one can be chosen
     * at a time.
     */
    public static final int PKCS5PADDING = 1;    //PKCS5填充
    public static final int PKCS7PADDING = 2;    //PKCS7填充

    //日志
    public final static Logger log = Logger.getLogger("svssaf");
    /**
     * A compile-time constant false, so javac drops code guarded by if (isDebug). Because the
     * value is inlined, changing it takes a rebuild of every class that reads it.
     */
    public static final boolean isDebug = false;

    static {
        // Only SEVERE records pass this logger's level check.
        log.setLevel(Level.SEVERE);
        // Records are not passed on to parent handlers such as the root console handler, so unless
        // a handler is attached to this logger, nothing it logs is printed.
        log.setUseParentHandlers(false);
    }

    /**
     * 标准sm2椭圆曲线公钥密码算法推荐曲线参数(256 bits)
     */
    public static final BigInteger p = new BigInteger(
            "FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFF",
            16);
    /**
     * Each curve value is parsed from a hexadecimal string (radix 16) of 64 digits, so each fits
     * in 256 bits, matching ECCref_MAX_BITS and the 32-byte ECCref_MAX_LEN.
     */
    public static final BigInteger a = new BigInteger(
            "FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFC",
            16);
    public static final BigInteger b = new BigInteger(
            "28E9FA9E9D9F5E344D5A9E4BCF6509A7F39789F515AB8F92DDBCBD414D940E93",
            16);
    public static final BigInteger n = new BigInteger(
            "FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFF7203DF6B21C6052B53BBF40939D54123",
            16);
    public static final BigInteger Gx = new BigInteger(
            "32C4AE2C1F1981195F9904466A39C9948FE30BBFF2660BE1715A4589334C74C7",
            16);
    public static final BigInteger Gy = new BigInteger(
            "BC3736A2F4F6779C59BDCEE36B692153D0A9877CC62A474002DF32E52139F0A0",
            16);

    /**
     * 64 bytes, the digest size of SHA-512 and SHA3-512, the largest fixed-size digests among the
     * hash identifiers above.
     */
    public static final int MAX_HASH_VALUE_LEN = 64;
    /**
     * Sixteen ASCII characters, so 16 bytes when encoded with CHARSET_UTF_8.
     */
    public static final String DEFAULT_SM3_USER_ID = "1234567812345678";

    /**
     * 密钥类型-由外部导入
     */
    public static final int KEY_TYPE_EXTERNAL_KEY = 0;

    /**
     * 密钥类型-KEK密钥
     */
    public static final int KEY_TYPE_KEK = 1;

    /**
     * Sixteen characters long, the same length as DEFAULT_SM3_USER_ID.
     */
    public static final String div_id = "zhangsanzhangsan";

    /**
     * 证书用途(加密证书)
     */
    public static final short CERT_USAGE_ENCRYPT = 1;
    /**
     * 证书用途(签名证书)
     */
    public static final short CERT_USAGE_SIGN = 2;

    /**
     * ==========================================================
     * 验证国(境内)内部证书时返回的错误信息
     * ==========================================================
     */
    /**
     * 证书不被信任
     */
    public static final int VALIDATE_CERT_NOT_TRUST = 1;
    /**
     * 证书已过期
     */
    public static final int VALIDATE_CERT_HAS_EXPIRED = 2;
    /**
     * 证书被冻结
     */
    public static final int VALIDATE_CERT_FREEZE = 3;
    /**
     * 证书被吊销
     */
    public static final int VALIDATE_CERT_REVOKED = 4;
    /**
     * 证书尚未生效
     */
    public static final int VALIDATE_CERT_NOT_YET_VALID = 5;

    /**
     * 证书版本
     */
    public static final int SGD_CERT_VERSION = 1;
    /**
     * 证书序列号
     */
    public static final int SGD_CERT_SERIAL = 2;
    /**
     * 证书颁发者信息(DER编码)
     */
    public static final int SGD_CERT_ISSUER = 5;
    /**
     * 证书有效期
     */
    public static final int SGD_CERT_VALID_TIME = 6;
    /**
     * 证书拥有者信息(DER编码)
     */
    public static final int SGD_CERT_SUBJECT = 7;
    /**
     * 证书公钥信息(DER编码)
     */
    public static final int SGD_CERT_DER_PUBLIC_KEY = 8;

    /**
     * 证书扩展项信息(DER编码)
     */
    public static final int SGD_CERT_DER_EXTENSIONS = 9;
    /**
     * 授权密钥标识符
     */
    public static final int SGD_EXT_AUTHORITYKEYIDENTIFIER_INFO = 0x00000011;
    /**
     * 密钥标识符
     */
    public static final int SGD_EXT_SUBJECTKEYIDENTIFIER_INFO = 0x00000012;
    /**
     * 密钥用法
     */
    public static final int SGD_EXT_KEYUSAGE_INFO = 0x00000013;
    /**
     * 私钥有效期
     */
    public static final int SGD_EXT_PRIVATEKEYUSAGEPERIOD_INFO = 0x00000014;
    /**
     * 证书策略
     */
    public static final int SGD_EXT_CERTIFICATEPOLICIES_INFO = 0x00000015;
    /**
     * 策略映射
     */
    public static final int SGD_EXT_POLICYMAPPINGS_INFO = 0x00000016;
    /**
     * 基本限制
     */
    public static final int SGD_EXT_BASICCONSTRAINTS_INFO = 0x00000017;
    /**
     * 策略限制
     */
    public static final int SGD_EXT_POLICYCONSTRAINTS_INFO = 0x00000018;
    /**
     * 扩展密钥用法
     */
    public static final int SGD_EXT_EXTKEYUSAGE_INFO = 0x00000019;
    /**
     * CRL分发点
     */
    public static final int SGD_EXT_CRLDISTRIBUTIONPOINTS_INFO = 0x0000001A;
    /**
     * Netscape Cert Type
     */
    public static final int SGD_EXT_NETSCAPE_CERT_TYPE_INFO = 0x0000001B;

    /**
     * 非规范定义的扩展项信息
     */
    public static final int SGD_EXT_SELFDEFINED_EXTENSION_INFO = 0x0000001C;
    /**
     * 证书颁发者信息
     */
    public static final int SGD_CERT_ISSUER_CN = 0x00000021;
    /**
     * 证书颁发者信息
     */
    public static final int SGD_CERT_ISSUER_O = 0x00000022;
    /**
     * 证书颁发者信息
     */
    public static final int SGD_CERT_ISSUER_OU = 0x00000023;
    /**
     * 证书拥有者信息
     */
    public static final int SGD_CERT_SUBJECT_CN = 0x00000031;
    /**
     * 证书拥有者信息
     */
    public static final int SGD_CERT_SUBJECT_O = 0x00000032;
    /**
     * 证书拥有者信息
     */
    public static final int SGD_CERT_SUBJECT_OU = 0x00000033;
    /**
     * 证书拥有者信息
     */
    public static final int SGD_CERT_SUBJECT_EMAIL = 0x00000034;
    /**
     * 证书有效期
     */
    public static final int SGD_CERT_NOTBEFORE_TIME = 0x00000035;
    /**
     * 证书有效期
     */
    public static final int SGD_CERT_NOTAFTER_TIME = 0x00000036;

}
