/*
 * Checked exception carrying a string error code, together with the table of codes that PKICommon
 * also returns directly as verification results. Apart from the success code 0, codes in the
 * 100000 range cover general and container errors. Codes in the 200000 range cover certificate,
 * CRL, OCSP and signature outcomes, including the success result CERT_VILID_OK. A static map built
 * at class load pairs each code with its Chinese message, which getErrorMsg looks up from the
 * stored code.
 */
package cn.com.belnovio.pki.app;

import java.util.HashMap;
import java.util.Map;

/**
 * 
 * pki异常类
 *
 */
public class PKIException extends Exception{

	private static final long serialVersionUID = 7236635997628415311L;

	/**
	 * Codes are matched by string value, so each must stay unique; two constants with the same
	 * value would share one map entry and message.
	 */
	public static final String SYSTEM_SUCCESS	= "0";//成功
	public static final String SYSTEM_EXCEPTION		= "100000";//系统发生错误
	public static final String FILEFORMAT_EXCEPTION		= "100001";//文件格式错误
	public static final String KSTYPE_EXCEPTION		= "100002";//容器类型不能为空
	public static final String CONTAINER_NOEXIST_EXCEPTION		= "100003";//容器文件不存在

	public static final String CERT_VILID_OK    		= "200000";//证书有效
	public static final String CERT_VILID_EXCEPTION    		= "200001";//证书验证失败
	public static final String CERT_REVOKE_EXCEPTION    		= "200002";//证书已吊销
	public static final String Algorithm_NO_EXCEPTION		= "200003";//算法不支持
	public static final String CERT_PARSE_EXCEPTION		    = "200004";//证书解析失败
	public static final String CERT_EXPIRED_EXCEPTION		    = "200005";//证书已过期
	public static final String CERT_NOEFFECTIVE_EXCEPTION	    = "200006";//证书未生效
	public static final String CERT_NOEXIST_EXCEPTION	    = "200007";//证书文件不存在
	public static final String OCSP_REQ_EXCEPTION	    = "200008";//OCSP请求生成失败
	public static final String OCSP_SERVERCON_EXCEPTION	    = "200009";//OCSP服务连接失败	
	public static final String CRL_NOEXIST_EXCEPTION	    = "200010";//CRL文件不存在	
	public static final String ROOTCERT_NOEXIST_EXCEPTION	    = "200011";//根证书不存在	
	public static final String NOTCURRENTROOTCERT_SIGN_EXCEPTION	    = "200012";//非当前根证书签发	
	public static final String CRL_VALIDFAIL_EXCEPTION	    = "200013";//CRL验证失败	
	public static final String CRL_NOTCURRENTROOTCERT_SIGN_EXCEPTION	    = "200014";//CRL非当前根证书签发	

	public static final String NoSuchAlgorithmException	    = "200015";//不支持的算法
	public static final String PKICryptoException	    = "200016";//pki操作失败
	public static final String SystemException	    = "200017";//系统异常	
	public static final String CertificateEncodingException	    = "200018";//证书编码转换失败
	public static final String X509CertException	    = "200019";//证书解析失败
	public static final String IOException	    = "200020";//文件操作失败
	public static final String SIGN_VERIFY_FAIL	    = "200021";//签名验证失败
	
	/**
	 * errorCode is set only by the constructor; errorMsg is refilled from errMap on every
	 * getErrorMsg call.
	 */
	private String errorCode =null;
	private String errorMsg = null;	

	
	/**
	 * Filled once by the static block below and only read afterwards.
	 */
	private static Map<String,String> errMap=new HashMap<String,String>();
	
	static{
		errMap.put(SYSTEM_SUCCESS, "成功");
		errMap.put(SYSTEM_EXCEPTION, "系统发生错误");
		errMap.put(FILEFORMAT_EXCEPTION, "文件格式错误");
		errMap.put(KSTYPE_EXCEPTION, "容器类型不能为空");
		errMap.put(CONTAINER_NOEXIST_EXCEPTION, "容器文件不存在");
		errMap.put(CERT_VILID_OK, "证书有效");
		errMap.put(CERT_VILID_EXCEPTION, "证书验证失败");
		errMap.put(CERT_REVOKE_EXCEPTION, "证书已吊销");
		errMap.put(Algorithm_NO_EXCEPTION, "算法不支持");
		errMap.put(CERT_PARSE_EXCEPTION, "证书解析失败");
		errMap.put(CERT_EXPIRED_EXCEPTION, "证书已过期");
		errMap.put(CERT_NOEFFECTIVE_EXCEPTION, "证书未生效");
		errMap.put(CERT_NOEXIST_EXCEPTION, "证书文件不存在");
		errMap.put(OCSP_REQ_EXCEPTION, "OCSP请求生成失败");
		errMap.put(OCSP_SERVERCON_EXCEPTION, "OCSP服务连接失败");
		errMap.put(CRL_NOEXIST_EXCEPTION, "CRL文件不存在");
		errMap.put(ROOTCERT_NOEXIST_EXCEPTION, "根证书不存在");
		errMap.put(NOTCURRENTROOTCERT_SIGN_EXCEPTION, "非当前根证书签发");
		errMap.put(CRL_VALIDFAIL_EXCEPTION, "CRL验证失败");
		errMap.put(CRL_NOTCURRENTROOTCERT_SIGN_EXCEPTION, "CRL非当前根证书签发");
		errMap.put(NoSuchAlgorithmException, "不支持的算法");
		errMap.put(PKICryptoException, "pki操作失败");
		errMap.put(SystemException, "系统异常");
		errMap.put(CertificateEncodingException, "证书编码转换失败");
		errMap.put(X509CertException, "证书解析失败");
		errMap.put(IOException, "文件操作失败");
		errMap.put(SIGN_VERIFY_FAIL, "签名验证失败");
	}
	/**
	 * Nothing is passed to Exception, so getMessage stays null and the text is available only
	 * through getErrorMsg.
	 */
	public PKIException(String errorCode){ 
		this.errorCode=errorCode;
	}
	
	public String getErrorMsg() {
		// A null code, or one with no entry in errMap, gives a null message.
		errorMsg=errMap.get(errorCode);
		return errorMsg;
	}
	

	public String getErrorCode() {
		return errorCode;
	}
    
}
