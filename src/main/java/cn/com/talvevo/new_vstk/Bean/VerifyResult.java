/*
 * Holds a verification's returned data and digest algorithm identifier, plus a separate time-stamp
 * verification result that stays null unless one is set.
 */
package cn.com.talvevo.new_vstk.Bean;

/*
 * result of verify,include returnData and tsa result
 */
public class VerifyResult extends BasicCertResult {

	private String returnData;

	private String digestAlgID;

	/**
	 * Stored by reference, not copied, so later changes to the passed object show through here.
	 */
	private VerifyTsaResult tsaResult;

	public String getReturnData() {
		return returnData;
	}

	public void setReturnData(String returnData) {
		this.returnData = returnData;
	}

	public String getDigestAlgID() {
		return digestAlgID;
	}

	public void setDigestAlgID(String digestAlgID) {
		this.digestAlgID = digestAlgID;
	}

	public VerifyTsaResult getTsaResult() {
		return tsaResult;
	}

	public void setTsaResult(VerifyTsaResult tsaResult) {
		this.tsaResult = tsaResult;
	}
}
