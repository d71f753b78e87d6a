/*
 * Loads three CA settings (an OCSP URL, a CRL value and a root value) from PKIConfig.properties on
 * the classpath into one shared instance. The file is read once, when getInstance first builds the
 * object; after that the getters return the cached values and the setters change them for every
 * caller.
 */
package cn.com.belnovio.pki.app.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * 获取CA配置文件
 */
public class PKIConfigFile {

    /**
     * Keys looked up in the properties file, matched exactly as written.
     */
    private static final String OCSP_URL = "ocspurl";
    private static final String CA_CRL = "cacrl";
    private static final String CA_ROOT = "caroot";
    private String ocspUrl = null;
    private String cacrl = null;
    private String caRoot = null;

    private static PKIConfigFile instance = null;

    /**
     * 获取实例
     */
    public static PKIConfigFile getInstance() {
        // Only the first call builds the object and reads the file; later calls return the same
        // instance.
        if (instance == null) {
            instance = new PKIConfigFile();
        }
        return instance;
    }

    /**
     * 构造函数
     */
    private PKIConfigFile() {
        init();
    }

    /**
     * 初始化
     */
    private void init() {
        InputStream in = null;
        Properties p = new Properties();
        try {
            in = this.getClass().getClassLoader().getResourceAsStream("PKIConfig.properties");
            // If reading fails with an IOException, the error is printed and all three fields stay
            // null.
            p.load(in);
            // A key absent from the file leaves its field null.
            this.ocspUrl = p.getProperty(OCSP_URL);
            this.cacrl = p.getProperty(CA_CRL);
            this.caRoot = p.getProperty(CA_ROOT);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The stream is closed only if it was opened.
            if (null != in) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public String getOcspUrl() {
        return ocspUrl;
    }

    /**
     * Setters change the shared instance, so the new value is seen by every caller of getInstance.
     */
    public void setOcspUrl(String ocspUrl) {
        this.ocspUrl = ocspUrl;
    }

    public String getCacrl() {
        return cacrl;
    }

    public void setCacrl(String cacrl) {
        this.cacrl = cacrl;
    }

    public String getCaRoot() {
        return caRoot;
    }

    public void setCaRoot(String caRoot) {
        this.caRoot = caRoot;
    }
}
