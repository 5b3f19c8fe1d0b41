/*
 * Holds one symmetric key as bytes, checked by ParamValidator.validateSymmKeyParams.
 */
package cn.com.talvevo.new_vstk.Bean;

import java.io.Serializable;

/*
 * a symmetric key
 */
public class SymmKeyParams implements Serializable {

	private static final long serialVersionUID = 1L;

	private byte[] symmKey;

	public byte[] getSymmKey() {
		// Returns the stored array, not a copy.
		return symmKey;
	}
}
