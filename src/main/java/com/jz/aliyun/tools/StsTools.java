/*
 * Issues OSS direct-upload grants in two ways. getTemporaryUploadToken calls STS AssumeRole with a
 * session policy from buildPolicy and returns temporary credentials. getSignUploadTask signs a
 * post policy with the account key through OSSClient. Both derive a random file id from the caller
 * identity with getFileId and build an object key under the configured directory. When a callback
 * URL is set, both append upload details with getCallbackBody and wrap them with genCallback. The
 * only shared state is the AliyunConfig given to getInstance, which supplies the keys, bucket and
 * endpoint.
 */
package com.jz.aliyun.tools;

import com.aliyun.oss.OSSClient;
import com.aliyun.oss.common.utils.BinaryUtil;
import com.aliyun.oss.model.MatchMode;
import com.aliyun.oss.model.PolicyConditions;
import com.aliyuncs.DefaultAcsClient;
import com.aliyuncs.exceptions.ClientException;
import com.aliyuncs.exceptions.ServerException;
import com.aliyuncs.http.MethodType;
import com.aliyuncs.http.ProtocolType;
import com.aliyuncs.profile.DefaultProfile;
import com.aliyuncs.profile.IClientProfile;
import com.aliyuncs.sts.model.v20150401.AssumeRoleRequest;
import com.aliyuncs.sts.model.v20150401.AssumeRoleResponse;
import com.jz.aliyun.beans.AliyunConfig;
import com.jz.aliyun.beans.StsTokenConfig;
import com.jz.aliyun.beans.StsUploadInfo;
import com.jz.common.utils.json.GsonTools;
import com.jz.common.utils.jz.IdTools;
import com.jz.common.utils.security.EncryptionTools;
import com.jz.common.utils.text.StringTools;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 阿里云 OSS 上传授权工具
 *
 */

public class StsTools {
    private static final Logger logger = LoggerFactory.getLogger(StsTools.class);

    private static final String REGION_CN_BEIJING = "cn-beijing";
    private static final String STS_API_VERSION = "2015-04-01";
    /**
     * Role assumed by every STS grant. The session policy from buildPolicy can only narrow its
     * permissions.
     */
    private static final String roleArn = "acs:ram::<ACCOUNT_ID>:role/ramonlyupload";
    /**
     * 配置
     */
    private AliyunConfig config;

    private StsTools(AliyunConfig config) {
        this.config = config;
    }

    /**
     * Returns a new instance on each call. Nothing is cached.
     */
    public static StsTools getInstance(AliyunConfig config) {
        return new StsTools(config);
    }

    /**
     * Appends ten random characters to the identity before encoding, so two calls for the same
     * identity give different ids.
     */
    private String getFileId(String identity) {
        return IdTools.encode(identity + StringTools.RandomString.random(10));
    }

    /**
     * Appends form fields to the caller's body in this order: host, only when
     * StringTools.isNotEmptyAndBlank(host) holds; then fileId and the URL-encoded path; then
     * ${...} variables that OSS fills in per upload. Example: body "uid=7", host "h", fileId "F"
     * and path "up/a/F.png" give
     * "uid=7&host=h&fileId=F&path=up%2Fa%2FF.png&mimeType=${mimeType}...".
     */
    private String getCallbackBody(String callbackBody, String host, String fileId, String savePath)
            throws UnsupportedEncodingException {
        if (StringTools.isNotEmptyAndBlank(host)) {
            callbackBody += "&host=" + host;
        }
        callbackBody += "&fileId=" + fileId + "&path=" + URLEncoder.encode(savePath, "UTF-8");
        callbackBody += "&mimeType=${mimeType}&imageInfo.format=${imageInfo.format}&imgHeight=${imageInfo.height}"
                + "&imgWidth=${imageInfo.width}";
        return callbackBody;
    }

    /**
     * 获取临时token
     */
    public StsUploadInfo getTemporaryUploadToken(String identity, StsTokenConfig tokenConfig) throws Exception {
        String fileId = getFileId(identity);
        String path = tokenConfig.getSaveDir();
        // Example: basePath "up", saveDir "a" and ext "png" give "up/a/" + fileId + ".png". A
        // saveDir such as "up/a" is kept as is because it already starts with basePath.
        if (!path.startsWith(tokenConfig.getBasePath())) {
            path = tokenConfig.getBasePath() + "/" + path;
        }
        if (!path.endsWith("/")) {
            path += "/";
        }
        path += fileId + "." + tokenConfig.getExt();
        StsUploadInfo info = StsUploadInfo.of();

        // The session name depends only on identity, so repeated grants for one identity share it.
        String roleSessionName = EncryptionTools.MD5(identity);

        // The policy is scoped by basePath, not saveDir, so the credentials can write anywhere
        // under basePath.
        String policy = buildPolicy(tokenConfig.getBasePath(), config.getBucketName());
        AssumeRoleResponse resp = assumeRole(config.getAccessKeyId(), config.getAccessKeySecret(), roleArn,
                roleSessionName, policy, ProtocolType.HTTPS, tokenConfig.getTokenExpireSeconds());

        StringBuilder ossHost = new StringBuilder(config.getBucketName()).append(".");
        ossHost.insert(0, tokenConfig.isEnableHttps() ? "https://" : "http://");
        ossHost.append(config.getEndpoint());
        // Here the signature field carries the STS security token. Expire is epoch seconds
        // computed locally from tokenExpireSeconds, not read from the credentials.
        info.setAccessKeyId(resp.getCredentials().getAccessKeyId())//
                .setSecret(resp.getCredentials().getAccessKeySecret())//
                .setHost(ossHost.toString())//
                .setKey(path)//
                .setSignature(resp.getCredentials().getSecurityToken())//
                .setExpire((System.currentTimeMillis() / 1000) + tokenConfig.getTokenExpireSeconds());
        if (StringTools.isNotEmpty(tokenConfig.getCallback())) {
            // Only cdnHost is offered as the callback host here, so with no cdnHost the body has
            // no host field.
            String callbackBody = getCallbackBody(tokenConfig.getCallbackBody(), tokenConfig.getCdnHost(), fileId,
                    path);
            logger.info("set callback {}, {}", tokenConfig.getCallback(), callbackBody);
            info.setCallback(genCallback(tokenConfig.getCallback(), callbackBody));
        }
        return info;
    }

    /**
     * 生成签名直传授权
     */
    public StsUploadInfo getSignUploadTask(String identity, StsTokenConfig tokenConfig)
            throws UnsupportedEncodingException {
        // The client signs with the account key, so this grant carries no temporary credentials.
        OSSClient client = new OSSClient(config.getEndpoint(), config.getAccessKeyId(), config.getAccessKeySecret());

        String ossHost = config.getBucketName() + "." + config.getEndpoint();
        ossHost = (tokenConfig.isEnableHttps() ? "https://" : "http://") + ossHost;
        // Multiplying by 1000L keeps the product in long, so large second counts do not overflow
        // int.
        long expireEndTime = System.currentTimeMillis() + tokenConfig.getTokenExpireSeconds() * 1000L;
        Date expiration = new Date(expireEndTime);
        PolicyConditions policyConds = new PolicyConditions();
        // The policy limits the upload size to 0 through 1048576000 bytes and requires keys to
        // start with saveDir.
        policyConds.addConditionItem(PolicyConditions.COND_CONTENT_LENGTH_RANGE, 0, 1048576000);
        policyConds.addConditionItem(MatchMode.StartWith, PolicyConditions.COND_KEY, tokenConfig.getSaveDir());

        String postPolicy = client.generatePostPolicy(expiration, policyConds);
        byte[] binaryData = postPolicy.getBytes("UTF-8");
        String encodedPolicy = BinaryUtil.toBase64String(binaryData);
        String postSignature = client.calculatePostSignature(postPolicy);

        String fileId = getFileId(identity);

        String fileName = fileId + "." + tokenConfig.getExt();
        // Unlike the STS path, basePath is not prepended here. The key is saveDir + "/" +
        // fileName, which meets the StartWith condition above.
        String savePath = tokenConfig.getSaveDir() + "/" + fileName;
        StsUploadInfo info = StsUploadInfo.of().setAccessKeyId(config.getAccessKeyId())//
                .setHost(ossHost)//
                .setPolicy(encodedPolicy)//
                .setSignature(postSignature)//
                .setKey(savePath)//
                .setFileName(fileName)//
                .setExpire(expireEndTime / 1000);
        if (StringTools.isNotEmpty(tokenConfig.getCallback())) {
            // The callback host comes from StringTools.ternary over cdnHost and the OSS host.
            String callbackBody = getCallbackBody(tokenConfig.getCallbackBody(),
                    StringTools.ternary(tokenConfig.getCdnHost(), ossHost), fileId, savePath);
            logger.info("set callback {}, {}", tokenConfig.getCallback(), callbackBody);
            info.setCallback(genCallback(tokenConfig.getCallback(), callbackBody));
        }
        return info;
    }

    /**
     * 生成上传授权policy
     */
    private String buildPolicy(String basepath, String bucket) {
        List<String> actions = new ArrayList<String>();
        actions.add("oss:PutObject");
        actions.add("oss:InitMultipartUpload");
        actions.add("oss:UploadPart");
        actions.add("oss:ListParts");
        actions.add("oss:CompleteMultipartUpload");
        actions.add("oss:DeleteMultipartUpload");

        List<String> resources = new ArrayList<String>();
        resources.add("acs:oss:*:*:" + bucket);
        if ("/".equals(basepath)) {
            resources.add("acs:oss:*:*:" + bucket + "/*");
        } else {
            resources.add("acs:oss:*:*:" + bucket + "/" + basepath + "/*");
        }

        Map<String, Object> statement = new HashMap<>();
        statement.put("Action", actions);
        statement.put("Resource", resources);
        statement.put("Effect", "Allow");

        Map<String, Object> policy = new HashMap<>();
        policy.put("Statement", Arrays.asList(statement));
        policy.put("Version", "1");

        return GsonTools.gson.toJson(policy);
    }

    private AssumeRoleResponse assumeRole(String accessKeyId, String accessKeySecret, String roleArn,
            String roleSessionName, String policy, ProtocolType protocolType, long durationSeconds)
            throws ServerException, ClientException {
        // 创建一个 Aliyun Acs Client, 用于发起 OpenAPI 请求
        IClientProfile profile = DefaultProfile.getProfile(REGION_CN_BEIJING, accessKeyId, accessKeySecret);
        // A fresh client is made per call and is always bound to the cn-beijing region, whatever
        // the OSS endpoint is.
        DefaultAcsClient client = new DefaultAcsClient(profile);

        // 创建一个 AssumeRoleRequest 并设置请求参数
        final AssumeRoleRequest request = new AssumeRoleRequest();
        request.setVersion(STS_API_VERSION);
        request.setMethod(MethodType.POST);
        request.setProtocol(protocolType);

        request.setRoleArn(roleArn);
        request.setRoleSessionName(roleSessionName);
        request.setPolicy(policy);
        // If the call fails, getAcsResponse throws ServerException or ClientException, and the
        // exception propagates out of getTemporaryUploadToken.
        request.setDurationSeconds(durationSeconds);
        // 发起请求，并得到response
        return client.getAcsResponse(request);
    }

    /**
     * Serializes callbackUrl, callbackBody and the form-urlencoded body type to JSON and
     * Base64-encodes it, the form OSS takes for its callback parameter.
     */
    private String genCallback(String callbackUrl, String callbackBody) throws UnsupportedEncodingException {
        Map<String, String> callback = new HashMap<>();
        callback.put("callbackUrl", callbackUrl);
        callback.put("callbackBody", callbackBody);
        callback.put("callbackBodyType", "application/x-www-form-urlencoded");

        return new String(Base64.encodeBase64(GsonTools.gson.toJson(callback).getBytes()));

    }
}
