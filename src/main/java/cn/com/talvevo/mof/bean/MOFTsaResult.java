/*
 * Wraps a timestamp result so it can stand in for a TsaResult, forwarding the id, timestamp bytes
 * and status getters to the object passed to the one-argument constructor; the no-argument
 * constructor leaves that object null.
 */
package cn.com.talvevo.mof.bean;

import cn.com.talvevo.new_vstk.Bean.TsaResult;

public class MOFTsaResult extends TsaResult {

	public MOFTsaResult() {
		super();
	}

	private TsaResult result;

	public MOFTsaResult(TsaResult result) {
		this.result = result;
	}

	@Override
	public String getSid() {
		return result.getSid();
	}

	@Override
	public byte[] getTsaData() {
		return result.getTsaData();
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
