/*
 * Holds a time-stamp result's identifier and token bytes, both null until set.
 */
package cn.com.talvevo.new_vstk.Bean;

/*
 * result of tsa
 * 
 */
public class TsaResult extends BasicResult{

	private String sid =null;
	private byte[] tsaData =null;

	public String getSid() {
		return sid;
	}

	public void setSid(String sid) {
		this.sid = sid;
	}

	/**
	 * Returns null when nothing was stored, otherwise a copy.
	 */
	public byte[] getTsaData() {
		return tsaData == null ? null : tsaData.clone();
	}

	/**
	 * Requires a non-null array because clone is called on it.
	 */
	public void setTsaData(byte[] tsaData) {
		this.tsaData = tsaData.clone();
	}
}
