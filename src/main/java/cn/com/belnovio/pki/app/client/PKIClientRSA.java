/*
 * RSA client: each constructor looks up a CryptoToken by type name through CryptoTokenManager and
 * hands it to setToken, so the inherited CMS operations and the RSA key generation, encryption and
 * raw signing here all run on the same token instance. The no-argument constructor asks for
 * "SoftToken", and the other passes the caller's type name through.
 */
package cn.com.belnovio.pki.app.client;

import cn.com.belnovio.pki.app.PKIException;
import cn.com.belnovio.pki.crypto.CryptoToken;
import cn.com.belnovio.pki.crypto.CryptoTokenManager;
import cn.com.belnovio.pki.crypto.NoSuchCryptoTypeException;
import cn.com.belnovio.pki.crypto.P11Attribute;
import cn.com.belnovio.pki.crypto.PKICryptoException;
import cn.com.belnovio.pki.crypto.params.CipherParams;
import cn.com.belnovio.pki.crypto.params.GeneratorKeyPairParams;
import cn.com.belnovio.pki.crypto.params.SignParams;

import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * RSA算法的PKI应用客户端。
 */
public class PKIClientRSA extends AbstractPKIClient {
	/**
	 * Holds the same token that is given to setToken. It hides the parent's private field of the
	 * same name, and the methods of this class read this copy.
	 */
	private CryptoToken token = null;

    /**
     * 加载底层密码令牌，软件cryptoToken
     */
    public PKIClientRSA() {
        try {
            // 加载底层密码令牌SoftToken
            token = CryptoTokenManager.getCryptoToken("SoftToken");
            setToken(token);
        } catch (NoSuchCryptoTypeException e) {
            // An unknown type name is only printed, and both token fields then stay null.
            e.printStackTrace();
        }
    }

    /** 加载RSA底层密码令牌，取决于参数指定的令牌类型.
     *参数为 "SoftToken"，使用软件密码令牌
     * @param softHard 密码令牌类型
     */
    public PKIClientRSA(String softHard) {
        try {
            // 加载底层密码令牌
            token = CryptoTokenManager.getCryptoToken(softHard);
            setToken(token);
        } catch (NoSuchCryptoTypeException e) {
            e.printStackTrace();
        }
    }

    @Override
    public KeyPair getGenExternalKeyPair(int keylength) throws PKIException {
        // Only 1024 and 2048 pass; for example, 4096 throws before the token is used.
        if (!(keylength == 1024 || keylength == 2048)) {
            throw new PKIException("the Key Length must (1024,2048)");
        }
        KeyPair kp = null;
        try {
            GeneratorKeyPairParams params = GeneratorKeyPairParams.getInstance("RSA", keylength);
            kp = token.generatorKeyPair(params);
            return kp;
        } catch (PKICryptoException e) {
            throw new PKIException(PKIException.PKICryptoException);
        } catch (NoSuchAlgorithmException e) {
            throw new PKIException(PKIException.NoSuchAlgorithmException);
        }
    }

    @Override
    public KeyPair getGenInternalKeyPair(int keynum) throws PKIException {
        KeyPair kp;
        try {
            // Internal pairs are always RSA 2048. keynum goes into the P11Attribute as decimal
            // text, so 7 becomes "7".
            GeneratorKeyPairParams params = GeneratorKeyPairParams.getInstance("RSA", 2048);
            P11Attribute p11Attribute = new P11Attribute(String.valueOf(keynum));
            params.setP11Attribute(p11Attribute);
            kp = token.generatorKeyPair(params);
            return kp;
        } catch (NoSuchAlgorithmException e) {
            throw new PKIException(PKIException.NoSuchAlgorithmException);
        } catch (PKICryptoException e) {
            throw new PKIException(PKIException.PKICryptoException);
        }

    }

    public byte[] encryptMsg(byte[] sourceMsg, PublicKey publicKey) throws PKIException {

        try {
            // 3、公钥加密
            CipherParams params = CipherParams.getInstance("RSA/ECB/PKCS1Padding");
            params.setKey(publicKey);
            byte[] enData = token.encrypt(params, sourceMsg);
            return enData;
        } catch (NoSuchAlgorithmException e) {
            throw new PKIException(PKIException.NoSuchAlgorithmException);
        } catch (PKICryptoException e) {
            throw new PKIException(PKIException.PKICryptoException);
        }
    }

    public byte[] signDataStr(byte[] source, PrivateKey privateKey) throws PKIException {
        byte[] signData = null;
        try {
            // Raw signature with SHA-1 and RSA fixed, whatever algorithm names the caller uses
            // elsewhere, and with no certificate or CMS wrapping.
            signData = token.sign(SignParams.getInstance("SHA1WithRSAEncryption", privateKey), source);
            return signData;
        } catch (NoSuchAlgorithmException e) {
            throw new PKIException(PKIException.NoSuchAlgorithmException);
        } catch (PKICryptoException e) {
            throw new PKIException(PKIException.PKICryptoException);
        }

    }

}
