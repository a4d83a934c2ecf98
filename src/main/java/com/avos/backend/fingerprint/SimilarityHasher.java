/*
 * Builds a 64-bit similarity fingerprint of text. Each token's StringHash value votes +1 or -1 for
 * every bit, and a bit is set where its vote total is positive, so texts sharing most tokens get
 * fingerprints a few bits apart, as counted by calcHamingDistance. The tokenizer must be set
 * before hash is called, and the hasher class is loaded by name and stays null if loading fails.
 */
package com.avos.backend.fingerprint;

import java.util.List;
import java.util.logging.Logger;

public class SimilarityHasher 
{
	private static Logger logger = Logger.getLogger(SimilarityHasher.class.getName());
	
	private static int MAX_BITS = 64;

	private CommonTokenizer tokenizer = null;

	private StringHash hasher = null;

	public CommonTokenizer getTokenizer()
	{
		return this.tokenizer;
	}

	public void setTokenizer(CommonTokenizer tokenizer)
	{
		this.tokenizer = tokenizer;
	}

	public SimilarityHasher(String algorithm)
	{
		try
		{
			this.hasher = (StringHash) Class.forName(algorithm).newInstance();
		}
		catch (Exception ex)
		{
			logger.warning("failed to create instance for hasher. cause: " + ex.getMessage());
		}
	}

	public long hash(String text)
	{
		int[] hashBytes = new int[MAX_BITS];
		List<String> tokens = this.tokenizer.tokenize(text);
		for (String token : tokens) {
			processToken(token, hashBytes);
		}
		long result = 0;
		// Bit i of the token hashes lands at bit 63-i of the result, since earlier entries are
		// shifted further left; a zero total, including the no-token case, gives a 0 bit.
		for (int hashValue : hashBytes) {
		  result <<= 1;
		  if (hashValue > 0) {
			  result += 1;
		  }
		}
		return result;
	}

	public static int calcHamingDistance(long hash1, long hash2)
	{
		int result = 0;
		long left = 0;
		long right = 0;
		for (int i = 0; i < MAX_BITS; i++) {
			left = (hash1 >>> i) & 0x01;
			right = (hash2 >>> i) & 0x01;
			result += Math.abs(left - right);
		}
		return result;
	}

	private void processToken(String token, int[] hashBytes) 
	{
		long tokenHash = this.hasher.eval(token);
		for (int i = 0; i < hashBytes.length; i++) {
			if (((tokenHash >>> i) & 0x01) == 1) {
			  hashBytes[i] += 1;
			} else {
			  hashBytes[i] -= 1;
			}
		}
	}
}
