/*
 * Builds device and session identifiers by joining device facts (IMEI, android_id, Build fields,
 * the signer issuer, time or random values) with a fixed salt and hashing the result with md5,
 * which gives 32 lowercase hex characters. getImei returns the sentinel "Permission Denied" when
 * the phone-state permission is missing, and only generateDeviceId replaces that sentinel with
 * android_id. generateTimedId goes through getSignatureHash, which reads the issuer of the
 * package's first parseable signing certificate and reduces it to one name. Lookup failures end in
 * an empty string or a random fallback, never in a thrown exception.
 */
package app.download;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.UUID;

public class DeviceUtils {

    /**
     * 生成会话 ID
     */
    public static String generateSessionId(String packageName, Context context) {
        // The millisecond timestamp makes every call different, while the Build fields, android_id
        // and package name stay the same for a given device.
        return md5("examplevendor" + System.currentTimeMillis() + buildDeviceInfo() + getAndroidId(context) + packageName);
    }

    /**
     * 生成随机 ID
     */
    public static String generateRandomId(Context context) {
        // The random UUID makes each result unique even on one device; the IMEI part may be the
        // sentinel or empty and still hashes without error.
        String uuid = UUID.randomUUID().toString();
        String imei = getImei(context);
        String baseString = uuid + imei + "examplevendor";
        return md5(baseString);
    }

    /**
     * 生成设备 ID
     */
    public static String generateDeviceId(Context context) {
        String imei = getImei(context);
        // 无权读取 IMEI 时用 android_id，以免所有设备得到同一个 ID
        if ("Permission Denied".equals(imei)) {
            imei = getAndroidId(context);
        }
        // The same IMEI or android_id always gives the same 32-hex hash, so this id stays stable
        // across calls and restarts.
        return md5(imei+"examplevendor");
    }

    /**
     * 生成时间 ID
     */
    public static String generateTimedId(String packageName, Context context) {
        // The millisecond time makes this vary per call; signatureHash is itself random on each
        // call when the issuer can't be read.
        long currentTimeMillis = System.currentTimeMillis();
        String signatureHash = getSignatureHash(context, packageName);
        String imei = getImei(context);
        String baseString = signatureHash + imei + currentTimeMillis;
        return md5(baseString);
    }

    /**
     * 生成指定长度的随机字符串
     */
    public static String randomString(int length) {
        // 62 characters, so each nextInt(62) pick is uniform; length 8 gives 62^8 combinations,
        // length 0 gives "", and a negative length throws from the StringBuilder constructor.
        String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        SecureRandom random = new SecureRandom();
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(chars.charAt(random.nextInt(chars.length())));
        }
        return sb.toString();
    }

    private static String getAndroidId(Context context) {
        ContentResolver cr = context.getContentResolver();
        // If the setting is absent, getString returns null, and string concatenation in the
        // callers then hashes the text "null".
        return Settings.Secure.getString(cr, "android_id");
    }

    /**
     * 获取已安装 app 签名证书中的颁发者信息
     *
     * @param appPackage app包名
     * @return 颁发者名称，如果未找到则返回空字符串
     */
    public static String getSignerIssuer(Context context, String appPackage) {
        String res = "";
        PackageManager pm = context.getPackageManager();
        try {
            // A package that isn't installed throws NameNotFoundException, which is caught below,
            // so the result stays "".
            PackageInfo packageInfo = pm.getPackageInfo(appPackage, PackageManager.GET_SIGNATURES);
            // 获取所有签名
            Signature[] signatures = packageInfo.signatures;
            // Only the first signature that parses as X.509 is used; if none parse, the empty
            // string is returned.
            for (Signature signature : signatures) {
                // 解析签名并获取签名者信息
                X509Certificate cert = parseCertificate(signature.toByteArray());
                if (cert != null) {
                    res = cert.getIssuerDN().getName();
                    return res;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return res;
    }

    private static String buildDeviceInfo() {
        // Used only as hash input, so the label text and newlines are part of the hashed value
        // too.
        StringBuilder sb = new StringBuilder();
        sb.append("Manufacturer: ").append(Build.MANUFACTURER).append("\n");
        sb.append("Model: ").append(Build.MODEL).append("\n");
        sb.append("Product: ").append(Build.PRODUCT).append("\n");
        sb.append("Device: ").append(Build.DEVICE).append("\n");
        sb.append("Board: ").append(Build.BOARD).append("\n");
        sb.append("ID: ").append(Build.ID).append("\n");
        sb.append("Hardware: ").append(Build.HARDWARE).append("\n");
        sb.append("Serial: ").append(Build.SERIAL);
        return sb.toString();
    }

    /**
     * 获取设备 IMEI 号
     *
     * @return 设备 IMEI 号、"Permission Denied" 或空字符串
     */
    public static String getImei(Context context) {
        // Runtime permission checks exist from API 23; on older versions the permission is granted
        // at install time, so the check is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int result = context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
            if (result != PackageManager.PERMISSION_GRANTED) {
                return "Permission Denied";
            }
        }

        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            try {
                return tm.getDeviceId();
            } catch (SecurityException e) {
                // Android 10 起普通应用无权读取 IMEI
                return "Permission Denied";
            }
        }
        // Reached only when no TelephonyManager is available.
        return "";
    }

    /**
     * 获取签名 ID
     *
     * @return 签名 ID
     */
    public static String getSignatureHash(Context context, String packageName) {
        String signerIssuer = getSignerIssuer(context, packageName);
        // Returns the MD5 of the chosen issuer name, or of a random 8-character string when no
        // issuer was found.
        return parseIssuerName(signerIssuer);
    }

    /**
     * 解析证书信息
     *
     * @param certBytes 证书字节
     * @return X509Certificate 实例
     */
    private static X509Certificate parseCertificate(byte[] certBytes) {
        X509Certificate cert = null;
        try {
            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            // Any parse failure is printed and null is returned, so getSignerIssuer moves on to
            // the next signature.
            cert = (X509Certificate) certFactory.generateCertificate(new ByteArrayInputStream(certBytes));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cert;
    }

    /**
     * MD5加密
     */
    private static String md5(String raw) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so non-ASCII input hashes according to
            // that charset.
            byte[] array = md.digest(raw.getBytes());
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < array.length; ++i) {
                // Masking with 0xFF maps signed bytes into 0..255 so negative bytes don't turn
                // into ffffffxx; a value such as 10 gives "a", which is padded to "0a" to keep the
                // output at 32 characters.
                int b = array[i] & 0xFF;
                String hexString = Integer.toHexString(b);
                if (hexString.length() == 1) sb.append('0');
                sb.append(hexString);
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Reached only when the MD5 algorithm is unavailable.
        return "";
    }

    /**
     * 解析签名者信息获取名称
     *
     * @param issuerName 签名者信息
     * @return 签名者名称的 MD5 值
     */
    public static String parseIssuerName(String issuerName) {
        if (TextUtils.isEmpty(issuerName)) {
            // A null or empty issuer gives a random hash, so the result differs on every call.
            return md5(randomString(8));
        }
        String ou = null, o = null, cn = null;
        // Parts are not trimmed: from "CN=Dev, OU=Team" the second part is " OU=Team", which fails
        // startsWith, so only "Dev" is found.
        String[] parts = issuerName.split(",");
        for (String part : parts) {
            // A repeated key overwrites the earlier value, so the last OU, O or CN wins.
            if (part.startsWith("OU=")) {
                ou = part.substring(3);
            } else if (part.startsWith("O=")) {
                o = part.substring(2);
            } else if (part.startsWith("CN=")) {
                cn = part.substring(3);
            }
        }
        // Priority is OU, then O, then CN, then the whole string; "CN=Dev,OU=Team,O=Org" yields
        // "Team".
        String result = (ou != null) ? ou : ((o != null) ? o : ((cn != null) ? cn : issuerName));
        // An empty chosen value, as from "OU=", also falls back to a random hash.
        return TextUtils.isEmpty(result) ? md5(randomString(8)) : md5(result);
    }
}
