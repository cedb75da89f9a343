/*
 * Keeps the RC4 state (permutation s and indices i, j) between calls, so one instance works
 * through a single continuous keystream, in place; both ends must process the same bytes in the
 * same order.
 */
package org.landario.connsrv.netty;

import java.security.SecureRandom;

/**
 * RC4流加密，多次调用crypt时密钥流连续
 */
public final class RC4
{
	private static final SecureRandom random = new SecureRandom();

	private final byte[] s = new byte[256];
	private int i = 0;
	private int j = 0;

	public RC4(byte[] key)
	{
		for(int k = 0; k < 256; k++) {
			s[k] = (byte)k;
		}
		for(int k = 0, m = 0; k < 256; k++) {
			// The & 0xff keeps the sum of signed bytes modulo 256, which gives the same value as
			// unsigned bytes would.
			m = (m + s[k] + key[k % key.length]) & 0xff;
			swap(k, m);
		}
	}

	public static byte[] getRandomKey()
	{
		byte[] key = new byte[16];
		random.nextBytes(key);
		return key;
	}

	//原地加解密，length为-1时处理到数据末尾
	public final void crypt(byte[] data, int offset, int length)
	{
		int end = length < 0 ? data.length : offset + length;
		for(int k = offset; k < end; k++) {
			i = (i + 1) & 0xff;
			j = (j + s[i]) & 0xff;
			swap(i, j);
			data[k] ^= s[(s[i] + s[j]) & 0xff];
		}
	}

	private void swap(int a, int b)
	{
		byte t = s[a];
		s[a] = s[b];
		s[b] = t;
	}
}
