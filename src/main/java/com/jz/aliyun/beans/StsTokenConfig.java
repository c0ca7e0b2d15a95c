/*
 * Mutable options for one upload grant, built with of() and chained setters that each return this.
 * StsTools reads them to form the object key, the OSS host, the expiry and the optional callback.
 */
package com.jz.aliyun.beans;

/**
 * 临时授权Token配置
 */

public class StsTokenConfig {
    /**
     * Root directory. StsTools prefixes it to saveDir unless saveDir already starts with it, and
     * uses it to scope the STS session policy, where "/" means the whole bucket.
     */
    private String basePath;
    private String saveDir;
    private String ext;
    /**
     * Offered as the host field in the upload callback body.
     */
    private String cdnHost;
    /**
     * Callback URL. When it is empty, no callback is attached to the upload info.
     */
    private String callback;
    private String callbackBody;
    /**
     * Lifetime in seconds, used both for the STS token duration and for the post policy expiry.
     * The default 0 is passed through unchanged.
     */
    private int tokenExpireSeconds;
    private boolean enableHttps;

    public static StsTokenConfig of() {
        return new StsTokenConfig();
    }

    public String getBasePath() {
        return basePath;
    }

    public StsTokenConfig setBasePath(String basePath) {
        this.basePath = basePath;
        return this;
    }

    public String getSaveDir() {
        return saveDir;
    }

    public StsTokenConfig setSaveDir(String saveDir) {
        this.saveDir = saveDir;
        return this;
    }

    public String getExt() {
        return ext;
    }

    public StsTokenConfig setExt(String ext) {
        this.ext = ext;
        return this;
    }

    public String getCdnHost() {
        return cdnHost;
    }

    public StsTokenConfig setCdnHost(String cdnHost) {
        this.cdnHost = cdnHost;
        return this;
    }

    public String getCallback() {
        return callback;
    }

    public StsTokenConfig setCallback(String callback) {
        this.callback = callback;
        return this;
    }

    public String getCallbackBody() {
        return callbackBody;
    }

    public StsTokenConfig setCallbackBody(String callbackBody) {
        this.callbackBody = callbackBody;
        return this;
    }

    public int getTokenExpireSeconds() {
        return tokenExpireSeconds;
    }

    public StsTokenConfig setTokenExpireSeconds(int tokenExpireSeconds) {
        this.tokenExpireSeconds = tokenExpireSeconds;
        return this;
    }

    public boolean isEnableHttps() {
        return enableHttps;
    }

    public StsTokenConfig setEnableHttps(boolean enableHttps) {
        this.enableHttps = enableHttps;
        return this;
    }
}
