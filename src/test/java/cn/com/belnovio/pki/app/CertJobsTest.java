/*
 * Tests certificate and container reading, and certificate checks, against certificates issued at
 * runtime. A class-level setup creates RSA, unrelated-RSA and SM2 CAs, issues user certificates
 * with chosen validity offsets and serials, and writes roots and CRLs as PEM into a temporary
 * folder. It starts two `openssl ocsp` responders over a shared index file. The tests check the
 * result codes for root, CRL, OCSP and configuration-driven verification. Settings changed on the
 * `PKIConfigFile` singleton are cleared after the class so later tests do not inherit them.
 */
package cn.com.belnovio.pki.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.com.belnovio.pki.app.client.PKIClientRSA;
import cn.com.belnovio.pki.app.client.PKIClientSM2;
import cn.com.belnovio.pki.app.server.PKIServerRSA;
import cn.com.belnovio.pki.app.server.PKIServerSM2;
import cn.com.belnovio.pki.app.util.PKIConfigFile;
import cn.com.belnovio.pki.x509.crl.X509CRL;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * 证书和容器读取，以及按根证书、CRL和OCSP（Debian的openssl ocsp）检查证书
 */
public class CertJobsTest {

	/**
	 * Class-wide temporary folder. It holds the PEM files, containers, OCSP index and responder
	 * keys, and is also the responders' working directory.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Shared RSA client and server used by most assertions; SM2 cases create `PKIClientSM2` or
	 * `PKIServerSM2` as needed.
	 */
	static PKIClientRSA client = new PKIClientRSA();
	static PKIServerRSA server = new PKIServerRSA();
	static TestCA rsaCA, otherCA, sm2CA;
	static KeyPair rsaUser, sm2User;
	static X509Certificate good, revoked, expired, future, sm2Good, sm2Revoked;
	static String dir, rootPath, otherRootPath, sm2RootPath, crlPath, otherCrlPath, sm2CrlPath, ocspUrl, sm2OcspUrl;
	/**
	 * Every started responder is kept here so `stopOcsp` can destroy it.
	 */
	static List<Process> ocsps = new ArrayList<Process>();

	@BeforeClass
	public static void issue() throws Exception {
		dir = tmp.getRoot().getPath();
		rsaCA = new TestCA("Test RSA Root", client.getGenExternalKeyPair(1024));
		otherCA = new TestCA("Other RSA Root", client.getGenExternalKeyPair(1024));
		sm2CA = new TestCA("Test SM2 Root", new PKIClientSM2().getGenExternalKeyPair(256));
		rsaUser = client.getGenExternalKeyPair(1024);
		sm2User = new PKIClientSM2().getGenExternalKeyPair(256);
		// The last argument matches the serials used elsewhere: 17 is the one revoked in
		// `rsaCA.crl(17)`, and 16 and 17 appear as hex "10" and "11" in the OCSP index.
		good = rsaCA.issue("good", rsaUser.getPublic(), -1, 365, 16);
		revoked = rsaCA.issue("revoked", rsaUser.getPublic(), -1, 365, 17);
		// Validity offsets in days relative to now put `expired` wholly in the past and `future`
		// wholly ahead. They cover the two date-failure codes checked below.
		expired = rsaCA.issue("expired", rsaUser.getPublic(), -30, -1, 18);
		future = rsaCA.issue("future", rsaUser.getPublic(), 1, 365, 19);
		sm2Good = sm2CA.issue("sm2 good", sm2User.getPublic(), -1, 365, 2);
		sm2Revoked = sm2CA.issue("sm2 revoked", sm2User.getPublic(), -1, 365, 3);
		rootPath = TestCA.pem(tmp.getRoot(), "root.pem", "CERTIFICATE", rsaCA.cert.getEncoded());
		otherRootPath = TestCA.pem(tmp.getRoot(), "other.pem", "CERTIFICATE", otherCA.cert.getEncoded());
		sm2RootPath = TestCA.pem(tmp.getRoot(), "sm2root.pem", "CERTIFICATE", sm2CA.cert.getEncoded());
		// Only serial 17 is revoked in the RSA CRL and only serial 3 in the SM2 CRL. The other
		// CA's CRL lists nothing and serves only as a CRL from the wrong issuer.
		crlPath = TestCA.pem(tmp.getRoot(), "root.crl", "X509 CRL", rsaCA.crl(17));
		otherCrlPath = TestCA.pem(tmp.getRoot(), "other.crl", "X509 CRL", otherCA.crl());
		sm2CrlPath = TestCA.pem(tmp.getRoot(), "sm2.crl", "X509 CRL", sm2CA.crl(3));
		// The index must exist before the responders start, because they read it from the working
		// directory.
		writeOcspIndex();
		ocspUrl = startOcsp(rsaCA, "root");
		// The extra options set the SM2 distinguishing ID the responder signs with.
		sm2OcspUrl = startOcsp(sm2CA, "sm2root", "-rsigopt", "distid:1234567812345678");
	}

	/** openssl ocsp的证书库：两个CA的good有效，revoked已吊销 */
	static void writeOcspIndex() throws Exception {
		// Uses the openssl CA index time format, two-digit year in UTC, such as 250101120000Z.
		SimpleDateFormat time = new SimpleDateFormat("yyMMddHHmmss'Z'");
		time.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
		// Sets expiry one year ahead: 86400000 ms per day times 365.
		String expiry = time.format(new Date(System.currentTimeMillis() + 86400000L * 365));
		String index = "";
		// Writes one valid ("V") line per good serial, in hex: 10 for RSA serial 16, 02 for SM2
		// serial 2. The fields are tab-separated: status, expiry, empty revocation time, serial,
		// file name "unknown" and subject.
		for (String serial : new String[] { "10", "02" }) {
			index += "V\t" + expiry + "\t\t" + serial + "\tunknown\t/CN=" + serial + "\n";
		}
		// Revoked ("R") lines for hex serials 11 and 03 carry the current time as revocation time.
		// Both CAs share this one index file.
		for (String serial : new String[] { "11", "03" }) {
			index += "R\t" + expiry + "\t" + time.format(new Date()) + "\t" + serial + "\tunknown\t/CN=" + serial + "\n";
		}
		FileOutputStream out = new FileOutputStream(new File(dir, "index.txt"));
		out.write(index.getBytes());
		out.close();
	}

	/** 以CA的根证书name.pem和私钥启动openssl ocsp响应器，返回其URL */
	static String startOcsp(TestCA ca, String name, String... options) throws Exception {
		// Writes the CA private key next to its root PEM, so the responder signs with the CA key
		// and names the root as both signer and issuer.
		TestCA.pem(tmp.getRoot(), name + ".key", "PRIVATE KEY", ca.keys.getPrivate().getEncoded());
		// Binding to port 0 gets a free port from the OS. It is released straight away so openssl
		// can bind to it.
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		List<String> command = new ArrayList<String>(Arrays.asList("openssl", "ocsp", "-index", "index.txt", "-port",
				String.valueOf(port), "-rsigner", name + ".pem", "-rkey", name + ".key", "-CA", name + ".pem"));
		command.addAll(Arrays.asList(options));
		// Runs in the temporary folder so the relative file names above resolve. stderr is merged
		// into stdout so the startup message can be read from one stream.
		Process ocsp = new ProcessBuilder(command).directory(tmp.getRoot()).redirectErrorStream(true).start();
		ocsps.add(ocsp);
		// 一个只连不发的探测连接会使openssl ocsp阻塞，故等它报告开始监听
		BufferedReader log = new BufferedReader(new InputStreamReader(ocsp.getInputStream()));
		// Blocks until the responder prints its listening line; the lines read before it are
		// discarded.
		for (String line = log.readLine(); !line.contains("waiting for OCSP client connections"); line = log.readLine()) {
		}
		return "http://127.0.0.1:" + port;
	}

	@AfterClass
	public static void stopOcsp() {
		// Kills every responder started in `issue`.
		for (Process ocsp : ocsps) {
			ocsp.destroy();
		}
		// Clears the three configuration values that `verifyCertServiceByCrlList` and
		// `verifyCertByConfiguration` set on the shared singleton.
		PKIConfigFile.getInstance().setCaRoot(null);
		PKIConfigFile.getInstance().setCacrl(null);
		PKIConfigFile.getInstance().setOcspUrl(null);
	}

	/**
	 * Builds a JKS, PKCS12 or BKS file with one key entry, "user". It uses "123456" as both entry
	 * and store password, matching what the container getters are given.
	 */
	private static String store(String type, String file, PrivateKey key, X509Certificate cert) throws Exception {
		// JKS comes from the default JDK providers; PKCS12 and BKS are created through BC.
		KeyStore ks = type.equals("JKS") ? KeyStore.getInstance("JKS") : KeyStore.getInstance(type, "BC");
		ks.load(null, null);
		ks.setKeyEntry("user", key, "123456".toCharArray(), new Certificate[] { cert });
		File f = new File(dir, file);
		FileOutputStream out = new FileOutputStream(f);
		ks.store(out, "123456".toCharArray());
		out.close();
		return f.getPath();
	}

	/**
	 * Checks that the container yields the same certificate as was stored. It then signs "x" with
	 * the extracted key and verifies with the certificate's public key, which proves that the key
	 * and the certificate belong together.
	 */
	private static void assertContainer(String type, String path, X509Certificate cert, boolean rsa) throws Exception {
		assertEquals(cert, client.getContainerCert(type, path, "123456"));
		PrivateKey key = client.getContainerPriKey(type, path, "123456");
		byte[] sign = rsa ? client.signDataStr("x".getBytes(), key) : new PKIClientSM2().signDataStr("x".getBytes(), key);
		assertTrue(rsa ? server.verifySignStr(sign, "x".getBytes(), cert.getPublicKey())
				: new PKIServerSM2().verifySignStr(sign, "x".getBytes(), cert.getPublicKey()));
	}

	@Test
	public void certificateAndKeyFromFiles() throws Exception {
		// Round-trips a PEM-encoded certificate through `getCert`.
		assertEquals(good, client.getCert(TestCA.pem(tmp.getRoot(), "good.pem", "CERTIFICATE", good.getEncoded())));
		assertContainer("PFX", store("PKCS12", "rsa.pfx", rsaUser.getPrivate(), good), good, true);
		assertContainer("PFX", store("PKCS12", "sm2.pfx", sm2User.getPrivate(), sm2Good), sm2Good, false);
		assertContainer("JKS", store("JKS", "rsa.jks", rsaUser.getPrivate(), good), good, true);
		assertContainer("BKS", store("BKS", "sm2.bks", sm2User.getPrivate(), sm2Good), sm2Good, false);
		// An empty type is expected to give 100002 ("type must not be empty") and a missing file
		// 100003 ("file does not exist"). JKS is tried through the certificate getter and the
		// others through the key getter, so both entry points are covered.
		for (String type : new String[] { "", "PFX", "JKS", "BKS" }) {
			try {
				if (type.equals("JKS")) {
					client.getContainerCert(type, dir + "/missing", "123456");
				} else {
					client.getContainerPriKey(type, dir + "/missing", "123456");
				}
				fail();
			} catch (PKIException e) {
				assertEquals(type.isEmpty() ? "100002" : "100003", e.getErrorCode());
				assertEquals(type.isEmpty() ? "容器类型不能为空" : "容器文件不存在", e.getErrorMsg());
			}
		}
		// A wrong password gives 100001 for both PFX and JKS. A missing certificate file given to
		// `getCert` gives 200007.
		CryptoJobsTest.assertErrorCode("100001", () -> client.getContainerCert("PFX", dir + "/rsa.pfx", "654321"));
		CryptoJobsTest.assertErrorCode("100001", () -> client.getContainerPriKey("JKS", dir + "/rsa.jks", "654321"));
		CryptoJobsTest.assertErrorCode("200007", () -> client.getCert(dir + "/missing"));
	}

	@Test
	public void verifyCertByRootAndCrl() throws Exception {
		// Expected codes: 200000 for a good certificate, 200002 for one listed in the CRL, 200005
		// when expired and 200006 when not yet valid.
		assertEquals("200000", server.verifyCert(good, rootPath, crlPath));
		assertEquals("200002", server.verifyCert(revoked, rootPath, crlPath));
		assertEquals("200005", server.verifyCert(expired, rootPath, crlPath));
		assertEquals("200006", server.verifyCert(future, rootPath, crlPath));
		// 200001 when the certificate is checked against an unrelated root. 200014 when the CRL
		// was issued by another CA.
		assertEquals("200001", server.verifyCert(good, otherRootPath, crlPath));
		assertEquals("200014", server.verifyCert(good, rootPath, otherCrlPath));
		assertEquals("200000", server.verifyCert(sm2Good, sm2RootPath, sm2CrlPath));
		assertEquals("200002", server.verifyCert(sm2Revoked, sm2RootPath, sm2CrlPath));
		// An SM2 certificate checked against the RSA root and CRL gives 200012.
		assertEquals("200012", new PKIServerSM2().verifyCert(sm2Good, rootPath, crlPath));
		// 根证书或CRL读不到时报错，不跳过验证
		assertEquals("200011", server.verifyCert(good, dir + "/missing", crlPath));
		assertEquals("200010", server.verifyCert(good, rootPath, dir + "/missing"));
		// Here the root path points at the CRL file, which cannot be read as a root certificate,
		// so the result is 200011 just as for a missing root.
		assertEquals("200011", server.verifyCert(good, crlPath, null, null));
		assertEquals("200010", server.verifyCert(good, rootPath, dir + "/missing", null));
	}

	@Test
	public void verifyCertByOcsp() throws Exception {
		// With no CRL, revocation status comes from the RSA responder: good is 10 and revoked is
		// 11 in the index.
		assertEquals("200000", server.verifyCert(good, rootPath, null, ocspUrl));
		assertEquals("200002", server.verifyCert(revoked, rootPath, null, ocspUrl));
		List<String> ocspList = Collections.singletonList(ocspUrl);
		// The service variant takes the root as a certificate object and a list of OCSP URLs
		// instead of paths.
		assertEquals("200000", server.verifyCertService(good, rsaCA.cert, null, ocspList, null));
		assertEquals("200002", server.verifyCertService(revoked, rsaCA.cert, null, ocspList, null));
		// SM2 CA的响应以SM3WithSM2签名
		PKIServerSM2 sm2Server = new PKIServerSM2();
		// The SM2 cases pass only if the OCSP response signature verifies, which means the BC
		// lookup by OID must resolve.
		assertEquals("200000", sm2Server.verifyCert(sm2Good, sm2RootPath, null, sm2OcspUrl));
		assertEquals("200002", sm2Server.verifyCert(sm2Revoked, sm2RootPath, null, sm2OcspUrl));
		List<String> sm2OcspList = Collections.singletonList(sm2OcspUrl);
		assertEquals("200000", sm2Server.verifyCertService(sm2Good, sm2CA.cert, null, sm2OcspList, null));
		assertEquals("200002", sm2Server.verifyCertService(sm2Revoked, sm2CA.cert, null, sm2OcspList, null));
	}

	@Test
	public void verifyCertServiceByCrlList() throws Exception {
		// CRL须以传入的根证书验证，而非配置的caroot
		PKIConfigFile.getInstance().setCaRoot(otherRootPath);
		// The CRL is passed in as an object. Because the configured root is unrelated, the 200000
		// and 200002 results show the CRL was checked against the root passed in.
		List<X509CRL> crls = Arrays.asList(new X509CRL(new ByteArrayInputStream(rsaCA.crl(17))));
		assertEquals("200000", server.verifyCertService(good, rsaCA.cert, crls, null, null));
		assertEquals("200002", server.verifyCertService(revoked, rsaCA.cert, crls, null, null));
		// A CRL from another issuer gives 200014 even though the root is correct.
		assertEquals("200014", server.verifyCertService(good, rsaCA.cert,
				Arrays.asList(new X509CRL(new ByteArrayInputStream(otherCA.crl()))), null, null));
		// With the unrelated root and neither CRLs nor OCSP URLs, the result is 200012.
		assertEquals("200012", server.verifyCertService(good, otherCA.cert, null, null, null));
		// The expired certificate gives 200005 even with a valid CRL available.
		assertEquals("200005", server.verifyCertService(expired, rsaCA.cert, crls, null, null));
	}

	@Test
	public void verifyCertByConfiguration() throws Exception {
		PKIConfigFile config = PKIConfigFile.getInstance();
		// The no-argument `verifyCert` reads the root, CRL and OCSP URL from the shared
		// configuration, so each step changes one setting and restores it.
		config.setCaRoot(rootPath);
		config.setCacrl(crlPath);
		assertEquals("200000", server.verifyCert(good));
		assertEquals("200002", server.verifyCert(revoked));
		// An unreadable configured CRL gives 200010, and an unreadable configured root gives
		// 200011, the same as with explicit paths.
		config.setCacrl(dir + "/missing");
		assertEquals("200010", server.verifyCert(good));
		config.setCacrl(crlPath);
		config.setCaRoot(dir + "/missing");
		assertEquals("200011", server.verifyCert(good));
		config.setCaRoot(rootPath);
		// With an OCSP URL now configured as well, the good and revoked certificates give the same
		// results as before.
		config.setOcspUrl(ocspUrl);
		assertEquals("200000", server.verifyCert(good));
		assertEquals("200002", server.verifyCert(revoked));
		// A certificate from the other CA reuses serial 16, which the index lists as valid, yet it
		// still gives 200001, since it does not chain to the configured root.
		assertEquals("200001", server.verifyCert(otherCA.issue("good", rsaUser.getPublic(), -1, 365, 16)));
	}
}
