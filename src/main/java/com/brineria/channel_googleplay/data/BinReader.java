/*
 * Loads the IAP configuration from a Base64-encoded JSON asset and exposes the result. Until a
 * read succeeds, the reader holds an empty default config.
 */
package com.brineria.channel_googleplay.data;

import android.app.Activity;

import com.brineria.gameworks_payment_java.utility.GLog;
import com.brineria.gameworks_payment_java.utility.Utility;

/**
 * 读取IAP Config文件读取.
 */
public class BinReader {
    public final static String fileName = "gpc.bin";
    /**
     * Stays as this empty default when the decoded text doesn't start with '{'.
     */
    private AppIapConfig config = new AppIapConfig();

    /**
     * Read binary.
     *
     * @param activity the activity
     * @param path   the path
     */
    public void readBinary(Activity activity, String path) {
        // Exceptions from reading or decoding are not caught here; ChannelSDK_googleplay.getConfig
        // catches them.
        String content = Utility.ReadTextFileFromAssets(activity, path);
        content = Utility.decodeBase64(content);
        if (content.startsWith("{")) {
            config = Utility.JsonDeserialize(content, AppIapConfig.class);
        } else {
            GLog.LogError("Error Loading binary " +
                    path
                    + "not a valid format");
        }
    }


    /**
     * Gets the config.
     *
     * @return the config
     */
    public AppIapConfig getConfig() {
        return config;
    }
}
