/*
 * Maps a user id to a shard number derived from the MD5 digest of its decimal text.
 */
package com.avos.backend.util;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.bouncycastle.util.encoders.Hex;

public class ShardUtils {
	public static String md5Digest(String s) {
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		// getBytes uses the platform charset; decimal digits encode the same in common charsets.
		byte[] digest = md.digest(s.getBytes());
		return new String(Hex.encode(digest));
	}

	public static int shard(Integer userId, Integer numShards) {
		String hexString = md5Digest(userId.toString());
		BigInteger sh = new BigInteger(hexString, 16);
		// Takes the tens digit of the digest as a number, giving 0 to 9: if the value mod 100 is
		// 47, the result is 4, and with numShards 3 it becomes 4 % 3 = 1. A null numShards keeps
		// the 0 to 9 range; zero throws ArithmeticException.
		int val = sh.mod(new BigInteger("100")).divide(new BigInteger("10")).intValue();
		if (numShards != null) {
			val %= numShards;
		}
		return val;
	}

	public static void main(String[] args) throws Exception {

		Integer userId = 901483;
		int val = shard(userId, null);
		System.out.println(String.format("%d shared to %d", userId, val));

		userId = 6607598;
		val = shard(userId, null);
		System.out.println(String.format("%d shared to %d", userId, val));
	}
}
