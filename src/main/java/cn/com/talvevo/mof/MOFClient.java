package cn.com.talvevo.mof;

import cn.com.talvevo.mof.bean.MOFDecryptResult;
import cn.com.talvevo.mof.bean.MOFEnvelopResult;
import cn.com.talvevo.mof.bean.MOFSignResult;
import cn.com.talvevo.mof.bean.MOFVerifyResult;
import cn.com.talvevo.new_vstk.Bean.CertParams;
import cn.com.talvevo.new_vstk.exception.NewCSSException;

/**
 * This facade forwards every call to the IMOFSignClient built by MOFClientFactory. It adds no
 * checks of its own, and results and exceptions pass through unchanged.
 */
public class MOFClient {
	/**
	 * Assigned only in the constructor and never reassigned afterwards.
	 */
	private IMOFSignClient client;
	
	/**
	 * 构造函数
	 * @param path:PKI接入配置文件的路径
	 * @throws NewCSSException
	 */
	public MOFClient(String path) throws NewCSSException {
		// Any NewCSSException from building the client propagates out of the constructor, so no
		// MOFClient exists without a client. The factory never returns null.
		client = MOFClientFactory.newInstance(path);
	}
	
	/**
	 * 功能：使用指定证书编号对指定数据进行数字签名操作
	 * @param certId:证书编号
	 * @param plain:待签名数据
	 * @return MOFSignResult：返回签名结果实例
	 * @throws NewCSSException
	 */
	public MOFSignResult sign(String certId, byte[] plain) throws NewCSSException {
		// Null or empty arguments are not checked here; how they are handled is up to the client
		// implementation.
		return client.sign(certId, plain);
	}

	/**
	 * 功能：验证指定数据的数字签名
	 * @param signData:数字签名密文
	 * @param plain:待验签数据
	 * @return MOFVerifyResult：返回验签结果实例
	 * @throws NewCSSException
	 */
	public MOFVerifyResult verifySign(byte[] signData, byte[] plain) throws NewCSSException {
		return client.verifySign(signData, plain);
	}

	/**
	 * 功能：使用指定证书编号对指定明文数据进行数字信封加密操作
	 * @param certIds:证书编号列表
	 * @param plain:待加密的明文数据
	 * @return MOFEnvelopResult：返回信封加密结果实例
	 * @throws NewCSSException
	 */
	public MOFEnvelopResult encryptEnvelop(String certIds[], byte[] plain) throws NewCSSException {
		return client.encryptEnvelop(certIds, plain);
	}

	/**
	 * 功能：对指定数字信封密文数据进行解密操作
	 * @param envelopData:待解密的数字信封密文
	 * @return MOFDecryptResult：返回数字信封解密结果
	 * @throws NewCSSException
	 */
	public MOFDecryptResult decryptEnvelop(byte[] envelopData) throws NewCSSException {
		return client.decryptEnvelop(envelopData);
	}
	
	/**
	 * 功能：使用指定证书编号对指定数据进行数字签名操作.
	 * @param certId:证书编号
	 * @param plain:待签名数据
	 * @return MOFSignResult：返回签名结果实例
	 * @throws NewCSSException
	 */
	public MOFSignResult p1Sign(String certId, byte[] plain) throws NewCSSException {
		return client.p1Sign(certId, plain);
	}

	/**
	 * 功能：验证指定数据的数字签名.
	 * @param signData:数字签名密文
	 * @param plain:待验签数据
	 * @param certParams:证书参数列表
	 * @return MOFVerifyResult：返回验签结果实例
	 * @throws NewCSSException
	 */
	public MOFVerifyResult p1Verify(byte[] signData, byte[] plain, CertParams certParams) throws NewCSSException {
		return client.p1Verify(signData, plain, certParams);
	}

}
