package cn.com.belnovio.pki.app.server;

import cn.com.belnovio.pki.app.PKIException;
import cn.com.belnovio.pki.x509.crl.X509CRL;

import java.io.InputStream;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;

public interface PKIServer {

	/**
	 * 解密数字信封
	 * @param envelopMsg 数字信封
	 * @param key 私钥
	 * @return 原文
	 * @throws PKIException
	 */
	public String decryptEnvelopMsg(String envelopMsg, PrivateKey key) throws PKIException;

	/**
	 * 解密数字信封
	 * @param sourceFile 数字信封
	 * @param key 私钥
	 * @return 原文
	 * @throws PKIException
	 */
	public byte[] decryptEnvelopFile(InputStream sourceFile, PrivateKey key) throws PKIException;

	/**
	 * 验证附加签名
	 * @param p7SignData 附加签名后的，base64 p7数据
	 * @return true 成功，false 失败
	 * @throws PKIException
	 */
	public boolean verifyAttachedP7(String p7SignData) throws PKIException;

	/**
	 * 验证分离签名
	 * @param p7SignData 分离签名后的，base64 p7数据
	 * @return true 成功，false 失败
	 * @throws PKIException
	 */
	public boolean verifyDetachedP7(String p7SignData, String sourceData) throws PKIException;

	/**
	 * 验证分离签名并返回签名证书
	 * @param p7SignData 分离签名后的，base64 p7数据
	 * @return null 失败，签名证书 成功
	 * @throws PKIException
	 */
	public X509Certificate verifyDetachedP7RCert(String p7SignData, String sourceData) throws PKIException;
	
	/**
	 * 验证附加签名并返回签名证书
	 * @param p7SignData 附加签名后的，base64 p7数据
	 * @return null 失败，签名证书 成功
	 * @throws PKIException
	 */
	public X509Certificate verifyAetachedP7RCert(String  p7SignData) throws PKIException ;
	
	/**
	 * 验证附加签名
	 * @param p7SignData 附加签名后的p7数据
	 * @return true 成功，false 失败
	 * @throws PKIException
	 */
	public boolean verifyAttachedP7File(InputStream p7SignData) throws PKIException;

	/**
	 * 验证分离签名
	 * @param p7SignData 分离签名后的，p7数据
	 * @return true 成功，false 失败
	 * @throws PKIException
	 */
	public boolean verifyDetachedP7File(byte[] p7SignData, InputStream sourceData) throws PKIException;	
	
	/**
	 * 验证分离签名并返回签名证书
	 * @param p7SignData 分离签名后的，p7数据
	 * @return  null 失败，签名证书 成功
	 * @throws PKIException
	 */
	public X509Certificate verifyDetachedP7FileRCert(byte[] p7SignData, InputStream sourceData) throws PKIException;	

	/**
	 * 验证证书
	 * @param cert 证书
	 * @return 验证结果代码
	 * @throws PKIException
	 */
	public String verifyCert(X509Certificate cert) throws PKIException;

	/**
	 * 获取容器私钥
	 * @param containerType 容器类型（JKS、BKS、PFX）
	 * @param containerPath 容器文件路径
	 * @param containerPWD 容器密码
	 * @return
	 * @throws PKIException
	 */
	public PrivateKey getContainerPriKey(String containerType, String containerPath, String containerPWD) throws PKIException;

	/**
	 * 获取容器证书
	 * @param containerType 容器类型（JKS、BKS、PFX）
	 * @param containerPath 容器文件路径
	 * @param containerPWD 容器密码
	 * @return
	 * @throws PKIException
	 */
	public X509Certificate getContainerCert(String containerType, String containerPath, String containerPWD) throws PKIException;

	/**
	 * 验证签名
	 * @param signData 签名
	 * @param sourceData 原文
	 * @param publicKey 公钥
	 * @return
	 * @throws PKIException
	 */
	public boolean verifySignStr(byte[] signData, byte[] sourceData, PublicKey publicKey) throws PKIException;

	/**
	 * 验证证书-OCSP验证
	 * @param cert 待验证证书
	 * @param rootCertPath CA证书路径
	 * @param crlPath CRL索引路径
	 * @param ocspUrl OCSP服务URL
	 * @return
	 * @throws PKIException
	 */
	public String verifyCert(X509Certificate cert, String rootCertPath, String crlPath, String ocspUrl) throws PKIException;
	
	/**
	 * 验证证书-本地CRL验证
	 * @param cert 待验证证书
	 * @param rootCertPath CA证书路径
	 * @param crlPath CRL索引路径
	 * @return
	 * @throws PKIException
	 */
	public String verifyCert(X509Certificate cert, String rootCertPath, String crlPath) throws PKIException;

	/**
	 * 非对称解密
	 * @param msg 密文
	 * @param privateKey 私钥
	 * @return 原文
	 * @throws PKIException
	 */
	public byte[] decryptMsg(byte[] msg, PrivateKey privateKey) throws PKIException;

	/**
	 * 外部密钥生成
	 * @param keyLength 密钥长度
	 * @return 密钥对
	 * @throws PKIException
	 */
	public KeyPair getGenExternalKeyPair(int keyLength) throws PKIException;

	/**
	 * 内部密钥生成
	 * @param keyNum 存储密钥对索引
	 * @return 密钥对
	 * @throws PKIException
	 */
	public KeyPair getGenInternalKeyPair(int keyNum) throws PKIException;

	/**
	 * 验证证书
	 * @param cert 待验证证书
	 * @param rootCert 根证书
	 * @param crlList	crl证书
	 * @param ocspList	Ocsp地址列表
	 * @param certStatus 证书状态
	 * @return 成功返回 “0*”，失败“200010”
	 * @throws PKIException
	 */
	public String verifyCertService(X509Certificate cert, X509Certificate rootCert, List<X509CRL> crlList,
			List<String> ocspList, String certStatus) throws PKIException;

	/**
	 * 计算原文杂凑值
	 * @param source 原文数据
	 * @param algorithmsDigest 杂凑算法标识
	 * @param result 杂凑值
	 * @return 成功返回 “0”
	 * @throws PKIException
	 */
	public String digestService(byte[] source, String algorithmsDigest, Map<String, Object> result) throws PKIException;

	/**
	 * 验证原文签名
	 * @param signData		签名数据
	 * @param isAddCertFlag	签名中是否已带证书，为false时使用传入的证书
	 * @param cert			证书
	 * @param loadPlainFlag	是否带原文
	 * @param source		原文数据
	 * @return 成功返回签名证书，失败返回 null
	 * @throws PKIException
	 */
	public X509Certificate verifySignP7Service(byte[] signData, boolean isAddCertFlag, X509Certificate cert, boolean loadPlainFlag, byte[] source)
			throws PKIException;

	/**
	 * 解开签名信封
	 * @param envVal				签名信封
	 * @param selfCertPrivateKey	待解密密钥
	 * @param isAddCertFlag			信封中是否已带证书，为false时添加传入的证书
	 * @param cert					证书
	 * @param result				解密数据
	 * @return
	 * @throws PKIException
	 */
	public String openEncSignEnv(byte[] envVal, PrivateKey selfCertPrivateKey, boolean isAddCertFlag, X509Certificate cert, Map<String, Object> result) throws PKIException;

	/**
	 * 验证签名
	 * @param signData		签名数据
	 * @param sourceData	原文数据
	 * @param publickey		验签公钥
	 * @param algorithm		签名算法
	 * @return 成功返回 “0”，失败“200021”
	 * @throws PKIException
	 */
	public String verifySignStrService(byte[] signData, byte[] sourceData, PublicKey publickey, String algorithm) throws PKIException;

}
