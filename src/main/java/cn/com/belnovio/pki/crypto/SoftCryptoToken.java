/*
 * Performs sign, verify, encrypt, decrypt, digest and key generation entirely in software,
 * choosing the implementation from the algorithm names held in the params objects. SM3WithSM2
 * signing and SM2 encryption go to the `SM2` class; RSA goes through the JCA with the BC provider.
 * SM4 and AES run as BouncyCastle CBC ciphers with padding, and digests use `SM3Digest` or
 * `SHA1Digest`. The name comparisons are exact, which works because the params factories return
 * canonical spellings from `AlgorithmNames`. Every failure is wrapped in `PKICryptoException`,
 * except in `digest`.
 */
package cn.com.belnovio.pki.crypto;

import cn.com.belnovio.pki.crypto.params.CipherParams;
import cn.com.belnovio.pki.crypto.params.DigestParams;
import cn.com.belnovio.pki.crypto.params.GeneratorKeyPairParams;
import cn.com.belnovio.pki.crypto.params.GeneratorKeyParams;
import cn.com.belnovio.pki.crypto.params.SignParams;
import cn.com.belnovio.pki.crypto.params.VerifySignParams;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.jce.interfaces.ECPrivateKey;
import org.bouncycastle.jce.interfaces.ECPublicKey;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * 软件密码令牌：RSA和SHA1经BouncyCastle的JCA提供者，SM2、SM3、SM4由本包实现
 */
public class SoftCryptoToken implements CryptoToken {

	static {
		// Installs BC once per class load. Calls below request the "BC" provider by name, which
		// fails if it is not installed.
		Security.addProvider(new BouncyCastleProvider());
	}

	/**
	 * One shared generator serves RSA, SM2 and symmetric key creation.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();

	public byte[] sign(SignParams params, byte[] source) throws PKICryptoException {
		PrivateKey key = params.getPrivateKey();
		try {
			// Any name other than SM3WithSM2 (in practice SHA1WithRSAEncryption, as `SignParams`
			// allows) signs with SHA1withRSA. A non-EC key passed as SM2 fails the cast and is
			// reported as "sign failed".
			if ("SM3WithSM2".equals(params.getAlgorithm())) {
				return SM2.sign((ECPrivateKey) key, source);
			}
			Signature signature = Signature.getInstance("SHA1withRSA", "BC");
			signature.initSign(key);
			signature.update(source);
			return signature.sign();
		} catch (Exception e) {
			throw new PKICryptoException("sign failed", e);
		}
	}

	public boolean verifySign(VerifySignParams params, byte[] source, byte[] sign) throws PKICryptoException {
		PublicKey key = params.getPublicKey();
		try {
			// Same dispatch as `sign`. An RSA mismatch returns `false`; exceptions, including an
			// SM2 call with a non-EC key, become `PKICryptoException`.
			if ("SM3WithSM2".equals(params.getAlgorithm())) {
				return SM2.verify((ECPublicKey) key, source, sign);
			}
			Signature signature = Signature.getInstance("SHA1withRSA", "BC");
			signature.initVerify(key);
			signature.update(source);
			return signature.verify(sign);
		} catch (Exception e) {
			throw new PKICryptoException("verify failed", e);
		}
	}

	public byte[] encrypt(CipherParams params, byte[] source) throws PKICryptoException {
		return cipher(true, params, source);
	}

	public byte[] decrypt(CipherParams params, byte[] source) throws PKICryptoException {
		return cipher(false, params, source);
	}

	private byte[] cipher(boolean encrypt, CipherParams params, byte[] source) throws PKICryptoException {
		// The first three characters of the canonical transformation choose the path: "SM2",
		// "RSA", "AES" or "SM4", for example "SM4/CBC/PKCS5Padding" gives "SM4".
		String algorithm = params.getTransformation().substring(0, 3);
		try {
			if ("SM2".equals(algorithm)) {
				return encrypt ? SM2.encrypt((ECPublicKey) params.getKey(), source)
						: SM2.decrypt((ECPrivateKey) params.getKey(), source);
			}
			if ("RSA".equals(algorithm)) {
				// The full transformation string, such as "RSA/ECB/PKCS1Padding", is handed to the
				// JCA.
				Cipher cipher = Cipher.getInstance(params.getTransformation(), "BC");
				cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, params.getKey());
				return cipher.doFinal(source);
			}
			// Everything that is neither SM2, RSA nor SM4 gets AES, which `CipherParams` limits to
			// "AES/CBC/PKCS5Padding". Both engines take the raw key bytes and the IV stored in the
			// params.
			BlockCipher engine = "SM4".equals(algorithm) ? new SM4Engine() : new AESEngine();
			PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(engine));
			cipher.init(encrypt, new ParametersWithIV(new KeyParameter(params.getKey().getEncoded()), params.getIv()));
			// `getOutputSize` is an upper bound. Decrypting 32 bytes reserves 32, but after the
			// padding is removed only, say, 20 bytes remain, so the copy below trims to the real
			// length.
			byte[] out = new byte[cipher.getOutputSize(source.length)];
			int length = cipher.processBytes(source, 0, source.length, out, 0);
			// `doFinal` adds the padding on encryption and checks and strips it on decryption; a
			// bad key or IV usually fails here.
			length += cipher.doFinal(out, length);
			byte[] result = new byte[length];
			System.arraycopy(out, 0, result, 0, length);
			return result;
		} catch (Exception e) {
			throw new PKICryptoException(params.getTransformation() + (encrypt ? " encrypt" : " decrypt") + " failed", e);
		}
	}

	/**
	 * Any name other than "SM3" uses SHA-1, so the output is 32 bytes for SM3 and 20 for SHA-1. An
	 * empty source yields the digest of empty input.
	 */
	public byte[] digest(byte[] source, DigestParams params) throws PKICryptoException {
		Digest digest = "SM3".equals(params.getAlgorithm()) ? new SM3Digest() : new SHA1Digest();
		digest.update(source, 0, source.length);
		byte[] out = new byte[digest.getDigestSize()];
		digest.doFinal(out, 0);
		return out;
	}

	/**
	 * 生成密钥对：RSA为1024或2048位，SM2为256位（内部密钥传0）；软件令牌不保存密钥，内部密钥同外部密钥生成
	 */
	public KeyPair generatorKeyPair(GeneratorKeyPairParams params) throws PKICryptoException {
		int length = params.getLength();
		try {
			if ("SM2".equals(params.getAlgorithm()) && (length == 256 || length == 0)) {
				// SM2 keys are EC keys on the curve in `SM2.SPEC`, generated through the BC
				// provider.
				KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", "BC");
				generator.initialize(SM2.SPEC, RANDOM);
				return generator.generateKeyPair();
			}
			if ("RSA".equals(params.getAlgorithm()) && (length == 1024 || length == 2048)) {
				KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "BC");
				generator.initialize(length, RANDOM);
				return generator.generateKeyPair();
			}
		} catch (Exception e) {
			throw new PKICryptoException("key pair generation failed", e);
		}
		// Reached for any combination not matched above, for example RSA with 4096 or SM2 with
		// 384.
		throw new PKICryptoException("unsupported key length: " + params.getAlgorithm() + " " + length);
	}

	/**
	 * 生成对称密钥：SM4为128位，AES为128或256位
	 */
	public SecretKey generatorKey(GeneratorKeyParams params) throws PKICryptoException {
		int size = params.getSize();
		// Only 128 bits is allowed for SM4. AES also allows 256. For example SM4/256 and AES/192
		// are rejected, while AES/256 passes.
		if (size != 128 && !(size == 256 && "AES".equals(params.getAlgorithm()))) {
			throw new PKICryptoException("unsupported key size: " + params.getAlgorithm() + " " + size);
		}
		// 128 bits gives 16 random bytes, which is what `SM4Engine.init` requires; 256 gives 32.
		byte[] key = new byte[size / 8];
		RANDOM.nextBytes(key);
		return new SecretKeySpec(key, params.getAlgorithm());
	}
}
