/*
 * Checked exception that carries an error code, position, description and stack text alongside the
 * standard message. Constructors fill different subsets of these fields, and setters can change
 * them later. getMessage and toString both produce one "code#description#stack" string, so any
 * logging of the message shows that format. When code, position and description are all blank, the
 * plain detail message given to the superclass is used instead.
 */
package cn.com.talvevo.new_vstk.exception;

/**
 * 云签名异常
 *
 */
public class NewCSSException extends java.lang.Exception {

	private static final long serialVersionUID = -8276771989347943333L;
	private String code = null;
	private String position = null;
	private String description = null;
	private String stack = null;

	public NewCSSException() {
		super();
	}

	public NewCSSException(String message) {
		super(message);
	}

	public NewCSSException(String code, String desc) {
		super(desc);
		this.code = code;
		this.description = desc;
	}

	public NewCSSException(String code, String position, String desc) {
		super(desc);
		this.code = code;
		this.position = position;
		this.description = desc;
	}

	public NewCSSException(String code, String position, String desc, String ste) {
		super(desc);
		this.code = code;
		this.position = position;
		this.description = desc;
		this.stack = ste;
	}

	public NewCSSException(String message, Throwable tr) {
		super(message, tr);
	}

	public NewCSSException(String code, String description, Throwable tr) {
		super(description, tr);
		this.code = code;
		this.description = description;
	}

	public String getCode() {
		return code;
	}

	public String getPosition() {
		return position;
	}

	public String getDescription() {
		return description;
	}

	public String getStackTraceElement() {
		return stack;
	}

	/**
	 * 取错误信息内容
	 * 
	 * @return String 错误信息
	 */
	public String getMessage() {
		// Returning toString means the message always uses the formatted form, not the raw detail
		// message.
		return this.toString();
	}

	/**
	 * 取本地错误信息内容
	 * 
	 * @return String 错误信息
	 */
	@Override
	public String getLocalizedMessage() {
		// Throwable's getLocalizedMessage returns getMessage(), so this also yields the formatted
		// string.
		return super.getLocalizedMessage();
	}

	/**
	 * 转换成字符串形式.格式为：错误代码#错误描述#详细栈追踪信息
	 * 
	 * @return String
	 */
	public String toString() {
		// Position only affects whether this fallback is taken and is never printed.
		// super.getMessage is used here because calling this class's getMessage would recurse back
		// into toString. new NewCSSException("msg") returns "msg", and the no-argument constructor
		// returns null.
		if (((code == null) || (code.trim().length() == 0)) && ((position == null) || (position.trim().length() == 0))
				&& ((description == null) || (description.trim().length() == 0))) {
			return super.getMessage();
		}

		StringBuffer buffer = new StringBuffer();
		// A blank code or description is replaced by "XXX". For example, code "E01", description
		// "bad cert" and no stack give "E01#bad cert#", while only a position and description "x"
		// give "XXX#x#".
		if ((code == null) || (code.trim().length() == 0)) {
			buffer.append("XXX#");
		} else {
			buffer.append(code).append("#");
		}
		if ((description == null) || (description.trim().length() == 0)) {
			buffer.append("XXX#");
		} else {
			buffer.append(description).append("#");
		}
		// The stack text is appended last with no trailing separator, and only when it is
		// non-blank.
		if ((stack != null) && (stack.trim().length() > 0)) {
			buffer.append(stack);
		}

		return buffer.toString();
	}

	public String getStack() {
		return stack;
	}

	public void setStack(String stack) {
		this.stack = stack;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setPosition(String position) {
		this.position = position;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
