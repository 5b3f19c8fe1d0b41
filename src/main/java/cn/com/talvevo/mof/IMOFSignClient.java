package cn.com.talvevo.mof;

import cn.com.talvevo.mof.bean.MOFDecryptResult;
import cn.com.talvevo.mof.bean.MOFEnvelopResult;
import cn.com.talvevo.mof.bean.MOFSignResult;
import cn.com.talvevo.mof.bean.MOFVerifyResult;
import cn.com.talvevo.new_vstk.Bean.CertParams;
import cn.com.talvevo.new_vstk.exception.NewCSSException;

/**
 * These are the operations MOFClient forwards to unchanged, and each one reports failure through
 * NewCSSException. verifySign receives no certificate parameters, while p1Verify also receives
 * CertParams. Arguments are passed on with no null or empty checks at the MOFClient level, so
 * handling of those cases belongs to the implementation.
 */
public interface IMOFSignClient {
	/**
	 * 功能：使用指定证书编号对指定数据进行数字签名操作
	 * @param certId:证书编号
	 * @param plain:待签名数据
	 * @return MOFSignResult：返回签名结果实例
	 * @throws NewCSSException
	 */
	public MOFSignResult sign(String certId, byte[] plain) throws NewCSSException;
	/**
	 * 功能：验证指定数据的数字签名
	 * @param signData:数字签名密文
	 * @param plain:待验签数据
	 * @return MOFVerifyResult：返回验签结果实例
	 * @throws NewCSSException
	 */
	public MOFVerifyResult verifySign(byte[] signData, byte[] plain) throws NewCSSException;
	/**
	 * 功能：使用指定证书编号对指定明文数据进行数字信封加密操作
	 * @param certIds:证书编号列表
	 * @param plain:待加密的明文数据
	 * @return MOFEnvelopResult：返回信封加密结果实例
	 * @throws NewCSSException
	 */
	public MOFEnvelopResult encryptEnvelop(String []certIds,byte[]plain) throws NewCSSException;
	/**
	 * 功能：对指定数字信封密文数据进行解密操作
	 * @param envelopData:待解密的数字信封密文
	 * @return MOFDecryptResult：返回数字信封解密结果
	 * @throws NewCSSException
	 */
	public MOFDecryptResult decryptEnvelop(byte[] envelopData) throws NewCSSException;
	/**
	 * 功能：使用指定证书编号对指定数据进行数字签名操作.
	 * @param certId:证书编号
	 * @param plain:待签名数据
	 * @return MOFSignResult：返回签名结果实例
	 * @throws NewCSSException
	 */
	public MOFSignResult p1Sign(String certId, byte[] plain) throws NewCSSException;
	/**
	 * 功能：验证指定数据的数字签名.
	 * @param signData:数字签名密文
	 * @param plain:待验签数据
	 * @param certParams:证书参数列表
	 * @return MOFVerifyResult：返回验签结果实例
	 * @throws NewCSSException
	 */
	public MOFVerifyResult p1Verify(byte[] signData, byte[] plain,CertParams certParams) throws NewCSSException;
}
