/*
 * Carries out the verification, envelope-opening and digest operations shared by the server
 * variants, all through one CryptoToken that a subclass must supply with setToken before any call.
 * Each method turns its input (a string, a stream or bytes) into a fresh CMSSignedData or
 * DigitalEnvelope bound to that token, loads it, and then verifies or opens it. Errors from those
 * libraries become a PKIException carrying a code taken from PKIException. A signature that does
 * not match is reported as false, null or a failure code, not as an exception. The
 * algorithm-specific operations come from subclasses.
 */
package cn.com.belnovio.pki.app.server;

import cn.com.belnovio.pki.SystemException;
import cn.com.belnovio.pki.app.PKICommon;
import cn.com.belnovio.pki.app.PKIException;
import cn.com.belnovio.pki.app.util.FileUtils;
import cn.com.belnovio.pki.cms.CMSSignedData;
import cn.com.belnovio.pki.cms.DigitalEnvelope;
import cn.com.belnovio.pki.crypto.CryptoToken;
import cn.com.belnovio.pki.crypto.PKICryptoException;
import cn.com.belnovio.pki.crypto.params.DigestParams;
import cn.com.belnovio.pki.crypto.params.VerifySignParams;
import cn.com.belnovio.pki.x509.cert.X509Cert;
import cn.com.belnovio.pki.x509.cert.X509CertException;

import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Map;

import org.bouncycastle.util.encoders.Base64;

public abstract class AbstractPKIServer extends PKICommon implements PKIServer {

	/**
	 * Used by every method below; it stays null until setToken is called, and each call builds its
	 * CMS objects against whatever token is set at that moment.
	 */
	private CryptoToken token = null;

	public void setToken(CryptoToken token) {
		this.token = token;
	}

	/**
	 * Base64-decodes the envelope text and opens it with the private key. The plaintext comes back
	 * Base64-encoded again, not as a character string, so callers must decode it themselves. Any
	 * SystemException from loading or opening becomes SYSTEM_EXCEPTION, and its details are
	 * dropped.
	 */
	public String decryptEnvelopMsg(String envelopMsg, PrivateKey key)
			throws PKIException {

		byte[] envelope = Base64.decode(envelopMsg);
		try {
			DigitalEnvelope digitalEnvelope = new DigitalEnvelope(token);
			digitalEnvelope.load(envelope);
			byte[] sourceBytes = digitalEnvelope.getContent(key);
			return new String(Base64.encode(sourceBytes));
		} catch (SystemException e) {
			throw new PKIException(PKIException.SYSTEM_EXCEPTION);
		}
	}

	/**
	 * Reads the whole stream into memory first. A read failure is printed and reported as
	 * FILEFORMAT_EXCEPTION, which keeps it apart from the SYSTEM_EXCEPTION raised when the
	 * envelope cannot be loaded or opened. Unlike the string version, this one returns the
	 * plaintext as raw bytes.
	 */
	public byte[] decryptEnvelopFile(InputStream sourceFile, PrivateKey key)
			throws PKIException {
		byte[] envelope = null;
		try {
			envelope = FileUtils.input2byte(sourceFile);
		} catch (IOException e) {
			e.printStackTrace();
			throw new PKIException(PKIException.FILEFORMAT_EXCEPTION);
		}
		try {
			DigitalEnvelope digitalEnvelope = new DigitalEnvelope(token);
			digitalEnvelope.load(envelope);
			byte[] sourceBytes = digitalEnvelope.getContent(key);
			return sourceBytes;
		} catch (SystemException e) {
			throw new PKIException(PKIException.SYSTEM_EXCEPTION);
		}

	}

	public boolean verifyAttachedP7(String p7SignData) throws PKIException {
		// The string's bytes, in the platform default charset, go to load unchanged; unlike
		// decryptEnvelopMsg, nothing is Base64-decoded here.
		byte[] p7 = p7SignData.getBytes();
		boolean result = false;
		try {
			CMSSignedData cmsSignedData = new CMSSignedData(token);
			cmsSignedData.load(p7);
			// With no argument, verify checks the signature against content carried inside the
			// signed data.
			result = cmsSignedData.verify();
			System.out.println("verifyAttachedP7=======> " + result);
		} catch (SystemException e) {
			throw new PKIException(PKIException.SYSTEM_EXCEPTION);
		}
		return result;
	}

	public boolean verifyDetachedP7(String p7SignData, String sourceData)
			throws PKIException {
		// Base64 text never contains '#', so a "##" marks the other format (a raw signature plus a
		// certificate), which specialP7VerifyRC handles. That path is true exactly when a
		// certificate comes back.
		if (p7SignData.indexOf("##") != -1) {
			X509Certificate cert = specialP7VerifyRC(p7SignData, sourceData);
			if (cert != null) {
				return true;
			} else {
				return false;
			}
		}
		byte[] p7 = p7SignData.getBytes();
		byte[] source = sourceData.getBytes();
		boolean result = false;
		try {
			CMSSignedData cmsSignedData = new CMSSignedData(token);
			cmsSignedData.load(p7);
			// Detached check: the signed content is taken to be the default-charset bytes of
			// sourceData.
			result = cmsSignedData.verify(source);
			System.out.println("verifyDetachedP7=======> " + result);
		} catch (SystemException e) {
			throw new PKIException(PKIException.SYSTEM_EXCEPTION);
		}
		return result;
	}

	/**
	 * Same check as verifyAttachedP7, but on raw bytes read in full from the stream, so no charset
	 * conversion takes place.
	 */
	public boolean verifyAttachedP7File(InputStream p7SignData)
			throws PKIException {
		byte[] p7 = null;
		boolean result=false;
		try {
			p7 = FileUtils.input2byte(p7SignData);
		} catch (IOException e) {
			e.printStackTrace();
			throw new PKIException(PKIException.FILEFORMAT_EXCEPTION);
		}
		try {
			CMSSignedData cmsSignedData = new CMSSignedData(token);
			cmsSignedData.load(p7);
			result = cmsSignedData.verify();
			System.out.println("verifyDetachedP7=======> " + result);
		} catch (SystemException e) {
			throw new PKIException(PKIException.SYSTEM_EXCEPTION);
		}
		return result;
	}

	/**
	 * The signature is already bytes; only the source stream is read. A read failure gives
	 * FILEFORMAT_EXCEPTION before any verification is tried.
	 */
	public boolean verifyDetachedP7File(byte[] p7SignData, InputStream sourceData)
			throws PKIException {
		byte[] source = null;
		boolean result=false;
		try {
			source = FileUtils.input2byte(sourceData);
		} catch (IOException e) {
			e.printStackTrace();
			throw new PKIException(PKIException.FILEFORMAT_EXCEPTION);
		}
		try {
			CMSSignedData cmsSignedData = new CMSSignedData(token);
			cmsSignedData.load(p7SignData);
			result = cmsSignedData.verify(source);
			System.out.println("verifyDetachedP7=======> " + result);
		} catch (SystemException e) {
			throw new PKIException(PKIException.SYSTEM_EXCEPTION);
		}
		return result;
	}

	public X509Certificate verifyDetachedP7FileRCert(byte[] p7SignData, InputStream sourceData)
			throws PKIException {
		byte[] source = null;
		boolean result=false;
		try {
			source = FileUtils.input2byte(sourceData);
		} catch (IOException e) {
			e.printStackTrace();
			throw new PKIException(PKIException.FILEFORMAT_EXCEPTION);
		}
		try {
			CMSSignedData cmsSignedData = new CMSSignedData(token);
			cmsSignedData.load(p7SignData);
			result = cmsSignedData.verify(source);
			System.out.println("verifyDetachedP7=======> " + result);
			// A failed check returns null rather than throwing, so callers of the
			// certificate-returning variants must test for null.
			if(result == false){
				return null;
			}
			
			return cmsSignedData.getVerifySignCert();	// 验证通过时返回验签证书
		} catch (SystemException e) {
			throw new PKIException(PKIException.SYSTEM_EXCEPTION);
		}
	}
	
	/**
	 * Attached counterpart of verifyDetachedP7RCert: it returns null when the check fails, and
	 * otherwise the signer certificate taken from the signed data.
	 */
	public X509Certificate  verifyAetachedP7RCert(String  p7SignData) throws PKIException {
		byte[] p7 = p7SignData.getBytes();
		boolean result = false;
		try {
			CMSSignedData cmsSignedData = new CMSSignedData(token);
			cmsSignedData.load(p7);
			result = cmsSignedData.verify();
			System.out.println("verifyAetachedP7=======> " + result);
			 
			if(result == false){
				return null;
			}
			
			return cmsSignedData.getVerifySignCert();			// 验证通过时返回验签证书
		} catch (SystemException e) {
			throw new PKIException(PKIException.SYSTEM_EXCEPTION);
		}
	}
	
	public X509Certificate verifyDetachedP7RCert(String p7SignData,
			String sourceData) throws PKIException {
		// Same "##" switch as in verifyDetachedP7; here the certificate, or null, is returned as
		// is.
		if (p7SignData.indexOf("##") != -1) {
			X509Certificate cert = specialP7VerifyRC(p7SignData, sourceData);
			return cert;
		}
		byte[] p7 = p7SignData.getBytes();
		byte[] source = sourceData.getBytes();
		boolean result = false;
		try {
			CMSSignedData cmsSignedData = new CMSSignedData(token);
			cmsSignedData.load(p7);
			result = cmsSignedData.verify(source);
			System.out.println("verifyDetachedP7=======> " + result);
			 
			if(result == false){
				return null;
			}
			
			return cmsSignedData.getVerifySignCert();			// 验证通过时返回验签证书
		} catch (SystemException e) {
			throw new PKIException(PKIException.SYSTEM_EXCEPTION);
		}
	}

	/**
	 * Splits on "##": the first part is a Base64 raw signature and the second a Base64
	 * certificate. There must be text after the first "##", and anything after a second "##" is
	 * ignored. For "S##C", the signature decoded from S is checked with SHA1WithRSAEncryption over
	 * the default-charset bytes of source, using C's public key. C's certificate is returned on a
	 * match and null otherwise.
	 */
	private X509Certificate specialP7VerifyRC(String signdata, String source) throws PKIException {
		String[] signArray = signdata.split("##");
		String sign = signArray[0];
		String certStr = signArray[1];
		byte[] signByte = Base64.decode(sign.getBytes());
		byte[] certByte = Base64.decode(certStr.getBytes());
		X509Certificate cert = null;
		try {
			cert = new X509Cert(certByte).getX509Certificate();
			PublicKey publicKey = cert.getPublicKey();
			boolean result = token.verifySign(VerifySignParams.getInstance(
					"SHA1WithRSAEncryption", publicKey), source.getBytes(),
					signByte);
			if (!result) {
				return null;
			} else {
				return cert;
			}
		} catch (X509CertException e) {
			throw new PKIException(PKIException.X509CertException);
		} catch (NoSuchAlgorithmException e) {
			throw new PKIException(PKIException.NoSuchAlgorithmException);
		} catch (PKICryptoException e) {
			throw new PKIException(PKIException.PKICryptoException);
		}
	}

	/**
	 * The digest bytes go into the caller's map under "result" and their count under "length"; for
	 * example, a 32-byte digest stores 32. The map must be non-null and writable. The returned
	 * string is only the success code, because every failure throws.
	 */
	public String digestService(byte[] source, String algorithmsDigest, Map<String, Object> result) throws PKIException {
		try {
			DigestParams params = DigestParams.getInstance(algorithmsDigest);
			byte[] resultByte = token.digest(source, params);
			result.put("result", resultByte);
			result.put("length", resultByte.length);
			return PKIException.SYSTEM_SUCCESS;
		} catch (NoSuchAlgorithmException e) {
			throw new PKIException(PKIException.NoSuchAlgorithmException);
		} catch (PKICryptoException e) {
			throw new PKIException(PKIException.PKICryptoException);
		}
	}

	/**
	 * With loadCertFlag false, the caller's cert is re-encoded, added to the signed data and
	 * returned on success. With loadPlainFlag false the signature is detached and source is the
	 * signed content; with it true, the embedded content is checked and source is ignored.
	 */
	public X509Certificate  verifySignP7Service(byte[] signData, boolean loadCertFlag, X509Certificate cert, boolean loadPlainFlag, byte[] source) throws PKIException {
		boolean result = false;
		
		X509Certificate certR = null;
		try {
			CMSSignedData cmsSignedData = new CMSSignedData(token);
			cmsSignedData.load(signData);
			if (loadCertFlag == false) {
				X509Cert x509Cert = new X509Cert(cert.getEncoded());
				cmsSignedData.AddCert(x509Cert);
				certR = x509Cert.getX509Certificate();
			}
			if (loadPlainFlag == false) {
				result = cmsSignedData.verify(source);
			} else {
				result = cmsSignedData.verify();
			}
			// When the signature carries its own certificate, that certificate is read only after
			// verify has run.
			if (loadCertFlag == true) {
				certR = cmsSignedData.getVerifySignCert();
			}
			System.out.println("verifyAttachedP7=======> " + result);
			
			if(result == false){
				return null;
			}
			
			return certR;			// 验证通过时返回验签证书
		} catch (SystemException e) {
			throw new PKIException(PKIException.SYSTEM_EXCEPTION);
		} catch (CertificateEncodingException e) {
			throw new PKIException(PKIException.CertificateEncodingException);
		} catch (X509CertException e) {
			throw new PKIException(PKIException.X509CertException);
		}

		
	}

	/**
	 * The flag works as in verifySignP7Service: with loadCertFlag false, the caller's certificate
	 * is added to the envelope before it is opened with the key. The plaintext and its length are
	 * written into result under "result" and "length".
	 */
	public String openEncSignEnv(byte[] envVal, PrivateKey key, boolean loadCertFlag, X509Certificate cert, Map<String, Object> result) throws PKIException {
		try {
			DigitalEnvelope digitalEnvelope = new DigitalEnvelope(token);
			digitalEnvelope.load(envVal);
			if (loadCertFlag == false) {
				X509Cert x509Cert = new X509Cert(cert.getEncoded());
				digitalEnvelope.AddCert(x509Cert);
			}
			byte[] source = digitalEnvelope.getContent(key);
			result.put("result", source);
			result.put("length", source.length);
			return PKIException.SYSTEM_SUCCESS;
		} catch (SystemException e) {
			throw new PKIException(PKIException.SYSTEM_EXCEPTION);
		} catch (CertificateEncodingException e) {
			throw new PKIException(PKIException.CertificateEncodingException);
		} catch (X509CertException e) {
			throw new PKIException(PKIException.X509CertException);
		}
	}

	/**
	 * Reports the outcome as a code rather than a boolean: SYSTEM_SUCCESS on a match,
	 * SIGN_VERIFY_FAIL otherwise. Only token errors or an unknown algorithm name throw, and the
	 * algorithm is whatever the caller names.
	 */
	public String verifySignStrService(byte[] signData, byte[] sourceData, PublicKey publicKey, String algorithm) throws PKIException {
		boolean result = false;
		try {
			result = token.verifySign(VerifySignParams.getInstance(algorithm,
					publicKey), sourceData, signData);
		} catch (PKICryptoException e) {
			throw new PKIException(PKIException.PKICryptoException);
		} catch (NoSuchAlgorithmException e) {
			throw new PKIException(PKIException.NoSuchAlgorithmException);
		}
		if (result) {
			return PKIException.SYSTEM_SUCCESS;
		} else {
			return PKIException.SIGN_VERIFY_FAIL;
		}
	}
}
