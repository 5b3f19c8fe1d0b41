/*
 * Wraps a signature verification result and adds a signing time and server info set by the caller.
 * Return data, digest algorithm, nested timestamp result, certificate details and status are
 * forwarded to the object passed to the one-argument constructor; the two added fields are held
 * here rather than in the wrapped result, and the signing time is copied on the way in and out.
 */
package cn.com.talvevo.mof.bean;

import cn.com.talvevo.new_vstk.Bean.VerifyResult;
import cn.com.talvevo.new_vstk.Bean.VerifyTsaResult;

import java.util.Date;

public class MOFVerifyResult extends VerifyResult {
	private static final long serialVersionUID = -6789998388547094423L;

	/**
	 * 签名时间
	 */
	private Date signTime;

	public Date getSignTime() {
		// Returns a copy, or null while unset, so the stored time cannot be changed from outside.
		return signTime==null?null:(Date) signTime.clone();
	}

	public void setSignTime(Date signTime) {
		// Keeps its own copy; a null argument is not accepted because the date is cloned.
		this.signTime = (Date) signTime.clone();
	}

	/**
	 * 服务器信息
	 */
	private String serverInfo;

	public String getServerInfo() {
		return serverInfo;
	}

	public void setServerInfo(String serverInfo) {
		this.serverInfo = serverInfo;
	}

	public MOFVerifyResult() {
		super();
	}

	public MOFVerifyResult(VerifyResult result) {
		this.result = result;
	}

	private VerifyResult result;

	@Override
	public String getReturnData() {
		return result.getReturnData();
	}

	@Override
	public String getDigestAlgID() {
		return result.getDigestAlgID();
	}

	@Override
	public VerifyTsaResult getTsaResult() {
		return result.getTsaResult();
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
