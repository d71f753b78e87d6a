/*
 * Copies an input stream to its end into a byte array in 4096-byte chunks; the stream is not
 * closed here.
 */
package cn.com.belnovio.pki.app.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 文件工具类
 */
public class FileUtils {

	/**
	 * 读取输入流的全部内容
	 * @param in 输入流
	 * @return 字节数组
	 */
	public static byte[] input2byte(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
