/*
 * Returns a new SoftCryptoToken for the exact, case-sensitive type SoftToken; any other value,
 * null included, raises NoSuchCryptoTypeException.
 */
package cn.com.belnovio.pki.crypto;

/**
 * 密码令牌管理：按类型取得密码令牌
 */
public class CryptoTokenManager {

	/**
	 * 获取密码令牌
	 * @param type 令牌类型，"SoftToken"为软件密码令牌
	 */
	public static CryptoToken getCryptoToken(String type) throws NoSuchCryptoTypeException {
		if ("SoftToken".equals(type)) {
			return new SoftCryptoToken();
		}
		throw new NoSuchCryptoTypeException("no such crypto token type: " + type);
	}
}
