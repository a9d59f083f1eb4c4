/*
 * Downloads one app package on a worker thread and resumes from where an earlier run stopped. The
 * constructor fixes a path under /sdcard/Download and then loads or inserts the DownloadInfo row
 * for the package. run() sends a ranged HTTP GET starting at the stored completeSize and streams
 * the body into the file, saving progress after every chunk and posting DownloadMessageEvent
 * updates. The volatile status field is shared between the calling threads and run(): pause() and
 * cancel() change it, and the copy loop checks it after each write. Failed attempts are retried.
 * reportFinish removes the row and the file, and waits for the streams to close through
 * restartPending.
 */
package com.lorretra.download.core;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.lorretra.download.DownloadApplication;
import com.lorretra.download.DownloadService;
import com.lorretra.download.R;
import com.lorretra.download.bean.AppInfo;
import com.lorretra.download.bean.DownloadInfo;
import com.lorretra.download.bean.PointEventUtils;
import com.lorretra.download.event.DownloadMessageEvent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

import app.download.DownloadInfoDao;
import app.download.InstallTask;
import app.download.util.SizeFormatter;
import app.download.util.ToastUtils;
import network.AppRequests;

import org.greenrobot.eventbus.EventBus;

/**
 * Runnable only: the caller must hand it to a thread, and the constructor already does DAO reads
 * and writes.
 */
public class DownloadTask implements Runnable {

    /**
     * 下载的状态
     * -1 - 无状态 等待下载
     * 0 - 下载中
     * 1 - 暂停状态 等待下载
     * 2 - 已删除
     */
    private volatile int status = -1;

    /**
     * True only when initDownloadInfo inserted a fresh row; run() uses it to choose report code
     * "1" over "6".
     */
    private boolean newTask = false;

    /**
     * Used to post toasts and handed to InstallTask; when null, showToast does nothing.
     */
    private Handler handler;

    private AppInfo appInfo;

    private DownloadInfo downloadInfo;

    /**
     * Set by reportFinish while status is still 0, so the file is deleted by the next closeStreams
     * thread, after the streams are shut, and not while run() may be writing.
     */
    volatile boolean restartPending = false;

    /**
     * Fixed in the constructor. deleteDownloadFile removes this path, even if
     * syncDownloadPathFromUri later points downloadInfo somewhere else.
     */
    private String filePath;
    /**
     * initFilePath must run first because a newly inserted row stores filePath.
     */
    public DownloadTask(AppInfo appInfo, Handler handler) {
        this.handler = handler;
        this.appInfo = appInfo;
        initFilePath();
        initDownloadInfo();
    }

    /**
     * 删除下载文件
     */
    private void deleteDownloadFile() {
        //通知Service移除
        Intent intent = new Intent();
        // The service is told to drop the task, keyed by package name, before the file is removed.
        intent.setAction("download.intent.action.REMOVE_TASK");
        intent.putExtra("packageName", downloadInfo.getPackageName());
        DownloadApplication.getAppContext().sendBroadcast(intent);

        // 删除文件
        File f = new File(filePath);
        // Waits one second before each try and makes at most 10 delete attempts, so it gives up
        // after about ten seconds. It stops early once the file is gone or a delete succeeds, and
        // never loops if the file did not exist.
        int i = 0;
        while (f.exists()) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (!f.exists()) {
                break;
            }
            boolean result = f.delete();
            i++;
            if (result || i >= 10) {
                break;
            }
        }
    }

    /**
     * Closing runs on its own thread so the run() loop never blocks on it. Output closes first,
     * then the RandomAccessFile is synced to disk and closed, then the input; null arguments are
     * skipped and IOExceptions are only logged.
     */
    private void closeStreams(InputStream in, RandomAccessFile raf, OutputStream out) {
        // 关闭流，在子线程中操作
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (null != out) {
                    try {
                        out.close();
                    } catch (IOException io) {
                        io.printStackTrace();
                    }
                }
                if (raf != null) {
                    try {
                        raf.getFD().sync();
                        raf.close();
                    } catch (IOException io) {
                        io.printStackTrace();
                    }
                }
                if (null != in) {
                    try {
                        in.close();
                    } catch (IOException io) {
                        io.printStackTrace();
                    }
                }
                // A deletion deferred by reportFinish happens here, after this attempt's streams
                // are closed.
                if (restartPending) {
                    restartPending = false;
                    deleteDownloadFile();
                }
            }
        }).start();
    }

    /**
     * On a background thread: sends report "3" only when result is true, deletes the DAO row, then
     * deletes the file now or defers it.
     */
    private void reportFinish(final boolean result) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (result) {
                    AppRequests.reportHeader(PointEventUtils.getDownloadHeader(downloadInfo, "3"));
                }
                DownloadInfoDao.getInstance().deleteByPackageName(downloadInfo);
                // Status 0 means run() may still hold the file open, so deletion waits for
                // closeStreams.
                if (status == 0) {
                    restartPending = true;
                } else {
                    deleteDownloadFile();
                }
            }
        }).start();
    }

    /**
     * Below Q this always returns null. Otherwise it searches the Downloads collection, first by
     * the DATA column equal to the full path, then by display name, and takes the oldest match by
     * DATE_ADDED.
     */
    private Uri findDownloadUri(String displayName, String resolvedPath) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return null;
        }
        Uri uri = queryDownloadUri(MediaStore.MediaColumns.DATA + "=?", resolvedPath);
        return uri != null ? uri : queryDownloadUri(MediaStore.MediaColumns.DISPLAY_NAME + "=?", displayName);
    }

    /**
     * True when the stored path is non-empty and either a non-empty file exists there or a
     * MediaStore entry matches its path or name; a matching entry counts whatever its size.
     */
    private boolean isFileDownloaded(DownloadInfo downloadInfo) {
        if (null == downloadInfo || TextUtils.isEmpty(downloadInfo.getPath())) {
            return false;
        }
        File file = new File(downloadInfo.getPath());
        if (file.exists() && file.length() > 0) {
            return true;
        }
        return findDownloadUri(file.getName(), file.getAbsolutePath()) != null;
    }

    /**
     * Also called from resume(), so a resumed task re-reads the row and re-checks the file.
     */
    private void initDownloadInfo() {
        String packageName = appInfo.getPackageName();
        // For this one fixed package name, rows are keyed by appInfo.getFrom() instead.
        if (appInfo.getPackageName().equals("com.lorretra.adurl")) {
            packageName = appInfo.getFrom();
        }
        // A new row starts with zero sizes, DAO status 2 and filePath, so the first run requests
        // from byte 0.
        if (DownloadInfoDao.getInstance().isAbsent(packageName)) {
            newTask = true;
            downloadInfo = new DownloadInfo();
            downloadInfo.setAppId(appInfo.getId());
            downloadInfo.setName(appInfo.getName());
            downloadInfo.setIconUrl(appInfo.getIconUrl());
            downloadInfo.setDownloadUrl(appInfo.getDownloadUrl());
            downloadInfo.setPackageName(packageName);
            downloadInfo.setFileSize(0);
            downloadInfo.setCompleteSize(0);
            downloadInfo.setAppFrom(appInfo.getFrom());
            downloadInfo.setModule(appInfo.getModule());
            downloadInfo.setStatus(2);
            downloadInfo.setVersionName(appInfo.getVersionName());
            downloadInfo.setVersionCode(appInfo.getVersionCode());
            downloadInfo.setMarkid(appInfo.getMarkid());
            downloadInfo.setDownloadType(appInfo.getDownloadType());
            downloadInfo.setPosition(appInfo.getPosition());
            downloadInfo.setPath(filePath);
            downloadInfo.setUserName(appInfo.getUserName());
            downloadInfo.setDownloadFrom(appInfo.getDownloadFrom());
            DownloadInfoDao.getInstance().insert(downloadInfo);
        } else { // 找到对应的记录了
            newTask = false;
            downloadInfo = DownloadInfoDao.getInstance().queryByPackageName(packageName);
            downloadInfo.setStatus(2);
            downloadInfo.setDownloadFrom(appInfo.getDownloadFrom());
            DownloadInfoDao.getInstance().update(downloadInfo);
            // The row exists but no data can be found, so completeSize returns to 0 and the next
            // run starts over, not at an offset past the file's end.
            if (null != downloadInfo && !isFileDownloaded(downloadInfo)) {
                downloadInfo.setCompleteSize(0);
                DownloadInfoDao.getInstance().update(downloadInfo);
            }
        }
        // Event status 2 is posted for the package whether the row was new or reused.
        DownloadMessageEvent event = new DownloadMessageEvent();
        event.setPackageName(packageName);
        event.setStatus(2);
        EventBus.getDefault().post(event);
    }

    /**
     * The directory is fixed; only the file name comes from SizeFormatter.buildFileName.
     */
    private void initFilePath() {
        String fileName = SizeFormatter.buildFileName(appInfo);
        File path = new File("/sdcard/Download", fileName);
        this.filePath = path.getAbsolutePath();
    }

    /**
     * Reuses the MediaStore Downloads entry for the file or inserts one with the APK MIME type,
     * then opens it read-write and cuts it to the resume offset. Example: completeSize 5000 with
     * 3000 bytes stored lowers completeSize to 3000 and truncates and positions at 3000; with 8000
     * stored, the tail past 5000 is cut off.
     */
    private OutputStream openOutputStream(File file, long completeSize) throws Exception {
        ContentResolver resolver = DownloadApplication.getAppContext().getContentResolver();
        Uri uri = findDownloadUri(file.getName(), file.getAbsolutePath());
        if (uri == null) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
            values.put(MediaStore.MediaColumns.MIME_TYPE, "application/vnd.android.package-archive");
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
            // Below Q nothing is inserted and the exception below is thrown; run() calls this only
            // above P.
            uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    ? resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                    : null;
            if (uri == null) {
                throw new Exception("Failed to create file Uri");
            }
        }
        // Done before opening, so downloadInfo.getPath() follows the entry's real DATA location.
        syncDownloadPathFromUri(uri);
        ParcelFileDescriptor pfd = resolver.openFileDescriptor(uri, "rw");
        if (pfd == null) {
            throw new Exception("Failed to open file descriptor");
        }
        ParcelFileDescriptor.AutoCloseOutputStream out = new ParcelFileDescriptor.AutoCloseOutputStream(pfd);
        // A negative completeSize is treated as 0.
        long targetSize = Math.max(0L, completeSize);
        long currentSize = out.getChannel().size();
        if (currentSize < targetSize) {
            downloadInfo.setCompleteSize(currentSize);
            targetSize = currentSize;
        }
        out.getChannel().truncate(targetSize);
        out.getChannel().position(targetSize);
        return out;
    }

    /**
     * Returns null for an empty value or any query error (logged); the cursor is always closed.
     */
    private Uri queryDownloadUri(String selection, String value) {
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        ContentResolver resolver = DownloadApplication.getAppContext().getContentResolver();
        Uri collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
        String[] projection = new String[]{MediaStore.MediaColumns._ID};
        Cursor cursor = null;
        try {
            cursor = resolver.query(collection, projection, selection, new String[]{value}, MediaStore.MediaColumns.DATE_ADDED + " ASC");
            if (cursor != null && cursor.moveToFirst()) {
                return ContentUris.withAppendedId(collection, cursor.getLong(0));
            }
        } catch (Exception e) {
            Log.e("DownloadTask", "queryDownloadUri failed", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Uses the plain file length when the file exists; otherwise, on Q and up, the SIZE of the
     * matching MediaStore entry; 0 in every other case.
     */
    private long queryLocalDownloadSize(DownloadInfo info) {
        File file = new File(info.getPath());
        if (file.exists()) {
            return file.length();
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return 0;
        }
        Uri uri = findDownloadUri(file.getName(), file.getAbsolutePath());
        if (uri == null) {
            return 0;
        }
        Cursor cursor = null;
        try {
            cursor = DownloadApplication.getAppContext().getContentResolver().query(uri,
                    new String[]{MediaStore.MediaColumns.SIZE},
                    null,
                    null,
                    null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        } catch (Exception e) {
            Log.e("DownloadTask", "queryLocalDownloadSize failed", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return 0;
    }

    private void showToast(final int resId) {
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ToastUtils.show(DownloadApplication.getAppContext(), DownloadApplication.getAppContext().getString(resId));
                }
            });
        }
    }

    /**
     * Only ever lowers completeSize to what is stored, and saves it when it does. Example:
     * recorded 10 MB but 6 MB on disk gives 6 MB; 12 MB on disk leaves 10 MB.
     */
    private void syncCompleteSize() {
        if (downloadInfo == null) {
            return;
        }
        long localSize = queryLocalDownloadSize(downloadInfo);
        if (localSize < downloadInfo.getCompleteSize()) {
            downloadInfo.setCompleteSize(Math.max(0L, localSize));
            DownloadInfoDao.getInstance().update(downloadInfo);
        }
    }

    /**
     * Reads the entry's DATA column and, when it is non-empty and differs, saves it as the row's
     * path so later size and existence checks look there.
     */
    private void syncDownloadPathFromUri(Uri uri) {
        if (uri == null || downloadInfo == null) {
            return;
        }
        Cursor cursor = null;
        try {
            cursor = DownloadApplication.getAppContext().getContentResolver().query(uri,
                    new String[]{MediaStore.MediaColumns.DATA},
                    null,
                    null,
                    null);
            if (cursor != null && cursor.moveToFirst()) {
                String path = cursor.getString(0);
                if (!TextUtils.isEmpty(path) && !path.equals(downloadInfo.getPath())) {
                    downloadInfo.setPath(path);
                    DownloadInfoDao.getInstance().update(downloadInfo);
                }
            }
        } catch (Exception e) {
            Log.e("DownloadTask", "syncDownloadPathFromUri failed", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Status 2 makes run() stop at its next check. The event (status 1) is posted at once, and
     * reportFinish removes the row and the file; report only controls whether code "3" is sent.
     */
    public void cancel(String downloadFrom, boolean report) {
        downloadInfo.setDownloadFrom(downloadFrom);
        status = 2;
        DownloadMessageEvent event = new DownloadMessageEvent();
        event.setPackageName(downloadInfo.getPackageName());
        event.setStatus(1);
        EventBus.getDefault().post(event);
        reportFinish(report);
    }

    public AppInfo getAppInfo() {
        return appInfo;
    }

    public DownloadInfo getInfo() {
        return downloadInfo;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Only flags the pause: run() sees status 1 at its next check, saves DAO status 4 and posts
     * the pause event.
     */
    public void pause(String downloadFrom) {
        downloadInfo.setDownloadFrom(downloadFrom);
        status = 1;
    }

    @Override
    public void run() {
        AppRequests.reportHeader(PointEventUtils.getDownloadHeader(downloadInfo, newTask ? "1" : "6"));
        // i counts failed attempts in the current round; j counts extra rounds, which are allowed
        // only once some bytes have been saved.
        int i = 0;
        int j = 0;
        Exception ex = null;
        InputStream in = null;
        RandomAccessFile raf = null;
        OutputStream out = null;
        // Each pass is one connection attempt; a redirect also starts a new pass through continue.
        while (true) {
            if (status == 1) {
                DownloadMessageEvent event = new DownloadMessageEvent();
                event.setPackageName(downloadInfo.getPackageName());
                event.setStatus(4);
                EventBus.getDefault().post(event);
                return;
            } else if (status == 2) {
                return;
            }
            // Status 0 marks the task as actively writing, which makes reportFinish defer the file
            // deletion.
            status = 0;
            // 关闭上次尝试打开的流，只保留本次尝试打开的流
            closeStreams(in, raf, out);
            in = null;
            raf = null;
            out = null;
            try {
                URL url = new URL(downloadInfo.getDownloadUrl()); // 创建URL

                HttpURLConnection conn = (HttpURLConnection) url.openConnection(); //建立连接
                conn.setConnectTimeout(2000); //设置超时间为2秒
                // Redirects are handled by hand below so that the new URL is saved to the row.
                conn.setInstanceFollowRedirects(false);
                conn.setReadTimeout(2000);
                conn.setUseCaches(false);
                conn.setRequestMethod("GET"); //设置请求方式为"GET"
                conn.setRequestProperty("Accept-Encoding", "identity");
                // Synced first so the Range header matches the bytes actually on disk.
                syncCompleteSize();
                // Always sent, as "bytes=0-" for a fresh start.
                conn.addRequestProperty("Range", "bytes=" + downloadInfo.getCompleteSize() + "-");
                if (downloadInfo.getCompleteSize() > 0) {
                    conn.setRequestProperty("Connection", "Keep-Alive");
                }
                conn.connect();
                int responseCode = conn.getResponseCode(); //获取连接响应码
                // The Location target is saved and the loop retries without counting a failure;
                // with no Location, the response falls through and its body is read as data.
                if (responseCode == 301 || responseCode == 302 || responseCode == 303 || responseCode == 307 || responseCode == 308) {
                    String redirectUrl = conn.getHeaderField("Location");
                    if (!TextUtils.isEmpty(redirectUrl)) {
                        downloadInfo.setDownloadUrl(redirectUrl);
                        DownloadInfoDao.getInstance().update(downloadInfo);
                        continue;
                    }
                }
                if (responseCode == 200 && downloadInfo.getCompleteSize() > 0) {
                    // 服务器返回200，为新的下载，需要重置断点信息
                    downloadInfo.setCompleteSize(0);
                }
                in = conn.getInputStream();
                // A usable Content-Length header is parsed as a long; when it is missing, "0" or
                // "-1", getContentLength() is used and may be -1. A non-numeric header throws and
                // counts as a failed attempt.
                long length = -1;
                String len = conn.getHeaderField("Content-Length");
                if (TextUtils.isEmpty(len) || len.equals("0") || len.equals("-1")) {
                    length = conn.getContentLength();
                } else {
                    length = Long.parseLong(len);
                }
                // Set only while still unknown, so on a resumed request, whose body is only the
                // remainder, the total from the first response is kept.
                if (downloadInfo.getFileSize() <= 0) {
                    downloadInfo.setFileSize(length);
                }
                // Q and up write through the MediaStore descriptor; older versions use a "rws"
                // RandomAccessFile that writes through to disk, seeked to the resume offset.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                    out = openOutputStream(new File(downloadInfo.getPath()), downloadInfo.getCompleteSize());
                } else {
                    raf = new RandomAccessFile(downloadInfo.getPath(), "rws"); // 所对应的文件
                    raf.seek(downloadInfo.getCompleteSize());
                }
                // Each read asks for up to 2 MiB at a time.
                LargeBufferedInputStream bufferedIn = new LargeBufferedInputStream(in);
                byte[] b = new byte[2 * 1024 * 1024];  //缓冲字节
                int readCount = 0;
                // sumSize starts at the resume offset so percent covers the whole file; time marks
                // the start of this attempt and t is the time elapsed since then.
                long sumSize = downloadInfo.getCompleteSize(), t = 0, lastT = 0, time = System.currentTimeMillis();
                // DAO status 3 is saved before any bytes are copied.
                downloadInfo.setStatus(3);
                DownloadInfoDao.getInstance().update(downloadInfo);
                DownloadMessageEvent event = new DownloadMessageEvent();
                event.setPackageName(downloadInfo.getPackageName());
                DownloadInfoDao.getInstance().update(downloadInfo);
                // -1 makes the first progress event post at once.
                long upTime = -1;
                // 服务器未给出长度时，读到流末尾即下载完成
                while ((readCount = bufferedIn.read(b, 0, 2 * 1024 * 1024)) != -1 || downloadInfo.getFileSize() <= 0) {
                    // This pass happens only when the size is unknown and the stream has ended:
                    // nothing is written, and fileSize becomes sumSize so the equality test below
                    // takes the completion branch.
                    if (readCount == -1) {
                        readCount = 0;
                        downloadInfo.setFileSize(sumSize);
                    }
                    t = System.currentTimeMillis() - time;
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                        out.write(b, 0, readCount);
                        out.flush();
                    } else {
                        raf.write(b, 0, readCount); //写入数据
                    }
                    sumSize += readCount;
                    // Integer percent of the whole file, multiplied before dividing: 3 MiB of 4
                    // MiB gives 75.
                    int percent = downloadInfo.getFileSize() > 0 ? (int) (sumSize * 100 / downloadInfo.getFileSize()) : 0;
                    // 速度按本次读取的字节数和距上次进度的耗时计算
                    long s = t;
                    // s is the time in ms since the previous chunk, or since the start on the
                    // first pass. Example: t=1500 and lastT=1000 give s=500.
                    if (lastT < t) s = t - lastT;
                    String speed = SizeFormatter.formatSpeedPerSecond(readCount, s);
                    downloadInfo.setCompleteSize(sumSize);
                    // Saved after every chunk so a later run resumes exactly here.
                    DownloadInfoDao.getInstance().update(downloadInfo);
                    // Status is checked after the write and save, so the chunk just read is kept.
                    // A pause sends report "5" and saves DAO status 4.
                    if (status == 1) {
                        AppRequests.reportHeader(PointEventUtils.getDownloadHeader(downloadInfo, "5"));
                        downloadInfo.setStatus(4);
                        DownloadInfoDao.getInstance().update(downloadInfo);
                        event.setStatus(4);
                        EventBus.getDefault().post(event);
                        break;
                    } else if (status == 2) {
                        break;
                    }
                    // Progress events are limited to about one per second, except at 100 percent.
                    if (sumSize != downloadInfo.getFileSize()) {
                        event.setPercent(percent);
                        event.setSpeed(speed);
                        event.setStatus(3);
                        event.setProgressText(SizeFormatter.formatProgress(sumSize, downloadInfo.getFileSize()));
                        if (percent == 100 || (upTime == -1 || System.currentTimeMillis() - upTime > 1000)) {
                            upTime = System.currentTimeMillis();
                            EventBus.getDefault().post(event);
                        }
                        lastT = t;
                    } else {
                        // Exact match with fileSize: report "2", DAO status 5, a final event and
                        // InstallTask.
                        AppRequests.reportHeader(PointEventUtils.getDownloadHeader(downloadInfo, "2"));
                        downloadInfo.setStatus(5);
                        DownloadInfoDao.getInstance().update(downloadInfo);
                        event.setStatus(5);
                        event.setPercent(100);
                        event.setProgressText(SizeFormatter.formatProgress(sumSize, downloadInfo.getFileSize()));
                        EventBus.getDefault().post(event);
                        InstallTask installTask = new InstallTask(downloadInfo, handler, false);
                        installTask.start();
                        break;
                    }
                }
                // Every normal exit (complete, paused, cancelled, stream ended) lands here and
                // returns, skipping the retry code.
                closeStreams(in, raf, out);
                DownloadService.installingPackages.remove(downloadInfo.getPackageName());
                DownloadService.pendingPackages.remove(downloadInfo.getPackageName());
                return;
            } catch (Exception e) {
                ex = e;
            }
            // The package is cleared from the service sets after each failure too.
            DownloadService.installingPackages.remove(downloadInfo.getPackageName());
            DownloadService.pendingPackages.remove(downloadInfo.getPackageName());
            // Each round makes six attempts with five one-second pauses. Once some bytes are
            // saved, the round repeats without a pause, up to 120 times; with none saved, the task
            // gives up after the sixth failure.
            if (i < 5) {
                ++i;
                SystemClock.sleep(1000);
            } else if (downloadInfo.getCompleteSize() > 0 && j < 120) {
                ++j;
                i = 0;
            } else {
                break;
            }
        }
        // Giving up: toast, report "4", event status 1, then reportFinish(true) removes the row
        // and the file.
        showToast(R.string.download_error);
        AppRequests.reportHeader(PointEventUtils.getDownloadHeader(downloadInfo, "4"));
        DownloadMessageEvent event = new DownloadMessageEvent();
        event.setPackageName(downloadInfo.getPackageName());
        event.setStatus(1);
        EventBus.getDefault().post(event);
        closeStreams(in, raf, out);
        reportFinish(true);
        // ex holds the exception from the last attempt.
        ex.printStackTrace();
    }

    /**
     * Resets status so the next run() goes ahead and reloads the row; the caller must still run
     * the task again.
     */
    public void resume(String downloadFrom) {
        appInfo.setDownloadFrom(downloadFrom);
        status = -1;
        initDownloadInfo();
    }
}
