package cn.com.talvevo.new_vstk.Bean;

/*
 * store attach signed document verify result
 */
public class AttachVerifyResult extends BasicCertResult {
	
	// origin plain data
	private byte[] plain = new byte[0];
	// if attach sign doc with tsa, will return tsa result
	private VerifyTsaResult tsaResult;

	public byte[] getPlain() {
		return plain.clone();
	}

	/**
	 * Stores a copy, and null throws NullPointerException.
	 */
	public void setPlain(byte[] plain) {
		this.plain = plain.clone();
	}

	public VerifyTsaResult getTsaResult() {
		return tsaResult;
	}

	/**
	 * Kept by reference, and null until set.
	 */
	public void setTsaResult(VerifyTsaResult tsaResult) {
		this.tsaResult = tsaResult;
	}
}
