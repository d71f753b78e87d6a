/*
 * Pairs a signature algorithm with a public key for `SoftCryptoToken.verifySign`. The name is
 * limited to "SHA1WithRSAEncryption" or "SM3WithSM2" in canonical spelling; `X509Cert` builds one
 * of these for SM3WithSM2 certificate and CRL signatures.
 */
package cn.com.belnovio.pki.crypto.params;

import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;

/**
 * 验签参数：签名算法和验签公钥
 */
public class VerifySignParams {

	private String algorithm;
	private PublicKey publicKey;

	private VerifySignParams(String algorithm, PublicKey publicKey) {
		this.algorithm = algorithm;
		this.publicKey = publicKey;
	}

	/**
	 * 获取实例
	 * @param algorithm 签名算法（SHA1WithRSAEncryption、SM3WithSM2）
	 * @param publicKey 验签公钥
	 */
	public static VerifySignParams getInstance(String algorithm, PublicKey publicKey) throws NoSuchAlgorithmException {
		// Only the name is validated. The key type is checked by the caller or fails when
		// verifying.
		return new VerifySignParams(AlgorithmNames.check(algorithm, "SHA1WithRSAEncryption", "SM3WithSM2"), publicKey);
	}

	public String getAlgorithm() {
		return algorithm;
	}

	public PublicKey getPublicKey() {
		return publicKey;
	}
}
