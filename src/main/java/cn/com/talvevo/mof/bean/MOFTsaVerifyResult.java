/*
 * Wraps a timestamp verification result, adding a server info field the caller can set. Digest
 * algorithm, signing times, content, certificate details and status are all forwarded to the
 * object given to the one-argument constructor, so those getters need a wrapped instance; server
 * info is kept here and is not read from the wrapped result.
 */
package cn.com.talvevo.mof.bean;

import cn.com.talvevo.new_vstk.Bean.VerifyTsaResult;

import java.util.Date;

public class MOFTsaVerifyResult extends VerifyTsaResult {
	private String serverInfo;

	public String getServerInfo() {
		return serverInfo;
	}

	public void setServerInfo(String serverInfo) {
		this.serverInfo = serverInfo;
	}

	public MOFTsaVerifyResult() {
		super();
	}

	/**
	 * Declared after the constructors but set only by the wrapping constructor; the no-argument
	 * constructor leaves it null.
	 */
	private VerifyTsaResult result;

	public MOFTsaVerifyResult(VerifyTsaResult result) {
		this.result = result;
	}

	@Override
	public String getDigestAlg() {
		return result.getDigestAlg();
	}

	@Override
	public Date getSignedTime() {
		return result.getSignedTime();
	}

	@Override
	public Date getSignedTimeByMS() {
		return result.getSignedTimeByMS();
	}

	@Override
	public byte[] getContent() {
		return result.getContent();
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
