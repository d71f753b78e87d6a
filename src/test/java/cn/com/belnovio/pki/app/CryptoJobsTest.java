/*
 * Checks key-pair generation, bare signatures, public-key encryption, digests and SM4 against
 * round trips and fixed expected values. The static block builds one fixed SM2 pair, SM2_PRIVATE
 * and SM2_PUBLIC, from hex constants, used both for fixed answers and as a mismatching key. Calls
 * that must fail with a PKIException go through assertErrorCode, which CmsJobsTest also uses, with
 * a Throwing lambda so that calls with checked exceptions fit.
 */
package cn.com.belnovio.pki.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.com.belnovio.pki.app.client.PKIClient;
import cn.com.belnovio.pki.app.client.PKIClientRSA;
import cn.com.belnovio.pki.app.client.PKIClientSM2;
import cn.com.belnovio.pki.app.server.PKIServer;
import cn.com.belnovio.pki.app.server.PKIServerRSA;
import cn.com.belnovio.pki.app.server.PKIServerSM2;
import cn.com.belnovio.pki.crypto.CryptoTokenManager;
import cn.com.belnovio.pki.crypto.SM2;
import cn.com.belnovio.pki.crypto.params.CipherParams;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.spec.ECPrivateKeySpec;
import org.bouncycastle.jce.spec.ECPublicKeySpec;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;

/**
 * 密钥对、PKCS#1签名、公钥加密和摘要，含OpenSSL生成的SM2、SM3、SM4已知答案
 */
public class CryptoJobsTest {

	static final PrivateKey SM2_PRIVATE;
	static final PublicKey SM2_PUBLIC;

	static {
		try {
			// Must run before the "BC" lookup on the next line, which needs the provider to be
			// registered.
			new PKIClientSM2(); // 注册BouncyCastle提供者
			KeyFactory factory = KeyFactory.getInstance("EC", "BC");
			// The scalar and the point both use SM2.SPEC; sm2KnownAnswerSignatureVerifies shows
			// that they form one pair.
			SM2_PRIVATE = factory.generatePrivate(new ECPrivateKeySpec(
					new BigInteger("f48fbb31e565bc6ceebac5104cd22ef21ceb10a6f7c87c012b44e41009b06bd8", 16), SM2.SPEC));
			SM2_PUBLIC = factory.generatePublic(new ECPublicKeySpec(SM2.SPEC.getCurve().decodePoint(Hex.decode(
					"04b114e04c70b99f26768113d6bbe1d56f89d4b51d0922ed5aa8fa54f4ea880c48eeaa34d95a492aa0b3a82dd3034e61df8b5dbeefc9bf15c9dbd0556a56d5415d")),
					SM2.SPEC));
		} catch (Exception e) {
			// Any failure here makes the class fail to load, so every test errors.
			throw new ExceptionInInitializerError(e);
		}
	}

	/**
	 * The private key signs "data"; its public key must accept that and reject a message one byte
	 * longer.
	 */
	private static void assertSignsAndVerifies(PKIClient client, PKIServer server, KeyPair kp) throws Exception {
		byte[] sign = client.signDataStr("data".getBytes(), kp.getPrivate());
		assertTrue(server.verifySignStr(sign, "data".getBytes(), kp.getPublic()));
		assertFalse(server.verifySignStr(sign, "data!".getBytes(), kp.getPublic()));
	}

	/**
	 * Passes only if call throws PKIException with this code. fail() throws AssertionError, an
	 * Error, so catch (Exception) does not hide it, while any other exception is rethrown as a
	 * failure.
	 */
	static void assertErrorCode(String code, Throwing call) {
		try {
			call.run();
			fail("expected PKIException " + code);
		} catch (PKIException e) {
			assertEquals(code, e.getErrorCode());
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Map values are typed Object, so this casts; a non-byte[] value throws ClassCastException.
	 */
	private static String hex(Object bytes) {
		return new String(Hex.encode((byte[]) bytes));
	}

	/**
	 * Runnable cannot throw checked exceptions, so lambdas over the PKI calls need this interface.
	 */
	interface Throwing {
		void run() throws Exception;
	}

	@Test
	public void keyPairsOfEveryFormSignAndVerify() throws Exception {
		final PKIClientRSA client = new PKIClientRSA("SoftToken");
		PKIServerRSA server = new PKIServerRSA();
		// Pairs generated on either side, external or internal, must sign and verify
		// interchangeably.
		assertSignsAndVerifies(client, server, client.getGenExternalKeyPair(1024));
		assertSignsAndVerifies(client, server, server.getGenExternalKeyPair(2048));
		assertSignsAndVerifies(client, server, server.getGenInternalKeyPair(1));
		assertSignsAndVerifies(client, server, client.getGenInternalKeyPair(2, "RSA", 1024));
		final PKIClientSM2 sm2 = new PKIClientSM2();
		PKIServerSM2 sm2Server = new PKIServerSM2();
		assertSignsAndVerifies(sm2, sm2Server, sm2.getGenExternalKeyPair(256));
		assertSignsAndVerifies(sm2, sm2Server, sm2Server.getGenExternalKeyPair(256));
		assertSignsAndVerifies(sm2, sm2Server, sm2.getGenInternalKeyPair(1));
		assertSignsAndVerifies(sm2, sm2Server, sm2Server.getGenInternalKeyPair(1));
		// The RSA client creates this internal SM2 pair with size 0, yet it must work with the SM2
		// client and server.
		assertSignsAndVerifies(sm2, sm2Server, client.getGenInternalKeyPair(3, "SM2", 0));
		assertSignsAndVerifies(client, server, client.getGenInternalKeyPair(4));
	}

	@Test
	public void keyPairErrors() {
		// Some error codes are message text rather than numbers.
		assertErrorCode("the Key Length must (1024,2048)", () -> new PKIClientRSA().getGenExternalKeyPair(512));
		assertErrorCode("the Key Length must 256", () -> new PKIServerSM2().getGenExternalKeyPair(1024));
		assertErrorCode("200015", () -> new PKIClientRSA().getGenInternalKeyPair(1, "DSA", 1024));
		assertErrorCode("200016", () -> new PKIClientRSA().getGenInternalKeyPair(1, "RSA", 512));
	}

	@Test
	public void pkcs1SignatureServicesRsaAndSm2() throws Exception {
		PKIClient[] clients = { new PKIClientRSA(), new PKIClientSM2() };
		PKIServer server = new PKIServerRSA();
		String[] algorithms = { "SHA1WithRSAEncryption", "SM3WithSM2" };
		for (int i = 0; i < 2; i++) {
			KeyPair kp = clients[i].getGenExternalKeyPair(i == 0 ? 1024 : 256);
			Map<String, Object> result = new HashMap<String, Object>();
			// On success the map holds the signature under "result" and its length as an Integer
			// under "length".
			assertEquals("0", clients[i].signStringService("source".getBytes(), algorithms[i], kp.getPrivate(), result));
			byte[] sign = (byte[]) result.get("result");
			assertEquals(sign.length, result.get("length"));
			// One RSA server verifies both suites because the algorithm is passed in; wrong data
			// gives code 200021 instead of an exception.
			assertEquals("0", server.verifySignStrService(sign, "source".getBytes(), kp.getPublic(), algorithms[i]));
			assertEquals("200021", server.verifySignStrService(sign, "source2".getBytes(), kp.getPublic(), algorithms[i]));
		}
		// The key and map are null, so the unsupported algorithm must be rejected before either is
		// used.
		assertErrorCode("200015", () -> new PKIClientRSA().signStringService(new byte[1], "MD5WithRSA", null, null));
		// An SM2 public key paired with an RSA algorithm must be refused.
		assertErrorCode("200016", () -> server.verifySignStrService(new byte[1], new byte[1], SM2_PUBLIC, "SHA1WithRSAEncryption"));
	}

	@Test
	public void sm2KnownAnswerSignatureVerifies() throws Exception {
		byte[] sign = Hex.decode("3044022003274ec5e636a0df193b6561266cba7842f098037837b1d909d99508bc331ede02206f568e0a4c8c2d87a64bfb52291ad42a0a2db99f156dfcf9b08f3c5e55714903");
		PKIServerSM2 server = new PKIServerSM2();
		assertTrue(server.verifySignStr(sign, "message digest".getBytes(), SM2_PUBLIC));
		// Changing the last character must break verification.
		assertFalse(server.verifySignStr(sign, "message digesT".getBytes(), SM2_PUBLIC));
		// A fresh signature by SM2_PRIVATE verifies with SM2_PUBLIC, proving the two constants
		// match.
		assertTrue(server.verifySignStr(new PKIClientSM2().signDataStr("abc".getBytes(), SM2_PRIVATE), "abc".getBytes(), SM2_PUBLIC));
	}

	@Test
	public void publicKeyEncryptionRoundTrips() throws Exception {
		PKIClientRSA client = new PKIClientRSA();
		KeyPair kp = client.getGenExternalKeyPair(1024);
		assertEquals("plain", new String(new PKIServerRSA().decryptMsg(client.encryptMsg("plain".getBytes(), kp.getPublic()), kp.getPrivate())));
		PKIClientSM2 sm2 = new PKIClientSM2();
		// 49 bytes, more than the 32-byte SM3 output, so the KDF has to produce more than one
		// block.
		byte[] text = "a plain text longer than one SM3 block of the KDF".getBytes();
		KeyPair sm2Pair = sm2.getGenExternalKeyPair(256);
		assertArrayEquals(text, new PKIServerSM2().decryptMsg(sm2.encryptMsg(text, sm2Pair.getPublic()), sm2Pair.getPrivate()));
		// Encrypted for SM2_PUBLIC but decrypted with an unrelated private key, so decryption must
		// fail.
		assertErrorCode("SM2/ECB/PKCS1Padding decrypt failed",
				() -> new PKIServerSM2().decryptMsg(sm2.encryptMsg(text, SM2_PUBLIC), sm2Pair.getPrivate()));
		// 128 zero bytes match a 1024-bit RSA block but carry no valid padding.
		assertErrorCode("RSA/ECB/PKCS1Padding decrypt failed", () -> new PKIServerRSA().decryptMsg(new byte[128], kp.getPrivate()));
	}

	@Test
	public void sm2KnownAnswerCiphertextDecrypts() throws Exception {
		byte[] cipher = Hex.decode("307b022047b6ff20cf0cc2c6a93b7c8815c2b3d0c6371cb21c8f3e911d6d13bbd9924e5702205485fecb4953e1f17596edbe0eff07628e542e6ff1b2fd2c1440ab9f9bf7c1ee042086b6fb99bfd136e24f579c9b471e167a148bfcbd067416e6b1244acb80ab97be04136c71d082da5505562bd3cb7412f5fa976f6650");
		assertEquals("encryption standard", new String(new PKIServerSM2().decryptMsg(cipher, SM2_PRIVATE)));
	}

	@Test
	public void digestServiceSha1AndSm3() throws Exception {
		PKIServer server = new PKIServerSM2();
		Map<String, Object> result = new HashMap<String, Object>();
		assertEquals("0", server.digestService("abc".getBytes(), "SM3", result));
		assertEquals("66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0", hex(result.get("result")));
		assertEquals(32, result.get("length"));
		// The return code is not checked here; result is overwritten with the 64-byte input's
		// digest.
		server.digestService("abcdabcdabcdabcdabcdabcdabcdabcdabcdabcdabcdabcdabcdabcdabcdabcd".getBytes(), "SM3", result);
		assertEquals("debe9ff92275b8a138604889c18e5a4d6fdb70e5387e5765293dcba39c0c5732", hex(result.get("result")));
		assertEquals("0", server.digestService("abc".getBytes(), "SHA1", result));
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", hex(result.get("result")));
		assertEquals(20, result.get("length"));
		// The lambda captures result, which is effectively final.
		assertErrorCode("200015", () -> server.digestService(new byte[1], "MD5", result));
	}

	@Test
	public void sm4KnownAnswer() throws Exception {
		// The key is also the plain text: 16 bytes, exactly one block.
		byte[] key = Hex.decode("0123456789abcdeffedcba9876543210");
		CipherParams params = CipherParams.getInstance("SM4/CBC/PKCS5Padding", new SecretKeySpec(key, "SM4"));
		params.setIv(new byte[16]);
		byte[] cipher = CryptoTokenManager.getCryptoToken("SoftToken").encrypt(params, key);
		// PKCS5 padding adds a full block to 16 bytes, giving 32 bytes (64 hex chars). With a zero
		// IV the first CBC block equals the bare encryption of the plain block, so only the first
		// 32 hex chars are compared.
		assertEquals("681edf34d206965e86b3e94f536e4246", hex(cipher).substring(0, 32));
		assertArrayEquals(key, CryptoTokenManager.getCryptoToken("SoftToken").decrypt(params, cipher));
	}
}
