/*
 * Deletes files and directories on a Handler, five seconds after each call, and keeps rescheduling
 * the same deletion until File.delete succeeds. deleteMapped looks up a path by key, schedules its
 * removal and drops the map entry. deleteRecursive works upward from a file to its parent
 * directory.
 */
package app.download.util;

import android.os.Handler;

import java.io.File;
import java.util.Map;

public class FileDeleter {
    /**
     * Does nothing for a null or empty map or a missing key. The entry is removed at once, before
     * the scheduled deletion runs.
     */
    public static void deleteMapped(String key, Map<String, String> map, Handler handler) {
        if (map != null && map.size() > 0) {
            if (map.containsKey(key)) {
                deleteRecursive(map.get(key), handler);
                map.remove(key);
            }
        }
    }

    /**
     * Returns false at once; the outcome of the delayed attempt is not reported to the caller.
     */
    public static boolean deleteFileWithRetry(final String path, final Handler handler) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    File file = new File(path);
                    // A missing path or a directory ends the retries; only a failed delete of an
                    // existing regular file schedules another attempt.
                    if (file.exists() && file.isFile() && !file.delete()) {
                        FileDeleter.deleteFileWithRetry(path, handler);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 5000);
        return false;
    }

    private static void deleteRecursive(final String path, final Handler handler) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    File file = new File(path);
                    if (file.exists() && file.isDirectory()) {
                        // File.delete removes a directory only if it is empty; otherwise this
                        // branch reschedules the same path.
                        if (!file.delete()) {
                            FileDeleter.deleteRecursive(path, handler);
                        }
                    } else if (file.exists() && file.isFile()) {
                        File dir = file.getParentFile();
                        if (dir.exists() && dir.isDirectory()) {
                            if (!file.delete()) {
                                FileDeleter.deleteRecursive(path, handler);
                            } else {
                                // Once the file is gone, its parent directory is scheduled as the
                                // next path.
                                FileDeleter.deleteRecursive(dir.getAbsolutePath(), handler);
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }
        }, 5000);
    }
}
