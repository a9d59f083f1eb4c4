/*
 * Turns byte counts into short KB, MB or GB text for sizes, progress and transfer speeds. It also
 * builds download file names from AppInfo fields.
 */
package app.download.util;

import android.text.TextUtils;

import com.lorretra.download.bean.AppInfo;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class SizeFormatter {
    public static String formatProgress(long progress, long fileSize) {
        // A zero total size shows a placeholder instead of computed sizes.
        if (fileSize == 0) {
            return "-- / --";
        }
        return formatSize(progress) + " / " + formatSize(fileSize);
    }

    public static String formatSize(long fileSize) {
        String sizeText;
        // Below 1 MiB, integer division truncates: 1536 gives "1 KB" and 1023 gives "0 KB". Above
        // that, 1572864 / 1048576 = 1.5, rounded half up to one place, gives "1.5 MB".
        if (fileSize < 1048576) {
            sizeText = ((int) (fileSize / 1024)) + " KB";
        } else if (fileSize < 1073741824) {
            sizeText = new BigDecimal(((double) fileSize) / 1048576.0d).setScale(1, RoundingMode.HALF_UP).doubleValue() + " MB";
        } else {
            sizeText = new BigDecimal(((double) fileSize) / 1.073741824E9d).setScale(1, RoundingMode.HALF_UP).doubleValue() + " GB";
        }
        return sizeText;
    }

    public static String formatSpeed(long bytes, long duration) {
        String speed;
        if (bytes < 1048576) {
            // bytes is divided by 1024 with integer division before the rate is taken. For
            // example, 512000 bytes over 2000 ms gives 500 / 2.0 = 250, shown as "250 KB".
            speed = ((int) (((double) (bytes / 1024)) / (((double) duration) / 1000.0d))) + " KB";
        } else if (bytes < 1073741824) {
            speed = new BigDecimal((((double) bytes) / 1048576.0d) / (((double) duration) / 1000.0d)).setScale(1, RoundingMode.HALF_UP).doubleValue() + " MB";
        } else {
            // The GB rate is not rounded, so it prints every digit of the double.
            speed = ((((double) bytes) / 1.073741824E9d) / (((double) duration) / 1000.0d)) + " GB";
        }
        return speed;
    }

    public static String formatSpeedPerSecond(long bytes, long duration) {
        return formatSpeed(bytes, duration) + "/s";
    }

    public static String buildFileName(AppInfo appInfo) {
        // An .xapk URL gives package-versionCode.xapk. Any other URL gives
        // package-versionName-from.apk.
        if (!TextUtils.isEmpty(appInfo.getDownloadUrl()) && appInfo.getDownloadUrl().endsWith(".xapk")) {
            return appInfo.getPackageName() + "-" + appInfo.getVersionCode() + ".xapk";
        }
        String fileName = appInfo.getPackageName() + "-" + appInfo.getVersionName() + "-" + appInfo.getFrom() + ".apk";
        return fileName;
    }
}
