package cn.com.belnovio.pki.crypto;

/**
 * 密钥属性：内部密钥的密钥号
 */
public class P11Attribute {

	private String keyNum;

	/**
	 * 构造函数
	 * @param keyNum 密钥号
	 */
	public P11Attribute(String keyNum) {
		this.keyNum = keyNum;
	}
}
