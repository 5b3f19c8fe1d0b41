/*
 * Holds enveloped output bytes, which start empty and are copied on every read and write.
 */
package cn.com.talvevo.new_vstk.Bean;

import java.io.Serializable;

/*
 * result of envelop, include enveloped data
 */
public class EnvelopResult extends BasicCertResult implements Serializable {

	private static final long serialVersionUID = 4503292960380779468L;
	private byte[] envelopData = new byte[0];
	
	public byte[] getEnvelopData() {
		return envelopData.clone();
	}
	
	/**
	 * This setter writes the same field that getEnvelopData returns, despite the different name.
	 */
	public void setData(byte[] data) {
		this.envelopData = data.clone();
	}

}
