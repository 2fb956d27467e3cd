package com.teltezo.lovelyplants.utilities;

import java.util.Random;

/**
 * Draws strings of a fixed length from a set of symbols. The default symbols are upper-case letters
 * and digits, the alphabet of referral codes.
 */
public class RandomString {
    private static final String UPPER_CASE_AND_DIGITS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    private final Random random;
    private final char[] symbols;
    private final char[] buf;

    public RandomString(int length, Random random, String symbols) {
        this.random = random;
        this.symbols = symbols.toCharArray();
        this.buf = new char[length];
    }

    public RandomString(int length, Random random) {
        this(length, random, UPPER_CASE_AND_DIGITS);
    }

    public String nextString() {
        for (int i = 0; i < buf.length; i++) {
            buf[i] = symbols[random.nextInt(symbols.length)];
        }
        return new String(buf);
    }
}
