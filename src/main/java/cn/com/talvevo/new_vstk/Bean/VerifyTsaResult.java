/*
 * Holds time-stamp verification details; both dates and the content bytes are copied on every get
 * and set, so callers never share the stored objects.
 */
package cn.com.talvevo.new_vstk.Bean;

import java.util.Date;

/*
 * tsa result
 */
public class VerifyTsaResult extends BasicCertResult {

	//digestAlg
	private String digestAlg;
	// signTime,only certify tsa
	private Date signedTime;
	// signTime,include certify tsa or time security tsa
	private Date signedTimeByMS;
	// tsa cotent data
	private byte[] content;

	public String getDigestAlg() {
		return digestAlg;
	}

	public void setDigestAlg(String digestAlg) {
		this.digestAlg = digestAlg;
	}

	/**
	 * Each getter returns null while its field is unset, otherwise a fresh copy.
	 */
	public Date getSignedTime() {
		return signedTime == null ? null : (Date) signedTime.clone();
	}

	/**
	 * Null is not accepted here or in the other setters, because clone is called on the argument
	 * and throws NullPointerException.
	 */
	public void setSignedTime(Date signedTime) {
		this.signedTime = (Date) signedTime.clone();
	}

	public Date getSignedTimeByMS() {
		return signedTimeByMS == null ? null : (Date) signedTimeByMS.clone();
	}

	public void setSignedTimeByMS(Date signedTimeByMS) {
		this.signedTimeByMS = (Date) signedTimeByMS.clone();
	}

	public byte[] getContent() {
		return content == null ? null : content.clone();
	}

	public void setContent(byte[] content) {
		this.content = content.clone();
	}
}
