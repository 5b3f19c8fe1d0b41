/*
 * Holds the bytes produced by an asymmetric encryption, copying the array on every set and get so
 * stored data cannot be altered from outside.
 */
package cn.com.talvevo.new_vstk.Bean;

/*
 * 非对称加密后的结果对象
 */
public class AsymmEncResult extends BasicCertResult {
	private byte[] asymmData = new byte[0];

	public byte[] getAsymmData() {
		return asymmData.clone();
	}

	public void setAsymmData(byte[] asymmData) {
		this.asymmData = asymmData.clone();
	}
}
