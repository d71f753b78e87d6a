/*
 * Signals a CRL parse or verify failure. The cause, which may be null, holds the underlying
 * exception.
 */
package cn.com.belnovio.pki.x509.crl;

/**
 * CRL异常：CRL读取或验证失败时抛出，原因异常保存在cause中
 */
public class X509CRLException extends Exception {

	private static final long serialVersionUID = -1849046622378813950L;

	public X509CRLException(String message, Throwable cause) {
		super(message, cause);
	}
}
