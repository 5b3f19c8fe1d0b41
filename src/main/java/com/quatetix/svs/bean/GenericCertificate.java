package com.quatetix.svs.bean;

/**
 * Holder of a certificate, as P7VerifyData keeps it.
 */
public class GenericCertificate {
  private byte[] encoded;

  public byte[] getEncoded() { return encoded; }
  public void setEncoded(byte[] encoded) { this.encoded = encoded; }
}
