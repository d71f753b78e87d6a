/*
 * Builds, parses and checks PKCS#7 SignedData. Signers and certificates are registered first,
 * Generate signs through CMSUtil with the token, and GetSignedDataForByte wraps the result as DER.
 * On the receiving side, load parses the bytes and appends the embedded certificates. verify then
 * checks every signer against that certificate list and records the matching certificate. Generate
 * or load must run before either verify method.
 */
package cn.com.belnovio.pki.cms;

import cn.com.belnovio.pki.SystemException;
import cn.com.belnovio.pki.crypto.CryptoToken;
import cn.com.belnovio.pki.crypto.PKICryptoException;
import cn.com.belnovio.pki.crypto.params.SignParams;
import cn.com.belnovio.pki.x509.cert.X509Cert;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.SignedData;

/**
 * PKCS#7签名数据（SignedData）：生成、加载和验证
 */
public class CMSSignedData {

	private final CryptoToken token;
	/**
	 * Keyed by SignParams, so registering equal parameters twice keeps one signer with the later
	 * certificate.
	 */
	private final Map<SignParams, X509Certificate> signers = new LinkedHashMap<>();
	private final List<X509Certificate> certs = new ArrayList<>();
	private SignedData signedData;
	/**
	 * Set by every verify call; null before one and after a failed verification.
	 */
	private X509Certificate verifySignCert;

	/** 用密码令牌构造 */
	public CMSSignedData(CryptoToken token) throws SystemException {
		this.token = token;
	}

	/** 添加签名者：签名参数和签名证书 */
	public void AddSigner(SignParams params, X509Cert cert) {
		signers.put(params, cert.getX509Certificate());
	}

	/** 添加证书（生成时写入签名数据，验证时用于查找签名证书） */
	public void AddCert(X509Cert cert) throws SystemException {
		certs.add(cert.getX509Certificate());
	}

	/**
	 * 生成签名数据
	 * @param content 原文
	 * @param attached 是否附带原文
	 * @param flag 是否添加默认签名属性（contentType、messageDigest、signingTime）
	 */
	public void Generate(byte[] content, boolean attached, boolean flag) throws IOException, PKICryptoException, SystemException {
		ASN1Set[] signed = CMSUtil.sign(token, signers, content, flag);
		// With attached false the encapsulated content is empty, giving a detached signature that
		// only verify(byte[]) can check.
		signedData = new SignedData(signed[0], new ContentInfo(CMSObjectIdentifiers.data, attached ? new DEROctetString(content) : null),
				CMSUtil.certSet(certs), null, signed[1]);
	}

	/** 获取DER编码的签名数据（ContentInfo） */
	public byte[] GetSignedDataForByte() throws IOException {
		return new ContentInfo(CMSObjectIdentifiers.signedData, signedData).getEncoded(ASN1Encodable.DER);
	}

	/** 加载签名数据（DER或Base64编码） */
	public void load(byte[] data) throws SystemException {
		signedData = CMSUtil.load(data, CMSObjectIdentifiers.signedData, SignedData::getInstance);
		// Certificates added earlier with AddCert stay in the list as candidates.
		CMSUtil.addCerts(certs, signedData.getCertificates());
	}

	/** 用签名数据中附带的原文验证签名 */
	public boolean verify() throws SystemException {
		DEREncodable content = signedData.getEncapContentInfo().getContent();
		// A detached signature lands here; pass the original text to verify(byte[]) instead.
		if (content == null) {
			throw new SystemException("signed data has no content");
		}
		return verify(ASN1OctetString.getInstance(content).getOctets());
	}

	/** 用给定原文验证（不附原文的）签名 */
	public boolean verify(byte[] source) throws SystemException {
		verifySignCert = CMSUtil.verify(token, signedData.getSignerInfos(), certs, source);
		return verifySignCert != null;
	}

	/** 获取验证通过的签名证书 */
	public X509Certificate getVerifySignCert() throws SystemException {
		return verifySignCert;
	}
}
