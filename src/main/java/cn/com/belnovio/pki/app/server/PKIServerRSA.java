/*
 * RSA variant: the constructor looks up a CryptoToken by type name from CryptoTokenManager,
 * "SoftToken" by default, keeps it, and passes it to the base class so inherited methods use the
 * same token. On top of that it adds SHA1WithRSAEncryption signature checks, RSA/ECB/PKCS1Padding
 * decryption, and RSA key-pair generation, either returned to the caller or tied to a numbered key
 * index.
 */
package cn.com.belnovio.pki.app.server;

import cn.com.belnovio.pki.app.PKIException;
import cn.com.belnovio.pki.crypto.CryptoToken;
import cn.com.belnovio.pki.crypto.CryptoTokenManager;
import cn.com.belnovio.pki.crypto.NoSuchCryptoTypeException;
import cn.com.belnovio.pki.crypto.P11Attribute;
import cn.com.belnovio.pki.crypto.PKICryptoException;
import cn.com.belnovio.pki.crypto.params.CipherParams;
import cn.com.belnovio.pki.crypto.params.GeneratorKeyPairParams;
import cn.com.belnovio.pki.crypto.params.VerifySignParams;

import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * RSA 签名算法服务类
 *
 */

public class PKIServerRSA extends AbstractPKIServer {

	/**
	 * Separate from the base class's private field, but both end up holding the same token after
	 * construction.
	 */
	private CryptoToken token = null;
	
	public PKIServerRSA() {
		try {
			token = CryptoTokenManager.getCryptoToken("SoftToken");
			setToken(token);
		} catch (NoSuchCryptoTypeException e) {
			e.printStackTrace();
		}
	}

	/**
	 * softHard names the token type. If the manager does not know it, the exception is printed and
	 * construction still completes, with no token set here or in the base class.
	 */
	public PKIServerRSA(String softHard) {
		try {
			token = CryptoTokenManager.getCryptoToken(softHard);
			setToken(token);
		} catch (NoSuchCryptoTypeException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Always uses SHA1WithRSAEncryption. Token and algorithm errors are printed and end up as
	 * false, so they cannot be told apart from a signature that does not match.
	 */
	public boolean verifySignStr(byte[] signData, byte[] sourceData,
			PublicKey publicKey) throws PKIException {
		boolean result = false;
		try {
			result = token.verifySign(VerifySignParams.getInstance(
					"SHA1WithRSAEncryption", publicKey), sourceData, signData);
		} catch (PKICryptoException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Exceptions are rethrown as PKIException carrying only the original message.
	 */
	public byte[] decryptMsg(byte[] msg, PrivateKey key) throws PKIException {
		byte[] result = null;
		try {
			CipherParams cipherParams = CipherParams.getInstance(
					"RSA/ECB/PKCS1Padding", key);
			result = token.decrypt(cipherParams, msg);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			throw new PKIException(e.getMessage());
		} catch (PKICryptoException e) {
			e.printStackTrace();
			throw new PKIException(e.getMessage());
		}

		return result;
	}

	public KeyPair getGenExternalKeyPair(int keylength) throws PKIException {
		// Only 1024 or 2048 pass; for example, 4096 throws here before the token is used.
		if (keylength == 1024 || keylength == 2048) {
		} else {
			throw new PKIException("the Key Length must (1024,2048)");
		}
		KeyPair kp = null;
		try {
			// 用实例化的参数调用generatorKeyPair方法,产生一对密钥
			GeneratorKeyPairParams params = GeneratorKeyPairParams.getInstance(
					"RSA", keylength);
			kp = token.generatorKeyPair(params);
			return kp;
		} catch (PKICryptoException e) {
			e.printStackTrace();
			throw new PKIException(e.getMessage());
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			throw new PKIException(e.getMessage());
		}
	}

	public KeyPair getGenInternalKeyPair(int keynum) throws PKIException {
		KeyPair kp = null;
		try {
			// 用实例化的参数调用generatorKeyPair方法,产生一对密钥
			GeneratorKeyPairParams params = GeneratorKeyPairParams.getInstance(
					"RSA", 2048);
			// The key index becomes its decimal string (keynum 5 gives "5") and is passed as the
			// P11Attribute; the key length is fixed at 2048 whatever the index.
			P11Attribute p11Attribute = new P11Attribute(String.valueOf(keynum));
			params.setP11Attribute(p11Attribute);
			kp = token.generatorKeyPair(params);
			return kp;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			throw new PKIException(e.getMessage());
		} catch (PKICryptoException e) {
			e.printStackTrace();
			throw new PKIException(e.getMessage());
		}
	}
      
}
