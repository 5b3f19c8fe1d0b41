/*
 * Holds the plaintext recovered by asymmetric decryption; it starts as an empty array and is
 * copied on both set and get.
 */
package cn.com.talvevo.new_vstk.Bean;

/*
 * 非对称解密后的结果对象
 */
public class AsymmdecResult extends BasicCertResult {
	private byte[] plain = new byte[0];

	public byte[] getPlain() {
		return plain.clone();
	}

	public void setPlain(byte[] plain) {
		this.plain = plain.clone();
	}

}
