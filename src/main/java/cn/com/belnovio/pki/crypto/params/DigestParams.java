/*
 * Holds one digest algorithm name, limited by `getInstance` to "SHA1" or "SM3" in that exact
 * spelling, which `SoftCryptoToken.digest` compares against.
 */
package cn.com.belnovio.pki.crypto.params;

import java.security.NoSuchAlgorithmException;

/**
 * 摘要参数：摘要算法
 */
public class DigestParams {

	private String algorithm;

	private DigestParams(String algorithm) {
		this.algorithm = algorithm;
	}

	/**
	 * 获取实例
	 * @param algorithm 摘要算法（SHA1、SM3）
	 */
	public static DigestParams getInstance(String algorithm) throws NoSuchAlgorithmException {
		return new DigestParams(AlgorithmNames.check(algorithm, "SHA1", "SM3"));
	}

	public String getAlgorithm() {
		return algorithm;
	}
}
