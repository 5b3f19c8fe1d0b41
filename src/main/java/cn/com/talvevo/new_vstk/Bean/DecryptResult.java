/*
 * Holds the plaintext from a decryption along with two algorithm names; the plaintext array is
 * copied in and out and starts empty.
 */
package cn.com.talvevo.new_vstk.Bean;

import java.io.Serializable;

/*
 * result of decrypt
 * 
 */
public class DecryptResult extends BasicCertResult implements Serializable {

	private static final long serialVersionUID = 6954232954512890386L;

	private byte[] plainData = new byte[0];
	
	private String asymmalg;
	
	private String symmalg;

	public byte[] getPlainData() {
		return plainData.clone();
	}

	/**
	 * A null argument throws NullPointerException from clone, so callers must pass at least an
	 * empty array.
	 */
	public void setPlainData(byte[] plain) {
		plainData = plain.clone();
	}

	public String getAsymmalg() {
		return asymmalg;
	}

	public void setAsymmalg(String asymmalg) {
		this.asymmalg = asymmalg;
	}

	public String getSymmalg() {
		return symmalg;
	}

	public void setSymmalg(String symmalg) {
		this.symmalg = symmalg;
	}
}
