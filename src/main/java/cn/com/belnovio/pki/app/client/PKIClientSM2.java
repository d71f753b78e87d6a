/*
 * SM2 client: the constructors fetch a CryptoToken by type name, "SoftToken" by default, and
 * install it with setToken, so inherited and local operations share it. The overrides here fix SM2
 * for key generation, SM3WithSM2 for raw signing and an SM2 cipher name for encryption. Unlike the
 * RSA client, failures print their stack trace and are rethrown as a PKIException built from the
 * underlying exception's message rather than from a category constant.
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
 * SM2算法的PKI应用客户端。（256）
 */
public class PKIClientSM2 extends AbstractPKIClient {
	/**
	 * Holds the same token instance that is given to setToken. It hides the parent's private
	 * field, and the methods of this class read this copy.
	 */
	private CryptoToken token = null;

    /**
     * 加载底层密码令牌，软件cryptoToken
     */
    public PKIClientSM2() {
        try {
            // 加载底层密码令牌SoftToken
            token = CryptoTokenManager.getCryptoToken("SoftToken");
            setToken(token);
        } catch (NoSuchCryptoTypeException e) {
            // An unknown type name is only printed, and both token fields then stay null.
            e.printStackTrace();
        }
    }

    /**
     * 加载SM2底层密码令牌，取决于参数指定的令牌类型.
     * 参数为 "SoftToken"，使用软件密码令牌
     * @param softHard 密码令牌类型
     */
    public PKIClientSM2(String softHard) {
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
        // 256 is the only accepted length; any other value throws before the token is reached.
        if (!(keylength == 256)) {
            throw new PKIException("the Key Length must 256");
        }
        KeyPair kp = null;
        try {
            GeneratorKeyPairParams params = GeneratorKeyPairParams.getInstance("SM2", keylength);
            kp = token.generatorKeyPair(params);
            return kp;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            throw new PKIException(e.getMessage());
        } catch (PKICryptoException e) {
            e.printStackTrace();
            throw new PKIException(e.getMessage());
        }
    }

    @Override
    public KeyPair getGenInternalKeyPair(int keynum) throws PKIException {
        // 1、加载令牌、设置密钥属性
        KeyPair kp = null;
        try {
            // Passes 0 as the length, unlike the 256 that getGenExternalKeyPair requires. keynum
            // is sent as decimal text, so 12 becomes "12".
            GeneratorKeyPairParams params = GeneratorKeyPairParams.getInstance("SM2", 0);
            P11Attribute p11Attribute = new P11Attribute(String.valueOf(keynum));
            params.setP11Attribute(p11Attribute);
            // 2、生成密钥
            kp = token.generatorKeyPair(params);
            return kp;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            throw new PKIException(e.getMessage());
        } catch (PKICryptoException e) {
            e.printStackTrace();
            throw new PKIException(e.getMessage());
        }
    }

    public byte[] encryptMsg(byte[] sourceMsg, PublicKey publicKey) throws PKIException {
        try {
            // 3、公钥加密
            CipherParams params = CipherParams.getInstance("SM2/ECB/PKCS1Padding");
            params.setKey(publicKey);
            byte[] enData = token.encrypt(params, sourceMsg);
            return enData;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            throw new PKIException(e.getMessage());
        } catch (PKICryptoException e) {
            e.printStackTrace();
            throw new PKIException(e.getMessage());
        }
    }

    public byte[] signDataStr(byte[] source, PrivateKey privateKey) throws PKIException {
        byte[] signData = null;
        try {
            // Raw SM3WithSM2 signature over source, made by the token, with no certificate or CMS
            // structure.
            signData = token.sign(SignParams.getInstance("SM3WithSM2", privateKey), source);
            return signData;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            throw new PKIException(e.getMessage());
        } catch (PKICryptoException e) {
            e.printStackTrace();
            throw new PKIException(e.getMessage());
        }

    }
}
