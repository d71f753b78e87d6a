package cn.com.belnovio.pki.crypto;

import cn.com.belnovio.pki.crypto.params.CipherParams;
import cn.com.belnovio.pki.crypto.params.DigestParams;
import cn.com.belnovio.pki.crypto.params.GeneratorKeyPairParams;
import cn.com.belnovio.pki.crypto.params.GeneratorKeyParams;
import cn.com.belnovio.pki.crypto.params.SignParams;
import cn.com.belnovio.pki.crypto.params.VerifySignParams;

import java.security.KeyPair;

import javax.crypto.SecretKey;

/**
 * 密码令牌：签名、验签、加解密、摘要和密钥生成
 */
public interface CryptoToken {

	/**
	 * 签名
	 */
	public byte[] sign(SignParams params, byte[] source) throws PKICryptoException;

	/**
	 * 验证签名
	 */
	public boolean verifySign(VerifySignParams params, byte[] source, byte[] sign) throws PKICryptoException;

	/**
	 * 加密（公钥加密或对称加密）
	 */
	public byte[] encrypt(CipherParams params, byte[] source) throws PKICryptoException;

	/**
	 * 解密（私钥解密或对称解密）
	 */
	public byte[] decrypt(CipherParams params, byte[] source) throws PKICryptoException;

	/**
	 * 摘要
	 */
	public byte[] digest(byte[] source, DigestParams params) throws PKICryptoException;

	/**
	 * 生成密钥对
	 */
	public KeyPair generatorKeyPair(GeneratorKeyPairParams params) throws PKICryptoException;

	/**
	 * 生成对称密钥
	 */
	public SecretKey generatorKey(GeneratorKeyParams params) throws PKICryptoException;
}
