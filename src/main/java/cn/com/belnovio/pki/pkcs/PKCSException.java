/*
 * Reports container loading or reading failures, such as in `PKCS12` and `PKIKeyStore`, with the
 * underlying exception as cause (possibly null).
 */
package cn.com.belnovio.pki.pkcs;

/**
 * PKCS容器异常：容器读取失败时抛出
 */
public class PKCSException extends Exception {

	private static final long serialVersionUID = 6712296013517204518L;

	public PKCSException(String message, Throwable cause) {
		super(message, cause);
	}
}
