/*
 * Carries the algorithm (canonical "RSA" or "SM2") and key length for key-pair generation. Only
 * the name is validated here; `SoftCryptoToken.generatorKeyPair` rejects unsupported lengths. The
 * P11 attribute is stored but nothing in this class reads it back.
 */
package cn.com.belnovio.pki.crypto.params;

import cn.com.belnovio.pki.crypto.P11Attribute;

import java.security.NoSuchAlgorithmException;

/**
 * 密钥对生成参数：算法、密钥长度和密钥属性
 */
public class GeneratorKeyPairParams {

	private String algorithm;
	private int length;
	private P11Attribute p11Attribute;

	private GeneratorKeyPairParams(String algorithm, int length) {
		this.algorithm = algorithm;
		this.length = length;
	}

	/**
	 * 获取实例
	 * @param algorithm 算法（RSA、SM2）
	 * @param length 密钥长度
	 */
	public static GeneratorKeyPairParams getInstance(String algorithm, int length) throws NoSuchAlgorithmException {
		// `length` is stored unchecked, so for example SM2 with 0 or RSA with 512 passes here and
		// is judged only when keys are generated.
		return new GeneratorKeyPairParams(AlgorithmNames.check(algorithm, "RSA", "SM2"), length);
	}

	public String getAlgorithm() {
		return algorithm;
	}

	public int getLength() {
		return length;
	}

	public void setP11Attribute(P11Attribute p11Attribute) {
		this.p11Attribute = p11Attribute;
	}
}
