/*
 * Signals a certificate parse or verify failure. The cause, which may be null, holds the
 * underlying exception.
 */
package cn.com.belnovio.pki.x509.cert;

/**
 * 证书异常：证书解析或验证失败时抛出，原因异常保存在cause中
 */
public class X509CertException extends Exception {

	private static final long serialVersionUID = 3318766021451093720L;

	public X509CertException(String message, Throwable cause) {
		super(message, cause);
	}
}
