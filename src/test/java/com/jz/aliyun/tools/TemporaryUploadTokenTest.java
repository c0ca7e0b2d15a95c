/*
 * Checks getTemporaryUploadToken against the STS server from stubs, which is started once per
 * class as a child JVM and registered as the cn-beijing Sts endpoint. That server packs the
 * requested session into the Base64 SecurityToken. The tests therefore read the access key id,
 * session name and policy back from the returned info, and also check the key, host, expiry and
 * callback.
 */
package com.jz.aliyun.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.aliyuncs.exceptions.ClientException;
import com.aliyuncs.profile.DefaultProfile;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jz.aliyun.beans.StsTokenConfig;
import com.jz.aliyun.beans.StsUploadInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * getTemporaryUploadToken against the STS stand-in in stubs/, started here as a child process.
 */
public class TemporaryUploadTokenTest {
    /**
     * Reuses the config of SignUploadTaskTest, so the bucket in the expected hosts and policy
     * resources is "bucket".
     */
    private static final StsTools TOOLS = StsTools.getInstance(SignUploadTaskTest.CONFIG);
    private static Process stsServer;

    @BeforeClass
    public static void startStsServer() throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // Port 0 lets the OS pick a free port. The relative path needs the project root as the
        // working directory. Merging stderr means a startup error is what gets read below.
        stsServer = new ProcessBuilder(java, "stubs/StsServer.java", "0").redirectErrorStream(true).start();
        // Blocks until the first output line, the server's listening message ending in ":PORT";
        // the text after the last colon is the chosen port.
        String line = new BufferedReader(new InputStreamReader(stsServer.getInputStream())).readLine();
        DefaultProfile.addEndpoint("cn-beijing", "Sts", "localhost:" + line.substring(line.lastIndexOf(':') + 1));
        System.setProperty("ALIBABACLOUD_JAVA_CORE_INGNORE_SSL", "YES");
    }

    @AfterClass
    public static void stopStsServer() {
        // destroy stops the child JVM so its port is freed after the tests.
        stsServer.destroy();
    }

    /**
     * The save dir is given relative to basePath here, and the tests still expect keys under
     * uploads/avatar/.
     */
    private static StsTokenConfig tokenConfig() {
        return StsTokenConfig.of().setBasePath("uploads").setSaveDir("avatar").setExt("png")
                .setTokenExpireSeconds(900).setEnableHttps(true);
    }

    /** The session the stand-in issued the token for: access key id, RoleArn, RoleSessionName, Policy. */
    private static String[] session(StsUploadInfo info) {
        // The SecurityToken comes back in the signature field. split drops trailing empty strings,
        // so an empty Policy would leave only three elements.
        return new String(Base64.getDecoder().decode(info.getSignature()), StandardCharsets.UTF_8).split("\n");
    }

    @Test
    public void getsTemporaryCredentialsForTheUpload() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        StsUploadInfo info = TOOLS.getTemporaryUploadToken("user-1",
                tokenConfig().setCallback("https://api.example.com/cb").setCallbackBody("uid=1"));

        String[] session = session(info);
        assertEquals(info.getAccessKeyId(), session[0]);
        // The tool must send the MD5 hex of the user id as RoleSessionName.
        assertEquals(DigestUtils.md5Hex("user-1"), session[2]);
        assertNotNull(info.getSecret());
        assertTrue(info.getKey(), info.getKey().matches("uploads/avatar/[A-Za-z0-9_-]+\\.png"));
        assertEquals("https://bucket.oss-cn-beijing.aliyuncs.com", info.getHost());
        assertTrue(Math.abs(info.getExpire() - now - 900) <= 2);
        // Unlike the signed task, this callback body has no host part: fileId follows the user
        // body directly.
        assertTrue(SignUploadTaskTest.decode(info.getCallback()).get("callbackBody").asText()
                .startsWith("uid=1&fileId="));

        JsonNode statement = new ObjectMapper().readTree(session[3]).get("Statement").get(0);
        assertEquals("Allow", statement.get("Effect").asText());
        // The policy grants the bucket itself and everything under basePath, not only the save
        // dir.
        assertEquals("[\"acs:oss:*:*:bucket\",\"acs:oss:*:*:bucket/uploads/*\"]", statement.get("Resource").toString());
        for (JsonNode action : statement.get("Action")) {
            assertTrue(action.asText().startsWith("oss:"));
        }
    }

    @Test
    public void keyAndPolicyFollowTheBasePath() throws Exception {
        assertTrue(TOOLS.getTemporaryUploadToken("user-1", tokenConfig().setSaveDir("uploads/avatar")).getKey()
                .startsWith("uploads/avatar/"));

        String policy = session(TOOLS.getTemporaryUploadToken("user-1", tokenConfig().setBasePath("/")))[3];
        assertTrue(policy, policy.contains("\"acs:oss:*:*:bucket/*\""));
    }

    @Test
    public void hostGetsHttpWhenHttpsIsOff() throws Exception {
        assertEquals("http://bucket.oss-cn-beijing.aliyuncs.com",
                TOOLS.getTemporaryUploadToken("user-1", tokenConfig().setEnableHttps(false)).getHost());
    }

    @Test
    public void refusedDurationEndsInClientException() throws Exception {
        try {
            // 60 s is below the 900 s minimum that the stub accepts, so its 400 reply must surface
            // as a ClientException carrying the error code.
            TOOLS.getTemporaryUploadToken("user-1", tokenConfig().setTokenExpireSeconds(60));
            fail("expected ClientException");
        } catch (ClientException e) {
            assertEquals("InvalidParameter.DurationSeconds", e.getErrCode());
        }
    }
}
