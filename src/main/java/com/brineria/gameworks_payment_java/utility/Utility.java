/*
 * Static helpers shared by the payment code: reading a text asset, decoding Base64 into text,
 * converting to and from JSON with Gson, and computing a device fingerprint checksum. Each JSON
 * call builds its own Gson instance, and no state is kept between calls.
 */
package com.brineria.gameworks_payment_java.utility;

import android.app.Activity;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

public class Utility {

    /**
     * The whole asset as UTF-8 text, or null if it cannot be read.
     */
    public static String ReadTextFileFromAssets(Activity activity, String path) {
        try (InputStream in = activity.getAssets().open(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            // Reads 4 KB chunks until read returns -1; writing only the bytes actually read keeps
            // a short final chunk from adding stale buffer bytes.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            GLog.LogError("ReadTextFileFromAssets fail: " + path + " " + e);
            return null;
        }
    }

    /**
     * Decodes Base64 text into UTF-8 text.
     */
    public static String decodeBase64(String content) {
        return new String(Base64.decode(content, Base64.DEFAULT), StandardCharsets.UTF_8);
    }

    public static <T> T JsonDeserialize(String json, Class<T> cls) {
        return new Gson().fromJson(json, cls);
    }

    public static String JsonSerialize(Object obj, boolean prettyPrint) {
        Gson gson = prettyPrint ? new GsonBuilder().setPrettyPrinting().create() : new Gson();
        return gson.toJson(obj);
    }

    /**
     * CRC32 of this device's ANDROID_ID, manufacturer, model and build fingerprint, as hex.
     */
    public static String GetFakeDeviceCRC(Activity activity) {
        // ANDROID_ID may be null; string concatenation then adds the text "null" instead of
        // throwing.
        String androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        String identity = androidId + Build.MANUFACTURER + Build.MODEL + Build.FINGERPRINT;
        CRC32 crc = new CRC32();
        crc.update(identity.getBytes(StandardCharsets.UTF_8));
        // getValue holds an unsigned 32-bit value in a long, so the result has at most eight
        // lowercase hex digits without leading zeros, and the same inputs always give the same
        // string.
        return Long.toHexString(crc.getValue());
    }
}
