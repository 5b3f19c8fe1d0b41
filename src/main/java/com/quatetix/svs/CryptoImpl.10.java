package com.quatetix.svs;
import com.quatetix.device2.crypto.CryptoException;
import com.quatetix.net.log.logging.Level;
import com.quatetix.svs.cmd.SVSCmd;
import com.quatetix.swsvs.util.encoders.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Symmetric encryption and decryption, HMAC, SM3 digest and PKCS7 signing on top of SVSCmd. Every
 * rejected argument is logged at SEVERE and thrown as SVSException with code 16842757. Device
 * failures keep the errno of the CryptoException.
 */
public class CryptoImpl extends SVSCrypto {

    /**
     * Makes one device call with no chunking and no padding. The data must already pass
     * checkSymmDataLen for this algorithm.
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

        // With keyType 0 only symmKey is checked and keyIndex is ignored. With keyType 1 only
        // keyIndex (at least 1) is checked and symmKey is passed on unchecked.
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
                throw new SVSException(errInfo, 16842757);
            }
        } else  {
            String errInfo = String.format("不支持的对称密钥类型[%d]", keyType);
            logger.severe(errInfo);
            throw new SVSException(errInfo, 16842757);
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
            throw new SVSException(errInfo, 16842757);
        }
        try {
            SVSUtils.checkSymmDataLen(algID, data);
        } catch (SVSException e) {
            logger.severe(e.getMessage());
            throw e;
        }


        // This must stay after every check above, because the checks take the original id. From
        // here on algID holds the device id.
        try {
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
     * Works in chunks of at most 30720 bytes. For the listed modes, setIv updates tmpIV after each
     * chunk and the updated tmpIV is passed to the next chunk. The original algID is kept
     * unchanged because checkSymmDataLen and algID_M still need it.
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
                throw new SVSException(errInfo, 16842757);
            }
        } else  {
            String errInfo = String.format("不支持的对称密钥类型[%d]", keyType);
            logger.severe(errInfo);
            throw new SVSException(errInfo, 16842757);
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
            throw new SVSException(errInfo, 16842757);
        }

        int algIDHSM = 0;
        try {
            algIDHSM = SVSUtils.gm2sdf_symmAlg(algID);
        } catch (SVSException e) {
            logger.severe(e.getMessage());
            throw e;
        }

        // The low byte picks the mode. For modes not in the list, tmpIV stays null and null is
        // passed to the device as the IV.
        int algID_M = algID & 0x00FF;
        byte[] tmpIV = null;
        // 需要在分块之间传递 IV 的模式
        if (algID_M == 2
                || algID_M == 2
                || algID_M == 4
                || algID_M == 8
                || algID_M == 32) {
            // Copied so that setIv never receives the caller's IV array.
            tmpIV = Arrays.copyOf(IV, IV.length);
        }
        int dataLen = data.length;
        // 30720 = 30 * 1024 = 1920 * 16, so every full chunk ends on a 16-byte (and 8-byte)
        // boundary.
        int maxPackage = 30720;// 30K byte
        if (padding == 0) {
            try {
                SVSUtils.checkSymmDataLen(algID, data);
            } catch (SVSException e) {
                logger.severe(e.getMessage());
                throw e;
            }

            ByteArrayOutputStream baos = null;
            try {
                baos = new ByteArrayOutputStream();
                int remainderLen = dataLen;
                // For example, 70000 bytes are sent as chunks of 30720, 30720 and 8560.
                while (remainderLen > 0) {
                    byte[] srcData = null;
                    int from = dataLen - remainderLen;
                    // Using >= means that exactly 30720 remaining bytes form one full chunk, and
                    // the loop then ends.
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
                // Only the tail gets padded. For example, 61450 bytes give loopNum 2 and
                // remainderLen 10. For 61440 bytes, remainderLen is 0.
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
                    remainder = SVSUtils.addP5PaddingEx(algID, preData);
                }
                // The padded tail is encrypted with the tmpIV left by the last full chunk.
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
            throw new SVSException(errInfo, 16842757);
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
            throw new SVSException(errInfo, 16842757);
        }

        // keyIndex is checked here and again inside swi_EncryptWithPadding. The key type is fixed
        // to 1, so no software key is ever used.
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
                throw new SVSException(errInfo, 16842757);
            }
        } else  {
            String errInfo = String.format("不支持的对称密钥类型[%d]", keyType);
            logger.severe(errInfo);
            throw new SVSException(errInfo, 16842757);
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
            throw new SVSException(errInfo, 16842757);
        }
        try {
            SVSUtils.checkSymmDataLen(algID, encData);
        } catch (SVSException e) {
            logger.severe(e.getMessage());
            throw e;
        }


        // Same as in swi_Encrypt: this runs after the checks, which need the original id.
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
     * Decrypts in the same 30720-byte chunks as encryption. With padding 1 or 2 there is no length
     * check, so the ciphertext length is judged only by the device and by delP5Padding.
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
                throw new SVSException(errInfo, 16842757);
            }
        } else  {
            String errInfo = String.format("不支持的对称密钥类型[%d]", keyType);
            logger.severe(errInfo);
            throw new SVSException(errInfo, 16842757);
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
            throw new SVSException(errInfo, 16842757);
        }
        // An unsupported padding value is rejected here, before any device call.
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
            throw new SVSException(errInfo, 16842757);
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
            // Copied so that setIv never receives the caller's IV array.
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
                    // Passing false tells setIv this is decryption. It receives the ciphertext
                    // chunk srcData as well as the plaintext.
                    SVSUtils.setIv(false, algIDHSM, tmpIV, srcData, plainData);
                }

                if (padding == 0) {
                    baos.write(plainData);
                } else if (padding == 1 || padding == 2) {//P5
                    // 仅在最后一块去除填充
                    if (remainderLen > 0) {
                        baos.write(plainData);
                    } else {
                        byte[] _plainData = SVSUtils.delP5Padding(plainData);
                        baos.write(_plainData);
                    }
                } else {
                    //错误
                    String errInfo = String.format("不支持的填充模式[%d]", padding);
                    logger.severe(errInfo);
                    throw new SVSException(errInfo, 16842757);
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
            throw new SVSException(errInfo, 16842757);
        }

        // The key type is fixed to 1 and symmKey is null, so decryption always uses the device key
        // at keyIndex.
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
        // Exactly one of these six single-bit values is accepted. Combinations and 0 are rejected.
        if (algID != 1
                && algID != 2
                && algID != 4
                && algID != 8
                && algID != 16
                && algID != 32) {
            String errInfo = String.format("不支持的HASH算法[0x%08x]", algID);
            logger.severe(errInfo);
            throw new SVSException(errInfo, 16842757);
        }

        // 检查密钥索引
        if (keyIndex < 1) {
            String errInfo = String.format("对称密钥索引错误[%d]", keyIndex);
            logger.severe(errInfo);
            throw new SVSException(errInfo, 16842757);
        }

        //检查原文数据
        if (data == null || data.length == 0) {
            String errInfo = "原文数据为空或者长度为0";
            logger.severe(errInfo);
            throw new SVSException(errInfo, 16842757);
        }

        byte[] hmac = null;
        try {
            // The key type is fixed to 1 with no software key, so the HMAC always uses the device
            // key at keyIndex.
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
            throw new SVSException("原始数据为空", 16842757);
        }

        // Empty input is rejected above, so saf_Hash always gets at least one byte.
        byte[] hash = this.saf_Hash(1, data, null, null);

        // Base64 output is ASCII, so decoding it with the default charset gives the same string
        // under any ASCII-compatible charset.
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
            throw new SVSException("证书DN为空", 16842757);
        }

        // A DN of exactly 512 bytes is accepted. 513 bytes is rejected.
        if (certDN.length > 512) {
            String errInfo = String.format("证书DN为空长度错误[%d]，长度小于512字节", certDN.length);
            logger.severe(errInfo);
            throw new SVSException(errInfo, 16842757);
        }

        if (data == null || data.length == 0) {
            logger.severe("原始数据为空");
            throw new SVSException("原始数据为空", 16842757);
        }

        byte[] res = null;
        try {
            res = SVSCmd.swi_SM2_EncodeSignedData(certDN, 131584, 1, data);
        } catch (CryptoException e) {
            logger.severe("通过证书DN编码PKCS7签名数据失败: " + e.getMessage());
            throw new SVSException("通过证书DN编码PKCS7签名数据失败: " + e.getMessage(), e, e.getErrno());
        }

        return res;
    }

}
