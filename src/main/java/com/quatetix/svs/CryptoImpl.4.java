package com.quatetix.svs;
import com.quatetix.device2.crypto.CryptoException;
import com.quatetix.svs.cmd.SVSCmd;
import com.quatetix.swsvs.util.ByteUtil;
import com.quatetix.swsvs.util.Bytes;
import com.quatetix.swsvs.util.encoders.Base64;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Map;

/**
 * Overrides for symmetric encryption and decryption, enveloped messages, file handling,
 * random number generation and certificate chain lookup.
 */
public class CryptoImpl extends SVSCrypto {

    @Override
    public String UnionAppEncAndDecDataEx(String key, String checkVal, String data, int mode, int sm4Index, String iv) throws SVSException {
        if (key == null || key.length() == 0) {
            logger.severe("密钥密文不能为空或长度为0");
            throw new SVSException("密钥密文不能为空或长度为0", 16842757);
        }
        // The key is passed on as its hex text, not decoded bytes. 32 hex characters give 32 bytes
        // here, standing for a 16-byte SM4 key.
        byte[] keyBytes = key.getBytes(Charset.defaultCharset());
        if (keyBytes.length != 32) {
            String errInfo = String.format("密钥密文长度错误[%d]", keyBytes.length);
            logger.severe(errInfo);
            throw new SVSException(errInfo, 16842757);
        }
        if (!Bytes.checkBytesHex(keyBytes)) {
            logger.severe("密钥密文需要是Hex编码");
            throw new SVSException("密钥密文需要是Hex编码", 16842757);
        }
        if (checkVal == null || checkVal.length() == 0) {
            logger.severe("密钥校验值不能为空或长度为0");
            throw new SVSException("密钥校验值不能为空或长度为0", 16842757);
        }

        // The check value has no length rule here, only the hex rule.
        byte[] checkValBytes = checkVal.getBytes(Charset.defaultCharset());
        if (!Bytes.checkBytesHex(checkValBytes)) {
            logger.severe("密钥校验值需要是Hex编码");
            throw new SVSException("密钥校验值需要是Hex编码", 16842757);
        }

        if (data == null || data.length() == 0) {
            logger.severe("待加密/解密的数据不能为空或长度为0");
            throw new SVSException("待加密/解密的数据不能为空或长度为0", 16842757);
        }
        byte[] dataBytes = data.getBytes(Charset.defaultCharset());
        if (!Bytes.checkBytesHex(dataBytes)) {
            logger.severe("待加密/解密的数据需要是Hex编码");
            throw new SVSException("待加密/解密的数据需要是Hex编码", 16842757);
        }

        if (!(mode == 1 || mode == 2)) {
            logger.severe("加解密模式错误");
            throw new SVSException("加解密模式错误", 16842757);
        }

        if (iv == null || iv.length() == 0) {
            logger.severe("初始化向量不能为空或长度为0");
            throw new SVSException("初始化向量不能为空或长度为0", 16842757);
        }

        // Like the key, the IV must be 32 hex characters, standing for one 16-byte SM4 block.
        byte[] ivBytes = iv.getBytes(Charset.defaultCharset());
        if (ivBytes.length != 32) {
            String errInfo = String.format("初始化向量长度错误[%d]", ivBytes.length);
            logger.severe(errInfo);
            throw new SVSException(errInfo, 16842757);
        }
        if (!Bytes.checkBytesHex(ivBytes)) {
            logger.severe("初始化向量需要是Hex编码");
            throw new SVSException("初始化向量需要是Hex编码", 16842757);
        }

        try {
            return SVSCmd.UnionAppEncAndDecDataEx(keyBytes, checkValBytes, dataBytes, mode, sm4Index, ivBytes);
        } catch (CryptoException e) {
            logger.severe("SM4算法加解密数据(WA/WB)错误: " + e.getMessage());
            throw new SVSException("SM4算法加解密数据(WA/WB)错误: " + e.getMessage(), e, e.getErrno());
        }
    }

    @Override
    public String UnionAppEnvelopedMessage(byte[] data, String appName) throws SVSException {
        if (data == null || data.length == 0) {
            logger.severe("待加密原文为空");
            throw new SVSException("待加密原文为空", 16842757);
        }

        if (appName == null || appName.length() == 0) {
            logger.severe("证书名称为空");
            throw new SVSException("证书名称为空", 16842757);
        }

        // The limit counts UTF-16 characters, so exactly 128 is accepted. The encoded bytes sent
        // on can be more than the character count.
        if (appName.length() > 128) {
            String errInfo = String.format("证书名称长度错误[%d]，长度小于%d字节", appName.length(), 128);
            logger.severe(errInfo);
            throw new SVSException(errInfo, 16842757);
        }

        // The decode path uses the same keyUsage value, 131584.
        int keyUsage = 131584;
        int symmAlgorithm = 1026;

        try {
            byte[] derEnvelopedData = SVSCmd.UnionAppEnvelopedMessage(appName.getBytes(Charset.defaultCharset()),
                    keyUsage, symmAlgorithm, data);
            // The DER envelope is returned Base64-encoded. UnionAppDeEnvelopedMessage expects the
            // same form and decodes it first.
            return new String(Base64.encode(derEnvelopedData), Charset.defaultCharset());
        } catch (CryptoException e) {
            logger.severe("数字信封加密失败: " + e.getMessage());
            throw new SVSException("数字信封加密失败: " + e.getMessage(), e, e.getErrno());
        }
    }

    @Override
    public byte[] UnionAppDeEnvelopedMessage(String p7envMess, String appName) throws SVSException {
        if (p7envMess == null || p7envMess.length() == 0) {
            logger.severe("PKCS7数字信封包为空");
            throw new SVSException("PKCS7数字信封包为空", 16842757);
        }

        if (appName == null || appName.length() == 0) {
            logger.severe("证书名称为空");
            throw new SVSException("证书名称为空", 16842757);
        }

        if (appName.length() > 128) {
            String errInfo = String.format("证书名称长度错误[%d]，长度小于%d字节", appName.length(), 128);
            logger.severe(errInfo);
            throw new SVSException(errInfo, 16842757);
        }

        int decKeyUsage = 131584;

        byte[] derEnvelopedData = Base64.decode(p7envMess);

        try {
            return SVSCmd.saf_SM2_DecodeEnvelopedData(appName.getBytes(Charset.defaultCharset()), decKeyUsage, derEnvelopedData);
        } catch (CryptoException e) {
            logger.severe("数字信封解密失败: " + e.getMessage());
            throw new SVSException("数字信封解密失败: " + e.getMessage(), e, e.getErrno());
        }
    }

    @Override
    public boolean UnionAppEncOrDecFile(int sm4Index, String srcFile, int mode, String desFile) throws SVSException {
        if (!(mode == 1 || mode == 2)) {
            logger.severe("加解密模式错误");
            throw new SVSException("加解密模式错误", 16842757);
        }

        File file = new File(srcFile);
        File outFile = new File(desFile);
        if (!file.exists() || !file.canRead()) {
            logger.severe("文件不存在或不可读");
            // A missing or unreadable source uses a different error code from the parameter
            // errors.
            throw new SVSException("文件不存在或不可读", 16777234);
        }
        FileInputStream fis = null;
        FileOutputStream fos = null;
        byte[] inData = null;
        try {
            // The output file is created before the source is read or size-checked. An oversize or
            // failing source therefore leaves an empty output file behind, and an existing file is
            // truncated when it is opened for writing.
            if (!outFile.exists()) {
                // a bare file name has no parent directory to create
                if (outFile.getParentFile() != null && !outFile.getParentFile().exists()) {
                    if (!outFile.getParentFile().mkdirs()) {
                        throw new SVSException("输出文件创建失败");
                    }
                }
                if (!outFile.createNewFile()) {
                    throw new SVSException("输出文件创建失败");
                }
            }
            fis = new FileInputStream(file);
            inData = new byte[fis.available()];
            fis.read(inData);

            // The limit is 3 * 1024 * 1024 = 3,145,728 bytes. It is checked only after the whole
            // file has been read into memory.
            if (inData.length > 3 * 1024 * 1024) {
                throw new SVSException("文件过大，不可超过3M", 16842757);
            }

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
            // Each stream is closed on its own, so a failed close of one does not skip the other.
            // Close errors are only logged and never change the result.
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
        // Success is only ever reported as true; every failure surfaces as an exception.
        return true;
    }

    @Override
    public Map<String, byte[]> UnionAppDecAndEnvelopedMessage_BigData(int encmode, int algorithmID,
                                                                      int keyMode, byte[] keyValue, byte[] checkValue, byte[] DgtlEnvlp,
                                                                      byte[] iv, String certName, int dataType, byte[] inMessage, String padding) throws SVSException {
        if (encmode != 0 && encmode != 1) {
            logger.severe("encmode只能为0或者1");
            throw new SVSException("encmode只能为0或者1", 16842757);
        }
        if (algorithmID != 0 && algorithmID != 1) {
            logger.severe("algorithmID只能为0或者1");
            throw new SVSException("algorithmID只能为0或者1", 16842757);
        }
        if (keyMode != 0 && keyMode != 1) {
            logger.severe("对称密钥模式只能为0或者1");
            throw new SVSException("对称密钥模式只能为0或者1", 16842757);
        }
        // Key value and check value are required only when keyMode is 1. With keyMode 0 they are
        // passed on unchecked.
        if ((keyMode == 1) && ((keyValue == null || keyValue.length == 0) || (checkValue == null || checkValue.length == 0))) {
            logger.severe("对称密钥模式为1(外带zek密钥)时，Zek密钥值和Zek密钥校验值不能为空");
            throw new SVSException("对称密钥模式为1(外带zek密钥)时，Zek密钥值和Zek密钥校验值不能为空", 16842757);
        }
        // The envelope key and IV are validated only when decrypting. For encmode 0 they are not
        // checked here.
        if (encmode == 1) { //解密时
            if (DgtlEnvlp == null || DgtlEnvlp.length == 0) {
                logger.severe("encmode为1(解密)时，解密时信封加密的密钥不能为空");
                throw new SVSException("encmode为1(解密)时，解密时信封加密的密钥不能为空", 16842757);
            }
            // 信封密钥可能带有 "02|" 前缀，校验其后的部分
            String tmp = new String(DgtlEnvlp, Charset.defaultCharset());
            // With the "02|" prefix present, the split gives an empty first element, so the text
            // after the prefix is at index 1. Without it, the whole value stays at index 0. Only
            // this stripped copy is checked; DgtlEnvlp itself goes on unchanged. Example:
            // "02|QUJD" gives ["", "QUJD"].
            String[] values = tmp.split("02\\|");
            byte[] DgtlEnvlpTmp = (values.length == 1) ? values[0].getBytes(Charset.defaultCharset()) :
                    values[1].getBytes(Charset.defaultCharset());
            if (!Bytes.checkBytesBase64(DgtlEnvlpTmp)) {
                logger.severe("解密时信封加密的密钥需要是Base64编码");
                throw new SVSException("解密时信封加密的密钥需要是Base64编码", 16842757);
            }
            if (algorithmID == 1) {   // 在encmode=1,algorithmID=1时，iv不能为空(需要base64编码)
                if (iv == null || iv.length == 0) {
                    logger.severe("在encmode=1且algorithmID=1时iv不能为空");
                    throw new SVSException("在encmode=1且algorithmID=1时iv不能为空", 16842757);
                }
                if (!Bytes.checkBytesBase64(iv)) {
                    logger.severe("iv需要是Base64编码");
                    throw new SVSException("iv需要是Base64编码", 16842757);
                }
            }
        }
        byte[] certNameBytes = certName.getBytes(Charset.defaultCharset());
        // Only a certificate name of 1 to 127 encoded bytes reaches the device call. An empty or
        // longer name falls through to the length error at the end.
        if (certNameBytes.length != 0 && certNameBytes.length < 128) {   //含证书应用名
            if (dataType != 1 && dataType != 2) {   //参数错误
                logger.severe("dataType只能为1或者2");
                throw new SVSException("dataType只能为1或者2", 16842757);
            }
            // When decrypting, dataType must be 2, even though 1 passes the check above.
            if (encmode == 1 && dataType != 2) {
                logger.severe("dataType在encmode为1时固定为2");
                throw new SVSException("dataType在encmode为1时固定为2", 16842757);
            }
            // Input that already reads as Base64 is decoded; anything else is sent as raw bytes.
            // So plain text that happens to be valid Base64 is always decoded.
            if (Bytes.checkBytesBase64(inMessage)) {
                inMessage = Base64.decode(inMessage); //原文的base64解码
            }
            int paddingType;
            if (padding != null && !padding.isEmpty()) {
                // Matching ignores case; PKCS#7 maps to 1, PKCS#5 to 2 and NOPADDING to 0.
                if ("PKCS#7PADDING".equalsIgnoreCase(padding)) {
                    paddingType = 1; //PKCS7填充
                } else if ("PKCS#5PADDING".equalsIgnoreCase(padding)) {
                    paddingType = 2; //PKCS5填充
                } else if ("NOPADDING".equalsIgnoreCase(padding)) {
                    paddingType = 0; //无填充
                } else {
                    logger.severe("不支持的填充字段");
                    throw new SVSException("不支持的填充字段", 16842757);
                }
            } else {
                logger.severe("填充字段不能为空");
                throw new SVSException("填充字段不能为空", 16842757);
            }
            try {
                return SVSCmd.UnionAppDecAndEnvelopedMessage_BigData(encmode, algorithmID, keyMode,
                        keyValue, checkValue, DgtlEnvlp, iv, certNameBytes, dataType, inMessage, paddingType);
            } catch (CryptoException e) {
                logger.severe("数字信封加解密数据错误: " + e.getMessage());
                throw new SVSException("数字信封加解密数据错误: " + e.getMessage(), e, e.getErrno());
            }
        }
        String errInfo = String.format("证书应用名长度错误[%d]", certNameBytes.length);
        logger.severe(errInfo);
        throw new SVSException(errInfo, 16842757);
    }

    @Override
    public byte[] saf_GenRandom(int randLen) throws SVSException {
        // Only a lower bound is enforced here; no upper limit is checked.
        if (randLen <= 0) {
            logger.severe("随机数长度必须大于零");
            throw new SVSException("随机数长度必须大于零", 16842757);
        }

        try {
            return SVSCmd.saf_GenRandom_Ex(randLen);
        } catch (CryptoException e) {
            logger.severe("生成随机数失败: " + e.getMessage());
            throw new SVSException("生成随机数失败: " + e.getMessage(), e, e.getErrno());
        }
    }

    @Override
    public byte[] getCertChain(int keyType, String keyLabel) throws SVSException {
        try {
            // The exception is logged here before it is rethrown unchanged.
            SVSUtils.checkKeyType(keyType);
        } catch (SVSException e) {
            logger.severe(e.getMessage());
            throw e;
        }

        if (keyLabel == null || keyLabel.length() == 0) {
            logger.severe("密钥标签为空");
            throw new SVSException("密钥标签为空", 16842757);
        }

        // The limit counts characters, not the bytes produced by getBytesByCharset.
        if (keyLabel.length() > 128) {
            String errInfo = String.format("密钥标签长度错误[%d]，长度小于%d字节", keyLabel.length(), 128);
            logger.severe(errInfo);
            throw new SVSException(errInfo, 16842757);
        }

        try {
            return SVSCmd.getCertChain(keyType, ByteUtil.getBytesByCharset(keyLabel));
        } catch (CryptoException e) {
            logger.severe("获取证书链错误: " + e.getMessage());
            throw new SVSException("获取证书链错误: " + e.getMessage(), e, e.getErrno());
        }
    }
}
