/*
 * Builds CMS signed data, signed-and-enveloped data and bare signatures on top of a CryptoToken,
 * which subclasses install through setToken before any operation runs. Most operations follow one
 * path: re-parse the caller's X509Certificate from its DER encoding into an X509Cert, build
 * SignParams from the algorithm name and private key, feed signer and certificate into a
 * CMSSignedData or DigitalEnvelope bound to the shared token, then serialize with
 * GetSignedDataForByte. The *Service methods return a status string and put the output bytes and
 * their length into the caller's map, while the others return bytes or Base64 text directly.
 * Checked exceptions are turned into a PKIException that carries only a category constant.
 */
package cn.com.belnovio.pki.app.client;

import cn.com.belnovio.pki.SystemException;
import cn.com.belnovio.pki.app.PKICommon;
import cn.com.belnovio.pki.app.PKIException;
import cn.com.belnovio.pki.app.util.FileUtils;
import cn.com.belnovio.pki.cms.CMSSignedData;
import cn.com.belnovio.pki.cms.DigitalEnvelope;
import cn.com.belnovio.pki.crypto.CryptoToken;
import cn.com.belnovio.pki.crypto.P11Attribute;
import cn.com.belnovio.pki.crypto.PKICryptoException;
import cn.com.belnovio.pki.crypto.params.GeneratorKeyPairParams;
import cn.com.belnovio.pki.crypto.params.GeneratorKeyParams;
import cn.com.belnovio.pki.crypto.params.SignParams;
import org.bouncycastle.util.encoders.Base64;
import cn.com.belnovio.pki.x509.cert.X509Cert;
import cn.com.belnovio.pki.x509.cert.X509CertException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Map;

import javax.crypto.SecretKey;

/**
 * 抽象PKI应用客户端
 */
public abstract class AbstractPKIClient extends PKICommon implements
		PKIClient {

	/**
	 * Shared by every operation below and null until setToken runs, so a subclass must install it,
	 * as the constructors do, before any method is called.
	 */
	private CryptoToken token = null;

	/**
	 * 设置底层密码令牌
	 */
	public void setToken(CryptoToken token) {
		// Every later call reads this field afresh, so a new token takes effect from the next
		// operation.
		this.token = token;

	}

	/**
	 * Signs and encrypts in one CMS envelope, using the single cert both as the signer certificate
	 * and as the only recipient. A new symmetric key, built from algorithmsEncrypt and keySize, is
	 * generated on every call.
	 */
	public byte[] encryptEnvelopMsg(byte[] sourceMsg, PrivateKey key,
			X509Certificate cert, String algorithmsSign,
			String algorithmsEncrypt, int keySize) throws PKIException {
		// 1、加载原文
		byte[] content = sourceMsg;
		try {
			// 2、构造签名用的SignParams
			SignParams signParams = SignParams
					.getInstance(algorithmsSign, key);
			// 3、加载证书
			X509Cert x509Cert = new X509Cert(cert.getEncoded());

			// 4、初始化DigitalEnvelope
			DigitalEnvelope digitalEnvelope = new DigitalEnvelope(token);
			// 5、设置签名者和签名证书
			digitalEnvelope.AddSigner(signParams, x509Cert);
			// 6、添加签名证书
			digitalEnvelope.AddCert(x509Cert);
			// 7、生成对称密钥
			SecretKey secretKey = token.generatorKey(GeneratorKeyParams
					.getInstance(algorithmsEncrypt, keySize));
			// Generate takes an array of recipient certificates; here it has one entry, the same
			// certificate that was passed to AddSigner.
			X509Cert[] x509Enc = new X509Cert[1];
			x509Enc[0] = x509Cert;
			// 8、生成数字信封
			digitalEnvelope.Generate(x509Enc, secretKey, content, false, true);
			// 9、获取数字信封
			byte[] digitalEnvelopeData = digitalEnvelope
					.GetSignedDataForByte();
			return digitalEnvelopeData;
		} catch (CertificateEncodingException e) {
		// Each catch maps one checked exception type to its PKIException constant, and the
		// original exception and its message are not passed on; the other methods repeat this
		// mapping.
		throw new PKIException(PKIException.CertificateEncodingException);
		} catch (NoSuchAlgorithmException e) {
			throw new PKIException(PKIException.NoSuchAlgorithmException);
		} catch (SystemException e) {
			throw new PKIException(PKIException.SystemException);
		} catch (IOException e) {
			throw new PKIException(PKIException.IOException);
		} catch (PKICryptoException e) {
			throw new PKIException(PKIException.PKICryptoException);
		} catch (X509CertException e) {
			throw new PKIException(PKIException.X509CertException);
		}
	}

	/**
	 * Reads the whole stream into memory, then produces attached CMS signed data. It differs from
	 * signFileDetached only in the first flag passed to Generate.
	 */
	public byte[] signFile(InputStream sourceFile, PrivateKey key, X509Certificate cert, 
			String algorithmsSign) throws PKIException {

		// 1、加载原文
		byte[] content = null;
		try {
			// Reading sits in its own try block, so a read failure is reported as the IOException
			// category before any key or certificate is touched.
			content = FileUtils.input2byte(sourceFile);
		} catch (IOException e1) {
			throw new PKIException(PKIException.IOException);
		}

		try {
			// 2、构造签名用的SignParams
			SignParams signParams = SignParams
					.getInstance(algorithmsSign, key);
			// 3、加载签名证书
			X509Cert x509Cert = new X509Cert(cert.getEncoded());
			// 4、初始化CMSSignedData
			CMSSignedData cmsSignedData = new CMSSignedData(token);
			// 5、设置签名者和签名证书
			cmsSignedData.AddSigner(signParams, x509Cert);
			// 6、添加签名证书
			cmsSignedData.AddCert(x509Cert);
			// 7、数字签名，附原文
			cmsSignedData.Generate(content, true, true);
			// 8、获取签名结果
			byte[] cmsSignedDataBytes = cmsSignedData.GetSignedDataForByte();
			return cmsSignedDataBytes;
		} catch (CertificateEncodingException e) {
			throw new PKIException(PKIException.CertificateEncodingException);
		} catch (NoSuchAlgorithmException e) {
			throw new PKIException(PKIException.NoSuchAlgorithmException);
		} catch (SystemException e) {
			throw new PKIException(PKIException.SystemException);
		} catch (IOException e) {
			throw new PKIException(PKIException.IOException);
		} catch (PKICryptoException e) {
			throw new PKIException(PKIException.PKICryptoException);
		} catch (X509CertException e) {
			throw new PKIException(PKIException.X509CertException);
		}
	}

	/**
	 * Follows the same steps as signFile, but Generate gets false as its first flag, so a verifier
	 * has to supply the original file bytes alongside the output.
	 */
	public byte[] signFileDetached(InputStream sourceFile, PrivateKey key,
			X509Certificate cert, String algorithmsSign) throws PKIException {

		// 1、加载原文
		byte[] content = null;
		try {
			content = FileUtils.input2byte(sourceFile);
		} catch (IOException e1) {
		throw new PKIException(PKIException.IOException);
		}

		try {
			// 2、构造签名用的SignParams
			SignParams signParams = SignParams
					.getInstance(algorithmsSign, key);
			// 3、加载签名证书
			X509Cert x509Cert = new X509Cert(cert.getEncoded());
			// 4、初始化CMSSignedData
			CMSSignedData cmsSignedData = new CMSSignedData(token);
			// 5、设置签名者和签名证书
			cmsSignedData.AddSigner(signParams, x509Cert);
			// 6、添加签名证书
			cmsSignedData.AddCert(x509Cert);
			// 7、数字签名，不附原文
			cmsSignedData.Generate(content, false, true);
			// 8、获取签名结果
			byte[] cmsSignedDataBytes = cmsSignedData.GetSignedDataForByte();
			return cmsSignedDataBytes;
		} catch (CertificateEncodingException e) {
			throw new PKIException(PKIException.CertificateEncodingException);
		} catch (NoSuchAlgorithmException e) {
			throw new PKIException(PKIException.NoSuchAlgorithmException);
		} catch (SystemException e) {
			throw new PKIException(PKIException.SystemException);
		} catch (IOException e) {
			throw new PKIException(PKIException.IOException);
		} catch (PKICryptoException e) {
			throw new PKIException(PKIException.PKICryptoException);
		} catch (X509CertException e) {
			throw new PKIException(PKIException.X509CertException);
		}

	}

	/**
	 * String.getBytes with no argument encodes the message in the platform default charset, so a
	 * verifier must encode the text the same way to get matching content. The attached CMS output
	 * is returned as Base64 text.
	 */
	public String signMessageAtached(String message, PrivateKey key,
			X509Certificate cert, String algorithmsSign) throws PKIException {
		// 1、加载原文
		byte[] content = message.getBytes();

		try {
			// 2、构造签名用的SignParams
			SignParams signParams = SignParams
					.getInstance(algorithmsSign, key);
			// 3、加载签名证书
			X509Cert x509Cert = new X509Cert(cert.getEncoded());
			// 4、初始化CMSSignedData
			CMSSignedData cmsSignedData = new CMSSignedData(token);
			// 5、设置签名者和签名证书
			cmsSignedData.AddSigner(signParams, x509Cert);
			// 6、添加签名证书
			cmsSignedData.AddCert(x509Cert);
			// 7、数字签名，附原文
			cmsSignedData.Generate(content, true, true);
			// 8、获取签名结果
			byte[] cmsSignedDataBytes = cmsSignedData.GetSignedDataForByte();
			return new String(Base64.encode(cmsSignedDataBytes));
		} catch (CertificateEncodingException e) {
			throw new PKIException(PKIException.CertificateEncodingException);
		} catch (NoSuchAlgorithmException e) {
			throw new PKIException(PKIException.NoSuchAlgorithmException);
		} catch (SystemException e) {
			throw new PKIException(PKIException.SystemException);
		} catch (IOException e) {
			throw new PKIException(PKIException.IOException);
		} catch (PKICryptoException e) {
			throw new PKIException(PKIException.PKICryptoException);
		} catch (X509CertException e) {
			throw new PKIException(PKIException.X509CertException);
		}

	}

	/**
	 * Detached counterpart of signMessageAtached: the Base64 text holds the signature and
	 * certificate data without the content, so verification needs the message bytes encoded with
	 * the same charset.
	 */
	public String signMessageDetached(String message, PrivateKey key,
			X509Certificate cert, String algorithmsSign) throws PKIException {
		// 1、加载原文
		byte[] content = message.getBytes();

		try {
			// 2、构造签名用的SignParams
			SignParams signParams = SignParams
					.getInstance(algorithmsSign, key);
			// 3、加载签名证书
			X509Cert x509Cert = new X509Cert(cert.getEncoded());
			// 4、初始化CMSSignedData
			CMSSignedData cmsSignedData = new CMSSignedData(token);
			// 5、设置签名者和签名证书
			cmsSignedData.AddSigner(signParams, x509Cert);
			// 6、添加签名证书
			cmsSignedData.AddCert(x509Cert);
			// 7、数字签名，不附原文
			cmsSignedData.Generate(content, false, true);
			// 8、获取签名结果
			byte[] cmsSignedDataBytes = cmsSignedData.GetSignedDataForByte();
			return new String(Base64.encode(cmsSignedDataBytes));
		} catch (CertificateEncodingException e) {
			throw new PKIException(PKIException.CertificateEncodingException);
		} catch (NoSuchAlgorithmException e) {
			throw new PKIException(PKIException.NoSuchAlgorithmException);
		} catch (SystemException e) {
			throw new PKIException(PKIException.SystemException);
		} catch (IOException e) {
			throw new PKIException(PKIException.IOException);
		} catch (PKICryptoException e) {
			throw new PKIException(PKIException.PKICryptoException);
		} catch (X509CertException e) {
			throw new PKIException(PKIException.X509CertException);
		}

	}

	/**
	 * Buffers the stream, then follows exactly the steps of encryptEnvelopMsg, so here too the one
	 * certificate serves as both signer and recipient.
	 */
	public byte[] encryptEnvelopFile(InputStream sourceFile, PrivateKey key,
			X509Certificate cert, String algorithmsSign,
			String algorithmsEncrypt, int keySize) throws PKIException {
		// 1、加载原文
		byte[] content = null;
		try {
			content = FileUtils.input2byte(sourceFile);
		} catch (IOException e1) {
			// Unlike the other stream readers in this class, this one prints the stack trace
			// before mapping to the IOException category.
			e1.printStackTrace();
			throw new PKIException(PKIException.IOException);
		}
		try {
			// 2、构造签名用的SignParams
			SignParams signParams = SignParams
					.getInstance(algorithmsSign, key);
			// 3、加载证书
			X509Cert x509Cert = new X509Cert(cert.getEncoded());

			// 4、初始化DigitalEnvelope
			DigitalEnvelope digitalEnvelope = new DigitalEnvelope(token);
			// 5、设置签名者和签名证书
			digitalEnvelope.AddSigner(signParams, x509Cert);
			// 6、添加签名证书
			digitalEnvelope.AddCert(x509Cert);
			// 7、生成对称密钥
			SecretKey secretKey = token.generatorKey(GeneratorKeyParams
					.getInstance(algorithmsEncrypt, keySize));
			X509Cert[] x509Enc = new X509Cert[1];
			x509Enc[0] = x509Cert;
			// 8、生成数字信封
			digitalEnvelope.Generate(x509Enc, secretKey, content, false, true);
			// 9、获取数字信封
			byte[] digitalEnvelopeData = digitalEnvelope
					.GetSignedDataForByte();
			return digitalEnvelopeData;
		} catch (CertificateEncodingException e) {
			throw new PKIException(PKIException.CertificateEncodingException);
		} catch (NoSuchAlgorithmException e) {
			throw new PKIException(PKIException.NoSuchAlgorithmException);
		} catch (SystemException e) {
			throw new PKIException(PKIException.SystemException);
		} catch (IOException e) {
			throw new PKIException(PKIException.IOException);
		} catch (PKICryptoException e) {
			throw new PKIException(PKIException.PKICryptoException);
		} catch (X509CertException e) {
			throw new PKIException(PKIException.X509CertException);
		}

	}

	/**
	 * 获取证书
	 * 
	 * @param containerPath
	 *            证书路径
	 * @return 证书
	 * @throws PKIException
	 */
	public X509Certificate getCert(String containerPath) throws PKIException {
		// 存放证书
		X509Certificate cert = null;
		FileInputStream fin;
		try {
			// A path that is missing or can't be opened raises FileNotFoundException, which is
			// reported as CERT_NOEXIST_EXCEPTION. A file that opens but does not parse as a
			// certificate gives the X509CertException category instead.
			fin = new FileInputStream(containerPath);
			cert = new X509Cert(fin).getX509Certificate();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			throw new PKIException(PKIException.CERT_NOEXIST_EXCEPTION);
		} catch (X509CertException e) {
			throw new PKIException(PKIException.X509CertException);
		}
		return cert;
	}

	public X509Certificate getContainerCert(String containerType,
			String containerPath, String containerPWD) throws PKIException {
		// Forwards unchanged to PKICommon's implementation, which makes it reachable through the
		// PKIClient interface.
		return super.getContainerCert(containerType, containerPath,
				containerPWD);
	}

	public PrivateKey getContainerPriKey(String containerType,
			String containerPath, String containerPWD) throws PKIException {
		// Same forwarding as getContainerCert, for the private key.
		return super.getContainerPriKey(containerType, containerPath,
				containerPWD);
	}
	
	
	/**
	 * P7签名服务
	 * 
	 * @param source
	 *            原文
	 * @param algorithmsSign
	 *            签名算法
	 * @param key
	 *            签名私钥
	 * @param cer
	 *            签名证书
	 * @param loadCertFlag
	 *            是否加载证书
	 * @param loadPlainFlag
	 *            是否加载原文
	 * @return 0 ：成功
	 * @throws PKIException
	 *             PKI异常
	 */
	public String signP7Service(byte[] source, String algorithmsSign,
			PrivateKey key, X509Certificate cer, boolean loadCertFlag,
			boolean loadPlainFlag, Map<String, Object> result)
			throws PKIException {

		// The two flags independently choose whether the signer certificate is embedded and
		// whether the content is attached. AddSigner runs in either case, so signer information is
		// present even when loadCertFlag is false.
		try {
			// 2、构造签名用的SignParams
			SignParams signParams = SignParams
					.getInstance(algorithmsSign, key);
			// 3、初始化CMSSignedData
			CMSSignedData cmsSignedData = new CMSSignedData(token);
			// 4、加载签名证书
			X509Cert x509Cert = new X509Cert(cer.getEncoded());
			// 5、设置签名者和签名证书
			cmsSignedData.AddSigner(signParams, x509Cert);
			// 6、是否添加签名证书
			if (loadCertFlag) {
				cmsSignedData.AddCert(x509Cert);
			}
			// The branches differ only in the first Generate flag. For example, loadPlainFlag
			// false gives the same detached form as signFileDetached, and it also lacks the
			// certificate when loadCertFlag is false.
			if (loadPlainFlag) {
				cmsSignedData.Generate(source, true, true);
			} else {
				cmsSignedData.Generate(source, false, true);
			}

			byte[] resultByte = cmsSignedData.GetSignedDataForByte();
			// result must be a non-null, mutable map. On success it receives the bytes under
			// "result" and their count, as an autoboxed Integer, under "length", replacing earlier
			// values; the method then returns SYSTEM_SUCCESS. A PKIException means the failing
			// step came before these puts.
			result.put("result", resultByte);
			result.put("length", resultByte.length);
			return PKIException.SYSTEM_SUCCESS;
		} catch (CertificateEncodingException e) {
			throw new PKIException(PKIException.CertificateEncodingException);
		} catch (NoSuchAlgorithmException e) {
			throw new PKIException(PKIException.NoSuchAlgorithmException);
		} catch (SystemException e) {
			throw new PKIException(PKIException.SystemException);
		} catch (IOException e) {
			throw new PKIException(PKIException.IOException);
		} catch (PKICryptoException e) {
			throw new PKIException(PKIException.PKICryptoException);
		} catch (X509CertException e) {
			throw new PKIException(PKIException.X509CertException);
		}

	}

	/**
	 * 数字信封加密服务
	 * 
	 * @param source
	 *            原文
	 * @param key
	 *            签名私钥
	 * @param algorithmsSign
	 *            签名算法
	 * @param certCrypt
	 *            加密证书
	 * @param algorithmsEncrypt
	 *            加密算法
	 * @param encryptSize
	 *            算法密钥长度
	 * @param loadCertFlag
	 *            是否加载签名证书
	 * @param signCrypt
	 *            签名证书
	 * @return 0 ：成功
	 * @throws PKIException
	 *             PKI异常
	 */
	public String encEnvService(byte[] source, PrivateKey key,
			String algorithmsSign, X509Certificate certCrypt,
			String algorithmsEncrypt, int encryptSize, boolean loadCertFlag,
			X509Certificate signCrypt, Map<String, Object> result)
			throws PKIException {

		// certCrypt is the only recipient, and signing is optional: when key is null no signer is
		// added, and neither signCrypt nor algorithmsSign is read.
		try {
			// 1、初始化DigitalEnvelope
			DigitalEnvelope digitalEnvelope = new DigitalEnvelope(token);
			// 2、加载加密证书
			X509Cert x509Cert = new X509Cert(certCrypt.getEncoded());
			// 设置签名证书
			if (key != null) {
				// 2、加载签名证书
				X509Cert x509Sign = new X509Cert(signCrypt.getEncoded());
				// 3、构造签名用的SignParams
				SignParams signParams = SignParams.getInstance(algorithmsSign,
						key);
				// 4、设置输入签名参数
				digitalEnvelope.AddSigner(signParams, x509Sign);
				// 5、设置发送证书
				if (loadCertFlag) {
					// loadCertFlag matters only when key is non-null, because it controls
					// embedding of the signing certificate.
					digitalEnvelope.AddCert(x509Sign);
				}
			}
			// 6、生成对称密钥
			SecretKey secretKey = token.generatorKey(GeneratorKeyParams
					.getInstance(algorithmsEncrypt, encryptSize));
			X509Cert[] x509Enc = new X509Cert[1];
			// Unlike encryptEnvelopMsg, the recipient certificate here can differ from the signing
			// certificate.
			x509Enc[0] = x509Cert;
			// 7、生成数字信封
			digitalEnvelope.Generate(x509Enc, secretKey, source, false, true);

			byte[] resultByte = digitalEnvelope.GetSignedDataForByte();
			// Same result-map contract as signP7Service.
			result.put("result", resultByte);
			result.put("length", resultByte.length);
			return PKIException.SYSTEM_SUCCESS;
		} catch (CertificateEncodingException e) {
			throw new PKIException(PKIException.CertificateEncodingException);
		} catch (NoSuchAlgorithmException e) {
			throw new PKIException(PKIException.NoSuchAlgorithmException);
		} catch (SystemException e) {
			throw new PKIException(PKIException.SystemException);
		} catch (IOException e) {
			throw new PKIException(PKIException.IOException);
		} catch (PKICryptoException e) {
			throw new PKIException(PKIException.PKICryptoException);
		} catch (X509CertException e) {
			throw new PKIException(PKIException.X509CertException);
		}

	}

	/**
	 * 原文签名服务
	 * 
	 * @param source
	 *            原文
	 * @param algorithmsSign
	 *            签名算法
	 * @param key
	 *            签名私钥
	 * @return 0 ：成功
	 * @throws PKIException
	 *             PKI异常
	 */
	public String signStringService(byte[] source, String algorithmsSign,
			PrivateKey key, Map<String, Object> result) throws PKIException {

		try {
			// The token signs source directly, with no CMS structure, certificate or content
			// around the signature. It is reported through the same "result" and "length" map
			// entries.
			byte[] signData = token.sign(SignParams.getInstance(algorithmsSign,
					key), source);
			result.put("result", signData);
			result.put("length", signData.length);
			return PKIException.SYSTEM_SUCCESS;
		} catch (NoSuchAlgorithmException e) {
			throw new PKIException(PKIException.NoSuchAlgorithmException);
		} catch (PKICryptoException e) {
			throw new PKIException(PKIException.PKICryptoException);
		}

	}

	public KeyPair getGenInternalKeyPair(int keynum, String algorithm,
			int length) throws PKIException {
		KeyPair kp;
		try {
			GeneratorKeyPairParams params = GeneratorKeyPairParams.getInstance(
					algorithm, length);
			// keynum is rendered as decimal text for the P11Attribute, so keynum 3 becomes "3".
			// The subclasses' one-argument overloads do the same with a fixed algorithm and
			// length.
			P11Attribute p11Attribute = new P11Attribute(String.valueOf(keynum));
			params.setP11Attribute(p11Attribute);
			kp = token.generatorKeyPair(params);
			return kp;
		} catch (NoSuchAlgorithmException e) {
			throw new PKIException(PKIException.NoSuchAlgorithmException);
		} catch (PKICryptoException e) {
			throw new PKIException(PKIException.PKICryptoException);
		}
	}

}
