/*
 * Result of a grant that a client uses to upload straight to OSS. Instances come only from of(),
 * since the constructor is private, and setters chain by returning this. Which fields are filled
 * depends on the StsTools path. The STS path sets the credentials and key but no policy or
 * fileName. The signed-post path sets the policy, signature and fileName but no secret. Callback
 * is set only when a callback URL is configured.
 */
package com.jz.aliyun.beans;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * sts上传对象信息
 */

public class StsUploadInfo {
    /**
     * Holds either the temporary STS key id or the account key id, depending on which StsTools
     * method filled it.
     */
    private String accessKeyId;
    /**
     * 临时授权 secret
     */
    private String secret;
    /**
     * 上传至oss 的域名
     */
    private String host;

    /**
     * oss 上传政策
     */
    private String policy;
    /**
     * oss 上传签名 { 可使用上传回调 }
     */
    private String signature;
    /**
     * 临时保存的路径，上传后以此路径索引
     */
    private String key;
    /**
     * Object name without its directory: the fileId plus the extension.
     */
    private String fileName;

    /**
     * 上传回调
     */
    private String callback;

    /**
     * policy 的过期时间
     */
    private long expire;

    /**
     * 上传凭证
     */
    private String uploadToken;

    private StsUploadInfo() {
    }

    public static StsUploadInfo of() {
        return new StsUploadInfo();
    }

    /**
     * Jackson serializes this property as OSSAccessKeyId, the form field name used by OSS post
     * uploads.
     */
    @JsonProperty("OSSAccessKeyId")
    public String getAccessKeyId() {
        return accessKeyId;
    }

    public StsUploadInfo setAccessKeyId(String accessKeyId) {
        this.accessKeyId = accessKeyId;
        return this;
    }

    public String getSecret() {
        return secret;
    }

    public StsUploadInfo setSecret(String secret) {
        this.secret = secret;
        return this;
    }

    public String getHost() {
        return host;
    }

    public StsUploadInfo setHost(String host) {
        this.host = host;
        return this;
    }

    public String getPolicy() {
        return policy;
    }

    public StsUploadInfo setPolicy(String policy) {
        this.policy = policy;
        return this;
    }

    public String getSignature() {
        return signature;
    }

    public StsUploadInfo setSignature(String signature) {
        this.signature = signature;
        return this;
    }

    public String getKey() {
        return key;
    }

    public StsUploadInfo setKey(String key) {
        this.key = key;
        return this;
    }

    public String getFileName() {
        return fileName;
    }

    public StsUploadInfo setFileName(String fileName) {
        this.fileName = fileName;
        return this;
    }

    public String getCallback() {
        return callback;
    }

    public StsUploadInfo setCallback(String callback) {
        this.callback = callback;
        return this;
    }

    public long getExpire() {
        return expire;
    }

    public StsUploadInfo setExpire(long expire) {
        this.expire = expire;
        return this;
    }

    public String getUploadToken() {
        return uploadToken;
    }

    public StsUploadInfo setUploadToken(String uploadToken) {
        this.uploadToken = uploadToken;
        return this;
    }
}
