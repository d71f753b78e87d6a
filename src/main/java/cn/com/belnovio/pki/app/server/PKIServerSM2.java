/*
 * SM2 variant: it gets a CryptoToken by type name from CryptoTokenManager ("SoftToken" unless
 * another name is given) and shares it with the base class through setToken. It adds SM3WithSM2
 * signature checks, SM2/ECB/PKCS1Padding decryption, and SM2 key-pair generation, either returned
 * directly or tied to a numbered key index.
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

public class PKIServerSM2 extends AbstractPKIServer {

	/**
	 * Separate from the base class's private field; the constructors set both to the same token.
	 */
	private CryptoToken token = null;

	public PKIServerSM2() {
		try {
			token = CryptoTokenManager.getCryptoToken("SoftToken");
			setToken(token);
		} catch (NoSuchCryptoTypeException e) {
			e.printStackTrace();
		}
	}

	/**
	 * An unknown token type is printed rather than thrown, leaving this object with no token.
	 */
	public PKIServerSM2(String softHard) {
		try {
			token = CryptoTokenManager.getCryptoToken(softHard);
			setToken(token);
		} catch (NoSuchCryptoTypeException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Always verifies with SM3WithSM2. Token or algorithm errors are printed and returned as
	 * false, just as a non-matching signature is.
	 */
	public boolean verifySignStr(byte[] signData, byte[] sourceData,
			PublicKey publicKey) throws PKIException {
		boolean result = false;
		try {
			result = token.verifySign(VerifySignParams.getInstance("SM3WithSM2",
					publicKey), sourceData, signData);
		} catch (PKICryptoException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Decrypts with the SM2/ECB/PKCS1Padding cipher name; failures are rethrown with only their
	 * message.
	 */
	public byte[] decryptMsg(byte[] msg, PrivateKey key) throws PKIException {
		byte[] result = null;
		try {
			CipherParams cipherParams = CipherParams.getInstance(
					"SM2/ECB/PKCS1Padding", key);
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
		// Only 256 is accepted; any other length throws before the token is touched.
		if (keylength == 256) {
		} else {
			throw new PKIException("the Key Length must 256");
		}
		KeyPair kp = null;
		try {
			// 用实例化的参数调用generatorKeyPair方法,产生一对密钥
			GeneratorKeyPairParams params = GeneratorKeyPairParams.getInstance(
					"SM2", keylength);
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

	public KeyPair getGenInternalKeyPair(int keynum) throws PKIException {
		KeyPair kp = null;
		try {
			// 用实例化的参数调用generatorKeyPair方法,产生一对密钥
			GeneratorKeyPairParams params = GeneratorKeyPairParams.getInstance(
					"SM2", 0);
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
