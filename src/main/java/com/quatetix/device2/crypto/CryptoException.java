package com.quatetix.device2.crypto;

/**
 * <para>
 * <b>中文名</b>：密码堆栈服务层异常;
 * </para>
 * <para>
 * <b>英文名</b>：Crypto Service Layer Exception;
 * </para>
 * <para>
 * <b>描述</b>：包含基于ckmc2.1基础上的新增错误码;
 * </para>
 *
 */
public class CryptoException extends Exception {
	private static final long serialVersionUID = 1L;
	/**
	 * Stays 0 unless a constructor that takes an errno is used, so 0 also means no code was given.
	 */
	private int errno;
	
	/**
	 * <para>
	 * <b>中文名</b>：获取错误码;
	 * </para>
	 * <para>
	 * <b>英文名</b>：getErrno;
	 * </para>
	 * <para>
	 * <b>描述</b>：获取错误码;
	 * </para>
	 * 
	 * @return 错误码;
	 */
	public int getErrno() {
		return errno;
	}

	public CryptoException() {
	}

	/**
	 * <para>
	 * <b>中文名</b>：构造方法;
	 * </para>
	 * <para>
	 * <b>英文名</b>：CryptoException;
	 * </para>
	 * <para>
	 * <b>描述</b>：构造方法;
	 * </para>
	 * 
	 * @param msg
	 *            错误描述
	 * @param errno
	 *            错误码;
	 */
	public CryptoException(String msg, int errno) {
		super(msg);
		this.errno = errno;
	}

	/**
	 * 
	 * <para>
	 * <b>中文名</b>：构造方法;
	 * </para>
	 * <para>
	 * <b>英文名</b>：CryptoException;
	 * </para>
	 * <para>
	 * <b>描述</b>：构造方法,直接传入错误描述;
	 * </para>
	 * 
	 * @param msg
	 *            错误描述;
	 */
	public CryptoException(String msg) {
		super(msg);
	}

	/**
	 * <para>
	 * <b>中文名</b>：构造方法;
	 * </para>
	 * <para>
	 * <b>英文名</b>：CryptoException;
	 * </para>
	 * <para>
	 * <b>描述</b>：构造方法;
	 * </para>
	 * 
	 * @param message
	 *            错误描述;
	 * @param cause
	 *            异常;
	 */
	public CryptoException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Keeps both the cause and the error code; the other constructors that take a cause leave
	 * errno at 0.
	 */
	public CryptoException(String message, Throwable cause, int errno) {
		super(message, cause);
		this.errno = errno;
	}

	/**
	 * <para>
	 * <b>中文名</b>：构造方法;
	 * </para>
	 * <para>
	 * <b>英文名</b>：CryptoException;
	 * </para>
	 * <para>
	 * <b>描述</b>：构造方法;
	 * </para>
	 * 
	 * @param cause
	 *            异常;
	 */
	public CryptoException(Throwable cause) {
		super(cause);
	}
}
