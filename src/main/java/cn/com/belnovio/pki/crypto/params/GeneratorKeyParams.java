/*
 * Carries the algorithm (canonical "SM4" or "AES") and key size in bits for symmetric key
 * generation. The size is not checked here; `SoftCryptoToken.generatorKey` allows 128, or 256 for
 * AES only.
 */
package cn.com.belnovio.pki.crypto.params;

import java.security.NoSuchAlgorithmException;

/**
 * 对称密钥生成参数：算法和密钥长度（位）
 */
public class GeneratorKeyParams {

	private String algorithm;
	private int size;

	private GeneratorKeyParams(String algorithm, int size) {
		this.algorithm = algorithm;
		this.size = size;
	}

	/**
	 * 获取实例
	 * @param algorithm 算法（SM4、AES）
	 * @param size 密钥长度（位）
	 */
	public static GeneratorKeyParams getInstance(String algorithm, int size) throws NoSuchAlgorithmException {
		return new GeneratorKeyParams(AlgorithmNames.check(algorithm, "SM4", "AES"), size);
	}

	public String getAlgorithm() {
		return algorithm;
	}

	public int getSize() {
		return size;
	}
}
