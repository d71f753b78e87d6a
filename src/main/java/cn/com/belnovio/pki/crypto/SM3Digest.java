/*
 * Implements the SM3 hash on BouncyCastle's GeneralDigest, which buffers bytes into 32-bit words
 * and pads at finish. This class expands and compresses each 16-word block into an eight-word
 * state and emits 32 bytes. doFinal resets afterwards, so one instance can hash again.
 */
package cn.com.belnovio.pki.crypto;

import java.util.Arrays;

import org.bouncycastle.crypto.digests.GeneralDigest;

/**
 * SM3杂凑算法（GM/T 0004），输出256位
 */
public class SM3Digest extends GeneralDigest {

	private static final int[] IV = { 0x7380166f, 0x4914b2b9, 0x172442d7, 0xda8a0600, 0xa96f30bc, 0x163138aa,
			0xe38dee4d, 0xb0fb0e4e };

	private int[] v = new int[8];
	private int[] w = new int[68];
	private int wOff;

	public SM3Digest() {
		reset();
	}

	public String getAlgorithmName() {
		return "SM3";
	}

	public int getDigestSize() {
		return 32;
	}

	protected void processWord(byte[] in, int inOff) {
		w[wOff++] = ((in[inOff] & 0xff) << 24) | ((in[inOff + 1] & 0xff) << 16) | ((in[inOff + 2] & 0xff) << 8)
				| (in[inOff + 3] & 0xff);
		if (wOff == 16) {
			processBlock();
		}
	}

	protected void processLength(long bitLength) {
		// With 15 words buffered the two length words do not fit, so that block is compressed
		// first and the length goes into a zeroed block.
		if (wOff > 14) {
			processBlock();
		}
		w[14] = (int) (bitLength >>> 32);
		w[15] = (int) bitLength;
	}

	protected void processBlock() {
		for (int j = 16; j < 68; j++) {
			int x = w[j - 16] ^ w[j - 9] ^ Integer.rotateLeft(w[j - 3], 15);
			w[j] = (x ^ Integer.rotateLeft(x, 15) ^ Integer.rotateLeft(x, 23)) ^ Integer.rotateLeft(w[j - 13], 7)
					^ w[j - 6];
		}
		int a = v[0], b = v[1], c = v[2], d = v[3], e = v[4], f = v[5], g = v[6], h = v[7];
		for (int j = 0; j < 64; j++) {
			int t = j < 16 ? 0x79cc4519 : 0x7a879d8a;
			// rotateLeft takes the shift mod 32, so at j = 33 the constant rotates by 1.
			int ss1 = Integer.rotateLeft(Integer.rotateLeft(a, 12) + e + Integer.rotateLeft(t, j), 7);
			int ss2 = ss1 ^ Integer.rotateLeft(a, 12);
			int ff = j < 16 ? a ^ b ^ c : (a & b) | (a & c) | (b & c);
			int gg = j < 16 ? e ^ f ^ g : (e & f) | (~e & g);
			// w[j] ^ w[j + 4] is the second expanded word, which is why 68 words are kept.
			int tt1 = ff + d + ss2 + (w[j] ^ w[j + 4]);
			int tt2 = gg + h + ss1 + w[j];
			d = c;
			c = Integer.rotateLeft(b, 9);
			b = a;
			a = tt1;
			h = g;
			g = Integer.rotateLeft(f, 19);
			f = e;
			e = tt2 ^ Integer.rotateLeft(tt2, 9) ^ Integer.rotateLeft(tt2, 17);
		}
		v[0] ^= a;
		v[1] ^= b;
		v[2] ^= c;
		v[3] ^= d;
		v[4] ^= e;
		v[5] ^= f;
		v[6] ^= g;
		v[7] ^= h;
		// GeneralDigest pads only up to a word boundary, so words left unwritten before the length
		// must already be zero.
		Arrays.fill(w, 0, 16, 0);
		wOff = 0;
	}

	public int doFinal(byte[] out, int outOff) {
		finish();
		for (int i = 0; i < 8; i++) {
			out[outOff + 4 * i] = (byte) (v[i] >>> 24);
			out[outOff + 4 * i + 1] = (byte) (v[i] >>> 16);
			out[outOff + 4 * i + 2] = (byte) (v[i] >>> 8);
			out[outOff + 4 * i + 3] = (byte) v[i];
		}
		reset();
		return 32;
	}

	public void reset() {
		super.reset();
		System.arraycopy(IV, 0, v, 0, 8);
		wOff = 0;
	}
}
