/*
 * Checks X.509 certificates against a root certificate and returns PKIException status codes as
 * strings instead of throwing them. It also reads certificates and private keys out of PFX, JKS or
 * BKS containers. Each verifyCert variant parses and date-checks the certificate, checks its
 * signature against the root key, then looks up revocation by OCSP, by a CRL file or both, and
 * returns at the first failing step. OCSP goes through processOCSPRequest, which builds a
 * nonce-bearing request with generateOCSPRequest and posts it over HTTP. It accepts the answer
 * only after isResponseSignatureValid, a nonce check and a certificate-ID check. The shared
 * pkiConfig supplies the root path, OCSP address and CRL path for the one-argument verifyCert.
 */
package cn.com.belnovio.pki.app;

import cn.com.belnovio.pki.app.util.PKIConfigFile;
import cn.com.belnovio.pki.keystore.KeyStoreType;
import cn.com.belnovio.pki.keystore.PKIKeyStore;
import cn.com.belnovio.pki.pkcs.PKCS12;
import cn.com.belnovio.pki.pkcs.PKCSException;
import cn.com.belnovio.pki.x509.cert.X509Cert;
import cn.com.belnovio.pki.x509.cert.X509CertException;
import cn.com.belnovio.pki.x509.crl.X509CRL;
import cn.com.belnovio.pki.x509.crl.X509CRLException;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.ocsp.BasicOCSPResp;
import org.bouncycastle.ocsp.CertificateID;
import org.bouncycastle.ocsp.OCSPException;
import org.bouncycastle.ocsp.OCSPReq;
import org.bouncycastle.ocsp.OCSPReqGenerator;
import org.bouncycastle.ocsp.OCSPResp;
import org.bouncycastle.ocsp.RevokedStatus;
import org.bouncycastle.ocsp.SingleResp;
import org.bouncycastle.ocsp.UnknownStatus;

/**
 * 
 * Pki数字证书公共操作类
 * 提供常用的数字证书验签
 */
public class PKICommon {
	
	/**
	 * Configuration singleton read on every call by the one-argument verifyCert and the
	 * no-argument getRootCertificate for the root certificate path, OCSP URL and CRL path.
	 */
	protected PKIConfigFile pkiConfig=PKIConfigFile.getInstance();
	
	/**
	 * 验证证书有效性
	 * @param cert 待验证证书
	 * @param rootCert 根证书
	 * @param crlList CRL证书列表
	 * @param ocspList OCSP服务地址列表
	 * @param certStatus 证书状态
	 * @return
	 * @throws PKIException
	 */
	public String verifyCertService(X509Certificate cert,X509Certificate rootCert,List<X509CRL> crlList,List<String> ocspList,String certStatus) throws PKIException{
		
		// Steps run in a fixed order and the first failure returns its code: parse, validity at
		// the current time, signature against rootCert, every OCSP URL, then every CRL. rootCert
		// must be non-null, since its key is read without a check.
		X509Cert xcert = null;
		try {
			xcert = new X509Cert(cert.getEncoded());
		} catch (CertificateEncodingException e1) {
			return PKIException.CertificateEncodingException;
		} catch (X509CertException e1) {
			return PKIException.X509CertException;
		}
		boolean valid = false;
		try {
			// Uses the current clock; an expired certificate yields CERT_EXPIRED_EXCEPTION and one
			// whose start date is still ahead yields CERT_NOEFFECTIVE_EXCEPTION, both before any
			// signature or network work.
			xcert.checkValidity(new Date());
		} catch (CertificateExpiredException e) {
			return PKIException.CERT_EXPIRED_EXCEPTION;
		} catch (CertificateNotYetValidException e) {
			return PKIException.CERT_NOEFFECTIVE_EXCEPTION;
		}
		
		try {
			// A false result means the certificate does not verify under this root's key; an
			// X509CertException thrown by the check is reported as CERT_VILID_EXCEPTION instead.
			valid=xcert.verify(rootCert.getPublicKey());
			if(!valid){
				return PKIException.NOTCURRENTROOTCERT_SIGN_EXCEPTION;
			}
		} catch (X509CertException e) {
			return PKIException.CERT_VILID_EXCEPTION;
		}
		String ocspResult = "";
		// A null or empty ocspList skips OCSP. Every responder in the list must answer good: a
		// revoked, unknown or null answer from any one URL fails the whole check, so with two URLs
		// both must say good.
		if(null!=ocspList && ocspList.size()>0){
			for(String ocspUrl : ocspList){
				try {
					ocspResult = this.processOCSPRequest(rootCert, cert,ocspUrl );
					certStatus=ocspResult;
					if(ocspResult==null || !ocspResult.equals("good")){
						return PKIException.CERT_REVOKE_EXCEPTION;
					}
					System.out.println("ocspResult:" + ocspResult);
				} catch (OCSPException e) {
					// Here both OCSPException and IOException map to OCSP_REQ_EXCEPTION, whereas
					// the one-argument verifyCert reports an IOException as
					// OCSP_SERVERCON_EXCEPTION.
					return PKIException.OCSP_REQ_EXCEPTION;
				} catch (IOException e) {
					return PKIException.OCSP_REQ_EXCEPTION;
				}
			}
		}
		// Each CRL must itself verify under rootCert before its entries are used; the first CRL
		// failing that returns CRL_NOTCURRENTROOTCERT_SIGN_EXCEPTION, and the first one listing
		// the certificate returns CERT_REVOKE_EXCEPTION.
		if(null!=crlList && crlList.size()>0){
			for(X509CRL crl : crlList){
				try {
					valid=crl.verify(rootCert.getPublicKey());
					if(!valid){
						return PKIException.CRL_NOTCURRENTROOTCERT_SIGN_EXCEPTION;
					}
					valid = crl.isRevoked(xcert.getX509Certificate());
					if (valid) {
						return PKIException.CERT_REVOKE_EXCEPTION;
					} 
				} catch (X509CRLException e) {
					return PKIException.CRL_VALIDFAIL_EXCEPTION;
				}
				valid=false;
			}
		}
		return PKIException.CERT_VILID_OK;
	}
	/**
	 * 验证数字证书
	 * @param cert 待验证证书
	 * @param rootCertPath 根证书路径
	 * @param crlPath 吊销证书列表路径
	 * @param ocspUrl OCSP申请地址
	 * @return
	 * @throws PKIException
	 */
	public String verifyCert(X509Certificate cert,String rootCertPath,String crlPath,String ocspUrl) throws PKIException{
		FileInputStream in = null;
		try {
			// Same order as verifyCertService but driven by paths; a null rootCertPath leaves
			// rootCert null, which skips both the certificate signature check and the CRL
			// signature check.
			X509Cert xcert = new X509Cert(cert.getEncoded());					
			xcert.checkValidity(new Date());				
			boolean valid = false;
			X509Certificate rootCert=null;
			if(rootCertPath!=null){ 
				// getRootCertificate returns null rather than throwing when the file is missing or
				// unparsable, and that is reported here as ROOTCERT_NOEXIST_EXCEPTION.
				rootCert=this.getRootCertificate(rootCertPath);
				valid = false;
				if(rootCert==null){
					return PKIException.ROOTCERT_NOEXIST_EXCEPTION;
				}
			
				if(rootCert!=null){
					valid=xcert.verify(rootCert.getPublicKey());
					if(!valid){
						return PKIException.CERT_VILID_EXCEPTION;
					}
				}
			}
			// Only a non-null, non-empty ocspUrl triggers the query; any answer other than good
			// returns CERT_REVOKE_EXCEPTION before the CRL file is even opened.
			if((ocspUrl!=null) &&!"".equals(ocspUrl)){					
				String ocspResult = "";
				try {					
					ocspResult = this.processOCSPRequest(rootCert, cert,ocspUrl );
					if(ocspResult==null || !ocspResult.equals("good")){
						return PKIException.CERT_REVOKE_EXCEPTION;
					}
					System.out.println("ocspResult:" + ocspResult);
				} catch (OCSPException e) {
					return PKIException.OCSP_REQ_EXCEPTION;
				} catch (IOException e) {
					return PKIException.OCSP_REQ_EXCEPTION;
				}
				
			}
			
			if(crlPath!=null){
				valid=false;
				File file = new File(crlPath);
				X509CRL crl = null;
				// A missing or zero-length CRL file returns CRL_NOEXIST_EXCEPTION without opening
				// it; the opened stream is held in in so the finally block can close it.
				if (file.exists() && file.length() > 0) {
					in = new FileInputStream(file);	
					crl = new X509CRL(in);
				}else{
					return PKIException.CRL_NOEXIST_EXCEPTION;
				}
				if(rootCert!=null){
					valid=crl.verify(rootCert.getPublicKey());
					if(!valid){
						return PKIException.CRL_NOTCURRENTROOTCERT_SIGN_EXCEPTION;
					}
				}
				
				valid = crl.isRevoked(xcert.getX509Certificate());
				if (valid) {
					return PKIException.CERT_REVOKE_EXCEPTION;
				} 					
			}
	
		} catch (CertificateEncodingException e) {
			return PKIException.CERT_PARSE_EXCEPTION;
		} catch (X509CertException e) {
			// X509CertException is classified by its cause: a missing algorithm, a certificate
			// parse error and an invalid key each get their own code, and any other cause counts
			// as a parse failure.
			if(e.getCause() instanceof NoSuchAlgorithmException){
				return PKIException.Algorithm_NO_EXCEPTION;
			}else if(e.getCause() instanceof CertificateException){
				return PKIException.CERT_PARSE_EXCEPTION;
			}else if(e.getCause() instanceof InvalidKeyException){
				return PKIException.NOTCURRENTROOTCERT_SIGN_EXCEPTION;
			}else{
				return PKIException.CERT_PARSE_EXCEPTION;
			}
		} catch (CertificateExpiredException e) {
			return PKIException.CERT_EXPIRED_EXCEPTION;
		} catch (CertificateNotYetValidException e) {
			return PKIException.CERT_NOEFFECTIVE_EXCEPTION;
		}catch (FileNotFoundException e) {
			return PKIException.CERT_NOEXIST_EXCEPTION;
		} catch (X509CRLException e) {
			// An X509CRLException caused by a missing file maps to CRL_NOEXIST_EXCEPTION; any
			// other CRL parsing or checking failure maps to CRL_VALIDFAIL_EXCEPTION.
			if(e.getCause() instanceof FileNotFoundException){
				return PKIException.CRL_NOEXIST_EXCEPTION;
			}else{
				return PKIException.CRL_VALIDFAIL_EXCEPTION;
			}
		} finally {
			// Runs on every return, including the early ones inside the try, so the CRL stream is
			// released; a failed close is only printed and the chosen code still comes back.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
		}
		return PKIException.CERT_VILID_OK;
	}
	/**
	 * 验证数字证书
	 * @param cert 待验证证书
	 * @param rootCertPath 根证书路径
	 * @param crlPath 吊销证书列表路径
	 * @return
	 * @throws PKIException
	 */	
	public String verifyCert(X509Certificate cert,String rootCertPath,String crlPath) throws PKIException{
		FileInputStream in = null;
		try {
			// Same as the four-argument form without OCSP: with a crlPath the result comes
			// straight from the CRL lookup, and with a null crlPath it returns CERT_VILID_OK after
			// the dates and the optional root signature check.
			X509Cert xcert = new X509Cert(cert.getEncoded());					
			xcert.checkValidity(new Date());				
			boolean valid = false;
			X509Certificate rootCert=null;
			if(rootCertPath!=null){ 
				rootCert=this.getRootCertificate(rootCertPath);
				valid = false;
				if(rootCert==null){
					return PKIException.ROOTCERT_NOEXIST_EXCEPTION;
				}
			
				if(rootCert!=null){
					valid=xcert.verify(rootCert.getPublicKey());
					if(!valid){
						return PKIException.CERT_VILID_EXCEPTION;
					}
				}
			}					
			if(crlPath!=null){
				valid=false;
				File file = new File(crlPath);
				X509CRL crl = null;
				if (file.exists() && file.length() > 0) {
					in = new FileInputStream(file);	
					crl = new X509CRL(in);
				}else{
					return PKIException.CRL_NOEXIST_EXCEPTION;
				}
				if(rootCert!=null){
					valid=crl.verify(rootCert.getPublicKey());
					if(!valid){
						return PKIException.CRL_NOTCURRENTROOTCERT_SIGN_EXCEPTION;
					}
				}
				
				valid = crl.isRevoked(xcert.getX509Certificate());
				if (valid) {
					return PKIException.CERT_REVOKE_EXCEPTION;
				}else{
					return PKIException.CERT_VILID_OK;
				}
			}
	
		} catch (CertificateEncodingException e) {
			return PKIException.CERT_PARSE_EXCEPTION;
		} catch (X509CertException e) {
			if(e.getCause() instanceof NoSuchAlgorithmException){
				return PKIException.Algorithm_NO_EXCEPTION;
			}else if(e.getCause() instanceof CertificateException){
				return PKIException.CERT_PARSE_EXCEPTION;
			}else if(e.getCause() instanceof InvalidKeyException){
				return PKIException.NOTCURRENTROOTCERT_SIGN_EXCEPTION;
			}else{
				return PKIException.CERT_PARSE_EXCEPTION;
			}
		} catch (CertificateExpiredException e) {
			return PKIException.CERT_EXPIRED_EXCEPTION;
		} catch (CertificateNotYetValidException e) {
			return PKIException.CERT_NOEFFECTIVE_EXCEPTION;
		}catch (FileNotFoundException e) {
			return PKIException.CERT_NOEXIST_EXCEPTION;
		} catch (X509CRLException e) {
			if(e.getCause() instanceof FileNotFoundException){
				return PKIException.CRL_NOEXIST_EXCEPTION;
			}else{
				return PKIException.CRL_VALIDFAIL_EXCEPTION;
			}
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
		}
		return PKIException.CERT_VILID_OK;
	}
	
	/**
	 * 验证数字证书
	 * @param cert 待验证证书
	 * @return
	 * @throws PKIException
	 */
	public String verifyCert(X509Certificate cert) throws PKIException{

		FileInputStream in = null;
		try {
			// Root certificate, OCSP URL and CRL path all come from pkiConfig, and OCSP and CRL
			// are alternatives: a non-empty OCSP URL means the CRL is never read, and the CRL path
			// is used only when no OCSP URL is set.
			X509Cert xcert = new X509Cert(cert.getEncoded());					
			xcert.checkValidity(new Date());				
			boolean valid = false;
			// In this variant a root certificate is mandatory; a missing or unreadable configured
			// root returns ROOTCERT_NOEXIST_EXCEPTION.
			X509Certificate rootCert=this.getRootCertificate();
			if(rootCert==null){
				return PKIException.ROOTCERT_NOEXIST_EXCEPTION;
			}
			
			if(rootCert!=null){
				valid=xcert.verify(rootCert.getPublicKey());
				if(!valid){
					return PKIException.CERT_VILID_EXCEPTION;
				}
			}
			if(StringUtils.isNotEmpty(pkiConfig.getOcspUrl())){
				if(rootCert==null){
					return PKIException.ROOTCERT_NOEXIST_EXCEPTION;
				}		
				// valid is reset after the query so that only a good answer keeps it true; null,
				// revoked and unknown all end as CERT_REVOKE_EXCEPTION.
				String ocspResult = this.processOCSPRequest(rootCert, xcert.getX509Certificate(), pkiConfig.getOcspUrl());
				valid=false;
				if(ocspResult!=null && ocspResult.equals("good")){
					valid=true;
				}
			}else if(StringUtils.isNotEmpty(pkiConfig.getCacrl())){
				File file = new File(pkiConfig.getCacrl());
				X509CRL crl = null;
				if (file.exists() && file.length() > 0) {
					in = new FileInputStream(file);	
					crl = new X509CRL(in);
				}else{
					return PKIException.CRL_NOEXIST_EXCEPTION;
				}
				// A CRL that does not verify under the root returns CERT_VILID_EXCEPTION here, not
				// the CRL_NOTCURRENTROOTCERT_SIGN_EXCEPTION used by the path-based variants.
				valid=crl.verify(rootCert.getPublicKey());
				if(!valid){
					return PKIException.CERT_VILID_EXCEPTION;
				}
				
				// Inverts isRevoked, so valid is true exactly when the certificate is absent from
				// the CRL.
				valid = !crl.isRevoked(xcert.getX509Certificate());
				
			}
			// When neither an OCSP URL nor a CRL path is configured, valid still holds true from
			// the signature check, so the dates and the signature alone decide the result.
			if(valid){
				return PKIException.CERT_VILID_OK;
			}else{
				return PKIException.CERT_REVOKE_EXCEPTION;
			}
		} catch (X509CertException e) {
			if(e.getCause() instanceof NoSuchAlgorithmException){
				return PKIException.Algorithm_NO_EXCEPTION;
			}else if(e.getCause() instanceof CertificateException){
				return PKIException.CERT_PARSE_EXCEPTION;
			}else if(e.getCause() instanceof InvalidKeyException){
				return PKIException.NOTCURRENTROOTCERT_SIGN_EXCEPTION;
			}else{
				return PKIException.CERT_PARSE_EXCEPTION;
			}
		} catch (CertificateExpiredException e) {
			return PKIException.CERT_EXPIRED_EXCEPTION;
		} catch (CertificateNotYetValidException e) {
			return PKIException.CERT_NOEFFECTIVE_EXCEPTION;
		}catch (FileNotFoundException e) {
			return PKIException.CERT_NOEXIST_EXCEPTION;
		} catch (OCSPException e) {
			return PKIException.OCSP_REQ_EXCEPTION;
		} catch (IOException e) {
			// An IOException here, such as a failed HTTP connection to the responder, maps to
			// OCSP_SERVERCON_EXCEPTION.
			return PKIException.OCSP_SERVERCON_EXCEPTION;
		} catch (X509CRLException e) {
			if(e.getCause() instanceof FileNotFoundException){
				return PKIException.CRL_NOEXIST_EXCEPTION;
			}else{
				return PKIException.CRL_VALIDFAIL_EXCEPTION;
			}
		} catch (CertificateEncodingException e) {
			return PKIException.CERT_PARSE_EXCEPTION;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
		}
	}
	/**
	 * 获取配置文件中的根证书
	 * @return
	 */
	private X509Certificate getRootCertificate(){
		// Reads the root path from pkiConfig on each call; a missing file or unparsable
		// certificate is printed and yields null, which the caller turns into
		// ROOTCERT_NOEXIST_EXCEPTION.
		X509Certificate cert=null;
		String caRoot=pkiConfig.getCaRoot();
		try {
			FileInputStream fin = new FileInputStream(caRoot);
			cert=new X509Cert(fin).getX509Certificate();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (X509CertException e) {
			e.printStackTrace();
		}
		
		return cert;

	}
	/**
	 * Same as the no-argument form but with an explicit path; a missing or unparsable file gives
	 * null rather than an exception.
	 */
	private X509Certificate getRootCertificate(String rootPath){
		X509Certificate cert=null;
		try {
			FileInputStream fin = new FileInputStream(rootPath);
			cert=new X509Cert(fin).getX509Certificate();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (X509CertException e) {
			e.printStackTrace();
		}
		
		return cert;
		
	}
	/**
	 * OCSP检测证书状态
	 * @param issuer 签发证书(根证书)
	 * @param cert 待验证证书
	 * @return
	 * @throws OCSPException
	 * @throws IOException
	 */
	private String processOCSPRequest(Certificate issuer, Certificate cert, String hostaddr) throws OCSPException, IOException {
		// Accepts the answer only if the HTTP status is 2xx, the body is a basic response signed
		// by the issuer or its delegate, any returned nonce matches and the first single response
		// has the requested certificate ID. Any failure gives null; otherwise the result is
		// revoked, unknown or good.
		OCSPReq request = generateOCSPRequest((X509Certificate) issuer, ((X509Certificate) cert).getSerialNumber());
		byte[] array = request.getEncoded();
		URL url = new URL(hostaddr);
		HttpURLConnection con = (HttpURLConnection) url.openConnection();
		con.setRequestProperty("Content-Type", "application/ocsp-request");
		con.setRequestProperty("Accept", "application/ocsp-response");
		con.setDoOutput(true);
		OutputStream out = con.getOutputStream();
		DataOutputStream dataOut = new DataOutputStream(new BufferedOutputStream(out));
		dataOut.write(array);
		dataOut.flush();
		dataOut.close();

		// Integer division groups status codes: 200 to 299 give 2, so 204 passes, while 404 gives
		// 4 and returns null without parsing.
		InputStream in = (InputStream) con.getContent();
		if ((con.getResponseCode() / 100) != 2) {
			return null;
		}

		OCSPResp ocspResponse = new OCSPResp(in);
		// A response with no response bytes, as responders send with error statuses, gives a null
		// object here and so a null result.
		BasicOCSPResp basicResponse = (BasicOCSPResp) ocspResponse.getResponseObject();
		if (basicResponse == null) return null;
		if (!isResponseSignatureValid(basicResponse, (X509Certificate) issuer)) {
			return null;
		}
		// The nonce blocks replayed answers: a response carrying a nonce must match the request's
		// bytes exactly, while a response without one is still accepted.
		String nonceOid = OCSPObjectIdentifiers.id_pkix_ocsp_nonce.getId();
		byte[] requestNonce = request.getExtensionValue(nonceOid);
		byte[] responseNonce = basicResponse.getExtensionValue(nonceOid);
		if (responseNonce != null && !Arrays.equals(requestNonce, responseNonce)) {
			return null;
		}
		SingleResp[] responses = basicResponse.getResponses();
		if (responses == null || responses.length == 0) return null;

		// Only the first single response is examined because the request asks about one
		// certificate; its ID, built from the same issuer and serial, must equal the requested
		// one.
		SingleResp resp = responses[0];
		CertificateID requestedId = request.getRequestList()[0].getCertID();
		if (!requestedId.equals(resp.getCertID())) {
			return null;
		}
		// Any status that is neither RevokedStatus nor UnknownStatus counts as good; BouncyCastle
		// reports a good status as null.
		Object status = resp.getCertStatus();
		if (status instanceof RevokedStatus) {
			return "revoked";
		} else if (status instanceof UnknownStatus) {
			return "unknown";
		} else {
			return "good";
		}

	}
	/**
	 * 验证OCSP响应签名（由签发者或其授权的OCSP签名证书签发）
	 * @param resp OCSP响应
	 * @param issuer 签发证书
	 * @return
	 * @throws OCSPException
	 */
	private boolean isResponseSignatureValid(BasicOCSPResp resp, X509Certificate issuer) throws OCSPException {
		try {
			// The issuer's own key is tried first, and only if it fails are the certificates
			// embedded in the response searched for a delegated signer.
			if (resp.verify(issuer.getPublicKey(), "BC")) {
				return true;
			}
			X509Certificate[] certs = resp.getCerts("BC");
			if (certs == null) {
				return false;
			}
			// A delegate counts only if it verifies under the issuer's key, is within its validity
			// dates, carries the OCSP-signing extended key usage and the response verifies under
			// its key; any exception just moves on to the next certificate.
			for (X509Certificate signer : certs) {
				try {
					signer.verify(issuer.getPublicKey());
					signer.checkValidity();
					List<String> usages = signer.getExtendedKeyUsage();
					if (usages != null && usages.contains(KeyPurposeId.id_kp_OCSPSigning.getId())
							&& resp.verify(signer.getPublicKey(), "BC")) {
						return true;
					}
				} catch (GeneralSecurityException e) {
					// 该证书不能作为OCSP签名证书
				}
			}
			return false;
		} catch (NoSuchProviderException e) {
			throw new OCSPException("provider not available", e);
		}
	}
	/**
	 * 生成OCSP请求
	 * @param issuerCert
	 * @param serialNumber
	 * @return
	 * @throws OCSPException
	 */
	private OCSPReq generateOCSPRequest(X509Certificate issuerCert, BigInteger serialNumber) throws OCSPException {
		// generate the id for the certificate we are looking for
		Security.addProvider(new BouncyCastleProvider());
		// The BouncyCastle provider registered above is what the "BC" verify calls rely on;
		// addProvider leaves the provider list unchanged when it is already installed, so repeated
		// calls add it only once.
		OCSPReqGenerator gen = new OCSPReqGenerator();
		// The ID hashes the issuer's name and key with SHA-1 and pairs them with the serial
		// number; processOCSPRequest compares the response's ID against it.
		gen.addRequest(new CertificateID(CertificateID.HASH_SHA1, issuerCert, serialNumber));
		// Fresh random nonce below 2^64 per request; toByteArray gives 1 to 9 bytes, since a value
		// with its top bit set, such as 2^63, needs a ninth sign byte.
		BigInteger nonce = new BigInteger(64, new SecureRandom());
		Vector<DERObjectIdentifier> oids = new Vector<DERObjectIdentifier>();
		Vector<X509Extension> values = new Vector<X509Extension>();
		oids.add(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
		// Marked non-critical so responders that do not support nonces can still answer.
		values.add(new X509Extension(false, new DEROctetString(nonce.toByteArray())));

		gen.setRequestExtensions(new X509Extensions(oids, values));

		return gen.generate();

	}
	/**
	 * 读取容器证书
	 * @param containerType 容器类型（JKS、BKS、PFX）
	 * @param containerPath 容器文件路径
	 * @param containerPWD 容器密码
	 * @return
	 * @throws PKIException
	 */
	public X509Certificate getContainerCert(String containerType, String containerPath, String containerPWD)
			throws PKIException {
		// containerType must be exactly PFX, JKS or BKS (case-sensitive). A null or empty type
		// throws KSTYPE_EXCEPTION, while any other non-empty type leaves cert null and returns
		// null.
		X509Certificate cert = null;
		if (containerType != null && !"".equals(containerType)) {
			try {
				if(containerType.equals("PFX")){	
					PKCS12 p12 = new PKCS12();			
					FileInputStream fin = new FileInputStream(containerPath);			
					p12.load(fin);			
					// containerPWD must be non-null, because it is turned into a char array before
					// decrypting.
					p12.decrypt(containerPWD.toCharArray());
					cert =p12.getCertificate().getX509Certificate();
				}else{
					File fKeyStore= new File(containerPath);
					char[] cPassword= containerPWD.toCharArray();
					PKIKeyStore ks = null ;
					if(containerType.equals("JKS")){
						ks = new PKIKeyStore(fKeyStore,cPassword,KeyStoreType.JKS);
					}
					if(containerType.equals("BKS")){
						ks = new PKIKeyStore(fKeyStore,cPassword,KeyStoreType.BKS);
					}
					if(ks!=null){
						// Only the first certificate of the extracted chain is returned.
						cert = (X509Certificate) ks.extractCertChain()[0] ;	
					}					
				}
			} catch (FileNotFoundException e) {
				// A missing file becomes CONTAINER_NOEXIST_EXCEPTION; PKCS and crypto failures
				// become FILEFORMAT_EXCEPTION.
				e.printStackTrace();
				throw new PKIException(PKIException.CONTAINER_NOEXIST_EXCEPTION);
			} catch (PKCSException e) {
				e.printStackTrace();
				throw new PKIException(PKIException.FILEFORMAT_EXCEPTION);
			} catch (CryptoException e) {
				e.printStackTrace();
				throw new PKIException(PKIException.FILEFORMAT_EXCEPTION);
			} catch (X509CertException e) {
				e.printStackTrace();
				throw new PKIException(PKIException.X509CertException);
			}

		} else {
			throw new PKIException(PKIException.KSTYPE_EXCEPTION);
		}
		
		return cert;

	}
	/**
	 * 读取容器私钥
	 * @param containerType 容器类型（JKS、BKS、PFX）
	 * @param containerPath 容器文件路径
	 * @param containerPWD 容器密码
	 * @return
	 * @throws PKIException
	 */
	public PrivateKey getContainerPriKey(String containerType, String containerPath, String containerPWD)
			throws PKIException {
		// Same type rules as getContainerCert, including null for an unknown non-empty type, but
		// returns the private key: from the decrypted PKCS#12 store for PFX and from
		// PKIKeyStore.getPrivateKey for JKS and BKS.
		PrivateKey key = null;
		if (containerType != null && !"".equals(containerType)) {
			try {
				if(containerType.equals("PFX")){
					PKCS12 p12 = new PKCS12();			
					FileInputStream fin = new FileInputStream(containerPath);			
					p12.load(fin);			
					p12.decrypt(containerPWD.toCharArray());
					key =p12.getPrivateKey();
				}else{
					File fKeyStore= new File(containerPath);
					char[] cPassword= containerPWD.toCharArray();
					PKIKeyStore ks =null;
					if(containerType.equals("JKS")){
						ks = new PKIKeyStore(fKeyStore,cPassword,KeyStoreType.JKS);
					}
					if(containerType.equals("BKS")){
						ks = new PKIKeyStore(fKeyStore,cPassword,KeyStoreType.BKS);
					}
					if(ks!=null){
						key = ks.getPrivateKey() ;

					}
					
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				throw new PKIException(PKIException.CONTAINER_NOEXIST_EXCEPTION);
			} catch (PKCSException e) {
				e.printStackTrace();
				throw new PKIException(PKIException.FILEFORMAT_EXCEPTION);
			} catch (CryptoException e) {
				e.printStackTrace();
				throw new PKIException(PKIException.FILEFORMAT_EXCEPTION);
			} catch (UnrecoverableKeyException e) {
				e.printStackTrace();
				throw new PKIException(PKIException.FILEFORMAT_EXCEPTION);
			} catch (KeyStoreException e) {
				e.printStackTrace();
				throw new PKIException(PKIException.FILEFORMAT_EXCEPTION);
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
				throw new PKIException(PKIException.NoSuchAlgorithmException);
			}		

		} else {
			throw new PKIException(PKIException.KSTYPE_EXCEPTION);
		}
		
		return key;

	}
}
