/*
 * Implements the SM4 block cipher as a BouncyCastle `BlockCipher` with a 16-byte block and a
 * 16-byte key, so `SoftCryptoToken` can wrap it in CBC mode with padding. `init` expands the key
 * into 32 round keys in `rk`, which is the only state. `init` must be called before
 * `processBlock`. For decryption the round keys are stored in reverse order, so the same 32-round
 * loop in `processBlock` both encrypts and decrypts. `tau` substitutes each byte of a word through
 * `SBOX`, and `word` reads big-endian 32-bit words.
 */
package cn.com.belnovio.pki.crypto;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.encoders.Hex;

/**
 * SM4分组密码（GM/T 0002），分组和密钥均为128位
 */
public class SM4Engine implements BlockCipher {

	private static final byte[] SBOX = Hex.decode("d690e9fecce13db716b614c228fb2c052b679a762abe04c3aa441326498606999c4250f491ef987a33540b43edcfac62"
			+ "e4b31ca9c908e89580df94fa758f3fa64707a7fcf37317ba83593c19e6854fa8686b81b27164da8bf8eb0f4b70569d351e240e5e6358d1a225227c3b01217887"
			+ "d40046579fd327524c3602e7a0c4c89eeabf8ad240c738b5a3f7f2cef96115a1e0ae5da49b341a55ad933230f58cb1e31df6e22e8266ca60c02923ab0d534e6f"
			+ "d5db3745defd8e2f03ff6a726d6c5b518d1baf92bbddbc7f11d95c411f105ad80ac13188a5cd7bbd2d74d012b8e5b4b08969974a0c96777e65b9f109c56ec684"
			+ "18f07dec3adc4d2079ee5f3ed7cb3948");

	private static final int[] FK = { 0xa3b1bac6, 0x56aa3350, 0x677d9197, 0xb27022dc };

	/**
	 * The 32 round keys, in encryption or reversed order depending on the last `init` call. It is
	 * null until `init` runs.
	 */
	private int[] rk;

	public void init(boolean forEncryption, CipherParameters params) {
		// Any other parameter type fails this cast with a `ClassCastException`; an IV-wrapped
		// parameter must be unwrapped by the mode first.
		byte[] key = ((KeyParameter) params).getKey();
		if (key.length != 16) {
			throw new IllegalArgumentException("SM4 key must be 128 bits");
		}
		// Slots 0 to 3 hold the masked key words. Each of the 32 rounds writes one more slot,
		// ending at index 35.
		int[] k = new int[36];
		for (int i = 0; i < 4; i++) {
			k[i] = word(key, 4 * i) ^ FK[i];
		}
		rk = new int[32];
		for (int i = 0; i < 32; i++) {
			int ck = 0;
			for (int j = 0; j < 4; j++) {
				// Builds the round constant from bytes (4i+j)*7 mod 256. For i=0 the bytes are 0,
				// 7, 14, 21, giving 0x00070E15. For i=31, j=3: 127*7 = 889, and 889 & 0xff = 121 =
				// 0x79.
				ck = (ck << 8) | (((4 * i + j) * 7) & 0xff);
			}
			int b = tau(k[i + 1] ^ k[i + 2] ^ k[i + 3] ^ ck);
			// The key-schedule linear step uses rotations by 13 and 23, unlike the data rounds in
			// `processBlock`.
			k[i + 4] = k[i] ^ b ^ Integer.rotateLeft(b, 13) ^ Integer.rotateLeft(b, 23);
			// For decryption, round key i goes to slot 31-i, so `processBlock` reads the keys
			// last-first without knowing the direction.
			rk[forEncryption ? i : 31 - i] = k[i + 4];
		}
	}

	public String getAlgorithmName() {
		return "SM4";
	}

	public int getBlockSize() {
		return 16;
	}

	public int processBlock(byte[] in, int inOff, byte[] out, int outOff) {
		// A fresh 36-word array is used per call: 4 input words plus one new word per round.
		// Nothing is kept between blocks, so `reset` has nothing to clear.
		int[] x = new int[36];
		for (int i = 0; i < 4; i++) {
			x[i] = word(in, inOff + 4 * i);
		}
		for (int i = 0; i < 32; i++) {
			int b = tau(x[i + 1] ^ x[i + 2] ^ x[i + 3] ^ rk[i]);
			// Data rounds use rotations by 2, 10, 18 and 24.
			x[i + 4] = x[i] ^ b ^ Integer.rotateLeft(b, 2) ^ Integer.rotateLeft(b, 10) ^ Integer.rotateLeft(b, 18)
					^ Integer.rotateLeft(b, 24);
		}
		// Writes the last four words in reverse order (x[35] first), each big-endian.
		for (int i = 0; i < 4; i++) {
			int y = x[35 - i];
			out[outOff + 4 * i] = (byte) (y >>> 24);
			out[outOff + 4 * i + 1] = (byte) (y >>> 16);
			out[outOff + 4 * i + 2] = (byte) (y >>> 8);
			out[outOff + 4 * i + 3] = (byte) y;
		}
		// Always processes exactly one 16-byte block; bounds are left to array indexing.
		return 16;
	}

	public void reset() {
	}

	/**
	 * `a >>> 24` is already 0 to 255, so only the lower three bytes need masking. Each `SBOX` byte
	 * is masked with 0xff to stop sign extension before shifting.
	 */
	private static int tau(int a) {
		return ((SBOX[a >>> 24] & 0xff) << 24) | ((SBOX[(a >>> 16) & 0xff] & 0xff) << 16)
				| ((SBOX[(a >>> 8) & 0xff] & 0xff) << 8) | (SBOX[a & 0xff] & 0xff);
	}

	/**
	 * Reads four bytes starting at `off` as one big-endian int.
	 */
	private static int word(byte[] b, int off) {
		return ((b[off] & 0xff) << 24) | ((b[off + 1] & 0xff) << 16) | ((b[off + 2] & 0xff) << 8) | (b[off + 3] & 0xff);
	}
}
