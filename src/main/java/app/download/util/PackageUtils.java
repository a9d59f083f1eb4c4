/*
 * Checks downloaded files and installed packages, and installs an APK through the pm command.
 * isFileComplete compares a file's length with the size recorded in the DownloadInfo.
 * getVersionName and isInstalled query the PackageManager of the application context.
 * installSilently runs pm install and turns its text output into an int code. From API 23 the
 * command goes through ShellUtils.execCommand; below that a ProcessBuilder runs it here and reads
 * stdout and stderr before the process is destroyed.
 */
package app.download.util;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.lorretra.download.DownloadApplication;
import com.lorretra.download.bean.DownloadInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

public class PackageUtils {
    /**
     * A file counts as complete only if it exists and its byte length equals getFileSize exactly,
     * so a partly written or oversized file returns false.
     */
    public static boolean isFileComplete(DownloadInfo downloadInfo) {
        if (downloadInfo == null) {
            return false;
        }
        File file = new File(downloadInfo.getPath());
        if (!file.exists() || file.length() != downloadInfo.getFileSize()) {
            return false;
        }
        return true;
    }

    /**
     * Returns the empty string when the package is not installed, because result is still "" when
     * NameNotFoundException is caught.
     */
    public static String getVersionName(String packageName) {
        String result = "";
        try {
            result = DownloadApplication.getAppContext().getPackageManager().getPackageInfo(packageName, 0).versionName;
            return result;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return result;
        }
    }

    /**
     * Return codes are 1 for a null, empty, missing, zero-length or non-regular file, 0 when pm
     * output contains Success or success, 4 for a version downgrade (API 23 and up), -12 when
     * stderr reports INSTALL_FAILED_OLDER_SDK (below API 23), and 2 otherwise.
     */
    public static int installSilently(String packageName, String filePath) {
        if (filePath == null || filePath.length() == 0) {
            return 1;
        }
        File file = new File(filePath);
        // File.length() is 0 for a path that does not exist, so the first test already rejects
        // missing files.
        if (file.length() <= 0 || !file.exists() || !file.isFile()) {
            return 1;
        }
        // From API 23, pm receives an installer package name and user 0. It runs through execCommand,
        // which starts the argument array directly without a shell.
        if (Build.VERSION.SDK_INT >= 23) {
            String[] installCmd = {"pm", "install", "-r", "-i", "com.lorretra.download", "--user", "0", filePath};
            ShellUtils.CommandResult commandResult = ShellUtils.execCommand(installCmd, false);
            // The downgrade check comes before the null check; TextUtils.isEmpty keeps contains
            // from being called on a null output.
            if (!TextUtils.isEmpty(commandResult.output) && commandResult.output.contains("INSTALL_FAILED_VERSION_DOWNGRADE")) {
                return 4;
            }
            // A null output means execCommand failed before any stdout was captured, which counts
            // as a general failure.
            if (commandResult.output == null) {
                return 2;
            }
            // Example: output "Success" returns 0, while "Failure [INSTALL_FAILED_INVALID_APK]"
            // matches neither test and returns 2.
            if (commandResult.output.contains("Success") || commandResult.output.contains("success")) {
                return 0;
            }
            return 2;
        } else {
            String[] args = {"pm", "install", "-r", filePath};
            ProcessBuilder processBuilder = new ProcessBuilder(args);
            StringBuilder successMsg = new StringBuilder();
            StringBuilder errorMsg = new StringBuilder();
            // Starts as a general failure and changes only after both streams have been read.
            int result = 2;
            BufferedReader successResult = null;
            BufferedReader errorResult = null;
            Process process = null;
            try {
                Log.i("Download", "Start installing package: " + packageName);
                process = processBuilder.start();
                // For one fixed package name, a broadcast with a fixed action goes out right after
                // pm starts and before its output is read.
                if (packageName.equals("com.lorretra.market")) {
                    Intent intent = new Intent();
                    intent.setAction("com.lorretra.startUpdateMarket");
                    DownloadApplication.getAppContext().sendBroadcast(intent);
                }
                successResult = new BufferedReader(new InputStreamReader(process.getInputStream()));
                errorResult = new BufferedReader(new InputStreamReader(process.getErrorStream()));
                // stdout is drained to end of stream before stderr is read. Lines are joined
                // without separators.
                while (true) {
                    String s = successResult.readLine();
                    if (s == null) {
                        break;
                    }
                    successMsg.append(s);
                }
                while (true) {
                    String s = errorResult.readLine();
                    if (s == null) {
                        break;
                    }
                    errorMsg.append(s);
                }
                try {
                    successResult.close();
                    errorResult.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                // An exception from start or from reading leaves result at 2. The readers are
                // closed here because the close above was skipped.
                e.printStackTrace();
                try {
                    if (successResult != null) {
                        successResult.close();
                    }
                    if (errorResult != null) {
                        errorResult.close();
                    }
                } catch (IOException closeError) {
                    closeError.printStackTrace();
                }
            } catch (Throwable th) {
                // Errors that are not Exceptions get the same cleanup and are rethrown unchanged.
                try {
                    if (successResult != null) {
                        successResult.close();
                    }
                    if (errorResult != null) {
                        errorResult.close();
                    }
                } catch (IOException closeError) {
                    closeError.printStackTrace();
                }
                throw th;
            } finally {
                // Runs on every path, including after a rethrown Throwable.
                if (process != null) {
                    process.destroy();
                }
            }
            // The success text wins over the stderr check. For example, stdout "Success" with
            // stderr naming INSTALL_FAILED_OLDER_SDK gives 0.
            if (successMsg.toString().contains("Success") || successMsg.toString().contains("success")) {
                result = 0;
            } else if (errorMsg.toString().contains("INSTALL_FAILED_OLDER_SDK")) {
                result = -12;
            }
            Log.e("result", "" + result);
            Log.d("installSlient", "successMsg:" + successMsg + ", ErrorMsg:" + errorMsg);
            return result;
        }
    }

    /**
     * A null or empty name returns false without a lookup, and NameNotFoundException also yields
     * false.
     */
    public static boolean isInstalled(String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        PackageManager pm = DownloadApplication.getAppContext().getPackageManager();
        try {
            if (pm.getPackageInfo(packageName, 0) != null) {
                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return false;
    }
}
