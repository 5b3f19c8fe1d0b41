package com.quatetix.svs;
import com.quatetix.device2.crypto.CryptoException;
import com.quatetix.svs.cmd.SVSCmd;
import com.quatetix.swsvs.util.Bytes;
import org.bouncycastle.util.encoders.Base64;
import com.quatetix.swsvs.util.io.FileUtil;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Map;
import com.quatetix.swsvs.util.ByteUtil;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import com.quatetix.device2.Digest;
import com.quatetix.device2.HashFactory;
import com.quatetix.device2.bean.GlobalData;
import com.quatetix.device2.bean.SwError;
import com.quatetix.device2.bean.config.Profile;
import com.quatetix.device2.digests.SM3Digest;
import java.util.logging.Level;
import com.quatetix.svs.bean.HashContext;
import com.quatetix.swsvs.util.BigIntegerUtil;
import java.math.BigInteger;
import java.util.Arrays;
import com.quatetix.svs.bean.P7DigestedData;
import com.quatetix.svs.bean.P7VerifyData;
import com.quatetix.svs.bean.DeviceRunStatus;
import com.quatetix.svs.bean.UserCert;
import java.util.ArrayList;
import java.io.ByteArrayOutputStream;
import com.quatetix.svs.bean.EnvelopedDataRaw;
import com.ky.bcfc.key.IDTransformC_WID;

/**
 * Holds no fields of its own. It uses the inherited logger and the constants
 * CONTAINERNAME_LEN_MAX, SALTLEN_MAX and PIN_LEN, so each call depends only on its arguments, on
 * Profile settings and on the access state kept in SVSUtils.
 */
public class CryptoImpl extends SVSCrypto {

    /**
     * Signs raw data with the key held under the application name in account and returns the
     * signature as Base64 text. Ids 1, 256 and 512 take the RSA path and id 2 takes the ECC path.
     * The checks run in a fixed order (data, size, algorithm, name), so when several arguments are
     * bad, the first failing check decides the message. Every rejection uses the fixed code
     * 0x01010005.
     */
    @Override
    public String UnionAppRawSign(byte[] raw , int alg , String account) throws SVSException {
        if (raw == null || raw.length == 0) {
            logger.severe("原文不能为空或长度为0");
            throw new SVSException("原文不能为空或长度为0", 0x01010005);
        }
        // The limit is 1024 * 1024 = 1048576 bytes. Data of exactly that size is accepted and one
        // byte more is rejected.
        if (raw.length > 1024 * 1024) {
            logger.severe("原文最大支持1M");
            throw new SVSException("原文最大支持1M", 0x01010005);
        }
        if (alg != 1 && alg != 2 && alg != 256 && alg != 512) {
            String error = String.format("不支持的算法标识[0x%08x]", alg);
            logger.severe(error);
            throw new SVSException(error, 0x01010005);
        }
        if (account == null || account.length() == 0) {
            logger.severe("证书应用名称不能为空或长度为0");
            throw new SVSException("证书应用名称不能为空或长度为0", 0x01010005);
        }

        // The length rule counts encoded bytes, not characters. Under a UTF-8 default charset, a
        // 50-character name made of three-byte characters is 150 bytes and is rejected, although
        // its String length is only 50.
        byte[] ownerInfo = account.getBytes(Charset.defaultCharset());
        int ownerInfoLen = ownerInfo.length;
        // Names of 1 to 127 bytes pass. A 128-byte name fails because the test is ">= 0x80".
        if (ownerInfoLen == 0 || ownerInfoLen >= 0x80) {
            String strErr = String.format("证书应用名称长度错误[%d]", ownerInfoLen);
            logger.severe(strErr);
            throw new SVSException(strErr, 0x01010005);
        }

        byte[] signature;
        try {
            // The caller's id is translated into the device's RSA sign id before the call. For
            // example, alg 256 becomes 4 and is passed to saf_RsaSign as 4.
            if(alg == 1 || alg == 256 || alg == 512) {
                // map the requested algorithm id to the device's RSA sign id
                if (alg == 1) {
                    alg = 2;
                } else if (alg == 256) {
                    alg = 4;
                }else if (alg == 512) {
                    alg = 8;
                }
                // By this point alg holds the device id (2, 4 or 8), not the caller's id.
                signature = SVSCmd.saf_RsaSign(ownerInfo, alg, raw);
            } else if (alg == 2) {
                // The ECC path ignores alg and passes a fixed 1 as the second argument.
                signature = SVSCmd.saf_EccSign(ownerInfo, 1, raw);
            } else {
                return null;
            }
        } catch (CryptoException ce) {
            logger.severe("普通签名错误: " + ce.getMessage());
            throw new SVSException("普通签名错误: " + ce.getMessage(), ce, ce.getErrno());
        }

        // Base64 output is plain ASCII, so the default charset gives the same text under any
        // ASCII-compatible platform encoding.
        return new String(Base64.encode(signature), Charset.defaultCharset());
    }

    /**
     * Verifies a Base64 signature over raw data with the key named by account and returns SVSCmd's
     * int result unchanged. It does not turn that result into an exception. The algorithm mapping
     * differs from the sign side: 1 becomes 2 and 2 becomes 1, so the ECC path ends up with the
     * same value 1 that UnionAppRawSign passes as a literal.
     */
    @Override
    public int UnionAppRawVerify(byte[] raw, String signedBuffer, String account, int alg) throws SVSException {
        if (raw == null || raw.length == 0) {
            logger.severe("原文不能为空或长度为0");
            throw new SVSException("原文不能为空或长度为0", 0x01010005);
        }
        if (raw.length > 1024 * 1024) {
            logger.severe("原文最大支持1M");
            throw new SVSException("原文最大支持1M", 0x01010005);
        }
        if (signedBuffer == null || signedBuffer.length() == 0) {
            logger.severe("签名数据不能为空");
            throw new SVSException("签名数据不能为空", 0x01010005);
        }
        // The signature text is checked as Base64 before it is decoded, so the bytes handed to
        // SVSCmd come from well-formed input.
        byte[] signedBufferBase64Bytes = signedBuffer.getBytes(Charset.defaultCharset());
        if (!Bytes.checkBytesBase64(signedBufferBase64Bytes)) {
            logger.severe("签名数据需要是Base64编码");
            throw new SVSException("签名数据需要是Base64编码", 0x01010005);
        }
        byte[] signedBufferBytes = Base64.decode(signedBufferBase64Bytes);
        // 检查证书应用是否有效
        if (account == null || account.length() == 0) {
            logger.severe("证书应用名称不能为空或长度为0");
            throw new SVSException("证书应用名称不能为空或长度为0", 0x01010005);
        }

        // The same 1 to 127 byte rule as the sign method applies, measured after encoding with the
        // default charset.
        byte[] ownerInfo = account.getBytes(Charset.defaultCharset());
        int ownerInfoLen = ownerInfo.length;
        if (ownerInfoLen == 0 || ownerInfoLen >= 0x80) {
            String strErr = String.format("证书应用名称长度错误[%d]", ownerInfoLen);
            logger.severe(strErr);
            throw new SVSException(strErr, 0x01010005);
        }

        // Here the algorithm check runs after the account checks, unlike in UnionAppRawSign. A
        // call with both a bad id and an empty account reports the account first.
        if (alg != 256 && alg != 1 && alg != 512 && alg != 2) {
            String error = String.format("不支持的算法标识[0x%08x]", alg);
            logger.severe(error);
            throw new SVSException(error, 0x01010005);
        }

        // alg is rewritten in place. For example, 512 becomes 8, and 2 (ECC) becomes 1. Only the
        // four accepted ids can reach this point.
        try {
            // map the requested algorithm id to the device's verify id
            if (alg == 1) {
                alg = 2;
            } else if (alg == 2) {
                alg = 1;
            } else if (alg == 256) {
                alg = 4;
            } else if (alg == 512){
                alg = 8;
            }
            return SVSCmd.UnionAppRawVerify(raw, signedBufferBytes, ownerInfo, alg);
        } catch (CryptoException ce) {
            logger.severe("验证普通签名错误: " + ce.getMessage());
            throw new SVSException("验证普通签名错误: " + ce.getMessage(), ce, ce.getErrno());
        }

    }

    /**
     * Validates and normalises the many inputs of one envelope-and-data operation, then passes
     * them all to SVSCmd, which returns a map of byte arrays. encmode selects which key material
     * is needed, and mode selects the input source: bytes in memory (0), or a file path plus an
     * output path (1). Arguments that the chosen combination does not use are replaced by empty
     * arrays rather than passed as given, so SVSCmd receives a predictable shape.
     */
    @Override
    public Map<String, byte[]> UnionAppDecAndEnvelopedMessage_XYYH(int encmode ,
                                                                   int tomaster,
                                                                   byte[] zmkcv ,
                                                                   byte[] zekcv ,
                                                                   byte[] encpk ,
                                                                   String name ,
                                                                   String pkbase64,
                                                                   int algid ,
                                                                   int intype ,
                                                                   int mode ,
                                                                   byte[] inbytes ,
                                                                   String infile ,
                                                                   String outfile ,
                                                                   String mercode ,
                                                                   int padmode ,
                                                                   int enpintype ,
                                                                   int decpintype ,
                                                                   int decouttype) throws SVSException, IOException {

        // Only 0 and 1 are accepted. The error messages further down link encmode 1 with
        // decryption.
        if (encmode != 0 && encmode != 1) {
            String strErr = String.format("不支持的加解密模式[0x%08x]", encmode);
            logger.severe(strErr);
            throw new SVSException(strErr, 0x01010005);
        }

        // The empty then-branch means tomaster is limited to 0 or 1 only when encmode is 0. With
        // encmode 1, any tomaster value passes this check.
        if ((tomaster == 0 || tomaster == 1) || encmode != 0) {
        } else {
            String strErr = String.format("不支持的加密时对称密钥模式[0x%08x]", tomaster);
            logger.severe(strErr);
            throw new SVSException(strErr, 0x01010005);
        }

        // zmkcv is required only for encmode 0 with tomaster 1. In every other combination it is
        // replaced by an empty array, even if the caller supplied one. For example, encmode 1 with
        // a 16-byte zmkcv still sends zero bytes.
        if (zmkcv == null || zmkcv.length == 0 || encmode != 0 || tomaster == 0) {
            if(encmode == 0 && tomaster == 1){
                logger.severe("Zek密钥值不能为空或长度为0");
                throw new SVSException("Zek密钥值不能为空或长度为0", 0x01010005);
            }
            zmkcv =  new byte[0];
        }

        // zekcv follows exactly the same rule as zmkcv above.
        if (zekcv == null || zekcv.length == 0 || encmode != 0 || tomaster == 0) {
            if(encmode == 0 && tomaster == 1){
                logger.severe("Zek密钥校验值不能为空或长度为0");
                throw new SVSException("Zek密钥校验值不能为空或长度为0", 0x01010005);
            }
            zekcv =  new byte[0];
        }

        // encpk is required for encmode 1 and replaced by an empty array for encmode 0.
        if (encpk == null || encpk.length == 0 || encmode != 1) {
            if (encmode == 1){
                logger.severe("解密时信封加密的密钥不能为空或长度为0");
                throw new SVSException("解密时信封加密的密钥不能为空或长度为0", 0x01010005);
            }
            encpk = new byte[0];
        }

        // A certificate application name and Base64 certificate data cannot both be given. If
        // neither is given, the else-branch below reports the missing Base64 data.
        if (name != null && name.length() > 0 && pkbase64 != null && pkbase64.length() > 0) {
            logger.severe("证书应用名和证书base64数据不能同时存在");
            throw new SVSException("证书应用名和证书base64数据不能同时存在", 0x01010005);
        }
        // Both start empty, so whichever source is not chosen reaches SVSCmd as a zero-length
        // array.
        byte[] name_b = new byte[0]; byte[] pkbase64_b = new byte[0];
        if(name != null && name.length() > 0){
            name_b = name.getBytes(Charset.defaultCharset());
            // The name must encode to 1 to 127 bytes, the same limit the raw sign and verify
            // methods use.
            if (name_b.length == 0 || name_b.length >= 0x80) {
                String strErr = String.format("证书应用名长度错误[%d]", name_b.length);
                logger.severe(strErr);
                throw new SVSException(strErr, 0x01010005);
            }
            pkbase64_b = new byte[0];
        } else {
            name_b = new byte[0];
            if(pkbase64 == null || pkbase64.length() == 0){
                logger.severe("证书base64数据不能为空或长度为0");
                throw new SVSException("证书base64数据不能为空或长度为0", 0x01010005);
            }
            pkbase64_b = pkbase64.getBytes(Charset.defaultCharset());
            // Base64 certificate data may be up to 10 * 1024 * 1024 = 10485760 bytes. The zero
            // test cannot fire after the emptiness check above, because a non-empty string gives
            // at least one byte.
            if (pkbase64_b.length == 0 || pkbase64_b.length > 10 * 1024 * 1024) {
                String strErr = String.format("证书base64数据长度错误[%d]", pkbase64_b.length);
                logger.severe(strErr);
                throw new SVSException(strErr, 0x01010005);
            }

            if (!Bytes.checkBytesBase64(pkbase64_b)) {
                logger.severe("证书base64数据需要是Base64编码");
                throw new SVSException("证书base64数据需要是Base64编码", 0x01010005);
            }
        }

        // algid, like mode below, is a two-valued switch. Other values stop here before any input
        // is read.
        if (algid != 1 && algid != 2) {
            String strErr = String.format("不支持的加解密算法标识[0x%08x]", algid);
            logger.severe(strErr);
            throw new SVSException(strErr, 0x01010005);
        }

        if (mode != 0 && mode != 1) {
            String strErr = String.format("不支持的模式[0x%08x]", mode);
            logger.severe(strErr);
            throw new SVSException(strErr, 0x01010005);
        }

        byte[] inbuff = new byte[0];
        // In mode 0 the caller's array itself becomes inbuff, up to 5 * 1024 * 1024 = 5242880
        // bytes. infile and outfile are not checked in this mode.
        if(mode == 0){
            if (inbytes == null || inbytes.length == 0) {
                logger.severe("输入数据不能为空或长度为0");
                throw new SVSException("输入数据不能为空或长度为0", 0x01010005);
            }

            if (inbytes.length > 5 * 1024 * 1024) {
                logger.severe("输入数据最大支持5M");
                throw new SVSException("输入数据最大支持5M", 0x01010005);
            }
            inbuff = inbytes;

            // intype is limited to 1 or 3 only in mode 0. In mode 1 it is passed through
            // unchecked.
            if (intype == 1 || intype == 3) {
            } else {
                String strErr = String.format("不支持的输入数据类型[0x%08x]", intype);
                logger.severe(strErr);
                throw new SVSException(strErr, 0x01010005);
            }
        }

        // In mode 1 the input file is read whole into memory. The 5 MB cap of mode 0 is not
        // applied to this branch.
        if(mode == 1){
            if (infile == null || infile.length() == 0) {
                logger.severe("输入文件路径在模式为1时不能为空或长度为0");
                throw new SVSException("输入文件路径在模式为1时不能为空或长度为0", 0x01010005);
            }
            if (!FileUtil.checkFileExists(infile))
            {
                logger.severe("输入文件不存在");
                throw new SVSException("输入文件不存在", 0x01010005);
            }

            inbuff = FileUtil.readFileByBytes(infile);
            if (inbuff == null || inbuff.length == 0)
            {
                logger.severe("输入文件中的数据不能为空或长度为0");
                throw new SVSException("输入文件中的数据不能为空或长度为0", 0x01010005);
            }

            if (outfile == null || outfile.length() == 0){
                logger.severe("输出文件路径在模式为1时不能为空或长度为0");
                throw new SVSException("输出文件路径在模式为1时不能为空或长度为0", 0x01010005);
            }

            // Only the output path's directory is checked here. The output file itself is handled
            // by SVSCmd, which receives outfile as a String.
            if(!FileUtil.checkDirExist(outfile)){
                logger.severe("输出文件路径不存在");
                throw new SVSException("输出文件路径不存在", 0x01010005);
            }
        }

        // An institution code is allowed only in mode 1, up to 0x100 = 256 bytes. Giving one in
        // mode 0 is an error, not something silently ignored.
        byte[] mercode_b = new byte[0];
        if (mercode != null && mercode.length() > 0) {
            if (mode == 1) {
                mercode_b = mercode.getBytes(Charset.defaultCharset());
                if(mercode_b.length > 0x100){
                    logger.severe("机构号长度限制最大256字节");
                    throw new SVSException("机构号长度最大256字节", 0x01010005);
                }
            } else {
                logger.severe("机构号在模式为1时使用");
                throw new SVSException("机构号在模式为1时使用", 0x01010005);
            }
        }

        // padmode is limited to 0 or 1 only when mode is 0. In mode 1 any value passes.
        if (padmode != 0 && padmode != 1 && mode == 0) {
            String strErr = String.format("不支持的数据填充方式[0x%08x]", padmode);
            logger.severe(strErr);
            throw new SVSException(strErr, 0x01010005);
        }

        // enpintype is checked only for encmode 0, matching the encrypt-side key rules above.
        if (enpintype != 0 && enpintype != 1 && encmode == 0) {
            String strErr = String.format("不支持的数字信封格式[0x%08x]", enpintype);
            logger.severe(strErr);
            throw new SVSException(strErr, 0x01010005);
        }

        // decpintype must be 1 or 3 in mode 0. decouttype is never checked and is passed through
        // as given.
        if (decpintype != 1 && decpintype != 3 && mode == 0) {
            String strErr = String.format("不支持的输出数据格式[0x%08x]", decpintype);
            logger.severe(strErr);
            throw new SVSException(strErr, 0x01010005);
        }

        try {
            // infile itself is not passed on. Its contents travel as inbuff, while outfile goes to
            // SVSCmd as a path.
            return SVSCmd.UnionAppDecAndEnvelopedMessage_XYYH(encmode , tomaster, zmkcv , zekcv ,
                    encpk , name_b , pkbase64_b, algid , intype , mode , inbuff ,
                    outfile , mercode_b , padmode , enpintype , decpintype ,
                    decouttype);
        } catch (CryptoException ce) {
            logger.severe("数字信封加解密数据及对账文件错误: " + ce.getMessage());
            throw new SVSException("数字信封加解密数据及对账文件错误: " + ce.getMessage(), ce, ce.getErrno());
        }
    }


    /**
     * Checks the inputs for one device command and returns SVSCmd's map. The name is optional:
     * when it is null or empty, an empty array is sent. alg and encry are passed through
     * unchecked.
     */
    @Override
    public Map<String, byte[]> getMacdataAndEncdataFrom5A(int alg, String name, int encry, byte[] macbuff) throws SVSException{

        byte[] name_b = new byte[0];
        if(name != null && name.length() > 0){
            name_b = name.getBytes(Charset.defaultCharset());
            int nameLen = name_b.length;
            // The name may be at most 0x20 = 32 bytes after default-charset encoding. Exactly 32
            // is accepted.
            if(nameLen > 0x20)
            {
                String strErr = String.format("用于拼接MAC字段长度错误[%d]", nameLen);
                logger.severe(strErr);
                throw new SVSException(strErr, 0x01010005);
            }
        }

        if (macbuff == null || macbuff.length == 0) {
            logger.severe("公钥加密的MAC数据密文不能为空或长度为0");
            throw new SVSException("公钥加密的MAC数据密文不能为空或长度为0", 0x01010005);
        }

        // The limit is counted in characters of hex text, so 512 hex characters carry 256 bytes of
        // ciphertext.
        if (macbuff.length > 512) {
            logger.severe("经公钥加密的MAC数据密文最长512字节");
            throw new SVSException("经公钥加密的MAC数据密文最长512字节", 0x01010005);
        }

        // The check only confirms that macbuff holds hex characters. The hex text itself, not
        // decoded bytes, is what SVSCmd receives.
        if (!Bytes.checkBytesHex(macbuff)){
            logger.severe("经公钥加密的MAC数据密文需要是Hex编码");
            throw new SVSException("经公钥加密的MAC数据密文需要是Hex编码", 0x01010005);
        }

        try {
            return SVSCmd.getMacdataAndEncdataFrom5A(alg, name_b, encry, macbuff);
        } catch (CryptoException ce) {
            logger.severe("行内渠道转加密错误: " + ce.getMessage());
            throw new SVSException("行内渠道转加密错误: " + ce.getMessage(), ce, ce.getErrno());
        }
    }



    /**
     * Validates a sensitive-field encrypt or decrypt request through nested branches and then
     * calls SVSCmd. encDecFlag must be 0 or 1, and the field must be non-empty. For encDecFlag 0,
     * one of three key sources is enforced: a private-key index from 1 to 99, or encSM4Flag
     * nonzero with no plaintext key, or a plaintext Base64 SM4 key. The IV must be 32 hex
     * characters. keyByLmk and checkValue are passed through unchecked.
     */
    @Override
    public Map<String, byte[]> getDataAndSM4keyFrom53(int encDecFlag, byte[] mingwenOrMiwen, byte[] sm4keymingwen, int sm4keySuoyingindex, byte[] ivValue, byte[] keyByPK, int encSM4Flag, byte[] keyByLmk, byte[] checkValue) throws SVSException {
        if (encDecFlag == 0 || encDecFlag == 1) {
            if (mingwenOrMiwen != null && mingwenOrMiwen.length != 0) {
                if (encDecFlag == 0) {
                    // With an index in the range 1 to 99, the plaintext SM4 key must be absent.
                    // For example, index 7 together with a non-empty sm4keymingwen is rejected.
                    if (sm4keySuoyingindex >= 1 && sm4keySuoyingindex <= 99) {
                        if (sm4keymingwen != null && sm4keymingwen.length > 0) {
                            logger.severe("处于加密模式且私钥索引存在，SM4密钥明文需要为空或长度为0");
                            throw new SVSException("处于加密模式且私钥索引存在，SM4密钥明文需要为空或长度为0", SwError.SWR_INVALID_PARAMETERS);
                        }
                    } else if (encSM4Flag != 0) {
                        if (sm4keymingwen != null && sm4keymingwen.length > 0) {
                            logger.severe("处于加密模式且私钥索引不存在，但SM4密钥明文加密（encSM4Flag==1）");
                            throw new SVSException("处于加密模式且私钥索引不存在，但SM4密钥明文加密（encSM4Flag==1）", SwError.SWR_INVALID_PARAMETERS);
                        }
                    } else {
                        if (sm4keymingwen == null || sm4keymingwen.length == 0) {
                            logger.severe("处于加密模式、私钥索引不存在且不加密SM4密钥明文，但SM4密钥明文不存在");
                            throw new SVSException("处于加密模式、私钥索引不存在且不加密SM4密钥明文，但SM4密钥明文不存在", SwError.SWR_INVALID_PARAMETERS);
                        }
                        if (!Bytes.checkBytesBase64(sm4keymingwen)) {
                            logger.severe("SM4密钥明文需要是Base64编码");
                            throw new SVSException("SM4密钥明文需要是Base64编码", SwError.SWR_INVALID_PARAMETERS);
                        }
                    }
                }

                // 32 hex characters carry a 16-byte IV. The same IV rule applies for encDecFlag 1,
                // which skips the key-source branch above.
                if (ivValue != null && ivValue.length != 0) {
                    if (ivValue.length != 32) {
                        logger.severe("初始化向量长度需要是32字节");
                        throw new SVSException("初始化向量长度需要是32字节", SwError.SWR_INVALID_PARAMETERS);
                    } else if (!Bytes.checkBytesHex(ivValue)) {
                        logger.severe("初始化向量需要是Hex编码");
                        throw new SVSException("初始化向量需要是Hex编码", SwError.SWR_INVALID_PARAMETERS);
                    } else {
                        // keyByPK is required, as Base64, only when the index is in the range 1 to
                        // 99. An index of 0 or 100 makes the method drop any keyByPK the caller
                        // gave.
                        if (sm4keySuoyingindex >= 1 && sm4keySuoyingindex <= 99) {
                            if (keyByPK != null && keyByPK.length != 0) {
                                if (!Bytes.checkBytesBase64(keyByPK)) {
                                    logger.severe("keyByPK需要是Base64编码");
                                    throw new SVSException("keyByPK需要是Base64编码", SwError.SWR_INVALID_PARAMETERS);
                                }
                            } else {
                                logger.severe("私钥索引已存在，keyByPK不能为空或长度为0");
                                throw new SVSException("私钥索引已存在，keyByPK不能为空或长度为0", SwError.SWR_INVALID_PARAMETERS);
                            }
                        } else {
                            // without a private key index no keyByPK is passed on
                            keyByPK = new byte[0];
                        }

                        // encSM4Flag is range-checked only here, after the IV and keyByPK rules,
                        // so an invalid flag can be reported after other errors.
                        if (encSM4Flag != 0 && encSM4Flag != 1) {
                            logger.severe("encSM4Flag只能是0或1");
                            throw new SVSException("encSM4Flag只能是0或1", SwError.SWR_INVALID_PARAMETERS);
                        } else {
                            try {
                                return SVSCmd.getDataAndSM4keyFrom53(encDecFlag, mingwenOrMiwen, sm4keymingwen, sm4keySuoyingindex, ivValue, keyByPK, encSM4Flag, keyByLmk, checkValue);
                            } catch (CryptoException e) {
                                logger.severe("敏感字段加解密错误: " + e.getMessage());
                                throw new SVSException("敏感字段加解密错误: " + e.getMessage(), e, e.getErrno());
                            }
                        }
                    }
                } else {
                    logger.severe("初始化向量不能为空或长度为0");
                    throw new SVSException("初始化向量不能为空或长度为0", SwError.SWR_INVALID_PARAMETERS);
                }
            } else {
                logger.severe("敏感字段不能为空或长度为0");
                throw new SVSException("敏感字段不能为空或长度为0", SwError.SWR_INVALID_PARAMETERS);
            }
        } else {
            String errInfo = String.format("不支持的加解密模式[0x%08x]", encDecFlag);
            logger.severe(errInfo);
            throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
        }
    }

    /**
     * Accepts the encrypted payment password as Base64 text and passes those same text bytes, not
     * decoded bytes, to SVSCmd. The result is SVSCmd's map.
     */
    @Override
    public Map<String, byte[]> getPKHashAndServerRandom(String encUserPD) throws SVSException {
        if (encUserPD != null && encUserPD.length() != 0) {
            byte[] userPDEnc = encUserPD.getBytes(Charset.defaultCharset());
            if (!Bytes.checkBytesBase64(userPDEnc)) {
                logger.severe("支付密码加密密文需要是Base64编码");
                throw new SVSException("支付密码加密密文需要是Base64编码", SwError.SWR_INVALID_PARAMETERS);
            } else {
                try {
                    return SVSCmd.getPKHashAndServerRandom(userPDEnc);
                } catch (CryptoException e) {
                    logger.severe("获取PublickeyHash和服务端随机数错误: " + e.getMessage());
                    throw new SVSException("获取PublickeyHash和服务端随机数错误: " + e.getMessage(), e, e.getErrno());
                }
            }
        } else {
            logger.severe("支付密码加密密文不能为空或长度为0");
            throw new SVSException("支付密码加密密文不能为空或长度为0", SwError.SWR_INVALID_PARAMETERS);
        }
    }

    /**
     * The encrypted password must be Base64 text and is forwarded undecoded. The target wallet id
     * must encode to exactly 16 bytes. priKeyIndex and keyType are not checked here.
     */
    @Override
    public Map<String, byte[]> getDecryptAndEncryptFrom54(String userPasswordEncrypted, int priKeyIndex, String walletIDTarget, int keyType) throws SVSException {
        if (userPasswordEncrypted != null && userPasswordEncrypted.length() != 0) {
            byte[] userPDEnc = userPasswordEncrypted.getBytes(Charset.defaultCharset());
            if (!Bytes.checkBytesBase64(userPDEnc)) {
                logger.severe("支付密码加密密文需要是Base64编码");
                throw new SVSException("支付密码加密密文需要是Base64编码", SwError.SWR_INVALID_PARAMETERS);
            } else if (walletIDTarget != null && walletIDTarget.length() != 0) {
                byte[] walletidTargetAbb = walletIDTarget.getBytes(Charset.defaultCharset());
                int walletidLength = walletidTargetAbb.length;
                // The length is measured in encoded bytes. Sixteen ASCII characters pass, but a
                // 16-character string containing a multi-byte character does not.
                if (walletidLength != 16) {
                    String errInfo = String.format("钱包ID长度错误[%d]", walletidLength);
                    logger.severe(errInfo);
                    throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
                } else {
                    try {
                        return SVSCmd.getDecryptAndEncryptFrom54(userPDEnc, priKeyIndex, walletidTargetAbb, keyType);
                    } catch (CryptoException e) {
                        logger.severe("人行渠道转加密错误: " + e.getMessage());
                        throw new SVSException("人行渠道转加密错误: " + e.getMessage(), e, e.getErrno());
                    }
                }
            } else {
                logger.severe("钱包ID不能为空或长度为0");
                throw new SVSException("钱包ID不能为空或长度为0", SwError.SWR_INVALID_PARAMETERS);
            }
        } else {
            logger.severe("支付密码加密密文不能为空或长度为0");
            throw new SVSException("支付密码加密密文不能为空或长度为0", SwError.SWR_INVALID_PARAMETERS);
        }
    }

    /**
     * Requires a non-empty envelope. Exactly one private-key source must be given: a certificate
     * name, or a nonzero priKeyIndex. An encryption certificate name is also required. enKeyMode
     * is forwarded unchecked.
     */
    @Override
    public Map<String, byte[]> UnionAppDecAndEnvelopedMessage_SYS(byte[] digitalSigDigEnvelpMesg, String vkCertName, int priKeyIndex, String encCertName, int enKeyMode) throws SVSException {
        if (digitalSigDigEnvelpMesg != null && digitalSigDigEnvelpMesg.length != 0) {
            // A name together with a nonzero index fails. Neither given (empty or null name and
            // index 0) fails on the next branch, so only one of the two sources ever reaches
            // SVSCmd.
            if (vkCertName != null && vkCertName.length() > 0 && priKeyIndex != 0) {
                logger.severe("私钥证书名称与私钥索引只能同时存在一个");
                throw new SVSException("私钥证书名称与私钥索引只能同时存在一个", SwError.SWR_INVALID_PARAMETERS);
            } else if ((vkCertName == null || vkCertName.length() == 0) && priKeyIndex == 0) {
                logger.severe("私钥证书名称与私钥索引需要存在一个");
                throw new SVSException("私钥证书名称与私钥索引需要存在一个", SwError.SWR_INVALID_PARAMETERS);
            } else {
                // When the index is the key source, the name goes to SVSCmd as an empty array.
                byte[] vkCertAbb = new byte[0];
                if (vkCertName != null && vkCertName.length() > 0) {
                    vkCertAbb = vkCertName.getBytes(Charset.defaultCharset());
                    // The test is "> 128", so a name of exactly 128 bytes passes here.
                    if (vkCertAbb.length > 128) {
                        String errInfo = "证书名称需要小于128字节";
                        logger.severe(errInfo);
                        throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
                    }
                }

                // The encryption certificate name has no length limit in this method. Only
                // emptiness is checked.
                if (encCertName != null && encCertName.length() != 0) {
                    byte[] encCertAbb = encCertName.getBytes(Charset.defaultCharset());

                    try {
                        return SVSCmd.UnionAppDecAndEnvelopedMessage_SYS(digitalSigDigEnvelpMesg, vkCertAbb, priKeyIndex, encCertAbb, enKeyMode);
                    } catch (CryptoException e) {
                        logger.severe("准账户硬钱包数字信封转加密错误: " + e.getMessage());
                        throw new SVSException("准账户硬钱包数字信封转加密错误: " + e.getMessage(), e, e.getErrno());
                    }
                } else {
                    logger.severe("加密证书名称不能为空或长度为0");
                    throw new SVSException("加密证书名称不能为空或长度为0", SwError.SWR_INVALID_PARAMETERS);
                }
            }
        } else {
            logger.severe("数字信封密文为空或长度为0");
            throw new SVSException("数字信封密文为空或长度为0", SwError.SWR_INVALID_PARAMETERS);
        }
    }

    /**
     * Validates a chain of inputs in a fixed order before one SVSCmd call: a Base64 SM4 key blob,
     * a non-empty envelope, a 16-digit source wallet code, exactly one of a source certificate
     * name or a nonzero key index, and a 16-digit target wallet code. keyType is forwarded
     * unchecked.
     */
    @Override
    public Map<String, byte[]> UnionAppDecAndEnvelopedMessage_RH(byte[] encryptedSM4ForPin, byte[] digitalSigDigEnvelopMesg, String walletidSrc, String certnameSrc, int priKeyIndex, String walletidTarget, int keyType) throws SVSException {
        if (encryptedSM4ForPin != null && encryptedSM4ForPin.length != 0) {
            // encryptedSM4ForPin is checked as Base64 but sent as is, without decoding.
            if (!Bytes.checkBytesBase64(encryptedSM4ForPin)) {
                logger.severe("源SM4密钥加密明文需要是Base64编码");
                throw new SVSException("源SM4密钥加密明文需要是Base64编码", SwError.SWR_INVALID_PARAMETERS);
            } else if (digitalSigDigEnvelopMesg != null && digitalSigDigEnvelopMesg.length != 0) {
                int walletidSrcLength;
                if (walletidSrc != null && walletidSrc.length() != 0) {
                    walletidSrcLength = walletidSrc.length();
                    // The length is measured in chars, then matches("[0-9]+") requires every char
                    // to be a digit. Together they guarantee 16 ASCII digits, so the getBytes call
                    // below yields exactly 16 bytes. For example, "1234567890123456" passes, while
                    // "123456789012345A" fails the digit rule.
                    if (walletidSrcLength != 16) {
                        String errInfo = String.format("源钱包关联码长度错误[%d]", walletidSrcLength);
                        logger.severe(errInfo);
                        throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
                    } else if (!walletidSrc.matches("[0-9]+")) {
                        String errInfo = "源钱包关联码不能含有除数字之外的字符";
                        logger.severe(errInfo);
                        throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
                    } else {
                        byte[] walletidSrcAbb = walletidSrc.getBytes(Charset.defaultCharset());
                        // The same one-of-two rule as the _SYS variant applies: a name plus a
                        // nonzero index fails, and neither given fails.
                        if (certnameSrc != null && certnameSrc.length() > 0 && priKeyIndex != 0) {
                            logger.severe("证书名称与私钥索引同时只存在一个");
                            throw new SVSException("证书名称与私钥索引同时只存在一个", SwError.SWR_INVALID_PARAMETERS);
                        } else if ((certnameSrc == null || certnameSrc.length() == 0) && priKeyIndex == 0) {
                            logger.severe("证书名称与私钥索引需要同时只存在一个");
                            throw new SVSException("证书名称与私钥索引需要同时只存在一个", SwError.SWR_INVALID_PARAMETERS);
                        } else {
                            // The name stays empty when the index is the key source. When given,
                            // it may be up to 128 bytes.
                            byte[] certnameSrcAbb = new byte[0];
                            if (certnameSrc != null && certnameSrc.length() > 0) {
                                certnameSrcAbb = certnameSrc.getBytes(Charset.defaultCharset());
                                if (certnameSrcAbb.length > 128) {
                                    String errInfo = "证书名称需要小于128字节";
                                    logger.severe(errInfo);
                                    throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
                                }
                            }

                            if (walletidTarget != null && walletidTarget.length() != 0) {
                                byte[] walletidTargetAbb;
                                // The target code follows the same 16-digit rule as the source
                                // code, checked by char length and then by the digit pattern.
                                if (walletidTarget.length() != 16) {
                                    String errInfo = String.format("钱包关联码长度错误[%d]", walletidTarget.length());
                                    logger.severe(errInfo);
                                    throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
                                } else if (!walletidTarget.matches("[0-9]+")) {
                                    String errInfo = "钱包关联码不能含有除数字之外的字符";
                                    logger.severe(errInfo);
                                    throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
                                } else {
                                    walletidTargetAbb = walletidTarget.getBytes(Charset.defaultCharset());

                                    try {
                                        return SVSCmd.UnionAppDecAndEnvelopedMessage_RH(encryptedSM4ForPin, digitalSigDigEnvelopMesg, walletidSrcAbb, certnameSrcAbb, priKeyIndex, walletidTargetAbb, keyType);
                                    } catch (CryptoException e) {
                                        logger.severe("准账户硬钱包人行渠道转加密错误: " + e.getMessage());
                                        throw new SVSException("准账户硬钱包人行渠道转加密错误: " + e.getMessage(), e, e.getErrno());
                                    }
                                }
                            } else {
                                logger.severe("钱包关联码不能为空或长度为0");
                                throw new SVSException("钱包关联码不能为空或长度为0", SwError.SWR_INVALID_PARAMETERS);
                            }
                        }
                    }
                } else {
                    logger.severe("源钱包关联码不能为空或长度为0");
                    throw new SVSException("源钱包关联码不能为空或长度为0", SwError.SWR_INVALID_PARAMETERS);
                }
            } else {
                logger.severe("数字信封密文不能为空");
                throw new SVSException("数字信封密文不能为空", SwError.SWR_INVALID_PARAMETERS);
            }
        } else {
            logger.severe("源SM4密钥加密明文不能为空或长度为0");
            throw new SVSException("源SM4密钥加密明文不能为空或长度为0", SwError.SWR_INVALID_PARAMETERS);
        }
    }


    /**
     * Validates the inputs for a key personalisation request and forwards them as bytes. Three
     * root key parts, each 32 hex chars, a 16-hex-char wallet code and a fixed value are required.
     * Exactly one of a 128-hex-char public key or a certificate name must be given. When an
     * envelope string is given, further fields are checked. envelopMode is forwarded unchecked.
     */
    @Override
    public Map<String, byte[]> UnionAppDecAndEnvelopedMessage_EncKey(String rootKeyA, String rootKeyB,
			String rootKeyC, String wallet, String fixedValue, String publicKey, String certName, int envelopMode,
			String dgtlEnvlp, String contextId, String certNameEnv, String certPK) throws SVSException {
		if (rootKeyA == null || rootKeyA.isEmpty()) {
			logger.severe("根密钥A不能为空或长度为0");
			throw new SVSException("根密钥A不能为空或长度为0", SwError.SWR_INVALID_PARAMETERS);
		}
		byte[] rootKey_a = rootKeyA.getBytes(Charset.defaultCharset());
		// Each root key part must be exactly 32 bytes of hex text. The same rule is repeated for B
		// and C below.
		if (rootKey_a.length != 32) {
			String errMsg = String.format("根密钥A长度错误[%d]", rootKey_a.length);
			logger.severe(errMsg);
			throw new SVSException(errMsg, SwError.SWR_INVALID_PARAMETERS);
		}

		if (!Bytes.checkBytesHex(rootKey_a)) {
			logger.severe("根密钥A需要是Hex编码");
			throw new SVSException("根密钥A需要是Hex编码", SwError.SWR_INVALID_PARAMETERS);
		}

		if (rootKeyB == null || rootKeyB.isEmpty()) {
			logger.severe("根密钥B不能为空");
			throw new SVSException("根密钥B不能为空或长度为0", SwError.SWR_INVALID_PARAMETERS);
		}
		byte[] rootKey_b = rootKeyB.getBytes(Charset.defaultCharset());
		if (rootKey_b.length != 32) {
			String errMsg = String.format("根密钥B长度错误[%d]", rootKey_b.length);
			logger.severe(errMsg);
			throw new SVSException(errMsg, SwError.SWR_INVALID_PARAMETERS);
		}

		if (!Bytes.checkBytesHex(rootKey_b)) {
			logger.severe("根密钥B需要是Hex编码");
			throw new SVSException("根密钥B需要是Hex编码", SwError.SWR_INVALID_PARAMETERS);
		}

		if (rootKeyC == null || rootKeyC.isEmpty()) {
			logger.severe("根密钥C不能为空或长度为0");
			throw new SVSException("根密钥C不能为空或长度为0", SwError.SWR_INVALID_PARAMETERS);
		}
		byte[] rootKey_c = rootKeyC.getBytes(Charset.defaultCharset());
		if (rootKey_c.length != 32) {
			String errMsg = String.format("根密钥C长度错误[%d]", rootKey_c.length);
			logger.severe(errMsg);
			throw new SVSException(errMsg, SwError.SWR_INVALID_PARAMETERS);
		}

		if (!Bytes.checkBytesHex(rootKey_c)) {
			logger.severe("根密钥C需要是Hex编码");
			throw new SVSException("根密钥C需要是Hex编码", SwError.SWR_INVALID_PARAMETERS);
		}

		if (wallet == null || wallet.isEmpty()) {
			logger.severe("钱包ID不能为空或长度为0");
			throw new SVSException("钱包ID不能为空或长度为0", SwError.SWR_INVALID_PARAMETERS);
		}

		byte[] wallet_id = wallet.getBytes(Charset.defaultCharset());
		// The wallet code must be 16 bytes of hex text.
		if (wallet_id.length != 16) {
			String errMsg = String.format("钱包关联码长度错误[%d]", wallet_id.length);
			logger.severe(errMsg);
			throw new SVSException(errMsg, SwError.SWR_INVALID_PARAMETERS);
		}

		if (!Bytes.checkBytesHex(wallet_id)) {
			logger.severe("钱包关联码需要是Hex编码");
			throw new SVSException("钱包关联码需要是Hex编码", SwError.SWR_INVALID_PARAMETERS);
		}

		byte[] fixed_val = null;
		if (fixedValue == null || fixedValue.isEmpty()) {
			logger.severe("固定值不能为空或长度为0");
			throw new SVSException("固定值不能为空或长度为0", SwError.SWR_INVALID_PARAMETERS);
		} else if (!fixedValue.equals("8000000000000000")) {
			logger.severe("固定值不正确");
			throw new SVSException("固定值不正确", SwError.SWR_INVALID_PARAMETERS);
		} else {
			fixed_val = fixedValue.getBytes(Charset.defaultCharset());
			if (fixed_val.length != 16) {
				String errMsg = String.format("固定值长度错误[%d]", fixed_val.length);
				logger.severe(errMsg);
				throw new SVSException(errMsg, SwError.SWR_INVALID_PARAMETERS);
			}
		}
		byte[] pub_key = null;
		byte[] app_id = null;
		// trim() makes a whitespace-only value count as absent. So a public key of "   " with no
		// certificate name fails as "both missing", and one of the two must carry real text.
		if ((publicKey == null || publicKey.trim().isEmpty()) && (certName == null || certName.trim().isEmpty())) {
			logger.severe("公钥和证书名不能为空或长度为0");
			throw new SVSException("公钥和证书名不能为空或长度为0", SwError.SWR_INVALID_PARAMETERS);
		} else if (publicKey != null && !publicKey.trim().isEmpty() && certName != null && !certName.trim().isEmpty()) {
			logger.severe("公钥和证书名同时只存在一个,不能同时存在");
			throw new SVSException("公钥和证书名同时只存在一个,不能同时存在", SwError.SWR_INVALID_PARAMETERS);
		} else if (publicKey != null && !publicKey.trim().isEmpty()) {
			pub_key = publicKey.getBytes(Charset.defaultCharset());
			// 128 hex chars encode 64 bytes of key material. The length is checked before the hex
			// test.
			if (pub_key.length != 128) {
				String errMsg = String.format("公钥长度错误[%d]", pub_key.length);
				logger.severe(errMsg);
				throw new SVSException(errMsg, SwError.SWR_INVALID_PARAMETERS);
			}

			if (!Bytes.checkBytesHex(pub_key)) {
				logger.severe("公钥需要是Hex编码");
				throw new SVSException("公钥需要是Hex编码", SwError.SWR_INVALID_PARAMETERS);
			}
		} else {
			// The certificate name must be under 128 bytes. 128 is rejected here, whereas the _SYS
			// and _RH variants allow it.
			app_id = certName.getBytes(Charset.defaultCharset());
			if (app_id.length >= 128) {
				String errMsg = String.format("证书应用名长度错误[%d]", app_id.length);
				logger.severe(errMsg);
				throw new SVSException(errMsg, SwError.SWR_INVALID_PARAMETERS);
			}
		}

		// These defaults reach SVSCmd whenever no envelope is given: null envelope, empty context
		// id, and null name and certificate. So the envelope-related arguments differ in shape
		// depending on whether dgtlEnvlp was supplied.
		byte[] dgtl_envlp = null;
		byte[] context_id = new byte[0];
		byte[] cert_name_env = null;
		byte[] cert_pk = null;

		// the envelope parameters are only checked when a digital envelope is given
		if (dgtlEnvlp != null && !dgtlEnvlp.trim().isEmpty()) {
			dgtl_envlp = dgtlEnvlp.getBytes(Charset.defaultCharset());
			// The context id is optional even with an envelope. When it is present, it must be 16
			// bytes of hex text, and otherwise it stays an empty array.
			if (contextId != null && !contextId.trim().isEmpty()) {
				context_id = contextId.getBytes(Charset.defaultCharset());
				if (context_id.length != 16) {
					String errMsg = String.format("钱包关联码长度错误[%d]", context_id.length);
					logger.severe(errMsg);
					throw new SVSException(errMsg, SwError.SWR_INVALID_PARAMETERS);
				}

				if (!Bytes.checkBytesHex(context_id)) {
					logger.severe("钱包关联码需要是Hex编码");
					throw new SVSException("钱包关联码需要是Hex编码", SwError.SWR_INVALID_PARAMETERS);
				}
			}

			// With an envelope, exactly one of a certificate name and a certificate must be given.
			// Both given fails here, and neither given fails in the else-branch.
			if (certNameEnv != null && !certNameEnv.trim().isEmpty()) {
				if (certPK != null && !certPK.trim().isEmpty()) {
					logger.severe("证书应用名不能与证书同时存在");
					throw new SVSException("证书应用名不能与证书同时存在", SwError.SWR_INVALID_PARAMETERS);
				}
				cert_name_env = certNameEnv.getBytes(Charset.defaultCharset());
				if (cert_name_env.length >= 128) {
					String errMsg = String.format("证书应用名长度错误[%d]", cert_name_env.length);
					logger.severe(errMsg);
					throw new SVSException(errMsg, SwError.SWR_INVALID_PARAMETERS);
				}
			} else {
				if (certPK == null || certPK.trim().isEmpty()) {
					logger.severe("证书应用名不能与证书同时为空");
					throw new SVSException("证书应用名不能与证书同时为空", SwError.SWR_INVALID_PARAMETERS);
				}
				cert_pk = certPK.getBytes(Charset.defaultCharset());
				// The size limit is applied to the String length (10240 chars), not to the encoded
				// byte length held in cert_pk.
				if (certPK.length() > 10240) {
					logger.severe("证书最大为10K");
					throw new SVSException("证书最大为10K", SwError.SWR_INVALID_PARAMETERS);
				}
			}
		}


		try {
			return SVSCmd.UnionAppDecAndEnvelopedMessage_EncKey(rootKey_a, rootKey_b, rootKey_c, wallet_id, fixed_val,
					pub_key, app_id, envelopMode, dgtl_envlp, context_id, cert_name_env, cert_pk);
		} catch (CryptoException e) {
			logger.severe("硬钱包个人化密钥加密错误: " + e.getMessage());
			throw new SVSException("硬钱包个人化密钥加密错误: " + e.getMessage(), e, e.getErrno());
		}
	}


    /**
     * Encrypts (encmode 0) or decrypts (encmode 1) an array of business data items in one SVSCmd
     * call and returns its map. Each item must be non-empty. Decryption also requires hex items
     * and a 64-char hex MAC value. For encryption the MAC is sent as an empty array. sm4Index is
     * forwarded unchecked.
     */
    @Override
	public Map<String, Object> UnionAppEncAndDecData(int encmode, int sm4Index, String[] inData, String macData)
			throws SVSException {
		if (encmode != 0 && encmode != 1) {
			String errMsg = String.format("不支持的加解密模式[0x%08x]", encmode);
			logger.severe(errMsg);
			throw new SVSException(errMsg, SwError.SWR_INVALID_PARAMETERS);
		}

		if (inData == null || inData.length == 0) {
			logger.severe("业务数据数组不能为空或长度为0");
			throw new SVSException("业务数据数组不能为空或长度为0", SwError.SWR_INVALID_PARAMETERS);
		}
		// Rows are filled in input order, so item i of inData becomes row i sent to SVSCmd.
		byte[][] in_cmdData = new byte[inData.length][];

		// Error messages use the zero-based index, so a null first item is reported as item 0.
		for (int i = 0; i < inData.length; i++) {
			if (inData[i] == null || inData[i].length() == 0) {
				logger.severe("第" + i + "个业务数据不能为空或长度为0");
				throw new SVSException("第" + i + "个业务数据不能为空或长度为0", SwError.SWR_INVALID_PARAMETERS);
			}
			in_cmdData[i] = inData[i].getBytes(Charset.defaultCharset());
		}
		// The hex test runs in a second pass, after every item has passed the emptiness test. With
		// inData {"zz", ""} in encmode 1, the error reported is the empty item 1, not the non-hex
		// item 0.
		if (encmode == 1) {
			for (int i = 0; i < in_cmdData.length; i++) {
				if (!Bytes.checkBytesHex(in_cmdData[i])) {
					logger.severe("解密时第" + i + "个业务数据需要是Hex编码");
					throw new SVSException("解密时第" + i + "个业务数据需要是Hex编码", SwError.SWR_INVALID_PARAMETERS);
				}
			}
		}
		byte[] mac_val = new byte[0];
		if (encmode == 1) {
			if (macData == null || macData.length() == 0) {
				logger.severe("MAC密文值不能为空或长度为0");
				throw new SVSException("MAC密文值不能为空或长度为0", SwError.SWR_INVALID_PARAMETERS);
			}
			mac_val = macData.getBytes(Charset.defaultCharset());
			// 64 hex characters correspond to 32 bytes of MAC data.
			if (mac_val.length != 64) {
				String errMsg = String.format("MAC密文值长度错误[%d]", mac_val.length);
				logger.severe(errMsg);
				throw new SVSException(errMsg, SwError.SWR_INVALID_PARAMETERS);
			}
			if (!Bytes.checkBytesHex(mac_val)) {
				logger.severe("MAC密文值需要是Hex编码");
				throw new SVSException("MAC密文值需要是Hex编码", SwError.SWR_INVALID_PARAMETERS);
			}
		}
		try {
			return SVSCmd.UnionAppEncAndDecData(encmode, sm4Index, in_cmdData, mac_val);
		} catch (CryptoException e) {
			logger.severe("业务数据加解密错误: " + e.getMessage());
			throw new SVSException("业务数据加解密错误: " + e.getMessage(), e, e.getErrno());
		}
	}

    /**
     * Validates a 32-hex-char master key, a hex check value of any length, and a non-empty array
     * of 32-hex-char derivation factors. It then asks SVSCmd to derive and export, and returns its
     * String unchanged. sm4Index is forwarded unchecked.
     */
    @Override
	public String UnionAppDeriveAndExport(String key, String checkVal, String[] drvFctor, int sm4Index)
			throws SVSException {
		if (key == null || key.length() == 0) {
			logger.severe("主密钥不能为空或长度为0");
			throw new SVSException("主密钥不能为空或长度为0", SwError.SWR_INVALID_PARAMETERS);
		}
		byte[] masKey = key.getBytes(Charset.defaultCharset());
		if (masKey.length != 32) {
			String errMsg = String.format("主密钥长度错误[%d]", masKey.length);
			logger.severe(errMsg);
			throw new SVSException(errMsg, SwError.SWR_INVALID_PARAMETERS);
		}

		if (!Bytes.checkBytesHex(masKey)) {
			logger.severe("主密钥需要是Hex编码");
			throw new SVSException("主密钥需要是Hex编码", SwError.SWR_INVALID_PARAMETERS);
		}

		if (checkVal == null || checkVal.length() == 0) {
			logger.severe("主密钥校验值不能为空或长度为0");
			throw new SVSException("主密钥校验值不能为空或长度为0", SwError.SWR_INVALID_PARAMETERS);
		}
		// Unlike the master key, the check value has no fixed length. Only its hex form is tested.
		byte[] macCV = checkVal.getBytes(Charset.defaultCharset());

		if (!Bytes.checkBytesHex(macCV)) {
			logger.severe("主密钥校验值需要是Hex编码");
			throw new SVSException("主密钥校验值需要是Hex编码", SwError.SWR_INVALID_PARAMETERS);
		}

		if (drvFctor == null || drvFctor.length == 0) {
			logger.severe("离散因子数组不能为空或长度为0");
			throw new SVSException("离散因子数组不能为空或长度为0", SwError.SWR_INVALID_PARAMETERS);
		}
		byte[][] scatterfact = new byte[drvFctor.length][];

		// Each factor is checked for emptiness, exact length and hex form before the next factor
		// is looked at. The first bad factor stops the loop, and its zero-based index appears in
		// the message.
		for (int i = 0; i < drvFctor.length; i++) {
			if (drvFctor[i] == null || drvFctor[i].length() == 0) {
				logger.severe("第" + i + "个离散因子不能为空或长度为0");
				throw new SVSException("第" + i + "个离散因子不能为空或长度为0", SwError.SWR_INVALID_PARAMETERS);
			}
			byte[] scatterbytes = drvFctor[i].getBytes(Charset.defaultCharset());
			if (scatterbytes.length != 32) {
				String errMsg = String.format("第[%d]个离散因子长度错误[%d]", i, scatterbytes.length);
				logger.severe(errMsg);
				throw new SVSException(errMsg, SwError.SWR_INVALID_PARAMETERS);
			}
			if (!Bytes.checkBytesHex(scatterbytes)) {
				logger.severe("第" + i + "个离散因子需要是Hex编码");
				throw new SVSException("第" + i + "个离散因子需要是Hex编码", SwError.SWR_INVALID_PARAMETERS);
			}
			// Only factors that passed all three checks are stored, so scatterfact never holds a
			// partly validated row.
			scatterfact[i] = scatterbytes;
		}
		try {
			return SVSCmd.UnionAppDeriveAndExport(masKey, macCV, scatterfact, sm4Index);
		} catch (CryptoException e) {
			logger.severe("离散卡片密钥并以安全报文方式导出错误: " + e.getMessage());
			throw new SVSException("离散卡片密钥并以安全报文方式导出错误: " + e.getMessage(), e, e.getErrno());
		}
	}

    /*
     * Overrides for symmetric encryption and decryption, enveloped messages, file handling,
     * random number generation and certificate chain lookup.
     */

    @Override
    public String UnionAppEncAndDecDataEx(String key, String checkVal, String data, int mode, int sm4Index, String iv) throws SVSException {
        // Validates a key ciphertext (32 hex chars), a hex check value, hex data, a mode of 1 or
        // 2, and a 32-hex-char IV, then calls SVSCmd and returns its String. The values are passed
        // as hex text bytes, not decoded. sm4Index is forwarded unchecked.
        if (key == null || key.length() == 0) {
            logger.severe("密钥密文不能为空或长度为0");
            throw new SVSException("密钥密文不能为空或长度为0", SwError.SWR_INVALID_PARAMETERS);
        }
        byte[] keyBytes = key.getBytes(Charset.defaultCharset());
        if (keyBytes.length != 32) {
            String errInfo = String.format("密钥密文长度错误[%d]", keyBytes.length);
            logger.severe(errInfo);
            throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
        }
        if (!Bytes.checkBytesHex(keyBytes)) {
            logger.severe("密钥密文需要是Hex编码");
            throw new SVSException("密钥密文需要是Hex编码", SwError.SWR_INVALID_PARAMETERS);
        }
        if (checkVal == null || checkVal.length() == 0) {
            logger.severe("密钥校验值不能为空或长度为0");
            throw new SVSException("密钥校验值不能为空或长度为0", SwError.SWR_INVALID_PARAMETERS);
        }

        byte[] checkValBytes = checkVal.getBytes(Charset.defaultCharset());
        if (!Bytes.checkBytesHex(checkValBytes)) {
            logger.severe("密钥校验值需要是Hex编码");
            throw new SVSException("密钥校验值需要是Hex编码", SwError.SWR_INVALID_PARAMETERS);
        }

        if (data == null || data.length() == 0) {
            logger.severe("待加密/解密的数据不能为空或长度为0");
            throw new SVSException("待加密/解密的数据不能为空或长度为0", SwError.SWR_INVALID_PARAMETERS);
        }
        // Data has no length limit here. Any non-empty hex text passes this layer.
        byte[] dataBytes = data.getBytes(Charset.defaultCharset());
        if (!Bytes.checkBytesHex(dataBytes)) {
            logger.severe("待加密/解密的数据需要是Hex编码");
            throw new SVSException("待加密/解密的数据需要是Hex编码", SwError.SWR_INVALID_PARAMETERS);
        }

        // Only 1 and 2 are accepted. The numbering differs from the 0 and 1 modes used by the
        // other wrappers above.
        if (!(mode == 1 || mode == 2)) {
            logger.severe("加解密模式错误");
            throw new SVSException("加解密模式错误", SwError.SWR_INVALID_PARAMETERS);
        }

        if (iv == null || iv.length() == 0) {
            logger.severe("初始化向量不能为空或长度为0");
            throw new SVSException("初始化向量不能为空或长度为0", SwError.SWR_INVALID_PARAMETERS);
        }

        byte[] ivBytes = iv.getBytes(Charset.defaultCharset());
        if (ivBytes.length != 32) {
            String errInfo = String.format("初始化向量长度错误[%d]", ivBytes.length);
            logger.severe(errInfo);
            throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
        }
        if (!Bytes.checkBytesHex(ivBytes)) {
            logger.severe("初始化向量需要是Hex编码");
            throw new SVSException("初始化向量需要是Hex编码", SwError.SWR_INVALID_PARAMETERS);
        }

        try {
            return SVSCmd.UnionAppEncAndDecDataEx(keyBytes, checkValBytes, dataBytes, mode, sm4Index, ivBytes);
        } catch (CryptoException e) {
            logger.severe("SM4算法加解密数据(WA/WB)错误: " + e.getMessage());
            throw new SVSException("SM4算法加解密数据(WA/WB)错误: " + e.getMessage(), e, e.getErrno());
        }
    }

    /**
     * Builds a digital envelope for data to the certificate named by appName and returns the DER
     * result as Base64 text.
     */
    @Override
    public String UnionAppEnvelopedMessage(byte[] data, String appName) throws SVSException {
        if (data == null || data.length == 0) {
            logger.severe("待加密原文为空");
            throw new SVSException("待加密原文为空", SwError.SWR_INVALID_PARAMETERS);
        }

        if (appName == null || appName.length() == 0) {
            logger.severe("证书名称为空");
            throw new SVSException("证书名称为空", SwError.SWR_INVALID_PARAMETERS);
        }

        // The 128 limit counts chars, so a name that encodes to more than 128 bytes under the
        // default charset can still pass.
        if (appName.length() > 128) {
            String errInfo = String.format("证书名称长度错误[%d]，长度小于%d字节", appName.length(), 128);
            logger.severe(errInfo);
            throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
        }

        // The decode path uses the same keyUsage value, SGD_SM2_1.
        int keyUsage = GlobalData.SGD_SM2_1;
        // SGD_SM4_CBC fixes the symmetric cipher of the envelope. The caller has no way to choose
        // another.
        int symmAlgorithm = GlobalData.SGD_SM4_CBC;

        try {
            byte[] derEnvelopedData = SVSCmd.UnionAppEnvelopedMessage(appName.getBytes(Charset.defaultCharset()),
                    keyUsage, symmAlgorithm, data);
            // SVSCmd returns DER bytes, and Base64 turns them into the text that
            // UnionAppDeEnvelopedMessage accepts back.
            return new String(Base64.encode(derEnvelopedData), Charset.defaultCharset());
        } catch (CryptoException e) {
            logger.severe("数字信封加密失败: " + e.getMessage());
            throw new SVSException("数字信封加密失败: " + e.getMessage(), e, e.getErrno());
        }
    }

    /**
     * Decodes a Base64 PKCS#7 envelope with the key of the named application and returns the
     * plaintext bytes.
     */
    @Override
    public byte[] UnionAppDeEnvelopedMessage(String p7envMess, String appName) throws SVSException {
        if (p7envMess == null || p7envMess.length() == 0) {
            logger.severe("PKCS7数字信封包为空");
            throw new SVSException("PKCS7数字信封包为空", SwError.SWR_INVALID_PARAMETERS);
        }

        if (appName == null || appName.length() == 0) {
            logger.severe("证书名称为空");
            throw new SVSException("证书名称为空", SwError.SWR_INVALID_PARAMETERS);
        }

        // The name length rule matches the encode side, counted in chars.
        if (appName.length() > 128) {
            String errInfo = String.format("证书名称长度错误[%d]，长度小于%d字节", appName.length(), 128);
            logger.severe(errInfo);
            throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
        }

        int decKeyUsage = GlobalData.SGD_SM2_1;

        // The text goes to Base64.decode without a prior checkBytesBase64 test, unlike
        // UnionAppRawVerify.
        byte[] derEnvelopedData = Base64.decode(p7envMess);

        try {
            return SVSCmd.saf_SM2_DecodeEnvelopedData(appName.getBytes(Charset.defaultCharset()), decKeyUsage, derEnvelopedData);
        } catch (CryptoException e) {
            logger.severe("数字信封解密失败: " + e.getMessage());
            throw new SVSException("数字信封解密失败: " + e.getMessage(), e, e.getErrno());
        }
    }

    /**
     * Encrypts or decrypts a whole file with a device SM4 key and writes the result to desFile. It
     * returns true once the output is written, and every failure is thrown instead. The output
     * file and its parent directories are created before the input is read. So when the input is
     * later rejected as too large, or the device call fails, an empty output file can remain.
     */
    @Override
    public boolean UnionAppEncOrDecFile(int sm4Index, String srcFile, int mode, String desFile) throws SVSException {
        if (!(mode == 1 || mode == 2)) {
            logger.severe("加解密模式错误");
            throw new SVSException("加解密模式错误", SwError.SWR_INVALID_PARAMETERS);
        }

        File file = new File(srcFile);
        File outFile = new File(desFile);
        // A missing or unreadable source is reported with the fixed code 16777234, before any
        // output file is created.
        if (!file.exists() || !file.canRead()) {
            logger.severe("文件不存在或不可读");
            throw new SVSException("文件不存在或不可读", 16777234);
        }
        FileInputStream fis = null;
        FileOutputStream fos = null;
        byte[] inData = null;
        try {
            if (!outFile.exists()) {
                // a bare file name has no parent directory to create
                if (outFile.getParentFile() != null && !outFile.getParentFile().exists()) {
                    if (!outFile.getParentFile().mkdirs()) {
                        throw new SVSException("输出文件创建失败");
                    }
                }
                // createNewFile is reached only when the file did not exist, so a false result
                // means it could not be created. An existing output file is overwritten later by
                // the FileOutputStream.
                if (!outFile.createNewFile()) {
                    throw new SVSException("输出文件创建失败");
                }
            }
            fis = new FileInputStream(file);
            // The buffer is sized from available(), and readFully then fills exactly that many
            // bytes or throws.
            inData = new byte[fis.available()];
            new java.io.DataInputStream(fis).readFully(inData);

            // The 3 * 1024 * 1024 = 3145728 byte limit is tested after the whole file is in
            // memory.
            if (inData.length > 3 * 1024 * 1024) {
                throw new SVSException("文件过大，不可超过3M", SwError.SWR_INVALID_PARAMETERS);
            }

            // The second argument is null. The key is chosen by sm4Index and the direction by
            // mode.
            byte[] outData = SVSCmd.UnionAppEncOrDecFile(inData, null, mode, sm4Index);

            fos = new FileOutputStream(outFile);
            fos.write(outData);
            fos.flush();
        } catch (IOException e) {
            logger.severe("文件解析失败: " + e.getMessage());
            throw new SVSException("文件解析失败: " + e.getMessage());
        } catch (CryptoException e) {
            logger.severe("SM4算法文件数据加解密失败: " + e.getMessage());
            throw new SVSException("SM4算法文件数据加解密失败: " + e.getMessage(), e, e.getErrno());
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    logger.severe(e.getMessage());
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    logger.severe(e.getMessage());
                }
            }
        }
        return true;
    }

    /**
     * Validates an envelope request over larger data and forwards it to SVSCmd. encmode,
     * algorithmID and keyMode are each 0 or 1. keyMode 1 needs both a key value and a check value.
     * encmode 1 needs an envelope key, and also a Base64 IV when algorithmID is 1. A certificate
     * name of 1 to 127 bytes is required. dataType must be 1 or 2 (only 2 for encmode 1). The
     * padding name is mapped to an int.
     */
    @Override
    public Map<String, byte[]> UnionAppDecAndEnvelopedMessage_BigData(int encmode, int algorithmID,
                                                                      int keyMode, byte[] keyValue, byte[] checkValue, byte[] DgtlEnvlp,
                                                                      byte[] iv, String certName, int dataType, byte[] inMessage, String padding) throws SVSException {
        if (encmode != 0 && encmode != 1) {
            logger.severe("encmode只能为0或者1");
            throw new SVSException("encmode只能为0或者1", SwError.SWR_INVALID_PARAMETERS);
        }
        if (algorithmID != 0 && algorithmID != 1) {
            logger.severe("algorithmID只能为0或者1");
            throw new SVSException("algorithmID只能为0或者1", SwError.SWR_INVALID_PARAMETERS);
        }
        if (keyMode != 0 && keyMode != 1) {
            logger.severe("对称密钥模式只能为0或者1");
            throw new SVSException("对称密钥模式只能为0或者1", SwError.SWR_INVALID_PARAMETERS);
        }
        // With keyMode 0, keyValue and checkValue may be null or empty. They are forwarded as
        // given, without being replaced by empty arrays.
        if ((keyMode == 1) && ((keyValue == null || keyValue.length == 0) || (checkValue == null || checkValue.length == 0))) {
            logger.severe("对称密钥模式为1(外带zek密钥)时，Zek密钥值和Zek密钥校验值不能为空");
            throw new SVSException("对称密钥模式为1(外带zek密钥)时，Zek密钥值和Zek密钥校验值不能为空", SwError.SWR_INVALID_PARAMETERS);
        }
        if (encmode == 1) { //解密时
            if (DgtlEnvlp == null || DgtlEnvlp.length == 0) {
                logger.severe("encmode为1(解密)时，解密时信封加密的密钥不能为空");
                throw new SVSException("encmode为1(解密)时，解密时信封加密的密钥不能为空", SwError.SWR_INVALID_PARAMETERS);
            }
            // 信封密钥可能带有 "02|" 前缀，校验其后的部分
            String tmp = new String(DgtlEnvlp, Charset.defaultCharset());
            // split takes a regex, so "02\\|" matches the literal "02|". For example, "02|AAAA"
            // splits into {"", "AAAA"} and "AAAA" is checked, while "AAAA" alone stays one element
            // and is checked whole. With more than one "02|", only the part between the first and
            // second occurrence is checked.
            String[] values = tmp.split("02\\|");
            byte[] DgtlEnvlpTmp = (values.length == 1) ? values[0].getBytes(Charset.defaultCharset()) :
                    values[1].getBytes(Charset.defaultCharset());
            // Only the part after the prefix is checked. The original DgtlEnvlp, prefix included,
            // is what SVSCmd receives.
            if (!Bytes.checkBytesBase64(DgtlEnvlpTmp)) {
                logger.severe("解密时信封加密的密钥需要是Base64编码");
                throw new SVSException("解密时信封加密的密钥需要是Base64编码", SwError.SWR_INVALID_PARAMETERS);
            }
            if (algorithmID == 1) {   // 在encmode=1,algorithmID=1时，iv不能为空(需要base64编码)
                if (iv == null || iv.length == 0) {
                    logger.severe("在encmode=1且algorithmID=1时iv不能为空");
                    throw new SVSException("在encmode=1且algorithmID=1时iv不能为空", SwError.SWR_INVALID_PARAMETERS);
                }
                if (!Bytes.checkBytesBase64(iv)) {
                    logger.severe("iv需要是Base64编码");
                    throw new SVSException("iv需要是Base64编码", SwError.SWR_INVALID_PARAMETERS);
                }
            }
        }
        // The length rule uses default-charset bytes. When the name is empty or 128 bytes or more,
        // the whole block is skipped and the error at the end of the method is thrown.
        byte[] certNameBytes = certName.getBytes(Charset.defaultCharset());
        if (certNameBytes.length != 0 && certNameBytes.length < 128) {   //含证书应用名
            if (dataType != 1 && dataType != 2) {   //参数错误
                logger.severe("dataType只能为1或者2");
                throw new SVSException("dataType只能为1或者2", SwError.SWR_INVALID_PARAMETERS);
            }
            // For encmode 1 the only accepted dataType is 2. For encmode 0 both 1 and 2 pass.
            if (encmode == 1 && dataType != 2) {
                logger.severe("dataType在encmode为1时固定为2");
                throw new SVSException("dataType在encmode为1时固定为2", SwError.SWR_INVALID_PARAMETERS);
            }
            // Decoding depends on content: any inMessage that passes the Base64 test is decoded,
            // and anything else is sent as raw bytes. So raw data that happens to consist only of
            // Base64 characters is also decoded.
            if (Bytes.checkBytesBase64(inMessage)) {
                inMessage = Base64.decode(inMessage); //原文的base64解码
            }
            int paddingType;
            if (padding != null && !padding.isEmpty()) {
                // The match ignores case. "pkcs#7padding" maps to 1, "PKCS#5PADDING" to 2 and
                // "NoPadding" to 0. Any other name, or an empty one, is rejected.
                if ("PKCS#7PADDING".equalsIgnoreCase(padding)) {
                    paddingType = 1; //PKCS7填充
                } else if ("PKCS#5PADDING".equalsIgnoreCase(padding)) {
                    paddingType = 2; //PKCS5填充
                } else if ("NOPADDING".equalsIgnoreCase(padding)) {
                    paddingType = 0; //无填充
                } else {
                    logger.severe("不支持的填充字段");
                    throw new SVSException("不支持的填充字段", SwError.SWR_INVALID_PARAMETERS);
                }
            } else {
                logger.severe("填充字段不能为空");
                throw new SVSException("填充字段不能为空", SwError.SWR_INVALID_PARAMETERS);
            }
            try {
                return SVSCmd.UnionAppDecAndEnvelopedMessage_BigData(encmode, algorithmID, keyMode,
                        keyValue, checkValue, DgtlEnvlp, iv, certNameBytes, dataType, inMessage, paddingType);
            } catch (CryptoException e) {
                logger.severe("数字信封加解密数据错误: " + e.getMessage());
                throw new SVSException("数字信封加解密数据错误: " + e.getMessage(), e, e.getErrno());
            }
        }
        // Reached only when the certificate name is empty or at least 128 bytes.
        String errInfo = String.format("证书应用名长度错误[%d]", certNameBytes.length);
        logger.severe(errInfo);
        throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
    }

    /**
     * Returns randLen random bytes from the device. Only a positive length is required here, with
     * no upper bound at this layer.
     */
    @Override
    public byte[] saf_GenRandom(int randLen) throws SVSException {
        if (randLen <= 0) {
            logger.severe("随机数长度必须大于零");
            throw new SVSException("随机数长度必须大于零", SwError.SWR_INVALID_PARAMETERS);
        }

        try {
            return SVSCmd.saf_GenRandom_Ex(randLen);
        } catch (CryptoException e) {
            logger.severe("生成随机数失败: " + e.getMessage());
            throw new SVSException("生成随机数失败: " + e.getMessage(), e, e.getErrno());
        }
    }

    /**
     * Returns the certificate chain for a key type and label. The label must be 1 to 128 chars and
     * is converted with ByteUtil.getBytesByCharset rather than the default-charset getBytes used
     * elsewhere.
     */
    @Override
    public byte[] getCertChain(int keyType, String keyLabel) throws SVSException {
        try {
            // checkKeyType throws its own SVSException. It is logged and rethrown unchanged, so
            // its message and code are kept.
            SVSUtils.checkKeyType(keyType);
        } catch (SVSException e) {
            logger.severe(e.getMessage());
            throw e;
        }

        if (keyLabel == null || keyLabel.length() == 0) {
            logger.severe("密钥标签为空");
            throw new SVSException("密钥标签为空", SwError.SWR_INVALID_PARAMETERS);
        }

        if (keyLabel.length() > 128) {
            String errInfo = String.format("密钥标签长度错误[%d]，长度小于%d字节", keyLabel.length(), 128);
            logger.severe(errInfo);
            throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
        }

        try {
            return SVSCmd.getCertChain(keyType, ByteUtil.getBytesByCharset(keyLabel));
        } catch (CryptoException e) {
            logger.severe("获取证书链错误: " + e.getMessage());
            throw new SVSException("获取证书链错误: " + e.getMessage(), e, e.getErrno());
        }
    }


	/**
	 * Same checks as getCertChain, but it returns the signing certificate for the key type and
	 * label. saf_EnumCertificates calls it for each listed certificate whose status is not 1.
	 */
	@Override
	public byte[] getCert(int keyType, String keyLabel) throws SVSException {
		try {
			// 验证密钥类型正确性
			SVSUtils.checkKeyType(keyType);
		} catch (SVSException e) {
			logger.severe(e.getMessage());
			throw e;
		}

		// 密钥标签：不能为空，长度不超过128字节
		if (keyLabel == null || keyLabel.length() == 0) {
			logger.severe("密钥标签为空");
			throw new SVSException("密钥标签为空", SwError.SWR_INVALID_PARAMETERS);
		}

		if (keyLabel.length() > 128) {
			String errInfo = String.format("密钥标签长度错误[%d]，长度小于%d字节", keyLabel.length(), 128);
			logger.severe(errInfo);
			throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
		}

		byte[] signCert = null;
		try {
			signCert = SVSCmd.getSignCert(keyType, ByteUtil.getBytesByCharset(keyLabel));
		} catch (CryptoException e) {
			logger.severe("获取证书错误: " + e.getMessage());
			throw new SVSException("获取证书错误: " + e.getMessage(), e, e.getErrno());
		}

		return signCert;
	}

	/**
	 * Computes a digest in one call by running saf_HashInit, saf_HashUpdate and saf_HashFinal of
	 * this class, so it follows whichever hash mode Profile selects. Any SVSException from the
	 * three steps is wrapped again with a prefix and the original errno, so a failure message
	 * carries both this prefix and the inner one.
	 */
	@Override
	public byte[] saf_Hash(int algoType, byte[] data, byte[] publicKey, byte[] userID) throws SVSException {
		// 待HASH的数据不可为空
		if (data == null || data.length == 0) {
			logger.severe("数据不能为空");
			throw new SVSException("数据不能为空", SwError.SWR_INVALID_PARAMETERS);
		}

		byte[] digest;
		try {
			HashContext ctx = saf_HashInit(algoType, publicKey, userID);
			saf_HashUpdate(ctx, data);
			digest = saf_HashFinal(ctx);
		} catch (SVSException e) {
			logger.severe("HASH运算失败: " + e.getMessage());
			throw new SVSException("HASH运算失败: " + e.getMessage(), e, e.getErrno());
		}

		return digest;
	}

	/**
	 * Creates a hash context in one of two forms, chosen by Profile.getHashMode(). Mode 0 keeps a
	 * local Digest object. Any other mode keeps an opaque device context byte array plus the
	 * algorithm id. For algorithm 1 with both a public key and a user id, the key and id are bound
	 * into the hash first. saf_HashUpdate and saf_HashFinal each read the mode again on their own,
	 * so the Profile mode must not change while a context is in use.
	 */
	@Override
	public HashContext saf_HashInit(int algorithmType, byte[] publicKey, byte[] userID) throws SVSException {
		HashContext hashContext = new HashContext();
		try {
			// SM3：公钥和id必须同时为空或同时不为空
			if (algorithmType == 1) {
				// The public key and the id must come as a pair. For example, a 65-byte key with a
				// null userID fails, and so does an empty key with a non-empty id. The rule
				// applies only when algorithmType is 1.
				if (((publicKey == null || publicKey.length == 0) && userID != null && userID.length > 0) ||
						(publicKey != null && publicKey.length > 0 && (userID == null || userID.length == 0))) {
					logger.severe("SM3算法公钥或id错误");
					throw new SVSException("SM3算法公钥或id错误：", SwError.SWR_INVALID_PARAMETERS);
				}
			}
			if (Profile.getHashMode() == 0) {
				// The cast to SM3Digest below depends on HashFactory returning that type for
				// algorithm 1.
				Digest d = HashFactory.getInstance(algorithmType);
				// 通过userId和publicKey初始化
				// 计算ZA
				if (algorithmType == 1 &&
						(publicKey != null && publicKey.length > 0) &&
						(userID != null && userID.length > 0)) {
					logger.log(Level.INFO, "sm3 with pubkey and userID");
					// d2i_sm2Pubkey turns the caller's key encoding into the layout read below: X
					// is bytes 1 to 32 and Y is bytes 33 to 64, so byte 0 is skipped.
					publicKey = SVSUtils.d2i_sm2Pubkey(publicKey);
					byte[] xBuf = Bytes.subbytes(publicKey, 1, 32);
					byte[] yBuf = Bytes.subbytes(publicKey, 33, 32);
					BigInteger x = BigIntegerUtil.toPositiveInteger(xBuf);
					BigInteger y = BigIntegerUtil.toPositiveInteger(yBuf);
					SM3Digest sm3 = (SM3Digest) d;
					sm3.addId(x, y, userID);
				}
				// Only the local Digest is stored in mode 0. The id and context fields of the
				// HashContext stay unset, which is why Update and Final must run in the same mode.
				hashContext.setDigest(d);
			} else {
				byte[] hashCtxVal = null;
				if (algorithmType == 1 &&
						(publicKey != null && publicKey.length > 0) &&
						(userID != null && userID.length > 0)) {
					logger.log(Level.INFO, "sm3 with pubkey and userID");
					byte[] pubKeySt = SVSUtils.d2i_sm2Pubkey(publicKey);
					// 公钥结构：4字节位长 + X + Y
					byte[] pubKeyPac = new byte[68];
					// The packed key holds bits.length bytes of bit length (four in the 68-byte
					// layout), then the key bytes after byte 0. A 65-byte decoded key fills
					// positions 4 to 67: 4 + 64 = 68.
					byte[] bits = Bytes.int2bytes(256);
					System.arraycopy(bits, 0, pubKeyPac, 0, bits.length);
					System.arraycopy(pubKeySt, 1, pubKeyPac, bits.length, pubKeySt.length - 1);

					publicKey = pubKeyPac;
					// The device receives the packed key and the raw id. In the else-branch both
					// are null, even if only the non-SM3 algorithm makes them irrelevant.
					hashCtxVal = SVSCmd.sdf_HashInit(algorithmType, publicKey, userID);
				} else {
					// 不带公钥和id的摘要
					hashCtxVal = SVSCmd.sdf_HashInit(algorithmType, null, null);
				}
				// Storing the id is required because sdf_HashUpdate and sdf_HashFinal take it
				// again on every call.
				hashContext.setHashAlgorithmID(algorithmType);
				hashContext.setHashContext(hashCtxVal);
			}
		} catch (CryptoException e) {
			logger.severe("杂凑运算初始化失败：" + e.getMessage());
			throw new SVSException("杂凑运算初始化失败：" + e.getMessage(), e, e.getErrno());
		}
		return hashContext;
	}

	/**
	 * Feeds data into a context made by saf_HashInit, in the same hash mode. Locally the Digest is
	 * updated directly. In device mode the data is sent in pieces of at most 30 * 1024 = 30720
	 * bytes, and each call returns the context bytes for the next piece.
	 */
	@Override
	public void saf_HashUpdate(HashContext hashContext, byte[] data) throws SVSException {
		if (hashContext == null) {
			logger.severe("杂凑上下文不能为空");
			throw new SVSException("杂凑上下文不能为空", SwError.SWR_INVALID_PARAMETERS);
		}

		// 待HASH的数据不可为空
		if (data == null || data.length == 0) {
			logger.severe("数据不能为空");
			throw new SVSException("数据不能为空", SwError.SWR_INVALID_PARAMETERS);
		}

		try {
			// 本机模式
			if (Profile.getHashMode() == 0) {
				hashContext.getDigest().update(data, 0, data.length);
			}
			// 远程模式
			else {
				byte[] hashCtxVal = hashContext.getHashContext();
				// For example, 70000 bytes go out as pieces of 30720, 30720 and 8560 bytes.
				int count = 30 * 1024;
				int len = data.length;
				while (len > 0) {
					byte[] tmpData = null;
					// The offset comes from what is left: with 70000 bytes and len 39280
					// remaining, index is 30720.
					int index = data.length - len;
					if (len >= count) {
						tmpData = Arrays.copyOfRange(data, index, index + count);
						len -= count;
					} else {
						tmpData = Arrays.copyOfRange(data, index, index + len);
						len -= len;
					}

					// Each result replaces hashCtxVal, so the pieces are chained in order.
					// Swapping two pieces would give a different digest.
					hashCtxVal = SVSCmd.sdf_HashUpdate(hashContext.getHashAlgorithmID(), tmpData, hashCtxVal);
				}

				// The context is stored only after all pieces succeed. If a device call fails
				// midway, the HashContext still holds its value from before this call.
				hashContext.setHashContext(hashCtxVal);
			}
		} catch (CryptoException e) {
			logger.severe("杂凑运算更新数据失败: " + e.getMessage());
			throw new SVSException("杂凑运算更新数据失败: " + e.getMessage(), e, e.getErrno());
		}
	}

	/**
	 * Finishes the digest. Locally the Digest writes getDigestSize() bytes into a new array. In
	 * device mode the stored id and context bytes go to sdf_HashFinal.
	 */
	@Override
	public byte[] saf_HashFinal(HashContext hashContext) throws SVSException {
		if (hashContext == null) {
			logger.severe("杂凑上下文不能为空");
			throw new SVSException("杂凑上下文不能为空", SwError.SWR_INVALID_PARAMETERS);
		}

		byte[] digest = null;
		try {
			// 本机运算
			if (Profile.getHashMode() == 0) {
				digest = new byte[hashContext.getDigest().getDigestSize()];
				hashContext.getDigest().doFinal(digest, 0);
			}
			// 远程模式
			else {
				digest = SVSCmd.sdf_HashFinal(hashContext.getHashAlgorithmID(), hashContext.getHashContext());
			}
		} catch (CryptoException e) {
			logger.severe("杂凑运算结束失败: " + e.getMessage());
			throw new SVSException("杂凑运算结束失败: " + e.getMessage(), e, e.getErrno());
		}

		return digest;
	}

	/**
	 * Encrypts up to 136 bytes with an SM2 public key passed directly by the caller. The key must
	 * be non-empty and algorithmID must pass checkAsymm for the SGD_SM2 family, checked in that
	 * order before the data.
	 */
	@Override
	public byte[] saf_EccPublicKeyEnc(byte[] publicKey, int algorithmID, byte[] data) throws SVSException {
		// 公钥不能为空
		if (publicKey == null || publicKey.length == 0) {
			logger.severe("公钥不能为空");
			throw new SVSException("公钥不能为空", SwError.SWR_INVALID_PARAMETERS);
		}

		// 验证非对称算法标识的正确性
		try {
			SVSUtils.checkAsymm(algorithmID, GlobalData.SGD_SM2);
		} catch (SVSException e) {
			logger.severe(e.getMessage());
			throw e;
		}

		// 输入缓冲区不可以为空，长度不可以超过指定长度
		if (data == null || data.length == 0) {
			logger.severe("明文数据不能为空");
			throw new SVSException("明文数据不能为空", SwError.SWR_INVALID_PARAMETERS);
		}
		// The limit is 136 bytes. Exactly 136 passes and 137 fails.
		if (data.length > 136) {
			String errInfo = String.format("数据长度不超过136[%d]", data.length);
			logger.severe(errInfo);
			throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
		}

		try {
			return SVSCmd.saf_Sm2PublicKeyEnc(publicKey, algorithmID, data);
		} catch (CryptoException e) {
			logger.severe("ECC公钥加密失败：" + e.getMessage());
			throw new SVSException("ECC公钥加密失败：" + e.getMessage(), e, e.getErrno());
		}
	}

	/**
	 * Same as saf_EccPublicKeyEnc, but the public key comes from a certificate, and
	 * SVSCmd.sm2EncryptData is called. The 136-byte data limit is the same.
	 */
	@Override
	public byte[] saf_EccPublicKeyEncByCert(byte[] certificate, int algorithmID, byte[] data) throws SVSException {
		// 数字证书不能为空
		if (certificate == null || certificate.length == 0) {
			logger.severe("数字证书不能为空");
			throw new SVSException("数字证书不能为空", SwError.SWR_INVALID_PARAMETERS);
		}

		// 验证非对称算法标识的正确性
		try {
			SVSUtils.checkAsymm(algorithmID, GlobalData.SGD_SM2);
		} catch (SVSException e) {
			logger.severe(e.getMessage());
			throw e;
		}

		// 输入缓冲区不可以为空，长度不可以超过指定长度
		if (data == null || data.length == 0) {
			logger.severe("明文数据不能为空");
			throw new SVSException("明文数据不能为空", SwError.SWR_INVALID_PARAMETERS);
		}
		if (data.length > 136) {
			String errInfo = String.format("数据长度不超过136[%d]", data.length);
			logger.severe(errInfo);
			throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
		}

		try {
			return SVSCmd.sm2EncryptData(certificate, algorithmID, data);
		} catch (CryptoException e) {
			logger.severe("基于证书的ECC公钥加密失败：" + e.getMessage());
			throw new SVSException("基于证书的ECC公钥加密失败：" + e.getMessage(), e, e.getErrno());
		}
	}

	/**
	 * Decrypts SM2 ciphertext with the private key in a named container. The container name must
	 * be 1 to CONTAINERNAME_LEN_MAX bytes. The key usage is checked last, after the data. Unlike
	 * the signing methods, no checkKeyAccessStatus call is made here.
	 */
	@Override
	public byte[] saf_EccPrivateKeyDec(byte[] containerName, int algorithmID, byte[] data) throws SVSException {
		// 密钥容器名
		if (containerName == null || containerName.length == 0) {
			logger.severe("密钥容器名不能为空");
			throw new SVSException("密钥容器名不能为空", SwError.SWR_INVALID_PARAMETERS);
		}

		// 密钥容器名长度不超过128字节
		if (containerName.length > CONTAINERNAME_LEN_MAX) {
			String errInfo = String.format("密钥容器长度错误[%d]，长度小于%d字节", containerName.length, CONTAINERNAME_LEN_MAX);
			logger.severe(errInfo);
			throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
		}

		// 密文数据不能为空
		if (data == null || data.length == 0) {
			logger.severe("密文数据不能为空");
			throw new SVSException("密文数据不能为空", SwError.SWR_INVALID_PARAMETERS);
		}

		// 验证密钥使用权限的正确性
		try {
			SVSUtils.checkKeyUsage(algorithmID, GlobalData.SGD_SM2);
		} catch (SVSException e) {
			logger.severe(e.getMessage());
			throw e;
		}

		try {
			return SVSCmd.sm2DecryptData(containerName, algorithmID, data);
		} catch (CryptoException e) {
			logger.severe("ECC私钥解密失败：" + e.getMessage());
			throw new SVSException("ECC私钥解密失败：" + e.getMessage(), e, e.getErrno());
		}
	}

	/**
	 * Returns SVSCmd's verdict on a certificate as a boolean. A false result is returned as is,
	 * and only device errors become exceptions.
	 */
	@Override
	public boolean saf_VerifyCertificate(byte[] userCert) throws SVSException {
		boolean result = false;
		// 数字证书不可为空
		if (userCert == null || userCert.length == 0) {
			logger.severe("用户证书不能为空");
			throw new SVSException("用户证书不能为空", SwError.SWR_INVALID_PARAMETERS);
		}

		try {
			result = SVSCmd.saf_VerifyCertificate(userCert);
		} catch (CryptoException e) {
			logger.severe("验证用户证书失败: " + e.getMessage());
			throw new SVSException("验证用户证书失败: " + e.getMessage(), e, e.getErrno());
		}

		return result;
	}

	/**
	 * Returns the RSA public key of a container. The container name is limited to
	 * CONTAINERNAME_LEN_MAX bytes, and the key usage is checked against the SGD_RSA family.
	 */
	@Override
	public byte[] saf_GetRsaPublicKey(byte[] containerName, int keyUsage) throws SVSException {
		// 密钥容器名：不能为空，长度不超过128字节
		if (containerName == null || containerName.length == 0) {
			logger.severe("密钥标签为空");
			throw new SVSException("密钥标签为空", SwError.SWR_INVALID_PARAMETERS);
		}
		if (containerName.length > CONTAINERNAME_LEN_MAX) {
			String errInfo = String.format("密钥容器长度错误[%d]，长度小于%d字节", containerName.length, CONTAINERNAME_LEN_MAX);
			logger.severe(errInfo);
			throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
		}

		// 验证密钥使用权限的正确性
		try {
			// RSA key usage is checked against SGD_RSA. ECC methods use SGD_SM2.
			SVSUtils.checkKeyUsage(keyUsage, GlobalData.SGD_RSA);
		} catch (SVSException e) {
			logger.severe(e.getMessage());
			throw e;
		}

		byte[] publicKey = null;
		try {
			publicKey = SVSCmd.saf_GetRsaPublicKey(containerName, keyUsage);
		} catch (CryptoException e) {
			logger.severe("获取出符合PKCS1的RSA公钥失败: " + e.getMessage());
			throw new SVSException("获取出符合PKCS1的RSA公钥失败: " + e.getMessage(), e, e.getErrno());
		}

		return publicKey;
	}

	/**
	 * Returns the SM2 public key of a container, with the usage checked against SGD_SM2.
	 * saf_EccSign, saf_GetEccPublicKey_BitStr and the hash path of
	 * saf_SM2_EncodeSignedData_Detached call it, so its checks also run for them.
	 */
	@Override
	public byte[] saf_GetEccPublicKey(byte[] containerName, int keyUsage) throws SVSException {
		// 密钥容器名：不能为空，长度不超过128字节
		if (containerName == null || containerName.length == 0) {
			logger.severe("容器名为空");
			throw new SVSException("容器名为空", SwError.SWR_INVALID_PARAMETERS);
		}
		if (containerName.length > CONTAINERNAME_LEN_MAX) {
			String errInfo = String.format("密钥容器长度错误[%d]，长度小于%d字节", containerName.length, CONTAINERNAME_LEN_MAX);
			logger.severe(errInfo);
			throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
		}

		// 验证密钥使用权限的正确性
		try {
			SVSUtils.checkKeyUsage(keyUsage, GlobalData.SGD_SM2);
		} catch (SVSException e) {
			logger.severe(e.getMessage());
			throw e;
		}

		byte[] sm2PubKey;
		try {
			sm2PubKey = SVSCmd.saf_GetSM2PublicKey(containerName, keyUsage);
		} catch (CryptoException e) {
			logger.severe("取出SM2公钥失败: " + e.getMessage());
			throw new SVSException("取出SM2公钥失败: " + e.getMessage(), e, e.getErrno());
		}

		return sm2PubKey;
	}


	/**
	 * Signs and envelopes data in one PKCS#7 structure. The checks run in order: container access
	 * and name, signing usage and digest (RSA family), signer certificate, receiver certificate,
	 * symmetric algorithm, data.
	 */
	@Override
	public byte[] saf_Pkcs7_EncodeData(byte[] signContainerName, int signKeyUsage,
									   byte[] signerCertificate, int digestAlgorithms,
									   byte[] encCertificate, int symmAlgorithm, byte[] data)
			throws SVSException {
		// checkKeyAccessStatus runs before the null and length tests, so it receives the container
		// name unvalidated. The same order is used by the other methods that call it.
		SVSUtils.checkKeyAccessStatus(signContainerName);

		// 签名私钥的容器名不可为空，长度不超过128字节
		if (signContainerName == null || signContainerName.length == 0) {
			logger.severe("签名私钥的容器名为空");
			throw new SVSException("签名私钥的容器名为空", SwError.SWR_INVALID_PARAMETERS);
		}
		if (signContainerName.length > CONTAINERNAME_LEN_MAX) {
			String errInfo = String.format("密钥容器长度错误[%d]，长度小于%d字节", signContainerName.length, CONTAINERNAME_LEN_MAX);
			logger.severe(errInfo);
			throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
		}

		// 验证密钥使用权限的正确性
		try {
			SVSUtils.checkKeyUsage(signKeyUsage, GlobalData.SGD_RSA);
		} catch (SVSException e) {
			logger.severe(e.getMessage());
			throw e;
		}

		// 签名者证书不能为NULL
		if (signerCertificate == null || signerCertificate.length == 0) {
			logger.severe("签名者证书为空");
			throw new SVSException("签名者证书为空", SwError.SWR_INVALID_PARAMETERS);
		}


		// 验证摘要算法的正确性
		try {
			SVSUtils.checkDigestAlg(digestAlgorithms, GlobalData.SGD_RSA);
		} catch (SVSException e) {
			logger.severe(e.getMessage());
			throw e;
		}

		// 接收者证书
		if (encCertificate == null || encCertificate.length == 0) {
			logger.severe("接收者证书为空");
			throw new SVSException("接收者证书为空", SwError.SWR_INVALID_PARAMETERS);
		}

		// 验证对称算法标识
		try {
			SVSUtils.checkSymmAlg(symmAlgorithm);
		} catch (SVSException e) {
			logger.severe(e.getMessage());
			throw e;
		}

		// 原始数据不能为空
		if (data == null || data.length == 0) {
			logger.severe("原始数据为空");
			throw new SVSException("原始数据为空", SwError.SWR_INVALID_PARAMETERS);
		}

		try {
			return SVSCmd.saf_Pkcs7_EncodeData(signContainerName, signKeyUsage, signerCertificate,
					digestAlgorithms, encCertificate, symmAlgorithm, data);
		} catch (CryptoException e) {
			logger.severe("编码PKCS7格式的带签名的数字信封数据失败: " + e.getMessage());
			throw new SVSException("编码PKCS7格式的带签名的数字信封数据失败: " + e.getMessage(), e, e.getErrno());
		}
	}


	/**
	 * Decodes a signed-and-enveloped PKCS#7 package with the private key in a named container and
	 * returns the decoded data with its signature information as P7VerifyData.
	 */
	@Override
	public P7VerifyData saf_Pkcs7_DecodeData(byte[] decContainerName, int decKeyUsage, byte[] derP7Data)
			throws SVSException
	{
		SVSUtils.checkKeyAccessStatus(decContainerName);
		if (decContainerName == null || decContainerName.length == 0) {
			logger.severe("解密用私钥的容器名为空");
			throw new SVSException("解密用私钥的容器名为空", SwError.SWR_INVALID_PARAMETERS);
		}
		if (decContainerName.length > CONTAINERNAME_LEN_MAX) {
			String errInfo = String.format("密钥容器长度错误[%d]，长度小于%d字节",
					decContainerName.length, CONTAINERNAME_LEN_MAX);
			logger.severe(errInfo);
			throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
		}
		try {
			// The PKCS#7 methods pass SGD_RSA as the second argument, and the SM2 methods pass
			// SGD_SM2. A new method should use the value of its own family.
			SVSUtils.checkKeyUsage(decKeyUsage, GlobalData.SGD_RSA);
		} catch (SVSException e) {
			logger.severe(e.getMessage());
			throw e;
		}
		if (derP7Data == null || derP7Data.length == 0) {
			logger.severe("编码后的数据为空");
			throw new SVSException("编码后的数据为空", SwError.SWR_INVALID_PARAMETERS);
		}
		try {
			return SVSCmd.saf_Pkcs7_DecodeData(decContainerName, decKeyUsage, derP7Data);
		} catch (CryptoException e) {
			logger.severe("解码PKCS7格式的带签名的数字信封数据失败: " + e.getMessage());
			throw new SVSException("解码PKCS7格式的带签名的数字信封数据失败: " + e.getMessage(), e, e.getErrno());
		}
	}

	/**
	 * Produces a PKCS#7 signed-data package with the key in a named container. Container access,
	 * name length, usage and digest (RSA family) and data are checked. The signer certificate is
	 * passed through without a check here, unlike in saf_Pkcs7_EncodeData.
	 */
	@Override
	public byte[] saf_Pkcs7_EncodeSignedData(byte[] signContainerName, int signKeyUsage, byte[] signerCertificate,
			int digestAlgorithms, byte[] data)
			throws SVSException
	{
		SVSUtils.checkKeyAccessStatus(signContainerName);
		if (signContainerName == null || signContainerName.length == 0) {
			logger.severe("签名私钥的容器名为空");
			throw new SVSException("签名私钥的容器名为空", SwError.SWR_INVALID_PARAMETERS);
		}
		if (signContainerName.length > CONTAINERNAME_LEN_MAX) {
			String errInfo = String.format("密钥容器长度错误[%d]，长度小于%d字节",
					signContainerName.length, CONTAINERNAME_LEN_MAX);
			logger.severe(errInfo);
			throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
		}
		try {
			SVSUtils.checkKeyUsage(signKeyUsage, GlobalData.SGD_RSA);
		} catch (SVSException e) {
			logger.severe(e.getMessage());
			throw e;
		}
		try {
			SVSUtils.checkDigestAlg(digestAlgorithms, GlobalData.SGD_RSA);
		} catch (SVSException e) {
			logger.severe(e.getMessage());
			throw e;
		}
		if (data == null || data.length == 0) {
			logger.severe("原始数据为空");
			throw new SVSException("原始数据为空", SwError.SWR_INVALID_PARAMETERS);
		}
		try {
			return SVSCmd.saf_Pkcs7_EncodeSignedData(signContainerName, signKeyUsage,
					signerCertificate, digestAlgorithms, data);
		} catch (CryptoException e) {
			logger.severe("编码PKCS7格式的签名数据失败: " + e.getMessage());
			throw new SVSException("编码PKCS7格式的签名数据失败: " + e.getMessage(), e, e.getErrno());
		}
	}


	/**
	 * Decodes a PKCS#7 signed-data package. Only emptiness is checked, and the content and
	 * signature checks are left to SVSCmd.
	 */
	@Override
	public P7VerifyData saf_Pkcs7_DecodeSignedData(byte[] derP7SignedData) throws SVSException {
		if (derP7SignedData == null || derP7SignedData.length == 0) {
			logger.severe("签名后的数据为空");
			throw new SVSException("签名后的数据为空", SwError.SWR_INVALID_PARAMETERS);
		}
		try {
			return SVSCmd.saf_Pkcs7_DecodeSignedData(derP7SignedData);
		} catch (CryptoException e) {
			logger.severe("解码PKCS7格式的签名数据失败: " + e.getMessage());
			throw new SVSException("解码PKCS7格式的签名数据失败: " + e.getMessage(), e, e.getErrno());
		}
	}

	/**
	 * Builds a PKCS#7 enveloped-data package for the receiver certificate. No private key is
	 * involved, so there is no container or access check.
	 */
	@Override
	public byte[] saf_Pkcs7_EncodeEnvelopedData(byte[] data, byte[] encCertificate, int symmAlgorithm)
			throws SVSException
	{
		if (data == null || data.length == 0) {
			logger.severe("需要做数字信封的数据为空");
			throw new SVSException("需要做数字信封的数据为空", SwError.SWR_INVALID_PARAMETERS);
		}
		if (encCertificate == null || encCertificate.length == 0) {
			logger.severe("接收者证书为空");
			throw new SVSException("接收者证书为空", SwError.SWR_INVALID_PARAMETERS);
		}
		try {
			SVSUtils.checkSymmAlg(symmAlgorithm);
		} catch (SVSException e) {
			logger.severe(e.getMessage());
			throw e;
		}
		try {
			return SVSCmd.saf_Pkcs7_EncodeEnvelopedData(data, encCertificate, symmAlgorithm);
		} catch (CryptoException e) {
			logger.severe("编码PKCS7格式的数字信封数据失败: " + e.getMessage());
			throw new SVSException("编码PKCS7格式的数字信封数据失败: " + e.getMessage(), e, e.getErrno());
		}
	}

	/**
	 * Opens a PKCS#7 envelope with the key in a named container. Usage is checked against the
	 * SGD_RSA family, like the other PKCS#7 decoders.
	 */
	@Override
	public byte[] saf_Pkcs7_DecodeEnvelopedData(byte[] decContainerName, int decKeyUsage, byte[] derP7EnvelopedData)
			throws SVSException
	{
		SVSUtils.checkKeyAccessStatus(decContainerName);
		if (decContainerName == null || decContainerName.length == 0) {
			logger.severe("解密用私钥的容器名为空");
			throw new SVSException("解密用私钥的容器名为空", SwError.SWR_INVALID_PARAMETERS);
		}
		if (decContainerName.length > CONTAINERNAME_LEN_MAX) {
			String errInfo = String.format("密钥容器长度错误[%d]，长度小于%d字节",
					decContainerName.length, CONTAINERNAME_LEN_MAX);
			logger.severe(errInfo);
			throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
		}
		try {
			SVSUtils.checkKeyUsage(decKeyUsage, GlobalData.SGD_RSA);
		} catch (SVSException e) {
			logger.severe(e.getMessage());
			throw e;
		}
		if (derP7EnvelopedData == null || derP7EnvelopedData.length == 0) {
			logger.severe("数字信封数据为空");
			throw new SVSException("数字信封数据为空", SwError.SWR_INVALID_PARAMETERS);
		}
		try {
			return SVSCmd.saf_Pkcs7_DecodeEnvelopedData(decContainerName, decKeyUsage, derP7EnvelopedData);
		} catch (CryptoException e) {
			logger.severe("解码PKCS7格式的数字信封失败: " + e.getMessage());
			throw new SVSException("解码PKCS7格式的数字信封失败: " + e.getMessage(), e, e.getErrno());
		}
	}

	/**
	 * Wraps data and its digest in a PKCS#7 digested-data structure. The digest algorithm is
	 * checked against the SGD_RSA family.
	 */
	@Override
	public byte[] saf_Pkcs7_EncodeDigestedData(int digestAlgorithm, byte[] data)
			throws SVSException
	{
		try {
			SVSUtils.checkDigestAlg(digestAlgorithm, GlobalData.SGD_RSA);
		} catch (SVSException e) {
			logger.severe(e.getMessage());
			throw e;
		}
		if (data == null || data.length == 0) {
			logger.severe("原文数据为空");
			throw new SVSException("原文数据为空", SwError.SWR_INVALID_PARAMETERS);
		}
		try {
			return SVSCmd.saf_Pkcs7_EncodeDigestedData(digestAlgorithm, data);
		} catch (CryptoException e) {
			logger.severe("编码PKCS7格式的摘要数据失败: " + e.getMessage());
			throw new SVSException("编码PKCS7格式的摘要数据失败: " + e.getMessage(), e, e.getErrno());
		}
	}

	/**
	 * Decodes PKCS#7 digested data with the given algorithm and returns P7DigestedData. The
	 * algorithm is checked before the package is checked for emptiness.
	 */
	@Override
	public P7DigestedData saf_Pkcs7_DecodeDigestedData(int digestAlgorithm, byte[] derP7DigestedData)
			throws SVSException
	{
		try {
			SVSUtils.checkDigestAlg(digestAlgorithm, GlobalData.SGD_RSA);
		} catch (SVSException e) {
			logger.severe(e.getMessage());
			throw e;
		}
		if (derP7DigestedData == null || derP7DigestedData.length == 0) {
			logger.severe("符合PKCS#7摘要数据格式的数据包空");
			throw new SVSException("符合PKCS#7摘要数据格式的数据包为空", SwError.SWR_INVALID_PARAMETERS);
		}
		try {
			return SVSCmd.saf_Pkcs7_DecodeDigestedData(digestAlgorithm, derP7DigestedData);
		} catch (CryptoException e) {
			logger.severe("解码PKCS7格式的摘要数据失败: " + e.getMessage());
			throw new SVSException("解码PKCS7格式的摘要数据失败: " + e.getMessage(), e, e.getErrno());
		}
	}

	/**
	 * SM2 counterpart of saf_Pkcs7_EncodeData. The same order of checks is used, but usage and
	 * digest are tested against the SGD_SM2 family.
	 */
	@Override
	public byte[] saf_SM2_EncodeSignedAndEnvelopedData(byte[] signContainerName, int signKeyUsage,
			byte[] signerCertificate, int digestAlgorithms,
			byte[] encCertificate, int symmAlgorithm, byte[] data) throws SVSException
	{
		SVSUtils.checkKeyAccessStatus(signContainerName);
		if (signContainerName == null || signContainerName.length == 0) {
			logger.severe("签名私钥的容器名为空");
			throw new SVSException("签名私钥的容器名为空", SwError.SWR_INVALID_PARAMETERS);
		}
		if (signContainerName.length > CONTAINERNAME_LEN_MAX) {
			String errInfo = String.format("密钥容器长度错误[%d]，长度小于%d字节",
					signContainerName.length, CONTAINERNAME_LEN_MAX);
			logger.severe(errInfo);
			throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
		}
		try {
			// The SM2 family value is used here in place of the PKCS#7 value SGD_RSA.
			SVSUtils.checkKeyUsage(signKeyUsage, GlobalData.SGD_SM2);
		} catch (SVSException e) {
			logger.severe(e.getMessage());
			throw e;
		}
		if (signerCertificate == null || signerCertificate.length == 0) {
			logger.severe("签名者证书为空");
			throw new SVSException("签名者证书为空", SwError.SWR_INVALID_PARAMETERS);
		}
		try {
			SVSUtils.checkDigestAlg(digestAlgorithms, GlobalData.SGD_SM2);
		} catch (SVSException e) {
			logger.severe(e.getMessage());
			throw e;
		}
		if (encCertificate == null || encCertificate.length == 0) {
			logger.severe("接收者证书为空");
			throw new SVSException("接收者证书为空", SwError.SWR_INVALID_PARAMETERS);
		}
		try {
			SVSUtils.checkSymmAlg(symmAlgorithm);
		} catch (SVSException e) {
			logger.severe(e.getMessage());
			throw e;
		}
		if (data == null || data.length == 0) {
			logger.severe("原始数据为空");
			throw new SVSException("原始数据为空", SwError.SWR_INVALID_PARAMETERS);
		}
		try {
			return SVSCmd.saf_SM2_EncodeSignedAndEnvelopedData(signContainerName, signKeyUsage,
					signerCertificate, digestAlgorithms, encCertificate, symmAlgorithm, data);
		} catch (CryptoException e) {
			logger.severe("编码基于SM2算法的带签名的数字信封数据失败: " + e.getMessage());
			throw new SVSException("编码基于SM2算法的带签名的数字信封数据失败: " + e.getMessage(), e, e.getErrno());
		}
	}


	/**
	 * SM2 counterpart of saf_Pkcs7_DecodeData, with the usage checked against SGD_SM2.
	 */
	@Override
	public P7VerifyData saf_SM2_DecodeSignedAndEnvelopedData(byte[] decContainerName, int decKeyUsage,
			byte[] derSignedAndEnvelopedData) throws SVSException
	{
		SVSUtils.checkKeyAccessStatus(decContainerName);
		if (decContainerName == null || decContainerName.length == 0) {
			logger.severe("解密用私钥的容器名为空");
			throw new SVSException("解密用私钥的容器名为空", SwError.SWR_INVALID_PARAMETERS);
		}
		if (decContainerName.length > CONTAINERNAME_LEN_MAX) {
			String errInfo = String.format("密钥容器长度错误[%d]，长度小于%d字节",
					decContainerName.length, CONTAINERNAME_LEN_MAX);
			logger.severe(errInfo);
			throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
		}
		try {
			SVSUtils.checkKeyUsage(decKeyUsage, GlobalData.SGD_SM2);
		} catch (SVSException e) {
			logger.severe(e.getMessage());
			throw e;
		}
		if (derSignedAndEnvelopedData == null || derSignedAndEnvelopedData.length == 0) {
			logger.severe("编码后的数据为空");
			throw new SVSException("编码后的数据为空", SwError.SWR_INVALID_PARAMETERS);
		}
		try {
			return SVSCmd.saf_SM2_DecodeSignedAndEnvelopedData(decContainerName, decKeyUsage,
					derSignedAndEnvelopedData);
		} catch (CryptoException e) {
			logger.severe("解码基于SM2算法的带签名的数字信封数据失败: " + e.getMessage());
			throw new SVSException("解码基于SM2算法的带签名的数字信封数据失败: " + e.getMessage(), e, e.getErrno());
		}
	}

	/**
	 * SM2 counterpart of saf_Pkcs7_EncodeSignedData. Usage and digest are checked against SGD_SM2,
	 * and the signer certificate is passed through unchecked.
	 */
	@Override
	public byte[] saf_SM2_EncodeSignedData(byte[] signContainerName, int signKeyUsage, byte[] signerCertificate,
			int digestAlgorithms, byte[] data) throws SVSException
	{
		SVSUtils.checkKeyAccessStatus(signContainerName);
		if (signContainerName == null || signContainerName.length == 0) {
			logger.severe("签名私钥的容器名为空");
			throw new SVSException("签名私钥的容器名为空", SwError.SWR_INVALID_PARAMETERS);
		}
		if (signContainerName.length > CONTAINERNAME_LEN_MAX) {
			String errInfo = String.format("密钥容器长度错误[%d]，长度小于%d字节",
					signContainerName.length, CONTAINERNAME_LEN_MAX);
			logger.severe(errInfo);
			throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
		}
		try {
			SVSUtils.checkKeyUsage(signKeyUsage, GlobalData.SGD_SM2);
		} catch (SVSException e) {
			logger.severe(e.getMessage());
			throw e;
		}
		try {
			SVSUtils.checkDigestAlg(digestAlgorithms, GlobalData.SGD_SM2);
		} catch (SVSException e) {
			logger.severe(e.getMessage());
			throw e;
		}
		if (data == null || data.length == 0) {
			logger.severe("原始数据为空");
			throw new SVSException("原始数据为空", SwError.SWR_INVALID_PARAMETERS);
		}
		try {
			return SVSCmd.saf_SM2_EncodeSignedData(signContainerName, signKeyUsage, signerCertificate,
					digestAlgorithms, data);
		} catch (CryptoException e) {
			logger.severe("编码基于SM2算法的签名数据失败: " + e.getMessage());
			throw new SVSException("编码基于SM2算法的签名数据失败: " + e.getMessage(), e, e.getErrno());
		}
	}

	/**
	 * Decodes SM2 signed data. Only emptiness is checked here.
	 */
	@Override
	public P7VerifyData saf_SM2_DecodeSignedData(byte[] derSignedData) throws SVSException {
		if (derSignedData== null || derSignedData.length == 0) {
			logger.severe("签名后的数据为空");
			throw new SVSException("签名后的数据为空", SwError.SWR_INVALID_PARAMETERS);
		}
		try {
			return SVSCmd.saf_SM2_DecodeSignedData(derSignedData);
		} catch (CryptoException e) {
			logger.severe("解码基于SM2算法的签名数据失败: " + e.getMessage());
			throw new SVSException("解码基于SM2算法的签名数据失败: " + e.getMessage(), e, e.getErrno());
		}
	}


    /**
     * Builds an SM2 envelope for the receiver certificate. The data, the certificate and the
     * symmetric algorithm are the only checks.
     */
    @Override
    public byte[] saf_SM2_EncodeEnvelopedData(byte[] data, byte[] encCertificate, int symmAlgorithm) throws SVSException {

        
        // 输入参数校验
        if (data == null || data.length == 0) {
            logger.severe("需要做数字信封的数据为空");
            throw new SVSException("需要做数字信封的数据为空", SwError.SWR_INVALID_PARAMETERS);
        }

        if (encCertificate == null || encCertificate.length == 0) {
            logger.severe("接收者证书为空");
            throw new SVSException("接收者证书为空", SwError.SWR_INVALID_PARAMETERS);
        }

        // 参数校验
        try {
            SVSUtils.checkSymmAlg(symmAlgorithm);
        } catch (SVSException e) {
            logger.severe(e.getMessage());
            throw e;
        }

        try {
            // 做数字信封
            return SVSCmd.saf_SM2_EncodeEnvelopedData(data, encCertificate, symmAlgorithm);

        } catch (CryptoException e) {
            logger.severe("编码基于SM2算法的数字信封失败: " + e.getMessage());
            throw new SVSException("编码基于SM2算法的数字信封失败: " + e.getMessage(), e, e.getErrno());
        }
    }

    /**
     * The container name must be non-empty and at most 128 bytes. The key usage is checked against
     * SGD_SM2 before the envelope data is looked at.
     */
    @Override
    public byte[] saf_SM2_DecodeEnvelopedData(byte[] decContainerName, int decKeyUsage, byte[] derEnvelopedData)
            throws SVSException {
        // 参数校验
        SVSUtils.checkKeyAccessStatus(decContainerName);
        // This null test runs after checkKeyAccessStatus has already looked at the same argument.
        if (decContainerName == null || decContainerName.length == 0) {
            logger.severe("解密用私钥的容器名为空");
            throw new SVSException("解密用私钥的容器名为空", SwError.SWR_INVALID_PARAMETERS);
        }
        // 检查容器名大小
        if (decContainerName.length > CONTAINERNAME_LEN_MAX) {
            final String errInfo = String.format("密钥容器长度错误[%d]，长度小于%d字节", decContainerName.length, CONTAINERNAME_LEN_MAX);
            logger.severe(errInfo);
            throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
        }
        // 参数校验
        try {
            SVSUtils.checkKeyUsage(decKeyUsage, GlobalData.SGD_SM2);
        } catch (SVSException e) {
            logger.severe(e.getMessage());
            throw e;
        }

        if (derEnvelopedData == null || derEnvelopedData.length == 0) {
            logger.severe("数字信封数据为空");
            throw new SVSException("数字信封数据为空", SwError.SWR_INVALID_PARAMETERS);
        }

        try {
            return SVSCmd.saf_SM2_DecodeEnvelopedData(decContainerName, decKeyUsage, derEnvelopedData);
        } catch (CryptoException e) {
            logger.severe("解码基于SM2算法的数字信封失败: " + e.getMessage());
            throw new SVSException("解码基于SM2算法的数字信封失败: " + e.getMessage(), e, e.getErrno());
        }
    }

    /**
     * Opens a PKCS#7 envelope with a private key given as bytes, not a container. Because no
     * container is involved, there is no access-status check. asymmAlg goes to the one-argument
     * checkAsymm.
     */
    @Override
    public byte[] saf_Pkcs7_DecodeEnvelopedData_ByKey(int asymmAlg, byte[] prikey, byte[] derP7EnvelopedData)
            throws SVSException {
        try {
            SVSUtils.checkAsymm(asymmAlg);
        } catch (SVSException e) {
            logger.severe(e.getMessage());
            throw e;
        }

        if (prikey == null || prikey.length == 0) {
            logger.severe("私钥不能为空");
            throw new SVSException("私钥不能为空", SwError.SWR_INVALID_PARAMETERS);
        }

        if (derP7EnvelopedData == null || derP7EnvelopedData.length == 0) {
            logger.severe("数字信封数据不能为空");
            throw new SVSException("数字信封数据不能为空", SwError.SWR_INVALID_PARAMETERS);
        }

        try {
            return SVSCmd.saf_Pkcs7_DecodeEnvelopedData_ByKey(asymmAlg, prikey, derP7EnvelopedData);
        } catch (CryptoException e) {
            logger.severe("通过密钥解码PKCS7格式的数字信封数据失败: " + e.getMessage());
            throw new SVSException("通过密钥解码PKCS7格式的数字信封数据失败: " + e.getMessage(), e, e.getErrno());
        }
    }

    /**
     * Same as saf_Pkcs7_DecodeEnvelopedData_ByKey, but for signed-and-enveloped data. It returns
     * P7VerifyData.
     */
    @Override
    public P7VerifyData saf_Pkcs7_DecodeData_ByKey(int asymmAlg, byte[] prikey, byte[] derP7Data) throws SVSException {
        try {
            SVSUtils.checkAsymm(asymmAlg);
        } catch (SVSException e) {
            logger.severe(e.getMessage());
            throw e;
        }

        if (prikey == null || prikey.length == 0) {
            logger.severe("私钥不能为空");
            throw new SVSException("私钥不能为空", SwError.SWR_INVALID_PARAMETERS);
        }

        if (derP7Data == null || derP7Data.length == 0) {
            logger.severe("带签名的数字信封数据不能为空");
            throw new SVSException("带签名的数字信封数据不能为空", SwError.SWR_INVALID_PARAMETERS);
        }

        try {
            return SVSCmd.saf_Pkcs7_DecodeData_ByKey(asymmAlg, prikey, derP7Data);
        } catch (CryptoException e) {
            logger.severe("通过密钥解码PKCS7格式的带签名的数字信封数据失败: " + e.getMessage());
            throw new SVSException("通过密钥解码PKCS7格式的带签名的数字信封数据失败: " + e.getMessage(), e, e.getErrno());
        }
    }

    /**
     * No container name is taken here. The key usage is checked with 0 as the second argument,
     * where the container variant uses SGD_SM2.
     */
    @Override
    public byte[] saf_Pkcs7_DecodeEnvelopedData_ByFindCert(int decKeyUsage, byte[] derP7EnvelopedData)
            throws SVSException {
        // The usage check with 0 is the only check before the envelope-data test. The matching
        // private key is found by SVSCmd from the certificate inside the envelope.
        try {
            SVSUtils.checkKeyUsage(decKeyUsage, 0);
        } catch (SVSException e) {
            logger.severe(e.getMessage());
            throw e;
        }

        if (derP7EnvelopedData == null || derP7EnvelopedData.length == 0) {
            logger.severe("数字信封数据不能为空");
            throw new SVSException("数字信封数据不能为空", SwError.SWR_INVALID_PARAMETERS);
        }

        try {
            return SVSCmd.saf_Pkcs7_DecodeEnvelopedData_ByFindCert(decKeyUsage, derP7EnvelopedData);
        } catch (CryptoException e) {
            logger.severe("通过信封内证书查找对应的私钥解码PKCS7格式的数字信封数据失败: " + e.getMessage());
            throw new SVSException("通过信封内证书查找对应的私钥解码PKCS7格式的数字信封数据失败: " + e.getMessage(), e,
                    e.getErrno());
        }
    }

    /**
     * Signed-and-enveloped counterpart of saf_Pkcs7_DecodeEnvelopedData_ByFindCert, with the same
     * usage check against 0.
     */
    @Override
    public P7VerifyData saf_Pkcs7_DecodeData_ByFindCert(int decKeyUsage, byte[] derP7Data) throws SVSException {
        try {
            SVSUtils.checkKeyUsage(decKeyUsage, 0);
        } catch (SVSException e) {
            logger.severe(e.getMessage());
            throw e;
        }

        if (derP7Data == null || derP7Data.length == 0) {
            logger.severe("带签名的数字信封数据不能为空");
            throw new SVSException("带签名的数字信封数据不能为空", SwError.SWR_INVALID_PARAMETERS);
        }

        try {
            return SVSCmd.saf_Pkcs7_DecodeData_ByFindCert(decKeyUsage, derP7Data);
        } catch (CryptoException e) {
            logger.severe("通过信封内证书查找对应的私钥解码PKCS7格式的带签名的数字信封数据失败: " + e.getMessage());
            throw new SVSException("通过信封内证书查找对应的私钥解码PKCS7格式的带签名的数字信封数据失败: " + e.getMessage(), e,
                    e.getErrno());
        }
    }

    /**
     * The key usage is not a parameter here. It is fixed to 1 below, and the digest algorithm is
     * checked against SGD_RSA.
     */
    @Override
    public byte[] saf_RsaSign(byte[] containerName, int hashAlgorithmID, byte[] inData) throws SVSException {
        // 参数校验
        SVSUtils.checkKeyAccessStatus(containerName);
        if (containerName == null || containerName.length == 0) {
            logger.severe("密钥容器名为空");
            throw new SVSException("密钥容器名为空", SwError.SWR_INVALID_PARAMETERS);
        }
        // 检查容器名大小
        if (containerName.length > CONTAINERNAME_LEN_MAX) {
            final String errInfo = String.format("密钥容器长度错误[%d]，长度小于%d字节", containerName.length, CONTAINERNAME_LEN_MAX);
            logger.severe(errInfo);
            throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
        }
        // 参数校验
        int signKeyUsage = 1;
        // Because the usage is the literal 1, this check can only fail if 1 is not an accepted RSA
        // usage. Callers cannot change it.
        try {
            SVSUtils.checkKeyUsage(signKeyUsage, GlobalData.SGD_RSA);
        } catch (SVSException e) {
            logger.severe(e.getMessage());
            throw e;
        }

        // 参数校验
        try {
            SVSUtils.checkDigestAlg(hashAlgorithmID, GlobalData.SGD_RSA);
        } catch (SVSException e) {
            logger.severe(e.getMessage());
            throw e;
        }

        if (inData == null || inData.length == 0) {
            logger.severe("原始数据为空");
            throw new SVSException("原始数据为空", SwError.SWR_INVALID_PARAMETERS);
        }

        try {
            // hashAlgorithmID is passed to SVSCmd as given, after the family check. The device
            // does the hashing.
            return SVSCmd.saf_RsaSign(containerName, hashAlgorithmID, inData);
        } catch (CryptoException e) {
            logger.severe("按照PKCS#1的要求对一定长度的字符串进行签名运算失败 " + e.getMessage());
            throw new SVSException("按照PKCS#1的要求对一定长度的字符串进行签名运算失败: " + e.getMessage(), e, e.getErrno());
        }
    }

    /**
     * Signs a file: the file is hashed here through SVSUtils.hashFile with the chosen algorithm
     * and no key or id, and only that hash is sent to SVSCmd.rsaSignHashValue. The usage is not
     * checked in this method.
     */
    @Override
    public byte[] saf_RsaSignFile(byte[] containerName, int hashAlgorithmID, String fileName) throws SVSException {
        // 参数校验
        SVSUtils.checkKeyAccessStatus(containerName);
        if (containerName == null || containerName.length == 0) {
            logger.severe("密钥标签为空或长度为0");
            throw new SVSException("密钥标签为空或长度为0", SwError.SWR_INVALID_PARAMETERS);
        }

        // 检查容器名大小
        if (containerName.length > CONTAINERNAME_LEN_MAX) {
            final String errInfo = String.format("密钥容器长度错误[%d]，长度小于%d字节", containerName.length, CONTAINERNAME_LEN_MAX);
            logger.severe(errInfo);
            throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
        }

        if (fileName == null || fileName.length() == 0) {
            logger.severe("文件名为空或长度为0");
            throw new SVSException("文件名为空或长度为0", SwError.SWR_INVALID_PARAMETERS);
        }
        // 参数校验
        byte[] hashValue = null;
        try {
            SVSUtils.checkDigestAlg(hashAlgorithmID, GlobalData.SGD_RSA);
        } catch (SVSException e) {
            logger.severe(e.getMessage());
            throw e;
        }

        // 计算Hash
        try {
            // The two nulls mean no public key and no user id take part in the file hash, unlike
            // the SM2 file methods.
            hashValue = SVSUtils.hashFile(fileName, hashAlgorithmID, null, null);
        } catch (SVSException e) {
            logger.severe(e.getMessage());
            throw e;
        }

        try {
            return SVSCmd.rsaSignHashValue(containerName, hashAlgorithmID, hashValue);
        } catch (CryptoException e) {
            logger.severe("RSA文件签名失败: " + e.getMessage());
            throw new SVSException("RSA文件签名失败: " + e.getMessage(), e, e.getErrno());
        }
    }

    /**
     * Verifies an RSA signature over inData with a public key given as bytes. The result is
     * SVSCmd's boolean: a mismatch returns false, and only device errors throw.
     */
    @Override
    public boolean saf_RsaVerifySign(int hashAlgorithmID, byte[] publicKey, byte[] inData, byte[] signedData)
            throws SVSException {
        // 参数校验
        try {
            SVSUtils.checkDigestAlg(hashAlgorithmID, GlobalData.SGD_RSA);
        } catch (SVSException e) {
            logger.severe(e.getMessage());
            throw e;
        }

        if (publicKey == null || publicKey.length == 0) {
            logger.severe("公钥为空");
            throw new SVSException("公钥为空", SwError.SWR_INVALID_PARAMETERS);
        }

        if (inData == null || inData.length == 0) {
            logger.severe("原始数据为空");
            throw new SVSException("原始数据为空", SwError.SWR_INVALID_PARAMETERS);
        }

        if (signedData == null || signedData.length == 0) {
            logger.severe("签名值为空");
            throw new SVSException("签名值为空", SwError.SWR_INVALID_PARAMETERS);
        }

        try {
            return SVSCmd.saf_RsaVerifySign(hashAlgorithmID, publicKey, inData, signedData);
        } catch (CryptoException e) {
            logger.severe("RSA验证签名运算失败: " + e.getMessage());
            throw new SVSException("RSA验证签名运算失败: " + e.getMessage(), e, e.getErrno());
        }
    }

    /**
     * File form of saf_RsaVerifySign. The file is hashed here, and only the hash and the signature
     * go to SVSCmd.rsaVerifyHashValue.
     */
    @Override
    public boolean saf_RsaVerifySignFile(int hashAlgorithmID, String fileName, byte[] publicKey, byte[] signedData)
            throws SVSException {
        // 参数校验
        try {
            SVSUtils.checkDigestAlg(hashAlgorithmID, GlobalData.SGD_RSA);
        } catch (SVSException e) {
            logger.severe(e.getMessage());
            throw e;
        }
        if (fileName == null || fileName.length() == 0) {
            logger.severe("文件名为空或长度为0");
            throw new SVSException("文件名为空或长度为0", SwError.SWR_INVALID_PARAMETERS);
        }

        if (publicKey == null || publicKey.length == 0) {
            logger.severe("公钥为空或长度为0");
            throw new SVSException("公钥为空或长度为0", SwError.SWR_INVALID_PARAMETERS);
        }

        if (signedData == null || signedData.length == 0) {
            logger.severe("签名值为空或长度为0");
            throw new SVSException("签名值为空或长度为0", SwError.SWR_INVALID_PARAMETERS);
        }

        byte[] hashValue = null;
        try {
            hashValue = SVSUtils.hashFile(fileName, hashAlgorithmID, null, null);
        } catch (SVSException e) {
            logger.severe(e.getMessage());
            throw e;
        }

        try {
            return SVSCmd.rsaVerifyHashValue(hashAlgorithmID, hashValue, publicKey, signedData);
        } catch (CryptoException e) {
            logger.severe("对文件及其签名值，进行符合PKCS1的验证签名运算失败: " + e.getMessage());
            throw new SVSException("对文件及其签名值，进行符合PKCS1的验证签名运算失败: " + e.getMessage(), e, e.getErrno());
        }
    }

    /**
     * Certificate form of file verification. The checks call SVSUtils directly without the
     * log-and-rethrow wrapper, so their failures propagate without a log line from this method.
     */
    @Override
    public boolean saf_RsaVerifySignFileByCert(int hashAlgorithmID, String fileName, byte[] cert, byte[] signedData)
            throws SVSException {
        // 参数校验
        SVSUtils.checkDigestAlg(hashAlgorithmID, GlobalData.SGD_RSA);

        if (fileName == null || fileName.length() == 0) {
            logger.severe("文件名为空或长度为0");
            throw new SVSException("文件名为空或长度为0", SwError.SWR_INVALID_PARAMETERS);
        }

        SVSUtils.checkParamEmpty(cert, "cert");

        SVSUtils.checkParamEmpty(signedData, "signedData");

        // The file hash is computed without a key or id, matching the RSA sign path in
        // saf_RsaSignFile.
        byte[] hashValue = SVSUtils.hashFile(fileName, hashAlgorithmID, null, null);
        try {
            return SVSCmd.saf_VerifySignHashByCert(hashAlgorithmID, hashValue, cert, signedData);
        } catch (CryptoException e) {
            logger.severe("对文件及其签名值，进行符合PKCS1的基于证书的验证签名运算失败: " + e.getMessage());
            throw new SVSException("对文件及其签名值，进行符合PKCS1的基于证书的验证签名运算失败: " + e.getMessage(), e, e.getErrno());
        }
    }


    /*
     * Overrides for RSA, ECC/SM2 and PKCS#7 operations that check their inputs, call into SVSCmd,
     * and log and rethrow failures.
     */
	
	@Override
	public byte[] saf_RsaPublicKeyEncByCert(byte[] certificate, byte[] inData) throws SVSException {
		// Encrypts 1 to 501 bytes with the RSA public key in a certificate. The limit is fixed
		// here regardless of the key size in the certificate.
		if (certificate == null || certificate.length == 0) {
			logger.severe("数字证书为空");
			throw new SVSException("数字证书为空", SwError.SWR_INVALID_PARAMETERS);
		}

		if (inData == null || inData.length == 0) {
			logger.severe("输入数据为空");
			throw new SVSException("输入数据为空", SwError.SWR_INVALID_PARAMETERS);
		}
		
		if (null != inData && inData.length > 501) {
			String errInfo = String.format("原文长度错误[%d]", inData.length);
			logger.severe(errInfo);
			throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
		}

		try {
			return SVSCmd.saf_RsaPublicKeyEncByCert(certificate, inData);
		} catch (CryptoException e) {
			logger.severe("基于证书的RSA公钥加密失败 " + e.getMessage());
			throw new SVSException("基于证书的RSA公钥加密失败: " + e.getMessage(), e, e.getErrno());
		}
	}
	

	/**
	 * Decrypts RSA ciphertext with the private key in a container. Two forms of key usage are
	 * accepted: 1 or SGD_RSA_SIGN becomes 1, and 2 or SGD_RSA_ENC becomes 2. The ciphertext must
	 * have one of four lengths.
	 */
	@Override
	public byte[] saf_RsaPrivateKeyDec(byte[] containerName, int keyUsage, byte[] data) throws SVSException {
		if (containerName == null || containerName.length == 0) {
			// This throw, and the data-emptiness throw below, are not logged first, unlike the
			// length errors.
			throw new SVSException("密钥标签为空", SwError.SWR_INVALID_PARAMETERS);
		}
		if (null != containerName && containerName.length > CONTAINERNAME_LEN_MAX) {
			String errInfo = String.format("密钥容器长度错误[%d]，长度小于%d字节", containerName.length, CONTAINERNAME_LEN_MAX);
			logger.severe(errInfo);
			throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
		}
		if (data == null || data.length == 0) {
			throw new SVSException("输入数据为空", SwError.SWR_INVALID_PARAMETERS);
		}
		// RSA ciphertext is as long as the modulus in bytes, so 128, 256, 384 and 512 bytes match
		// 1024, 2048, 3072 and 4096-bit keys.
		if (data.length != 128 && data.length != 256 && data.length != 384 && data.length != 512) {
			String errInfo = String.format("密文长度错误[%d]", data.length);
			logger.severe(errInfo);
			throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
		}
		int inkeyUsage;
		if (keyUsage == 1 || keyUsage == GlobalData.SGD_RSA_SIGN) {
			inkeyUsage = 1;
		} else if (keyUsage == 2 || keyUsage == GlobalData.SGD_RSA_ENC) {
			inkeyUsage = 2;
		} else {
			throw new SVSException("密钥用法错误", SwError.SWR_INVALID_PARAMETERS);
		}
		try {
			// The first argument is a fixed 0, and inkeyUsage is the normalised 1 or 2, not the
			// caller's original value.
			return SVSCmd.rsaDecryptData(0, containerName, inkeyUsage, data);
		} catch (CryptoException e) {
			logger.severe("RSA解密数据: " + e.getMessage());
			throw new SVSException("RSA解密数据: " + e.getMessage(), e, e.getErrno());
		}
	}

	

	/**
	 * Verifies an RSA signature with the public key in a certificate. The algorithm is checked
	 * first, against the SGD_RSA digest family. It returns SVSCmd's boolean.
	 */
	@Override
	public boolean saf_VerifySignByCert(int algID, byte[] certificate, byte[] inData, byte[] signedData)
			throws SVSException {
		try {
			SVSUtils.checkDigestAlg(algID, GlobalData.SGD_RSA);
		} catch (SVSException e) {
			logger.severe(e.getMessage());
			throw e;
		}

		if (certificate == null || certificate.length == 0) {
			logger.severe("数字证书为空");
			throw new SVSException("数字证书为空", SwError.SWR_INVALID_PARAMETERS);
		}

		if (inData == null || inData.length == 0) {
			logger.severe("原始数据为空");
			throw new SVSException("原始数据为空", SwError.SWR_INVALID_PARAMETERS);
		}

		if (signedData == null || signedData.length == 0) {
			logger.severe("签名值为空");
			throw new SVSException("签名值为空", SwError.SWR_INVALID_PARAMETERS);
		}

		try {
			return SVSCmd.saf_VerifySignByCert(algID, certificate, inData, signedData);
		} catch (CryptoException ex) {
			logger.severe("基于证书的RSA公钥验证失败: " + ex.getMessage());
			throw new SVSException("基于证书的RSA公钥验证失败: " + ex.getMessage(), ex, ex.getErrno());
		}
	}

	

	/**
	 * Signs data with the SM2 key in a container. Profile.getSigndigest() picks the route. With 0,
	 * the device receives the raw data. Otherwise the public key is fetched, the SM3 hash bound to
	 * that key is computed here with JCEUtils.sm3ByKey, and swi_EccSignHashValue signs that hash.
	 */
	@Override
	public byte[] saf_EccSign(byte[] containerName, int keyUsage, byte[] inData) throws SVSException {
		SVSUtils.checkKeyAccessStatus(containerName); // 校验密钥的可访问性
		if (containerName == null || containerName.length == 0) {
			logger.severe("密钥容器名为空");
			throw new SVSException("密钥容器名为空", SwError.SWR_INVALID_PARAMETERS);
		}

		if (null != containerName && containerName.length > CONTAINERNAME_LEN_MAX) {
			String errInfo = String.format("密钥容器长度错误[%d]，长度小于%d字节", containerName.length, CONTAINERNAME_LEN_MAX);
			logger.severe(errInfo);
			throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
		}

		try {
			SVSUtils.checkKeyUsage(keyUsage, GlobalData.SGD_SM2);
		} catch (SVSException e) {
			logger.severe(e.getMessage());
			throw e;
		}

		if (inData == null || inData.length == 0) {
			logger.severe("待签名数据为空");
			throw new SVSException("待签名数据为空", SwError.SWR_INVALID_PARAMETERS);
		}
		
		int packageFlag = Profile.getSigndigest();
		if (0 == packageFlag) {
			try {
				return SVSCmd.saf_EccSign(containerName, keyUsage, inData);
			} catch (CryptoException e) {
				logger.severe("ECC签名失败 " + e.getMessage());
				throw new SVSException("ECC签名失败: " + e.getMessage(), e, e.getErrno());
			}
		} else {
			// This call runs the container and usage checks a second time, and device errors from
			// it arrive already wrapped as SVSException.
			byte[] publicKey = saf_GetEccPublicKey(containerName, keyUsage);

			byte[] hashValue = JCEUtils.sm3ByKey(inData, publicKey);

			// swi_EccSignHashValue requires exactly 32 bytes, the SM3 digest size produced by
			// sm3ByKey.
			return swi_EccSignHashValue(containerName, keyUsage, hashValue);
		}
	}

	/**
	 * Signs a file with an SM2 container key. The public key is read straight from SVSCmd, and the
	 * file is hashed with SM3 bound to that key and GlobalData.DEFAULT_SM3_USER_ID. Only the hash
	 * is sent to be signed.
	 */
	@Override
	public byte[] saf_EccSignFile(byte[] containerName, int keyUsage, String fileName) throws SVSException {
		SVSUtils.checkKeyAccessStatus(containerName); // 校验密钥的可访问性
		if (containerName == null || containerName.length == 0) {
			logger.severe("密钥标签为空");
			throw new SVSException("密钥标签为空", SwError.SWR_INVALID_PARAMETERS);
		}

		if (null != containerName && containerName.length > CONTAINERNAME_LEN_MAX) {
			String errInfo = String.format("密钥容器长度错误[%d]，长度小于%d字节", containerName.length, CONTAINERNAME_LEN_MAX);
			logger.severe(errInfo);
			throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
		}

		try {
			SVSUtils.checkKeyUsage(keyUsage, GlobalData.SGD_SM2);
		} catch (SVSException e) {
			logger.severe(e.getMessage());
			throw e;
		}

		if (fileName == null || fileName.length() == 0) {
			logger.severe("文件名为空");
			throw new SVSException("文件名为空", SwError.SWR_INVALID_PARAMETERS);
		}

		byte[] pubkey = null;
		try {
			pubkey = SVSCmd.saf_GetSM2PublicKey(containerName, keyUsage);
		} catch (CryptoException e) {
			// The rethrown exception keeps the errno but not the device message.
			logger.severe("导出SM2公钥失败");
			throw new SVSException("导出SM2公钥失败", e, e.getErrno());
		}

		byte[] hashValue = null;
		try {
			// The user id is the library default, so a signature made here checks out only against
			// a hash that uses the same id. saf_EccVerifySignFile uses it as well.
			hashValue = SVSUtils.hashFile(fileName, GlobalData.SGD_SM3, pubkey, ByteUtil.getBytesByCharset(GlobalData.DEFAULT_SM3_USER_ID));
		} catch (SVSException e) {
			logger.severe(e.getMessage());
			throw e;
		}

		try {
			return SVSCmd.sm2SignHashValue(containerName, keyUsage, hashValue);
		} catch (CryptoException ex) {
			logger.severe("SM2文件签名失败: " + ex.getMessage());
			throw new SVSException("SM2文件签名失败: " + ex.getMessage(), ex, ex.getErrno());
		}
	}

	/**
	 * Verifies an SM2 signature with a public key given as bytes. With Profile.getSigndigest() at
	 * 0 the device verifies the raw data. Otherwise the key-bound SM3 hash is computed here and
	 * checked by swi_EccVerifyHashValue. keyUsage goes through checkAsymm here and, on the hash
	 * route, also through checkKeyUsage inside swi_EccVerifyHashValue.
	 */
	@Override
	public boolean saf_EccVerifySign(byte[] publicKey, int keyUsage, byte[] inData, byte[] signedData)
			throws SVSException {
		if (publicKey == null || publicKey.length == 0) {
			logger.severe("公钥为空");
			throw new SVSException("公钥为空", SwError.SWR_INVALID_PARAMETERS);
		}

		try {
			SVSUtils.checkAsymm(keyUsage, GlobalData.SGD_SM2);
		} catch (SVSException e) {
			logger.severe(e.getMessage());
			throw e;
		}

		if (inData == null || inData.length == 0) {
			logger.severe("待验证数据为空");
			throw new SVSException("待验证数据为空", SwError.SWR_INVALID_PARAMETERS);
		}

		if (signedData == null || signedData.length == 0) {
			logger.severe("签名值为空");
			throw new SVSException("签名值为空", SwError.SWR_INVALID_PARAMETERS);
		}
		
		int packageFlag = Profile.getSigndigest();

		if (0 == packageFlag) {
			try {
				return SVSCmd.saf_EccVerifySign(publicKey, keyUsage, inData, signedData);
			} catch (CryptoException ex) {
				logger.severe("ECC验证失败: " + ex.getMessage());
				throw new SVSException("ECC验证失败: " + ex.getMessage(), ex, ex.getErrno());
			}
		} else {
			// The same hashing routine as saf_EccSign is used, so both sides produce the same
			// 32-byte hash for the same data and key.
			byte[] hashValue = JCEUtils.sm3ByKey(inData, publicKey);

			return swi_EccVerifyHashValue(keyUsage, hashValue, publicKey, signedData);
		}
	}

	/**
	 * Verifies an SM2 signature with the public key in a certificate. It always goes through the
	 * device and does not consult Profile.getSigndigest().
	 */
	@Override
	public boolean saf_EccVerifySignByCert(int keyUsage, byte[] certificate, byte[] inData, byte[] signedData)
			throws SVSException {
		try {
			SVSUtils.checkAsymm(keyUsage, GlobalData.SGD_SM2);
		} catch (SVSException e) {
			logger.severe(e.getMessage());
			throw e;
		}

		if (certificate == null || certificate.length == 0) {
			logger.severe("数字证书为空");
			throw new SVSException("数字证书为空", SwError.SWR_INVALID_PARAMETERS);
		}

		if (inData == null || inData.length == 0) {
			logger.severe("待验证数据为空");
			throw new SVSException("待验证数据为空", SwError.SWR_INVALID_PARAMETERS);
		}

		if (signedData == null || signedData.length == 0) {
			logger.severe("签名值为空");
			throw new SVSException("签名值为空", SwError.SWR_INVALID_PARAMETERS);
		}

		try {
			return SVSCmd.saf_EccVerifySignByCert(keyUsage, certificate, inData, signedData);
		} catch (CryptoException ex) {
			logger.severe("基于证书的ECC公钥验证失败: " + ex.getMessage());
			throw new SVSException("基于证书的ECC公钥验证失败: " + ex.getMessage(), ex, ex.getErrno());
		}
	}

	/**
	 * Verifies an SM2 signature over a file. The file hash is made here with the given public key
	 * and the default SM3 user id, then checked by SVSCmd.sm2VerifyHashValue. keyUsage is not
	 * checked in this method.
	 */
	@Override
	public boolean saf_EccVerifySignFile(int keyUsage, String fileName, byte[] publicKey, byte[] signedData)
			throws SVSException {
		if (fileName == null || fileName.length() == 0) {
			logger.severe("文件名为空");
			throw new SVSException("文件名为空", SwError.SWR_INVALID_PARAMETERS);
		}

		if (publicKey == null || publicKey.length == 0) {
			logger.severe("公钥为空");
			throw new SVSException("公钥为空", SwError.SWR_INVALID_PARAMETERS);
		}

		if (signedData == null || signedData.length == 0) {
			logger.severe("签名值为空");
			throw new SVSException("签名值为空", SwError.SWR_INVALID_PARAMETERS);
		}

		byte[] hashValue = null;
		try {
			hashValue = SVSUtils.hashFile(fileName, GlobalData.SGD_SM3, publicKey, ByteUtil.getBytesByCharset(GlobalData.DEFAULT_SM3_USER_ID));
		} catch (SVSException e) {
			logger.severe(e.getMessage());
			throw e;
		}

		try {
			return SVSCmd.sm2VerifyHashValue(keyUsage, hashValue, publicKey, signedData);
		} catch (CryptoException ex) {
			logger.severe("对文件及其签名值，进行SM2验证签名运算失败: " + ex.getMessage());
			throw new SVSException("对文件及其签名值，进行SM2验证签名运算失败: " + ex.getMessage(), ex, ex.getErrno());
		}
	}

	@Override
	public boolean saf_EccVerifySignFileByCert(int keyUsage, String fileName, byte[] cert, byte[] signedData)
			throws SVSException {
		// This check, and the two checkParamEmpty calls, run without the log-and-rethrow wrapper,
		// so their errors are not logged here.
		SVSUtils.checkKeyUsage(keyUsage, GlobalData.SGD_SM2);

		if (fileName == null || fileName.length() == 0) {
			logger.severe("文件名为空");
			throw new SVSException("文件名为空", SwError.SWR_INVALID_PARAMETERS);
		}
		
		SVSUtils.checkParamEmpty(cert, "cert");
		SVSUtils.checkParamEmpty(signedData, "signedData");
		
		// Get publickey
		byte[] publicKey = saf_GetCertificateInfo(cert, 8);
		// The public key for the hash comes from saf_GetCertificateInfo with info type 8. That
		// call also rejects an empty certificate, although checkParamEmpty has already done so.
		byte[] hashValue = SVSUtils.hashFile(fileName, GlobalData.SGD_SM3, publicKey, ByteUtil.getBytesByCharset(GlobalData.DEFAULT_SM3_USER_ID));
		try {
			return SVSCmd.saf_VerifySignHashByCert(keyUsage, hashValue, cert, signedData);
		} catch (CryptoException ex) {
			logger.severe("对文件及其签名值，进行基于证书的SM2验证签名运算失败: " + ex.getMessage());
			throw new SVSException("对文件及其签名值，进行基于证书的SM2验证签名运算失败: " + ex.getMessage(), ex, ex.getErrno());
		}
	}

	/**
	 * Produces a detached PKCS#7 signature with a container key, with usage and digest in the RSA
	 * family. No checkKeyAccessStatus call is made, unlike the attached form
	 * saf_Pkcs7_EncodeSignedData.
	 */
	@Override
	public byte[] saf_Pkcs7_EncodeSignedData_Detached(byte[] signContainerName, int signKeyUsage,
			 byte[] signerCertificate, int digestAlgorithms, 
			byte[] data) throws SVSException {
		if (signContainerName == null || signContainerName.length == 0) {
			logger.severe("签名私钥的容器名为空");
			throw new SVSException("签名私钥的容器名为空", SwError.SWR_INVALID_PARAMETERS);
		}

		if (null != signContainerName && signContainerName.length > CONTAINERNAME_LEN_MAX) {
			String errInfo = String.format("密钥容器长度错误[%d]，长度小于%d字节", signContainerName.length, CONTAINERNAME_LEN_MAX);
			logger.severe(errInfo);
			throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
		}

		try {
			SVSUtils.checkKeyUsage(signKeyUsage, GlobalData.SGD_RSA);
		} catch (SVSException e) {
			logger.severe(e.getMessage());
			throw e;
		}

		try {
			SVSUtils.checkDigestAlg(digestAlgorithms, GlobalData.SGD_RSA);
		} catch (SVSException e) {
			logger.severe(e.getMessage());
			throw e;
		}

		if (data == null || data.length == 0) {
			logger.severe("原始数据为空");
			throw new SVSException("原始数据为空", SwError.SWR_INVALID_PARAMETERS);
		}

		try {
			return SVSCmd.saf_Pkcs7_EncodeSignedData_Detached(signContainerName, signKeyUsage, 
					signerCertificate, digestAlgorithms, data);
		} catch (CryptoException e) {
			logger.severe("编码PKCS7格式的签名数据(Detach模式)失败: " + e.getMessage());
			throw new SVSException("编码PKCS7格式的签名数据(Detach模式)失败: " + e.getMessage(), e, e.getErrno());
		}
	}

	/**
	 * Verifies a detached PKCS#7 signature. The original data must be supplied because the package
	 * does not carry it.
	 */
	@Override
	public P7VerifyData saf_Pkcs7_DecodeSignedData_Detached(byte[] derP7SignedData, byte[] indata)
			throws SVSException {
		if (derP7SignedData == null || derP7SignedData.length == 0) {
			logger.severe("签名后的数据为空");
			throw new SVSException("签名后的数据为空", SwError.SWR_INVALID_PARAMETERS);
		}

		if (indata == null || indata.length == 0) {
			logger.severe("原文数据为空");
			throw new SVSException("原文数据为空", SwError.SWR_INVALID_PARAMETERS);
		}

		try {
			return SVSCmd.saf_Pkcs7_DecodeSignedData_Detached(derP7SignedData, indata);
		} catch (CryptoException e) {
			logger.severe("解码PKCS7格式的签名数据(Detach模式)失败: " + e.getMessage());
			throw new SVSException("解码PKCS7格式的签名数据(Detach模式)失败: " + e.getMessage(), e, e.getErrno());
		}
	}

    /*
     * JSVS加解密接口实现类
     */

	/**
	 * <b>编码基于SM2算法的签名数据(Detach模式)</b>
	 * <ul>
	 * <b>功能说明</b>
	 * <p>&nbsp;&nbsp;对原始数据做SM2签名运算,并将签名后的原始数据和签名信息结构化封装为符合PKCS #7标准的Detach模式签名数据</p>
	 * </ul>
	 * <ul>
	 * <b>用法信息</b>
	 * <p>&nbsp;&nbsp;参数signerCertificate为空时,会自动获取私钥对应的公钥计算摘要</p>
	 * </ul>
	 *
	 * @param signerKeyContainer 容器名. 进行数字签名的私钥的存储容器
	 * @param signerKeyUsage 签名密钥用法.
	 * @param signerCertificate DER编码的证书. 签名证书
	 * @param signatureMethod 签名使用的杂凑算法.
	 * @param plainData 原始数据.
	 *
	 * @return DER格式的签名数据.
	 *
	 * @throws SVSException 调用失败时抛出.
	 */
	@Override
	public byte[] saf_SM2_EncodeSignedData_Detached(byte[] signerKeyContainer, int signerKeyUsage, byte[] signerCertificate, int signatureMethod, byte[] plainData) throws SVSException {
		// 参数有效性检查
		if (signerKeyContainer == null || signerKeyContainer.length == 0) {
			logger.severe("\u7b7e\u540d\u79c1\u94a5\u7684\u5bb9\u5668\u540d\u4e3a\u7a7a");
			throw new SVSException("\u7b7e\u540d\u79c1\u94a5\u7684\u5bb9\u5668\u540d\u4e3a\u7a7a", SwError.SWR_INVALID_PARAMETERS);
		}
		if (signerKeyContainer.length > CONTAINERNAME_LEN_MAX) {
			final String errInfo = String.format("\u5bc6\u94a5\u5bb9\u5668\u957f\u5ea6\u9519\u8bef[%d]\uff0c\u957f\u5ea6\u5c0f\u4e8e%d\u5b57\u8282", signerKeyContainer.length, CONTAINERNAME_LEN_MAX);
			logger.severe(errInfo);
			throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
		}
		try {
			SVSUtils.checkKeyUsage(signerKeyUsage,
					GlobalData.SGD_SM2);
		} catch (SVSException e) {
			logger.severe(e.getMessage());
			throw e;
		}
		try {
			SVSUtils.checkDigestAlg(signatureMethod, GlobalData.SGD_SM2);
		} catch (SVSException e) {
			logger.severe(e.getMessage());
			throw e;
		}
		if (plainData == null || plainData.length == 0) {
			logger.severe("\u539f\u59cb\u6570\u636e\u4e3a\u7a7a");
			throw new SVSException("\u539f\u59cb\u6570\u636e\u4e3a\u7a7a", SwError.SWR_INVALID_PARAMETERS);
		}
		try {
			// The setting is read inside the try, so only the CryptoException of the device calls
			// is rewrapped here. The SVSException from saf_GetEccPublicKey passes through as is.
			int packageFlag = Profile.getSigndigest();
			if (packageFlag == 0) {
				return SVSCmd.saf_SM2_EncodeSignedData_Detached(signerKeyContainer, signerKeyUsage, signerCertificate, signatureMethod, plainData);
			} else {
				// 生成HASH值
				byte[] srcData = null;
				// Without a certificate, the public key of the same container and usage is fetched
				// and used for the hash. With a certificate, the hash is bound to the key in that
				// certificate.
				if (signerCertificate == null || signerCertificate.length == 0) {
					// 证书为空时，从设备获取相应密钥用法的公钥
					byte[] pubKey = saf_GetEccPublicKey(signerKeyContainer, signerKeyUsage);
					srcData = JCEUtils.sm3ByKey(plainData, pubKey);
				} else {
					srcData = JCEUtils.sm3ByCert(plainData, signerCertificate);
				}
				// 签名，HASH方式的签名
				return SVSCmd.saf_Pkcs7_EncodeSignedData_Detached_Hash(signerKeyContainer, signerKeyUsage, signerCertificate, signatureMethod, srcData);
			}
		} catch (CryptoException e) {
			logger.severe("\u7f16\u7801\u57fa\u4e8eSM2\u7b97\u6cd5\u7684\u7b7e\u540d\u6570\u636e(Detach\u6a21\u5f0f)\u5931\u8d25: " + e.getMessage());
			throw new SVSException("\u7f16\u7801\u57fa\u4e8eSM2\u7b97\u6cd5\u7684\u7b7e\u540d\u6570\u636e(Detach\u6a21\u5f0f)\u5931\u8d25: " + e.getMessage(), e, e.getErrno());
		}
	}

	/**
	 * <b>解码基于SM2算法的签名数据(Detach模式)</b>
	 * <ul>
	 * <b>功能说明</b>
	 * <p>&nbsp;&nbsp;识别符合PKCS #7标准的Detach模式签名数据中的SM2签名信息和签名前数据编码,返回签名前数据编码和证书信息</p>
	 * </ul>
	 *
	 * @param derSignedData DER格式的PKCS #7标准的签名数据. 待解码的PKCS #7标准的Detach模式签名数据编码
	 * @param indata DER格式的签名前的原始数据. 待解码的签名前原始数据
	 *
	 * @return P7VerifyData 解码后的签名前数据以及签名信息
	 *
	 * @throws SVSException 调用失败时抛出.
	 */
	@Override
	public P7VerifyData saf_SM2_DecodeSignedData_Detached(byte[] derSignedData, byte[] indata) throws SVSException {
		// 参数有效性检查
		if (derSignedData == null || derSignedData.length == 0) {
			logger.severe("\u7b7e\u540d\u540e\u7684\u6570\u636e\u4e3a\u7a7a");
			throw new SVSException("\u7b7e\u540d\u540e\u7684\u6570\u636e\u4e3a\u7a7a", SwError.SWR_INVALID_PARAMETERS);
		}
		if (indata == null || indata.length == 0) {
			logger.severe("\u539f\u6587\u6570\u636e\u4e3a\u7a7a");
			throw new SVSException("\u539f\u6587\u6570\u636e\u4e3a\u7a7a", SwError.SWR_INVALID_PARAMETERS);
		}
		try {
			int packageFlag = Profile.getSigndigest();
			if (packageFlag == 0) {
				return SVSCmd.saf_SM2_DecodeSignedData_Detached(derSignedData, indata);
			} else {
				// 生成数字签名HASH值
				byte[] cert = JCEUtils.getCertFromSignedData(derSignedData);
				// The certificate is taken from the signed package itself, so the hash is bound to
				// the signer's key as recorded there.
				byte[] srcData = JCEUtils.sm3ByCert(indata, cert);
				return SVSCmd.saf_Pkcs7_DecodeSignedData_Detached_Hash(derSignedData, srcData);
			}
		} catch (CryptoException e) {
			logger.severe("\u89e3\u7801\u57fa\u4e8eSM2\u7b97\u6cd5\u7684\u7b7e\u540d\u6570\u636e(Detach\u6a21\u5f0f)\u5931\u8d25: " + e.getMessage());
			throw new SVSException("\u89e3\u7801\u57fa\u4e8eSM2\u7b97\u6cd5\u7684\u7b7e\u540d\u6570\u636e(Detach\u6a21\u5f0f)\u5931\u8d25: " + e.getMessage(), e, e.getErrno());
		}
	}

	/**
	 * <b>解析证书信息</b>
	 * <ul>
	 * <b>功能说明</b>
	 * <p>&nbsp;&nbsp;解析X.509证书中指定类型的信息</p>
	 * </ul>
	 *
	 * @param cert 待解码的DER编码的证书
	 * @param infoType 待解析的证书信息类型
	 *
	 * @return 对应的证书的内容
	 *
	 * @throws SVSException 调用失败时抛出.
	 */
	@Override
	public byte[] saf_GetCertificateInfo(byte[] cert, int infoType) throws SVSException {
		if (cert == null || cert.length == 0) {
			logger.severe("\u8bc1\u4e66\u4e3a\u7a7a");
			throw new SVSException("\u8bc1\u4e66\u4e3a\u7a7a", SwError.SWR_INVALID_PARAMETERS);
		}
		try {
			// infoType is passed through unchecked. Its range is left to SVSCmd.
			return SVSCmd.saf_GetCertificateInfo(cert, infoType);
		} catch (CryptoException e) {
			logger.severe("\u53d6\u8bc1\u4e66\u4fe1\u606f\u5931\u8d25\uff1a" + e.getMessage());
			throw new SVSException("\u53d6\u8bc1\u4e66\u4fe1\u606f\u5931\u8d25\uff1a" + e.getMessage(), e, e.getErrno());
		}
	}

	/**
	 * <b>枚举用户证书</b>
	 * <ul>
	 * <b>功能说明</b>
	 * <p>&nbsp;&nbsp;读取用户证书,返回所有用户证书的容器名和用户证书编码、证书状态、密钥用法</p>
	 * </ul>
	 *
	 * @return ArrayList<UserCert> 用户证书结构体，每个证书结构体包括证书数据、密钥用法、证书状态、容器名
	 *
	 * @throws SVSException 调用失败时抛出.
	 */
	@Override
	public ArrayList<UserCert> saf_EnumCertificates() throws SVSException {
		// Lists the user certificates reported by SVSCmd.getCertStatus and changes each entry in
		// place before returning the same list.
		try {
			ArrayList<UserCert> userCerts = SVSCmd.getCertStatus();
			for (UserCert cert : userCerts) {
				// At this point the keyUsage field holds a key type, which getCert expects.
				// Further down it is replaced by the converted usage.
				int keyType = cert.getKeyUsage();
				String keyLabel = cert.getContainerName();

				// 证书状态不是1时读取证书内容
				if (cert.getStatus() != 1) {
					// A getCert failure is an SVSException, which the CryptoException catch below
					// does not intercept, so one unreadable certificate aborts the whole listing.
					cert.setCertificate(getCert(keyType, keyLabel));
				}
				// 将密钥类型转换为密钥用法
				keyType = SVSUtils.transKeyType2KeyUsage(keyType);
				// The conversion runs for every entry, including those whose certificate was not
				// fetched.
				cert.setKeyUsage(keyType);
			}
			return userCerts;
		} catch (CryptoException e) {
			logger.severe("\u83b7\u53d6\u7528\u6237\u8bc1\u4e66\u5217\u8868\u5931\u8d25: " + e.getMessage());
			throw new SVSException("\u83b7\u53d6\u7528\u6237\u8bc1\u4e66\u5217\u8868\u5931\u8d25: " + e.getMessage(), e, e.getErrno());
		}
	}

	/**
	 * <b>私钥数字签名(摘要签名)</b>
	 * <ul>
	 * <b>功能说明</b>
	 * <p>&nbsp;&nbsp;通过容器中的RSA私钥对摘要数据做数字签名运算</p>
	 * </ul>
	 *
	 * @param signContainerName 签名密钥容器名称
	 * @param digestAlg 摘要算法
	 * @param digest 待做签名运算的摘要数据
	 *
	 * @return byte[] 签名值
	 *
	 * @throws SVSException 调用失败时抛出.
	 */
	@Override
	public byte[] swi_RsaSignHashValue(byte[] signContainerName, int digestAlg, byte[] digest) throws SVSException {
		// 参数有效性检查
		if (signContainerName == null || signContainerName.length == 0) {
			logger.severe("\u7b7e\u540d\u79c1\u94a5\u7684\u5bb9\u5668\u540d\u4e3a\u7a7a");
			throw new SVSException("\u7b7e\u540d\u79c1\u94a5\u7684\u5bb9\u5668\u540d\u4e3a\u7a7a");
		}
		// Validates and signs a precomputed digest with the RSA key in a container. Some failures
		// here are thrown without an error code, and the CryptoException is rewrapped without
		// e.getErrno(), unlike most methods in this class.
		if (signContainerName.length > CONTAINERNAME_LEN_MAX) {
			final String errInfo = String.format("\u5bc6\u94a5\u5bb9\u5668\u957f\u5ea6\u9519\u8bef[%d]\uff0c\u957f\u5ea6\u5c0f\u4e8e%d\u5b57\u8282",
					signContainerName.length, CONTAINERNAME_LEN_MAX);
			logger.severe(errInfo);
			throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
		}
		try {
			// The RSA methods pass SGD_RSA to this check, while the SM2 methods pass SGD_SM2.
			SVSUtils.checkDigestAlg(digestAlg, GlobalData.SGD_RSA);
		} catch (SVSException e) {
			logger.severe(e.getMessage());
			throw e;
		}
		if (digest == null || digest.length == 0) {
			logger.severe("\u6458\u8981\u6570\u636e\u4e3a\u7a7a");
			throw new SVSException("\u6458\u8981\u6570\u636e\u4e3a\u7a7a");
		}
		// 根据不同的摘要算法检查摘要数据的长度
		try {
			// The digest length must match the algorithm, so a 20-byte value declared as a 32-byte
			// algorithm is rejected before any device call.
			SVSUtils.checkDigestLen(digestAlg, digest);
		} catch (SVSException e) {
			logger.severe(e.getMessage());
			throw e;
		}
		try {
			return SVSCmd.rsaSignHashValue(signContainerName, digestAlg, digest);
		} catch (CryptoException e) {
			logger.severe("RSA\u6458\u8981\u7b7e\u540d\u5931\u8d25: " + e.getMessage());
			throw new SVSException("RSA\u6458\u8981\u7b7e\u540d\u5931\u8d25: " + e.getMessage(), e);
		}
	}

	/**
	 * <b>公钥数字验签(摘要验签)</b>
	 * <ul>
	 * <b>功能说明</b>
	 * <p>&nbsp;&nbsp;通过RSA公钥验证摘要数据的数字签名</p>
	 * </ul>
	 *
	 * @param digestAlg 数字摘要算法
	 * @param digest 需要验签的摘要数据
	 * @param rsaPublicKey 签名者的RSA公钥
	 * @param signedData 需要验证的签名数据
	 *
	 * @return boolean 验签结果.true:成功,false:失败
	 *
	 * @throws SVSException 调用失败时抛出.
	 */
	@Override
	public boolean swi_RsaVerifyHashValue(int digestAlg, byte[] digest, byte[] rsaPublicKey, byte[] signedData) throws SVSException {
		// 参数有效性检查
		try {
			// Verifies an RSA signature over a precomputed digest with a public key given as
			// bytes. The digest is checked for emptiness and for a length that fits its algorithm
			// before the key and signature are checked.
			SVSUtils.checkDigestAlg(digestAlg, GlobalData.SGD_RSA);
		} catch (SVSException e) {
			logger.severe(e.getMessage());
			throw e;
		}

		// 根据不同的算法检查摘要数据的长度
		if (digest == null || digest.length == 0) {
			logger.severe("\u6458\u8981\u6570\u636e\u4e3a\u7a7a");
			throw new SVSException("\u6458\u8981\u6570\u636e\u4e3a\u7a7a");
		}
		try {
			SVSUtils.checkDigestLen(digestAlg, digest);
		} catch (SVSException e) {
			logger.severe(e.getMessage());
			throw e;
		}
		if (rsaPublicKey == null || rsaPublicKey.length == 0) {
			logger.severe("\u516c\u94a5\u4e3a\u7a7a");
			throw new SVSException("\u516c\u94a5\u4e3a\u7a7a");
		}
		if (signedData == null || signedData.length == 0) {
			logger.severe("\u7b7e\u540d\u503c\u4e3a\u7a7a");
			throw new SVSException("\u7b7e\u540d\u503c\u4e3a\u7a7a");
		}
		// 验证签名
		try {
			return SVSCmd.rsaVerifyHashValue(digestAlg, digest, rsaPublicKey, signedData);
		} catch (CryptoException e) {
			logger.severe("RSA\u6458\u8981\u9a8c\u8bc1\u7b7e\u540d\u5931\u8d25: " + e.getMessage());
			throw new SVSException("RSA\u6458\u8981\u9a8c\u8bc1\u7b7e\u540d\u5931\u8d25: " + e.getMessage(), e);
		}
	}

	/**
	 * <b>基于证书的公钥数字验签(摘要验签)</b>
	 * <ul>
	 * <b>功能说明</b>
	 * <p>&nbsp;&nbsp;通过证书公钥验证摘要数据的RSA数字签名</p>
	 * </ul>
	 *
	 * @param digestAlg 数字摘要算法
	 * @param digest 需要验签的摘要数据
	 * @param rsaCert 签名者的RSA签名证书
	 * @param signedData 需要验证的签名数据
	 *
	 * @return boolean 验签结果.true:成功,false:失败
	 *
	 * @throws SVSException 调用失败时抛出.
	 */
	@Override
	public boolean saf_RsaVerifyHashValueByCert(int digestAlg, byte[] digest, byte[] rsaCert, byte[] signedData) throws SVSException {
		// 参数有效性检查
		SVSUtils.checkDigestAlg(digestAlg, GlobalData.SGD_RSA);
		// 根据不同的算法检查摘要数据的长度
		SVSUtils.checkParamEmpty(digest, "hashValue");
		// This method, saf_RsaVerifyHashValueByCert, calls the SVSUtils checks directly, so a
		// rejection propagates without a log line. The algorithm is checked first, then digest
		// emptiness, then digest length.
		SVSUtils.checkDigestLen(digestAlg, digest);
		SVSUtils.checkParamEmpty(rsaCert, "cert");
		SVSUtils.checkParamEmpty(signedData, "signedData");
		try {
			// The same SVSCmd call serves the RSA and SM2 certificate hash checks. digestAlg is
			// what tells them apart.
			return SVSCmd.saf_VerifySignHashByCert(digestAlg, digest, rsaCert, signedData);
		} catch (CryptoException e) {
			logger.severe("\u57fa\u4e8e\u8bc1\u4e66\u7684RSA\u6458\u8981\u9a8c\u8bc1\u7b7e\u540d\u5931\u8d25: " + e.getMessage());
			throw new SVSException("\u57fa\u4e8e\u8bc1\u4e66\u7684RSA\u6458\u8981\u9a8c\u8bc1\u7b7e\u540d\u5931\u8d25: " + e.getMessage(), e);
		}
	}

	/**
	 * <b>私钥数字签名(摘要签名)</b>
	 * <ul>
	 * <b>功能说明</b>
	 * <p>&nbsp;&nbsp;通过容器中的SM2私钥对摘要数据做数字签名运算</p>
	 * </ul>
	 *
	 * @param signContainerName 签名密钥容器名称
	 * @param keyUsage 密钥用法
	 * @param digest 待做签名运算的摘要数据(32字节)
	 *
	 * @return byte[] 签名值
	 *
	 * @throws SVSException 调用失败时抛出.
	 */
	@Override
	public byte[] swi_EccSignHashValue(byte[] signContainerName, int keyUsage, byte[] digest) throws SVSException {
		// 参数有效性检查
		if (signContainerName == null || signContainerName.length == 0) {
			logger.severe("\u7b7e\u540d\u79c1\u94a5\u7684\u5bb9\u5668\u540d\u4e3a\u7a7a");
			throw new SVSException("\u7b7e\u540d\u79c1\u94a5\u7684\u5bb9\u5668\u540d\u4e3a\u7a7a");
		}
		// Signs a 32-byte SM2 digest with the key in a container. saf_EccSign calls it on its hash
		// route. No checkKeyAccessStatus call is made here.
		if (signContainerName.length > CONTAINERNAME_LEN_MAX) {
			final String errInfo = String.format("\u5bc6\u94a5\u5bb9\u5668\u957f\u5ea6\u9519\u8bef[%d]\uff0c\u957f\u5ea6\u5c0f\u4e8e%d\u5b57\u8282",
					signContainerName.length, CONTAINERNAME_LEN_MAX);
			logger.severe(errInfo);
			throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
		}
		if (digest == null || digest.length == 0) {
			logger.severe("\u6458\u8981\u6570\u636e\u4e3a\u7a7a");
			throw new SVSException("\u6458\u8981\u6570\u636e\u4e3a\u7a7a");
		}
		// Only 32 is accepted, the SM3 digest size. For example, a 20-byte value fails whatever
		// keyUsage is.
		if (digest.length != 32) {
			logger.severe("\u6458\u8981\u6570\u636e\u957f\u5ea6[" + digest.length + "]\u9519\u8bef");
			throw new SVSException("\u6458\u8981\u6570\u636e\u957f\u5ea6[" + digest.length + "]\u9519\u8bef");
		}
		try {
			// The usage is checked after the digest, so an invalid usage with a short digest
			// reports the digest error.
			SVSUtils.checkKeyUsage(keyUsage,
					GlobalData.SGD_SM2);
		} catch (SVSException e) {
			logger.severe(e.getMessage());
			throw e;
		}
		try {
			return SVSCmd.sm2SignHashValue(signContainerName, keyUsage, digest);
		} catch (CryptoException e) {
			logger.severe("SM2\u6458\u8981\u7b7e\u540d\u5931\u8d25: " + e.getMessage());
			throw new SVSException("SM2\u6458\u8981\u7b7e\u540d\u5931\u8d25: " + e.getMessage(), e);
		}
	}

	/**
	 * <b>公钥数字验签(摘要验签)</b>
	 * <ul>
	 * <b>功能说明</b>
	 * <p>&nbsp;&nbsp;通过SM2公钥验证摘要数据的数字签名</p>
	 * </ul>
	 *
	 * @param keyUsage 密钥用法
	 * @param digest 需要验签的摘要数据(32字节)
	 * @param eccPublicKey 签名者的SM2公钥
	 * @param signedData 需要验证的签名数据
	 *
	 * @return boolean 验签结果.true:成功,false:失败
	 *
	 * @throws SVSException 调用失败时抛出.
	 */
	@Override
	public boolean swi_EccVerifyHashValue(int keyUsage, byte[] digest, byte[] eccPublicKey, byte[] signedData) throws SVSException {
		// Verifies an SM2 signature over a 32-byte digest with a public key given as bytes.
		// saf_EccVerifySign calls it on its hash route. The usage is checked last, after the
		// digest, key and signature.
		if (digest == null || digest.length == 0) {
			logger.severe("\u6458\u8981\u6570\u636e\u4e3a\u7a7a");
			throw new SVSException("\u6458\u8981\u6570\u636e\u4e3a\u7a7a");
		}
		if (digest.length != 32) {
			logger.severe("\u6458\u8981\u6570\u636e\u957f\u5ea6[" + digest.length + "]\u9519\u8bef");
			throw new SVSException("\u6458\u8981\u6570\u636e\u957f\u5ea6[" + digest.length + "]\u9519\u8bef");
		}
		if (eccPublicKey == null || eccPublicKey.length == 0) {
			logger.severe("\u516c\u94a5\u4e3a\u7a7a");
			throw new SVSException("\u516c\u94a5\u4e3a\u7a7a");
		}
		if (signedData == null || signedData.length == 0) {
			logger.severe("\u7b7e\u540d\u503c\u4e3a\u7a7a");
			throw new SVSException("\u7b7e\u540d\u503c\u4e3a\u7a7a");
		}
		try {
			SVSUtils.checkKeyUsage(keyUsage,
					GlobalData.SGD_SM2);
		} catch (SVSException e) {
			logger.severe(e.getMessage());
			throw e;
		}
		try {
			return SVSCmd.sm2VerifyHashValue(keyUsage, digest, eccPublicKey, signedData);
		} catch (CryptoException e) {
			logger.severe("SM2\u6458\u8981\u9a8c\u8bc1\u7b7e\u540d\u5931\u8d25: " + e.getMessage());
			throw new SVSException("SM2\u6458\u8981\u9a8c\u8bc1\u7b7e\u540d\u5931\u8d25: " + e.getMessage(), e);
		}
	}

	/**
	 * <b>基于证书的公钥数字验签(摘要验签)</b>
	 * <ul>
	 * <b>功能说明</b>
	 * <p>&nbsp;&nbsp;通过证书公钥验证摘要数据的SM2数字签名</p>
	 * </ul>
	 *
	 * @param digestAlg 算法标识
	 * @param digest 需要验签的摘要数据
	 * @param eccCert 签名者的SM2签名证书
	 * @param signedData 需要验证的签名数据
	 *
	 * @return boolean 验签结果.true:成功,false:失败
	 *
	 * @throws SVSException 调用失败时抛出.
	 */
	@Override
	public boolean saf_EccVerifyHashValueByCert(int digestAlg, byte[] digest, byte[] eccCert, byte[] signedData) throws SVSException {
		// 参数有效性检查
		SVSUtils.checkDigestAlg(digestAlg,
				GlobalData.SGD_SM2);
		// 检查摘要数据的长度
		SVSUtils.checkParamEmpty(digest, "hashValue");
		// Whatever digestAlg is, the length is checked against SM3, so the digest must be the SM3
		// size. digestAlg itself is forwarded to SVSCmd.
		SVSUtils.checkDigestLen(GlobalData.SGD_SM3, digest);
		SVSUtils.checkParamEmpty(eccCert, "cert");
		SVSUtils.checkParamEmpty(signedData, "signedData");

		try {
			return SVSCmd.saf_VerifySignHashByCert(digestAlg, digest, eccCert, signedData);
		} catch (CryptoException e) {
			logger.severe("\u57fa\u4e8e\u8bc1\u4e66\u7684SM2\u6458\u8981\u9a8c\u8bc1\u7b7e\u540d\u5931\u8d25: " + e.getMessage());
			throw new SVSException("\u57fa\u4e8e\u8bc1\u4e66\u7684SM2\u6458\u8981\u9a8c\u8bc1\u7b7e\u540d\u5931\u8d25: " + e.getMessage(), e);
		}
	}

	/**
	 * <b>编码基于SM2算法的数字信封</b>
	 * <ul>
	 * <b>功能说明</b>
	 * <p>&nbsp;&nbsp;用接收者的SM2加密证书将原始数据封装为PKCS #7标准的数字信封数据</p>
	 * </ul>
	 *
	 * @param plainData 需要做数字信封的数据
	 * @param receiverCert DER编码的接收者证书. 接收者的SM2证书（加密证书）
	 * @param symmAlgId 对称算法标识
	 *
	 * @return byte[] 数字信封数据
	 *
	 * @throws SVSException 调用失败时抛出.
	 */
	@Override
	public byte[] swi_SM2_EncodeEnvelopedData(byte[] plainData, byte[] receiverCert, int symmAlgId) throws SVSException {
		// 参数有效性检查
		if (plainData == null || plainData.length == 0) {
			logger.severe("\u9700\u8981\u505a\u6570\u5b57\u4fe1\u5c01\u7684\u6570\u636e\u4e3a\u7a7a");
			throw new SVSException("\u9700\u8981\u505a\u6570\u5b57\u4fe1\u5c01\u7684\u6570\u636e\u4e3a\u7a7a", SwError.SWR_INVALID_PARAMETERS);
		}
		if (receiverCert == null || receiverCert.length == 0) {
			logger.severe("\u63a5\u6536\u8005\u8bc1\u4e66\u4e3a\u7a7a");
			throw new SVSException("\u63a5\u6536\u8005\u8bc1\u4e66\u4e3a\u7a7a", SwError.SWR_INVALID_PARAMETERS);
		}
		// Data, certificate and algorithm are validated, and then
		// SVSCmd.swi_SM2_EncodeEnvelopedData builds the envelope. This is the swi_ counterpart of
		// saf_SM2_EncodeEnvelopedData.
		try {
			SVSUtils.checkSymmAlg(symmAlgId);
		} catch (SVSException e) {
			logger.severe(e.getMessage());
			throw e;
		}

		try {
			return SVSCmd.swi_SM2_EncodeEnvelopedData(plainData, receiverCert, symmAlgId);
		} catch (CryptoException e) {
			logger.severe("\u7f16\u7801\u57fa\u4e8eSM2\u7b97\u6cd5\u7684\u6570\u5b57\u4fe1\u5c01\u5931\u8d25: " + e.getMessage());
			throw new SVSException("\u7f16\u7801\u57fa\u4e8eSM2\u7b97\u6cd5\u7684\u6570\u5b57\u4fe1\u5c01\u5931\u8d25: " + e.getMessage(), e, e.getErrno());
		}
	}

	/**
	 * <b>解码基于SM2算法的数字信封</b>
	 * <ul>
	 * <b>功能说明</b>
	 * <p>&nbsp;&nbsp;识别符合PKCS #7标准的SM2数字信封,解密并返回加密的原始数据编码</p>
	 * </ul>
	 *
	 * @param decKeyContainer 容器名. 解密证书对应的密钥容器名称
	 * @param decKeyUsage 解密密钥用法.
	 * @param envelopedData DER格式的PKCS7标准的SM2数字信封数据
	 *
	 * @return byte[] 原始数据
	 *
	 * @throws SVSException 调用失败时抛出.
	 */
	@Override
	public byte[] swi_SM2_DecodeEnvelopedData(byte[] decKeyContainer, int decKeyUsage, byte[] envelopedData) throws SVSException {
		// 参数有效性检查
		if (decKeyContainer == null || decKeyContainer.length == 0) {
			logger.severe("\u89e3\u5bc6\u7528\u79c1\u94a5\u7684\u5bb9\u5668\u540d\u4e3a\u7a7a");
			throw new SVSException("\u89e3\u5bc6\u7528\u79c1\u94a5\u7684\u5bb9\u5668\u540d\u4e3a\u7a7a", SwError.SWR_INVALID_PARAMETERS);
		}
		// Container name length, SM2 usage and data are validated before the swi_ decode call. No
		// access-status check is made here.
		if (decKeyContainer.length > CONTAINERNAME_LEN_MAX) {
			final String errInfo = String.format("\u5bc6\u94a5\u5bb9\u5668\u957f\u5ea6\u9519\u8bef[%d]\uff0c\u957f\u5ea6\u5c0f\u4e8e%d\u5b57\u8282", decKeyContainer.length, CONTAINERNAME_LEN_MAX);
			logger.severe(errInfo);
			throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
		}
		try {
			SVSUtils.checkKeyUsage(decKeyUsage,
					GlobalData.SGD_SM2);
		} catch (SVSException e) {
			logger.severe(e.getMessage());
			throw e;
		}
		if (envelopedData == null || envelopedData.length == 0) {
			logger.severe("\u6570\u5b57\u4fe1\u5c01\u6570\u636e\u4e3a\u7a7a");
			throw new SVSException("\u6570\u5b57\u4fe1\u5c01\u6570\u636e\u4e3a\u7a7a", SwError.SWR_INVALID_PARAMETERS);
		}
		try {
			return SVSCmd.swi_SM2_DecodeEnvelopedData(decKeyContainer, decKeyUsage, envelopedData);
		} catch (CryptoException e) {
			logger.severe("\u89e3\u7801\u57fa\u4e8eSM2\u7b97\u6cd5\u7684\u6570\u5b57\u4fe1\u5c01\u5931\u8d25: " + e.getMessage());
			throw new SVSException("\u89e3\u7801\u57fa\u4e8eSM2\u7b97\u6cd5\u7684\u6570\u5b57\u4fe1\u5c01\u5931\u8d25: " + e.getMessage(), e, e.getErrno());
		}
	}

	/*******************************扩展接口******************************/
	/**
	 * <b>获取当前密码设备的运行状态信息</b>
	 * <ul>
	 * <b>功能说明</b>
	 * <p>&nbsp;&nbsp;返回密码设备当前运行状态</p>
	 * </ul>
	 *
	 * @return DeviceRunStatus 设备运行状态
	 *
	 * @throws SVSException 调用失败时抛出.
	 */
	@Override
	public DeviceRunStatus sdf_GetDeviceRunStatus() throws SVSException {
		// Reports the device run status. There is no input to validate, so the only failure is a
		// device error.
		try {
			return SVSCmd.sdf_GetDeviceRunStatus();
		} catch (CryptoException e) {
			logger.severe("\u83b7\u53d6\u8bbe\u5907\u8fd0\u884c\u72b6\u6001\u5931\u8d25: " + e.getMessage());
			throw new SVSException("\u83b7\u53d6\u8bbe\u5907\u8fd0\u884c\u72b6\u6001\u5931\u8d25: " + e.getMessage(), e, e.getErrno());
		}
	}

	/**
	 * 将对称密钥导入密码设备的指定索引位置。
	 * 密钥长度只能为8、16、24或32字节。
	 * @param keyIndex		输入密钥索引(不小于1)
	 * @param keyEnc		对称密钥
	 * @return true 输入成功，false 输入失败
	 * @throws SVSException 调用失败时抛出.
	 */
	@Override
	public boolean swmf_InputKEK(int keyIndex, byte[] keyEnc) throws SVSException {
		// The index must be at least 1. Zero and negative values are rejected before the key is
		// looked at.
		if (keyIndex < 1) {
			final String errInfo = String.format("\u5bf9\u79f0\u5bc6\u94a5\u7d22\u5f15\u9519\u8bef[%d]", keyIndex);
			logger.severe(errInfo);
			throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
		}
		if (keyEnc == null || keyEnc.length == 0) {
			final String errInfo = "\u5bf9\u79f0\u5bc6\u94a5\u4e3a\u7a7a\u6216\u957f\u5ea6\u4e3a0";
			logger.severe(errInfo);
			throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
		}
		int keyLen = keyEnc.length;
		// Only four key sizes are accepted. For example, a 20-byte key fails here without reaching
		// the device.
		if (keyLen != 8 && keyLen != 16 && keyLen != 24 && keyLen != 32) {
			final String errInfo = String.format("\u4e0d\u652f\u6301\u7684\u5bf9\u79f0\u5bc6\u94a5\u957f\u5ea6[%d]", keyLen);
			logger.severe(errInfo);
			throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
		}
		boolean result = false;
		try {
			// The boolean from SVSCmd is returned as is, so a false result is not turned into an
			// exception.
			result = SVSCmd.swmf_InputKEK(keyIndex, keyEnc);
		} catch (CryptoException e) {
			logger.severe("\u5bfc\u5165\u5bf9\u79f0\u5bc6\u94a5\u5931\u8d25: " + e.getMessage());
			throw new SVSException("\u5bfc\u5165\u5bf9\u79f0\u5bc6\u94a5\u5931\u8d25: " + e.getMessage(), e, e.getErrno());
		}
		return result;
	}


    /**
     * Encrypts data in one device call with a software key (keyType 0, checked by length) or a
     * device key (keyType 1, checked by index). The data length must satisfy checkSymmDataLen, so
     * padding, if any, must already be applied. The rest_ methods of this class call it, some with
     * an IV of null.
     */
    @Override
    public byte[] swi_Encrypt(int algID, int keyType, int keyIndex, byte[] symmKey, byte[] IV, byte[] data) throws SVSException {
        // 检查对称算法参数
        try {
            SVSUtils.checkSymmAlgEx(algID);
            SVSUtils.checkSymmKeyType(keyType);
        } catch (SVSException e) {
            logger.severe(e.getMessage());
            throw e;
        }

        if (keyType == 0) {// 检查对称密钥
            try {
                SVSUtils.checkSymmKeyLen(algID, symmKey);
            } catch (SVSException e) {
                logger.severe(e.getMessage());
                throw e;
            }
        } else if (keyType == 1) {  // 0:软件密钥 | 1:硬件密钥
            if (keyIndex < 1) {
                String errInfo = String.format("对称密钥索引错误[%d]", keyIndex);
                logger.severe(errInfo);
                throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
            }
        } else  {
            String errInfo = String.format("不支持的对称密钥类型[%d]", keyType);
            logger.severe(errInfo);
            throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
        }

        //检查 IV
        try {
            SVSUtils.checkSymmIVLen(algID, IV);
        } catch (SVSException e) {
            logger.severe(e.getMessage());
            throw e;
        }

        //检查原文数据
        if (data == null || data.length == 0) {
            String errInfo = "原文数据为空或者长度为0";
            logger.severe(errInfo);
            throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
        }
        try {
            SVSUtils.checkSymmDataLen(algID, data);
        } catch (SVSException e) {
            logger.severe(e.getMessage());
            throw e;
        }


        try {
            // The caller's algorithm id is converted to the device's id only after every check, so
            // all the checks above use the caller's id.
            algID = SVSUtils.gm2sdf_symmAlg(algID);
        } catch (SVSException e) {
            logger.severe(e.getMessage());
            throw e;
        }

        byte[] cipherData = null;
        try {
            cipherData = SVSCmd.sdf_Encrypt(algID, keyType, keyIndex, symmKey, IV, data);
        } catch (CryptoException ex) {
            logger.severe("对称密钥加密失败: " + ex.getMessage());
            throw new SVSException("对称密钥加密失败: " + ex.getMessage(), ex, ex.getErrno());
        }
        return cipherData;
    }

    /**
     * Encryption behind sdf_Encrypt. The data is split into 30720-byte pieces, and for chaining
     * modes the IV is carried from each piece to the next, so the joined output should match a
     * single pass over the whole data. Padding 0 encrypts as is. Padding 1 or 2 adds PKCS#5-style
     * padding to the last piece only.
     */
    private byte[] swi_EncryptWithPadding(int algID, int keyType, int keyIndex, byte[] symmKey, byte[] IV, int padding, byte[] data) throws SVSException {
        // 检查对称算法参数
        try {
            SVSUtils.checkSymmAlgEx(algID);
            SVSUtils.checkSymmKeyType(keyType);
        } catch (SVSException e) {
            logger.severe(e.getMessage());
            throw e;
        }

        if (keyType == 0) {// 检查对称密钥
            try {
                SVSUtils.checkSymmKeyLen(algID, symmKey);
            } catch (SVSException e) {
                logger.severe(e.getMessage());
                throw e;
            }
        } else if (keyType == 1) {  // 0:软件密钥 | 1:硬件密钥
            if (keyIndex < 1) {
                String errInfo = String.format("对称密钥索引错误[%d]", keyIndex);
                logger.severe(errInfo);
                throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
            }
        } else  {
            String errInfo = String.format("不支持的对称密钥类型[%d]", keyType);
            logger.severe(errInfo);
            throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
        }

        //检查 IV
        try {
            SVSUtils.checkSymmIVLen(algID, IV);
        } catch (SVSException e) {
            logger.severe(e.getMessage());
            throw e;
        }

        //检查原文数据
        if (data == null || data.length == 0) {
            String errInfo = "原文数据为空或者长度为0";
            logger.severe(errInfo);
            throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
        }

        int algIDHSM = 0;
        try {
            algIDHSM = SVSUtils.gm2sdf_symmAlg(algID);
        } catch (SVSException e) {
            logger.severe(e.getMessage());
            throw e;
        }

        // The low byte of the caller's id selects the chaining test. For example, an id whose low
        // byte is 0x02 or 0x20 gets a working copy of the IV, while other modes send tmpIV as
        // null.
        int algID_M = algID & 0x00FF;
        byte[] tmpIV = null;
        // 需要在分块之间传递 IV 的模式
        if (algID_M == 2
                || algID_M == 2
                || algID_M == 4
                || algID_M == 8
                || algID_M == 32) {
            // Copying keeps the caller's IV array unchanged while setIv advances the working copy
            // after each piece.
            tmpIV = Arrays.copyOf(IV, IV.length);
        }
        int dataLen = data.length;
        // 30720 = 1920 * 16, a whole number of 16-byte (and 8-byte) blocks, so piece boundaries
        // never split a cipher block.
        int maxPackage = 30720;// 30K byte
        if (padding == 0) {
            try {
                // With no padding, the whole input must already have an acceptable length, since
                // every piece, including the last, is encrypted as is.
                SVSUtils.checkSymmDataLen(algID, data);
            } catch (SVSException e) {
                logger.severe(e.getMessage());
                throw e;
            }

            ByteArrayOutputStream baos = null;
            try {
                baos = new ByteArrayOutputStream();
                int remainderLen = dataLen;
                while (remainderLen > 0) {
                    byte[] srcData = null;
                    int from = dataLen - remainderLen;
                    if (remainderLen >= maxPackage) {
                        srcData = Arrays.copyOfRange(data, from, from + maxPackage);
                        remainderLen -= maxPackage;
                    } else {
                        srcData = Arrays.copyOfRange(data, from, from + remainderLen);
                        remainderLen -= remainderLen;
                    }

                    byte[] cipherData = SVSCmd.sdf_Encrypt(algIDHSM, keyType, keyIndex, symmKey, tmpIV, srcData);
                    if (algID_M == 2
                            || algID_M == 2
                            || algID_M == 4
                            || algID_M == 8
                            || algID_M == 32) {
                        // setIv receives the plaintext and ciphertext of the piece just done and
                        // updates tmpIV so the next piece continues the chain.
                        SVSUtils.setIv(true, algIDHSM, tmpIV, srcData, cipherData);
                    }
                    baos.write(cipherData);
                }
                return baos.toByteArray();
            } catch (CryptoException ex) {
                logger.severe("对称密钥加密失败: " + ex.getMessage());
                throw new SVSException("对称密钥加密失败: " + ex.getMessage(), ex, ex.getErrno());
            } catch (IOException ex) {
                logger.severe("对称密钥加密失败: " + ex.getMessage());
                throw new SVSException("对称密钥加密失败: " + ex.getMessage(), ex);
            } finally {
                try {
                    baos.close();
                } catch (IOException ex) {
                    logger.log(Level.SEVERE, "对称密钥加密失败: " + ex.getMessage(), ex);
                }
            }

        } else if (padding == 1 || padding == 2) {//P5
            //分成30K块加密 拼接返回
            ByteArrayOutputStream baos = null;
            try {
                baos = new ByteArrayOutputStream();
                // The loop covers only whole pieces. For example, 61450 bytes give loopNum 2
                // (bytes 0 to 61439) and remainderLen 10, and the 10 bytes are padded and
                // encrypted last.
                int remainderLen = dataLen % maxPackage;
                int loopNum = (dataLen - remainderLen) / maxPackage;

                for (int i=0; i<loopNum; i++) {
                    byte[] srcData = null;
                    int from = i * maxPackage;
                    srcData = Arrays.copyOfRange(data, from, from + maxPackage);

                    byte[] cipherData = SVSCmd.sdf_Encrypt(algIDHSM, keyType, keyIndex, symmKey, tmpIV, srcData);
                    if (algID_M == 2
                            || algID_M == 2
                            || algID_M == 4
                            || algID_M == 8
                            || algID_M == 32) {
                        SVSUtils.setIv(true, algIDHSM, tmpIV, srcData, cipherData);
                    }
                    baos.write(cipherData);
                }

                // 加密剩余数据及填充数据
                byte[] remainder = null;
                if (remainderLen != 0) {
                    byte[] tmpData = Arrays.copyOfRange(data, dataLen - remainderLen, dataLen);
                    remainder = SVSUtils.addP5Padding(algID, tmpData);
                } else {
                    byte[] preData = new byte[0];
                    // When the data is an exact multiple of 30720, the padding routine is given an
                    // empty array, so a final ciphertext block made only of padding is still
                    // produced.
                    remainder = SVSUtils.addP5PaddingEx(algID, preData);
                }
                // The padded tail uses the same working IV as the earlier pieces, which keeps the
                // chain unbroken up to the last block.
                byte[] cipherData = SVSCmd.sdf_Encrypt(algIDHSM, keyType, keyIndex, symmKey, tmpIV, remainder);
                if (algID_M == 2
                        || algID_M == 2
                        || algID_M == 4
                        || algID_M == 8
                        || algID_M == 32) {
                    SVSUtils.setIv(true, algIDHSM, tmpIV, remainder, cipherData);
                }
                baos.write(cipherData);

                return baos.toByteArray();
            } catch (CryptoException ex) {
                logger.severe("对称密钥加密失败: " + ex.getMessage());
                throw new SVSException("对称密钥加密失败: " + ex.getMessage(), ex, ex.getErrno());
            } catch (IOException ex) {
                logger.severe("对称密钥加密失败: " + ex.getMessage());
                throw new SVSException("对称密钥加密失败: " + ex.getMessage(), ex);
            } finally {
                try {
                    baos.close();
                } catch (IOException ex) {
                    logger.log(Level.SEVERE, "对称密钥加密失败: " + ex.getMessage(), ex);
                }
            }
        } else {
            String errInfo = String.format("不支持的填充模式[%d]", padding);
            logger.severe(errInfo);
            throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
        }
    }


    /**
     * 硬件密钥对称加密数据
     *
     * @param algID    [in] 算法ID
     * @param keyIndex [in] 密钥索引，对称密钥存储区列表中的密钥下标，索引从1开始
     * @param IV       [in] 初始向量
     * @param padding  [in] 填充模式: 0无填充  1、2 P5填充
     * @param data     [in] 待加密数据
     * @return byte[]  密文数据
     */
    @Override
    public byte[] sdf_Encrypt(int algID, int keyIndex, byte[] IV, int padding, byte[] data) throws SVSException {
        //检查密钥索引
        if (keyIndex < 1) {
            String errInfo = String.format("对称密钥索引错误[%d]", keyIndex);
            logger.severe(errInfo);
            throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
        }

        // Fixes keyType to 1 (device key) with no software key. Padding 0, 1 or 2 is handled by
        // swi_EncryptWithPadding.
        return swi_EncryptWithPadding(algID, 1, keyIndex, null, IV, padding, data);
    }


    /**
     * 对称密钥解密数据(无padding)
     *
     * @param algID    [in] 算法ID
     * @param keyType  [in] 密钥类型: 1硬件密钥  0软件密钥
     * @param keyIndex [in] 密钥索引，对称密钥存储区列表中的密钥下标，索引从1开始
     * @param symmKey  [in] 对称密钥
     * @param IV       [in] 初始向量
     * @param encData  [in] 待解密数据
     * @return byte[] 原始数据
     */
    @Override
    public byte[] swi_Decrypt(int algID, int keyType, int keyIndex, byte[] symmKey, byte[] IV, byte[] encData) throws SVSException {
        // 检查对称算法参数
        try {
            // Single-call decryption, mirroring swi_Encrypt's checks. The ciphertext length must
            // satisfy checkSymmDataLen, and no padding is removed.
            SVSUtils.checkSymmAlgEx(algID);
            SVSUtils.checkSymmKeyType(keyType);
        } catch (SVSException e) {
            logger.severe(e.getMessage());
            throw e;
        }

        if (keyType == 0) {// 检查对称密钥
            try {
                SVSUtils.checkSymmKeyLen(algID, symmKey);
            } catch (SVSException e) {
                logger.severe(e.getMessage());
                throw e;
            }
        } else if (keyType == 1) {  // 0:软件密钥 | 1:硬件密钥
            if (keyIndex < 1) {
                String errInfo = String.format("对称密钥索引错误[%d]", keyIndex);
                logger.severe(errInfo);
                throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
            }
        } else  {
            String errInfo = String.format("不支持的对称密钥类型[%d]", keyType);
            logger.severe(errInfo);
            throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
        }

        //检查 IV
        try {
            SVSUtils.checkSymmIVLen(algID, IV);
        } catch (SVSException e) {
            logger.severe(e.getMessage());
            throw e;
        }

        //检查密文数据
        if (encData == null || encData.length == 0) {
            String errInfo = "密文数据为空或者长度为0";
            logger.severe(errInfo);
            throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
        }
        try {
            SVSUtils.checkSymmDataLen(algID, encData);
        } catch (SVSException e) {
            logger.severe(e.getMessage());
            throw e;
        }


        try {
            algID = SVSUtils.gm2sdf_symmAlg(algID);
        } catch (SVSException e) {
            logger.severe(e.getMessage());
            throw e;
        }

        byte[] plainData = null;
        try {
            plainData = SVSCmd.sdf_Decrypt(algID, keyType, keyIndex, symmKey, IV, encData);
        } catch (CryptoException ex) {
            logger.severe("对称密钥解密失败: " + ex.getMessage());
            throw new SVSException("对称密钥解密失败: " + ex.getMessage(), ex, ex.getErrno());
        }
        return plainData;
    }


    /**
     * Decryption behind sdf_Decrypt, cut into 30720-byte pieces with the IV carried between pieces
     * for chaining modes. With padding 1 or 2, padding is stripped only from the plaintext of the
     * last piece.
     */
    private byte[] swi_DecryptWithPadding(int algID, int keyType, int keyIndex, byte[] symmKey, byte[] IV, int padding, byte[] encData) throws SVSException {
        // 检查对称算法参数
        try {
            SVSUtils.checkSymmAlgEx(algID);
            SVSUtils.checkSymmKeyType(keyType);
        } catch (SVSException e) {
            logger.severe(e.getMessage());
            throw e;
        }

        if (keyType == 0) {// 检查对称密钥
            try {
                SVSUtils.checkSymmKeyLen(algID, symmKey);
            } catch (SVSException e) {
                logger.severe(e.getMessage());
                throw e;
            }
        } else if (keyType == 1) {  // 0:软件密钥 | 1:硬件密钥
            if (keyIndex < 1) {
                String errInfo = String.format("对称密钥索引错误[%d]", keyIndex);
                logger.severe(errInfo);
                throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
            }
        } else  {
            String errInfo = String.format("不支持的对称密钥类型[%d]", keyType);
            logger.severe(errInfo);
            throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
        }

        //检查 IV
        try {
            SVSUtils.checkSymmIVLen(algID, IV);
        } catch (SVSException e) {
            logger.severe(e.getMessage());
            throw e;
        }

        //检查密文数据
        if (encData == null || encData.length == 0) {
            String errInfo = "密文数据为空或者长度为0";
            logger.severe(errInfo);
            throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
        }
        // The length rule is applied only for padding 0. Padded ciphertext is left to the device
        // and the unpadding step.
        if(padding == 0){//无padding时 需检查密文长度
            try {
                SVSUtils.checkSymmDataLen(algID, encData);
            } catch (SVSException e) {
                logger.severe(e.getMessage());
                throw e;
            }
        }else if(padding != 1 && padding != 2){//错误
            String errInfo = String.format("不支持的填充模式[%d]", padding);
            logger.severe(errInfo);
            throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
        }

        int algIDHSM = 0;
        try {
            algIDHSM = SVSUtils.gm2sdf_symmAlg(algID);
        } catch (SVSException e) {
            logger.severe(e.getMessage());
            throw e;
        }

        int algID_M = algID & 0x00FF;
        byte[] tmpIV = null;
        // 需要在分块之间传递 IV 的模式
        if (algID_M == 2
                || algID_M == 2
                || algID_M == 4
                || algID_M == 8
                || algID_M == 32) {
            // The working copy keeps the caller's IV unchanged, as in the encrypt path.
            tmpIV = Arrays.copyOf(IV, IV.length);
        }

        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream();
            int encDataLen = encData.length;
            int maxPackage = 30720;// 30K byte
            int remainderLen = encDataLen;
            while (remainderLen > 0) {
                byte[] srcData = null;
                int from = encDataLen - remainderLen;
                if (remainderLen >= maxPackage) {
                    srcData = Arrays.copyOfRange(encData, from, from + maxPackage);
                    remainderLen -= maxPackage;
                } else {
                    srcData = Arrays.copyOfRange(encData, from, from + remainderLen);
                    remainderLen -= remainderLen;
                }

                byte[] plainData = SVSCmd.sdf_Decrypt(algIDHSM, keyType, keyIndex, symmKey, tmpIV, srcData);

                if (algID_M == 2
                        || algID_M == 2
                        || algID_M == 4
                        || algID_M == 8
                        || algID_M == 32) {
                    // For decryption, the chain is advanced from the ciphertext piece (srcData),
                    // which setIv receives together with the plaintext.
                    SVSUtils.setIv(false, algIDHSM, tmpIV, srcData, plainData);
                }

                if (padding == 0) {
                    baos.write(plainData);
                } else if (padding == 1 || padding == 2) {//P5
                    // 仅在最后一块去除填充
                    if (remainderLen > 0) {
                        // remainderLen is already reduced at this point, so a value above 0 means
                        // more pieces follow. For example, 61440 bytes of ciphertext make two
                        // pieces, and only the second has its padding removed.
                        baos.write(plainData);
                    } else {
                        byte[] unpaddedData = SVSUtils.delP5Padding(plainData);
                        baos.write(unpaddedData);
                    }
                } else {
                    //错误
                    String errInfo = String.format("不支持的填充模式[%d]", padding);
                    logger.severe(errInfo);
                    throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
                }
            }
            return baos.toByteArray();
        } catch (CryptoException ex) {
            logger.severe("对称密钥解密失败: " + ex.getMessage());
            throw new SVSException("对称密钥解密失败: " + ex.getMessage(), ex, ex.getErrno());
        } catch (IOException ex) {
            logger.severe("对称密钥解密失败: " + ex.getMessage());
            throw new SVSException("对称密钥解密失败: " + ex.getMessage(), ex);
        } finally {
            try {
                baos.close();
            } catch (IOException ex) {
                logger.log(Level.SEVERE, "对称密钥解密失败: " + ex.getMessage(), ex);
            }
        }
    }


    /**
     * 硬件密钥对称解密数据
     * @param algID    [in] 算法ID
     * @param keyIndex [in] 密钥索引，对称密钥存储区列表中的密钥下标，索引从1开始
     * @param IV       [in] 初始向量
     * @param padding  [in] 填充模式: 0无填充  1、2 P5填充
     * @param encData  [in] 待解密数据
     * @return byte[]  明文数据
     */
    @Override
    public byte[] sdf_Decrypt(int algID, int keyIndex, byte[] IV, int padding, byte[] encData) throws SVSException {
        //检查密钥索引
        if (keyIndex < 1) {
            String errInfo = String.format("对称密钥索引错误[%d]", keyIndex);
            logger.severe(errInfo);
            throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
        }

        // Fixes keyType to 1 and no software key, like sdf_Encrypt, and delegates to
        // swi_DecryptWithPadding.
        return swi_DecryptWithPadding(algID, 1, keyIndex, null, IV, padding, encData);
    }


    /**
     * 计算HMAC
     *
     * @param algID    [in] HASH算法ID
     * @param keyIndex [in] 密钥索引，对称密钥存储区列表中的密钥下标，索引从1开始
     * @param data     [in] 原始数据
     * @return 返回HMAC值
     */
    @Override
    public byte[] sdf_HMAC(int algID, int keyIndex, byte[] data) throws SVSException {
        // Only six ids are accepted, each a single bit from 1 to 32. Any other value, including a
        // combination such as 3, is rejected.
        if (algID != 1
                && algID != 2
                && algID != 4
                && algID != 8
                && algID != 16
                && algID != 32) {
            String errInfo = String.format("不支持的HASH算法[0x%08x]", algID);
            logger.severe(errInfo);
            throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
        }

        // 检查密钥索引
        if (keyIndex < 1) {
            String errInfo = String.format("对称密钥索引错误[%d]", keyIndex);
            logger.severe(errInfo);
            throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
        }

        //检查原文数据
        if (data == null || data.length == 0) {
            String errInfo = "原文数据为空或者长度为0";
            logger.severe(errInfo);
            throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
        }

        byte[] hmac = null;
        try {
            // The second argument 1 selects a device key, and the key is taken from keyIndex with
            // no key bytes passed.
            hmac = SVSCmd.sdf_HMAC(algID, 1, keyIndex, null, data);
        } catch (CryptoException ex) {
            logger.severe("HMAC运算失败: " + ex.getMessage());
            throw new SVSException("HMAC运算失败: " + ex.getMessage(), ex, ex.getErrno());
        }
        return hmac;
    }


    /**
     * 对数据进行SM3算法计算摘要
     *
     * @param data   [in]  输入的数据
     * @return 摘要的Base64串
     */
    @Override
    public String swi_SM3(byte[] data) throws SVSException {
        if (data == null || data.length == 0) {
            logger.severe("输入数据为空");
            throw new SVSException("原始数据为空", SwError.SWR_INVALID_PARAMETERS);
        }

        // Goes through saf_Hash with no key or id, so the hash mode selected by Profile applies.
        // The 32-byte SM3 digest comes back as Base64 text.
        byte[] hash = this.saf_Hash(GlobalData.SGD_SM3, data, null, null);

        return new String(Base64.encode(hash), Charset.defaultCharset());
    }


    /**
     * 通过证书DN编码PKCS7签名数据
     *
     * @param certDN [in]  证书DN
     * @param data   [in]  待签名的数据
     * @return 签名数据
     */
    @Override
    public byte[] swi_SM2_EncodeSignedData(byte[] certDN, byte[] data) throws SVSException {
        if (certDN == null || certDN.length == 0) {
            logger.severe("证书DN为空");
            throw new SVSException("证书DN为空", SwError.SWR_INVALID_PARAMETERS);
        }

        // The certificate DN may be up to 512 bytes, so exactly 512 passes.
        if (certDN.length > 512) {
            String errInfo = String.format("证书DN为空长度错误[%d]，长度小于512字节", certDN.length);
            logger.severe(errInfo);
            throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
        }

        if (data == null || data.length == 0) {
            logger.severe("原始数据为空");
            throw new SVSException("原始数据为空", SwError.SWR_INVALID_PARAMETERS);
        }

        byte[] res = null;
        try {
            // The key usage and the digest algorithm are fixed to SGD_SM2_1 and SGD_SM3. The
            // caller supplies only the DN and the data.
            res = SVSCmd.swi_SM2_EncodeSignedData(certDN, GlobalData.SGD_SM2_1, GlobalData.SGD_SM3, data);
        } catch (CryptoException e) {
            logger.severe("通过证书DN编码PKCS7签名数据失败: " + e.getMessage());
            throw new SVSException("通过证书DN编码PKCS7签名数据失败: " + e.getMessage(), e, e.getErrno());
        }

        return res;
    }


	/**
	 * Accepts a 64-byte raw SM2 signature, re-encodes it in DER, and hands it to
	 * saf_EccVerifySignByCert, which runs its own checks on the algorithm, certificate and data.
	 * Only the signature is checked in this method.
	 */
	@Override
	public boolean swi_EccVerifySignByCert(int algorithmID, byte[] certificate, byte[] inData, byte[] signedData)
			throws SVSException {
		// 检查参数
		// 检查1：签名值
		if (signedData == null || signedData.length == 0) {
			// 签名值为空
			logger.severe("签名值为空");
			throw new SVSException("签名值为空", SwError.SWR_INVALID_PARAMETERS);
		}

		// 检查2：签名值长度
		if (signedData.length != 64) {
			// 签名值长度错误
			String errMsg = String.format("签名值长度错误[%d]", signedData.length);
			logger.severe(errMsg);
			throw new SVSException(errMsg, SwError.SWR_INVALID_PARAMETERS);
		}

		// 对签名结构重新进行转码
		byte[] signedData_der = null;
		try {
			// A 64-byte value holds the two 32-byte halves of the signature. The DER form is what
			// saf_EccVerifySignByCert and the device take.
			signedData_der = SVSUtils.transSM2SignStructureGM2Der(signedData);
		} catch (SVSException ex) {
			logger.severe(ex.getMessage());
			throw ex;
		}

		return saf_EccVerifySignByCert(algorithmID, certificate, inData, signedData_der);
	}

	/**
	 * Signs data with RSA-PSS using the key in a container. The salt length must be from 0 to
	 * SALTLEN_MAX. No access-status check is made.
	 */
	@Override
	public byte[] swi_RsaSign_PSS(byte[] containerName, int hashAlgorithmID, byte[] inData, int saltLen)
			throws SVSException {
		// 检查参数
		// 检查1：签名密钥容器名
		if (containerName == null || containerName.length == 0) {
			// 密钥容器名为空
			logger.severe("密钥容器名为空");
			throw new SVSException("密钥容器名为空", SwError.SWR_INVALID_PARAMETERS);
		}

		// 检查2：签名密钥容器名长度
		if (containerName.length > CONTAINERNAME_LEN_MAX) {
			// 签名密钥容器名长度错误
			String errMsg = String.format("密钥容器长度错误[%d]，长度小于%d字节", containerName.length, CONTAINERNAME_LEN_MAX);
			logger.severe(errMsg);
			throw new SVSException(errMsg, SwError.SWR_INVALID_PARAMETERS);
		}

		// 检查3：杂凑算法索引
		try {
			// The RSA-PSS methods pass SGD_RSA as the second argument of checkDigestAlg, while the
			// ECDSA methods pass SGD_ECDSA. Keep each method within its own family.
			SVSUtils.checkDigestAlg(hashAlgorithmID, GlobalData.SGD_RSA);
		} catch (SVSException ex) {
			logger.severe(ex.getMessage());
			throw ex;
		}

		// 检查4：原始数据
		if (inData == null || inData.length == 0) {
			// 原始数据为空
			logger.severe("原始数据为空");
			throw new SVSException("原始数据为空", SwError.SWR_INVALID_PARAMETERS);
		}

		// 检查5：盐值长度
		if (saltLen < 0 || saltLen > SALTLEN_MAX) {
			// 盐值长度错误
			String errMsg = String.format("盐值长度错误[%d]", saltLen);
			logger.severe(errMsg);
			throw new SVSException(errMsg, SwError.SWR_INVALID_PARAMETERS);
		}

		// 签名运算
		byte[] signedData = null;
		try {
			// hashAlgorithmID is passed twice, in the second and fourth argument positions, so
			// both settings always use the same algorithm.
			signedData = SVSCmd.swi_RsaSign_PSS(containerName, hashAlgorithmID, inData, hashAlgorithmID, saltLen);
		} catch (CryptoException ex) {
			logger.severe("按照PKCS#1的要求对一定长度的字符串进行签名运算（RSASSA-PSS填充）失败:" + ex.getMessage());
			throw new SVSException("按照PKCS#1的要求对一定长度的字符串进行签名运算（RSASSA-PSS填充）失败: " + ex.getMessage(), ex,
					ex.getErrno());
		}

		return signedData;
	}

	/**
	 * Verifies an RSA-PSS signature with the certificate key. The salt range is -2 to SALTLEN_MAX,
	 * so the verify side accepts -1 and -2 while the sign side rejects them.
	 */
	@Override
	public boolean swi_VerifySignByCert_PSS(int hashAlgorithmID, byte[] certificate, byte[] inData, byte[] signedData,
			int saltLen) throws SVSException {
		// 检查参数
		// 检查1：杂凑算法索引
		try {
			SVSUtils.checkDigestAlg(hashAlgorithmID, GlobalData.SGD_RSA);
		} catch (SVSException ex) {
			logger.severe(ex.getMessage());
			throw ex;
		}

		// 检查2：证书
		if (certificate == null || certificate.length == 0) {
			// 证书为空
			logger.severe("数字证书为空");
			throw new SVSException("数字证书为空", SwError.SWR_INVALID_PARAMETERS);
		}

		// 检查3：原始数据
		if (inData == null || inData.length == 0) {
			// 原始数据为空
			logger.severe("原始数据为空");
			throw new SVSException("原始数据为空", SwError.SWR_INVALID_PARAMETERS);
		}

		// 检查4：签名结构
		if (signedData == null || signedData.length == 0) {
			// 签名值为空
			logger.severe("签名值为空");
			throw new SVSException("签名值为空", SwError.SWR_INVALID_PARAMETERS);
		}

		// 检查5：盐值长度
		if (saltLen < -2 || saltLen > SALTLEN_MAX) {
			// 盐值长度错误
			String errMsg = String.format("盐值长度错误[%d]", saltLen);
			logger.severe(errMsg);
			throw new SVSException(errMsg, SwError.SWR_INVALID_PARAMETERS);
		}

		// 验签运算
		boolean flag = false;

		try {
			// As in signing, the algorithm id fills two argument positions.
			flag = SVSCmd.swi_VerifySignByCert_PSS(hashAlgorithmID, certificate, inData, signedData, hashAlgorithmID,
					saltLen);
		} catch (CryptoException ex) {
			logger.severe("基于证书的RSA公钥验证（RSASSA-PSS填充）失败: " + ex.getMessage());
			throw new SVSException("基于证书的RSA公钥验证（RSASSA-PSS填充）失败: " + ex.getMessage(), ex, ex.getErrno());
		}

		return flag;
	}

	/**
	 * RSA-PSS signing with a private key given as bytes. The salt length is limited to 0 to
	 * SALTLEN_MAX, as in swi_RsaSign_PSS.
	 */
	@Override
	public byte[] swi_RsaSignByKey_PSS(byte[] prikey, int hashAlgorithmID, byte[] inData, int saltLen)
			throws SVSException {
		// 检查参数
		// 检查1：RSA签名私钥
		if (prikey == null || prikey.length == 0) {
			// 私钥为空
			logger.severe("RSA私钥为空");
			throw new SVSException("RSA私钥为空", SwError.SWR_INVALID_PARAMETERS);
		}

		// 检查2：杂凑算法索引
		try {
			SVSUtils.checkDigestAlg(hashAlgorithmID, GlobalData.SGD_RSA);
		} catch (SVSException ex) {
			logger.severe(ex.getMessage());
			throw ex;
		}

		// 检查3：原始数据
		if (inData == null || inData.length == 0) {
			// 原始数据为空
			logger.severe("原始数据为空");
			throw new SVSException("原始数据为空", SwError.SWR_INVALID_PARAMETERS);
		}

		// 检查4：盐值长度
		if (saltLen < 0 || saltLen > SALTLEN_MAX) {
			// 盐值长度错误
			String errMsg = String.format("盐值长度错误[%d]", saltLen);
			logger.severe(errMsg);
			throw new SVSException(errMsg, SwError.SWR_INVALID_PARAMETERS);
		}

		// 签名运算
		byte[] signedData = null;
		try {
			signedData = SVSCmd.swi_RsaSignByKey_PSS(prikey, hashAlgorithmID, inData, hashAlgorithmID, saltLen);
		} catch (CryptoException ex) {
			logger.severe("RSA外部私钥签名运算（RSASSA-PSS填充）失败:" + ex.getMessage());
			throw new SVSException("RSA外部私钥签名运算（RSASSA-PSS填充）失败: " + ex.getMessage(), ex, ex.getErrno());
		}

		return signedData;
	}

	/**
	 * RSA-PSS verification with a public key given as bytes. The salt length may be from -2 to
	 * SALTLEN_MAX, as in swi_VerifySignByCert_PSS.
	 */
	@Override
	public boolean swi_VerifySignByKey_PSS(int hashAlgorithmID, byte[] pubkey, byte[] inData, byte[] signedData,
			int saltLen) throws SVSException {
		// 检查参数
		// 检查1：杂凑算法索引
		try {
			SVSUtils.checkDigestAlg(hashAlgorithmID, GlobalData.SGD_RSA);
		} catch (SVSException ex) {
			logger.severe(ex.getMessage());
			throw ex;
		}

		// 检查2：RSA公钥
		if (pubkey == null || pubkey.length == 0) {
			// 公钥为空
			logger.severe("RSA公钥为空");
			throw new SVSException("RSA公钥为空", SwError.SWR_INVALID_PARAMETERS);
		}

		// 检查3：原始数据
		if (inData == null || inData.length == 0) {
			// 原始数据为空
			logger.severe("原始数据为空");
			throw new SVSException("原始数据为空", SwError.SWR_INVALID_PARAMETERS);
		}

		// 检查4：签名结构
		if (signedData == null || signedData.length == 0) {
			// 签名值为空
			logger.severe("签名值为空");
			throw new SVSException("签名值为空", SwError.SWR_INVALID_PARAMETERS);
		}

		// 检查5：盐值长度
		if (saltLen < -2 || saltLen > SALTLEN_MAX) {
			// 盐值长度错误
			String errMsg = String.format("盐值长度错误[%d]", saltLen);
			logger.severe(errMsg);
			throw new SVSException(errMsg, SwError.SWR_INVALID_PARAMETERS);
		}

		// 验签运算
		boolean flag = false;

		try {
			flag = SVSCmd.swi_VerifySignByKey_PSS(hashAlgorithmID, pubkey, inData, signedData, hashAlgorithmID, saltLen);
		} catch (CryptoException ex) {
			logger.severe("RSA公钥验证（RSASSA-PSS填充）失败: " + ex.getMessage());
			throw new SVSException("RSA公钥验证（RSASSA-PSS填充）失败: " + ex.getMessage(), ex, ex.getErrno());
		}

		return flag;
	}

	/**
	 * Returns the ECDSA public key of a container after checking the name length and checking the
	 * usage against the SGD_ECDSA family.
	 */
	@Override
	public byte[] swi_GetEcdsaPublicKey(byte[] containerName, int keyUsage) throws SVSException {
		// 检查参数
		// 检查1：密钥容器名
		if (containerName == null || containerName.length == 0) {
			// 密钥容器名为空
			logger.severe("容器名为空");
			throw new SVSException("容器名为空", SwError.SWR_INVALID_PARAMETERS);
		}

		// 检查2：密钥容器名长度
		if (containerName.length > CONTAINERNAME_LEN_MAX) {
			// 密钥容器名长度错误
			String errMsg = String.format("密钥容器长度错误[%d]，长度小于%d字节", containerName.length, CONTAINERNAME_LEN_MAX);
			logger.severe(errMsg);
			throw new SVSException(errMsg, SwError.SWR_INVALID_PARAMETERS);
		}

		// 检查3：密钥用途
		try {
			// keyUsage is checked with SGD_ECDSA, the same value the ECDSA digest checks use.
			SVSUtils.checkKeyUsage(keyUsage, GlobalData.SGD_ECDSA);
		} catch (SVSException ex) {
			logger.severe(ex.getMessage());
			throw ex;
		}

		// 获取ECDSA公钥
		byte[] bECDSA = null;
		try {
			bECDSA = SVSCmd.swi_GetEcdsaPublicKey(containerName, keyUsage);
		} catch (CryptoException ex) {
			logger.severe("获取ECDSA公钥失败: " + ex.getMessage());
			throw new SVSException("获取ECDSA公钥失败: " + ex.getMessage(), ex, ex.getErrno());
		}

		return bECDSA;
	}

	/**
	 * Signs data with the ECDSA key in a container. The digest algorithm is checked against the
	 * SGD_ECDSA family, and there is no usage argument.
	 */
	@Override
	public byte[] swi_EcdsaSign(byte[] containerName, int hashAlgorithmID, byte[] inData) throws SVSException {
		// 检查参数
		// 检查1：签名密钥容器名
		if (containerName == null || containerName.length == 0) {
			// 密钥容器名为空
			logger.severe("密钥容器名为空");
			throw new SVSException("密钥容器名为空", SwError.SWR_INVALID_PARAMETERS);
		}

		// 检查2：签名密钥容器名长度
		if (containerName.length > CONTAINERNAME_LEN_MAX) {
			// 签名密钥容器名长度错误
			String errMsg = String.format("密钥容器长度错误[%d]，长度小于%d字节", containerName.length, CONTAINERNAME_LEN_MAX);
			logger.severe(errMsg);
			throw new SVSException(errMsg, SwError.SWR_INVALID_PARAMETERS);
		}

		// 检查3：杂凑算法索引
		try {
			// The ECDSA methods pass SGD_ECDSA to checkDigestAlg, and checkKeyUsage receives the same
			// value.
			SVSUtils.checkDigestAlg(hashAlgorithmID, GlobalData.SGD_ECDSA);
		} catch (SVSException ex) {
			logger.severe(ex.getMessage());
			throw ex;
		}

		// 检查4：原始数据
		if (inData == null || inData.length == 0) {
			// 原始数据为空
			logger.severe("原始数据为空");
			throw new SVSException("原始数据为空", SwError.SWR_INVALID_PARAMETERS);
		}

		// 签名运算
		byte[] byEcdsaData = null;
		try {
			byEcdsaData = SVSCmd.swi_EcdsaSign(containerName, hashAlgorithmID, inData);
		} catch (CryptoException ex) {
			logger.severe("ECDSA签名运算失败: " + ex.getMessage());
			throw new SVSException("ECDSA签名运算失败: " + ex.getMessage(), ex, ex.getErrno());
		}

		return byEcdsaData;
	}

	/**
	 * Verifies an ECDSA signature with the certificate key and returns SVSCmd's boolean.
	 */
	@Override
	public boolean swi_EcdsaVerifySignByCert(int hashAlgorithmID, byte[] certificate, byte[] inData, byte[] signedData)
			throws SVSException {
		// 检查参数
		// 检查1：杂凑算法索引
		try {
			SVSUtils.checkDigestAlg(hashAlgorithmID, GlobalData.SGD_ECDSA);
		} catch (SVSException ex) {
			logger.severe(ex.getMessage());
			throw ex;
		}

		// 检查2：证书
		if (certificate == null || certificate.length == 0) {
			// 证书为空
			logger.severe("数字证书为空");
			throw new SVSException("数字证书为空", SwError.SWR_INVALID_PARAMETERS);
		}

		// 检查3：原始数据
		if (inData == null || inData.length == 0) {
			// 原始数据为空
			logger.severe("原始数据为空");
			throw new SVSException("原始数据为空", SwError.SWR_INVALID_PARAMETERS);
		}

		// 检查4：签名结构
		if (signedData == null || signedData.length == 0) {
			// 签名值为空
			logger.severe("签名值为空");
			throw new SVSException("签名值为空", SwError.SWR_INVALID_PARAMETERS);
		}

		// 验签运算
		boolean flag = false;

		try {
			flag = SVSCmd.swi_EcdsaVerifySignByCert(hashAlgorithmID, certificate, inData, signedData);
		} catch (CryptoException ex) {
			logger.severe("基于证书的ECDSA公钥验证失败: " + ex.getMessage());
			throw new SVSException("基于证书的ECDSA公钥验证失败: " + ex.getMessage(), ex, ex.getErrno());
		}

		return flag;
	}

	/**
	 * ECDSA signing with a private key given as bytes. The digest algorithm is checked against
	 * SGD_ECDSA.
	 */
	@Override
	public byte[] swi_EcdsaSignByKey(byte[] prikey, int hashAlgorithmID, byte[] inData) throws SVSException {
		// 检查参数
		// 检查1：ECDSA签名私钥
		if (prikey == null || prikey.length == 0) {
			// 私钥为空
			logger.severe("ECDSA私钥为空");
			throw new SVSException("ECDSA私钥为空", SwError.SWR_INVALID_PARAMETERS);
		}

		// 检查2：杂凑算法索引
		try {
			SVSUtils.checkDigestAlg(hashAlgorithmID, GlobalData.SGD_ECDSA);
		} catch (SVSException ex) {
			logger.severe(ex.getMessage());
			throw ex;
		}

		// 检查3：原始数据
		if (inData == null || inData.length == 0) {
			// 原始数据为空
			logger.severe("原始数据为空");
			throw new SVSException("原始数据为空", SwError.SWR_INVALID_PARAMETERS);
		}

		// 签名运算
		byte[] byEcdsaData = null;
		try {
			byEcdsaData = SVSCmd.swi_EcdsaSignByKey(prikey, hashAlgorithmID, inData);
		} catch (CryptoException ex) {
			logger.severe("ECDSA外部私钥签名运算失败: " + ex.getMessage());
			throw new SVSException("ECDSA外部私钥签名运算失败: " + ex.getMessage(), ex, ex.getErrno());
		}

		return byEcdsaData;
	}

	/**
	 * ECDSA verification with a public key given as bytes. The log and exception text of the catch
	 * block are the same as in swi_EcdsaVerifySignByCert.
	 */
	@Override
	public boolean swi_EcdsaVerifySignByKey(int hashAlgorithmID, byte[] pubkey, byte[] inData, byte[] signedData)
			throws SVSException {
		// 检查参数
		// 检查1：杂凑算法索引
		try {
			SVSUtils.checkDigestAlg(hashAlgorithmID, GlobalData.SGD_ECDSA);
		} catch (SVSException ex) {
			logger.severe(ex.getMessage());
			throw ex;
		}

		// 检查2：ECDSA公钥
		if (pubkey == null || pubkey.length == 0) {
			// 公钥为空
			logger.severe("ECDSA公钥为空");
			throw new SVSException("ECDSA公钥为空", SwError.SWR_INVALID_PARAMETERS);
		}

		// 检查3：原始数据
		if (inData == null || inData.length == 0) {
			// 原始数据为空
			logger.severe("原始数据为空");
			throw new SVSException("原始数据为空", SwError.SWR_INVALID_PARAMETERS);
		}

		// 检查4：签名结构
		if (signedData == null || signedData.length == 0) {
			// 签名值为空
			logger.severe("签名值为空");
			throw new SVSException("签名值为空", SwError.SWR_INVALID_PARAMETERS);
		}

		// 验签运算
		boolean flag = false;

		try {
			flag = SVSCmd.swi_EcdsaVerifySignByKey(hashAlgorithmID, pubkey, inData, signedData);
		} catch (CryptoException ex) {
			logger.severe("基于证书的ECDSA公钥验证失败: " + ex.getMessage());
			throw new SVSException("基于证书的ECDSA公钥验证失败: " + ex.getMessage(), ex, ex.getErrno());
		}

		return flag;
	}

	/**
	 * Produces PKCS#7 ECDSA signed data with a container key. Usage and digest are checked against
	 * SGD_ECDSA. The signer certificate is forwarded unchecked.
	 */
	@Override
	public byte[] swi_Ecdsa_EncodeSignedData(byte[] signContainerName, int signKeyUsage, byte[] signerCertificate,
			int digestAlgorithms, byte[] data) throws SVSException {
		// 检查参数
		// 检查1：签名私钥的容器名
		if (signContainerName == null || signContainerName.length == 0) {
			// 签名私钥的容器名为空
			logger.severe("签名私钥的容器名为空");
			throw new SVSException("签名私钥的容器名为空", SwError.SWR_INVALID_PARAMETERS);
		}

		// 检查2：签名密钥容器名长度
		if (signContainerName.length > CONTAINERNAME_LEN_MAX) {
			// 签名密钥容器名长度错误
			String errMsg = String.format("密钥容器长度错误[%d]，长度小于%d字节", signContainerName.length, CONTAINERNAME_LEN_MAX);
			logger.severe(errMsg);
			throw new SVSException(errMsg, SwError.SWR_INVALID_PARAMETERS);
		}

		// 检查3：签名密钥用途
		try {
			SVSUtils.checkKeyUsage(signKeyUsage, GlobalData.SGD_ECDSA);
		} catch (SVSException ex) {
			logger.severe(ex.getMessage());
			throw ex;
		}

		// 检查4：杂凑算法
		try {
			SVSUtils.checkDigestAlg(digestAlgorithms, GlobalData.SGD_ECDSA);
		} catch (SVSException ex) {
			logger.severe(ex.getMessage());
			throw ex;
		}

		// 检查5：原始数据
		if (data == null || data.length == 0) {
			// 原始数据为空
			logger.severe("原始数据为空");
			throw new SVSException("原始数据为空", SwError.SWR_INVALID_PARAMETERS);
		}

		byte[] signData = null;

		try {
			signData = SVSCmd.swi_Ecdsa_EncodeSignedData(signContainerName, signKeyUsage, signerCertificate,
					digestAlgorithms, data);
		} catch (CryptoException ex) {
			logger.severe("编码PKCS7格式的ECDSA签名数据失败: " + ex.getMessage());
			throw new SVSException("编码PKCS7格式的ECDSA签名数据失败: " + ex.getMessage(), ex, ex.getErrno());
		}

		return signData;
	}

	/**
	 * Decodes PKCS#7 ECDSA signed data. Only emptiness is checked before SVSCmd.
	 */
	@Override
	public P7VerifyData swi_Ecdsa_DecodeSignedData(byte[] derP7SignedData) throws SVSException {
		// 检查参数
		if (derP7SignedData == null || derP7SignedData.length == 0) {
			// ECDSA签名数据为空
			logger.severe("签名后的数据为空");
			throw new SVSException("签名后的数据为空", SwError.SWR_INVALID_PARAMETERS);
		}

		P7VerifyData p7VerifyData = null;
		try {
			p7VerifyData = SVSCmd.swi_Ecdsa_DecodeSignedData(derP7SignedData);
		} catch (CryptoException ex) {
			logger.severe("解码PKCS7格式的ECDSA签名数据失败: " + ex.getMessage());
			throw new SVSException("解码PKCS7格式的ECDSA签名数据失败: " + ex.getMessage(), ex, ex.getErrno());
		}

		return p7VerifyData;
	}

	
	/**
	 * 编码PKCS7格式的ECDSA签名数据(Detach模式)
	 */
	@Override
	public byte[] swi_Ecdsa_EncodeSignedData_Detached(
			byte[] signContainerName, int signKeyUsage, byte[] signerCertificate, int digestAlgorithms, byte[] data) throws SVSException{
		
    	//检查签名私钥的容器名
    	if (signContainerName == null || signContainerName.length == 0) {
    		logger.severe("签名私钥的容器名为空");
    		throw new SVSException("签名私钥的容器名为空", SwError.SWR_INVALID_PARAMETERS);
    	} 
    	//签名私钥的容器名不超过128字节
    	if (signContainerName.length > CONTAINERNAME_LEN_MAX) {
    		String errInfo = String.format("密钥容器长度错误[%d]，长度小于%d字节", signContainerName.length, CONTAINERNAME_LEN_MAX);
    		logger.severe(errInfo);
    		throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
    	}
    	//检查签名私钥的用法
		try {
			// The ECDSA paths pass SGD_ECDSA to both the key-usage and digest checks. The SM2 paths
			// pass SGD_SM2 instead.
			SVSUtils.checkKeyUsage(signKeyUsage, GlobalData.SGD_ECDSA);
		} catch (SVSException e){
    		logger.severe(e.getMessage());
    		throw e;
		}
		//检查签名算法摘要类型
        try {
			SVSUtils.checkDigestAlg(digestAlgorithms, GlobalData.SGD_ECDSA);
		} catch (SVSException e){
    		logger.severe(e.getMessage());
    		throw e;
		}
    	//检查原始数据
    	if (data == null || data.length == 0) {
    		logger.severe("原始数据为空");
    		throw new SVSException("原始数据为空", SwError.SWR_INVALID_PARAMETERS);
    	}
    	// Only the name, usage, digest and data are checked. The signer certificate goes to SVSCmd
    	// as given.
    	try {
    		return SVSCmd.swi_Ecdsa_EncodeSignedData_Detached(signContainerName, signKeyUsage, signerCertificate, digestAlgorithms, data);
		} catch (CryptoException e) {
    		logger.severe("编码PKCS7格式的ECDSA签名数据(Detach模式)失败: " + e.getMessage());
    		throw new SVSException("编码PKCS7格式的ECDSA签名数据(Detach模式)失败: " + e.getMessage(), e, e.getErrno());
		}
	}
    
	/**
	 * 解码PKCS7格式的ECDSA签名数据(Detach模式)
	 */
	@Override
	public P7VerifyData swi_Ecdsa_DecodeSignedData_Detached(
			byte[] derP7SignedData, byte[] indata) throws SVSException {
		
    	//检查签名后的数据
    	if (derP7SignedData == null || derP7SignedData.length == 0) {
    		logger.severe("签名后的数据为空");
    		throw new SVSException("签名后的数据为空", SwError.SWR_INVALID_PARAMETERS);
    	}
    	//检查原文数据
    	if (indata == null || indata.length == 0) {
    		logger.severe("原文数据为空");
    		throw new SVSException("原文数据为空", SwError.SWR_INVALID_PARAMETERS);
    	}
    	// The original data is needed because a detached package does not carry it.
    	try {
    		return SVSCmd.swi_Ecdsa_DecodeSignedData_Detached(derP7SignedData, indata);
		} catch (CryptoException e) {
    		logger.severe("解码PKCS7格式的ECDSA签名数据(Detach模式)失败: " + e.getMessage());
    		throw new SVSException("解码PKCS7格式的ECDSA签名数据(Detach模式)失败: " + e.getMessage(), e, e.getErrno());
		}
	}
	
	/**
	 * 基于证书的ECDSA数字信封
	 */
	@Override
	public byte[] swi_Ecdsa_EncodeEnvelopedData(byte[] data, byte[] encCertificate, int symmAlgorithm) throws SVSException{
		
    	//检查原始数据
    	if (data == null || data.length == 0) {
    		logger.severe("需要做数字信封的数据为空");
    		throw new SVSException("需要做数字信封的数据为空", SwError.SWR_INVALID_PARAMETERS);
    	}
    	//检查加密证书
    	if (encCertificate == null || encCertificate.length == 0) {
    		logger.severe("接收者证书为空");
    		throw new SVSException("接收者证书为空", SwError.SWR_INVALID_PARAMETERS);
    	}
		//检查对称加密算法
        if (!(symmAlgorithm == GlobalData.SGD_AES_CBC || symmAlgorithm == GlobalData.SGD_3DES_CBC)) {
    		// Only AES-CBC and 3DES-CBC are allowed, tested directly rather than through
    		// SVSUtils.checkSymmAlg as the SM2 and PKCS#7 envelope methods do.
    		String errInfo = String.format("不支持的对称算法[0x%08x]", symmAlgorithm);
    		logger.severe(errInfo);
    		throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
        }
    	try {
    		return SVSCmd.swi_Ecdsa_EncodeEnvelopedData(data, encCertificate, symmAlgorithm);
		} catch (CryptoException e) {
    		logger.severe("编码PKCS7(CMS)格式的ECDSA数字信封数据失败: " + e.getMessage());
    		throw new SVSException("编码PKCS7(CMS)格式的ECDSA数字信封数据失败: " + e.getMessage(), e, e.getErrno());
		}
	}

	/**
	 * 基于私钥的ECDSA数字解信封
	 */
	@Override
	public byte[] swi_Ecdsa_DecodeEnvelopedData(byte[] decContainerName,
			int decKeyUsage, byte[] derP7EnvelopedData) throws SVSException {
		
    	//检查解密私钥的容器名
    	if (decContainerName == null || decContainerName.length == 0) {
    		logger.severe("解密用私钥的容器名为空");
    		throw new SVSException("解密用私钥的容器名为空", SwError.SWR_INVALID_PARAMETERS);
    	} 
    	//解密私钥的容器名不超过128字节
    	if (decContainerName.length > CONTAINERNAME_LEN_MAX) {
    		String errInfo = String.format("密钥容器长度错误[%d]，长度小于%d字节", decContainerName.length, CONTAINERNAME_LEN_MAX);
    		logger.severe(errInfo);
    		throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
    	}
    	//检查解密私钥的用法
		try {
			SVSUtils.checkKeyUsage(decKeyUsage, GlobalData.SGD_ECDSA);
		} catch (SVSException e){
    		logger.severe(e.getMessage());
    		throw e;
		}
    	//检查数字信封数据
    	if (derP7EnvelopedData == null || derP7EnvelopedData.length == 0) {
    		logger.severe("数字信封数据为空");
    		throw new SVSException("数字信封数据为空", SwError.SWR_INVALID_PARAMETERS);
    	}
    	// Container name length, ECDSA usage and envelope emptiness are checked. No access-status
    	// check is made.
    	try {
    		return SVSCmd.swi_Ecdsa_DecodeEnvelopedData(decContainerName, decKeyUsage, derP7EnvelopedData);
		} catch (CryptoException e) {
    		logger.severe("解码PKCS7(CMS)格式的ECDSA数字信封失败: " + e.getMessage());
    		throw new SVSException("解码PKCS7(CMS)格式的ECDSA数字信封失败: " + e.getMessage(), e, e.getErrno());
		}
	}

	/**
	 * 外部密钥编码基于SM2算法的签名数据
	 */
	@Override
	public byte[] swi_SM2_EncodeSignedData_ByKey(byte[] key, byte[] signerCertificate, int digestAlgorithms, byte[] data) throws SVSException{
		
        //检查签名私钥
        if (key == null || key.length == 0) {
    		logger.severe("密钥为空或长度为0");
    		throw new SVSException("密钥为空或长度为0", SwError.SWR_INVALID_PARAMETERS);
        }
        //检查签名者证书
        if (signerCertificate == null || signerCertificate.length == 0) {
    		logger.severe("签名者证书为空或长度为0");
    		throw new SVSException("签名者证书为空或长度为0", SwError.SWR_INVALID_PARAMETERS);
        }
		try {
			//检查签名算法摘要类型
			SVSUtils.checkDigestAlg(digestAlgorithms, GlobalData.SGD_SM2);
		} catch (SVSException e){
    		logger.severe(e.getMessage());
    		throw e;
		}
    	//检查原始数据
    	if (data == null || data.length == 0) {
    		logger.severe("原始数据为空");
    		throw new SVSException("原始数据为空", SwError.SWR_INVALID_PARAMETERS);
    	}
    	try {
			// An SM2 signature made with a key given as bytes. The key and signer certificate are
			// checked only for emptiness, and the digest against the SGD_SM2 family.
			return SVSCmd.swi_SM2_EncodeSignedData_ByKey(key, signerCertificate, digestAlgorithms, data);
		} catch (CryptoException e) {
    		logger.severe("外部密钥编码基于SM2算法的签名数据失败: " + e.getMessage());
    		throw new SVSException("外部密钥编码基于SM2算法的签名数据失败: " + e.getMessage(), e, e.getErrno());
		}
	}
	
	/**
	 * 外部密钥编码基于SM2算法的签名数据(Detach模式)
	 */
	@Override
	public byte[] swi_SM2_EncodeSignedData_Detached_ByKey(byte[] key, byte[] signerCertificate, int digestAlgorithms, byte[] data) throws SVSException{
		
        //检查签名私钥
        if (key == null || key.length == 0) {
    		logger.severe("密钥为空或长度为0");
    		throw new SVSException("密钥为空或长度为0", SwError.SWR_INVALID_PARAMETERS);
        }
        //检查签名者证书
        if (signerCertificate == null || signerCertificate.length == 0) {
    		logger.severe("签名者证书为空或长度为0");
    		throw new SVSException("签名者证书为空或长度为0", SwError.SWR_INVALID_PARAMETERS);
        }
		try {
			//检查签名算法摘要类型
			SVSUtils.checkDigestAlg(digestAlgorithms, GlobalData.SGD_SM2);
		} catch (SVSException e){
    		logger.severe(e.getMessage());
    		throw e;
		}
    	//检查原始数据
    	if (data == null || data.length == 0) {
    		logger.severe("原始数据为空");
    		throw new SVSException("原始数据为空", SwError.SWR_INVALID_PARAMETERS);
    	}
    	try {
			// Detached form of swi_SM2_EncodeSignedData_ByKey, with the same checks.
			return SVSCmd.swi_SM2_EncodeSignedData_Detached_ByKey(key, signerCertificate, digestAlgorithms, data);
		} catch (CryptoException e) {
    		logger.severe("外部密钥编码基于SM2算法的Detach签名数据失败: " + e.getMessage());
    		throw new SVSException("外部密钥编码基于SM2算法的Detach签名数据失败: " + e.getMessage(), e, e.getErrno());
		}
	}
	
	/**
	 * 外部密钥解码基于SM2算法的数字信封
	 */
	@Override
	public byte[] swi_SM2_DecodeEnvelopedData_ByKey(byte[] key, byte[] derEnvelopedData) throws SVSException{
		
        //检查解密密钥
        if (key == null || key.length == 0) {
    		logger.severe("密钥为空或长度为0");
    		throw new SVSException("密钥为空或长度为0", SwError.SWR_INVALID_PARAMETERS);
        }
    	//检查数字信封数据
    	if (derEnvelopedData == null || derEnvelopedData.length == 0) {
    		logger.severe("数字信封数据为空");
    		throw new SVSException("数字信封数据为空", SwError.SWR_INVALID_PARAMETERS);
    	}
    	try {
			// Opens an SM2 envelope with a key given as bytes. Only emptiness is checked for the
			// key and the envelope.
			return SVSCmd.swi_SM2_DecodeEnvelopedData_ByKey(key, derEnvelopedData);
		} catch (CryptoException e) {
    		logger.severe("外部密钥解码基于SM2算法的数字信封失败: " + e.getMessage());
    		throw new SVSException("外部密钥解码基于SM2算法的数字信封失败: " + e.getMessage(), e, e.getErrno());
		}
	}

	/**
	 * 编码基于SM2算法的签名数据
	 */
	@Override
	public byte[] swi_SM2_EncodeSignedData(byte[] signContainerName, int signKeyUsage, byte[] signerCertificate, int digestAlgorithms, byte[] data) throws SVSException{
		
       	//检查签名私钥的容器名
        if (signContainerName == null || signContainerName.length == 0) {
    		logger.severe("签名私钥的容器名为空");
    		throw new SVSException("签名私钥的容器名为空", SwError.SWR_INVALID_PARAMETERS);
        }
        //签名私钥的容器名不超过128字节
        if (signContainerName.length > CONTAINERNAME_LEN_MAX) {
    		String errInfo = String.format("密钥容器长度错误[%d]，长度小于%d字节", signContainerName.length, CONTAINERNAME_LEN_MAX);
    		logger.severe(errInfo);
    		throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
        }
        //检查签名私钥的用法
        try {
			SVSUtils.checkKeyUsage(signKeyUsage, GlobalData.SGD_SM2);
		} catch (SVSException e){
    		logger.severe(e.getMessage());
    		throw e;
		}
		try {
			//检查签名算法摘要类型
			SVSUtils.checkDigestAlg(digestAlgorithms, GlobalData.SGD_SM2);
		} catch (SVSException e){
    		logger.severe(e.getMessage());
    		throw e;
		}
    	//检查原始数据
    	if (data == null || data.length == 0) {
    		logger.severe("原始数据为空");
    		throw new SVSException("原始数据为空", SwError.SWR_INVALID_PARAMETERS);
    	}
    	// Container form of SM2 signing through the swi_ command. It overloads the DN-based
    	// swi_SM2_EncodeSignedData above, and its signer certificate is forwarded unchecked.
    	try {
			return SVSCmd.swi_SM2_EncodeSignedData(signContainerName, signKeyUsage, signerCertificate, digestAlgorithms, data);
		} catch (CryptoException e) {
    		logger.severe("编码基于SM2算法的签名数据失败: " + e.getMessage());
    		throw new SVSException("编码基于SM2算法的签名数据失败: " + e.getMessage(), e, e.getErrno());
		}
	}
	
	/**
	 * 编码PKCS7签名数据
	 */
	@Override
	public byte[] p7SignData(String keyLabel, int algoHash, int algoSign,
			byte[] signerCert, byte[] data) throws SVSException {
		
    	//检查签名私钥的容器名
    	if (keyLabel == null || keyLabel.length() == 0) {
    		logger.severe("签名私钥的容器名为空");
    		throw new SVSException("签名私钥的容器名为空", SwError.SWR_INVALID_PARAMETERS);
    	} 
    	//签名私钥的容器名不超过128字节
    	if (keyLabel.length() > CONTAINERNAME_LEN_MAX) {
    		// The label is measured in chars against CONTAINERNAME_LEN_MAX, while the
    		// default-charset bytes are what reach SVSCmd.
    		String errInfo = String.format("密钥容器长度错误[%d]，长度小于%d字节", keyLabel.length(), CONTAINERNAME_LEN_MAX);
    		logger.severe(errInfo);
    		throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
    	}
		//检查签名算法摘要类型
        try {
			SVSUtils.checkDigestAlg(algoHash, GlobalData.SGD_RSA);
		} catch (SVSException e){
    		logger.severe(e.getMessage());
    		throw e;
		}
        //签名算法
        if (!(algoSign == GlobalData.SGD_RSA || algoSign == GlobalData.SGD_SM2)) {
    		// algoSign may be RSA or SM2, but algoHash was checked against the SGD_RSA digest
    		// family in both cases.
    		String errInfo = String.format("不支持的签名算法[0x%08x]", algoSign);
    		logger.severe(errInfo);
    		throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
    	}
    	//检查原始数据
    	if (data == null || data.length == 0) {
    		logger.severe("原始数据为空");
    		throw new SVSException("原始数据为空", SwError.SWR_INVALID_PARAMETERS);
    	}
    	try {
    		// The fixed 0 and null fill two SVSCmd arguments that this method does not expose.
    		// signerCert is forwarded unchecked and may be null.
    		return SVSCmd.p7SignData(0, 
    				keyLabel.getBytes(Charset.defaultCharset()), algoHash, algoSign, signerCert, null, data);
    	} catch (CryptoException e) {
    		logger.severe("编码PKCS7签名数据失败: " + e.getMessage());
    		throw new SVSException("编码PKCS7签名数据失败: " + e.getMessage(), e, e.getErrno());
		}
	}

	/**
	 * 解码PKCS7签名数据
	 */
	@Override
	public P7VerifyData p7VerifySignedData(byte[] signedData, boolean returnData) throws SVSException {
		
    	//检查签名后的数据
    	if (signedData == null || signedData.length == 0) {
    		logger.severe("签名后的数据为空");
    		throw new SVSException("签名后的数据为空", SwError.SWR_INVALID_PARAMETERS);
    	}
    	try {
    		// returnData is passed through to SVSCmd, which decides from it whether the signed
    		// content comes back in the result.
    		return SVSCmd.p7VerifySignedData(signedData, returnData);
		} catch (CryptoException e) {
    		logger.severe("解码PKCS7签名数据失败: " + e.getMessage());
    		throw new SVSException("解码PKCS7签名数据失败: " + e.getMessage(), e, e.getErrno());
		}
	}

	/**
	 * 基于证书的RSA公钥加密(RSAES-OAEP)
	 */
	@Override
	public byte[] swi_RsaPublicKeyEncByCert_OAEP(byte[] certificate, byte[] inData,	int hashAlgorithmID) throws SVSException {
		
		//检查hash算法ID
		try {
			SVSUtils.checkDigestAlg(hashAlgorithmID, GlobalData.SGD_RSA);
		} catch (SVSException e){
    		logger.severe(e.getMessage());
    		throw e;
		}
   		//检查数字证书
   		if (certificate == null || certificate.length == 0) {
    		logger.severe("数字证书为空");
    		throw new SVSException("数字证书为空", SwError.SWR_INVALID_PARAMETERS);
   		}
    	//检查原始数据
    	if (inData == null || inData.length == 0) {
    		logger.severe("原始数据为空");
    		throw new SVSException("原始数据为空", SwError.SWR_INVALID_PARAMETERS);
    	}
    	//检查原始数据的长度
    	if (inData.length > 512) {
    		// Up to 512 bytes are accepted here. Whether the data fits the certificate's key and
    		// the OAEP overhead is left to SVSCmd.
    		String errInfo = String.format("原文长度错误[%d]", inData.length);
    		logger.severe(errInfo);
    		throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
    	}
    	try {
    		return SVSCmd.swi_RsaPublicKeyEncByCert_OAEP(certificate, inData, hashAlgorithmID);
		} catch (CryptoException e) {
    		logger.severe("基于证书的RSA公钥加密(RSAES-OAEP)失败: " + e.getMessage());
    		throw new SVSException("基于证书的RSA公钥加密(RSAES-OAEP)失败: " + e.getMessage(), e, e.getErrno());
		}
	}



    @Override
    public byte[] swi_RsaPrivateKeyDec_OAEP(byte[] containerName, int algorithmID,
                                            byte[] data, int hashAlgorithmID) throws SVSException {
        if (containerName == null || containerName.length == 0) {
            logger.severe("密钥容器名为空");
            throw new SVSException("密钥容器名为空",
                    SwError.SWR_INVALID_PARAMETERS);
        }
        if (containerName.length > CONTAINERNAME_LEN_MAX) {
            String errInfo = String.format("密钥容器长度错误[%d]，长度小于%d字节",
                    containerName.length, CONTAINERNAME_LEN_MAX);
            logger.severe(errInfo);
            throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
        }
        // algorithmID here selects which private key of the container is used: 1 for the signing
        // key, 2 for the encryption key, as the error text states.
        if (algorithmID != 1
                && algorithmID != 2) {
            logger.severe("解密私钥的用途错误，仅支持签名密钥解密或加密密钥解密");
            throw new SVSException("解密私钥的用途错误，仅支持签名密钥解密或加密密钥解密",
                    SwError.SWR_INVALID_PARAMETERS);
        }
        if (data == null || data.length == 0) {
            logger.severe("密文数据为空");
            throw new SVSException("密文数据为空",
                    SwError.SWR_INVALID_PARAMETERS);
        }
        // The same four ciphertext sizes as saf_RsaPrivateKeyDec are accepted, matching 1024 to
        // 4096-bit moduli.
        if (data.length != 128
                && data.length != 256
                && data.length != 384
                && data.length != 512){
            String errInfo = String.format("密文长度错误[%d]", data.length);
            logger.severe(errInfo);
            throw new SVSException(errInfo,
                    SwError.SWR_INVALID_PARAMETERS);
        }
        try {
            // 检查摘要算法有效性
            SVSUtils.checkDigestAlg(hashAlgorithmID, GlobalData.SGD_RSA);
        } catch (SVSException se) {
            logger.severe(se.getMessage());
            throw se;
        }
        try {
            return SVSCmd.swi_RsaPrivateKeyDec_OAEP(containerName, algorithmID, data, hashAlgorithmID);
        } catch (CryptoException e) {
            logger.severe("RSA私钥解密(RSAES-OAEP)失败: " + e.getMessage());
            throw new SVSException("RSA私钥解密(RSAES-OAEP)失败: " + e.getMessage(), e, e.getErrno());
        }
    }

    @Override
    public byte[] swi_Pkcs7_EncodeSignedData_PSS(byte[] signContainerName,
                                                 int signKeyUsage, byte[] signerCertificate, int digestAlgorithms,
                                                 byte[] data, int saltLen) throws SVSException {
        if (signContainerName == null || signContainerName.length == 0) {
            logger.severe("密钥容器名为空");
            throw new SVSException("密钥容器名为空",
                    SwError.SWR_INVALID_PARAMETERS);
        }
        if (signContainerName.length > CONTAINERNAME_LEN_MAX) {
            String errInfo = String.format("密钥容器长度错误[%d]，长度小于%d字节",
                    signContainerName.length, CONTAINERNAME_LEN_MAX);
            logger.severe(errInfo);
            throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
        }
        // The usage is limited to the literals 1 and 2 rather than checked with
        // SVSUtils.checkKeyUsage.
        if (signKeyUsage != 1
                && signKeyUsage != 2) {
            logger.severe("私钥的用途错误，仅支持签名密钥签名或加密密钥签名");
            throw new SVSException("私钥的用途错误，仅支持签名密钥签名或加密密钥签名",
                    SwError.SWR_INVALID_PARAMETERS);
        }
        try {
            // 检查摘要算法有效性
            SVSUtils.checkDigestAlg(digestAlgorithms, GlobalData.SGD_RSA);
        } catch (SVSException se) {
            logger.severe(se.getMessage());
            throw se;
        }
        if (data == null || data.length == 0) {
            logger.severe("待签名数据为空");
            throw new SVSException("待签名数据为空",
                    SwError.SWR_INVALID_PARAMETERS);
        }
        // The salt range 0 to SALTLEN_MAX is the same as in the other PSS signing methods.
        if (saltLen < 0 || saltLen > SALTLEN_MAX) {
            String errInfo = String.format("盐值长度错误[%d]", saltLen);
            logger.severe(errInfo);
            throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
        }
        try {
            return SVSCmd.swi_Pkcs7_EncodeSignedData_PSS(signContainerName,
                    signKeyUsage, signerCertificate, digestAlgorithms, data, saltLen);
        } catch (CryptoException e) {
            logger.severe("编码PKCS7格式的签名数据（RSASSA-PSS填充）失败: " + e.getMessage());
            throw new SVSException("编码PKCS7格式的签名数据（RSASSA-PSS填充）失败: " + e.getMessage(), e, e.getErrno());
        }
    }

    /**
     * Decodes PKCS#7 RSA-PSS signed data. Only emptiness is checked.
     */
    @Override
    public P7VerifyData swi_Pkcs7_DecodeSignedData_PSS(
            byte[] derP7SignedData) throws SVSException {
        if (derP7SignedData == null || derP7SignedData.length == 0) {
            logger.severe("签名后的数据为空");
            throw new SVSException("签名后的数据为空",
                    SwError.SWR_INVALID_PARAMETERS);
        }
        try {
            return SVSCmd.swi_Pkcs7_DecodeSignedData_PSS(derP7SignedData);
        } catch (CryptoException e) {
            logger.severe("解码PKCS7签名数据（RSASSA-PSS填充）失败: " + e.getMessage());
            throw new SVSException("解码PKCS7签名数据（RSASSA-PSS填充）失败: " + e.getMessage(), e, e.getErrno());
        }
    }

    /**
     * Detached form of swi_Pkcs7_EncodeSignedData_PSS, with the same usage, digest and salt
     * checks.
     */
    @Override
    public byte[] swi_Pkcs7_EncodeSignedData_Detached_PSS(byte[] signContainerName,
                                                          int signKeyUsage, byte[] signerCertificate, int digestAlgorithms,
                                                          byte[] data, int saltLen) throws SVSException {
        if (signContainerName == null || signContainerName.length == 0) {
            logger.severe("密钥容器名为空");
            throw new SVSException("密钥容器名为空",
                    SwError.SWR_INVALID_PARAMETERS);
        }
        if (signContainerName.length > CONTAINERNAME_LEN_MAX) {
            String errInfo = String.format("密钥容器长度错误[%d]，长度小于%d字节",
                    signContainerName.length, CONTAINERNAME_LEN_MAX);
            logger.severe(errInfo);
            throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
        }
        if (signKeyUsage != 1
                && signKeyUsage != 2) {
            logger.severe("私钥的用途错误，仅支持签名密钥签名或加密密钥签名");
            throw new SVSException("私钥的用途错误，仅支持签名密钥签名或加密密钥签名",
                    SwError.SWR_INVALID_PARAMETERS);
        }
        try {
            // 检查摘要算法有效性
            SVSUtils.checkDigestAlg(digestAlgorithms, GlobalData.SGD_RSA);
        } catch (SVSException se) {
            logger.severe(se.getMessage());
            throw se;
        }
        if (data == null || data.length == 0) {
            logger.severe("待签名数据为空");
            throw new SVSException("待签名数据为空",
                    SwError.SWR_INVALID_PARAMETERS);
        }
        if (saltLen < 0 || saltLen > SALTLEN_MAX) {
            String errInfo = String.format("盐值长度错误[%d]", saltLen);
            logger.severe(errInfo);
            throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
        }
        try {
            return SVSCmd.swi_Pkcs7_EncodeSignedData_Detached_PSS(signContainerName, signKeyUsage,
                    signerCertificate, digestAlgorithms,
                    data, saltLen);
        } catch (CryptoException e) {
            logger.severe("编码PKCS7格式的detached签名数据（RSASSA-PSS填充）失败: " + e.getMessage());
            throw new SVSException("编码PKCS7格式的detached签名数据（RSASSA-PSS填充）失败: " + e.getMessage(), e, e.getErrno());
        }
    }

    /**
     * Verifies a detached PSS package against the original data, which must be supplied.
     */
    @Override
    public P7VerifyData swi_Pkcs7_DecodeSignedData_Detached_PSS(
            byte[] derP7SignedData, byte[] indata) throws SVSException {
        if (derP7SignedData == null || derP7SignedData.length == 0) {
            logger.severe("签名后的数据为空");
            throw new SVSException("签名后的数据为空",
                    SwError.SWR_INVALID_PARAMETERS);
        }
        if (indata == null || indata.length == 0) {
            logger.severe("原文数据为空");
            throw new SVSException("原文数据为空",
                    SwError.SWR_INVALID_PARAMETERS);
        }
        try {
            return SVSCmd.swi_Pkcs7_DecodeSignedData_Detached_PSS(derP7SignedData, indata);
        } catch (CryptoException e) {
            logger.severe("解码PKCS7格式的detached签名数据（RSASSA-PSS填充）失败: " + e.getMessage());
            throw new SVSException("解码PKCS7格式的detached签名数据（RSASSA-PSS填充）失败: " + e.getMessage(), e, e.getErrno());
        }
    }

    /**
     * Builds a PKCS#7 envelope with a chosen key size. The certificate is checked before the data,
     * the reverse of the other envelope methods.
     */
    @Override
    public byte[] swi_Pkcs7_EncodeEnvelopedData_ex(byte[] data,
                                                   byte[] encCertificate, int symmAlgorithm, int keyBits)
            throws SVSException {
        if (encCertificate == null || encCertificate.length == 0) {
            logger.severe("接收者证书为空");
            throw new SVSException("接收者证书为空",
                    SwError.SWR_INVALID_PARAMETERS);
        }
        if (data == null || data.length == 0) {
            logger.severe("需要做数字信封的数据为空");
            throw new SVSException("需要做数字信封的数据为空",
                    SwError.SWR_INVALID_PARAMETERS);
        }
        try {
            // 校验数字信封的对称加密算法
            SVSUtils.checkSymmAlg(symmAlgorithm);
        } catch (SVSException se) {
            logger.severe(se.getMessage());
            throw se;
        }
        // 对这三种对称算法，密钥长度仅支持128、192、256比特
        if ((((GlobalData.SGD_AES == symmAlgorithm) || (GlobalData.SGD_AES_CBC == symmAlgorithm) || (GlobalData.SGD_AES_ECB == symmAlgorithm)) &&
                (keyBits != 128) && (keyBits != 192) && (keyBits != 256)) ){
            // The bit length is restricted only for the three AES ids. For example, SGD_AES_CBC
            // with 512 is rejected, while a non-AES algorithm with 512 passes to SVSCmd.
            String errInfo = String.format("密钥长度错误[%d]", keyBits);
            logger.severe(errInfo);
            throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
        }
        try {
            return SVSCmd.swi_Pkcs7_EncodeEnvelopedData_ex(data,
                    encCertificate, symmAlgorithm, keyBits);
        } catch (CryptoException e) {
            logger.severe("编码PKCS7格式的数字信封失败: " + e.getMessage());
            throw new SVSException("编码PKCS7格式的数字信封失败: " + e.getMessage(), e, e.getErrno());
        }
    }

    @Override
    public byte[] swi_GetEddsaPublicKey(byte[] containerName, int keyUsage) throws SVSException {
        if (containerName == null || containerName.length == 0) {
            logger.severe("密钥容器名为空");
            throw new SVSException("密钥容器名为空", SwError.SWR_INVALID_PARAMETERS);
        }
        // Only the two EdDSA usages are accepted. The container name has no maximum length check
        // here.
        if ((keyUsage != GlobalData.SGD_EdDSA_SIGN)
                && (keyUsage != GlobalData.SGD_EdDSA_ENC)) {
            logger.severe("仅支持EDDSA签名和加密");
            throw new SVSException("仅支持EDDSA签名和加密", SwError.SWR_INVALID_PARAMETERS);
        }
        try {
            return SVSCmd.swi_GetEddsaPublicKey(containerName, keyUsage);
        } catch (CryptoException e) {
            logger.severe("获取EDDSA公钥失败: " + e.getMessage());
            throw new SVSException("获取EDDSA公钥失败: " + e.getMessage(), e, e.getErrno());
        }
    }

    /**
     * EdDSA signing with a container key. Only emptiness of the name and the data is checked.
     */
    @Override
    public byte[] swi_EddsaSign(byte[] containerName, byte[] inData) throws SVSException {
        if (containerName == null || containerName.length == 0) {
            logger.severe("密钥容器名为空");
            throw new SVSException("密钥容器名为空", SwError.SWR_INVALID_PARAMETERS);
        }
        if (inData == null || inData.length == 0) {
            logger.severe("原文数据为空");
            throw new SVSException("原文数据为空", SwError.SWR_INVALID_PARAMETERS);
        }
        try {
            return SVSCmd.swi_EddsaSign(containerName, inData);
        } catch (CryptoException e) {
            logger.severe("EDDSA签名运算失败: " + e.getMessage());
            throw new SVSException("EDDSA签名运算失败: " + e.getMessage(), e, e.getErrno());
        }
    }

    /**
     * EdDSA verification with a public key given as bytes. It returns SVSCmd's boolean.
     */
    @Override
    public boolean swi_EddsaVerifySign(byte[] pubkey, byte[] inData, byte[] signedData) throws SVSException {
        if (pubkey == null || pubkey.length == 0) {
            logger.severe("公钥为空");
            throw new SVSException("公钥为空", SwError.SWR_INVALID_PARAMETERS);
        }
        if (inData == null || inData.length == 0) {
            logger.severe("原始数据为空");
            throw new SVSException("原始数据为空", SwError.SWR_INVALID_PARAMETERS);
        }
        if (signedData == null || signedData.length == 0) {
            logger.severe("签名数据为空");
            throw new SVSException("签名数据为空", SwError.SWR_INVALID_PARAMETERS);
        }
        try {
            return SVSCmd.swi_EddsaVerifySign(pubkey, inData,signedData);
        } catch (CryptoException e) {
            logger.severe("EDDSA公钥验证失败: " + e.getMessage());
            throw new SVSException("EDDSA公钥验证失败: " + e.getMessage(), e, e.getErrno());
        }
    }

    /**
     * EdDSA verification with a certificate. Only emptiness is checked before SVSCmd.
     */
    @Override
    public boolean swi_EddsaVerifySignByCert(byte[] certificate, byte[] inData, byte[] signedData) throws SVSException {
        if (certificate == null || certificate.length == 0) {
            logger.severe("数字证书为空");
            throw new SVSException("数字证书为空", SwError.SWR_INVALID_PARAMETERS);
        }
        if (inData == null || inData.length == 0) {
            logger.severe("原始数据为空");
            throw new SVSException("原始数据为空", SwError.SWR_INVALID_PARAMETERS);
        }
        if (signedData == null || signedData.length == 0) {
            logger.severe("签名数据为空");
            throw new SVSException("签名数据为空", SwError.SWR_INVALID_PARAMETERS);
        }
        try {
            return SVSCmd.swi_EddsaVerifySignByCert(certificate, inData, signedData);
        } catch (CryptoException e) {
            logger.severe("基于证书的EDDSA公钥验证失败: " + e.getMessage());
            throw new SVSException("基于证书的EDDSA公钥验证失败: " + e.getMessage(), e, e.getErrno());
        }
    }

    public byte[] rsaPrivateKeyOperation(int keyIndex, int keyType, byte[] data) throws SVSException {
        if (keyIndex <= 0) {
            String errInfo = String.format("密钥索引错误[%d]", keyIndex);
            logger.severe(errInfo);
            throw new SVSException(errInfo,
                    SwError.SWR_INVALID_PARAMETERS);
        }
        if (keyType != 1 && keyType != 2) {
            String errInfo = String.format("密钥类型错误[%d]", keyType);
            logger.severe(errInfo);
            throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
        }
        // 按密钥类型选择签名或加密用途的RSA密钥
        int keyUsage = 0;
        // The caller's 1 or 2 becomes SGD_RSA_SIGN or SGD_RSA_ENC, and only that value reaches
        // SVSCmd.
        if (keyType == 1) {
            keyUsage = GlobalData.SGD_RSA_SIGN;
        } else {
            keyUsage = GlobalData.SGD_RSA_ENC;
        }

        if (data.length != 128
                && data.length != 256
                && data.length != 384
                && data.length != 512){
            String errInfo = String.format("密文长度错误[%d]", data.length);
            logger.severe(errInfo);
            throw new SVSException(errInfo,
                    SwError.SWR_INVALID_PARAMETERS);
        }

        try {
            // The fixed 0 and null fill two SVSCmd arguments that this method does not expose.
            return SVSCmd.rsaPrivateKeyOperation(keyIndex, keyUsage, 0, null, data);
        } catch (CryptoException e) {
            logger.severe("内部RSA私钥运算失败: " + e.getMessage());
            throw new SVSException("内部RSA私钥运算失败: " + e.getMessage(), e, e.getErrno());
        }
    }


	/**
	 * Signs a precomputed digest with RSA-PSS and the key in a container. The digest length must
	 * fit the algorithm, and the salt length must be 0 to SALTLEN_MAX. The CryptoException is
	 * rewrapped without its errno.
	 */
	@Override
	public byte[] saf_RsaSignHashValue_PSS(byte[] containerName,
			int hashAlgorithmID, byte[] hashValue, int saltLen)
			throws SVSException {
		
		if(null == containerName || 0 == containerName.length)
		{
			logger.severe("签名私钥的容器名为空");
			throw new SVSException("签名私钥的容器名为空");
		}
		
		if(containerName.length > CONTAINERNAME_LEN_MAX)
		{
			String errInfo = String.format("密钥容器长度错误[%d]，长度小于%d字节", 
					containerName.length,CONTAINERNAME_LEN_MAX);
			
			logger.severe(errInfo);
			throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
		}
		
		try {
			SVSUtils.checkDigestAlg(hashAlgorithmID, GlobalData.SGD_RSA);

		} catch (SVSException e) {

			logger.severe(e.getMessage());
			throw e;
		}
		
		if(null == hashValue || 0 == hashValue.length)
		{
			logger.severe("摘要数据为空");
			throw new SVSException("摘要数据为空");
		}
		
		try {
			SVSUtils.checkDigestLen(hashAlgorithmID, hashValue);

		} catch (SVSException e) {

			logger.severe(e.getMessage());
			throw e;
		}
				
		
		if(saltLen < 0 || saltLen > SALTLEN_MAX)
		{
			String errInfo = String.format("盐值长度错误[%d]", saltLen);
			
			logger.severe(errInfo);
			throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
		}

		try {
			
			// As in the other PSS calls, hashAlgorithmID fills two argument positions.
			return SVSCmd.saf_RsaSignHashValue_PSS(containerName,
					hashAlgorithmID,
					hashValue,
					hashAlgorithmID, 
					saltLen);
			
		} catch (CryptoException e) {
			
			logger.severe("RSA摘要签名（RSASSA-PSS填充）失败: " + e.getMessage());
			throw new SVSException("RSA摘要签名（RSASSA-PSS填充）失败: " + e.getMessage(), e);
		}
	}

	/**
	 * Verifies an RSA-PSS signature over a precomputed digest with a public key given as bytes.
	 * The salt length may be -2 to SALTLEN_MAX.
	 */
	@Override
	public boolean saf_RsaVerifyHashValue_PSS(int hashAlgorithmID,
			byte[] hashValue, byte[] publicKey, byte[] signedData, int saltLen)
			throws SVSException {
		
		try {
			SVSUtils.checkDigestAlg(hashAlgorithmID, GlobalData.SGD_RSA);

		} catch (SVSException e) {

			logger.severe(e.getMessage());
			throw e;
		}
		
		if(null == hashValue || 0 == hashValue.length)
		{
			logger.severe("摘要数据为空");
			throw new SVSException("摘要数据为空");
		}
		
		try {
			SVSUtils.checkDigestLen(hashAlgorithmID, hashValue);

		} catch (SVSException e) {

			logger.severe(e.getMessage());
			throw e;
		}
		
		
		if(null == publicKey || 0 == publicKey.length)
		{
			logger.severe("公钥为空");
			throw new SVSException("公钥为空");
		}
		
		if(null == signedData || 0 == signedData.length)
		{
			logger.severe("签名值为空");
			throw new SVSException("签名值为空");
		}
		
		// The lower bound is -2, as on the other PSS verify paths.
		if(saltLen < -2 || saltLen > SALTLEN_MAX)
		{
			String errInfo = String.format("盐值长度错误[%d]", saltLen);
			
			logger.severe(errInfo);
			throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
		}
		
		
		try {
			
			return SVSCmd.saf_RsaVerifyHashValue_PSS(hashAlgorithmID, 
					hashValue,
					publicKey,
					signedData, 
					hashAlgorithmID, 
					saltLen);
			
		} catch (CryptoException e) {
			
			logger.severe("RSA摘要验证签名（RSASSA-PSS填充）失败: " + e.getMessage());
			throw new SVSException("RSA摘要验证签名（RSASSA-PSS填充）失败: " + e.getMessage(), e);
		}
	}

	/**
	 * Produces a detached PKCS#7 signature over a precomputed digest. Usage and digest are in the
	 * RSA family, and the digest length must match the algorithm.
	 * saf_SM2_EncodeSignedData_Detached calls SVSCmd's method of the same name directly, so it
	 * does not pass through these checks.
	 */
	@Override
	public byte[] saf_Pkcs7_EncodeSignedData_Detached_Hash(
			byte[] signContainerName, int signKeyUsage, byte[] signerCertificate,
			int digestAlgorithms, byte[] hashValue) throws SVSException {
		
		if(null == signContainerName || 0 == signContainerName.length)
		{
			logger.severe("签名私钥的容器名为空");
			throw new SVSException("签名私钥的容器名为空", SwError.SWR_INVALID_PARAMETERS);
		}
		
		if(signContainerName.length > CONTAINERNAME_LEN_MAX)
		{
			String errInfo = String.format("密钥容器长度错误[%d]，长度小于%d字节",
					signContainerName.length, CONTAINERNAME_LEN_MAX);
			
			logger.severe(errInfo);
			throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
		}
		
		try {
			SVSUtils.checkKeyUsage(signKeyUsage, GlobalData.SGD_RSA);

		} catch (SVSException e) {
			
			logger.severe(e.getMessage());
			throw e;
		}
		
		try {
			SVSUtils.checkDigestAlg(digestAlgorithms, GlobalData.SGD_RSA);

		} catch (SVSException e) {

			logger.severe(e.getMessage());
			throw e;
		}
		if(null == hashValue || 0 == hashValue.length)
		{
			logger.severe("摘要数据为空");
			throw new SVSException("摘要数据为空");
		}
		
		
		try {
			SVSUtils.checkDigestLen(digestAlgorithms, hashValue);

		} catch (SVSException e) {

			logger.severe(e.getMessage());
			throw e;
		}

		try {
			return SVSCmd.saf_Pkcs7_EncodeSignedData_Detached_Hash(
					signContainerName, 
					signKeyUsage,
					signerCertificate, 
					digestAlgorithms, 
					hashValue);
			
		} catch (CryptoException e) {

			logger.severe("编码PKCS7格式的Hash签名数据(Detach模式)失败: " + e.getMessage());
			throw new SVSException("编码PKCS7格式的Hash签名数据(Detach模式)失败: " + e.getMessage(),
					e, e.getErrno());
		}
	}

	/**
	 * Verifies a detached PKCS#7 signature against a precomputed digest. Only null is tested
	 * first: an empty array fails the length list, since 0 is not one of the six lengths.
	 */
	@Override
	public P7VerifyData saf_Pkcs7_DecodeSignedData_Detached_Hash(
			byte[] derP7SignedData, byte[] hashValue) throws SVSException {
		
		if(null == derP7SignedData || 0 == derP7SignedData.length)
		{
			logger.severe("签名后的数据为空");
			throw new SVSException("签名后的数据为空", SwError.SWR_INVALID_PARAMETERS);
		}

		// The null test is kept separate because reading hashValue.length in the length test below
		// would fail on null.
		if(null == hashValue)
		{
			logger.severe("摘要数据为空");
			throw new SVSException("摘要数据为空", SwError.SWR_INVALID_PARAMETERS);
		}

		// accepted digest lengths: MD5, SHA1, SHA224, SHA256/SM3, SHA384, SHA512
		if(hashValue.length != 16 
				&& hashValue.length != 20
				&& hashValue.length != 28 
				&& hashValue.length != 32 
				&& hashValue.length != 48 
				&& hashValue.length != 64)
		{
			String errInfo = String.format("HASH值长度错误，HASH值长度[%d]", hashValue.length);
			logger.severe(errInfo);
			throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
		}
		
		try {
			return SVSCmd.saf_Pkcs7_DecodeSignedData_Detached_Hash(derP7SignedData, hashValue);
			
		} catch (CryptoException e) {

			logger.severe("解码PKCS7格式的Hash签名数据(Detach模式)失败: " + e.getMessage());
			throw new SVSException("解码PKCS7格式的Hash签名数据(Detach模式)失败: " + e.getMessage(), 
					e, e.getErrno());
		}
	}

	/**
	 * PSS form of the detached hash signature. The usage is 1 or 2, the digest length must fit the
	 * algorithm, and the salt length must be 0 to SALTLEN_MAX.
	 */
	@Override
	public byte[] saf_Pkcs7_EncodeSignedData_Detached_PSS_Hash(
			byte[] signContainerName, int signKeyUsage, byte[] signerCertificate,
			int digestAlgorithms, byte[] hashValue, int saltLen) throws SVSException {
		
		if(null == signContainerName || 0 == signContainerName.length)
		{
			logger.severe("密钥容器名为空");
			throw new SVSException("密钥容器名为空", SwError.SWR_INVALID_PARAMETERS);
		}
		
		if(signContainerName.length > CONTAINERNAME_LEN_MAX )
		{
			String errInfo = String.format("密钥容器长度错误[%d]，长度小于%d字节",
					signContainerName.length, CONTAINERNAME_LEN_MAX);
			
			logger.severe(errInfo);
			throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
		}
		
		// The usage is limited to the literals 1 and 2, as in the other PSS PKCS#7 encoders.
		if(signKeyUsage != 1 
				&& signKeyUsage != 2)
		{
			logger.severe("私钥的用途错误，仅支持签名密钥签名或加密密钥签名");
			throw new SVSException("私钥的用途错误，仅支持签名密钥签名或加密密钥签名", 
					SwError.SWR_INVALID_PARAMETERS);
		}
		
		try {
			SVSUtils.checkDigestAlg(digestAlgorithms, GlobalData.SGD_RSA);

		} catch (SVSException e) {

			logger.severe(e.getMessage());
			throw e;
		}
		
		if(null == hashValue || 0 == hashValue.length)
		{
			logger.severe("摘要数据为空");
			throw new SVSException("摘要数据为空");
		}
		
		
		try {
			SVSUtils.checkDigestLen(digestAlgorithms, hashValue);

		} catch (SVSException e) {

			logger.severe(e.getMessage());
			throw e;
		}
		
		if(saltLen < 0 || saltLen > SALTLEN_MAX)
		{
			String errInfo = String.format("盐值长度错误[%d]", saltLen);
			
			logger.severe(errInfo);
			throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
		}
		
		try {
			return SVSCmd.saf_Pkcs7_EncodeSignedData_Detached_PSS_Hash(
					signContainerName, 
					signKeyUsage,
					signerCertificate, 
					digestAlgorithms, 
					hashValue, 
					saltLen);
			
		} catch (CryptoException e) {

			logger.severe("编码PKCS7格式的Hash detached签名数据（RSASSA-PSS填充）失败: " 
					+ e.getMessage());
			
			throw new SVSException("编码PKCS7格式的Hash detached签名数据（RSASSA-PSS填充）失败: " 
					+ e.getMessage(), 
					e, e.getErrno());
		}
	}

	/**
	 * Verifies a detached PSS signature against a precomputed digest, which must have one of the
	 * six listed lengths.
	 */
	@Override
	public P7VerifyData saf_Pkcs7_DecodeSignedData_Detached_PSS_Hash(
			byte[] derP7SignedData, byte[] hashValue) throws SVSException {
		
		if(null == derP7SignedData || 0 == derP7SignedData.length)
		{
			logger.severe("签名后的数据为空");
			throw new SVSException("签名后的数据为空",SwError.SWR_INVALID_PARAMETERS);
		}
		
		if(null == hashValue || 0 == hashValue.length)
		{
			logger.severe("摘要数据为空");
			throw new SVSException("摘要数据为空",SwError.SWR_INVALID_PARAMETERS);
		}

		// accepted digest lengths: MD5, SHA1, SHA224, SHA256/SM3, SHA384, SHA512
		if(hashValue.length != 16 
				&& hashValue.length != 20
				&& hashValue.length != 28 
				&& hashValue.length != 32 
				&& hashValue.length != 48 
				&& hashValue.length != 64)
		{
			String errInfo = String.format("HASH值长度错误，HASH值长度[%d]", hashValue.length);
			logger.severe(errInfo);
			throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
		}
		
		try {
			return SVSCmd.saf_Pkcs7_DecodeSignedData_Detached_PSS_Hash(derP7SignedData, hashValue);
			
		} catch (CryptoException e) {

			logger.severe("解码PKCS7格式的Hash detached签名数据（RSASSA-PSS填充）失败: " 
					+ e.getMessage());
			
			throw new SVSException("解码PKCS7格式的Hash detached签名数据（RSASSA-PSS填充）失败: " 
					+ e.getMessage(), e, e.getErrno());
		}
	}

	/**
	 * Signs a precomputed digest into PKCS#7 with authenticated attributes, through
	 * SVSCmd.saf_Pkcs7_EncodeSignedData_Ex with sign type 2. Usage and digest are checked against
	 * SGD_RSA, and the digest length against the algorithm.
	 */
	@Override
	public byte[] saf_Pkcs7_EncodeSignedData_Hash_WithAttr(byte[] signContainerName,
			int signKeyUsage, byte[] signerCertificate, int digestAlgorithms, byte[] hashValue)
			throws SVSException {
		
		if(null == signContainerName || 0 == signContainerName.length)
		{
			logger.severe("签名私钥的容器名为空");
			throw new SVSException("签名私钥的容器名为空",SwError.SWR_INVALID_PARAMETERS);
		}
		
		if(signContainerName.length > CONTAINERNAME_LEN_MAX)
		{
			String errInfo = String.format("密钥容器长度错误[%d]，长度小于%d字节",
					signContainerName.length, CONTAINERNAME_LEN_MAX);
			
			logger.severe(errInfo);
			throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
		}
		
		try {
			SVSUtils.checkKeyUsage(signKeyUsage, GlobalData.SGD_RSA);

		} catch (SVSException e) {
			
			logger.severe(e.getMessage());
			throw e;
		}
		
		try {
			SVSUtils.checkDigestAlg(digestAlgorithms, GlobalData.SGD_RSA);

		} catch (SVSException e) {

			logger.severe(e.getMessage());
			throw e;
		}
		if(null == hashValue || 0 == hashValue.length)
		{
			logger.severe("摘要数据为空");
			throw new SVSException("摘要数据为空");
		}
		
		
		// sign type 2: hash value signed with authenticated attributes
		int signType = 2;
		
		try {
			SVSUtils.checkDigestLen(digestAlgorithms, hashValue);

		} catch (SVSException e) {

			logger.severe(e.getMessage());
			throw e;
		}

		try {
			return SVSCmd.saf_Pkcs7_EncodeSignedData_Ex(
					signContainerName, 
					signKeyUsage,
					signerCertificate, 
					digestAlgorithms, 
					hashValue,
					signType);
			
		} catch (CryptoException e) {

			logger.severe("编码PKCS7格式的Hash签名数据(Detach模式)失败: " + e.getMessage());
			throw new SVSException("编码PKCS7格式的Hash签名数据(Detach模式)失败: " + e.getMessage(),
					e, e.getErrno());
		}
	}
	

	@Override
	public byte[] saf_GetEccPublicKey_BitStr(byte[] containerName, int keyUsage)
			throws SVSException {
		
		byte[] publicKey = saf_GetEccPublicKey(containerName, keyUsage);
		// All checks come from saf_GetEccPublicKey. The key it returns is then passed to
		// SVSUtils.getBitStrFromX509.
		return SVSUtils.getBitStrFromX509(publicKey);
	}
	
	/**
	 * Builds an SM2 envelope with SM4-CBC from a public key given as bytes. It returns text made
	 * of the Base64 encrypted key, a blank line ("\r\n\r\n") and the Base64 encrypted data.
	 * saf_DecodeEnvelopedData_SM4WithSM2 parses exactly that layout and uses the same cipher, IV,
	 * padding and key-format settings, so the two sides must change together.
	 */
	@Override
	public String saf_EncodeEnvelopedData_SM4WithSM2(byte[] publicKey, byte[] inData)
			throws SVSException {

		if(null == publicKey || 0 == publicKey.length)
		{
			logger.severe("公钥为空");
			throw new SVSException("公钥为空",SwError.SWR_INVALID_PARAMETERS);
		}

		if(null == inData || 0 == inData.length)
		{
			logger.severe("原始数据为空");
			throw new SVSException("原始数据为空",SwError.SWR_INVALID_PARAMETERS);
		}
		
		// These settings are fixed and not exposed to the caller. The decode side repeats symmAlg,
		// iv, padding and encKeyFormat with the same values.
		int keyFormat = 1;
		int asymmAlg = GlobalData.SGD_SM2;
		int symmAlg = GlobalData.SGD_SM4_CBC;
		int bits = 128;
		byte[] iv = {0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};//16-byte zero IV
		int padding = 1;
		int encKeyFormat = 1;
		
		try {
			EnvelopedDataRaw envelopedData = SVSCmd.saf_EncodeEnvelopedData(
					publicKey, keyFormat,
					asymmAlg, symmAlg,
					bits, iv,
					padding, encKeyFormat, inData);
			
			// output: Base64 encrypted key, blank line, Base64 encrypted data
			String encKeyB64 = new String(Base64.encode(envelopedData.getEncKey()),Charset.defaultCharset());
			String encDataB64 = new String(Base64.encode(envelopedData.getEncData()),Charset.defaultCharset());
			// Base64 text holds no CR or LF, so the first "\r" ends the key and the last "\n" sits
			// just before the data. The decoder relies on this.
			return encKeyB64 + "\r\n\r\n" +encDataB64;
			
		} catch (CryptoException e) {

			logger.severe("编码数字信封失败: " + e.getMessage());
			throw new SVSException("编码数字信封失败: " + e.getMessage(), e, e.getErrno());
		}
	}

	/**
	 * Opens an envelope produced by saf_EncodeEnvelopedData_SM4WithSM2 with the key in a
	 * container. It splits the text into its two Base64 parts and sends them with the fixed cipher
	 * settings. The usage is checked with 0 as the second argument.
	 */
	@Override
	public byte[] saf_DecodeEnvelopedData_SM4WithSM2(byte[] containerName, int keyUsage,
			String inData) throws SVSException {
		
		if(null == containerName || 0 == containerName.length)
		{
			logger.severe("私钥的容器名为空");
			throw new SVSException("私钥的容器名为空",SwError.SWR_INVALID_PARAMETERS);
		}
		
		if(containerName.length > CONTAINERNAME_LEN_MAX)
		{
			String errInfo = String.format("密钥容器长度错误[%d]，长度小于%d字节",
					containerName.length, CONTAINERNAME_LEN_MAX);
			
			logger.severe(errInfo);
			throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
		}
		
		try {
			SVSUtils.checkKeyUsage(keyUsage, 0);
			
		} catch (SVSException e) {

			logger.severe(e.getMessage());
			throw e;
		}
		
		if(null == inData || 0 == inData.length())
		{
			logger.severe("密文数据为空");
			throw new SVSException("密文数据为空",SwError.SWR_INVALID_PARAMETERS);
		}
	
		
		// These must match the values used by the encode side. If they differ, the data decrypts
		// with the wrong parameters.
		int symmAlg = GlobalData.SGD_SM4_CBC; 
		byte[] iv = {0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};//16-byte zero IV
		int padding = 1;
		int encKeyFormat = 1;
		
		// encrypted key ends at the first '\r', encrypted data starts after the last '\n'
		int encKeyLastIndex = inData.indexOf("\r");
		int encDataBeginIndex = inData.lastIndexOf("\n");
		
		// An index of 0 or -1 means the separator is missing, or that the text starts with it and
		// so has no key part. Either way the format is rejected.
		if(encKeyLastIndex <=0 || encDataBeginIndex <=0)
		{
			logger.severe("密文数据格式错误");
			throw new SVSException("密文数据格式错误",SwError.SWR_INVALID_PARAMETERS);
		}
		
		// For example, with "K\r\n\r\nD", indexOf("\r") is 1 and lastIndexOf("\n") is 4. So the
		// key part is "K" and the data part starts at 5 and is "D".
		byte[] encKey = Base64.decode(inData.substring(0, encKeyLastIndex));
		byte[] encData = Base64.decode(inData.substring(encDataBeginIndex + 1,inData.length()));
	
		try {
			return SVSCmd.saf_DecodeEnvelopedData(
					containerName, keyUsage,
					symmAlg, iv,
					padding, encKeyFormat,
					encKey, encData);
			
		} catch (CryptoException e) {

			logger.severe("解码数字信封失败: " + e.getMessage());
			throw new SVSException("解码数字信封失败: " + e.getMessage(), e, e.getErrno());
		}
		
	}



	@Override
	public void saf_Login(int usrType, byte[] keyIndex, byte[] pin) throws SVSException {
		if(usrType != 0
				&& usrType != 1
				&& usrType != 2){
			String errInfo = String.format("不支持的用户类型[%d]", usrType);
			logger.severe(errInfo);
			throw new SVSException(errInfo,
					SwError.SWR_INVALID_PARAMETERS);
		}
		// The key index is validated like a container name, and the PIN may not exceed PIN_LEN
		// bytes.
		SVSUtils.checkContainerName(keyIndex, "keyIndex");
		SVSUtils.checkParamMaxLen(pin, PIN_LEN, "用户私钥授权码");
		
		// Only the SM3 hash of the PIN is sent to the device, so the device sees the same hashed
		// value here and in saf_ChangePin.
		byte[] pinHash = SVSUtils.sm3(pin);
		
		try {
			SVSCmd.saf_Login(usrType, keyIndex, pinHash);
			
			// The index is registered as accessible only after the device login returns without
			// error. The checkKeyAccessStatus calls in the signing and decoding methods consult
			// this state.
			SVSUtils.addKeyAccessStatus(keyIndex);
		} catch (CryptoException e) {
			logger.severe("用户登录失败: " + e.getMessage());
			throw new SVSException("用户登录失败: " + e.getMessage(), e, e.getErrno());
		}
	}
	
	/**
	 * Changes the PIN of a key index. Both PINs are limited to PIN_LEN bytes and are hashed with
	 * SM3 before the device call, matching saf_Login. The access state kept by SVSUtils is left
	 * unchanged.
	 */
	@Override
	public void saf_ChangePin(int usrType, byte[] keyIndex, byte[] oldPin, byte[] newPin) throws SVSException {
		if(usrType != 0
				&& usrType != 1
				&& usrType != 2){
			String errInfo = String.format("不支持的用户类型[%d]", usrType);
			logger.severe(errInfo);
			throw new SVSException(errInfo,
					SwError.SWR_INVALID_PARAMETERS);
		}
		SVSUtils.checkContainerName(keyIndex, "keyIndex");
		SVSUtils.checkParamMaxLen(oldPin, PIN_LEN, "用户当前私钥授权码");
		SVSUtils.checkParamMaxLen(newPin, PIN_LEN, "用户新私钥授权码");
		
		byte[] oldPinHash = SVSUtils.sm3(oldPin);
		byte[] newPinHash = SVSUtils.sm3(newPin);
		try {
			SVSCmd.saf_ChangePin(usrType, keyIndex, oldPinHash, newPinHash);
		} catch (CryptoException e) {
			logger.severe("修改私钥授权码失败: " + e.getMessage());
			throw new SVSException("修改私钥授权码失败: " + e.getMessage(), e, e.getErrno());
		}
	}
	
	/**
	 * Validates the user type and then clears every registered key access entry, whatever the
	 * type. No device call is made.
	 */
	@Override
	public void saf_Logout(int usrType) throws SVSException {
		if(usrType != 0
				&& usrType != 1
				&& usrType != 2){
			String errInfo = String.format("不支持的用户类型[%d]", usrType);
			logger.severe(errInfo);
			throw new SVSException(errInfo,
					SwError.SWR_INVALID_PARAMETERS);
		}
		SVSUtils.clearKeyAccessStatus();
	}
	
	/**
	 * Certificate verification with an OCSP flag of 0 or 1. It returns SVSCmd's boolean as is,
	 * like the one-argument saf_VerifyCertificate.
	 */
	@Override
	public boolean saf_VerifyCertificate(byte[] usrCertificate, int needOCSP) throws SVSException {
		boolean result = false;
		if(usrCertificate == null || usrCertificate.length == 0){
			logger.severe("用户证书不能为空");
			throw new SVSException("用户证书不能为空", SwError.SWR_INVALID_PARAMETERS);
		}
		if(needOCSP != 0 && needOCSP != 1){
			String errInfo = String.format("needOCSP错误[%d]",needOCSP);
			logger.severe(errInfo);
			throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
		}
		
		try {
			result = SVSCmd.saf_VerifyCertificate(usrCertificate, needOCSP);
		} catch (CryptoException e) {
			logger.severe("验证用户证书失败: " + e.getMessage());
			throw new SVSException("验证用户证书失败: " + e.getMessage(), e, e.getErrno());
		}
		return result;
	}

	@Override
	public byte[] saf_GetCertificate(byte[] identification) throws SVSException {
		// The identification value is checked with the same rule as container names before the
		// certificate is fetched.
		SVSUtils.checkContainerName(identification, "identification");
		
		byte[] cert = null;
		try {
			cert = SVSCmd.saf_GetCertificate(identification);
		} catch (CryptoException e) {
			logger.severe("获取证书错误: " + e.getMessage());
			throw new SVSException("获取证书错误: " + e.getMessage(), e, e.getErrno());
		}
		return cert;
	}

	@Override
	public boolean saf_RsaVerifySign_Internal(byte[] containerName, int hashAlgorithmID, byte[] inData,
		byte[] signedData)  throws SVSException{
		SVSUtils.checkContainerName(containerName, "containerName");
		SVSUtils.checkDigestAlg(hashAlgorithmID,
				GlobalData.SGD_RSA );
		SVSUtils.checkParamEmpty(inData, "inData");
		SVSUtils.checkParamEmpty(signedData, "signedData");
		
		try {
			// The literals select RSA (1) and the final flag (1), and the hash algorithm is the
			// one checked above. The key is named by containerName inside the device.
			return SVSCmd.saf_VerifySignWithKeyByLabel(
					containerName, 1, hashAlgorithmID, inData, signedData, 1);
		} catch (CryptoException ex) {
			logger.severe("内部RSA验证签名运算失败: " + ex.getMessage());
			throw new SVSException("内部RSA验证签名运算失败: " + ex.getMessage(), ex, ex.getErrno());
		}
	}

	@Override
	public boolean saf_EccVerifySign_Internal(byte[] containerName, int algorithmID, byte[] inData,
		byte[] signedData)  throws SVSException{
		SVSUtils.checkContainerName(containerName, "containerName");
		SVSUtils.checkAsymm(algorithmID, 
				GlobalData.SGD_SM2);
		SVSUtils.checkParamEmpty(inData, "inData");
		SVSUtils.checkParamEmpty(signedData, "signedData");
		
		try {
			// Here algorithmID fills the position that the RSA variant fills with 1, and the hash
			// position is a fixed 1.
			return SVSCmd.saf_VerifySignWithKeyByLabel(
					containerName, algorithmID, 1, inData, signedData, 1);
		} catch (CryptoException ex) {
			logger.severe("内部SM2验证签名运算失败: " + ex.getMessage());
			throw new SVSException("内部SM2验证签名运算失败: " + ex.getMessage(), ex, ex.getErrno());
		}
	}

	/**
	 * Computes an HMAC in the standard SM3 form over plain. The key is made by SM4-ECB encrypting
	 * the fixed 16-byte ASCII string "sampleidsampleid" with the device key at keyIndex, and the
	 * first 16 bytes of the result become the HMAC key. The result is the 32-byte outer SM3
	 * digest.
	 */
	@Override
	public byte[] rest_sm3hmacfunc(int keyIndex, byte[] plain)  throws SVSException{
		if(keyIndex<1){
			String errInfo = String.format("对称密钥索引错误[%d]", keyIndex);
			logger.severe(errInfo);
			throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
		}
		
		if(plain == null || plain.length == 0){
			String errInfo = "原文数据为空或者长度为0";
			logger.severe(errInfo);
			throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
		}
		
		byte[] i_keypad, o_keypad,hkey;//内外填充密钥
		
		//固定数据，经设备内部密钥加密后得到HMAC密钥
		String encstr = "sampleidsampleid";
		byte[] enckey = ByteUtil.getBytesByCharset(encstr);
		
		// keyType 1 and a null IV select the device key at keyIndex in ECB mode, so this key is
		// derived from the device key alone.
		hkey = swi_Encrypt(GlobalData.SGD_SM4_ECB,1,keyIndex,null,null,enckey);
		
		// 64 bytes is the SM3 block size. A key shorter than the block is padded with the pad byte
		// itself, which gives the same result as zero-padding the key first and then XOR-ing.
		i_keypad=new byte[64];
		o_keypad=new byte[64];
		
		for(int i=0;i<o_keypad.length;i++){
			if(i<16){
			   // Key byte i goes into both pads, for example i_keypad[0] = hkey[0] ^ 0x36 and
			   // o_keypad[0] = hkey[0] ^ 0x5c. Positions 16 to 63 hold the plain pad bytes.
			   i_keypad[i]=(byte)(hkey[i]^0x36);
			   o_keypad[i]=(byte)(hkey[i]^0x5c);
			}else{
			   i_keypad[i]=(byte)0x36;
			   o_keypad[i]=(byte)0x5c;
			}
			
		}
		//计算(i_key_pad||data)
		byte[] IP = new byte[i_keypad.length+plain.length];
		// For example, 10 bytes of plain make IP 64 + 10 = 74 bytes. The inner digest is 32 bytes,
		// so OP is 64 + 32 = 96 bytes.
		System.arraycopy(i_keypad, 0, IP,0, i_keypad.length);
		System.arraycopy(plain, 0, IP, i_keypad.length, plain.length);
		
		//计算sm3(i_key_pad||data);
		byte[] hashsum1 = SVSUtils.sm3(IP);
		
		//计算(o_keypad|| sm3(i_key_pad||data));
		byte[] OP = new byte[o_keypad.length+hashsum1.length];
		System.arraycopy(o_keypad, 0, OP,0, o_keypad.length);
		System.arraycopy(hashsum1, 0, OP, o_keypad.length, hashsum1.length);
		
		//计算sm3(o_keypad|| sm3(i_key_pad||data));
		byte[] hashsum2 = SVSUtils.sm3(OP);
		return hashsum2;
	}

	/**
	 * Same HMAC construction as rest_sm3hmacfunc, with a caller-supplied key. With extraenc 0 the
	 * key is used directly and must be 1 to 64 bytes. With extraenc 1 it must be exactly 16 bytes,
	 * and it is used as a software SM4 key to encrypt the fixed string, and that result becomes
	 * the HMAC key.
	 */
	@Override
	public byte[] rest_exSm3hmacfunc(int extraenc, byte[] hkey,
			byte[] plain) throws SVSException {
		byte[] i_keypad, o_keypad;//内外填充密钥
		
		if(extraenc != 0 && extraenc != 1){
			String errInfo = String.format("是否启用额外加密步骤错误[%d]", extraenc);
			logger.severe(errInfo);
			throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
		}
		
		if(plain == null || plain.length == 0){
			String errInfo = "原文数据为空或者长度为0";
			logger.severe(errInfo);
			throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
		}
		
		
		if(extraenc == 1){
			if(hkey.length != 16) {
				String errInfo = String.format("对称密钥长度错误，如果启用额外加密步骤，长度必须为16个字节[%d]", hkey.length);
				logger.severe(errInfo);
				throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
			}

			//固定数据，用传入密钥加密后得到HMAC密钥
			String encstr = "sampleidsampleid";
			byte[] enckey = ByteUtil.getBytesByCharset(encstr);
			// keyType 0 with index 0 selects the software key hkey. The 16-byte ciphertext then
			// replaces hkey.
			hkey = swi_Encrypt(GlobalData.SGD_SM4_ECB,0,0,hkey,null,enckey);
		}
		
		// Keys longer than the 64-byte block are rejected rather than hashed down, so only keys of
		// 1 to 64 bytes are used.
		if(hkey.length < 1 || hkey.length > 64) {
			String errInfo = String.format("对称密钥长度错误，长度需大于等于1且小于等于64个字节[%d]", hkey.length);
			logger.severe(errInfo);
			throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
		}
		
		i_keypad=new byte[64];
		o_keypad=new byte[64];
		
		for(int i=0;i<o_keypad.length;i++){
			// Unlike rest_sm3hmacfunc, the whole key length is used here. For example, a 20-byte
			// key fills pad positions 0 to 19.
			if(i<hkey.length){
			   i_keypad[i]=(byte)(hkey[i]^0x36);
			   o_keypad[i]=(byte)(hkey[i]^0x5c);
			}else{
			   i_keypad[i]=(byte)0x36;
			   o_keypad[i]=(byte)0x5c;
			}
			
		}
		//计算(i_key_pad||data)
		byte[] IP = new byte[i_keypad.length+plain.length];
		System.arraycopy(i_keypad, 0, IP,0, i_keypad.length);
		System.arraycopy(plain, 0, IP, i_keypad.length, plain.length);
		
		//计算sm3(i_key_pad||data);
		byte[] hashsum1 = SVSUtils.sm3(IP);
		
		//计算(o_keypad|| sm3(i_key_pad||data));
		byte[] OP = new byte[o_keypad.length+hashsum1.length];
		System.arraycopy(o_keypad, 0, OP,0, o_keypad.length);
		System.arraycopy(hashsum1, 0, OP, o_keypad.length, hashsum1.length);
		
		//计算sm3(o_keypad|| sm3(i_key_pad||data));
		byte[] hashsum2 = SVSUtils.sm3(OP);
		return hashsum2;
	}
	
	/**
	 * An HMAC whose key is derived from a work identifier. IDTransformC_WID turns div_value,
	 * keytypenum and keyvernum into 16 bytes, which are encrypted with the device key at keyIndex.
	 * With encextra 1, that result encrypts the fixed string again. Then the standard SM3 HMAC
	 * runs with the first 16 bytes as key.
	 */
	@Override
	public byte[] rest_divSm3hmacfunc(String div_value,int keyIndex,int keytypenum,int keyvernum,
			int encextra, byte[] plain) throws SVSException {
		if(div_value == null || div_value.length() == 0){
			String errInfo = "工作标识为空或者长度为0";
			logger.severe(errInfo);
			throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
		}
		
		if(keyIndex<1){
			String errInfo = String.format("对称密钥索引错误[%d]", keyIndex);
			logger.severe(errInfo);
			throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
		}
		
		if(encextra != 0 && encextra != 1){
			String errInfo = String.format("是否启用额外加密步骤错误[%d]", encextra);
			logger.severe(errInfo);
			throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
		}
		
		if(plain == null || plain.length == 0){
			String errInfo = "原文数据为空或者长度为0";
			logger.severe(errInfo);
			throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
		}
		
		//1、使用TransformC对工作标识进行加密运算
		IDTransformC_WID c=new IDTransformC_WID(div_value,(byte)keytypenum,(byte)keyvernum);
		// keytypenum and keyvernum were cast to byte when the transform was built above, so values
		// above 127 wrap. For example, 200 becomes -56.
		byte[] divdata = c.Process();
		
		byte[] i_keypad, o_keypad,hkey=null;//内外填充密钥
		
		// Any result other than 16 bytes is rejected with the fixed code 16777237 before a key is
		// derived.
		if(divdata.length != 16){
			throw new SVSException("TransformC错误，结果不是16字节", 16777237);
		}
		//加密分散后的数据
		byte[] divKey = swi_Encrypt(GlobalData.SGD_SM4_ECB,1,keyIndex,null,null,divdata);
		//是否要经过额外加密
		if(encextra == 1){
			//固定数据，用分散密钥加密后得到HMAC密钥
			String encstr = "sampleidsampleid";
			byte[] enckey = ByteUtil.getBytesByCharset(encstr);
			// The device-derived key becomes a software key (type 0) for this second encryption,
			// as in rest_exSm3hmacfunc.
			hkey = swi_Encrypt(GlobalData.SGD_SM4_ECB,0,0,divKey,null,enckey);
		}else{
			hkey = divKey;
		}
		
		i_keypad=new byte[64];
		o_keypad=new byte[64];
		
		for(int i=0;i<o_keypad.length;i++){
			// As in rest_sm3hmacfunc, only 16 key bytes go into the pads, matching the 16-byte SM4
			// ECB output.
			if(i<16){
			   i_keypad[i]=(byte)(hkey[i]^0x36);
			   o_keypad[i]=(byte)(hkey[i]^0x5c);
			}else{
			   i_keypad[i]=(byte)0x36;
			   o_keypad[i]=(byte)0x5c;
			}
			
		}
		//计算(i_key_pad||data)
		byte[] IP = new byte[i_keypad.length+plain.length];
		System.arraycopy(i_keypad, 0, IP,0, i_keypad.length);
		System.arraycopy(plain, 0, IP, i_keypad.length, plain.length);
		
		//计算sm3(i_key_pad||data);
		byte[] hashsum1 = SVSUtils.sm3(IP);
		
		//计算(o_keypad|| sm3(i_key_pad||data));
		byte[] OP = new byte[o_keypad.length+hashsum1.length];
		System.arraycopy(o_keypad, 0, OP,0, o_keypad.length);
		System.arraycopy(hashsum1, 0, OP, o_keypad.length, hashsum1.length);
		
		//计算sm3(o_keypad|| sm3(i_key_pad||data));
		byte[] hashsum2 = SVSUtils.sm3(OP);
		return hashsum2;
	}
	
	/**
	 * Turns 16 derivation bytes into a session key by encrypting them in ECB mode under the device
	 * key at index. The algorithm name "SM4" or "AES" (any case) selects the cipher, and any other
	 * name is rejected.
	 */
	private byte[] getkey(byte[] div, int index, String alg) throws SVSException{
		int symmAlg = 0;
		if("SM4".equalsIgnoreCase(alg)){
			symmAlg = GlobalData.SGD_SM4_ECB;
		}
		else if("AES".equalsIgnoreCase(alg)){
			symmAlg = GlobalData.SGD_AES_ECB;
		}
		else{
			String errInfo = String.format("不支持的对称算法[%s]", alg);
			logger.severe(errInfo);
			throw new SVSException(errInfo,
					SwError.SWR_INVALID_PARAMETERS);
		}
		//用设备内部密钥加密分散数据，得到分散密钥
		byte[] bkey=swi_Encrypt(symmAlg, 1, index, null, null, div);
		// The result is as long as the encrypted input, 16 bytes for the 16-byte derivation data
		// used by callers.
		return bkey;
	}
	
	/**
	 * Encrypts data under a key derived from a work identifier. The name, mode and padding strings
	 * are validated, the identifier is turned into 16 bytes and encrypted by getkey with the
	 * device key, PKCS#5/#7 padding is applied when asked, and swi_Encrypt runs with the derived
	 * software key. "ECB" or "CBC" selects the mode, and CBC needs an IV.
	 */
	@Override
	public byte[] rest_divSymmEncStrfunc(byte[] data,String alg_symm, String mode,String padding, 
			byte[] IV, String div_value, int key_index,int keytypenum, int keyvernum)  
					throws SVSException {
		if(data == null || data.length == 0){
			String errInfo = "原文数据为空或者长度为0";
			logger.severe(errInfo);
			throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
		}
		if(alg_symm == null || alg_symm.length() == 0){
			String errInfo = "对称算法类型为空或长度为0";
			logger.severe(errInfo);
			throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
		}
		if(mode == null || mode.length() == 0){
			String errInfo = "对称算法模式为空或长度为0";
			logger.severe(errInfo);
			throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
		}
		if(padding == null || padding.length() == 0){
			String errInfo = "填充模式为空或长度为0";
			logger.severe(errInfo);
			throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
		}
		if(div_value == null || div_value.length() == 0){
			String errInfo = "工作标识为空或长度为0";
			logger.severe(errInfo);
			throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
		}
		
		// Unsupported names and modes use SwError.SDR_ALGNOTSUPPORT here, while the sibling rest_
		// methods use the fixed number 16777225.
		if(!alg_symm.equalsIgnoreCase("SM4") && !alg_symm.equalsIgnoreCase("AES")){
			String errInfo = "不支持的算法"+alg_symm;
			logger.severe(errInfo);
			throw new SVSException(errInfo, SwError.SDR_ALGNOTSUPPORT);
		}
		if(!mode.equalsIgnoreCase("ECB") && !mode.equalsIgnoreCase("CBC")){
			String errInfo = "不支持的算法模式"+mode;
			logger.severe(errInfo);
			throw new SVSException(errInfo, SwError.SDR_ALGNOTSUPPORT);
		}
		if(!"NOPADDING".equalsIgnoreCase(padding) 
				&& !"PKCS5PADDING".equalsIgnoreCase(padding)
				&& !"PKCS7PADDING".equalsIgnoreCase(padding)){
			String errInfo = String.format("不支持的填充模式[%s]", padding);
			logger.severe(errInfo);
			throw new SVSException(errInfo,
					SwError.SWR_INVALID_PARAMETERS);
		}
		// Only CBC demands an IV. For ECB, whatever IV is passed still goes on to swi_Encrypt and
		// its IV check.
		if("CBC".equalsIgnoreCase(mode) && (IV == null || IV.length==0)){
			String errInfo = "参数错误：CBC模式时，iv_value不为空";
			logger.severe(errInfo);
			throw new SVSException(errInfo,
					SwError.SWR_INVALID_PARAMETERS);
		}
		
		//使用TransformC分散密钥
		IDTransformC_WID c=new IDTransformC_WID(div_value,(byte)keytypenum,(byte)keyvernum);
		byte[] divdata = c.Process();
		
		if(divdata.length != 16){
			throw new SVSException("TransformC错误，结果不是16字节", 16777237);
		}
		
		// The derivation cipher follows alg_symm. For example, "AES" derives the key with AES-ECB
		// and then encrypts the data with AES in the requested mode.
		byte[] skey = getkey(divdata, key_index, alg_symm);
		
		int symmAlg = SVSUtils.transSymmAlg(alg_symm, mode);
		byte[] dataPadding = null;
		
		if("NOPADDING".equalsIgnoreCase(padding)){
			//不做任何填充
			dataPadding = data;
		}
		else if("PKCS5PADDING".equalsIgnoreCase(padding)
				|| "PKCS7PADDING".equalsIgnoreCase(padding)){
			// PKCS5PADDING and PKCS7PADDING are handled the same way. With NOPADDING, the data
			// must already satisfy the length check inside swi_Encrypt.
			dataPadding = SVSUtils.addP5Padding(symmAlg, data);
		}
		else{
			String errInfo = String.format("不支持的填充模式[%s]", padding);
			logger.severe(errInfo);
			throw new SVSException(errInfo,
					SwError.SWR_INVALID_PARAMETERS);
		}
		
		//使用分散出来的密钥加密
		byte[] cipher = swi_Encrypt(symmAlg, 0, 0, skey, IV, dataPadding);
		// The derived key is sent as a software key (type 0, index 0), so the device key at
		// key_index is used only to derive it.
		return cipher;
	}



	/**
	 * Decrypting counterpart of rest_divSymmEncStrfunc. The key is derived the same way, the data
	 * is decrypted through swi_Decrypt with the derived software key, and then the padding is
	 * removed unless NOPADDING was requested.
	 */
	@Override
	public byte[] rest_divSymmDecStrfunc(byte[] data, String alg_symm, String mode, String padding,  byte[] IV, String div_value , int key_index , int keytypenum, int keyvernum) throws SVSException {
		
		//参数null或length=0判断
		if(data == null || data.length == 0) 
		{
			String errInfo = "加密结果为空或者长度为0";
			logger.severe(errInfo);
			throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
		}
		
		if(alg_symm == null || alg_symm.length() == 0 ) 
		{
			String errInfo = "对称算法类型为空或长度为0";
			logger.severe(errInfo);
			throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
		}
		
		if(mode == null || mode.length() == 0 ) 
		{
			String errInfo = "对称算法模式为空或长度为0";
			logger.severe(errInfo);
			throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
		}
		
		if(padding == null || padding.length() == 0 ) 
		{
			String errInfo = "填充模式为空或长度为0";
			logger.severe(errInfo);
			throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
		}
		
		if(div_value == null || div_value.length() == 0 ) 
		{
			String errInfo = "工作标识为空或长度为0";
			logger.severe(errInfo);
			throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
		}		
		
		//检查算法、模式、填充
		if(!alg_symm.equalsIgnoreCase("SM4") && !alg_symm.equalsIgnoreCase("AES"))
		{
			String errInfo = "不支持的算法" + alg_symm;
			logger.severe(errInfo);
			// Unsupported names and modes are reported with the fixed code 16777225, unlike the
			// encrypt side.
			throw new SVSException(errInfo, 16777225);
		}
		
		if(!mode.equalsIgnoreCase("ECB") &&  !mode.equalsIgnoreCase("CBC"))
		{
			String errInfo = "不支持的算法模式" + mode;
			logger.severe(errInfo);
			throw new SVSException(errInfo, 16777225);
		}

		if(!"NOPADDING".equalsIgnoreCase(padding) && !"PKCS5PADDING".equalsIgnoreCase(padding) && !"PKCS7PADDING".equalsIgnoreCase(padding))
		{
			String errInfo = String.format("不支持的填充模式[%s]", padding);
			logger.severe(errInfo);
			throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
		}

		if("CBC".equalsIgnoreCase(mode) && (IV == null || IV.length == 0))
		{
			String errInfo = "参数错误：CBC模式时，iv_value不为空";
			logger.severe(errInfo);
			throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
		}
		
		// The same identifier, type and version as the encrypt side must be supplied, or the
		// derived key and the plaintext will differ.
		IDTransformC_WID c  = new IDTransformC_WID(div_value,(byte)keytypenum,(byte)keyvernum);
		byte[] divdata = c.Process();
		if (divdata.length != 16)
			throw new SVSException("TransformC错误，结果不是16字节", 16777237);
		//派生对称会话密钥
		byte[] skey = getkey( divdata ,  key_index ,  alg_symm );
		
		//5. 对数据进行解密
		int symmAlg = SVSUtils.transSymmAlg(alg_symm, mode);
		// swi_Decrypt runs its own checks on the ciphertext length and the IV before the device
		// call.
		byte[] plainTmp = swi_Decrypt(symmAlg, 0, 0, skey, IV, data);
		byte[] plain = null;
		if("NOPADDING".equalsIgnoreCase(padding))
		{
			plain = plainTmp;
		}		
		else if ("PKCS5PADDING".equalsIgnoreCase(padding) || "PKCS7PADDING".equalsIgnoreCase(padding))
		{
			// PKCS5PADDING and PKCS7PADDING both strip with delP5Padding, matching addP5Padding on
			// the encrypt side.
			plain = SVSUtils.delP5Padding(plainTmp);
		}
		else
		{
			String errInfo = String.format("不支持的填充模式[%s]", padding);
			logger.severe(errInfo);
			throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
		}
		
		return plain;
	}		
	
	/**
	 * Encrypts with a caller-supplied key under a named algorithm, mode and padding. The name and
	 * mode are turned into an id by transSymmAlg. The IV is checked here and again inside
	 * swi_Encrypt, padding is added when asked, and the key is sent as a software key.
	 */
	@Override
	public byte[] rest_exSymmEncStrfunc(byte[] data, byte[] key , String alg_symm, String mode, String padding, byte[] IV) throws SVSException {
		
		//参数null或length=0判断
		if(data == null || data.length == 0) 
		{
			String errInfo = "原文数据为空或者长度为0";
			logger.severe(errInfo);
			throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
		}
		
		if(key == null || key.length == 0 ) 
		{
			String errInfo = "对称密钥为空或长度为0";
			logger.severe(errInfo);
			throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
		}
		
		if(alg_symm == null || alg_symm.length() == 0 ) 
		{
			String errInfo = "对称算法类型为空或长度为0";
			logger.severe(errInfo);
			throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
		}
		
		if(mode == null || mode.length() == 0 ) 
		{
			String errInfo = "对称算法模式为空或长度为0";
			logger.severe(errInfo);
			throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
		}
		
		if(padding == null || padding.length() == 0 ) 
		{
			String errInfo = "填充模式为空或长度为0";
			logger.severe(errInfo);
			throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
		}
		
		//检查算法、模式、填充
		if(!alg_symm.equalsIgnoreCase("SM4") && !alg_symm.equalsIgnoreCase("AES"))
		{
			String errInfo = "不支持的算法" + alg_symm;
			logger.severe(errInfo);
			throw new SVSException(errInfo, 16777225);
		}
		
		if(!mode.equalsIgnoreCase("ECB") &&  !mode.equalsIgnoreCase("CBC"))
		{
			String errInfo = "不支持的算法模式" + mode;
			logger.severe(errInfo);
			throw new SVSException(errInfo, 16777225);
		}

		if(!"NOPADDING".equalsIgnoreCase(padding) && !"PKCS5PADDING".equalsIgnoreCase(padding) && !"PKCS7PADDING".equalsIgnoreCase(padding))
		{
			String errInfo = String.format("不支持的填充模式[%s]", padding);
			logger.severe(errInfo);
			throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
		}

		if("CBC".equalsIgnoreCase(mode) && (IV == null || IV.length == 0))
		{
			String errInfo = "参数错误：CBC模式时，iv_value不为空";
			logger.severe(errInfo);
			throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
		}
						
		//1. 检查对称加密算法
		int symmAlg = SVSUtils.transSymmAlg(alg_symm, mode);
		
		//2. 检查初始化向量长度
		SVSUtils.checkSymmIVLen(symmAlg, IV);
			
		//3. 进行数据填充
		byte[] dataPadding = null;
		if("NOPADDING".equalsIgnoreCase(padding))
		{
			dataPadding = data;
		}
		else if ("PKCS5PADDING".equalsIgnoreCase(padding) || "PKCS7PADDING".equalsIgnoreCase(padding))
		{
			// Padding is added here, not on the device, so swi_Encrypt sees data whose length is
			// already a whole number of blocks.
			dataPadding = SVSUtils.addP5Padding(symmAlg, data);
		}
		else
		{
			String errInfo = String.format("不支持的填充模式[%s]", padding);
			logger.severe(errInfo);
			throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
		}

		//4. 调用对称加密
		byte[] cipher = swi_Encrypt(symmAlg, 0, 0, key, IV, dataPadding);	
		
		// keyType 0 with index 0 means the caller's key bytes are the key, and their length is
		// checked in swi_Encrypt.
		return cipher;
	}
	
	/**
	 * Decrypting counterpart of rest_exSymmEncStrfunc with a caller-supplied key. It decrypts with
	 * swi_Decrypt and strips padding unless NOPADDING was requested.
	 */
	@Override
	public byte[] rest_exSymmDecStrfunc(byte[] data, byte[] key , String alg_symm, String mode, String padding,  byte[] IV) throws SVSException {
		//参数null或length=0判断
		if(data == null || data.length == 0) 
		{
			String errInfo = "加密结果为空或者长度为0";
			logger.severe(errInfo);
			throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
		}
		
		if(key == null || key.length == 0 ) 
		{
			String errInfo = "对称密钥为空或长度为0";
			logger.severe(errInfo);
			throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
		}
		
		if(alg_symm == null || alg_symm.length() == 0 ) 
		{
			String errInfo = "对称算法类型为空或长度为0";
			logger.severe(errInfo);
			throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
		}
		
		if(mode == null || mode.length() == 0 ) 
		{
			String errInfo = "对称算法模式为空或长度为0";
			logger.severe(errInfo);
			throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
		}
		
		if(padding == null || padding.length() == 0 ) 
		{
			String errInfo = "填充模式为空或长度为0";
			logger.severe(errInfo);
			throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
		}
		
		//检查算法、模式、填充
		if(!alg_symm.equalsIgnoreCase("SM4") && !alg_symm.equalsIgnoreCase("AES"))
		{
			String errInfo = "不支持的算法" + alg_symm;
			logger.severe(errInfo);
			throw new SVSException(errInfo, 16777225);
		}
		
		if(!mode.equalsIgnoreCase("ECB") &&  !mode.equalsIgnoreCase("CBC"))
		{
			String errInfo = "不支持的算法模式" + mode;
			logger.severe(errInfo);
			throw new SVSException(errInfo, 16777225);
		}

		if(!"NOPADDING".equalsIgnoreCase(padding) && !"PKCS5PADDING".equalsIgnoreCase(padding) && !"PKCS7PADDING".equalsIgnoreCase(padding))
		{
			String errInfo = String.format("不支持的填充模式[%s]", padding);
			logger.severe(errInfo);
			throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
		}

		if("CBC".equalsIgnoreCase(mode) && (IV == null || IV.length == 0))
		{
			String errInfo = "参数错误：CBC模式时，iv_value不为空";
			logger.severe(errInfo);
			throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
		}			
		
		//1. 检查对称加密算法
		int symmAlg = SVSUtils.transSymmAlg(alg_symm, mode);
		
		//2. 检查初始化向量长度
		SVSUtils.checkSymmIVLen(symmAlg, IV);
		
		//5. 对数据进行解密
		byte[] plainTmp = swi_Decrypt(symmAlg, 0, 0, key, IV, data);
		byte[] plain = null;
		if("NOPADDING".equalsIgnoreCase(padding))
		{
			plain = plainTmp;
		}		
		else if ("PKCS5PADDING".equalsIgnoreCase(padding) || "PKCS7PADDING".equalsIgnoreCase(padding))
		{
			// Unpadding happens after decryption of the whole ciphertext in one swi_Decrypt call,
			// without the 30 KB splitting of sdf_Decrypt.
			plain = SVSUtils.delP5Padding(plainTmp);
		}
		else
		{
			String errInfo = String.format("不支持的填充模式[%s]", padding);
			logger.severe(errInfo);
			throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
		}
		
		return plain;
	}

	/**
	 * Encrypts with the device key at keyIndex (at least 1) under a named algorithm, mode and
	 * padding. It adds padding here and calls swi_Encrypt with keyType 1 and no key bytes.
	 */
	@Override
	public byte[] rest_symmEncStrfunc(byte[] data, int keyIndex , String alg_symm, String mode, String padding, byte[] IV) throws SVSException {
		
		//参数null或length=0判断
		if(data == null || data.length == 0) 
		{
			String errInfo = "原文数据为空或者长度为0";
			logger.severe(errInfo);
			throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
		}
		
		if(keyIndex < 1) 
		{
			String errInfo = String.format("对称密钥索引错误[%d]", keyIndex);
			logger.severe(errInfo);
			throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
		}
		
		if(alg_symm == null || alg_symm.length() == 0 ) 
		{
			String errInfo = "对称算法类型为空或长度为0";
			logger.severe(errInfo);
			throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
		}
		
		if(mode == null || mode.length() == 0 ) 
		{
			String errInfo = "对称算法模式为空或长度为0";
			logger.severe(errInfo);
			throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
		}
		
		if(padding == null || padding.length() == 0 ) 
		{
			String errInfo = "填充模式为空或长度为0";
			logger.severe(errInfo);
			throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
		}
		
		//检查算法、模式、填充
		if(!alg_symm.equalsIgnoreCase("SM4") && !alg_symm.equalsIgnoreCase("AES"))
		{
			String errInfo = "不支持的算法" + alg_symm;
			logger.severe(errInfo);
			throw new SVSException(errInfo, 16777225);
		}
		
		if(!mode.equalsIgnoreCase("ECB") &&  !mode.equalsIgnoreCase("CBC"))
		{
			String errInfo = "不支持的算法模式" + mode;
			logger.severe(errInfo);
			throw new SVSException(errInfo, 16777225);
		}

		if(!"NOPADDING".equalsIgnoreCase(padding) && !"PKCS5PADDING".equalsIgnoreCase(padding) && !"PKCS7PADDING".equalsIgnoreCase(padding))
		{
			String errInfo = String.format("不支持的填充模式[%s]", padding);
			logger.severe(errInfo);
			throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
		}

		if("CBC".equalsIgnoreCase(mode) && (IV == null || IV.length == 0))
		{
			String errInfo = "参数错误：CBC模式时，iv_value不为空";
			logger.severe(errInfo);
			throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
		}
		
		//1. 检查对称加密算法
		int symmAlg = SVSUtils.transSymmAlg(alg_symm, mode);
		
		//2. 检查初始化向量长度
		SVSUtils.checkSymmIVLen(symmAlg, IV);
			
		//3. 进行数据填充
		byte[] dataPadding = null;
		if("NOPADDING".equalsIgnoreCase(padding))
		{
			dataPadding = data;
		}
		else if ("PKCS5PADDING".equalsIgnoreCase(padding) || "PKCS7PADDING".equalsIgnoreCase(padding))
		{
			// Same padding step as the other rest_ encrypt methods, so NOPADDING data must already
			// be block-aligned.
			dataPadding = SVSUtils.addP5Padding(symmAlg, data);
		}
		else
		{
			String errInfo = String.format("不支持的填充模式[%s]", padding);
			logger.severe(errInfo);
			throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
		}

		//4. 调用对称加密
		byte[] cipher = swi_Encrypt(symmAlg, 1, keyIndex, null, IV, dataPadding);	
		
		// The device key at keyIndex encrypts the data directly, and no key is derived.
		return cipher;
	}

	/**
	 * Decrypting counterpart of rest_symmEncStrfunc. It uses the device key at keyIndex through
	 * swi_Decrypt with keyType 1 and strips padding when asked.
	 */
	@Override
	public byte[] rest_symmDecStrfunc(byte[] data, int keyIndex , String alg_symm, String mode, String padding,  byte[] IV) throws SVSException {
		//参数null或length=0判断
		if(data == null || data.length == 0) 
		{
			String errInfo = "加密结果为空或者长度为0";
			logger.severe(errInfo);
			throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
		}
		
		if(keyIndex < 1) 
		{
			String errInfo = String.format("对称密钥索引错误[%d]", keyIndex);
			logger.severe(errInfo);
			throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
		}
		
		if(alg_symm == null || alg_symm.length() == 0 ) 
		{
			String errInfo = "对称算法类型为空或长度为0";
			logger.severe(errInfo);
			throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
		}
		
		if(mode == null || mode.length() == 0 ) 
		{
			String errInfo = "对称算法模式为空或长度为0";
			logger.severe(errInfo);
			throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
		}
		
		if(padding == null || padding.length() == 0 ) 
		{
			String errInfo = "填充模式为空或长度为0";
			logger.severe(errInfo);
			throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
		}
		
		//检查算法、模式、填充
		if(!alg_symm.equalsIgnoreCase("SM4") && !alg_symm.equalsIgnoreCase("AES"))
		{
			String errInfo = "不支持的算法" + alg_symm;
			logger.severe(errInfo);
			throw new SVSException(errInfo, 16777225);
		}
		
		if(!mode.equalsIgnoreCase("ECB") &&  !mode.equalsIgnoreCase("CBC"))
		{
			String errInfo = "不支持的算法模式" + mode;
			logger.severe(errInfo);
			throw new SVSException(errInfo, 16777225);
		}

		if(!"NOPADDING".equalsIgnoreCase(padding) && !"PKCS5PADDING".equalsIgnoreCase(padding) && !"PKCS7PADDING".equalsIgnoreCase(padding))
		{
			String errInfo = String.format("不支持的填充模式[%s]", padding);
			logger.severe(errInfo);
			throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
		}

		if("CBC".equalsIgnoreCase(mode) && (IV == null || IV.length == 0))
		{
			String errInfo = "参数错误：CBC模式时，iv_value不为空";
			logger.severe(errInfo);
			throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
		}
				
		//1. 检查对称加密算法
		int symmAlg = SVSUtils.transSymmAlg(alg_symm, mode);
		
		//2. 检查初始化向量长度
		SVSUtils.checkSymmIVLen(symmAlg, IV);
		
		//5. 对数据进行解密
		byte[] plainTmp = swi_Decrypt(symmAlg, 1, keyIndex, null, IV, data);
		byte[] plain = null;
		if("NOPADDING".equalsIgnoreCase(padding))
		{
			plain = plainTmp;
		}		
		else if ("PKCS5PADDING".equalsIgnoreCase(padding) || "PKCS7PADDING".equalsIgnoreCase(padding))
		{
			// Padding is removed only after the whole ciphertext is decrypted, matching how the
			// encrypt side added it to the whole plaintext.
			plain = SVSUtils.delP5Padding(plainTmp);
		}
		else
		{
			String errInfo = String.format("不支持的填充模式[%s]", padding);
			logger.severe(errInfo);
			throw new SVSException(errInfo, SwError.SWR_INVALID_PARAMETERS);
		}
		
		return plain;
	}
}
