/*
 * Checked exception for failed token operations, optionally carrying the underlying cause.
 */
package cn.com.belnovio.pki.crypto;

/**
 * 密码运算异常：密码令牌运算失败时抛出
 */
public class PKICryptoException extends Exception {

	private static final long serialVersionUID = 4162950328371145027L;

	public PKICryptoException(String message) {
		super(message);
	}

	public PKICryptoException(String message, Throwable cause) {
		super(message, cause);
	}
}
