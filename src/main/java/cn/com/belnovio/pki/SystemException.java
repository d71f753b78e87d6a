/*
 * Checked exception for failed CMS handling, optionally carrying the underlying cause.
 */
package cn.com.belnovio.pki;

/**
 * 系统异常：PKI底层库（CMS等）处理失败时抛出
 */
public class SystemException extends Exception {

	private static final long serialVersionUID = -2741823625914236710L;

	public SystemException(String message) {
		super(message);
	}

	public SystemException(String message, Throwable cause) {
		super(message, cause);
	}
}
