package com.quatetix.svs;
import com.quatetix.device2.crypto.CryptoException;
import com.quatetix.svs.cmd.SVSCmd;
import com.quatetix.swsvs.util.Bytes;
import com.quatetix.swsvs.util.encoders.Base64;
import com.quatetix.swsvs.util.io.FileUtil;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Map;

/**
 * Each public method checks its arguments, then delegates to SVSCmd. Every argument failure uses
 * the code 0x01010005, while device failures keep the CryptoException errno.
 */
public class CryptoImpl extends SVSCrypto {

    /**
     * Signs raw with the key of the named certificate application and returns the signature as
     * Base64 text in the default charset. Accepted ids are 1, 256 and 512 for RSA and 2 for ECC.
     */
    @Override
    public String UnionAppRawSign(byte[] raw , int alg , String account) throws SVSException {
        if (raw == null || raw.length == 0) {
            logger.severe("原文不能为空或长度为0");
            throw new SVSException("原文不能为空或长度为0", 0x01010005);
        }
        // The limit is 1 MiB, which is 1048576 bytes, with the boundary included.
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

        byte[] ownerInfo = account.getBytes(Charset.defaultCharset());
        int ownerInfoLen = ownerInfo.length;
        // The limit applies to encoded bytes in the default charset, not to characters. For
        // example, 43 characters of three bytes each make 129 bytes and are rejected.
        if (ownerInfoLen == 0 || ownerInfoLen >= 0x80) {
            String strErr = String.format("证书应用名称长度错误[%d]", ownerInfoLen);
            logger.severe(strErr);
            throw new SVSException(strErr, 0x01010005);
        }

        byte[] signature;
        try {
            // The branch is chosen from the caller's id before remapping. The RSA path can then
            // set alg to 2 without reaching the ECC branch, which passes the fixed id 1.
            if(alg == 1 || alg == 256 || alg == 512) {
                // map the requested algorithm id to the device's RSA sign id
                if (alg == 1) {
                    alg = 2;
                } else if (alg == 256) {
                    alg = 4;
                }else if (alg == 512) {
                    alg = 8;
                }
                signature = SVSCmd.saf_RsaSign(ownerInfo, alg, raw);
            } else if (alg == 2) {
                signature = SVSCmd.saf_EccSign(ownerInfo, 1, raw);
            } else {
                return null;
            }
        } catch (CryptoException ce) {
            logger.severe("普通签名错误: " + ce.getMessage());
            throw new SVSException("普通签名错误: " + ce.getMessage(), ce, ce.getErrno());
        }

        return new String(Base64.encode(signature), Charset.defaultCharset());
    }

    /**
     * Checks raw against a Base64 signature using the same algorithm ids as signing. The device's
     * integer result is returned as is.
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
        byte[] signedBufferBase64Bytes = signedBuffer.getBytes(Charset.defaultCharset());
        // The text is checked for Base64 before decoding, so malformed input fails with the
        // argument code rather than inside the decoder.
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

        byte[] ownerInfo = account.getBytes(Charset.defaultCharset());
        int ownerInfoLen = ownerInfo.length;
        if (ownerInfoLen == 0 || ownerInfoLen >= 0x80) {
            String strErr = String.format("证书应用名称长度错误[%d]", ownerInfoLen);
            logger.severe(strErr);
            throw new SVSException(strErr, 0x01010005);
        }

        if (alg != 256 && alg != 1 && alg != 512 && alg != 2) {
            String error = String.format("不支持的算法标识[0x%08x]", alg);
            logger.severe(error);
            throw new SVSException(error, 0x01010005);
        }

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
     * This method both encrypts and decrypts a digital envelope. encmode 0 encrypts and encmode 1
     * decrypts, and the data comes from a byte array in mode 0 or from a file in mode 1.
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

        if (encmode != 0 && encmode != 1) {
            String strErr = String.format("不支持的加解密模式[0x%08x]", encmode);
            logger.severe(strErr);
            throw new SVSException(strErr, 0x01010005);
        }

        // tomaster is only checked when encrypting (encmode 0). When decrypting, any value passes
        // through to the device unchanged.
        if ((tomaster == 0 || tomaster == 1) || encmode != 0) {
        } else {
            String strErr = String.format("不支持的加密时对称密钥模式[0x%08x]", tomaster);
            logger.severe(strErr);
            throw new SVSException(strErr, 0x01010005);
        }

        // The key value is required only for encmode 0 with tomaster 1. In every other case,
        // including a supplied value, it is replaced by an empty array, so the device never
        // receives null.
        if (zmkcv == null || zmkcv.length == 0 || encmode != 0 || tomaster == 0) {
            if(encmode == 0 && tomaster == 1){
                logger.severe("Zek密钥值不能为空或长度为0");
                throw new SVSException("Zek密钥值不能为空或长度为0", 0x01010005);
            }
            zmkcv =  new byte[0];
        } else {

        }

        if (zekcv == null || zekcv.length == 0 || encmode != 0 || tomaster == 0) {
            if(encmode == 0 && tomaster == 1){
                logger.severe("Zek密钥校验值不能为空或长度为0");
                throw new SVSException("Zek密钥校验值不能为空或长度为0", 0x01010005);
            }
            zekcv =  new byte[0];
        } else {

        }

        // encpk is used only for decryption (encmode 1). When encrypting, it is always sent as an
        // empty array.
        if (encpk == null || encpk.length == 0 || encmode != 1) {
            if (encmode == 1){
                logger.severe("解密时信封加密的密钥不能为空或长度为0");
                throw new SVSException("解密时信封加密的密钥不能为空或长度为0", 0x01010005);
            }
            encpk = new byte[0];
        } else {

        }

        // Exactly one of name and pkbase64 may be given. Supplying both is rejected here, and
        // supplying neither fails in the else branch.
        if (name != null && name.length() > 0 && pkbase64 != null && pkbase64.length() > 0) {
            logger.severe("证书应用名和证书base64数据不能同时存在");
            throw new SVSException("证书应用名和证书base64数据不能同时存在", 0x01010005);
        }
        byte[] name_b = new byte[0]; byte[] pkbase64_b = new byte[0];
        if(name != null && name.length() > 0){
            name_b = name.getBytes(Charset.defaultCharset());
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
            // The upper limit is 10 MiB, which is 10485760 bytes of Base64 text.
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
        if(mode == 0){
            if (inbytes == null || inbytes.length == 0) {
                logger.severe("输入数据不能为空或长度为0");
                throw new SVSException("输入数据不能为空或长度为0", 0x01010005);
            }

            // Inline input is capped at 5 MiB, which is 5242880 bytes.
            if (inbytes.length > 5 * 1024 * 1024) {
                logger.severe("输入数据最大支持5M");
                throw new SVSException("输入数据最大支持5M", 0x01010005);
            }
            inbuff = inbytes;

            // intype is validated only in mode 0. In mode 1 it is passed through as given.
            if (intype == 1 || intype == 3) {
            } else {
                String strErr = String.format("不支持的输入数据类型[0x%08x]", intype);
                logger.severe(strErr);
                throw new SVSException(strErr, 0x01010005);
            }
        }

        // In mode 1 the file content replaces inbytes, which is then ignored. The input file must
        // be non-empty and the output directory must already exist.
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

            if(!FileUtil.checkDirExist(outfile)){
                logger.severe("输出文件路径不存在");
                throw new SVSException("输出文件路径不存在", 0x01010005);
            }
        }

        byte[] mercode_b = new byte[0];
        // A merchant code is accepted only in mode 1, with at most 256 bytes once encoded.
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

        // padmode and decpintype are checked only in mode 0, and enpintype only in encmode 0.
        // decouttype is never checked.
        if (padmode != 0 && padmode != 1 && mode == 0) {
            String strErr = String.format("不支持的数据填充方式[0x%08x]", padmode);
            logger.severe(strErr);
            throw new SVSException(strErr, 0x01010005);
        }

        if (enpintype != 0 && enpintype != 1 && encmode == 0) {
            String strErr = String.format("不支持的数字信封格式[0x%08x]", enpintype);
            logger.severe(strErr);
            throw new SVSException(strErr, 0x01010005);
        }

        if (decpintype != 1 && decpintype != 3 && mode == 0) {
            String strErr = String.format("不支持的输出数据格式[0x%08x]", decpintype);
            logger.severe(strErr);
            throw new SVSException(strErr, 0x01010005);
        }

        try {
            // infile is not passed on, because its content already travels as inbuff.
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
     * name is optional and is sent as an empty array when null or empty. alg and encry are passed
     * through without checks.
     */
    @Override
    public Map<String, byte[]> getMacdataAndEncdataFrom5A(int alg, String name, int encry, byte[] macbuff) throws SVSException{

        byte[] name_b = new byte[0];
        if(name != null && name.length() > 0){
            name_b = name.getBytes(Charset.defaultCharset());
            int nameLen = name_b.length;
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

        // The limit is measured on the hex text itself, so 512 hex characters carry 256 bytes.
        if (macbuff.length > 512) {
            logger.severe("经公钥加密的MAC数据密文最长512字节");
            throw new SVSException("经公钥加密的MAC数据密文最长512字节", 0x01010005);
        }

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

}
