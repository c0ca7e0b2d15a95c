/*
 * Checks getSignUploadTask, which builds a signed browser POST upload without contacting any
 * service. The tests decode the returned Base64 policy and callback as JSON and recompute the
 * HMAC-SHA1 signature with the configured secret. They then compare the key, host and callback
 * body with what the token settings imply. CONFIG and decode are shared with
 * TemporaryUploadTokenTest.
 */
package com.jz.aliyun.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jz.aliyun.beans.AliyunConfig;
import com.jz.aliyun.beans.StsTokenConfig;
import com.jz.aliyun.beans.StsUploadInfo;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class SignUploadTaskTest {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    static final AliyunConfig CONFIG = AliyunConfig.of().setAccessKeyId("testKeyId")
            .setAccessKeySecret("testKeySecret").setEndpoint("oss-cn-beijing.aliyuncs.com").setBucketName("bucket");

    private static StsTokenConfig tokenConfig() {
        return StsTokenConfig.of().setBasePath("uploads").setSaveDir("uploads/avatar").setExt("png")
                .setTokenExpireSeconds(900);
    }

    /**
     * Uses the standard Base64 decoder, which rejects '-' and '_', so the policy and callback must
     * be plain Base64 and not the URL-safe form.
     */
    static JsonNode decode(String base64) throws Exception {
        return MAPPER.readTree(Base64.getDecoder().decode(base64));
    }

    @Test
    public void signsAPostPolicyForTheSaveDir() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        StsUploadInfo info = StsTools.getInstance(CONFIG).getSignUploadTask("user~~",
                tokenConfig().setEnableHttps(true));

        JsonNode policy = decode(info.getPolicy());
        long expiration = Instant.parse(policy.get("expiration").asText()).getEpochSecond();
        // With tokenExpireSeconds 900, the expiration must lie about 900 s after now: for example,
        // now 1000 allows 1898 to 1902.
        assertTrue(Math.abs(expiration - now - 900) <= 2);
        assertEquals(expiration, info.getExpire());
        // Exactly two conditions, in this order: a byte length from 0 to 1048576000, and a key
        // that starts with the save dir.
        assertEquals("[[\"content-length-range\",0,1048576000],[\"starts-with\",\"$key\",\"uploads/avatar\"]]",
                policy.get("conditions").toString());

        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec("testKeySecret".getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        // The signature covers the UTF-8 bytes of the Base64 policy text itself, not the decoded
        // JSON.
        byte[] signature = mac.doFinal(info.getPolicy().getBytes(StandardCharsets.UTF_8));
        assertEquals(Base64.getEncoder().encodeToString(signature), info.getSignature());

        // The name is one or more Base64url characters without padding, followed by the configured
        // ext.
        assertTrue(info.getFileName(), info.getFileName().matches("[A-Za-z0-9_-]+\\.png"));
        assertEquals("uploads/avatar/" + info.getFileName(), info.getKey());
        assertEquals("https://bucket.oss-cn-beijing.aliyuncs.com", info.getHost());

        // Serialised through Jackson, the key id appears as OSSAccessKeyId and not under its
        // getter name.
        JsonNode json = MAPPER.valueToTree(info);
        assertEquals("testKeyId", json.get("OSSAccessKeyId").asText());
        assertFalse(json.has("accessKeyId"));
    }

    @Test
    public void addsTheUploadCallbackOnlyWhenConfigured() throws Exception {
        StsTools tools = StsTools.getInstance(CONFIG);
        StsTokenConfig tokenConfig = tokenConfig().setCallback("https://api.example.com/cb").setCallbackBody("uid=1");
        StsUploadInfo info = tools.getSignUploadTask("user", tokenConfig);

        JsonNode callback = decode(info.getCallback());
        assertEquals("https://api.example.com/cb", callback.get("callbackUrl").asText());
        assertEquals("application/x-www-form-urlencoded", callback.get("callbackBodyType").asText());
        // Strips ".png" from the name, so "abc.png" gives the fileId "abc".
        String fileId = info.getFileName().substring(0, info.getFileName().length() - ".png".length());
        // enableHttps is not set here, and the expected host is http. The user body comes first,
        // then host, fileId, a URL-encoded path, and the ${...} variables that OSS fills in on
        // callback.
        assertEquals("uid=1&host=http://bucket.oss-cn-beijing.aliyuncs.com&fileId=" + fileId
                + "&path=uploads%2Favatar%2F" + fileId + ".png&mimeType=${mimeType}"
                + "&imageInfo.format=${imageInfo.format}&imgHeight=${imageInfo.height}&imgWidth=${imageInfo.width}",
                callback.get("callbackBody").asText());

        // A cdn host replaces the bucket host in the callback body.
        info = tools.getSignUploadTask("user", tokenConfig.setCdnHost("https://cdn.example.com"));
        assertTrue(decode(info.getCallback()).get("callbackBody").asText()
                .startsWith("uid=1&host=https://cdn.example.com&fileId="));

        // An empty callback URL means no callback at all, not an empty one.
        assertNull(tools.getSignUploadTask("user", tokenConfig().setCallback("")).getCallback());
    }
}
