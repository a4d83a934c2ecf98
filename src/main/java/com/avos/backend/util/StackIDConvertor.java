/*
 * Turns a numeric id into a six-character base-62 string and back, scrambling bits so neighbouring
 * ids look unrelated. encode splits the id into its low 2 bits, the next 8 bits and the 24 bits
 * above them. The low 2 bits pick one of four masks, and the 8-bit field sets a shift for that
 * mask. The mask is XORed onto the 24 bits, and the 8-bit field is bit-reversed. The parts are
 * packed with HIGH_BITS set, XORed with FINAL_BIT_MASK and base-62 encoded. decode undoes each
 * step in reverse order, so decode(encode(n)) returns n for 0 <= n < 2^34.
 */
package com.avos.backend.util;

import java.util.HashMap;
import java.util.Map;

public class StackIDConvertor {
    /**
     * Indexed by the id's low two bits, so exactly four entries are needed.
     */
    private static long[] VARYING_BIT_MASKS = { 3089909481L, 1974411409L, 2456698899L, 156214875L};
    private static final long FINAL_BIT_MASK = 0xac39f16aL;
    /**
     * Bit 35 keeps every packed value between 2^35 = 34,359,738,368 and 51,539,607,551, above 62^5
     * and below 62^6, so every encoded string has exactly six characters.
     */
    private static final long HIGH_BITS = 1L << 35;
    private static final long LOW_BIT_MASK = 0x3;
    private static final long NEXT_LOW_BIT_MASK = 0x000000ff;
    private static final long OTHER_BIT_MASK = 0x00ffffff;
    /**
     * Maps each byte value to its bit-reversed value; reversing twice restores the byte, so encode
     * and decode share the table.
     */
    private static final Map<Integer, Integer> BYTE_REVERSAL_DICT = new HashMap<Integer, Integer>();

    private final static String ALPHABET = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
    final static int BASE = ALPHABET.length();
    final static long[] POWER = { 1,
                                   BASE,
                                   BASE * BASE,
                                   BASE * BASE * BASE,
                                   BASE * BASE * BASE * BASE,
                                   BASE * BASE * BASE * BASE * BASE,
                                   BASE * BASE * BASE * BASE * BASE * BASE,
                                 };

    static {
        for(int i = 0; i < 256; i++){
            BYTE_REVERSAL_DICT.put(i, reverse(i));
        }
    }
    /**
     * Case-sensitive linear scan; any character outside the alphabet is rejected.
     */
    private static int indexOf(char c) {
        for(int i = 0; i < ALPHABET.length(); i++){
            if(ALPHABET.charAt(i) == c){
                return i;
            }
        }
        throw new IllegalArgumentException("decode: invalid character in stack id: " + c);
    }

    /**
     * Reverses the 8-bit pattern by reading the binary string backwards and padding with zeros: 6
     * is "110", reversed "011", padded "01100000" = 96. Only meaningful for 0 to 255.
     */
    private static int reverse(int b){
        String s = Integer.toBinaryString(b);
        final char[] buffer = new char[8];
        int index = 0;
        for(int i = s.length() - 1; i >= 0; i--){
            buffer[index] = s.charAt(i);
            index++;
        }
        for(int i = index; i < buffer.length; i++){
            buffer[i] = '0';
        }
        String r = new String(buffer);
        return Integer.parseInt(r, 2);
    }

    /**
     * Reads the most significant digit first: "10" gives 1*62 + 0 = 62. An empty string gives 0;
     * more than six characters is rejected.
     */
    public static long base62Decode(String str) {
        int length = str.length();
        long result = 0;
        if (length > 6) {
            throw new IllegalArgumentException("decode: length of stack id is more than 6");
        }
        for (int i = 0; i < length; i++) {
            char ch = str.charAt(i);
            int num = indexOf(ch);
            result += num * POWER[length - i - 1];
        }
        return result;

    }

    /**
     * Collects digits least significant first, then reverses them: 62 becomes "10". Zero or a
     * negative value yields an empty string.
     */
    public static String base62Encode(long l) {
        final char[] buffer = new char[10];
        int index = 0;
        while (l > 0) {
            int rem = (int) (l % BASE);
            l = l / BASE;
            buffer[index++] = ALPHABET.charAt(rem);
        }
        final char[] reverse = new char[index];
        int k = 0;
        for (int i = index - 1; i >= 0; i--) {
            reverse[k++] = buffer[i];
        }
        return new String(reverse);
    }

    public static long decode(String encoded) {
        long masked_num = base62Decode(encoded);
        masked_num = masked_num ^ FINAL_BIT_MASK;
        long low_bits = (masked_num & (LOW_BIT_MASK << 32)) >> 32;
        long next_low_bits = (masked_num & (NEXT_LOW_BIT_MASK << 24)) >> 24;
        // Undoing the reversal first matters, because the mask was derived from the unreversed
        // byte.
        next_low_bits = BYTE_REVERSAL_DICT.get((int)next_low_bits);
        long other_bits = masked_num & (OTHER_BIT_MASK);
        long mask_to_use = VARYING_BIT_MASKS[(int) low_bits];
        // The shift `>>` binds tighter than `^`, so this is (mask >> s) ^ (mask << s) with s =
        // byte % 16, cut to 24 bits below.
        mask_to_use = mask_to_use >> (int)(next_low_bits % 16) ^
                         ((mask_to_use) << (int)(next_low_bits % 16)) ;
        mask_to_use &=  OTHER_BIT_MASK;
        other_bits ^= mask_to_use;
        // Reassembles the id from bits 10 to 33, 2 to 9 and 0 to 1; the marker bit 35 is simply
        // dropped.
        return (other_bits << 10) | (next_low_bits << 2) | low_bits;
    }

    /**
     * Bits above bit 33 of num are discarded.
     */
    public static String encode(long num) {
        long new_num = 0;
        long low_bits = num & LOW_BIT_MASK;
        long next_low_bits = (num & (NEXT_LOW_BIT_MASK << 2)) >> 2;
        long other_num = (num >> 10) & OTHER_BIT_MASK;
        long mask_to_use = VARYING_BIT_MASKS[(int) low_bits];
        mask_to_use = mask_to_use >> (int)(next_low_bits % 16) ^
                        (mask_to_use << (int)(next_low_bits % 16));
        mask_to_use &= OTHER_BIT_MASK;
        // Reversal comes after the mask is computed, matching the order that decode relies on.
        next_low_bits = BYTE_REVERSAL_DICT.get( (int)next_low_bits);
        new_num = HIGH_BITS | (low_bits << 32) | (next_low_bits << 24) | (other_num ^ mask_to_use);
        // FINAL_BIT_MASK covers only the low 32 bits, so bits 32 to 35 pass through unchanged.
        long result  = new_num ^ FINAL_BIT_MASK;
        return base62Encode(result);
    }

    /**
     * Round-trip demo that decodes a sample id and encodes it again.
     */
    public static void main(String[] args) {
        String idStr = "LQLfFS";
        long id = StackIDConvertor.decode(idStr);
        System.out.println(id + " encode is: " + StackIDConvertor.encode(id));
    }
}
