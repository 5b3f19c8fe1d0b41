package com.quatetix.svs.cmd;

import com.quatetix.device2.bean.GlobalData;
import com.quatetix.device2.bean.SwError;
import com.quatetix.device2.crypto.CryptoException;
import com.quatetix.device2.socket.NetCommunication;
import com.quatetix.device2.socket.bean.Request;
import com.quatetix.device2.socket.bean.Response;
import com.quatetix.net.log.logging.Level;
import com.quatetix.net.log.logging.Logger;
import com.quatetix.svs.bean.EnvelopedDataRaw;
import com.quatetix.svs.bean.P7VerifyData;
import com.quatetix.swsvs.util.Bytes;
import com.quatetix.swsvs.util.ConvertUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Static wrappers that build request payloads, send them to the server
 * and decode the replies.
 */
public class SVSCmd {

    /**
     * All wrappers log encoding failures to this shared logger before rethrowing them as
     * CryptoException.
     */
    private static final Logger logger = GlobalData.log;

    /*
    *  EDDSA
    */
    public static boolean swi_EddsaVerifySignByCert(byte[] certificate, byte[] inData, byte[] signedData) throws CryptoException {
        // A null argument fails at .length inside the try. The NullPointerException is then caught
        // and rethrown as a CryptoException.
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        try {
            // Each variable field is written as an int2bytes length followed by the bytes. The
            // server reads the fields in this order, so reordering or dropping one breaks decoding
            // of every field after it.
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
        // The request is built only after every field has been written, so a failure while
        // encoding never sends a partial payload.
        Request request = new Request(268436313, param);

        // 发送命令
        NetCommunication net = new NetCommunication();
        Response response = net.socketCommunication(request);

        // 处理返回结果
        int result = response.getErrorCode();

        // This method only returns true. A failed verification arrives as a nonzero code and is
        // raised with the server's error text.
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
			
			// The algorithm and key length are written as bare ints with no length prefix.
			out.write(Bytes.int2bytes(symmAlgorithm));
			out.write(Bytes.int2bytes(keyBits));
        } catch (Exception e) { 
            logger.log(Level.SEVERE, e.getMessage(), e);
            throw new CryptoException(e.getMessage(), e);
        }

        byte[] param = out.toByteArray();
        Request request = new Request(268436532, param);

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
    
    public static byte[] rsaPrivateKeyOperation(int keyIndex, int keyUsage, int pkcs1Flag, byte[] prikey, byte[] data) throws CryptoException {

        ByteArrayOutputStream out = new ByteArrayOutputStream();

        try {
            out.write(Bytes.int2bytes(keyIndex));
            out.write(Bytes.int2bytes(keyUsage));
            out.write(Bytes.int2bytes(pkcs1Flag));
            // A null key and an empty key are encoded the same way, as a zero length with no bytes
            // after it.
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
        Request request = new Request(524290, param);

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

            // The hash id sits between the container name and the hash value. The MGF1 id and salt
            // length follow the hash as bare ints.
            out.write(Bytes.int2bytes(hashAlgorithmID));
            out.write(Bytes.int2bytes(hashValue.length));
            out.write(hashValue);
            out.write(Bytes.int2bytes(mgf1hashAlgorithmID));
            out.write(Bytes.int2bytes(saltlen));
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
            throw new CryptoException(e.getMessage(), e);
        }

        byte[] param = out.toByteArray();
        Request request = new Request(268436321, param);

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
            // The order on the wire is algorithm, public key, hash, signature, then the PSS
            // values. This differs from the parameter order, so the writes must not be rearranged
            // to match the signature.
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
        Request request = new Request(268436322, param);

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
            // A missing certificate is sent as a zero length, so null and empty both reach the
            // server as "no certificate".
            if (inSignCert == null || inSignCert.length == 0) {
                out.write(Bytes.int2bytes(0));
            } else {
                out.write(Bytes.int2bytes(inSignCert.length));
                out.write(inSignCert);
            }
            out.write(Bytes.int2bytes(inAlg));
            out.write(Bytes.int2bytes(inData.length));
            out.write(inData);
            out.write(Bytes.int2bytes(inAlg));
            out.write(Bytes.int2bytes(inSaltLen));
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
            throw new CryptoException(e.getMessage(), e);
        }

        byte[] param = out.toByteArray();
        Request request = new Request(268436534, param);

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
        Request request = new Request(268436535, param);

        // 发送命令
        NetCommunication net = new NetCommunication();
        Response response = net.socketCommunication(request);

        // 处理返回结果
        int result = response.getErrorCode();

        if (result != 0) {
            throw new CryptoException(response.getErrorInfo());
        }

        // Result is set to 0 because any nonzero server code has already thrown above.
        P7VerifyData verifyData = new P7VerifyData();
        verifyData.setResult(0);
        byte[] data = response.getData();
        int offset = 0;

        // The reply is read as [certLen][cert][algHash][sigLen][sig], with each number taken as 4
        // bytes. For example, with a 900-byte certificate the hash id sits at offset 904, the
        // signature length at 908 and the signature at 912.
        int signedCertLen = ConvertUtil.ByteToInt(getBytes(data, offset, 4));
        offset += 4;

        // The offset moves past the certificate here, so a wrong signedCertLen shifts every field
        // read after it.
        verifyData.setSignerCert(getBytes(data, offset, signedCertLen));
        offset += signedCertLen;

        int algHash = ConvertUtil.ByteToInt(getBytes(data, offset, 4));
        verifyData.setAlgHash(algHash);
        offset += 4;

        int signedValueLen = ConvertUtil.ByteToInt(getBytes(data, offset, 4));
        offset += 4;

        // The signature is the last field, so the offset is not advanced again and any trailing
        // bytes are ignored.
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
            // A null or empty certificate becomes a bare zero length with no bytes.
            if (inSignCert == null || inSignCert.length == 0) {
                out.write(Bytes.int2bytes(0));
            } else {
                out.write(Bytes.int2bytes(inSignCert.length));
                out.write(inSignCert);
            }
            out.write(Bytes.int2bytes(inAlg));
            out.write(Bytes.int2bytes(inData.length));
            out.write(inData);
            out.write(Bytes.int2bytes(inSignType));
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
            throw new CryptoException(e.getMessage(), e);
        }

        byte[] param = out.toByteArray();
        Request request = new Request(268436536, param);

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

    public static EnvelopedDataRaw saf_EncodeEnvelopedData(byte[] publicKey, int KeyFormat, int asymmAlg, int symmAlg, int bits, byte[] iv, int padding, int encKeyFormat, byte[] inData) throws CryptoException {

        ByteArrayOutputStream out = new ByteArrayOutputStream();

        try {
            out.write(Bytes.int2bytes(publicKey.length));
            out.write(publicKey);
            out.write(Bytes.int2bytes(KeyFormat));
            out.write(Bytes.int2bytes(asymmAlg));
            out.write(Bytes.int2bytes(symmAlg));
            out.write(Bytes.int2bytes(bits));
            // A null or empty IV is written as length 0 with no bytes. The fields after it still
            // follow directly.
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
        Request request = new Request(268436325, param);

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

        // The envelope reply is [encKeyLen][encKey][encDataLen][encData]. With a 128-byte
        // encrypted key the data length is read at offset 132 and the data starts at 136.
        int encKeyLen = ConvertUtil.ByteToInt(getBytes(data, offset, 4));
        offset += 4;

        byte[] encKey = getBytes(data, offset, encKeyLen);
        offset += encKeyLen;

        int encDataLen = ConvertUtil.ByteToInt(getBytes(data, offset, 4));
        offset += 4;

        byte[] encData = getBytes(data, offset, encDataLen);
        return new EnvelopedDataRaw(encKey, encData);
    }
    
    
    public static byte[] saf_DecodeEnvelopedData(byte[] containerName, int keyUsage, int symmAlg, byte[] iv, int padding, int encKeyFormat, byte[] encKey, byte[] encData) throws CryptoException {

        ByteArrayOutputStream out = new ByteArrayOutputStream();

        try {
            out.write(Bytes.int2bytes(containerName.length));
            out.write(containerName);
            out.write(Bytes.int2bytes(keyUsage));
            out.write(Bytes.int2bytes(symmAlg));
            // The IV is optional here in the same way: null and empty both encode as length 0.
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
        Request request = new Request(268436326, param);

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

        // The reply holds a single length-prefixed field, the plaintext.
        int plainDataLen = ConvertUtil.ByteToInt(getBytes(data, offset, 4));
        offset += 4;

        byte[] plainData = getBytes(data, offset, plainDataLen);
        return plainData;
    }
 

    /**
     * 验证证书有效性
     */
    public static boolean saf_VerifyCertificate(byte[] userCert, int needOCSP) throws CryptoException {

        boolean result = false;
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        try {
            // Only IOException is caught here, so a null userCert escapes as a
            // NullPointerException instead of a CryptoException.
            out.write(Bytes.int2bytes(userCert.length));
            out.write(userCert);
            out.write(Bytes.int2bytes(needOCSP));

            byte[] param = out.toByteArray();
            Request request = new Request(268436002, param);

            // 发送命令
            NetCommunication net = new NetCommunication();
            Response response = net.socketCommunication(request);

            // 处理返回结果
            if (response.getErrorCode() != 0) {
                throw new CryptoException(response.getErrorInfo());
            }
            // This line is reached only when the server returns code 0. The method therefore
            // returns true or throws, and never returns false.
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
            // Only IOException is caught, so a null identification raises NullPointerException
            // directly.
            out.write(Bytes.int2bytes(identification.length));
            out.write(identification);

        } catch (IOException e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
            throw new CryptoException(e.getMessage(), e);
        }

        byte[] param = out.toByteArray();
        Request request = new Request(268436003, param);

        // 发送命令
        NetCommunication net = new NetCommunication();
        Response response = net.socketCommunication(request);

        byte[] data = response.getData();
        int offset = 0;

        // The reply is [certLen][cert]. The offset is set to the absolute value 4 rather than
        // incremented, which gives the same result since it starts at 0.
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
            out.write(Bytes.int2bytes(dataMode));
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
            throw new CryptoException(e.getMessage(), e);
        }

        byte[] param = out.toByteArray();
        Request request = new Request(268438017, param);

        // 发送命令
        NetCommunication net = new NetCommunication();
        Response response = net.socketCommunication(request);

        // 处理返回结果
        int result = response.getErrorCode();

        if (result != 0) {
            // Unlike the other wrappers, this one keeps the server error code on the exception so
            // callers can inspect it.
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
            // The algorithm id is written before the container name here, which is not the order
            // used by the signing calls.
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
        Request request = new Request(268438035, param);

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
            // The user type goes first as a bare int; the key index and PIN follow, each with its
            // own length.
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
        Request request = new Request(268435717, param);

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

        // The login reply carries its own error code and retry count. A transport code of 0 does
        // not mean the PIN was accepted; this inner code decides that.
        int nErrorCode = ConvertUtil.ByteToInt(getBytes(data, offset, 4));
        offset += 4;

        // The retry count is read before the check so it can appear in both the failure message
        // and the success log.
        int remainCount = ConvertUtil.ByteToInt(getBytes(data, offset, 4));
        if (nErrorCode != 0) {
            // The message combines the decoded error text with the number of retries left.
            String errInfo = String.format("%s  私钥授权码重试次数[%d]", SwError.toErrorInfo(nErrorCode), remainCount);
            logger.log(Level.SEVERE, errInfo);
            throw new CryptoException(errInfo);
        }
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
            out.write(Bytes.int2bytes(usrType));
            out.write(Bytes.int2bytes(keyIndex.length));
            out.write(keyIndex);
            out.write(Bytes.int2bytes(oldPin.length));
            out.write(oldPin);
            // The old PIN is written before the new one, and the server reads them in that order.
            out.write(Bytes.int2bytes(newPin.length));
            out.write(newPin);
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
            throw new CryptoException(e.getMessage(), e);
        }

        byte[] param = out.toByteArray();
        Request request = new Request(268435718, param);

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

        // As with login, the outcome of the PIN change is this inner code, not the transport error
        // code checked above.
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
