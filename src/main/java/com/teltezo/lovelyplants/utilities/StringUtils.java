package com.teltezo.lovelyplants.utilities;

import android.content.Context;
import android.provider.Settings;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;

public class StringUtils {

    /**
     * Formats a number with a DecimalFormat pattern, for example 25000 with "#,###" as "25,000".
     */
    public static String formatStr(int value, String pattern) {
        return new DecimalFormat(pattern).format(value);
    }

    /**
     * A payout amount for display: grouped, with cents only where there are any ("1,000", "2.5").
     */
    public static String convertAmountToString(double amount) {
        return new DecimalFormat("#,##0.##").format(amount);
    }

    /**
     * The SHA-256 of the device's Android id in hex, or null where the device has no id.
     */
    public static String getHashedDid(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId == null) {
            return null;
        }
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(androidId.getBytes(StandardCharsets.UTF_8));
            return String.format("%064x", new BigInteger(1, hash));
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }
}
