/*
 * Models a six-field ASN.1 message encoded as a DER SEQUENCE: version, public key hash, server
 * random, client random cipher, ciphertext and extension info, in that fixed order. getInstance
 * reads one ASN.1 object from bytes and passes it to the sequence constructor, which checks the
 * size and casts each element. toASN1Primitive writes the fields back in the same order. The order
 * in the parsing constructor and in toASN1Primitive must match, or encoded messages would not
 * parse back.
 */
package com.quatetix.svs.bean;

import java.io.IOException;
import java.util.Enumeration;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERUTF8String;

public class SIPMessage extends ASN1Object {

  private ASN1Integer version;
  private DEROctetString publicKeyHash;
  private DEROctetString serverRandom;
  private DEROctetString clientRandomCipher;
  private DEROctetString cipherText;
  private DERUTF8String extInfo;


  /**
   * Stores the given objects as they are, with no null or range checks.
   */
  public SIPMessage(ASN1Integer version, DEROctetString publicKeyHash,
      DEROctetString serverRandom, DEROctetString clientRandomCipher,
      DEROctetString cipherText, DERUTF8String extInfo) {
    this.version = version;
    this.publicKeyHash = publicKeyHash;
    this.serverRandom = serverRandom;
    this.clientRandomCipher = clientRandomCipher;
    this.cipherText = cipherText;
    this.extInfo = extInfo;
  }

  public SIPMessage(ASN1Sequence seq) {
    // Rejects any sequence that does not hold exactly six elements, so the six nextElement calls
    // below cannot run past the end.
    if (seq.size() != 6) {
      throw new IllegalArgumentException("wrong size for SIPMessage");
    }
    Enumeration e = seq.getObjects();
    version = ASN1Integer.getInstance(e.nextElement());
    // The cast needs the element to be a DEROctetString instance; any other octet string type
    // causes a ClassCastException.
    publicKeyHash = (DEROctetString) DEROctetString.getInstance(e.nextElement());
    serverRandom = (DEROctetString) DEROctetString.getInstance(e.nextElement());
    clientRandomCipher = (DEROctetString) DEROctetString.getInstance(e.nextElement());
    cipherText = (DEROctetString) DEROctetString.getInstance(e.nextElement());
    extInfo = (DERUTF8String) DERUTF8String.getInstance(e.nextElement());
  }

  public static SIPMessage getInstance(byte[] envelopedData) throws IOException {
    // Reads only the first ASN.1 object and ignores trailing bytes. A top-level value that is not
    // a sequence throws ClassCastException. Empty input makes readObject return null, which then
    // fails in the constructor.
    ASN1InputStream ais = new ASN1InputStream(envelopedData);
    try {
      return new SIPMessage((ASN1Sequence) ais.readObject());
    } finally {
      // A close failure is only printed, so it never replaces the parse result or an exception
      // thrown while parsing.
      try {
        ais.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * @return version
   */
  public ASN1Integer getVersion() {
    return version;
  }

  /**
   * 设置版本
   *
   * @param version
   */
  public void setVersion(ASN1Integer version) {
    this.version = version;
  }

  /**
   * @return publicKeyHash
   */
  public DEROctetString getPublicKeyHash() {
    return publicKeyHash;
  }

  /**
   * 设置公钥的hash
   *
   * @param publicKeyHash
   */
  public void setPublicKeyHash(DEROctetString publicKeyHash) {
    this.publicKeyHash = publicKeyHash;
  }

  /**
   * @return serverRandom
   */
  public DEROctetString getServerRandom() {
    return serverRandom;
  }

  /**
   * 设置服务器随机数
   *
   * @param serverRandom
   */
  public void setServerRandom(DEROctetString serverRandom) {
    this.serverRandom = serverRandom;
  }

  /**
   * @return clientRandomCipher
   */
  public DEROctetString getClientRandomCipher() {
    return clientRandomCipher;
  }

  /**
   * @param clientRandomCipher
   */
  public void setClientRandomCipher(DEROctetString clientRandomCipher) {
    this.clientRandomCipher = clientRandomCipher;
  }

  /**
   * @return cipherText
   */
  public DEROctetString getCipherText() {
    return cipherText;
  }

  /**
   * @param cipherText Der Octet String
   */
  public void setCipherText(DEROctetString cipherText) {
    this.cipherText = cipherText;
  }

  /**
   * @return extInfo
   */
  public DERUTF8String getExtInfo() {
    return extInfo;
  }

  /**
   * @param extInfo DERUTF8String:扩展信息
   */
  public void setExtInfo(DERUTF8String extInfo) {
    this.extInfo = extInfo;
  }

  /**
   * ASN.1 构造，实现ASN1Object抽象类中的方法
   */
  @Override
  public ASN1Primitive toASN1Primitive() {
    // Adds the fields in the order the sequence constructor reads them, so an encoded message
    // parses back through getInstance.
    ASN1EncodableVector vector = new ASN1EncodableVector();
    vector.add(version);
    vector.add(publicKeyHash);
    vector.add(serverRandom);
    vector.add(clientRandomCipher);
    vector.add(cipherText);
    vector.add(extInfo);
    return new DERSequence(vector);
  }

}
