/*
 * Holds original data and its digest from a PKCS#7 DigestedData, passing each array through
 * ByteUtil.getBytes on both set and get.
 */
package com.quatetix.svs.bean;

import com.quatetix.swsvs.util.ByteUtil;

/**
 * 此类用于封装PKCS#7中的摘要数据（DigestedData）
 */
public class P7DigestedData {

  /**
   * 原始数据
   */
  private byte[] data;

  /**
   * 摘要数据
   */
  private byte[] digest;

  public byte[] getData() {
    return ByteUtil.getBytes(data);
  }

  public void setData(byte[] data) {
    this.data = ByteUtil.getBytes(data);
  }

  public byte[] getDigest() {
    return ByteUtil.getBytes(digest);
  }

  public void setDigest(byte[] digest) {
    this.digest = ByteUtil.getBytes(digest);
  }
}
