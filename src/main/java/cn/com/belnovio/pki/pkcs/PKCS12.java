/*
 * Reads a PKCS#12 container in two steps: `load` buffers the raw bytes and closes the stream, then
 * `decrypt` opens them with a password through the BC provider. `decrypt` keeps the private key
 * and certificate of the first key entry. The getters return what `decrypt` stored, so they need a
 * successful `decrypt` first. The same bytes can be decrypted again with another password.
 */
package cn.com.belnovio.pki.pkcs;

import cn.com.belnovio.pki.app.util.FileUtils;
import cn.com.belnovio.pki.x509.cert.X509Cert;
import cn.com.belnovio.pki.x509.cert.X509CertException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.util.Enumeration;

import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * PKCS#12（PFX）证书容器：读取私钥和证书
 */
public class PKCS12 {

	static {
		Security.addProvider(new BouncyCastleProvider());
	}

	/**
	 * Raw container bytes from `load`. They stay in memory so `decrypt` can be retried.
	 */
	private byte[] data;
	private PrivateKey privateKey;
	private java.security.cert.Certificate certificate;

	/**
	 * 读取容器数据
	 */
	public void load(InputStream in) throws PKCSException {
		try {
			// Reads the whole stream into memory. The stream is closed in `finally` whether or not
			// reading succeeds.
			data = FileUtils.input2byte(in);
		} catch (IOException e) {
			throw new PKCSException("PFX read failed", e);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 用口令解开容器，取出私钥及其证书
	 * @throws PKCSException 口令错误或容器格式错误
	 * @throws CryptoException 容器中没有私钥
	 */
	public void decrypt(char[] password) throws PKCSException, CryptoException {
		try {
			// Rebuilds the store from the buffered bytes on every call. A wrong password or
			// malformed data fails in `load` and is wrapped as `PKCSException`.
			KeyStore store = KeyStore.getInstance("PKCS12", "BC");
			store.load(new ByteArrayInputStream(data), password);
			// The first key entry wins. Its certificate is the one under the same alias, which can
			// be null if the entry has none.
			for (Enumeration<String> aliases = store.aliases(); aliases.hasMoreElements();) {
				String alias = aliases.nextElement();
				if (store.isKeyEntry(alias)) {
					privateKey = (PrivateKey) store.getKey(alias, password);
					certificate = store.getCertificate(alias);
					return;
				}
			}
		} catch (Exception e) {
			throw new PKCSException("PFX decrypt failed", e);
		}
		// Thrown outside the `try`, so "no key entry" reaches callers as `CryptoException` rather
		// than `PKCSException`.
		throw new CryptoException("no private key in PFX");
	}

	/**
	 * 获取私钥对应的证书
	 */
	public X509Cert getCertificate() throws X509CertException {
		try {
			// Re-encodes the JCA certificate and parses it again into the library's own `X509Cert`
			// wrapper.
			return new X509Cert(certificate.getEncoded());
		} catch (java.security.cert.CertificateEncodingException e) {
			throw new X509CertException("certificate encoding failed", e);
		}
	}

	public PrivateKey getPrivateKey() {
		return privateKey;
	}
}
