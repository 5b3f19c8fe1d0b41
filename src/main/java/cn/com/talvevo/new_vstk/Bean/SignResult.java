/*
 * Holds signature output bytes, copied on construction, set and get so the caller's array and the
 * stored copy stay independent.
 */
package cn.com.talvevo.new_vstk.Bean;

import java.io.Serializable;

/*
 * sign result,include signed data and certinfo
 * 
 */
public class SignResult extends BasicCertResult implements Serializable {

	private static final long serialVersionUID = -6305924877774472009L;
	private byte[] signData = new byte[0];

	/**
	 * Leaves signData as an empty array rather than null.
	 */
	public SignResult() {
	};

	public SignResult(byte[] signData) {
		this.signData = signData.clone();
	}

	public byte[] getSignData() {
		return signData.clone();
	}

	public void setSignData(byte[] signData) {
		this.signData = signData.clone();
	}
}
