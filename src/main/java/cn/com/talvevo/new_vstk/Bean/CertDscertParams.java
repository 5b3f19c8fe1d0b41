/*
 * Carries a certificate for the fixed mode "dscert", normalising the certificate text whenever it
 * is stored through the constructor or setter.
 */
package cn.com.talvevo.new_vstk.Bean;

/*
 * create certinfo
 * 
 */
public class CertDscertParams implements CertParams {

	private static final long serialVersionUID = 8784712438971557069L;

	private String certMode = "dscert";

	private String certInfo;

	public CertDscertParams(String certInfo) {
		this.certInfo = formatCert(certInfo);
	}

	public String getCertMode() {
		return certMode;
	}

	public String getCertInfo() {
		return certInfo;
	}

	public void setCertInfo(String certInfo) {
		this.certInfo = formatCert(certInfo);
	}

	/**
	 * Strips line breaks, the PEM marker words and every remaining dash, then trims; "-----BEGIN
	 * CERTIFICATE-----\nMIIB\n-----END CERTIFICATE-----" becomes "MIIB", and null input throws
	 * NullPointerException.
	 */
	private String formatCert(String certInfo) {
		return certInfo.replace("\r", "")
				.replace("\n", "")
				.replace("-BEGIN CERTIFICATE-", "")
				.replace("-END CERTIFICATE-", "").replace("-", "").trim();
	}

}
