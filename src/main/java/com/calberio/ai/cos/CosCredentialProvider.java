package com.calberio.ai.cos;

/**
 * The temporary COS key from TaskType_Cos_Tmp_Token (secret id, secret key, session token and
 * the time it runs out), handed to CosXmlService for the uploads it signs.
 */
public class CosCredentialProvider {
    private final String secretId;
    private final String secretKey;
    private final String sessionToken;
    private final long expiredTime;

    public CosCredentialProvider(String secretId, String secretKey, String sessionToken, long expiredTime) {
        this.secretId = secretId;
        this.secretKey = secretKey;
        this.sessionToken = sessionToken;
        this.expiredTime = expiredTime;
    }
}
