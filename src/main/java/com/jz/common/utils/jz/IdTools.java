package com.jz.common.utils.jz;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.binary.Base64;

/**
 * 文件 id 生成
 */

public class IdTools {
    /**
     * URL 安全的 Base64 (无填充), 可直接放入 object key 及表单内容
     */
    public static String encode(String text) {
        // Null text throws; e.g. "ab" gives "YWI", with no '=' padding.
        return Base64.encodeBase64URLSafeString(text.getBytes(StandardCharsets.UTF_8));
    }
}
