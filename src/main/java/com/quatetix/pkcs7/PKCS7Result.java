/*
 * Mutable holder of one PKCS#7 result with no logic: each field has a getter and a setter, nothing
 * is checked, and arrays and objects are stored and returned by reference, so changes the caller
 * makes show through.
 */
package com.quatetix.pkcs7;

import java.security.cert.X509Certificate;

/**
 * PKCS7验签、解密的结果
 */
public class PKCS7Result {

	private boolean valid;
	/**
	 * Kept apart from x509Certificate; setting one never updates the other.
	 */
	private byte[] certificate;
	private X509Certificate x509Certificate;
	private byte[] signature;
	/**
	 * The three OID fields are plain strings, stored as given without parsing.
	 */
	private String digestAlgorithmOID;
	private String signatureAlgorithmOID;
	private String encryptAlgorithmOID;
	/**
	 * plain and cipher are independent of each other, and each stays null until it is set.
	 */
	private byte[] plain;
	private byte[] cipher;

	/**
	 * False until setValid(true) is called, since false is the boolean default.
	 */
	public boolean isValid() {
		return valid;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}

	public byte[] getCertificate() {
		return certificate;
	}

	public void setCertificate(byte[] certificate) {
		this.certificate = certificate;
	}

	public X509Certificate getX509Certificate() {
		return x509Certificate;
	}

	public void setX509Certificate(X509Certificate x509Certificate) {
		this.x509Certificate = x509Certificate;
	}

	public byte[] getSignature() {
		return signature;
	}

	public void setSignature(byte[] signature) {
		this.signature = signature;
	}

	public String getDigestAlgorithmOID() {
		return digestAlgorithmOID;
	}

	public void setDigestAlgorithmOID(String digestAlgorithmOID) {
		this.digestAlgorithmOID = digestAlgorithmOID;
	}

	public String getSignatureAlgorithmOID() {
		return signatureAlgorithmOID;
	}

	public void setSignatureAlgorithmOID(String signatureAlgorithmOID) {
		this.signatureAlgorithmOID = signatureAlgorithmOID;
	}

	public String getEncryptAlgorithmOID() {
		return encryptAlgorithmOID;
	}

	public void setEncryptAlgorithmOID(String encryptAlgorithmOID) {
		this.encryptAlgorithmOID = encryptAlgorithmOID;
	}

	public byte[] getPlain() {
		return plain;
	}

	public void setPlain(byte[] plain) {
		this.plain = plain;
	}

	public byte[] getCipher() {
		return cipher;
	}

	public void setCipher(byte[] cipher) {
		this.cipher = cipher;
	}
}
