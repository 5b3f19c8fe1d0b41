/*
 * Wraps a digital-envelope result from the underlying toolkit so it can stand in for an
 * EnvelopResult. Each overridden getter forwards to the wrapped object given to the one-argument
 * constructor; the no-argument constructor leaves that reference null, so those getters can only
 * be used on a wrapped instance.
 */
package cn.com.talvevo.mof.bean;

import cn.com.talvevo.new_vstk.Bean.EnvelopResult;

public class MOFEnvelopResult extends EnvelopResult {
	private static final long serialVersionUID = 6032559702613134306L;
	/**
	 * Source of every overridden value, set once by the wrapping constructor.
	 */
	private EnvelopResult result;

	public MOFEnvelopResult() {
		super();
	}

	public MOFEnvelopResult(EnvelopResult result) {
		this.result = result;
	}

	@Override
	public byte[] getEnvelopData() {
		return result.getEnvelopData();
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
