/*
 * Wraps an X.509 certificate parsed by the BC provider, and provides validity checks and signature
 * verification. `verifySignature` is shared with `X509CRL`: SM3WithSM2 goes to the "SoftToken"
 * crypto token, and any other algorithm goes to a BC `Signature` looked up by name. The static
 * block also registers `SM3WithSM2Signature` with BC under the SM3WithSM2 OID. This makes
 * `Signature` lookups by that OID through BC, as made for OCSP responses, resolve to this
 * library's implementation once the class is loaded.
 */
package cn.com.belnovio.pki.x509.cert;

import cn.com.belnovio.pki.crypto.CryptoTokenManager;
import cn.com.belnovio.pki.crypto.SM3WithSM2Signature;
import cn.com.belnovio.pki.crypto.params.VerifySignParams;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.jce.interfaces.ECPublicKey;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * X509数字证书：解析（DER或PEM）、有效期检查和签名验证
 */
public class X509Cert {

	/** SM3WithSM2签名算法标识 */
	public static final String SM3_WITH_SM2_OID = "1.2.156.10197.1.501";

	static {
		// BC must be installed before `getProvider("BC")` below, which would otherwise return
		// null.
		Security.addProvider(new BouncyCastleProvider());
		// 供OCSP响应等经BC提供者按OID验证SM3WithSM2签名
		Security.getProvider("BC").put("Signature." + SM3_WITH_SM2_OID, SM3WithSM2Signature.class.getName());
	}

	/**
	 * Never null after construction; both constructors throw instead.
	 */
	private X509Certificate certificate;

	/**
	 * 由证书编码构造
	 * @param encoded DER或PEM编码的证书
	 */
	public X509Cert(byte[] encoded) throws X509CertException {
		this(new ByteArrayInputStream(encoded));
	}

	/**
	 * 由输入流构造
	 * @param in DER或PEM编码的证书流
	 */
	public X509Cert(InputStream in) throws X509CertException {
		try {
			// The BC factory accepts DER or PEM. Only the first certificate in the stream is read.
			certificate = (X509Certificate) CertificateFactory.getInstance("X.509", "BC").generateCertificate(in);
		} catch (Exception e) {
			throw new X509CertException("certificate parse failed", e);
		}
		// Guards against the factory returning no certificate, for example on an empty stream.
		if (certificate == null) {
			throw new X509CertException("no certificate", null);
		}
	}

	public X509Certificate getX509Certificate() {
		return certificate;
	}

	/**
	 * 检查证书在指定时间是否有效
	 */
	public void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException {
		// Throws `CertificateExpiredException` or `CertificateNotYetValidException` when `date`
		// falls outside notBefore/notAfter, and returns normally otherwise.
		certificate.checkValidity(date);
	}

	/**
	 * 用签发者公钥验证证书签名
	 * @return 签名不符时为false
	 * @throws X509CertException 不能验证时，cause为原因
	 */
	public boolean verify(PublicKey publicKey) throws X509CertException {
		try {
			// Verifies the signature over the TBS part using the algorithm the certificate
			// declares. Anything thrown below, such as a wrong key type, is rewrapped as
			// `X509CertException`.
			return verifySignature(certificate.getSigAlgOID(), certificate.getSigAlgName(),
					certificate.getTBSCertificate(), certificate.getSignature(), publicKey);
		} catch (Exception e) {
			throw new X509CertException("certificate verify failed", e);
		}
	}

	/**
	 * 验证证书或CRL的签名：SM3WithSM2经软件密码令牌，其他算法经BouncyCastle
	 * @return 签名不符时为false
	 */
	public static boolean verifySignature(String algorithmOid, String algorithmName, byte[] tbs, byte[] sign,
			PublicKey publicKey) throws Exception {
		// Chosen by OID rather than name, because SM3WithSM2 is routed to the software token.
		if (SM3_WITH_SM2_OID.equals(algorithmOid)) {
			if (!(publicKey instanceof ECPublicKey)) {
				// Rejected here so that a non-EC key fails early instead of reaching the token's
				// cast.
				throw new InvalidKeyException("not an SM2 public key");
			}
			return CryptoTokenManager.getCryptoToken("SoftToken")
					.verifySign(VerifySignParams.getInstance("SM3WithSM2", publicKey), tbs, sign);
		}
		// The JCA algorithm name, such as SHA1withRSA, is resolved through BC. Key and update
		// errors propagate to the caller.
		Signature signature = Signature.getInstance(algorithmName, "BC");
		signature.initVerify(publicKey);
		signature.update(tbs);
		try {
			return signature.verify(sign);
		} catch (SignatureException e) {
			// A `SignatureException` during verification, such as from a malformed signature
			// value, is reported as a mismatch rather than an error.
			return false;
		}
	}
}
