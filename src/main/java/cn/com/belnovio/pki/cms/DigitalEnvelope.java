/*
 * Builds and opens PKCS#7 SignedAndEnvelopedData. Generate wraps the content key for each
 * recipient with RSA or SM2, encrypts the content with AES or SM4 in CBC mode under a random IV,
 * signs the plaintext through CMSUtil and assembles the sequence. getContent finds a recipient
 * entry the private key can open and decrypts the content. It then checks any signatures against
 * the certificates gathered by AddCert and load.
 */
package cn.com.belnovio.pki.cms;

import cn.com.belnovio.pki.SystemException;
import cn.com.belnovio.pki.crypto.CryptoToken;
import cn.com.belnovio.pki.crypto.PKICryptoException;
import cn.com.belnovio.pki.crypto.params.CipherParams;
import cn.com.belnovio.pki.crypto.params.SignParams;
import cn.com.belnovio.pki.x509.cert.X509Cert;

import java.io.IOException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAKey;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import org.bouncycastle.asn1.cms.RecipientIdentifier;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * PKCS#7带签名的数字信封（SignedAndEnvelopedData）：生成、加载和解开
 */
public class DigitalEnvelope {

	private static final String RSA_CIPHER = "RSA/ECB/PKCS1Padding";
	private static final String SM2_CIPHER = "SM2/ECB/PKCS1Padding";
	private static final String AES_CIPHER = "AES/CBC/PKCS5Padding";
	private static final String SM4_CIPHER = "SM4/CBC/PKCS5Padding";

	private final CryptoToken token;
	private final Map<SignParams, X509Certificate> signers = new LinkedHashMap<>();
	private final List<X509Certificate> certs = new ArrayList<>();
	/**
	 * Null until Generate or load runs; getContent on a null envelope fails with open envelope
	 * failed.
	 */
	private ASN1Sequence envelope;

	/** 用密码令牌构造 */
	public DigitalEnvelope(CryptoToken token) throws SystemException {
		this.token = token;
	}

	/** 添加签名者：签名参数和签名证书 */
	public void AddSigner(SignParams params, X509Cert cert) {
		signers.put(params, cert.getX509Certificate());
	}

	/** 添加证书（生成时写入信封，解开时用于查找签名证书） */
	public void AddCert(X509Cert cert) throws SystemException {
		certs.add(cert.getX509Certificate());
	}

	/**
	 * 生成数字信封
	 * @param recipients 接收者（加密）证书
	 * @param key 内容加密密钥（AES或SM4）
	 * @param content 原文
	 * @param reserved 保留，未使用
	 * @param flag 是否添加默认签名属性
	 */
	public void Generate(X509Cert[] recipients, SecretKey key, byte[] content, boolean reserved, boolean flag)
			throws IOException, PKICryptoException, SystemException {
		ASN1EncodableVector recipientInfos = new ASN1EncodableVector();
		// With no recipients the envelope cannot be opened by any private key.
		for (X509Cert recipient : recipients) {
			X509Certificate cert = recipient.getX509Certificate();
			PublicKey publicKey = cert.getPublicKey();
			// Any public key that is not an RSA key is treated as SM2.
			boolean rsa = publicKey instanceof RSAKey;
			byte[] encryptedKey = token.encrypt(cipher(rsa ? RSA_CIPHER : SM2_CIPHER, publicKey, null), key.getEncoded());
			recipientInfos.add(new KeyTransRecipientInfo(new RecipientIdentifier(CMSUtil.issuerAndSerial(cert)),
					CMSUtil.algorithm(rsa ? CMSUtil.RSA : CMSUtil.SM2_ENC), new DEROctetString(encryptedKey)));
		}
		// A 16-byte IV fits the block size of both AES and SM4 and travels as the algorithm
		// parameter.
		byte[] iv = new byte[16];
		new SecureRandom().nextBytes(iv);
		boolean sm4 = "SM4".equalsIgnoreCase(key.getAlgorithm());
		int length = key.getEncoded().length;
		// For AES the suffix follows the key length: 16 bytes give ...1.2, 24 bytes give ...1.22,
		// and any other length, such as 32, gives ...1.42.
		String oid = sm4 ? CMSUtil.SM4_CBC : CMSUtil.AES_CBC + (length == 16 ? 2 : length == 24 ? 22 : 42);
		byte[] encrypted = token.encrypt(cipher(sm4 ? SM4_CIPHER : AES_CIPHER, key, iv), content);
		// Signatures cover the plaintext, so they can be checked only after decryption.
		ASN1Set[] signed = CMSUtil.sign(token, signers, content, flag);
		ASN1Set certSet = CMSUtil.certSet(certs);
		// Field order is version, recipientInfos, digestAlgorithms, encryptedContentInfo, optional
		// [0] certificates, signerInfos. getContent reads recipients at index 1, the encrypted
		// content at 3 and signers as the last element, so the optional field must stay before the
		// signers.
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(new DERInteger(1));
		v.add(new DERSet(recipientInfos));
		v.add(signed[0]);
		v.add(new EncryptedContentInfo(CMSObjectIdentifiers.data,
				new AlgorithmIdentifier(new ASN1ObjectIdentifier(oid), new DEROctetString(iv)), new DEROctetString(encrypted)));
		if (certSet != null) {
			// Implicit tag 0, matching the implicit read in load.
			v.add(new DERTaggedObject(false, 0, certSet));
		}
		v.add(signed[1]);
		envelope = new DERSequence(v);
	}

	/** 获取DER编码的数字信封（ContentInfo） */
	public byte[] GetSignedDataForByte() throws IOException {
		return new ContentInfo(CMSObjectIdentifiers.signedAndEnvelopedData, envelope).getEncoded(ASN1Encodable.DER);
	}

	/** 加载数字信封（DER或Base64编码） */
	public void load(byte[] data) throws SystemException {
		envelope = CMSUtil.load(data, CMSObjectIdentifiers.signedAndEnvelopedData, ASN1Sequence::getInstance);
		// Only the implicitly tagged [0] element holds certificates; they join any added with
		// AddCert.
		for (Enumeration<?> e = envelope.getObjects(); e.hasMoreElements();) {
			Object o = e.nextElement();
			if (o instanceof ASN1TaggedObject && ((ASN1TaggedObject) o).getTagNo() == 0) {
				CMSUtil.addCerts(certs, ASN1Set.getInstance((ASN1TaggedObject) o, false));
			}
		}
	}

	/** 用接收者私钥解开信封，有签名者时验证签名，返回原文 */
	public byte[] getContent(PrivateKey privateKey) throws SystemException {
		try {
			// RSA is chosen from the private key type, otherwise SM2, mirroring Generate's choice
			// per recipient public key.
			CipherParams keyCipher = cipher(privateKey instanceof RSAKey ? RSA_CIPHER : SM2_CIPHER, privateKey, null);
			byte[] contentKey = null;
			// Stops at the first entry that decrypts without an exception; recipient identifiers
			// are never compared.
			for (Enumeration<?> e = ASN1Set.getInstance(envelope.getObjectAt(1)).getObjects(); contentKey == null && e.hasMoreElements();) {
				try {
					contentKey = token.decrypt(keyCipher, KeyTransRecipientInfo.getInstance(e.nextElement()).getEncryptedKey().getOctets());
				} catch (PKICryptoException | RuntimeException ex) {
					// 不是该私钥的接收者，试下一个
				}
			}
			if (contentKey == null) {
				throw new SystemException("no recipient for the private key");
			}
			EncryptedContentInfo info = EncryptedContentInfo.getInstance(envelope.getObjectAt(3));
			AlgorithmIdentifier algorithm = info.getContentEncryptionAlgorithm();
			String oid = algorithm.getAlgorithm().getId();
			boolean sm4 = CMSUtil.SM4_CBC.equals(oid);
			// Identifiers other than SM4 or the AES prefix are used directly as the transformation
			// name, with an AES key spec.
			CipherParams contentCipher = cipher(sm4 ? SM4_CIPHER : oid.startsWith(CMSUtil.AES_CBC) ? AES_CIPHER : oid,
					new SecretKeySpec(contentKey, sm4 ? "SM4" : "AES"), ASN1OctetString.getInstance(algorithm.getParameters()).getOctets());
			byte[] content = token.decrypt(contentCipher, info.getEncryptedContent().getOctets());
			ASN1Set signerInfos = ASN1Set.getInstance(envelope.getObjectAt(envelope.size() - 1));
			// With no signers the content is returned unchecked; otherwise every signer must
			// verify against the plaintext.
			if (signerInfos.size() > 0 && CMSUtil.verify(token, signerInfos, certs, content) == null) {
				throw new SystemException("envelope signature verify failed");
			}
			return content;
		} catch (PKICryptoException | RuntimeException e) {
			throw new SystemException("open envelope failed", e);
		}
	}

	private static CipherParams cipher(String transformation, Key key, byte[] iv) throws SystemException {
		try {
			CipherParams params = CipherParams.getInstance(transformation, key);
			params.setIv(iv);
			return params;
		} catch (NoSuchAlgorithmException e) {
			throw new SystemException("unsupported cipher " + transformation, e);
		}
	}
}
