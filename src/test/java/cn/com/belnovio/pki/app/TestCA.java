/*
 * Builds throwaway certificates and CRLs for tests. The constructor self-signs a certificate for
 * its own key pair; issue() signs further certificates and crl() signs revocation lists with that
 * key, and pem() writes any DER as a PEM file. The suite is chosen once from the key type and kept
 * in algorithm and signName. issue() and crl() put algorithm inside the structure to be signed,
 * and signed() repeats it outside, so the two always agree.
 */
package cn.com.belnovio.pki.app;

import cn.com.belnovio.pki.crypto.CryptoTokenManager;
import cn.com.belnovio.pki.crypto.params.SignParams;
import cn.com.belnovio.pki.x509.cert.X509Cert;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyPair;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAKey;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V2TBSCertListGenerator;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.util.encoders.Base64;

/**
 * 测试用CA：以RSA（SHA1WithRSAEncryption）或SM2（SM3WithSM2）签发证书和CRL
 */
public class TestCA {

	/**
	 * The L keeps the arithmetic in long: 3650 days is 315,360,000,000 ms, far beyond int range.
	 */
	private static final long DAY = 24L * 3600 * 1000;

	public final KeyPair keys;
	public final X509Certificate cert;
	private final X509Name name;
	private final AlgorithmIdentifier algorithm;
	private final String signName;

	public TestCA(String cn, KeyPair keys) throws Exception {
		this.keys = keys;
		this.name = new X509Name("CN=" + cn);
		// Any key that is not an RSAKey is treated as SM2.
		boolean rsa = keys.getPrivate() instanceof RSAKey;
		this.signName = rsa ? "SHA1WithRSAEncryption" : "SM3WithSM2";
		this.algorithm = rsa ? new AlgorithmIdentifier(new DERObjectIdentifier("1.2.840.113549.1.1.5"), DERNull.INSTANCE)
				: new AlgorithmIdentifier(new DERObjectIdentifier(X509Cert.SM3_WITH_SM2_OID));
		// algorithm and signName must already be set, because issue() reads them. Issuer and
		// subject share the name, so the certificate is self-signed, with serial 1, valid from one
		// day ago for 3650 days.
		this.cert = issue(cn, keys.getPublic(), -1, 3650, 1);
	}

	/** 签发证书，有效期为今天起fromDays天到toDays天 */
	public X509Certificate issue(String cn, PublicKey key, int fromDays, int toDays, int serial) throws Exception {
		V3TBSCertificateGenerator tbs = new V3TBSCertificateGenerator();
		tbs.setSerialNumber(new DERInteger(serial));
		tbs.setSignature(algorithm);
		tbs.setIssuer(name);
		tbs.setSubject(new X509Name("CN=" + cn));
		// fromDays * DAY is long; -1 puts the start 24 hours before now.
		tbs.setStartDate(new Time(new Date(System.currentTimeMillis() + fromDays * DAY)));
		tbs.setEndDate(new Time(new Date(System.currentTimeMillis() + toDays * DAY)));
		// Parses the key's X.509 encoding as the SubjectPublicKeyInfo sequence.
		tbs.setSubjectPublicKeyInfo(new SubjectPublicKeyInfo((org.bouncycastle.asn1.ASN1Sequence) ASN1Object.fromByteArray(key.getEncoded())));
		return new X509Cert(signed(tbs.generateTBSCertificate())).getX509Certificate();
	}

	/** 签发吊销了给定序列号的CRL */
	public byte[] crl(int... revoked) throws Exception {
		V2TBSCertListGenerator tbs = new V2TBSCertListGenerator();
		tbs.setSignature(algorithm);
		tbs.setIssuer(name);
		// The yesterday-to-tomorrow window makes the CRL current when used.
		tbs.setThisUpdate(new Time(new Date(System.currentTimeMillis() - DAY)));
		tbs.setNextUpdate(new Time(new Date(System.currentTimeMillis() + DAY)));
		// With no arguments the CRL has no entries.
		for (int serial : revoked) {
			tbs.addCRLEntry(new DERInteger(serial), new Time(new Date()), CRLReason.keyCompromise);
		}
		return signed(tbs.generateTBSCertList());
	}

	private byte[] signed(ASN1Encodable tbs) throws Exception {
		// Signs the DER encoding of tbs with the private key on the SoftToken token.
		byte[] signature = CryptoTokenManager.getCryptoToken("SoftToken")
				.sign(SignParams.getInstance(signName, keys.getPrivate()), tbs.getDEREncoded());
		// SEQUENCE of tbs, algorithm and signature bits, the outer form shared by certificates and
		// CRLs.
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(tbs);
		v.add(algorithm);
		v.add(new DERBitString(signature));
		return new DERSequence(v).getEncoded();
	}

	/** 写PEM文件 */
	public static String pem(File dir, String file, String type, byte[] der) throws Exception {
		StringBuilder text = new StringBuilder("-----BEGIN " + type + "-----\n");
		String b64 = new String(Base64.encode(der));
		// 64-char lines; 100 Base64 chars give lines of 64 and 36, and Math.min caps the last one.
		for (int i = 0; i < b64.length(); i += 64) {
			text.append(b64, i, Math.min(b64.length(), i + 64)).append('\n');
		}
		File f = new File(dir, file);
		FileOutputStream out = new FileOutputStream(f);
		// Uses the platform charset; the headers and Base64 are ASCII.
		out.write(text.append("-----END " + type + "-----\n").toString().getBytes());
		out.close();
		return f.getPath();
	}
}
