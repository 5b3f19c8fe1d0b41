package com.quatetix.svs.bean;

import com.quatetix.device2.Digest;

/**
 * 此类用于存储哈希上下文的内容
 */
public class HashContext {

  private Digest digest;

  /**
   * No check is made on the ID; it is stored exactly as set.
   */
  private int hashAlgorithmID;

  /**
   * Unlike the copying beans, this array is kept and returned by reference, so later changes by
   * the caller show here.
   */
  private byte[] hashContext;

  /**
   * @return digest digest
   */
  public Digest getDigest() {
    return this.digest;
  }

  /**
   * @param digest Digest object
   */
  public void setDigest(Digest digest) {
    this.digest = digest;
  }

  /**
   * @return int algorithm
   */
  public int getHashAlgorithmID() {
    return this.hashAlgorithmID;
  }

  /**
   * @param hashAlgorithmID Digest algorithm
   */
  public void setHashAlgorithmID(int hashAlgorithmID) {
    this.hashAlgorithmID = hashAlgorithmID;
  }

  /**
   * @return byte[] hash context
   */
  public byte[] getHashContext() {
    return hashContext;
  }

  /**
   * @param hashContext byte[]
   */
  public void setHashContext(byte[] hashContext) {
    this.hashContext = hashContext;
  }
}
