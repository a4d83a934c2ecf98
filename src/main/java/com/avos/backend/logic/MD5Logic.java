/*
 * Produces lowercase hex MD5 digests. Byte arrays are hashed here, while strings are handed to
 * ShardUtils.
 */
package com.avos.backend.logic;

import com.avos.backend.util.ShardUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.bouncycastle.util.encoders.Hex;

public class MD5Logic {

	public static String computeMD5(byte[] data) {
		try {
			// A 16-byte digest becomes 32 hex characters.
			return Hex.toHexString(MessageDigest.getInstance("MD5").digest(data));
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}

	public static String computeMD5(String text) {
		return ShardUtils.md5Digest(text);
	}
}
