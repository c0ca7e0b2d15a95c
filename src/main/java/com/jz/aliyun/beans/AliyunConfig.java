/*
 * Holds the Aliyun access key pair plus the OSS endpoint and bucket name, filled in by chaining
 * the setters after of(), as the tests and the example do.
 */
package com.jz.aliyun.beans;

/**
 * 阿里云账号及 OSS bucket 配置
 */

public class AliyunConfig {
    private String accessKeyId;
    private String accessKeySecret;
    private String endpoint;
    private String bucketName;

    /**
     * Returns a new, empty instance on each call; every field stays null until its setter runs.
     */
    public static AliyunConfig of() {
        return new AliyunConfig();
    }

    public String getAccessKeyId() {
        return accessKeyId;
    }

    /**
     * Each setter returns this, so the calls can be chained into one expression.
     */
    public AliyunConfig setAccessKeyId(String accessKeyId) {
        this.accessKeyId = accessKeyId;
        return this;
    }

    public String getAccessKeySecret() {
        return accessKeySecret;
    }

    public AliyunConfig setAccessKeySecret(String accessKeySecret) {
        this.accessKeySecret = accessKeySecret;
        return this;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public AliyunConfig setEndpoint(String endpoint) {
        this.endpoint = endpoint;
        return this;
    }

    public String getBucketName() {
        return bucketName;
    }

    public AliyunConfig setBucketName(String bucketName) {
        this.bucketName = bucketName;
        return this;
    }
}
