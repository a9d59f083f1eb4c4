/*
 * Reads device settings from Android system properties, each with a fallback that is used when the
 * property is unset.
 */
package util;

import android.os.SystemProperties;

/**
 * Device settings kept as system properties: the channel, the open-directly flag and each game's
 * QQ / WeChat login flag ("1" when the game needs that app to log in).
 */
public class SystemUtils {
    public static String getSystemProperty(String key, String defaultValue) {
        return SystemProperties.get(key, defaultValue);
    }

    public static String getChannel() {
        return getSystemProperty("ro.lorretra.channel", "");
    }

    public static boolean shouldOpenDirectly() {
        // Only the exact value "1" turns this on; an unset property falls back to "0", and any
        // other value also counts as off.
        return "1".equals(getSystemProperty("persist.lorretra.opendirect", "0"));
    }

    public static String getQqLoginFlag(String packageName) {
        // The key is the fixed prefix followed by the package name, so each game has its own flag,
        // and an unset flag reads as "0".
        return getSystemProperty("persist.lorretra.qqlogin." + packageName, "0");
    }

    public static String getWxLoginFlag(String packageName) {
        return getSystemProperty("persist.lorretra.wxlogin." + packageName, "0");
    }
}
