package com.jz.common.utils.json;

import com.google.gson.Gson;

/**
 * 共用的 Gson 实例
 */

public class GsonTools {
    /**
     * Gson instances are thread-safe, so one shared instance serves every caller.
     */
    public static final Gson gson = new Gson();
}
