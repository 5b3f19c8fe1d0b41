package com.quatetix.svs;

import com.ky.bcfc.key.IDTransformC_WID;

public class CryptoImpl extends SVSCrypto 
{

	@Override
	public byte[] rest_divSymmDecStrfunc(byte[] data, String alg_symm, String mode, String padding,  byte[] IV, String div_value , int key_index , int keytypenum, int keyvernum) throws SVSException {
		
		//参数null或length=0判断
		if(data == null || data.length == 0) 
		{
			String errInfo = "加密结果为空或者长度为0";
			logger.severe(errInfo);
			throw new SVSException(errInfo, 16842757);
		}
		
		if(alg_symm == null || alg_symm.length() == 0 ) 
		{
			String errInfo = "对称算法类型为空或长度为0";
			logger.severe(errInfo);
			throw new SVSException(errInfo, 16842757);
		}
		
		if(mode == null || mode.length() == 0 ) 
		{
			String errInfo = "对称算法模式为空或长度为0";
			logger.severe(errInfo);
			throw new SVSException(errInfo, 16842757);
		}
		
		if(padding == null || padding.length() == 0 ) 
		{
			String errInfo = "填充模式为空或长度为0";
			logger.severe(errInfo);
			throw new SVSException(errInfo, 16842757);
		}
		
		if(div_value == null || div_value.length() == 0 ) 
		{
			String errInfo = "工作标识为空或长度为0";
			logger.severe(errInfo);
			throw new SVSException(errInfo, 16842757);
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
			throw new SVSException(errInfo, 16842757);
		}

		if("CBC".equalsIgnoreCase(mode) && (IV == null || IV.length == 0))
		{
			String errInfo = "参数错误：CBC模式时，iv_value不为空";
			logger.severe(errInfo);
			throw new SVSException(errInfo, 16842757);
		}
		
		IDTransformC_WID c  = new IDTransformC_WID(div_value,(byte)keytypenum,(byte)keyvernum);
		byte[] divdata = c.Process();
		if (divdata.length != 16)
			throw new SVSException("TransformC错误，结果不是16字节", 16777237);
		//派生对称会话密钥
		byte[] skey = getkey( divdata ,  key_index ,  alg_symm );
		
		//5. 对数据进行解密
		int symmAlg = SVSUtils.transSymmAlg(alg_symm, mode);
		byte[] plainTmp = swi_Decrypt(symmAlg, 0, 0, skey, IV, data);
		byte[] plain = null;
		if("NOPADDING".equalsIgnoreCase(padding))
		{
			plain = plainTmp;
		}		
		else if ("PKCS5PADDING".equalsIgnoreCase(padding) || "PKCS7PADDING".equalsIgnoreCase(padding))
		{
			plain = SVSUtils.delP5Padding(plainTmp);
		}
		else
		{
			String errInfo = String.format("不支持的填充模式[%s]", padding);
			logger.severe(errInfo);
			throw new SVSException(errInfo, 16842757);
		}
		
		return plain;
	}		
	
	@Override
	public byte[] rest_exSymmEncStrfunc(byte[] data, byte[] key , String alg_symm, String mode, String padding, byte[] IV) throws SVSException {
		
		//参数null或length=0判断
		if(data == null || data.length == 0) 
		{
			String errInfo = "原文数据为空或者长度为0";
			logger.severe(errInfo);
			throw new SVSException(errInfo, 16842757);
		}
		
		if(key == null || key.length == 0 ) 
		{
			String errInfo = "对称密钥为空或长度为0";
			logger.severe(errInfo);
			throw new SVSException(errInfo, 16842757);
		}
		
		if(alg_symm == null || alg_symm.length() == 0 ) 
		{
			String errInfo = "对称算法类型为空或长度为0";
			logger.severe(errInfo);
			throw new SVSException(errInfo, 16842757);
		}
		
		if(mode == null || mode.length() == 0 ) 
		{
			String errInfo = "对称算法模式为空或长度为0";
			logger.severe(errInfo);
			throw new SVSException(errInfo, 16842757);
		}
		
		if(padding == null || padding.length() == 0 ) 
		{
			String errInfo = "填充模式为空或长度为0";
			logger.severe(errInfo);
			throw new SVSException(errInfo, 16842757);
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
			throw new SVSException(errInfo, 16842757);
		}

		if("CBC".equalsIgnoreCase(mode) && (IV == null || IV.length == 0))
		{
			String errInfo = "参数错误：CBC模式时，iv_value不为空";
			logger.severe(errInfo);
			throw new SVSException(errInfo, 16842757);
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
			dataPadding = SVSUtils.addP5Padding(symmAlg, data);
		}
		else
		{
			String errInfo = String.format("不支持的填充模式[%s]", padding);
			logger.severe(errInfo);
			throw new SVSException(errInfo, 16842757);
		}

		//4. 调用对称加密
		byte[] cipher = swi_Encrypt(symmAlg, 0, 0, key, IV, dataPadding);	
		
		return cipher;
	}
	
	@Override
	public byte[] rest_exSymmDecStrfunc(byte[] data, byte[] key , String alg_symm, String mode, String padding,  byte[] IV) throws SVSException {
		//参数null或length=0判断
		if(data == null || data.length == 0) 
		{
			String errInfo = "加密结果为空或者长度为0";
			logger.severe(errInfo);
			throw new SVSException(errInfo, 16842757);
		}
		
		if(key == null || key.length == 0 ) 
		{
			String errInfo = "对称密钥为空或长度为0";
			logger.severe(errInfo);
			throw new SVSException(errInfo, 16842757);
		}
		
		if(alg_symm == null || alg_symm.length() == 0 ) 
		{
			String errInfo = "对称算法类型为空或长度为0";
			logger.severe(errInfo);
			throw new SVSException(errInfo, 16842757);
		}
		
		if(mode == null || mode.length() == 0 ) 
		{
			String errInfo = "对称算法模式为空或长度为0";
			logger.severe(errInfo);
			throw new SVSException(errInfo, 16842757);
		}
		
		if(padding == null || padding.length() == 0 ) 
		{
			String errInfo = "填充模式为空或长度为0";
			logger.severe(errInfo);
			throw new SVSException(errInfo, 16842757);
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
			throw new SVSException(errInfo, 16842757);
		}

		if("CBC".equalsIgnoreCase(mode) && (IV == null || IV.length == 0))
		{
			String errInfo = "参数错误：CBC模式时，iv_value不为空";
			logger.severe(errInfo);
			throw new SVSException(errInfo, 16842757);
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
			plain = SVSUtils.delP5Padding(plainTmp);
		}
		else
		{
			String errInfo = String.format("不支持的填充模式[%s]", padding);
			logger.severe(errInfo);
			throw new SVSException(errInfo, 16842757);
		}
		
		return plain;
	}

	@Override
	public byte[] rest_symmEncStrfunc(byte[] data, int keyIndex , String alg_symm, String mode, String padding, byte[] IV) throws SVSException {
		
		//参数null或length=0判断
		if(data == null || data.length == 0) 
		{
			String errInfo = "原文数据为空或者长度为0";
			logger.severe(errInfo);
			throw new SVSException(errInfo, 16842757);
		}
		
		if(keyIndex < 1) 
		{
			String errInfo = String.format("对称密钥索引错误[%d]", keyIndex);
			logger.severe(errInfo);
			throw new SVSException(errInfo, 16842757);
		}
		
		if(alg_symm == null || alg_symm.length() == 0 ) 
		{
			String errInfo = "对称算法类型为空或长度为0";
			logger.severe(errInfo);
			throw new SVSException(errInfo, 16842757);
		}
		
		if(mode == null || mode.length() == 0 ) 
		{
			String errInfo = "对称算法模式为空或长度为0";
			logger.severe(errInfo);
			throw new SVSException(errInfo, 16842757);
		}
		
		if(padding == null || padding.length() == 0 ) 
		{
			String errInfo = "填充模式为空或长度为0";
			logger.severe(errInfo);
			throw new SVSException(errInfo, 16842757);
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
			throw new SVSException(errInfo, 16842757);
		}

		if("CBC".equalsIgnoreCase(mode) && (IV == null || IV.length == 0))
		{
			String errInfo = "参数错误：CBC模式时，iv_value不为空";
			logger.severe(errInfo);
			throw new SVSException(errInfo, 16842757);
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
			dataPadding = SVSUtils.addP5Padding(symmAlg, data);
		}
		else
		{
			String errInfo = String.format("不支持的填充模式[%s]", padding);
			logger.severe(errInfo);
			throw new SVSException(errInfo, 16842757);
		}

		//4. 调用对称加密
		byte[] cipher = swi_Encrypt(symmAlg, 1, keyIndex, null, IV, dataPadding);	
		
		return cipher;
	}

	@Override
	public byte[] rest_symmDecStrfunc(byte[] data, int keyIndex , String alg_symm, String mode, String padding,  byte[] IV) throws SVSException {
		//参数null或length=0判断
		if(data == null || data.length == 0) 
		{
			String errInfo = "加密结果为空或者长度为0";
			logger.severe(errInfo);
			throw new SVSException(errInfo, 16842757);
		}
		
		if(keyIndex < 1) 
		{
			String errInfo = String.format("对称密钥索引错误[%d]", keyIndex);
			logger.severe(errInfo);
			throw new SVSException(errInfo, 16842757);
		}
		
		if(alg_symm == null || alg_symm.length() == 0 ) 
		{
			String errInfo = "对称算法类型为空或长度为0";
			logger.severe(errInfo);
			throw new SVSException(errInfo, 16842757);
		}
		
		if(mode == null || mode.length() == 0 ) 
		{
			String errInfo = "对称算法模式为空或长度为0";
			logger.severe(errInfo);
			throw new SVSException(errInfo, 16842757);
		}
		
		if(padding == null || padding.length() == 0 ) 
		{
			String errInfo = "填充模式为空或长度为0";
			logger.severe(errInfo);
			throw new SVSException(errInfo, 16842757);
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
			throw new SVSException(errInfo, 16842757);
		}

		if("CBC".equalsIgnoreCase(mode) && (IV == null || IV.length == 0))
		{
			String errInfo = "参数错误：CBC模式时，iv_value不为空";
			logger.severe(errInfo);
			throw new SVSException(errInfo, 16842757);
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
			plain = SVSUtils.delP5Padding(plainTmp);
		}
		else
		{
			String errInfo = String.format("不支持的填充模式[%s]", padding);
			logger.severe(errInfo);
			throw new SVSException(errInfo, 16842757);
		}
		
		return plain;
	}
}
