/*
 * Checked exception for a token type that CryptoTokenManager does not recognise.
 */
package cn.com.belnovio.pki.crypto;

/**
 * 不支持的密码令牌类型异常
 */
public class NoSuchCryptoTypeException extends Exception {

	private static final long serialVersionUID = -6093342257113478842L;

	public NoSuchCryptoTypeException(String message) {
		super(message);
	}
}
