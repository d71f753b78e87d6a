package cn.com.belnovio.pki.keystore;

/**
 * 密钥库类型
 */
public enum KeyStoreType {
	/** JDK的Java密钥库 */
	JKS,
	/** BouncyCastle密钥库 */
	BKS
}
