/*
 * Extends the JDK certificate selector with an extra key identifier byte array and gives selectors
 * value semantics. equals and hashCode both combine that key identifier with the selector's
 * subject key identifier, serial number and issuer string, so two selectors set to the same four
 * criteria compare equal and can serve as map keys.
 */
package com.quatetix.cms;

import org.bouncycastle.util.Arrays;

import java.math.BigInteger;
import java.security.cert.X509CertSelector;

/**
 * 接收方的证书选择器，在X509CertSelector的基础上增加密钥标识符。
 */
public class RecipientId extends X509CertSelector {

	byte[] keyIdentifier = null;

	/**
	 * 设置密钥标识符.
	 * 
	 * @param keyIdentifier
	 *            密钥标识符
	 */
	public void setKeyIdentifier(byte[] keyIdentifier) {
		this.keyIdentifier = keyIdentifier;
	}

	public byte[] getKeyIdentifier() {
		return keyIdentifier;
	}

	@Override
	public int hashCode() {
		// XOR-combines the parts; the Bouncy Castle array hash gives 0 for a null array, so an
		// unset field adds nothing.
		int code = Arrays.hashCode(this.keyIdentifier)
				^ Arrays.hashCode(this.getSubjectKeyIdentifier());

		BigInteger serialNumber = this.getSerialNumber();
		if (serialNumber != null) {
			code ^= serialNumber.hashCode();
		}

		String issuerAsString = this.getIssuerAsString();
		if (issuerAsString != null) {
			code ^= issuerAsString.hashCode();
		}

		return code;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof RecipientId)) {
			return false;
		}

		RecipientId id = (RecipientId) o;

		return Arrays.areEqual(this.keyIdentifier, id.keyIdentifier)
				&& Arrays.areEqual(this.getSubjectKeyIdentifier(),
						id.getSubjectKeyIdentifier())
				&& (equalsObj(this.getSerialNumber(), id.getSerialNumber()))
				&& (equalsObj(this.getIssuerAsString(), id.getIssuerAsString()));
	}

	private boolean equalsObj(Object a, Object b) {
		// Null-tolerant equality: two nulls match, and a null never matches a value.
		return a != null ? a.equals(b) : b == null;
	}
}
