package com.quatetix.svs;
import com.quatetix.device2.crypto.CryptoException;
import com.quatetix.svs.bean.EnvelopedDataRaw;
import com.quatetix.svs.bean.P7VerifyData;
import com.quatetix.svs.cmd.SVSCmd;
import com.quatetix.swsvs.util.encoders.Base64;
import java.nio.charset.Charset;

public class CryptoImpl extends SVSCrypto {

	@Override
	public byte[] saf_RsaSignHashValue_PSS(byte[] containerName,
			int hashAlgorithmID, byte[] hashValue, int saltLen)
			throws SVSException {
		
		if(null == containerName || 0 == containerName.length)
		{
			logger.severe("签名私钥的容器名为空");
			throw new SVSException("签名私钥的容器名为空");
		}
		
		if(containerName.length > 128)
		{
			String errInfo = String.format("密钥容器长度错误[%d]，长度小于%d字节", 
					containerName.length,128);
			
			logger.severe(errInfo);
			throw new SVSException(errInfo, 16842757);
		}
		
		try {
			SVSUtils.checkDigestAlg(hashAlgorithmID, 65536);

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
				
		
		if(saltLen < 0 || saltLen > 512)
		{
			String errInfo = String.format("盐值长度错误[%d]", saltLen);
			
			logger.severe(errInfo);
			throw new SVSException(errInfo, 16842757);
		}

		try {
			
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

	@Override
	public boolean saf_RsaVerifyHashValue_PSS(int hashAlgorithmID,
			byte[] hashValue, byte[] publicKey, byte[] signedData, int saltLen)
			throws SVSException {
		
		try {
			SVSUtils.checkDigestAlg(hashAlgorithmID, 65536);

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
		
		if(saltLen < -2 || saltLen > 512)
		{
			String errInfo = String.format("盐值长度错误[%d]", saltLen);
			
			logger.severe(errInfo);
			throw new SVSException(errInfo, 16842757);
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

	@Override
	public byte[] saf_Pkcs7_EncodeSignedData_Detached_Hash(
			byte[] signContainerName, int signKeyUsage, byte[] signerCertificate,
			int digestAlgorithms, byte[] hashValue) throws SVSException {
		
		if(null == signContainerName || 0 == signContainerName.length)
		{
			logger.severe("签名私钥的容器名为空");
			throw new SVSException("签名私钥的容器名为空", 16842757);
		}
		
		if(signContainerName.length > 128)
		{
			String errInfo = String.format("密钥容器长度错误[%d]，长度小于%d字节",
					signContainerName.length, 128);
			
			logger.severe(errInfo);
			throw new SVSException(errInfo, 16842757);
		}
		
		try {
			SVSUtils.checkKeyUsage(signKeyUsage, 65536);

		} catch (SVSException e) {
			
			logger.severe(e.getMessage());
			throw e;
		}
		
		try {
			SVSUtils.checkDigestAlg(digestAlgorithms, 65536);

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

	@Override
	public P7VerifyData saf_Pkcs7_DecodeSignedData_Detached_Hash(
			byte[] derP7SignedData, byte[] hashValue) throws SVSException {
		
		if(null == derP7SignedData || 0 == derP7SignedData.length)
		{
			logger.severe("签名后的数据为空");
			throw new SVSException("签名后的数据为空", 16842757);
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
			throw new SVSException(errInfo, 16842757);
		}
		
		try {
			return SVSCmd.saf_Pkcs7_DecodeSignedData_Detached_Hash(derP7SignedData, hashValue);
			
		} catch (CryptoException e) {

			logger.severe("解码PKCS7格式的Hash签名数据(Detach模式)失败: " + e.getMessage());
			throw new SVSException("解码PKCS7格式的Hash签名数据(Detach模式)失败: " + e.getMessage(), 
					e, e.getErrno());
		}
	}

	@Override
	public byte[] saf_Pkcs7_EncodeSignedData_Detached_PSS_Hash(
			byte[] signContainerName, int signKeyUsage, byte[] signerCertificate,
			int digestAlgorithms, byte[] hashValue, int saltLen) throws SVSException {
		
		if(null == signContainerName || 0 == signContainerName.length)
		{
			logger.severe("密钥容器名为空");
			throw new SVSException("密钥容器名为空", 16842757);
		}
		
		if(signContainerName.length > 128 )
		{
			String errInfo = String.format("密钥容器长度错误[%d]，长度小于%d字节",
					signContainerName.length, 128);
			
			logger.severe(errInfo);
			throw new SVSException(errInfo, 16842757);
		}
		
		if(signKeyUsage != 1 
				&& signKeyUsage != 2)
		{
			logger.severe("私钥的用途错误，仅支持签名密钥签名或加密密钥签名");
			throw new SVSException("私钥的用途错误，仅支持签名密钥签名或加密密钥签名", 
					16842757);
		}
		
		try {
			SVSUtils.checkDigestAlg(digestAlgorithms, 65536);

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
		
		if(saltLen < 0 || saltLen > 512)
		{
			String errInfo = String.format("盐值长度错误[%d]", saltLen);
			
			logger.severe(errInfo);
			throw new SVSException(errInfo, 16842757);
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

	@Override
	public P7VerifyData saf_Pkcs7_DecodeSignedData_Detached_PSS_Hash(
			byte[] derP7SignedData, byte[] hashValue) throws SVSException {
		
		if(null == derP7SignedData || 0 == derP7SignedData.length)
		{
			logger.severe("签名后的数据为空");
			throw new SVSException("签名后的数据为空",16842757);
		}
		
		if(null == hashValue || 0 == hashValue.length)
		{
			logger.severe("摘要数据为空");
			throw new SVSException("摘要数据为空",16842757);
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
			throw new SVSException(errInfo, 16842757);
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

	@Override
	public byte[] saf_Pkcs7_EncodeSignedData_Hash_WithAttr(byte[] signContainerName,
			int signKeyUsage, byte[] signerCertificate, int digestAlgorithms, byte[] hashValue)
			throws SVSException {
		
		if(null == signContainerName || 0 == signContainerName.length)
		{
			logger.severe("签名私钥的容器名为空");
			throw new SVSException("签名私钥的容器名为空",16842757);
		}
		
		if(signContainerName.length > 128)
		{
			String errInfo = String.format("密钥容器长度错误[%d]，长度小于%d字节",
					signContainerName.length, 128);
			
			logger.severe(errInfo);
			throw new SVSException(errInfo, 16842757);
		}
		
		try {
			SVSUtils.checkKeyUsage(signKeyUsage, 65536);

		} catch (SVSException e) {
			
			logger.severe(e.getMessage());
			throw e;
		}
		
		try {
			SVSUtils.checkDigestAlg(digestAlgorithms, 65536);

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
		return SVSUtils.getBitStrFromX509(publicKey);
	}
	
	@Override
	public String saf_EncodeEnvelopedData_SM4WithSM2(byte[] publicKey, byte[] inData)
			throws SVSException {

		if(null == publicKey || 0 == publicKey.length)
		{
			logger.severe("公钥为空");
			throw new SVSException("公钥为空",16842757);
		}

		if(null == inData || 0 == inData.length)
		{
			logger.severe("原始数据为空");
			throw new SVSException("原始数据为空",16842757);
		}
		
		int KeyFormat = 1;
		int asymmAlg = 131328;
		int symmAlg = 1026;
		int bits = 128;
		byte[] iv = {0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};//16-byte zero IV
		int padding = 1;
		int encKeyFormat = 1;
		
		try {
			EnvelopedDataRaw envelopedData = SVSCmd.saf_EncodeEnvelopedData(
					publicKey, KeyFormat,
					asymmAlg, symmAlg,
					bits, iv,
					padding, encKeyFormat, inData);
			
			// output: Base64 encrypted key, blank line, Base64 encrypted data
			String encKeyB64 = new String(Base64.encode(envelopedData.getEncKey()),Charset.defaultCharset());
			String encDataB64 = new String(Base64.encode(envelopedData.getEncData()),Charset.defaultCharset());
			return encKeyB64 + "\r\n\r\n" +encDataB64;
			
		} catch (CryptoException e) {

			logger.severe("编码数字信封失败: " + e.getMessage());
			throw new SVSException("编码数字信封失败: " + e.getMessage(), e, e.getErrno());
		}
	}

	@Override
	public byte[] saf_DecodeEnvelopedData_SM4WithSM2(byte[] containerName, int keyUsage,
			String inData) throws SVSException {
		
		if(null == containerName || 0 == containerName.length)
		{
			logger.severe("私钥的容器名为空");
			throw new SVSException("私钥的容器名为空",16842757);
		}
		
		if(containerName.length > 128)
		{
			String errInfo = String.format("密钥容器长度错误[%d]，长度小于%d字节",
					containerName.length, 128);
			
			logger.severe(errInfo);
			throw new SVSException(errInfo, 16842757);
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
			throw new SVSException("密文数据为空",16842757);
		}
	
		
		int symmAlg = 1026; 
		byte[] iv = {0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};//16-byte zero IV
		int padding = 1;
		int encKeyFormat = 1;
		
		// encrypted key ends at the first '\r', encrypted data starts after the last '\n'
		int encKeyLastIndex = inData.indexOf("\r");
		int encDataBeginIndex = inData.lastIndexOf("\n");
		
		if(encKeyLastIndex <=0 || encDataBeginIndex <=0)
		{
			logger.severe("密文数据格式错误");
			throw new SVSException("密文数据格式错误",16842757);
		}
		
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

}
