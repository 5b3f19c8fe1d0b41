/*
 * Carries the outcome of processing a protocol message: a result code, signer certificate bytes,
 * parsed signing and encryption certificate info, a hash algorithm value, plaintext and
 * ciphertext. Byte-array fields pass through ByteUtil.getBytes when set and when read.
 * GenericCertificate objects are stored and returned as the same references. No field is validated
 * or defaulted beyond Java's zero and null.
 */
package com.quatetix.svs.bean;

import com.quatetix.swsvs.util.ByteUtil;

/**
 * 封装SIP协议结果的类
 */
public class P7VerifyData {
  // 结果代码
  private int result;

  // 签名证书
  private byte[] signerCert;
  /**
   * 签名证书的信息
   */
  private GenericCertificate signCertInfo;

  /**
   * 加密证书的信息
   */
  private GenericCertificate encCertInfo;
  /**
   * Hash algorithm value kept as a plain int, stored and returned unchanged.
   */
  private int algHash;
  // 明文
  private byte[] plaintext;
  // 密文
  private byte[] ciphertext;

  public int getResult() {
    return result;
  }

  public void setResult(int result) {
    this.result = result;
  }

  public byte[] getSignerCert() {
    return ByteUtil.getBytes(signerCert);
  }

  public void setSignerCert(byte[] signerCert) {
    this.signerCert = ByteUtil.getBytes(signerCert);
  }

  /**
   * 返回签名证书的信息项
   *
   * @return signCertInfo
   */
  public GenericCertificate getSignCertInfo() {
    // Returns the stored reference, so changes the caller makes to it show up in this object.
    return signCertInfo;
  }

  /**
   * 设置签名证书信息
   *
   * @param signCertInfo 证书信息
   */
  public void setSignCertInfo(GenericCertificate signCertInfo) {
    this.signCertInfo = signCertInfo;
  }

  /**
   * 返回加密证书信息项
   *
   * @return encCertInfo
   */
  public GenericCertificate getEncCertInfo() {
    return encCertInfo;
  }

  /**
   * 设置加密证书的信息
   *
   * @param encCertInfo 证书信息
   */
  public void setEncCertInfo(GenericCertificate encCertInfo) {
    this.encCertInfo = encCertInfo;
  }

  public int getAlgHash() {
    return algHash;
  }

  public void setAlgHash(int algHash) {
    this.algHash = algHash;
  }

  public byte[] getPlaintext() {
    return ByteUtil.getBytes(plaintext);
  }

  public void setPlaintext(byte[] plaintext) {
    this.plaintext = ByteUtil.getBytes(plaintext);
  }

  public byte[] getCiphertext() {
    return ByteUtil.getBytes(ciphertext);
  }

  public void setCiphertext(byte[] ciphertext) {
    this.ciphertext = ByteUtil.getBytes(ciphertext);
  }
}
