/*
 * Holds success, error code, message and version for every result. A new instance starts as
 * successful, with error code 0 and version SDK_VERSION.
 */
package cn.com.talvevo.new_vstk.Bean;

import java.io.Serializable;

/*
 * base of every result: success, error code and message, and the SDK version
 */
public class BasicResult implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The version of this SDK that made the result. */
	public static final String SDK_VERSION = "1.0.0";

	private boolean success = true;
	private long errorCode;
	private String errorMsg;
	/**
	 * It has no setter, so it keeps the SDK_VERSION that was current when the object was created
	 * and serialized.
	 */
	private String version = SDK_VERSION;

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public long getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(long errorCode) {
		this.errorCode = errorCode;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public String getVersion() {
		return version;
	}
}
