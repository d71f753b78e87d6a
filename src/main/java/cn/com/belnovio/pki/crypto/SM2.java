/*
 * Implements SM2 signing, verification, encryption and decryption on the fixed curve here, using
 * BouncyCastle point arithmetic and the local SM3Digest. Signing and verification hash the message
 * together with a Z value built from the fixed user identifier, the curve parameters and the
 * public point. Encryption derives a keystream with the counter KDF and authenticates the
 * plaintext with C3. Every signature or encryption attempt draws a fresh nonce in [1, n-1].
 */
package cn.com.belnovio.pki.crypto;

import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x9.X9IntegerConverter;
import org.bouncycastle.jce.interfaces.ECPrivateKey;
import org.bouncycastle.jce.interfaces.ECPublicKey;
import org.bouncycastle.jce.spec.ECParameterSpec;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.BigIntegers;

/**
 * SM2椭圆曲线公钥密码算法（GM/T 0003）：推荐曲线sm2p256v1上的签名、验签、加密和解密
 */
public class SM2 {

	/** 默认用户标识 */
	private static final byte[] USER_ID = "1234567812345678".getBytes();

	private static final BigInteger P = new BigInteger("FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFF", 16);
	private static final ECCurve CURVE = new ECCurve.Fp(P, P.subtract(BigInteger.valueOf(3)),
			new BigInteger("28E9FA9E9D9F5E344D5A9E4BCF6509A7F39789F515AB8F92DDBCBD414D940E93", 16));

	/** 推荐曲线sm2p256v1的参数 */
	public static final ECParameterSpec SPEC = new ECParameterSpec(CURVE, CURVE.createPoint(
			new BigInteger("32C4AE2C1F1981195F9904466A39C9948FE30BBFF2660BE1715A4589334C74C7", 16),
			new BigInteger("BC3736A2F4F6779C59BDCEE36B692153D0A9877CC62A474002DF32E52139F0A0", 16), false),
			new BigInteger("FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFF7203DF6B21C6052B53BBF40939D54123", 16), BigInteger.ONE);

	private static final BigInteger N = SPEC.getN();
	private static final SecureRandom RANDOM = new SecureRandom();
	private static final X9IntegerConverter CONVERTER = new X9IntegerConverter();

	private SM2() {
	}

	/**
	 * SM3WithSM2签名，结果为DER编码的SEQUENCE {r, s}
	 */
	static byte[] sign(ECPrivateKey key, byte[] message) throws IOException {
		BigInteger d = key.getD();
		BigInteger e = hashWithZ(SPEC.getG().multiply(d), message);
		BigInteger r, s, k;
		// Per attempt, r = (e + x1) mod n with x1 from k·G, and s = (1 + d)^-1 · (k − r·d) mod n;
		// a zero r, r + k equal to n, or a zero s forces a new k.
		do {
			k = randomK();
			r = e.add(SPEC.getG().multiply(k).getX().toBigInteger()).mod(N);
			s = d.add(BigInteger.ONE).modInverse(N).multiply(k.subtract(r.multiply(d))).mod(N);
		} while (r.signum() == 0 || r.add(k).equals(N) || s.signum() == 0);
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(new DERInteger(r));
		v.add(new DERInteger(s));
		return new DERSequence(v).getEncoded();
	}

	/**
	 * SM3WithSM2验签
	 */
	static boolean verify(ECPublicKey key, byte[] message, byte[] signature) throws IOException {
		ASN1Sequence seq = (ASN1Sequence) ASN1Object.fromByteArray(signature);
		BigInteger r = DERInteger.getInstance(seq.getObjectAt(0)).getValue();
		BigInteger s = DERInteger.getInstance(seq.getObjectAt(1)).getValue();
		// r and s outside [1, n-1] are rejected before any point arithmetic.
		if (!inRange(r) || !inRange(s)) {
			return false;
		}
		BigInteger t = r.add(s).mod(N);
		// With t zero, s·G + t·Q would not depend on the public key at all.
		if (t.signum() == 0) {
			return false;
		}
		ECPoint q = point(key);
		ECPoint p = SPEC.getG().multiply(s).add(q.multiply(t));
		// Signatures from sign pass because s·G + t·Q reduces to k·G, so x1 and hence (e + x1) mod
		// n come out the same as when signing.
		return hashWithZ(q, message).add(p.getX().toBigInteger()).mod(N).equals(r);
	}

	/**
	 * SM2公钥加密，结果为GM/T 0009的DER编码SEQUENCE {x, y, C3, C2}
	 */
	static byte[] encrypt(ECPublicKey key, byte[] message) throws IOException {
		ECPoint q = point(key);
		ECPoint c1, s;
		byte[] t;
		do {
			BigInteger k = randomK();
			c1 = SPEC.getG().multiply(k);
			s = q.multiply(k);
			t = kdf(s, message.length);
		} while (isZero(t));
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(new DERInteger(c1.getX().toBigInteger()));
		v.add(new DERInteger(c1.getY().toBigInteger()));
		// C3 lets decrypt detect a wrong private key or altered ciphertext before returning.
		v.add(new DEROctetString(c3(s, message)));
		v.add(new DEROctetString(xor(message, t)));
		return new DERSequence(v).getEncoded();
	}

	/**
	 * SM2私钥解密
	 * @throws IOException 密文格式错误或校验值不符
	 */
	static byte[] decrypt(ECPrivateKey key, byte[] cipher) throws IOException {
		ASN1Sequence seq = (ASN1Sequence) ASN1Object.fromByteArray(cipher);
		ECPoint c1 = CURVE.createPoint(DERInteger.getInstance(seq.getObjectAt(0)).getValue(),
				DERInteger.getInstance(seq.getObjectAt(1)).getValue(), false);
		byte[] c2 = ASN1OctetString.getInstance(seq.getObjectAt(3)).getOctets();
		// d·C1 equals k·Q, the shared point encrypt derived the keystream from.
		ECPoint s = c1.multiply(key.getD());
		byte[] t = kdf(s, c2.length);
		byte[] message = xor(c2, t);
		if (isZero(t) || !Arrays.constantTimeAreEqual(c3(s, message),
				ASN1OctetString.getInstance(seq.getObjectAt(2)).getOctets())) {
			throw new IOException("SM2 decryption failed");
		}
		return message;
	}

	private static ECPoint point(ECPublicKey key) {
		ECPoint q = key.getQ();
		// Rebuilding from affine coordinates places the point on this class's CURVE, so arithmetic
		// with G uses one curve instance.
		return CURVE.createPoint(q.getX().toBigInteger(), q.getY().toBigInteger(), false);
	}

	private static boolean inRange(BigInteger x) {
		return x.signum() > 0 && x.compareTo(N) < 0;
	}

	private static BigInteger randomK() {
		return BigIntegers.createRandomInRange(BigInteger.ONE, N.subtract(BigInteger.ONE), RANDOM);
	}

	/** e = SM3(Z || M)，Z = SM3(ENTL || ID || a || b || xG || yG || xA || yA) */
	private static BigInteger hashWithZ(ECPoint q, byte[] message) {
		SM3Digest sm3 = new SM3Digest();
		// ENTL is the identifier length in bits as two big-endian bytes: 16 bytes give 128,
		// written 0x00 then 0x80.
		int bits = USER_ID.length * 8;
		sm3.update((byte) (bits >> 8));
		sm3.update((byte) bits);
		sm3.update(USER_ID, 0, USER_ID.length);
		update(sm3, CURVE.getA().toBigInteger(), CURVE.getB().toBigInteger(), SPEC.getG().getX().toBigInteger(),
				SPEC.getG().getY().toBigInteger(), q.getX().toBigInteger(), q.getY().toBigInteger());
		byte[] z = new byte[32];
		sm3.doFinal(z, 0);
		// doFinal left the digest reset, so the instance is reused for the second hash.
		sm3.update(z, 0, 32);
		sm3.update(message, 0, message.length);
		byte[] e = new byte[32];
		sm3.doFinal(e, 0);
		return new BigInteger(1, e);
	}

	private static void update(SM3Digest sm3, BigInteger... values) {
		for (BigInteger value : values) {
			sm3.update(CONVERTER.integerToBytes(value, 32), 0, 32);
		}
	}

	/** 密钥派生函数KDF(x2 || y2, len) */
	private static byte[] kdf(ECPoint s, int length) {
		byte[] out = new byte[length];
		byte[] block = new byte[32];
		SM3Digest sm3 = new SM3Digest();
		// ct starts at 1 and is appended as 4 big-endian bytes; the last block is truncated. For
		// length 40, ct 1 fills bytes 0-31 and ct 2 fills bytes 32-39; length 0 gives an empty
		// array.
		for (int off = 0, ct = 1; off < length; off += 32, ct++) {
			update(sm3, s.getX().toBigInteger(), s.getY().toBigInteger());
			sm3.update(new byte[] { (byte) (ct >>> 24), (byte) (ct >>> 16), (byte) (ct >>> 8), (byte) ct }, 0, 4);
			sm3.doFinal(block, 0);
			System.arraycopy(block, 0, out, off, Math.min(32, length - off));
		}
		return out;
	}

	/** C3 = SM3(x2 || M || y2) */
	private static byte[] c3(ECPoint s, byte[] message) {
		SM3Digest sm3 = new SM3Digest();
		update(sm3, s.getX().toBigInteger());
		sm3.update(message, 0, message.length);
		update(sm3, s.getY().toBigInteger());
		byte[] out = new byte[32];
		sm3.doFinal(out, 0);
		return out;
	}

	private static byte[] xor(byte[] a, byte[] b) {
		byte[] out = new byte[a.length];
		// b must be at least as long as a; both callers pass a keystream of a's length.
		for (int i = 0; i < a.length; i++) {
			out[i] = (byte) (a[i] ^ b[i]);
		}
		return out;
	}

	private static boolean isZero(byte[] t) {
		for (byte b : t) {
			if (b != 0) {
				return false;
			}
		}
		// An empty keystream counts as non-zero, so encrypting an empty message finishes after one
		// attempt.
		return t.length > 0;
	}
}
