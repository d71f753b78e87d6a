/*
 * Shows an RSA round trip: keytool writes a fresh PKCS#12 file, and the client side reads its
 * certificate and private key. The client signs a message with the text attached, and the server
 * side verifies it. The client then seals an envelope, which the server opens with the same
 * private key.
 */
import cn.com.belnovio.pki.app.client.PKIClientRSA;
import cn.com.belnovio.pki.app.server.PKIServerRSA;

import java.io.File;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.bouncycastle.util.encoders.Base64;

/**
 * 示例：用keytool生成PFX，读取证书和私钥，签名验签，制作并打开数字信封
 */
public class PKIExample {

	public static void main(String[] args) throws Exception {
		File pfx = new File("target/example.pfx");
		// Deleting any earlier file means each run starts from a newly generated key pair.
		pfx.delete();
		// 旧式PKCS#12（3DES），BouncyCastle 1.46可读
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
				"-J-Dkeystore.pkcs12.legacy", "-genkeypair", "-alias", "example", "-keyalg", "RSA", "-keysize", "2048",
				"-sigalg", "SHA1withRSA", "-dname", "CN=PKI Example", "-validity", "365", "-storetype", "PKCS12",
				"-keystore", pfx.getPath(), "-storepass", "123456", "-keypass", "123456").inheritIO().start();
		// waitFor blocks until keytool exits; a non-zero status stops the example before the file
		// is read.
		if (keytool.waitFor() != 0) {
			throw new IllegalStateException("keytool failed");
		}

		PKIClientRSA client = new PKIClientRSA();
		PKIServerRSA server = new PKIServerRSA();
		X509Certificate cert = client.getContainerCert("PFX", pfx.getPath(), "123456");
		PrivateKey key = client.getContainerPriKey("PFX", pfx.getPath(), "123456");
		System.out.println("certificate: " + cert.getSubjectDN());

		String message = "Hello, PKI";
		String p7 = client.signMessageAtached(message, key, cert, "SHA1WithRSAEncryption");
		System.out.println("attached signature verified: " + server.verifyAttachedP7(p7));

		byte[] envelope = client.encryptEnvelopMsg(message.getBytes(), key, cert, "SHA1WithRSAEncryption", "AES", 128);
		// The envelope travels as Base64 text, and the returned string is Base64-decoded before
		// printing.
		String opened = server.decryptEnvelopMsg(new String(Base64.encode(envelope)), key);
		System.out.println("envelope opened: " + new String(Base64.decode(opened)));
	}
}
