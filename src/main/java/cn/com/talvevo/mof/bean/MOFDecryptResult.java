/*
 * Wraps a decryption result from the underlying toolkit so it can be passed on as a DecryptResult,
 * adding an encryption time and server info set by the caller. Plain data, algorithms, certificate
 * details and status are forwarded to the object given to the one-argument constructor, so those
 * getters need a wrapped instance; the two added fields live here, not in the wrapped result.
 */
package cn.com.talvevo.mof.bean;

import cn.com.talvevo.new_vstk.Bean.DecryptResult;

import java.util.Date;

/**
 * 通用服务解密结果带解密时间和加密服器信息
 * 
 *
 */
public class MOFDecryptResult extends DecryptResult {

	private static final long serialVersionUID = -2336418733128771590L;

	public MOFDecryptResult() {
		super();
	}

	/**
	 * 加密时间
	 */
	private Date encryptTime;

	public Date getEncryptTime() {
		// Hands out a copy, or null while unset, so callers cannot change the stored time.
		return encryptTime==null?null:(Date) encryptTime.clone();
	}

	public void setEncryptTime(Date encryptTime) {
		// Keeps its own copy of the date; the argument must not be null because it is cloned.
		this.encryptTime = (Date) encryptTime.clone();
	}

	/**
	 * 加密服务器信息
	 */
	private String serverInfo;

	public String getServerInfo() {
		return serverInfo;
	}

	public void setServerInfo(String serverInfo) {
		this.serverInfo = serverInfo;
	}

	private DecryptResult result;

	public MOFDecryptResult(DecryptResult result) {
		this.result = result;
	}

	@Override
	public byte[] getPlainData() {
		return result.getPlainData();
	}

	@Override
	public String getAsymmalg() {
		return result.getAsymmalg();
	}

	@Override
	public String getSymmalg() {
		return result.getSymmalg();
	}

	@Override
	public String getSn() {
		return result.getSn();
	}

	@Override
	public String getSubjectdn() {
		return result.getSubjectdn();
	}

	@Override
	public String getIssure() {
		return result.getIssure();
	}

	@Override
	public String getNotBefore() {
		return result.getNotBefore();
	}

	@Override
	public String getNotAfter() {
		return result.getNotAfter();
	}

	@Override
	public String getDsCert() {
		return result.getDsCert();
	}

	@Override
	public long getErrorCode() {
		return result.getErrorCode();
	}

	@Override
	public String getErrorMsg() {
		return result.getErrorMsg();
	}

	@Override
	public boolean isSuccess() {
		return result.isSuccess();
	}

	@Override
	public String getVersion() {
		return result.getVersion();
	}
}
