/*
 * Exercises PKCS#7 signing, verification and enveloping for both algorithm suites. Each test loops
 * over index 0 (RSA classes) and 1 (SM2 classes), pairing clients[i], servers[i],
 * signAlgorithms[i] and encryptAlgorithms[i], so these arrays must stay aligned by index. issue()
 * fills keys, certs, otherKeys and otherCerts once before any test, and no test reassigns them. A
 * client method produces a signature or envelope and the matching server method checks or opens
 * it. Each round trip is followed by a negative case built by altering the content, the key or the
 * certificate.
 */
package cn.com.belnovio.pki.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.com.belnovio.pki.app.client.PKIClient;
import cn.com.belnovio.pki.app.client.PKIClientRSA;
import cn.com.belnovio.pki.app.client.PKIClientSM2;
import cn.com.belnovio.pki.app.server.PKIServer;
import cn.com.belnovio.pki.app.server.PKIServerRSA;
import cn.com.belnovio.pki.app.server.PKIServerSM2;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.util.encoders.Base64;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * PKCS#7签名和数字信封，RSA（SHA1、AES）与SM2（SM3、SM4）
 */
public class CmsJobsTest {

	/**
	 * Plain ASCII, so its upper-case form has the same length; tamper() depends on that.
	 */
	static final String TEXT = "PKCS7 signed text";
	static PKIClient[] clients = { new PKIClientRSA(), new PKIClientSM2() };
	static PKIServer[] servers = { new PKIServerRSA(), new PKIServerSM2() };
	static String[] signAlgorithms = { "SHA1WithRSAEncryption", "SM3WithSM2" };
	static String[] encryptAlgorithms = { "AES", "SM4" };
	/**
	 * keys[i] and certs[i] belong to the signer of suite i. The other arrays hold a second,
	 * unrelated pair that serves as a wrong key or certificate, and as envelope recipient in
	 * encEnvServiceAndOpenEncSignEnv.
	 */
	static PrivateKey[] keys = new PrivateKey[2], otherKeys = new PrivateKey[2];
	static X509Certificate[] certs = new X509Certificate[2], otherCerts = new X509Certificate[2];

	@BeforeClass
	public static void issue() throws Exception {
		for (int i = 0; i < 2; i++) {
			// The key size follows the suite: 1024 bits for RSA and 256 for SM2. Each TestCA
			// self-signs under its own name, so certs[i] and otherCerts[i] differ in both issuer
			// and key.
			TestCA signer = new TestCA("signer " + i, clients[i].getGenExternalKeyPair(i == 0 ? 1024 : 256));
			TestCA other = new TestCA("other " + i, clients[i].getGenExternalKeyPair(i == 0 ? 1024 : 256));
			keys[i] = signer.keys.getPrivate();
			certs[i] = signer.cert;
			otherKeys[i] = other.keys.getPrivate();
			otherCerts[i] = other.cert;
		}
	}

	/** 改动DER中的原文 */
	private static byte[] tamper(byte[] der) {
		// ISO-8859-1 maps each byte to exactly one char and back, so every byte outside the text
		// survives. The 17-char replacement keeps all DER lengths valid, so only the signed
		// content changes. If the text is not embedded, as in a detached signature, the bytes come
		// back unchanged.
		String text = new String(der, java.nio.charset.StandardCharsets.ISO_8859_1);
		return text.replace(TEXT, TEXT.toUpperCase()).getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
	}

	private static ByteArrayInputStream in(byte[] data) {
		return new ByteArrayInputStream(data);
	}

	@Test
	public void messageSignatures() throws Exception {
		for (int i = 0; i < 2; i++) {
			String attached = clients[i].signMessageAtached(TEXT, keys[i], certs[i], signAlgorithms[i]);
			assertTrue(servers[i].verifyAttachedP7(attached));
			assertEquals(certs[i], servers[i].verifyAetachedP7RCert(attached));
			// The DER is tampered after Base64 decoding and then re-encoded.
			String changed = new String(Base64.encode(tamper(Base64.decode(attached))));
			assertFalse(servers[i].verifyAttachedP7(changed));
			assertNull(servers[i].verifyAetachedP7RCert(changed));

			String detached = clients[i].signMessageDetached(TEXT, keys[i], certs[i], signAlgorithms[i]);
			assertTrue(servers[i].verifyDetachedP7(detached, TEXT));
			assertEquals(certs[i], servers[i].verifyDetachedP7RCert(detached, TEXT));
			// Appending one character is enough to make the detached content mismatch.
			assertFalse(servers[i].verifyDetachedP7(detached, TEXT + "."));
			assertNull(servers[i].verifyDetachedP7RCert(detached, TEXT + "."));
		}
	}

	@Test
	public void fileSignatures() throws Exception {
		for (int i = 0; i < 2; i++) {
			byte[] attached = clients[i].signFile(in(TEXT.getBytes()), keys[i], certs[i], signAlgorithms[i]);
			assertTrue(servers[i].verifyAttachedP7File(in(attached)));
			assertFalse(servers[i].verifyAttachedP7File(in(tamper(attached))));
			byte[] detached = clients[i].signFileDetached(in(TEXT.getBytes()), keys[i], certs[i], signAlgorithms[i]);
			assertTrue(servers[i].verifyDetachedP7File(detached, in(TEXT.getBytes())));
			// Three zero bytes serve as the wrong content.
			assertFalse(servers[i].verifyDetachedP7File(detached, in(new byte[3])));
			assertEquals(certs[i], servers[i].verifyDetachedP7FileRCert(detached, in(TEXT.getBytes())));
			assertNull(servers[i].verifyDetachedP7FileRCert(detached, in(new byte[3])));
		}
	}

	@Test
	public void signP7ServiceWithEachFlag() throws Exception {
		for (int i = 0; i < 2; i++) {
			for (boolean loadCert : new boolean[] { true, false }) {
				for (boolean loadPlain : new boolean[] { true, false }) {
					Map<String, Object> result = new HashMap<String, Object>();
					assertEquals("0", clients[i].signP7Service(TEXT.getBytes(), signAlgorithms[i], keys[i], certs[i], loadCert, loadPlain, result));
					byte[] p7 = (byte[]) result.get("result");
					// p7.length is boxed here, so the map must hold an Integer of the same value.
					assertEquals(p7.length, result.get("length"));
					assertEquals(certs[i], servers[i].verifySignP7Service(p7, loadCert, certs[i], loadPlain, TEXT.getBytes()));
					// Tampering only makes sense when the plain text is embedded; otherwise the
					// wrong content comes from the new byte[3] argument.
					byte[] changed = loadPlain ? tamper(p7) : p7;
					assertNull(servers[i].verifySignP7Service(changed, loadCert, certs[i], loadPlain, new byte[3]));
					if (!loadCert) {
						// 签名数据不带证书时，只能以调用者给出的签名证书验证
						assertNull(servers[i].verifySignP7Service(p7, false, otherCerts[i], loadPlain, TEXT.getBytes()));
					}
				}
			}
		}
	}

	@Test
	public void signatureAndCertificateForm() throws Exception {
		// signDataStr yields a bare signature, not PKCS#7; the next line builds a
		// "signature##certificate" Base64 form that the detached verifiers are expected to accept.
		// Only the RSA suite is checked.
		byte[] sign = clients[0].signDataStr(TEXT.getBytes(), keys[0]);
		String p7 = new String(Base64.encode(sign)) + "##" + new String(Base64.encode(certs[0].getEncoded()));
		assertTrue(servers[0].verifyDetachedP7(p7, TEXT));
		assertEquals(certs[0], servers[0].verifyDetachedP7RCert(p7, TEXT));
		assertFalse(servers[0].verifyDetachedP7(p7, TEXT + "."));
	}

	@Test
	public void envelopes() throws Exception {
		for (int i = 0; i < 2; i++) {
			// The envelope is signed with keys[i] and sealed for certs[i], so the same keys[i]
			// opens it; 128 is the symmetric key size.
			byte[] env = clients[i].encryptEnvelopMsg(TEXT.getBytes(), keys[i], certs[i], signAlgorithms[i], encryptAlgorithms[i], 128);
			// decryptEnvelopMsg takes Base64 and returns the plain text as Base64, hence the
			// decode on the next line.
			String opened = servers[i].decryptEnvelopMsg(new String(Base64.encode(env)), keys[i]);
			assertEquals(TEXT, new String(Base64.decode(opened)));
			env = clients[i].encryptEnvelopFile(in(TEXT.getBytes()), keys[i], certs[i], signAlgorithms[i], encryptAlgorithms[i], 128);
			assertArrayEquals(TEXT.getBytes(), servers[i].decryptEnvelopFile(in(env), keys[i]));
			try {
				// otherKeys[i] is not the recipient key, so opening must throw PKIException with
				// the generic code and message checked below. fail() throws AssertionError, which
				// the catch does not swallow.
				servers[i].decryptEnvelopFile(in(env), otherKeys[i]);
				fail();
			} catch (PKIException e) {
				assertEquals("100000", e.getErrorCode());
				assertEquals("系统发生错误", e.getErrorMsg());
			}
		}
		// 读原文失败时报错，不以空原文做信封
		CryptoJobsTest.assertErrorCode("200020", () -> clients[0].encryptEnvelopFile(new InputStream() {
			public int read() throws IOException {
				throw new IOException("read failed");
			}
		}, keys[0], certs[0], signAlgorithms[0], encryptAlgorithms[0], 128));
	}

	@Test
	public void encEnvServiceAndOpenEncSignEnv() throws Exception {
		for (int i = 0; i < 2; i++) {
			// 256-bit AES for the RSA suite, 128-bit SM4 for SM2.
			int size = i == 0 ? 256 : 128;
			// A null signKey yields an unsigned envelope; the wrong-certificate check below runs
			// only for signed ones.
			for (PrivateKey signKey : new PrivateKey[] { keys[i], null }) {
				for (boolean loadCert : new boolean[] { true, false }) {
					Map<String, Object> result = new HashMap<String, Object>();
					// Sealed for otherCerts[i] and opened with otherKeys[i]; certs[i] is the
					// signer certificate given to both sides.
					assertEquals("0", clients[i].encEnvService(TEXT.getBytes(), signKey, signAlgorithms[i], otherCerts[i],
							encryptAlgorithms[i], size, loadCert, certs[i], result));
					byte[] env = (byte[]) result.get("result");
					Map<String, Object> opened = new HashMap<String, Object>();
					assertEquals("0", servers[i].openEncSignEnv(env, otherKeys[i], loadCert, certs[i], opened));
					assertArrayEquals(TEXT.getBytes(), (byte[]) opened.get("result"));
					if (signKey != null) {
						try {
							// With a wrong signer certificate the test expects success when
							// loadCert is true and PKIException when it is false. An unexpected
							// success with loadCert false fails through assertTrue's
							// AssertionError, which is not caught. opened is reused, but its
							// result was already checked above.
							servers[i].openEncSignEnv(env, otherKeys[i], loadCert, otherCerts[i], opened);
							assertTrue(loadCert);
						} catch (PKIException e) {
							assertFalse(loadCert);
						}
					}
				}
			}
		}
	}
}
