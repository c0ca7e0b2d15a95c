/*
 * Small string checks plus a random alphanumeric generator backed by one shared SecureRandom.
 */
package com.jz.common.utils.text;

import java.security.SecureRandom;

/**
 * 字符串工具
 */

public class StringTools {
    public static boolean isNotEmpty(String text) {
        return text != null && !text.isEmpty();
    }

    public static boolean isNotEmptyAndBlank(String text) {
        // A whitespace-only "  " fails here, because trim leaves it empty.
        return isNotEmpty(text) && !text.trim().isEmpty();
    }

    /**
     * a 不为空时返回 a, 否则返回 b
     */
    public static String ternary(String a, String b) {
        // Only null or "" selects b; a blank "  " is still returned as a.
        return isNotEmpty(a) ? a : b;
    }

    public static class RandomString {
        private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        private static final SecureRandom RANDOM = new SecureRandom();

        public static String random(int length) {
            StringBuilder text = new StringBuilder(length);
            for (int i = 0; i < length; i++) {
                // Each character is drawn uniformly from the 62 letters and digits; a negative
                // length throws from the StringBuilder constructor.
                text.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
            }
            return text.toString();
        }
    }
}
