/*
 * Wraps commons-codec to give the lowercase hex MD5 digest of a string.
 */
package com.jz.common.utils.security;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * 摘要工具
 */

public class EncryptionTools {
    /**
     * UTF-8 字节的 MD5, 小写十六进制
     */
    public static String MD5(String text) {
        return DigestUtils.md5Hex(text);
    }
}
