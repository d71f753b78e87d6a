/*
 * Looks up an algorithm name case-insensitively among the accepted spellings and returns the
 * spelling from the list, so later exact `equals` checks match any input case.
 */
package cn.com.belnovio.pki.crypto.params;

import java.security.NoSuchAlgorithmException;

/**
 * 算法名称检查：返回支持的算法的规范名称
 */
final class AlgorithmNames {

	private AlgorithmNames() {
	}

	/**
	 * Returns the first listed name equal to `name` ignoring case, so "sm3" returns "SM3". A null
	 * or unlisted name throws `NoSuchAlgorithmException`.
	 */
	static String check(String name, String... known) throws NoSuchAlgorithmException {
		for (String k : known) {
			if (k.equalsIgnoreCase(name)) {
				return k;
			}
		}
		throw new NoSuchAlgorithmException("unsupported algorithm: " + name);
	}
}
