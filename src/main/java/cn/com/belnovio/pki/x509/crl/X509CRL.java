/*
 * Wraps an X.509 CRL parsed by the BC provider. It verifies the CRL signature with the issuer key
 * through `X509Cert.verifySignature`, so SM3WithSM2 and other algorithms follow the same routing
 * as certificates. It answers revocation queries by delegating to the JCA CRL.
 */
package cn.com.belnovio.pki.x509.crl;

import cn.com.belnovio.pki.x509.cert.X509Cert;

import java.io.InputStream;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * X509证书吊销列表：读取（DER或PEM）、签名验证和吊销查询
 */
public class X509CRL {

	static {
		Security.addProvider(new BouncyCastleProvider());
	}

	private java.security.cert.X509CRL crl;

	/**
	 * 由输入流构造
	 * @param in DER或PEM编码的CRL流
	 */
	public X509CRL(InputStream in) throws X509CRLException {
		try {
			// Accepts DER or PEM; only the first CRL in the stream is read.
			crl = (java.security.cert.X509CRL) CertificateFactory.getInstance("X.509", "BC").generateCRL(in);
		} catch (Exception e) {
			throw new X509CRLException("CRL parse failed", e);
		}
		// An empty stream can produce no CRL without throwing, so that case is rejected
		// explicitly.
		if (crl == null) {
			throw new X509CRLException("no CRL", null);
		}
	}

	/**
	 * 用签发者公钥验证CRL签名
	 * @return 签名不符时为false
	 */
	public boolean verify(PublicKey publicKey) throws X509CRLException {
		try {
			// Verifies the signature over the TBS cert list. Any exception, including a non-SM2
			// key given for an SM2 CRL, becomes `X509CRLException`. A plain signature mismatch
			// returns `false`.
			return X509Cert.verifySignature(crl.getSigAlgOID(), crl.getSigAlgName(), crl.getTBSCertList(),
					crl.getSignature(), publicKey);
		} catch (Exception e) {
			throw new X509CRLException("CRL verify failed", e);
		}
	}

	/**
	 * 证书是否已被吊销
	 */
	public boolean isRevoked(X509Certificate cert) {
		// Delegates to the JCA `X509CRL.isRevoked`; it does not check the CRL signature or dates
		// itself.
		return crl.isRevoked(cert);
	}
}
