package com.quatetix.svs;

import com.quatetix.device2.crypto.CryptoException;
import com.quatetix.svs.cmd.SVSCmd;
import com.quatetix.swsvs.util.Bytes;
import java.nio.charset.Charset;
import java.util.Map;

/**
 * Each method validates its arguments and only then calls the matching SVSCmd operation. Every
 * argument failure is logged at severe level and thrown as SVSException with the same code. A
 * CryptoException from SVSCmd is rethrown with its message, cause and errno kept.
 */
public class CryptoImpl extends SVSCrypto {

    @Override
    public Map<String, byte[]> getDataAndSM4keyFrom53(int encDecFlag, byte[] mingwenOrMiwen, byte[] sm4keymingwen, int sm4keySuoyingindex, byte[] ivValue, byte[] keyByPK, int encSM4Flag, byte[] keyByLmk, byte[] checkValue) throws SVSException {
        // Only 0 and 1 are accepted. The SM4 key rules below apply only to 0, and 1 goes straight
        // to the IV checks.
        if (encDecFlag == 0 || encDecFlag == 1) {
            if (mingwenOrMiwen != null && mingwenOrMiwen.length != 0) {
                if (encDecFlag == 0) {
                    // An index from 1 to 99 counts as a private key index being present. Zero,
                    // negative values and values above 99 all count as absent.
                    if (sm4keySuoyingindex >= 1 && sm4keySuoyingindex <= 99) {
                        if (sm4keymingwen != null && sm4keymingwen.length > 0) {
                            logger.severe("处于加密模式且私钥索引存在，SM4密钥明文需要为空或长度为0");
                            throw new SVSException("处于加密模式且私钥索引存在，SM4密钥明文需要为空或长度为0", 16842757);
                        }
                    } else if (encSM4Flag != 0) {
                        if (sm4keymingwen != null && sm4keymingwen.length > 0) {
                            logger.severe("处于加密模式且私钥索引不存在，但SM4密钥明文加密（encSM4Flag==1）");
                            throw new SVSException("处于加密模式且私钥索引不存在，但SM4密钥明文加密（encSM4Flag==1）", 16842757);
                        }
                    } else {
                        // With no index and encSM4Flag 0, the plain key is the only key source, so
                        // it must be present and Base64.
                        if (sm4keymingwen == null || sm4keymingwen.length == 0) {
                            logger.severe("处于加密模式、私钥索引不存在且不加密SM4密钥明文，但SM4密钥明文不存在");
                            throw new SVSException("处于加密模式、私钥索引不存在且不加密SM4密钥明文，但SM4密钥明文不存在", 16842757);
                        }
                        if (!Bytes.checkBytesBase64(sm4keymingwen)) {
                            logger.severe("SM4密钥明文需要是Base64编码");
                            throw new SVSException("SM4密钥明文需要是Base64编码", 16842757);
                        }
                    }
                }

                // The IV is required in both modes.
                if (ivValue != null && ivValue.length != 0) {
                    // The IV is hex text: 32 hex characters decode to 16 bytes, one SM4 block.
                    if (ivValue.length != 32) {
                        logger.severe("初始化向量长度需要是32字节");
                        throw new SVSException("初始化向量长度需要是32字节", 16842757);
                    } else if (!Bytes.checkBytesHex(ivValue)) {
                        logger.severe("初始化向量需要是Hex编码");
                        throw new SVSException("初始化向量需要是Hex编码", 16842757);
                    } else {
                        // This check runs in both modes, so a valid index requires keyByPK even
                        // when encDecFlag is 1.
                        if (sm4keySuoyingindex >= 1 && sm4keySuoyingindex <= 99) {
                            if (keyByPK != null && keyByPK.length != 0) {
                                if (!Bytes.checkBytesBase64(keyByPK)) {
                                    logger.severe("keyByPK需要是Base64编码");
                                    throw new SVSException("keyByPK需要是Base64编码", 16842757);
                                }
                            } else {
                                logger.severe("私钥索引已存在，keyByPK不能为空或长度为0");
                                throw new SVSException("私钥索引已存在，keyByPK不能为空或长度为0", 16842757);
                            }
                        } else {
                            // without a private key index no keyByPK is passed on
                            keyByPK = new byte[0];
                        }

                        // keyByLmk and checkValue are passed through as given.
                        if (encSM4Flag != 0 && encSM4Flag != 1) {
                            logger.severe("encSM4Flag只能是0或1");
                            throw new SVSException("encSM4Flag只能是0或1", 16842757);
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
                    throw new SVSException("初始化向量不能为空或长度为0", 16842757);
                }
            } else {
                logger.severe("敏感字段不能为空或长度为0");
                throw new SVSException("敏感字段不能为空或长度为0", 16842757);
            }
        } else {
            // The flag is shown as eight hex digits, so 2 is reported as [0x00000002].
            String errInfo = String.format("不支持的加解密模式[0x%08x]", encDecFlag);
            logger.severe(errInfo);
            throw new SVSException(errInfo, 16842757);
        }
    }

    @Override
    public Map<String, byte[]> getPKHashAndServerRandom(String encUserPD) throws SVSException {
        if (encUserPD != null && encUserPD.length() != 0) {
            // Base64 text is ASCII, so any ASCII-compatible default charset yields the same bytes.
            byte[] userPDEnc = encUserPD.getBytes(Charset.defaultCharset());
            if (!Bytes.checkBytesBase64(userPDEnc)) {
                logger.severe("支付密码加密密文需要是Base64编码");
                throw new SVSException("支付密码加密密文需要是Base64编码", 16842757);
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
            throw new SVSException("支付密码加密密文不能为空或长度为0", 16842757);
        }
    }

    @Override
    public Map<String, byte[]> getDecryptAndEncryptFrom54(String userPasswordEncrypted, int priKeyIndex, String walletIDTarget, int keyType) throws SVSException {
        if (userPasswordEncrypted != null && userPasswordEncrypted.length() != 0) {
            byte[] userPDEnc = userPasswordEncrypted.getBytes(Charset.defaultCharset());
            if (!Bytes.checkBytesBase64(userPDEnc)) {
                logger.severe("支付密码加密密文需要是Base64编码");
                throw new SVSException("支付密码加密密文需要是Base64编码", 16842757);
            } else if (walletIDTarget != null && walletIDTarget.length() != 0) {
                // The length is checked on the encoded bytes, not on the characters. Any non-ASCII
                // character therefore changes the count away from the character count.
                byte[] walletidTarget = walletIDTarget.getBytes(Charset.defaultCharset());
                int walletidLength = walletidTarget.length;
                if (walletidLength != 16) {
                    String errInfo = String.format("钱包ID长度错误[%d]", walletidLength);
                    logger.severe(errInfo);
                    throw new SVSException(errInfo, 16842757);
                } else {
                    try {
                        return SVSCmd.getDecryptAndEncryptFrom54(userPDEnc, priKeyIndex, walletidTarget, keyType);
                    } catch (CryptoException e) {
                        logger.severe("人行渠道转加密错误: " + e.getMessage());
                        throw new SVSException("人行渠道转加密错误: " + e.getMessage(), e, e.getErrno());
                    }
                }
            } else {
                logger.severe("钱包ID不能为空或长度为0");
                throw new SVSException("钱包ID不能为空或长度为0", 16842757);
            }
        } else {
            logger.severe("支付密码加密密文不能为空或长度为0");
            throw new SVSException("支付密码加密密文不能为空或长度为0", 16842757);
        }
    }

    @Override
    public Map<String, byte[]> UnionAppDecAndEnvelopedMessage_SYS(byte[] digtalSigDigEnvelpMesg, String vkCertName, int priKeyIndex, String encCertName, int enKeyMode) throws SVSException {
        if (digtalSigDigEnvelpMesg != null && digtalSigDigEnvelpMesg.length != 0) {
            // Exactly one of vkCertName and priKeyIndex must be given. Index 0 means no index, so
            // a negative index still counts as present.
            if (vkCertName != null && vkCertName.length() > 0 && priKeyIndex != 0) {
                logger.severe("私钥证书名称与私钥索引只能同时存在一个");
                throw new SVSException("私钥证书名称与私钥索引只能同时存在一个", 16842757);
            } else if ((vkCertName == null || vkCertName.length() == 0) && priKeyIndex == 0) {
                logger.severe("私钥证书名称与私钥索引需要存在一个");
                throw new SVSException("私钥证书名称与私钥索引需要存在一个", 16842757);
            } else {
                // When the key index is used, an empty array is passed in place of the certificate
                // name.
                byte[] vkCertAbb = new byte[0];
                if (vkCertName != null && vkCertName.length() > 0) {
                    vkCertAbb = vkCertName.getBytes(Charset.defaultCharset());
                    // The limit applies to the encoded bytes, and 128 bytes is still accepted.
                    // With a UTF-8 default, 43 three-byte characters give 129 bytes and are
                    // rejected.
                    if (vkCertAbb.length > 128) {
                        String errInfo = "证书名称需要小于128字节";
                        logger.severe(errInfo);
                        throw new SVSException(errInfo, 16842757);
                    }
                }

                // The encryption certificate name is required whichever private key source is
                // used.
                if (encCertName != null && encCertName.length() != 0) {
                    byte[] encCertAbb = encCertName.getBytes(Charset.defaultCharset());

                    try {
                        return SVSCmd.UnionAppDecAndEnvelopedMessage_SYS(digtalSigDigEnvelpMesg, vkCertAbb, priKeyIndex, encCertAbb, enKeyMode);
                    } catch (CryptoException e) {
                        logger.severe("准账户硬钱包数字信封转加密错误: " + e.getMessage());
                        throw new SVSException("准账户硬钱包数字信封转加密错误: " + e.getMessage(), e, e.getErrno());
                    }
                } else {
                    logger.severe("加密证书名称不能为空或长度为0");
                    throw new SVSException("加密证书名称不能为空或长度为0", 16842757);
                }
            }
        } else {
            logger.severe("数字信封密文为空或长度为0");
            throw new SVSException("数字信封密文为空或长度为0", 16842757);
        }
    }

    @Override
    public Map<String, byte[]> UnionAppDecAndEnvelopedMessage_RH(byte[] encrypedSM4ForPin, byte[] digtalSigDigEnvelopMesg, String walletidSrc, String certnameSrc, int priKeyIndex, String walletidTarget, int keyType) throws SVSException {
        // The checks run in this fixed order, so when several arguments are bad, only the first
        // failing one is reported.
        if (encrypedSM4ForPin != null && encrypedSM4ForPin.length != 0) {
            if (!Bytes.checkBytesBase64(encrypedSM4ForPin)) {
                logger.severe("源SM4密钥加密明文需要是Base64编码");
                throw new SVSException("源SM4密钥加密明文需要是Base64编码", 16842757);
            } else if (digtalSigDigEnvelopMesg != null && digtalSigDigEnvelopMesg.length != 0) {
                int walletidSrcLength;
                if (walletidSrc != null && walletidSrc.length() != 0) {
                    // Here the length is the character count. Because only digits pass the next
                    // check, 16 characters are 16 bytes in an ASCII-compatible default charset.
                    walletidSrcLength = walletidSrc.length();
                    if (walletidSrcLength != 16) {
                        String errInfo = String.format("源钱包关联码长度错误[%d]", walletidSrcLength);
                        logger.severe(errInfo);
                        throw new SVSException(errInfo, 16842757);
                    } else if (!walletidSrc.matches("[0-9]+")) {
                        String errInfo = "源钱包关联码不能含有除数字之外的字符";
                        logger.severe(errInfo);
                        throw new SVSException(errInfo, 16842757);
                    } else {
                        byte[] walletidSrcAbb = walletidSrc.getBytes(Charset.defaultCharset());
                        // This is the same exclusive rule as in
                        // UnionAppDecAndEnvelopedMessage_SYS: the certificate name and a nonzero
                        // index cannot both be given, and one of them is required.
                        if (certnameSrc != null && certnameSrc.length() > 0 && priKeyIndex != 0) {
                            logger.severe("证书名称与私钥索引同时只存在一个");
                            throw new SVSException("证书名称与私钥索引同时只存在一个", 16842757);
                        } else if ((certnameSrc == null || certnameSrc.length() == 0) && priKeyIndex == 0) {
                            logger.severe("证书名称与私钥索引需要同时只存在一个");
                            throw new SVSException("证书名称与私钥索引需要同时只存在一个", 16842757);
                        } else {
                            // An empty array stands for the certificate name when priKeyIndex is
                            // used.
                            byte[] certnameSrcAbb = new byte[0];
                            if (certnameSrc != null && certnameSrc.length() > 0) {
                                certnameSrcAbb = certnameSrc.getBytes(Charset.defaultCharset());
                                if (certnameSrcAbb.length > 128) {
                                    String errInfo = "证书名称需要小于128字节";
                                    logger.severe(errInfo);
                                    throw new SVSException(errInfo, 16842757);
                                }
                            }

                            if (walletidTarget != null && walletidTarget.length() != 0) {
                                byte[] walletidTargetAbb;
                                // The target code follows the same rule as walletidSrc: exactly 16
                                // characters, all digits.
                                if (walletidTarget.length() != 16) {
                                    String errInfo = String.format("钱包关联码长度错误[%d]", walletidTarget.length());
                                    logger.severe(errInfo);
                                    throw new SVSException(errInfo, 16842757);
                                } else if (!walletidTarget.matches("[0-9]+")) {
                                    String errInfo = "钱包关联码不能含有除数字之外的字符";
                                    logger.severe(errInfo);
                                    throw new SVSException(errInfo, 16842757);
                                } else {
                                    walletidTargetAbb = walletidTarget.getBytes(Charset.defaultCharset());

                                    try {
                                        return SVSCmd.UnionAppDecAndEnvelopedMessage_RH(encrypedSM4ForPin, digtalSigDigEnvelopMesg, walletidSrcAbb, certnameSrcAbb, priKeyIndex, walletidTargetAbb, keyType);
                                    } catch (CryptoException e) {
                                        logger.severe("准账户硬钱包人行渠道转加密错误: " + e.getMessage());
                                        throw new SVSException("准账户硬钱包人行渠道转加密错误: " + e.getMessage(), e, e.getErrno());
                                    }
                                }
                            } else {
                                logger.severe("钱包关联码不能为空或长度为0");
                                throw new SVSException("钱包关联码不能为空或长度为0", 16842757);
                            }
                        }
                    }
                } else {
                    logger.severe("源钱包关联码不能为空或长度为0");
                    throw new SVSException("源钱包关联码不能为空或长度为0", 16842757);
                }
            } else {
                logger.severe("数字信封密文不能为空");
                throw new SVSException("数字信封密文不能为空", 16842757);
            }
        } else {
            logger.severe("源SM4密钥加密明文不能为空或长度为0");
            throw new SVSException("源SM4密钥加密明文不能为空或长度为0", 16842757);
        }
    }
}
