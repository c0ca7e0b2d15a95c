/*
 * Runs both upload authorisations of StsTools against the local STS server in stubs/StsServer.java
 * and prints each result as JSON. The signed POST task from getSignUploadTask needs no service.
 * The temporary-credential token from getTemporaryUploadToken needs the STS endpoint and the SSL
 * property set before that call.
 */
package com.jz.aliyun;

import com.aliyuncs.profile.DefaultProfile;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jz.aliyun.beans.AliyunConfig;
import com.jz.aliyun.beans.StsTokenConfig;
import com.jz.aliyun.tools.StsTools;

/**
 * 示例: 用 stubs/StsServer.java (STS 替身) 运行两种上传授权, 打印返回给浏览器的 JSON
 */

public class UploadExample {
    public static void main(String[] args) throws Exception {
        // The port must match the one the stubs server was started with, and it is 8443 unless
        // given.
        String port = args.length > 0 ? args[0] : "8443";
        // 指向本机的 STS 替身, 并信任它的自签名证书
        DefaultProfile.addEndpoint("cn-beijing", "Sts", "localhost:" + port);
        System.setProperty("ALIBABACLOUD_JAVA_CORE_INGNORE_SSL", "YES");

        AliyunConfig aliyunConfig = AliyunConfig.of().setAccessKeyId("LTAIexampleKeyId")
                .setAccessKeySecret("exampleKeySecret").setEndpoint("oss-cn-beijing.aliyuncs.com")
                .setBucketName("example-bucket");
        StsTokenConfig tokenConfig = StsTokenConfig.of().setBasePath("uploads").setSaveDir("uploads/avatar")
                .setExt("png").setTokenExpireSeconds(900).setEnableHttps(true)
                .setCallback("https://api.example.com/oss/callback").setCallbackBody("userId=42");

        StsTools tools = StsTools.getInstance(aliyunConfig);
        ObjectMapper mapper = new ObjectMapper();
        // Both calls use the same user id and token settings, so the two outputs can be compared
        // field by field.
        System.out.println(mapper.writeValueAsString(tools.getSignUploadTask("user-42", tokenConfig)));
        System.out.println(mapper.writeValueAsString(tools.getTemporaryUploadToken("user-42", tokenConfig)));
    }
}
