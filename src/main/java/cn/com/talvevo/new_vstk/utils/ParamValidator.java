/*
 * Static checks for caller arguments: strings, byte arrays, lists, file paths and suffixes, digest
 * lengths and a few fixed value sets. isNull and isNotNull underlie most checks and treat null and
 * zero length alike. Each failure logs through the shared logger and then throws, so a method that
 * returns has passed. No state is kept besides the logger, and certUseType builds its table on
 * each call.
 */
package cn.com.talvevo.new_vstk.utils;

import cn.com.talvevo.new_vstk.Bean.CertParams;
import cn.com.talvevo.new_vstk.Bean.SymmKeyParams;
import cn.com.talvevo.new_vstk.exception.NewCSSException;

import com.quatetix.device2.bean.GlobalData;
import java.util.logging.Logger;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Static argument checks. Each failure is logged at severe level and thrown as a NewCSSException
 * whose code callers can match on, so keep the codes as they are. Several checks share a code on
 * purpose.
 */
public class ParamValidator {

	/**
	 * Taken from GlobalData when the class loads, so every check logs to the same logger.
	 */
	protected static final Logger logger = GlobalData.log;

	/**
	 * Both null and zero length count as empty.
	 */
	public static boolean isNotNull(String param) {
		// Only length is tested, not content, so " " and "\t" count as present and a blank string
		// passes every isNull-based check.
		if (null != param && param.length()>0) {
			return true;
		}
		return false;
	}

	/**
	 * 是否为空
	 * @param param
	 * @return
	 */
	public static boolean isNull(String param) {
		return !isNotNull(param);
	}

	/**
	 * Arrays follow the same rule: null and new byte[0] are empty, but an array holding one zero
	 * byte is not.
	 */
	public static boolean isNotNull(byte[] param) {
		if (null != param && param.length>0) {
			return true;
		}
		return false;
	}

	/**
	 * 是否为空
	 * @param param
	 * @return
	 */
	public static boolean isNull(byte[] param) {
		return !isNotNull(param);
	}

	/**
	 * 唯一标识不允许为空
	 * @param uniqueId
	 * @throws NewCSSException
	 */
	public static void validateUniqueId(String uniqueId) throws NewCSSException {
		if (isNull(uniqueId)) {
			logger.severe("参数不合法，唯一标识输入为空！");
			throw new NewCSSException("-10703103", "参数不合法，唯一标识输入为空！");
		}
	}

	/**
	 * 校验类型只能为 certId 或 issuerDNAndSN
	 * @param type
	 * @throws NewCSSException
	 */
	public static void validateType(String type) throws NewCSSException {
		// Unlike the algorithm check, this comparison is case-sensitive, and null is rejected.
		if (!"certId".equals(type) && !"issuerDNAndSN".equals(type)) {
			// For example, "CertId" or " certId" fails; only the two exact spellings pass.
			logger.severe("参数不合法，校验类型输入错误！");
			throw new NewCSSException("-10703107", "参数不合法，校验类型输入错误！");
		}
	}


	/**
	 * 获取证书时，证书用途不允许为空且须为合法取值
	 * @param certUse
	 * @throws NewCSSException
	 */
	public static void validateCertUse(String certUse) throws NewCSSException {
		// This check runs first, so toLowerCase below never sees null. Null and "" both give
		// -10701118.
		if (isNull(certUse)) {
			logger.severe("参数不合法，获取证书接口中证书用途参数为空！");
			throw new NewCSSException("-10701118", "参数不合法，获取证书接口中证书用途参数为空！");
		}
		// The value is lower-cased before lookup, so "SIGN" is accepted. An unknown key gives null
		// from the map, which isNull treats as empty, so it is rejected.
		if (isNull(certUseType().get(certUse.toLowerCase()))) {
			logger.severe("参数不合法，获取证书接口中证书用途参数输入错误！certUse=" + certUse);
			throw new NewCSSException("-10701119", "参数不合法，获取证书接口中证书用途参数输入错误！certUse=" + certUse);
		}
	}

	/**
	 * 获取证书时，非对称算法只能为 rsa 或 sm2
	 * @param asymmAlg
	 * @throws NewCSSException
	 */
	public static void validateAsymmAlg(String asymmAlg) throws NewCSSException {
		// The comparison ignores case, so "RSA" passes. A null value matches neither name and is
		// rejected.
		if (!"rsa".equalsIgnoreCase(asymmAlg) && !"sm2".equalsIgnoreCase(asymmAlg)) {
			// Only these two names pass, unlike ConfigValidator.checkAsymmalgIsGM, which allows
			// sm2 alone.
			logger.severe("参数不合法，获取证书接口中非对称算法参数输入错误！asymmAlg=" + asymmAlg);
			throw new NewCSSException("-10701120", "参数不合法，获取证书接口中非对称算法参数输入错误！asymmAlg=" + asymmAlg);
		}
	}

	/**
	 * 证书别名不允许为空
	 * @param certId
	 * @throws NewCSSException
	 */
	public static void validateCertId(String certId) throws NewCSSException {
		if (isNull(certId)) {
			logger.severe("参数不合法，证书别名输入为空！");
			throw new NewCSSException("-10703102", "参数不合法，证书别名输入为空！");
		}
	}

    /**
     * 证书别名不允许为空
     * @param certIds
     * @throws NewCSSException
     */
    public static void validateCertIds(String[] certIds) throws NewCSSException {
        // Only the array itself is checked. Null or empty elements pass.
        if (certIds == null || certIds.length <= 0) {
            // Shares code and message with validateCertId, so a missing single id and a missing id
            // list look the same.
            logger.severe("参数不合法，证书别名输入为空！");
            throw new NewCSSException("-10703102", "参数不合法，证书别名输入为空！");
        }
    }

	public static void validateCertParamsArr(CertParams[] certInfos) throws NewCSSException{
		// This code is in the underscore form, unlike the negative-number codes used nearby.
		if(certInfos==null || certInfos.length<=0){
			logger.severe("参数不合法，证书信息不能为空");
			throw new NewCSSException("_1090000d", "参数不合法，证书信息不能为空");
		}
	}

	/**
	 * 原文不能为空
	 * @param plain
	 * @throws NewCSSException
	 */
	public static void validatePlain(byte[] plain) throws NewCSSException {
		if (isNull(plain)) {
			logger.severe("参数不合法，原文输入为空！");
			throw new NewCSSException("-10701001", "参数不合法，原文输入为空！");
		}	
	}

	/**
	 * 原文文件的全路径不能为空
	 * @param plainPath
	 * @throws NewCSSException
	 */
	public static void validatePlainPath(String plainPath) throws NewCSSException {
		// Empty paths and paths that do not exist share one code. exists() is also true for a
		// directory, so a directory path passes.
		if (isNull(plainPath) || !new File(plainPath).exists()) {
			logger.severe("参数不合法，原文文件的全路径不能为空！");
			throw new NewCSSException("-10703110", "参数不合法，原文文件的全路径不能为空！");
		}
	}
	
	/**
	 * 签名或者加密的结果不能为空
	 * @param result
	 * @throws NewCSSException
	 */
	public static void validateResult(byte[] result) throws NewCSSException {
		if (isNull(result)) {
			logger.severe("签名或加密的结果不能为空");
			throw new NewCSSException("-10701109", "签名或加密的结果不能为空");
		}
	}
	
	public static void validateResultList(List<byte[]> result) throws NewCSSException {
		// Elements are not inspected, so a list holding one null or empty array passes.
		if (result == null || result.size() == 0) {
			logger.severe("签名或加密的结果不能为空");
			throw new NewCSSException("-10701109", "签名或加密的结果不能为空");
		}
	}

	public static void validateECCType(String eccType) throws NewCSSException {
		if(isNull(eccType)){
			// Only presence is checked; any non-empty value passes.
			logger.severe("签名时 ECC类型不能为空");
			throw new NewCSSException("-10701116", "签名时 ECC类型不能为空");
		}
	}
	
	/**
	 * The String form of validateResult, with the same code and message.
	 */
	public static void validateResult(String result) throws NewCSSException {
		if (isNull(result)) {
			logger.severe("签名或加密的结果不能为空");
			throw new NewCSSException("-10701109", "签名或加密的结果不能为空");
		}
	}

	/**
	 * 签名或者加密的结果文件不能为空
	 * @param resultPath
	 * @throws NewCSSException
	 */
	public static void validateResultPath(String resultPath) throws NewCSSException {
		// As in validatePlainPath, a missing path and an empty one give the same code, -10701110.
		if (isNull(resultPath) || !new File(resultPath).exists()) {
			logger.severe("签名或加密的结果文件不能为空");
			throw new NewCSSException("-10701110", "签名或加密的结果文件不能为空");
		}
	}
	
	/**
	 * CertParams证书标识不能为空
	 * @param certParams
	 * @throws NewCSSException
	 */
	public static void validateCertParams(CertParams certParams) throws NewCSSException {
		// Only certInfo is checked; the mode from getCertMode is not validated here.
		if (certParams == null || isNull(certParams.getCertInfo())) {
			logger.severe("参数不合法：使用证书标识（颁发者加序列号或证书实体）为空！");
			throw new NewCSSException("-10703210", "参数不合法：使用证书标识（颁发者加序列号或证书实体）为空！");
		}
	}
	
	/**
	 * SymmKeyParams密钥不能为空
	 * @param symmParams
	 * @throws NewCSSException
	 */
	public static void validateSymmKeyParams(SymmKeyParams symmParams) throws NewCSSException {
		// A null params object and a null or empty key give the same code.
		if (symmParams == null || isNull(symmParams.getSymmKey())) {
			logger.severe("加解密的密钥不能为空");
			throw new NewCSSException("-10701111", "加解密的密钥不能为空");
		}
	}

	/**
	 * 原文不能为空
	 * @param plain
	 * @throws NewCSSException
	 */
	public static void validateListPlain(List<byte[]> plain) throws NewCSSException {
		// Same code as validatePlain, so a null list, an empty list and an empty array are
		// reported alike. Elements are not checked.
		if (plain == null || plain.size() == 0) {
			logger.severe("参数不合法，原文输入为空！");
			throw new NewCSSException("-10701001", "参数不合法，原文输入为空！");
		}	
	}

	/**
	 * 证书用途合法取值表
	 * @return
	 */
	private static Map<String, String> certUseType(){
		// A new map is built on every call. Keys and values are the same, and only whether a key
		// is present matters.
		Map<String, String> map = new HashMap<String, String>();
		// Keys must be lower case, because validateCertUse lower-cases the input before lookup.
		map.put("sign", "sign");
		map.put("verify", "verify");
		map.put("encrypt", "encrypt");
		map.put("decrypt", "decrypt");
		return map;
	}
	
	/**
	 * 印章标识不能为空
	 * @param sealId
	 * @throws NewCSSException
	 */
	public static void validateSealId(String sealId) throws NewCSSException {
		// Uses an underscore-prefixed code, like the PDF checks below.
		if (isNull(sealId)) {
			logger.severe("参数不合法，印章标识不能为空！");
			throw new NewCSSException("_11200001", "参数不合法，印章标识不能为空！");
		}
	}
	
	/**
	 * 摘要值不能为空，且长度须为 128/160/224/256/384/512 位
	 * @param hash
	 * @throws NewCSSException
	 */
	public static void validateHashLength(byte[] hash) throws NewCSSException {
		// An empty digest reports the same code and message as empty plain text.
		if (isNull(hash)) {
			logger.severe("参数不合法，原文输入为空！");
			throw new NewCSSException("-10701001", "参数不合法，原文输入为空！");
		}
		// Converts bytes to bits. For example, 32 bytes gives 256 and 20 bytes gives 160, and both
		// pass. 33 bytes gives 264 and fails.
		int length = hash.length * 8;
		// The empty branch is the pass case. 48 bytes gives 384 and passes, while 12 bytes gives
		// 96 and falls to the else.
		if (length == 128 || length == 160 || length == 224 || length == 256 || length == 384 || length == 512) {
		} else {
			logger.severe("参数不合法，摘要值长度不合法！");
			throw new NewCSSException("-10701122", "参数不合法，摘要值长度不合法！");
		}
	}
	
	/**
	 * 校验pdf文档格式及大小
	 */
	public static void validatePdfPath(String pdfPath) throws NewCSSException{
		// The dot is escaped because split takes a regex. The last segment must be exactly "pdf"
		// in lower case, so "a.PDF" fails. A null path throws NullPointerException before any
		// check runs.
		String[] split = pdfPath.split("\\.");
		//格式判断
		if(!split[split.length - 1].equals("pdf")){
			// Reached when the last dot-separated segment is not "pdf". split drops trailing empty
			// strings, so "a.pdf." does not get here, and neither does a dotless path named "pdf".
			// A path of only dots, such as ".", gives an empty array and throws
			// ArrayIndexOutOfBoundsException first.
			logger.severe("签章文档不符合格式要求，请提供PDF文档");
			throw new NewCSSException("_11100004", "签章文档不符合格式要求，请提供PDF文档");
		}
		//大小判断
		File file = new File(pdfPath);
		// The limit is 10 × 1024 × 1024 = 10485760 bytes. File.length() returns 0 for a missing
		// file, so this test alone does not prove the file exists.
		if(file.length() > 1024 * 1024 * 10){
			// Reached only after the suffix test passes. A file of exactly 10485760 bytes is still
			// accepted, because the test is strictly greater than.
			logger.severe("参数不合法，不支持大于10M的pdf文档！");
			throw new NewCSSException("_11100005", "参数不合法，不支持大于10M的pdf文档！");
		}
	}
	
	/**
	 * 校验输出pdf文档格式
	 */
	public static void validateOutPdfPath(String outPdfPath) throws NewCSSException{
		// Checks the suffix only: the output file need not exist and its size is not checked. The
		// same split rules as in validatePdfPath apply.
		String[] split = outPdfPath.split("\\.");
		//格式判断
		if(!split[split.length - 1].equals("pdf")){
			logger.severe("参数不合法，只能保存为pdf格式的文档！");
			throw new NewCSSException("_11100003", "参数不合法，只能保存为pdf格式的文档！");
		}
	}
	
	/**
	 * 校验待验证信封或对称加密数据文件后缀
	 */
	public static void validateEnvEncSuffix(String envelopPath, String symmEncryptPath) throws NewCSSException{
		
		// A null path makes the File constructor throw NullPointerException before any check.
		File envelopFile = new File(envelopPath);
		File symmEncryptFile = new File(symmEncryptPath);
		
		// Both files must exist before their suffixes are checked. If either is missing, the code
		// is -10700010.
		if(!(envelopFile.exists() && symmEncryptFile.exists())){
			logger.severe("文件不存在！");
			// The code is the same whichever file is missing, and the message does not say which
			// one.
			throw new NewCSSException("-10700010", "文件不存在！");
		}else{
			// getName drops the directories, so a dot in a folder name does not affect the suffix.
			String envelopFileName = envelopFile.getName();
			String symmEncryptFileName = symmEncryptFile.getName();
			// When the name has no dot, lastIndexOf gives -1, so the whole name is taken as the
			// suffix.
			String envelopSuffix = envelopFileName.substring(envelopFileName.lastIndexOf(".")+1);
			String symmEncryptSuffix = symmEncryptFileName.substring(symmEncryptFileName.lastIndexOf(".")+1);
			
			// Argument order matters. The first file must end in "env" and the second in "enc",
			// with exact case.
			if("env".equals(envelopSuffix) && "enc".equals(symmEncryptSuffix)){
				
			}else{
				// A file named just "env" has no dot, so its whole name is the suffix and it
				// passes; "a.ENV" fails here.
				logger.severe("验证信封或对称加密数据文件失败！");
				throw new NewCSSException("-10700008", "验证信封或对称加密数据文件失败！");
			}
			
		}
	}
	
}
