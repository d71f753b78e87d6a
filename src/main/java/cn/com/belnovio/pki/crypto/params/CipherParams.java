/*
 * Carries the transformation, key and optional IV that `SoftCryptoToken` reads to encrypt or
 * decrypt. The transformation is fixed at creation and checked against four names. Key and IV are
 * set afterwards. The IV is read only by the CBC path (AES and SM4), and the first three
 * characters of the transformation select the algorithm.
 */
package cn.com.belnovio.pki.crypto.params;

import java.security.Key;
import java.security.NoSuchAlgorithmException;

/**
 * 加解密参数：算法、密钥和（CBC模式的）初始向量
 */
public class CipherParams {

	private String transformation;
	private Key key;
	private byte[] iv;

	private CipherParams(String transformation) {
		this.transformation = transformation;
	}

	/**
	 * 获取实例
	 * @param transformation 算法（RSA/ECB/PKCS1Padding、SM2/ECB/PKCS1Padding、AES/CBC/PKCS5Padding、SM4/CBC/PKCS5Padding）
	 */
	public static CipherParams getInstance(String transformation) throws NoSuchAlgorithmException {
		// Stores the canonical spelling from the list, which `SoftCryptoToken` then cuts to its
		// first three characters.
		return new CipherParams(AlgorithmNames.check(transformation, "RSA/ECB/PKCS1Padding",
				"SM2/ECB/PKCS1Padding", "AES/CBC/PKCS5Padding", "SM4/CBC/PKCS5Padding"));
	}

	/**
	 * 获取实例
	 * @param transformation 算法
	 * @param key 密钥
	 */
	public static CipherParams getInstance(String transformation, Key key) throws NoSuchAlgorithmException {
		// Same validation as the one-argument factory, then attaches the key; the IV still has to
		// be set separately for CBC.
		CipherParams params = getInstance(transformation);
		params.setKey(key);
		return params;
	}

	public String getTransformation() {
		return transformation;
	}

	public Key getKey() {
		return key;
	}

	public void setKey(Key key) {
		this.key = key;
	}

	public byte[] getIv() {
		return iv;
	}

	/**
	 * Stored as given. For the AES and SM4 CBC paths it must match the cipher's block size.
	 */
	public void setIv(byte[] iv) {
		this.iv = iv;
	}
}
