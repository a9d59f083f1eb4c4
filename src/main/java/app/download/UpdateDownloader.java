/*
 * Downloads an update APK over HTTP into a fixed file under sdcard/Download, shows progress in a
 * notification, then passes the file to PackageUtils.installSilently for a fixed package name.
 * Download stages are reported through AppRequests: "1" at the start, "2" after the whole body is
 * read, and "4" on any exception. The connection, input stream and file are closed in finally
 * whatever the outcome.
 */
package app.download;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.lorretra.download.DownloadApplication;
import com.lorretra.download.R;
import com.lorretra.download.bean.PointEventUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

import app.download.util.PackageUtils;
import network.AppRequests;

public class UpdateDownloader implements Runnable {

    private String url;
    private String savePath;
    private long totalSize;
    private Notification.Builder notificationBuilder;
    private NotificationManager notificationManager;

    public UpdateDownloader(String url) {
        this.url = url;
        // Every run writes the same file, replacing the previous download.
        this.savePath = new File("sdcard/Download/", "Market.apk").getAbsolutePath();
        this.initNotification();
    }

    private void initNotification() {
        notificationManager = (NotificationManager) DownloadApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // The builder is built once and reused, so each notify with id 0 updates the same
        // notification.
        notificationBuilder = new Notification
                .Builder(DownloadApplication.getAppContext())
                .setSmallIcon(R.drawable.notification_icon)
                .setAutoCancel(true)
                .setContentTitle("示例商店")
                .setContentText("正在更新");
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void run() {
        HttpURLConnection conn = null;
        BufferedInputStream input = null;
        RandomAccessFile out = null;
        long before = 0;
        long after = 0;
        long loadSize = 0;
        int progress = 0;
        int byteOnce = 0;

        AppRequests.reportHeader(PointEventUtils.getDownloadHeader("update", "1"));

        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10 * 1000);
            conn.setReadTimeout(10 * 1000);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Accept-Encoding", "*");
            // getContentLength is -1 when the length is unknown, and progress then stays 0.
            totalSize = conn.getContentLength();
            // "rwd" writes content synchronously, and setLength(0) truncates any data left from an
            // earlier run.
            out = new RandomAccessFile(savePath, "rwd");
            out.setLength(0);
            input = new BufferedInputStream(conn.getInputStream());
            byte[] buffer = new byte[2 * 1024];
            before = System.currentTimeMillis();
            while ((byteOnce = input.read(buffer)) != -1) {
                after = System.currentTimeMillis();
                // before is set once, so this counts whole seconds since the transfer began;
                // updates start after 1000 ms and then run for every chunk.
                long secondOffset = (after - before) / 1000;

                out.write(buffer, 0, byteOnce);
                loadSize += byteOnce;
                // The long multiply avoids int overflow; 1,500,000 of 3,000,000 bytes gives 50.
                progress = totalSize > 0 ? (int) ((loadSize * 100) / totalSize) : 0;
                if (0 != secondOffset) {

                    notificationBuilder.setProgress(100, progress, false);
                    notificationManager.notify(0, notificationBuilder.build());
                }
            }
            AppRequests.reportHeader(PointEventUtils.getDownloadHeader("update", "2"));
            // The notification below changes to "下载完成" whatever code this call returns.
            PackageUtils.installSilently("com.lorretra.market", savePath);
            notificationBuilder.setContentText("下载完成");
            // Max and progress of 0 with indeterminate false remove the progress bar.
            notificationBuilder.setProgress(0, 0, false);
            notificationManager.notify(0, notificationBuilder.build());

        } catch (Exception e) {
            // Any failure, including timeouts and file errors, is reported as stage "4".
            AppRequests.reportHeader(PointEventUtils.getDownloadHeader("update", "4"));
            e.printStackTrace();
        } finally {
            if (conn != null) conn.disconnect();
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
