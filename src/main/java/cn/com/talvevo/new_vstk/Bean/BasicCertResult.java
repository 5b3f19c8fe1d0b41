/*
 * Extends BasicResult with certificate details kept as strings, so one serializable object carries
 * both the outcome fields and the certificate they concern.
 */
package cn.com.talvevo.new_vstk.Bean;

/*
 * a result with the certificate it concerns: serial, subject, issuer, validity and the Base64 certificate
 */
public class BasicCertResult extends BasicResult {

	/**
	 * Changing this value makes objects serialized before the change fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	private String sn;
	private String subjectdn;
	private String issure;
	private String notBefore;
	private String notAfter;
	private String dsCert;

	public String getSn() {
		return sn;
	}

	public void setSn(String sn) {
		this.sn = sn;
	}

	public String getSubjectdn() {
		return subjectdn;
	}

	public void setSubjectdn(String subjectdn) {
		this.subjectdn = subjectdn;
	}

	public String getIssure() {
		return issure;
	}

	public void setIssure(String issure) {
		this.issure = issure;
	}

	public String getNotBefore() {
		return notBefore;
	}

	public String getNotAfter() {
		return notAfter;
	}

	public String getDsCert() {
		return dsCert;
	}

	public void setDsCert(String dsCert) {
		this.dsCert = dsCert;
	}
}
