/*
 * Opens a JKS or BKS file and fixes on one private-key entry for later reads. The constructor
 * loads the store and remembers the first key-entry alias found. The same password opens both the
 * store and that key. `extractCertChain` and `getPrivateKey` then read that entry, and both depend
 * on the constructor having succeeded.
 */
package cn.com.belnovio.pki.keystore;

import cn.com.belnovio.pki.pkcs.PKCSException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.util.Enumeration;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * JKS、BKS密钥库：读取私钥条目的证书链和私钥
 */
public class PKIKeyStore {

	static {
		// BKS stores are loaded through the "BC" provider, so it has to be installed.
		Security.addProvider(new BouncyCastleProvider());
	}

	/**
	 * The loaded store, the password and the alias chosen by the constructor are shared by both
	 * read methods.
	 */
	private KeyStore store;
	private char[] password;
	private String alias;

	/**
	 * 加载密钥库
	 * @param file 密钥库文件
	 * @param password 口令
	 * @param type 类型（JKS、BKS）
	 * @throws FileNotFoundException 文件不存在
	 * @throws PKCSException 密钥库读取失败或没有私钥条目
	 */
	public PKIKeyStore(File file, char[] password, KeyStoreType type) throws FileNotFoundException, PKCSException {
		this.password = password;
		// Opened before the `try`, so a missing file throws `FileNotFoundException` directly
		// instead of being wrapped in `PKCSException`.
		FileInputStream in = new FileInputStream(file);
		try {
			store = type == KeyStoreType.BKS ? KeyStore.getInstance("BKS", "BC") : KeyStore.getInstance("JKS");
			store.load(in, password);
			// Takes the first key entry in enumeration order. Certificate-only entries are
			// skipped, and with several keys only the first one found is used.
			for (Enumeration<String> aliases = store.aliases(); aliases.hasMoreElements();) {
				String name = aliases.nextElement();
				if (store.isKeyEntry(name)) {
					alias = name;
					// Returning from inside `try` still runs the `finally` below, so the file is
					// closed on every path.
					return;
				}
			}
		} catch (Exception e) {
			throw new PKCSException("key store load failed", e);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached only when the store loaded but held no key entry at all.
		throw new PKCSException("no key entry in key store", null);
	}

	/**
	 * 获取私钥条目的证书链
	 */
	public Certificate[] extractCertChain() throws PKCSException {
		try {
			// For a key entry without a chain, `KeyStore` returns null rather than throwing.
			return store.getCertificateChain(alias);
		} catch (KeyStoreException e) {
			throw new PKCSException("certificate chain read failed", e);
		}
	}

	/**
	 * 获取私钥
	 */
	public PrivateKey getPrivateKey() throws UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException {
		// Recovers the key with the store password, so the entry password must match it.
		return (PrivateKey) store.getKey(alias, password);
	}
}
