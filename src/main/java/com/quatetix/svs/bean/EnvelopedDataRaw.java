/*
 * Pairs an encrypted key with symmetrically encrypted data; the constructor sets both and the
 * getters return those same array references.
 */
package com.quatetix.svs.bean;

/**
 * 封装SIP协议中EnvelopedData中两个字段的类
 */
public class EnvelopedDataRaw {

  private byte[] encKey;
  /**
   * 用对称密钥加密的数据
   */
  private byte[] encData;

  public EnvelopedDataRaw(byte[] encKey, byte[] encData) {
    this.encKey = encKey;
    this.encData = encData;
  }

  public byte[] getEncKey() {
    return encKey;
  }

  public byte[] getEncData() {
    return encData;
  }
}
