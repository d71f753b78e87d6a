/*
 * Adapts the SM2 signature routines to the JCA `SignatureSpi` interface, so that `Signature`
 * objects can produce and check SM3WithSM2 signatures. Each init call stores the key and empties
 * the buffer. Every update appends to one in-memory stream. Sign and verify pass the whole
 * buffered message to `SM2` in a single call. They then empty the buffer in `finally`, so the next
 * operation starts empty even after a failure. `X509Cert` registers this class with the BC
 * provider under the SM3WithSM2 OID.
 */
package cn.com.belnovio.pki.crypto;

import java.io.ByteArrayOutputStream;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;

import org.bouncycastle.jce.interfaces.ECPrivateKey;
import org.bouncycastle.jce.interfaces.ECPublicKey;

/**
 * SM3WithSM2的JCA签名实现，由SM2类完成（DER编码的{r, s}，默认用户标识），注册于BC提供者供OCSP响应验签
 */
public class SM3WithSM2Signature extends SignatureSpi {

	/**
	 * Holds every byte given to update since the last init, sign or verify. SM2 works on the
	 * complete message, so nothing is hashed incrementally here.
	 */
	private final ByteArrayOutputStream data = new ByteArrayOutputStream();
	private ECPublicKey publicKey;
	private ECPrivateKey privateKey;

	/**
	 * Accepts only BouncyCastle EC public keys. Anything else is rejected before the buffer or the
	 * stored key changes.
	 */
	protected void engineInitVerify(PublicKey key) throws InvalidKeyException {
		if (!(key instanceof ECPublicKey)) {
			throw new InvalidKeyException("not an SM2 public key");
		}
		publicKey = (ECPublicKey) key;
		// Drops data left over from an earlier operation, so the verified message is exactly the
		// bytes updated after this init.
		data.reset();
	}

	/**
	 * Same check and reset as for verification, but it keeps the private key.
	 */
	protected void engineInitSign(PrivateKey key) throws InvalidKeyException {
		if (!(key instanceof ECPrivateKey)) {
			throw new InvalidKeyException("not an SM2 private key");
		}
		privateKey = (ECPrivateKey) key;
		data.reset();
	}

	protected void engineUpdate(byte b) {
		data.write(b);
	}

	protected void engineUpdate(byte[] b, int off, int len) {
		data.write(b, off, len);
	}

	/**
	 * Any failure inside `SM2.sign` becomes a `SignatureException`, as the JCA contract expects.
	 */
	protected byte[] engineSign() throws SignatureException {
		try {
			return SM2.sign(privateKey, data.toByteArray());
		} catch (Exception e) {
			throw new SignatureException("SM2 sign failed", e);
		} finally {
			data.reset();
		}
	}

	/**
	 * A mismatch comes back as `false` from `SM2.verify`. A thrown exception, for example from a
	 * signature that is not valid DER, is rethrown as a `SignatureException`.
	 */
	protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
		try {
			return SM2.verify(publicKey, data.toByteArray(), sigBytes);
		} catch (Exception e) {
			throw new SignatureException("SM2 signature parse failed", e);
		} finally {
			data.reset();
		}
	}

	/**
	 * Algorithm parameters are not supported; both parameter methods throw.
	 */
	@Deprecated
	protected void engineSetParameter(String param, Object value) {
		throw new UnsupportedOperationException();
	}

	@Deprecated
	protected Object engineGetParameter(String param) {
		throw new UnsupportedOperationException();
	}
}
