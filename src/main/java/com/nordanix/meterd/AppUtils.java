/*
 * Static helpers that read locale and configuration values: the device's first locale and its
 * language, ConfigStore's base URL and log level, and the raw bytes of a bundled public key asset.
 */
package com.nordanix.meterd;

import android.app.Activity;
import android.content.Context;

import androidx.core.os.ConfigurationCompat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.logging.Level;

import app.translation.TranslationLogger;

public class AppUtils {

    private static final String PUBLIC_KEY_FILE = "public_key.pem";

    public static Locale getLocale(Context context) {
        // Index 0 is the user's top-preference locale from the resource configuration.
        return ConfigurationCompat.getLocales(context.getResources().getConfiguration()).get(0);
    }

    /**
     * The two-letter language code, e.g. "en".
     */
    public static String getIosLangCode(Context context) {
        return getLocale(context).getLanguage();
    }

    /**
     * The panel base URL, null when unset.
     */
    public static String getBaseUrl(Context context) {
        return ConfigStore.getString(context, "base_url");
    }

    public static void applyLogLevelFromConfig(Activity activity) {
        String level = ConfigStore.getString(activity, "log_level");
        if (level != null) {
            // Level.parse accepts names such as "FINE" or integer values and throws
            // IllegalArgumentException for anything else; a missing setting leaves the level
            // unchanged.
            TranslationLogger.setLevel(Level.parse(level));
        }
    }

    /**
     * Throws IOException when the key file is not in assets.
     */
    public static byte[] readPublicKeyFromAssets(Activity activity) throws IOException {
        try (InputStream in = activity.getAssets().open(PUBLIC_KEY_FILE)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            // Copies in 4096-byte chunks until read returns -1; try-with-resources closes the
            // asset stream even on failure.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        }
    }
}
