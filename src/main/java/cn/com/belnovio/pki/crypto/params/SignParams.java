/*
 * Pairs a signature algorithm with a private key. The name is limited to "SHA1WithRSAEncryption"
 * or "SM3WithSM2", in that spelling, which `SoftCryptoToken.sign` compares exactly. The key is
 * stored as given.
 */
package cn.com.belnovio.pki.crypto.params;

import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;

/**
 * 签名参数：签名算法和签名私钥
 */
public class SignParams {

	private String algorithm;
	private PrivateKey privateKey;

	private SignParams(String algorithm, PrivateKey privateKey) {
		this.algorithm = algorithm;
		this.privateKey = privateKey;
	}

	/**
	 * 获取实例
	 * @param algorithm 签名算法（SHA1WithRSAEncryption、SM3WithSM2）
	 * @param privateKey 签名私钥
	 */
	public static SignParams getInstance(String algorithm, PrivateKey privateKey) throws NoSuchAlgorithmException {
		// Only the name is validated; a null key or a key of the wrong type fails later, when
		// signing.
		return new SignParams(AlgorithmNames.check(algorithm, "SHA1WithRSAEncryption", "SM3WithSM2"), privateKey);
	}

	public String getAlgorithm() {
		return algorithm;
	}

	public PrivateKey getPrivateKey() {
		return privateKey;
	}
}
