package com.quatetix.svs;

import com.ky.bcfc.key.IDTransformC_WID;
import com.quatetix.device2.crypto.CryptoException;
import com.quatetix.svs.cmd.SVSCmd;
import com.quatetix.swsvs.util.ByteUtil;

public class CryptoImpl extends SVSCrypto {

	@Override
	public void saf_Login(int usrType, byte[] keyIndex, byte[] pin) throws SVSException {
		if(usrType != 0
				&& usrType != 1
				&& usrType != 2){
			String errInfo = String.format("不支持的用户类型[%d]", usrType);
			logger.severe(errInfo);
			throw new SVSException(errInfo,
					16842757);
		}
		SVSUtils.checkContainerName(keyIndex, "keyIndex");
		SVSUtils.checkParamMaxLen(pin, 32, "用户私钥授权码");
		
		byte[] pinHash = SVSUtils.sm3(pin);
		
		try {
			SVSCmd.saf_Login(usrType, keyIndex, pinHash);
			
			SVSUtils.addKeyAccessStatus(keyIndex);
		} catch (CryptoException e) {
			logger.severe("用户登录失败: " + e.getMessage());
			throw new SVSException("用户登录失败: " + e.getMessage(), e, e.getErrno());
		}
	}
	
	@Override
	public void saf_ChangePin(int usrType, byte[] keyIndex, byte[] oldPin, byte[] newPin) throws SVSException {
		if(usrType != 0
				&& usrType != 1
				&& usrType != 2){
			String errInfo = String.format("不支持的用户类型[%d]", usrType);
			logger.severe(errInfo);
			throw new SVSException(errInfo,
					16842757);
		}
		SVSUtils.checkContainerName(keyIndex, "keyIndex");
		SVSUtils.checkParamMaxLen(oldPin, 32, "用户当前私钥授权码");
		SVSUtils.checkParamMaxLen(newPin, 32, "用户新私钥授权码");
		
		byte[] oldPinHash = SVSUtils.sm3(oldPin);
		byte[] newPinHash = SVSUtils.sm3(newPin);
		try {
			SVSCmd.saf_ChangePin(usrType, keyIndex, oldPinHash, newPinHash);
		} catch (CryptoException e) {
			logger.severe("修改私钥授权码失败: " + e.getMessage());
			throw new SVSException("修改私钥授权码失败: " + e.getMessage(), e, e.getErrno());
		}
	}
	
	@Override
	public void saf_Logout(int usrType) throws SVSException {
		if(usrType != 0
				&& usrType != 1
				&& usrType != 2){
			String errInfo = String.format("不支持的用户类型[%d]", usrType);
			logger.severe(errInfo);
			throw new SVSException(errInfo,
					16842757);
		}
		SVSUtils.clearKeyAccessStatus();
	}
	
	@Override
	public boolean saf_VerifyCertificate(byte[] usrCertificate, int needOCSP) throws SVSException {
		boolean result = false;
		if(usrCertificate == null || usrCertificate.length == 0){
			logger.severe("用户证书不能为空");
			throw new SVSException("用户证书不能为空", 16842757);
		}
		if(needOCSP != 0 && needOCSP != 1){
			String errInfo = String.format("needOCSP错误[%d]",needOCSP);
			logger.severe(errInfo);
			throw new SVSException(errInfo, 16842757);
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
				65536 );
		SVSUtils.checkParamEmpty(inData, "inData");
		SVSUtils.checkParamEmpty(signedData, "signedData");
		
		try {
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
				131328);
		SVSUtils.checkParamEmpty(inData, "inData");
		SVSUtils.checkParamEmpty(signedData, "signedData");
		
		try {
			return SVSCmd.saf_VerifySignWithKeyByLabel(
					containerName, algorithmID, 1, inData, signedData, 1);
		} catch (CryptoException ex) {
			logger.severe("内部SM2验证签名运算失败: " + ex.getMessage());
			throw new SVSException("内部SM2验证签名运算失败: " + ex.getMessage(), ex, ex.getErrno());
		}
	}

	@Override
	public byte[] rest_sm3hmacfunc(int keyIndex, byte[] plain)  throws SVSException{
		if(keyIndex<1){
			String errInfo = String.format("对称密钥索引错误[%d]", keyIndex);
			logger.severe(errInfo);
			throw new SVSException(errInfo, 16842757);
		}
		
		if(plain == null || plain.length == 0){
			String errInfo = "原文数据为空或者长度为0";
			logger.severe(errInfo);
			throw new SVSException(errInfo, 16842757);
		}
		
		byte[] i_keypad, o_keypad,hkey;//内外填充密钥
		
		//固定数据，经设备内部密钥加密后得到HMAC密钥
		String encstr = "sampleidsampleid";
		byte[] enckey = ByteUtil.getBytesByCharset(encstr);
		
		hkey = swi_Encrypt(1025,1,keyIndex,null,null,enckey);
		
		i_keypad=new byte[64];
		o_keypad=new byte[64];
		
		for(int i=0;i<o_keypad.length;i++){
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

	@Override
	public byte[] rest_exSm3hmacfunc(int extraenc, byte[] hkey,
			byte[] plain) throws SVSException {
		byte[] i_keypad, o_keypad;//内外填充密钥
		
		if(extraenc != 0 && extraenc != 1){
			String errInfo = String.format("是否启用额外加密步骤错误[%d]", extraenc);
			logger.severe(errInfo);
			throw new SVSException(errInfo, 16842757);
		}
		
		if(plain == null || plain.length == 0){
			String errInfo = "原文数据为空或者长度为0";
			logger.severe(errInfo);
			throw new SVSException(errInfo, 16842757);
		}
		
		
		if(extraenc == 1){
			if(hkey.length != 16) {
				String errInfo = String.format("对称密钥长度错误，如果启用额外加密步骤，长度必须为16个字节[%d]", hkey.length);
				logger.severe(errInfo);
				throw new SVSException(errInfo, 16842757);
			}

			//固定数据，用传入密钥加密后得到HMAC密钥
			String encstr = "sampleidsampleid";
			byte[] enckey = ByteUtil.getBytesByCharset(encstr);
			hkey = swi_Encrypt(1025,0,0,hkey,null,enckey);
		}
		
		if(hkey.length < 1 || hkey.length > 64) {
			String errInfo = String.format("对称密钥长度错误，长度需大于等于1且小于等于64个字节[%d]", hkey.length);
			logger.severe(errInfo);
			throw new SVSException(errInfo, 16842757);
		}
		
		i_keypad=new byte[64];
		o_keypad=new byte[64];
		
		for(int i=0;i<o_keypad.length;i++){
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
	
	@Override
	public byte[] rest_divSm3hmacfunc(String div_value,int keyIndex,int keytypenum,int keyvernum,
			int encextra, byte[] plain) throws SVSException {
		if(div_value == null || div_value.length() == 0){
			String errInfo = "工作标识为空或者长度为0";
			logger.severe(errInfo);
			throw new SVSException(errInfo, 16842757);
		}
		
		if(keyIndex<1){
			String errInfo = String.format("对称密钥索引错误[%d]", keyIndex);
			logger.severe(errInfo);
			throw new SVSException(errInfo, 16842757);
		}
		
		if(encextra != 0 && encextra != 1){
			String errInfo = String.format("是否启用额外加密步骤错误[%d]", encextra);
			logger.severe(errInfo);
			throw new SVSException(errInfo, 16842757);
		}
		
		if(plain == null || plain.length == 0){
			String errInfo = "原文数据为空或者长度为0";
			logger.severe(errInfo);
			throw new SVSException(errInfo, 16842757);
		}
		
		//1、使用TransformC对工作标识进行加密运算
		IDTransformC_WID c=new IDTransformC_WID(div_value,(byte)keytypenum,(byte)keyvernum);
		byte[] divdata = c.Process();
		
		byte[] i_keypad, o_keypad,hkey=null;//内外填充密钥
		
		if(divdata.length != 16){
			throw new SVSException("TransformC错误，结果不是16字节", 16777237);
		}
		//加密分散后的数据
		byte[] divKey = swi_Encrypt(1025,1,keyIndex,null,null,divdata);
		//是否要经过额外加密
		if(encextra == 1){
			//固定数据，用分散密钥加密后得到HMAC密钥
			String encstr = "sampleidsampleid";
			byte[] enckey = ByteUtil.getBytesByCharset(encstr);
			hkey = swi_Encrypt(1025,0,0,divKey,null,enckey);
		}else{
			hkey = divKey;
		}
		
		i_keypad=new byte[64];
		o_keypad=new byte[64];
		
		for(int i=0;i<o_keypad.length;i++){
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
	
	private byte[] getkey(byte[] div, int index, String alg) throws SVSException{
		int symmAlg = 0;
		if("SM4".equalsIgnoreCase(alg)){
			symmAlg = 1025;
		}
		else if("AES".equalsIgnoreCase(alg)){
			symmAlg = 8193;
		}
		else{
			String errInfo = String.format("不支持的对称算法[%s]", alg);
			logger.severe(errInfo);
			throw new SVSException(errInfo,
					16842757);
		}
		//用设备内部密钥加密分散数据，得到分散密钥
		byte[] bkey=swi_Encrypt(symmAlg, 1, index, null, null, div);
		return bkey;
	}
	
	@Override
	public byte[] rest_divSymmEncStrfunc(byte[] data,String alg_symm, String mode,String padding, 
			byte[] IV, String div_value, int key_index,int keytypenum, int keyvernum)  
					throws SVSException {
		if(data == null || data.length == 0){
			String errInfo = "原文数据为空或者长度为0";
			logger.severe(errInfo);
			throw new SVSException(errInfo, 16842757);
		}
		if(alg_symm == null || alg_symm.length() == 0){
			String errInfo = "对称算法类型为空或长度为0";
			logger.severe(errInfo);
			throw new SVSException(errInfo, 16842757);
		}
		if(mode == null || mode.length() == 0){
			String errInfo = "对称算法模式为空或长度为0";
			logger.severe(errInfo);
			throw new SVSException(errInfo, 16842757);
		}
		if(padding == null || padding.length() == 0){
			String errInfo = "填充模式为空或长度为0";
			logger.severe(errInfo);
			throw new SVSException(errInfo, 16842757);
		}
		if(div_value == null || div_value.length() == 0){
			String errInfo = "工作标识为空或长度为0";
			logger.severe(errInfo);
			throw new SVSException(errInfo, 16842757);
		}
		
		if(!alg_symm.equalsIgnoreCase("SM4") && !alg_symm.equalsIgnoreCase("AES")){
			String errInfo = "不支持的算法"+alg_symm;
			logger.severe(errInfo);
			throw new SVSException(errInfo, Integer.parseInt("01000009",16));
		}
		if(!mode.equalsIgnoreCase("ECB") && !mode.equalsIgnoreCase("CBC")){
			String errInfo = "不支持的算法模式"+mode;
			logger.severe(errInfo);
			throw new SVSException(errInfo, Integer.parseInt("01000009",16));
		}
		if(!"NOPADDING".equalsIgnoreCase(padding) 
				&& !"PKCS5PADDING".equalsIgnoreCase(padding)
				&& !"PKCS7PADDING".equalsIgnoreCase(padding)){
			String errInfo = String.format("不支持的填充模式[%s]", padding);
			logger.severe(errInfo);
			throw new SVSException(errInfo,
					16842757);
		}
		if("CBC".equalsIgnoreCase(mode) && (IV == null || IV.length==0)){
			String errInfo = "参数错误：CBC模式时，iv_value不为空";
			logger.severe(errInfo);
			throw new SVSException(errInfo,
					16842757);
		}
		
		//使用TransformC分散密钥
		IDTransformC_WID c=new IDTransformC_WID(div_value,(byte)keytypenum,(byte)keyvernum);
		byte[] divdata = c.Process();
		
		if(divdata.length != 16){
			throw new SVSException("TransformC错误，结果不是16字节", 16777237);
		}
		
		byte[] skey = getkey(divdata, key_index, alg_symm);
		
		int symmAlg = SVSUtils.transSymmAlg(alg_symm, mode);
		byte[] dataPadding = null;
		
		if("NOPADDING".equalsIgnoreCase(padding)){
			//不做任何填充
			dataPadding = data;
		}
		else if("PKCS5PADDING".equalsIgnoreCase(padding)
				|| "PKCS7PADDING".equalsIgnoreCase(padding)){
			dataPadding = SVSUtils.addP5Padding(symmAlg, data);
		}
		else{
			String errInfo = String.format("不支持的填充模式[%s]", padding);
			logger.severe(errInfo);
			throw new SVSException(errInfo,
					16842757);
		}
		
		//使用分散出来的密钥加密
		byte[] cipher = swi_Encrypt(symmAlg, 0, 0, skey, IV, dataPadding);
		return cipher;
	}

}
