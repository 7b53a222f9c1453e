// Stands in for the Tencent COS SDK's CosXmlService: cloud storage can't be had, so objects are stored in a folder on this machine.
package com.tencent.cos.xml;

import android.content.Context;

import java.io.File;

/**
 * The folder is the system property calberio.uploads, else calberio-uploads in the temporary folder. An object's
 * URL is the property calberio.uploads.url (the address that serves that folder) followed by its key, else its
 * file: URL.
 */
public class CosXmlService {
    private final CosXmlServiceConfig config;
    private boolean released;

    /** credentialProvider: the app's temporary key; this machine's folder asks for none. */
    public CosXmlService(Context context, CosXmlServiceConfig config, Object credentialProvider) {
        this.config = config;
    }

    public void release() {
        released = true;
    }

    public boolean isReleased() {
        return released;
    }

    public static File getUploadFolder() {
        return new File(System.getProperty("calberio.uploads",
                new File(System.getProperty("java.io.tmpdir"), "calberio-uploads").getPath()));
    }

    public static String getAccessUrl(String key) {
        String base = System.getProperty("calberio.uploads.url");
        if (base == null || base.isEmpty()) {
            return new File(getUploadFolder(), key).toURI().toString();
        }
        return (base.endsWith("/") ? base : base + "/") + key;
    }
}
