package cn.com.belnovio.pki.app.client;

import cn.com.belnovio.pki.app.PKIException;

import java.io.InputStream;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Map;

/**
 * PKI应用客户端
 */
public interface PKIClient {

	//---电子签名---------------------------------------------------------------------
	/**
	 * P1数据签名
	 * @param source      待签名的原文
	 * @param privateKey 签名私钥
	 * @return byte[] 签名值
	 * @throws PKIException PKI异常
	 */
	public byte[] signDataStr(byte[] source,PrivateKey privateKey)throws PKIException;
	
	
	
	//---数字信封---------------------------------------------------------------------
	/**
	 * 公钥加密，返回二进制类型
	 * @param sourceMsg 待加密的原文
	 * @param publicKey 加密公钥
	 * @return byte[] 返回二进制类型
	 * @throws PKIException PKI异常
	 */
	public byte[] encryptMsg(byte[] sourceMsg, PublicKey publicKey)
			throws PKIException;
	
	/**
	 * P7数字信封加密    加密返回二进制类型
	 * @param sourceMsg             待加密的原文
	 * @param key                     签名私钥
	 * @param cert                     加密证书
	 * @param algorithmsSign   签名算法
	 * @param algorithmsEncrypt            加密算法
	 * @param keySize            密钥长度
	 * @return byte[] 返回二进制类型
	 * @throws PKIException PKI异常
	 */
	public byte[] encryptEnvelopMsg(byte[] sourceMsg, PrivateKey key,
			X509Certificate cert, String algorithmsSign,
			String algorithmsEncrypt, int keySize) throws PKIException;
	
	/**
	 * P7文件数字信封加密   加密返回二进制类型
	 * @param sourceFile   待加密的文件
	 * @param key    签名私钥
	 * @param cert    加密证书
	 * @param algorithmsSign        签名算法
	 * @param algorithmsEncrypt  加密算法
	 * @param keySize  密钥长度
	 * @return byte[] 返回二进制类型
	 * @throws PKIException PKI异常
	 */
	public byte[] encryptEnvelopFile(InputStream sourceFile, PrivateKey key,
			X509Certificate cert, String algorithmsSign,
			String algorithmsEncrypt, int keySize) throws PKIException;
	
	
	//---证书相关---------------------------------------------------------------------
	 /**
     * 获取证书
     * @param containerType          容器类型
     * @param containerPath         证书路径
     * @param containerPWD   证书密码
     * @return X509Certificate 证书
     * @throws PKIException PKI异常
     */
    public X509Certificate getContainerCert(String containerType, String containerPath, String containerPWD)
            throws PKIException;
	
	 /**
     * 获取私钥
     * @param containerType          容器类型
     * @param containerPath         私钥路径
     * @param containerPWD   私钥密码
     * @return PrivateKey 私钥
     * @throws PKIException PKI异常
     */
    public PrivateKey getContainerPriKey(String containerType, String containerPath, String containerPWD)
            throws PKIException;
	
	/**
	 * 获取证书
	 * @param containerPath 证书路径
	 * @return X509Certificate 证书
	 * @throws PKIException PKI异常
	 */
	public X509Certificate getCert(String containerPath) throws PKIException;
	
	
	
	
	
	
	//---原文签名、附检---------------------------------------------------------------------
	/**
	 * P7原文签名  返回二进制类型,附原文
	 * @param sourceFile   待签名的原文文件
	 * @param key     签名私钥
	 * @param cert     签名证书
	 * @param algorithmsSign       签名算法
	 * @return byte[] 返回二进制类型,附原文
	 * @throws PKIException PKI异常
	 */
	public byte[] signFile(InputStream sourceFile, PrivateKey key, X509Certificate cert,
			String algorithmsSign) throws PKIException;
	/**
	 * P7原文签名  返回二进制类型,不附原文
	 * @param sourceFile   待签名的原文文件
	 * @param key     签名私钥
	 * @param cert     签名证书
	 * @param algorithmsSign       签名算法
	 * @return byte[] 返回二进制类型,不附原文
	 * @throws PKIException PKI异常
	 */
	public byte[] signFileDetached(InputStream sourceFile, PrivateKey key,
			X509Certificate cert, String algorithmsSign) throws PKIException;
	
	/**
	 * P7原文签名   返回字符类型, 有检测值
	 * @param message   待签名的原文消息
	 * @param key         签名私钥
	 * @param cert         签名证书
	 * @param algorithmsSign           签名算法
	 * @return String 返回字符类型, 有检测值
	 * @throws PKIException PKI异常
	 */
	public String signMessageAtached(String message, PrivateKey key,
			X509Certificate cert, String algorithmsSign) throws PKIException;
	
	/**
	 * P7原文签名返回字符类型,无检测值
	 * @param message  待签名的原文消息
	 * @param key   签名私钥
	 * @param cert   签名证书
	 * @param algorithmsSign 签名算法
	 * @return String 返回字符类型,无检测值
	 * @throws PKIException PKI异常
	 */
	public String signMessageDetached(String message, PrivateKey key,
			X509Certificate cert, String algorithmsSign) throws PKIException;
	
	//外部密钥生成
	
	/**
	 * 生成外部密钥对
	 *
	 * @param keylength 密钥长度
	 * @return KeyPair 密钥对
	 * @throws PKIException
	 *             PKI异常
	 */
	public KeyPair getGenExternalKeyPair(int keylength)
			throws PKIException;
	/**
	 * 生成内部密钥对
	 * @param keynum 密钥号
	 * @return KeyPair
	 * @throws PKIException
	 */
	public KeyPair getGenInternalKeyPair(int keynum)
			throws PKIException;
	
	public KeyPair getGenInternalKeyPair(int keynum,String algorithm,int length)
			throws PKIException;
	
	
	
	
	
	
	
	
	//---P1数字签名、数字信封加密服务、P7签名服务---------------------------------------------------------------------
	
	/**
	 * @banner P7签名服务
	 *         签名结果为DER编码签名值结构
	 * @param source
	 *            待签名的数据
	 * @param algorithmsSign
	 *            签名算法
	 * @param key
	 *            签名私钥
	 * @param cer
	 *            签名证书
	 * @param loadCertFlag
	 *            是否附带证书
	 * @param loadPlainFlag
	 *            是否附带原文
	 * @param result
	 *            签名结果返回
	 * @return 执行结果
	 * @throws PKIException
	 *             PKI异常
	 */
	public String signP7Service(byte[] source, String algorithmsSign,
			PrivateKey key, X509Certificate cer, boolean loadCertFlag,
			boolean loadPlainFlag, Map<String, Object> result) throws PKIException;
	
	/**
	 * @banner 数字信封加密服务
	 * @param source
	 * 			  待加密的原文
	 * @param key
	 *            签名私钥
	 * @param algorithmsSign
	 *            签名算法
	 * @param certCrypt
	 *            加密证书
	 * @param algorithmsEncrypt
	 *            加密算法
	 * @param encryptSize
	 *            加密密钥长度
	 * @param loadCertFlag
	 *            是否加载签名证书
	 * @param signCrypt
	 * 			  签名证书
	 * @return 执行结果
	 * @throws PKIException
	 *             PKI异常
	 */
	public String encEnvService(byte[] source, PrivateKey key,
			String algorithmsSign, X509Certificate certCrypt,
			String algorithmsEncrypt, int encryptSize, boolean loadCertFlag,
			X509Certificate signCrypt, Map<String, Object> result) throws PKIException;
	
	/**
	 * @banner P1数字签名服务
	 * @param source
	 *            待签名的原文
	 * @param key
	 *            签名私钥
	 * @param algorithmsSign
	 *            签名算法
	 * @param result
	 *            签名结果返回
	 * @return 执行结果
	 * @throws PKIException
	 *             PKI异常
	 */
	public String signStringService(byte[] source, String algorithmsSign,
			PrivateKey key, Map<String, Object> result)
			throws PKIException;

}
