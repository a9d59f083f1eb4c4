/*
 * Reads one JSON manifest entry from a stream of known size and maps it onto an XAPKManifest. The
 * bytes are copied into memory in chunks, the stream is closed, and the text is decoded as UTF-8
 * and parsed with org.json. Scalar fields use opt getters, so a missing key becomes 0 or the empty
 * string rather than an error. The four list fields are always set and are empty when their array
 * is absent. Any failure to decode or parse returns null.
 */
package app.download.util;

import android.text.TextUtils;

import com.lorretra.download.bean.XAPKManifest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class XapkManifestParser {
    /**
     * entrySize is the number of bytes to read; a stream that ends earlier simply yields fewer
     * bytes.
     */
    public static XAPKManifest parse(InputStream inputStream, int entrySize) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] chunk = new byte[8192];
            int remaining = entrySize;
            while (remaining > 0) {
                // Each read asks for at most the bytes still owed. For entrySize 20000 the reads
                // request 8192, 8192, then 3616.
                int n = inputStream.read(chunk, 0, Math.min(chunk.length, remaining));
                if (n == -1) {
                    break;
                }
                out.write(chunk, 0, n);
                remaining -= n;
            }
        } catch (IOException e) {
            // After a read error, the bytes collected so far are still parsed.
            e.printStackTrace();
        } finally {
            try {
                // The stream is closed here in every case, so callers must not use it afterwards.
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        byte[] buffer = out.toByteArray();
        // A zero or negative size returns null after the stream has been closed, without any read.
        if (entrySize <= 0) {
            return null;
        }
        String data = null;
        try {
            data = new String(buffer, "UTF8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        if (data == null) {
            return null;
        }
        System.out.println(data);
        JSONObject jsonObject = null;
        try {
            // Text that is not a JSON object, such as an array or truncated data, throws here and
            // leads to null.
            jsonObject = new JSONObject(data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (jsonObject == null) {
            return null;
        }
        System.out.println(jsonObject.toString());
        XAPKManifest manifest = new XAPKManifest();
        manifest.setXapk_version(jsonObject.optInt("xapk_version"));
        manifest.setPackage_name(jsonObject.optString("package_name"));
        manifest.setName(jsonObject.optString("name"));
        // version_code and both SDK versions are kept as strings. xapk_version and total_size
        // become 0 when missing.
        manifest.setVersion_code(jsonObject.optString("version_code"));
        manifest.setVersion_name(jsonObject.optString("version_name"));
        manifest.setMin_sdk_version(jsonObject.optString("min_sdk_version"));
        manifest.setTarget_sdk_version(jsonObject.optString("target_sdk_version"));
        manifest.setTotal_size(jsonObject.optInt("total_size"));
        JSONArray permissionsJsonArray = jsonObject.optJSONArray("permissions");
        List<String> permissionsList = new ArrayList<>();
        // Every permission entry is kept as its string form, including empty strings.
        if (permissionsJsonArray != null) {
            for (int i = 0; i < permissionsJsonArray.length(); i++) {
                permissionsList.add(permissionsJsonArray.optString(i));
            }
        }
        manifest.setPermissions(permissionsList);
        List<XAPKManifest.ExpansionsBean> expansionsBeanList = new ArrayList<>();
        JSONArray expansionsJsonArray = jsonObject.optJSONArray("expansions");
        if (expansionsJsonArray != null) {
            for (int i = 0; i < expansionsJsonArray.length(); i++) {
                XAPKManifest.ExpansionsBean expansionsBean = new XAPKManifest.ExpansionsBean();
                JSONObject expansionsObject = expansionsJsonArray.optJSONObject(i);
                // Entries that are not JSON objects are skipped, so the list can be shorter than
                // the array.
                if (expansionsObject != null) {
                    expansionsBean.setFile(expansionsObject.optString("file"));
                    expansionsBean.setInstall_location(expansionsObject.optString("install_location"));
                    expansionsBean.setInstall_path(expansionsObject.optString("install_path"));
                    expansionsBeanList.add(expansionsBean);
                }
            }
        }
        manifest.setExpansions(expansionsBeanList);
        System.out.println(manifest.toString());
        List<XAPKManifest.SplitApk> splitApkList = new ArrayList<>();
        JSONArray splitApkJsonArray = jsonObject.optJSONArray("split_apks");
        if (splitApkJsonArray != null) {
            for (int i = 0; i < splitApkJsonArray.length(); i++) {
                XAPKManifest.SplitApk splitApk = new XAPKManifest.SplitApk();
                JSONObject splitObject = splitApkJsonArray.optJSONObject(i);
                // Non-object split entries are skipped as well. A missing file or id becomes the
                // empty string.
                if (splitObject != null) {
                    splitApk.setFile(splitObject.optString("file"));
                    splitApk.setId(splitObject.optString("id"));
                    splitApkList.add(splitApk);
                }
            }
        }
        manifest.setSplitApks(splitApkList);
        List<String> splitConfigsList = new ArrayList<>();
        JSONArray splitConfigsArray = jsonObject.optJSONArray("split_configs");
        if (splitConfigsArray != null) {
            for (int i = 0; i < splitConfigsArray.length(); i++) {
                String config = splitConfigsArray.optString(i);
                // Unlike permissions, empty config strings are left out.
                if (!TextUtils.isEmpty(config)) {
                    splitConfigsList.add(config);
                }
            }
        }
        manifest.setSplitConfigs(splitConfigsList);
        return manifest;
    }
}
