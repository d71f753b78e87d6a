/*
 * Shared ASN.1 work for the signed-data and envelope classes: building one SignerInfo per signer
 * through the token, checking SignerInfos against a certificate list, and decoding ContentInfo
 * from DER or Base64. Signing records SM3 with SM2 only for the exact name SM3WithSM2, and SHA1
 * with RSA otherwise. Verification maps the digest identifier back to those same token names,
 * keeping both sides symmetric.
 */
package cn.com.belnovio.pki.cms;

import cn.com.belnovio.pki.SystemException;
import cn.com.belnovio.pki.crypto.CryptoToken;
import cn.com.belnovio.pki.crypto.PKICryptoException;
import cn.com.belnovio.pki.crypto.params.DigestParams;
import cn.com.belnovio.pki.crypto.params.SignParams;
import cn.com.belnovio.pki.crypto.params.VerifySignParams;
import cn.com.belnovio.pki.x509.cert.X509Cert;
import cn.com.belnovio.pki.x509.cert.X509CertException;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.util.encoders.Base64;

/**
 * CMS公共处理：算法标识、签名者信息的生成与验证、数据加载
 */
final class CMSUtil {

	static final String SHA1 = "1.3.14.3.2.26";
	static final String SM3 = "1.2.156.10197.1.401";
	static final String RSA = "1.2.840.113549.1.1.1";
	static final String SM2_SIGN = "1.2.156.10197.1.501";
	static final String SM2_ENC = "1.2.156.10197.1.301.3";
	static final String SM4_CBC = "1.2.156.10197.1.104.2";
	/**
	 * A prefix, not a full identifier: DigitalEnvelope appends 2, 22 or 42, and opening accepts
	 * anything that starts with it.
	 */
	static final String AES_CBC = "2.16.840.1.101.3.4.1.";

	private CMSUtil() {
	}

	static AlgorithmIdentifier algorithm(String oid) {
		return new AlgorithmIdentifier(new ASN1ObjectIdentifier(oid), DERNull.INSTANCE);
	}

	/** 解析DER或Base64编码的ContentInfo，检查内容类型后用parser转换内容 */
	static <T> T load(byte[] data, ASN1ObjectIdentifier type, Function<Object, T> parser) throws SystemException {
		try {
			// A first byte of 0x30, the DER SEQUENCE tag, means raw DER; anything else is decoded
			// as Base64 first. An empty or null array fails inside the try and is reported as
			// invalid CMS data.
			ContentInfo info = ContentInfo.getInstance(ASN1Object.fromByteArray(data[0] == 0x30 ? data : Base64.decode(data)));
			if (type.equals(info.getContentType())) {
				return parser.apply(info.getContent());
			}
		} catch (IOException | RuntimeException e) {
			throw new SystemException("invalid CMS data", e);
		}
		// Reached when parsing succeeded but the content type is not the one requested.
		throw new SystemException("unexpected CMS content type");
	}

	static void addCerts(List<X509Certificate> certs, ASN1Set set) throws SystemException {
		try {
			for (int i = 0; set != null && i < set.size(); i++) {
				certs.add(new X509Cert(set.getObjectAt(i).getDERObject().getEncoded(ASN1Encodable.DER)).getX509Certificate());
			}
		} catch (IOException | X509CertException e) {
			throw new SystemException("invalid certificate", e);
		}
	}

	/** 证书集合，无证书时为null */
	static ASN1Set certSet(List<X509Certificate> certs) throws IOException, SystemException {
		ASN1EncodableVector v = new ASN1EncodableVector();
		try {
			for (X509Certificate cert : certs) {
				v.add(ASN1Object.fromByteArray(cert.getEncoded()));
			}
		} catch (CertificateEncodingException e) {
			throw new SystemException("certificate encoding failed", e);
		}
		// Null lets callers leave out the optional certificates field instead of writing an empty
		// set.
		return certs.isEmpty() ? null : new DERSet(v);
	}

	static IssuerAndSerialNumber issuerAndSerial(X509Certificate cert) throws IOException {
		// The issuer is copied from the certificate's encoded issuer name, which verify later
		// compares as an X500Principal.
		return new IssuerAndSerialNumber(X509Name.getInstance(ASN1Object.fromByteArray(cert.getIssuerX500Principal().getEncoded())),
				cert.getSerialNumber());
	}

	/** 摘要算法标识到令牌算法名（signature为true时取签名算法名），未知的标识原样返回 */
	private static String name(String oid, boolean signature) {
		// For example SM3 gives SM3 or SM3WithSM2, and SHA1 gives SHA1 or SHA1WithRSAEncryption;
		// other identifiers reach DigestParams or VerifySignParams as raw dotted strings.
		return SM3.equals(oid) ? (signature ? "SM3WithSM2" : "SM3") : SHA1.equals(oid) ? (signature ? "SHA1WithRSAEncryption" : "SHA1") : oid;
	}

	private static byte[] digest(CryptoToken token, String oid, byte[] data) throws PKICryptoException, SystemException {
		try {
			return token.digest(data, DigestParams.getInstance(name(oid, false)));
		} catch (NoSuchAlgorithmException e) {
			throw new SystemException("unsupported digest algorithm " + oid, e);
		}
	}

	/** 逐个签名者签名，返回 {digestAlgorithms, signerInfos} */
	static ASN1Set[] sign(CryptoToken token, Map<SignParams, X509Certificate> signers, byte[] content, boolean withAttributes)
			throws IOException, PKICryptoException, SystemException {
		// A set, so signers sharing a digest algorithm list it once.
		Set<AlgorithmIdentifier> digests = new LinkedHashSet<>();
		ASN1EncodableVector infos = new ASN1EncodableVector();
		for (Map.Entry<SignParams, X509Certificate> signer : signers.entrySet()) {
			// The match is exact and case-sensitive; any other name is recorded with the SHA1
			// digest and RSA signature identifiers.
			boolean sm2 = "SM3WithSM2".equals(signer.getKey().getAlgorithm());
			AlgorithmIdentifier digestAlgorithm = algorithm(sm2 ? SM3 : SHA1);
			ASN1Set attributes = null;
			byte[] signed = content;
			// With attributes, the signature covers the DER attribute set, whose messageDigest
			// binds the content; without them, the content itself is signed.
			if (withAttributes) {
				ASN1EncodableVector v = new ASN1EncodableVector();
				v.add(new Attribute(CMSAttributes.contentType, new DERSet(CMSObjectIdentifiers.data)));
				v.add(new Attribute(CMSAttributes.messageDigest, new DERSet(new DEROctetString(digest(token, sm2 ? SM3 : SHA1, content)))));
				v.add(new Attribute(CMSAttributes.signingTime, new DERSet(new Time(new Date()))));
				attributes = new DERSet(v);
				signed = attributes.getEncoded(ASN1Encodable.DER);
			}
			digests.add(digestAlgorithm);
			infos.add(new SignerInfo(new SignerIdentifier(issuerAndSerial(signer.getValue())), digestAlgorithm, attributes,
					algorithm(sm2 ? SM2_SIGN : RSA), new DEROctetString(token.sign(signer.getKey(), signed)), null));
		}
		// Index 0 holds the digest algorithms and index 1 the signer infos, as both callers
		// expect; with no signers both sets are empty.
		return new ASN1Set[] { new DERSet(digests.toArray(new ASN1Encodable[0])), new DERSet(infos) };
	}

	/** 验证全部签名者，返回最后一个签名者的证书；有签名不符或找不到证书时返回null */
	static X509Certificate verify(CryptoToken token, ASN1Set signerInfos, List<X509Certificate> certs, byte[] content) throws SystemException {
		X509Certificate signerCert = null;
		try {
			// The first failing signer returns null at once; an empty signerInfos set leaves
			// signerCert null and is reported as a failure too.
			for (Enumeration<?> e = signerInfos.getObjects(); e.hasMoreElements();) {
				if ((signerCert = verify(token, SignerInfo.getInstance(e.nextElement()), certs, content)) == null) {
					return null;
				}
			}
		} catch (PKICryptoException | NoSuchAlgorithmException | IOException | RuntimeException e) {
			throw new SystemException("signature verify failed", e);
		}
		return signerCert;
	}

	private static X509Certificate verify(CryptoToken token, SignerInfo info, List<X509Certificate> certs, byte[] content)
			throws PKICryptoException, NoSuchAlgorithmException, IOException, SystemException {
		IssuerAndSerialNumber id = IssuerAndSerialNumber.getInstance(info.getSID().getId());
		X500Principal issuer = new X500Principal(id.getName().getDEREncoded());
		for (X509Certificate cert : certs) {
			// The first certificate matching both serial number and issuer decides; if it fails,
			// later certificates are not tried.
			if (cert.getSerialNumber().equals(id.getSerialNumber().getValue()) && cert.getIssuerX500Principal().equals(issuer)) {
				// The digest identifier picks both the digest and the verify algorithm name; the
				// signature algorithm field is not read.
				String oid = info.getDigestAlgorithm().getAlgorithm().getId();
				ASN1Set attributes = info.getAuthenticatedAttributes();
				byte[] signed = content;
				if (attributes != null) {
					Attribute md = new AttributeTable(attributes).get(CMSAttributes.messageDigest);
					// A missing messageDigest attribute, or one unlike the digest of the supplied
					// content, rejects the signer before any signature check.
					if (md == null || !Arrays.equals(digest(token, oid, content),
							ASN1OctetString.getInstance(md.getAttrValues().getObjectAt(0)).getOctets())) {
						return null;
					}
					// The signature is checked over the DER encoding of the received attribute
					// set, as sign() did when signing.
					signed = attributes.getEncoded(ASN1Encodable.DER);
				}
				return token.verifySign(VerifySignParams.getInstance(name(oid, true), cert.getPublicKey()), signed,
						info.getEncryptedDigest().getOctets()) ? cert : null;
			}
		}
		return null;
	}
}
