package com.quatetix.svs.bean;

import com.quatetix.swsvs.util.ByteUtil;

/**
 * 此类封装了证书的内容
 */
public class UserCert {

  /**
   * 证书
   */
  private byte[] certificate;
  /**
   * 证书用户容器名或设备ID
   */
  private String containerName;
  /**
   * 证书用途
   */
  private int keyUsage;
  /**
   * 证书状态
   */
  private int status;

  /**
   * @return certificate
   */
  public byte[] getCertificate() {
    // Certificate bytes pass through ByteUtil.getBytes on every get and set, and also in the
    // three-argument constructor.
    return ByteUtil.getBytes(certificate);
  }

  /**
   * @param certificate Certificate
   */
  public void setCertificate(byte[] certificate) {
    this.certificate = ByteUtil.getBytes(certificate);
  }

  /**
   * @return containerName
   */
  public String getContainerName() {
    return containerName;
  }

  /**
   * @param containerName Name of Container
   */
  public void setContainerName(String containerName) {
    this.containerName = containerName;
  }

  /**
   * @return keyUsage
   */
  public int getKeyUsage() {
    return keyUsage;
  }

  /**
   * @param keyUsage Key usage of cert
   */
  public void setKeyUsage(int keyUsage) {
    this.keyUsage = keyUsage;
  }

  /**
   * @return int status
   */
  public int getStatus() {
    return status;
  }

  /**
   * @param status Cert status
   */
  public void setStatus(int status) {
    this.status = status;
  }

  /**
   * @param certificate byte[]
   * @param containerName name of container
   * @param keyUsage signing or encrypting
   */
  public UserCert(byte[] certificate, String containerName, int keyUsage) {
    // status is not set here, so it stays 0 until setStatus is called.
    this.certificate = ByteUtil.getBytes(certificate);
    this.containerName = containerName;
    this.keyUsage = keyUsage;
  }

  /**
   * Leaves certificate and containerName null and both keyUsage and status 0.
   */
  public UserCert() {
    this.certificate = null;
    this.containerName = null;
    this.keyUsage = 0;
  }
}
