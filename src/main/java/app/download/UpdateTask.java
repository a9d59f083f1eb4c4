/*
 * Downloads one app's file over HTTP into a local file, resuming from the byte count saved in its
 * DownloadInfo row, and posts progress on EventBus as it goes. The constructor resolves the file
 * path, then loads or creates the row. run loops over attempts: each one sends a Range request,
 * appends chunks at the saved offset and saves the new count after every chunk. pause, cancel and
 * resume come from other threads and only change the volatile state and the row, which run checks
 * after each chunk. A finished file goes to InstallTask, while a cancel or a final failure deletes
 * the row and the file on a background thread.
 */
package app.download;

import android.content.Intent;
import android.os.Handler;
import android.os.SystemClock;

import com.lorretra.download.DownloadApplication;
import com.lorretra.download.bean.AppInfo;
import com.lorretra.download.bean.DownloadInfo;
import com.lorretra.download.bean.PointEventUtils;
import com.lorretra.download.core.LargeBufferedInputStream;
import com.lorretra.download.event.DownloadMessageEvent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import app.download.util.SizeFormatter;

import network.ApiClient;
import network.AppRequests;

import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Response;

public class UpdateTask implements Runnable {
    /**
     * Shared row for this download; run, pause, cancel and resume all change it in place, and
     * changes reach storage through DownloadInfoDao.
     */
    private DownloadInfo downloadInfo;
    private Handler handler;
    // -1 idle, 0 running, 1 paused, 2 cancelled
    private volatile int state = -1;
    /**
     * Set once in the constructor; sendRemoveTask deletes the file at this path.
     */
    private String filePath;
    /**
     * Holds the answer of the last queryAbsent call.
     */
    private boolean absent;
    private AppInfo appInfo;

    public UpdateTask(AppInfo appInfo, Handler handler) {
        this.handler = handler;
        this.appInfo = appInfo;
        // initFilePath must run first, because a newly created row takes its path from filePath.
        this.initFilePath();
        this.initDownloadInfo();
    }

    /**
     * Broadcasts the REMOVE_TASK action with the package name, then deletes the file at filePath
     * if it exists; completeTask calls it after the row is deleted.
     */
    private void sendRemoveTask() {
        Intent intent = new Intent();
        intent.setAction("download.intent.action.REMOVE_TASK");
        intent.putExtra("packageName", this.downloadInfo.getPackageName());
        DownloadApplication.getAppContext().sendBroadcast(intent);
        File file = new File(this.filePath);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Closes output, then input, on a new thread so run does not wait on it; a failure closing one
     * is logged and the other is still closed. Either may be null when an attempt failed before
     * opening it.
     */
    private void closeStreams(InputStream input, RandomAccessFile output) {
        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                if (output != null) {
                    try {
                        output.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        new Thread(runnable).start();
    }

    /**
     * On its own thread, it sends report code "3" when asked, deletes the row by package name,
     * then broadcasts the removal and deletes the file. cancel passes its caller's flag, and run's
     * final failure passes false.
     */
    private void completeTask(final boolean report) {
        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                if (report) {
                    AppRequests.reportHeader(PointEventUtils.getDownloadHeader(downloadInfo, "3"));
                }
                DownloadInfoDao.getInstance().deleteByPackageName(downloadInfo);
                sendRemoveTask();
            }
        };
        new Thread(runnable).start();
    }

    /**
     * Loads the saved row for the package or creates one, marks it status 2 and posts a status 2
     * event. A new row starts with both sizes at 0, so the first request asks for bytes=0- and
     * takes the size from that response; a new row reports code "1", a reused one "6".
     */
    private void initDownloadInfo() {
        if (queryAbsent(appInfo.getPackageName())) {
            this.downloadInfo = new DownloadInfo();
            this.downloadInfo.setAppId(this.appInfo.getId());
            this.downloadInfo.setName(this.appInfo.getName());
            this.downloadInfo.setIconUrl(this.appInfo.getIconUrl());
            this.downloadInfo.setDownloadUrl(this.appInfo.getDownloadUrl());
            this.downloadInfo.setPackageName(this.appInfo.getPackageName());
            this.downloadInfo.setFileSize(0L);
            this.downloadInfo.setCompleteSize(0L);
            this.downloadInfo.setAppFrom(this.appInfo.getFrom());
            this.downloadInfo.setModule(this.appInfo.getModule());
            this.downloadInfo.setStatus(2);
            this.downloadInfo.setVersionName(this.appInfo.getVersionName());
            this.downloadInfo.setVersionCode(this.appInfo.getVersionCode());
            this.downloadInfo.setMarkid(this.appInfo.getMarkid());
            this.downloadInfo.setDownloadType(this.appInfo.getDownloadType());
            this.downloadInfo.setPosition(this.appInfo.getPosition());
            this.downloadInfo.setPath(this.filePath);
            this.downloadInfo.setUserName(this.appInfo.getUserName());
            this.downloadInfo.setDownloadFrom(this.appInfo.getDownloadFrom());
            DownloadInfoDao.getInstance().insert(this.downloadInfo);
            AppRequests.reportHeader(PointEventUtils.getDownloadHeader(this.downloadInfo, "1"));
        } else {
            this.downloadInfo = DownloadInfoDao.getInstance().queryByPackageName(this.appInfo.getPackageName());
            // A reused row keeps its completeSize, so the next run resumes from there; only status
            // and downloadFrom change here.
            this.downloadInfo.setStatus(2);
            this.downloadInfo.setDownloadFrom(this.appInfo.getDownloadFrom());
            DownloadInfoDao.getInstance().update(this.downloadInfo);
            if (this.downloadInfo != null) {
                File cacheFile = new File(this.downloadInfo.getPath());
                // If the partial file is gone, an empty one is created and completeSize is reset
                // to 0 so the next Range starts at the beginning; the reset reaches the DAO only
                // at run's next update.
                if (!cacheFile.exists()) {
                    try {
                        cacheFile.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    this.downloadInfo.setCompleteSize(0L);
                }
            }
            AppRequests.reportHeader(PointEventUtils.getDownloadHeader(this.downloadInfo, "6"));
        }

        DownloadMessageEvent messageEvent = new DownloadMessageEvent();
        messageEvent.setPackageName(this.downloadInfo.getPackageName());
        messageEvent.setStatus(2);
        EventBus.getDefault().post(messageEvent);
    }

    private void initFilePath() {
        String fileName = SizeFormatter.buildFileName(this.appInfo);
        // The file name comes from SizeFormatter.buildFileName(appInfo).
        File file = new File("sdcard/Download/", fileName);
        this.filePath = file.getAbsolutePath();
    }

    private boolean queryAbsent(String packageName) {
        this.absent = DownloadInfoDao.getInstance().isAbsent(packageName);
        return this.absent;
    }

    /**
     * Marks the task cancelled, posts status 8 and starts removing the row and the file at once. A
     * running transfer stops after its current chunk, and run returns without a new attempt when
     * it sees state 2.
     */
    public void cancel(String downloadFrom, boolean report) {
        this.downloadInfo.setDownloadFrom(downloadFrom);
        this.state = 2;
        DownloadMessageEvent messageEvent = new DownloadMessageEvent();
        messageEvent.setPackageName(this.downloadInfo.getPackageName());
        messageEvent.setStatus(8);
        EventBus.getDefault().post(messageEvent);
        this.completeTask(report);
    }

    /**
     * Returns the live row held by this task, which run keeps changing.
     */
    public DownloadInfo getInfo() {
        return this.downloadInfo;
    }

    public int getStatus() {
        return this.state;
    }

    /**
     * Only sets the flag. run notices it after writing the current chunk, reports code "5", saves
     * status 4 and posts it. If no attempt has started yet, run posts status 4 and ends without
     * sending a request.
     */
    public void pause(String downloadFrom) {
        this.downloadInfo.setDownloadFrom(downloadFrom);
        this.state = 1;
    }

    /**
     * Resets state to idle and reloads the row through initDownloadInfo, file check included. The
     * transfer restarts only when run is called again.
     */
    public void resume(String downloadFrom) {
        this.appInfo.setDownloadFrom(downloadFrom);
        this.state = -1;
        this.initDownloadInfo();
    }

    @Override
    public void run() {
        // Counts failed attempts for the whole run; a good chunk does not reset it.
        int tries = 0;
        RandomAccessFile output = null;
        InputStream input = null;
        // Each pass is one attempt: state 1 posts a pause event and stops, state 2 returns
        // silently, and any other value starts a request.
        while (true) {
            if (this.state != 1) {
                if (this.state != 2) {
                    this.state = 0;

                    try {
                        // The Range header asks only for bytes after those already saved:
                        // completeSize 1048576 sends "bytes=1048576-". After a failed attempt, the
                        // count saved per chunk makes the retry continue where the last chunk
                        // ended.
                        Call<ResponseBody> call = ApiClient.getDownloadService().download("*", "bytes=" + this.downloadInfo.getCompleteSize() + "-",
                                downloadInfo.getDownloadUrl());
                        Response<ResponseBody> response = call.execute();
                        // Set only while still 0, because on a resumed request the body length is
                        // just the remaining part: a 10 MB file resumed at 4 MB answers 6 MB.
                        // OkHttp gives -1 for an unknown length, which the end-of-stream branch
                        // replaces.
                        if (this.downloadInfo.getFileSize() == 0L) {
                            this.downloadInfo.setFileSize(response.body().contentLength());
                        }

                        output = new RandomAccessFile(this.downloadInfo.getPath(), "rw");
                        // Seeking to the same offset as the Range start puts the new bytes right
                        // after the saved ones.
                        output.seek(this.downloadInfo.getCompleteSize());
                        input = response.body().byteStream();
                        InputStream bufferedInput = new LargeBufferedInputStream(input);

                        // A 4 MiB buffer is allocated for each attempt, and every read fills up to
                        // that much.
                        byte[] b = new byte[4194304];
                        long lastTime = 0L;
                        long completeSize = this.downloadInfo.getCompleteSize();
                        long startTime = System.currentTimeMillis();

                        int percent;
                        String speed;
                        this.downloadInfo.setStatus(3);
                        DownloadInfoDao.getInstance().update(this.downloadInfo);

                        // One event object is reused for every post in this attempt, and its
                        // fields are overwritten before each post.
                        DownloadMessageEvent messageEvent = new DownloadMessageEvent();
                        messageEvent.setPackageName(this.downloadInfo.getPackageName());

                        DownloadInfoDao.getInstance().update(this.downloadInfo);

                        while (true) {
                            int len;
                            if ((len = bufferedInput.read(b, 0, b.length)) == -1) {
                                // without a length from the server, the end of the stream completes the file
                                if (this.downloadInfo.getFileSize() > 0L) {
                                    break;
                                }
                                // Taking the received count as the size makes completeSize equal
                                // fileSize, so the zero-length write below leads straight into the
                                // completion branch.
                                this.downloadInfo.setFileSize(completeSize);
                                len = 0;
                            }

                            // milliseconds since the transfer started
                            long currentTime = System.currentTimeMillis() - startTime;

                            output.write(b, 0, len);
                            completeSize += len;

                            // Multiplying before dividing keeps the long division from flooring to
                            // 0: 3,000,000 of 12,000,000 bytes gives 25. With no known size the
                            // percent stays 0.
                            percent = this.downloadInfo.getFileSize() > 0L ? (int) (100L * completeSize / this.downloadInfo.getFileSize()) : 0;
                            // Time since the previous chunk: at 1500 ms after a chunk at 1200 ms
                            // this is 300 ms. When no time has passed, it falls back to the whole
                            // time since the start.
                            long timeDiff = lastTime < currentTime ? currentTime - lastTime : currentTime;

                            speed = SizeFormatter.formatSpeedPerSecond(len, timeDiff);
                            lastTime = currentTime;

                            // Saving the count after every chunk is what lets a retry or a later
                            // resume start from here.
                            this.downloadInfo.setCompleteSize(completeSize);
                            DownloadInfoDao.getInstance().update(this.downloadInfo);

                            // Pause and cancel are checked only after a chunk is written and
                            // saved, so each takes effect at a chunk boundary.
                            if (this.state == 1) {
                                AppRequests.reportHeader(PointEventUtils.getDownloadHeader(this.downloadInfo, "5"));
                                this.downloadInfo.setStatus(4);
                                DownloadInfoDao.getInstance().update(this.downloadInfo);
                                messageEvent.setStatus(4);
                                EventBus.getDefault().post(messageEvent);
                                break;
                            }

                            // cancel has already posted its event and started the removal, so the
                            // loop just stops.
                            if (this.state == 2) {
                                break;
                            }

                            // Every chunk short of the total posts status 3 with percent, speed
                            // and progress text.
                            if (completeSize != this.downloadInfo.getFileSize()) {
                                messageEvent.setPercent(percent);
                                messageEvent.setSpeed(speed);
                                messageEvent.setStatus(3);
                                messageEvent.setProgressText(SizeFormatter.formatProgress(completeSize, this.downloadInfo.getFileSize()));
                                EventBus.getDefault().post(messageEvent);
                            } else {
                                // Completion reports code "2", saves status 5, posts 100 percent
                                // and starts an InstallTask with this row and the handler.
                                AppRequests.reportHeader(PointEventUtils.getDownloadHeader(this.downloadInfo, "2"));
                                this.downloadInfo.setStatus(5);
                                DownloadInfoDao.getInstance().update(this.downloadInfo);

                                messageEvent.setStatus(5);
                                messageEvent.setPercent(100);
                                messageEvent.setProgressText(SizeFormatter.formatProgress(completeSize, this.downloadInfo.getFileSize()));
                                EventBus.getDefault().post(messageEvent);
                                (new InstallTask(this.downloadInfo, this.handler, true)).start();
                                break;
                            }
                        }

                        // Once the inner loop ends for any reason, the streams are closed and run
                        // returns without another attempt.
                        this.closeStreams(input, output);
                        break;
                    } catch (Exception e) {
                        // a failed attempt is closed and tried again a second later, five times at most
                        e.printStackTrace();
                        this.closeStreams(input, output);
                        // The sixth failure makes tries 6. Then run reports code "4", posts status
                        // 1 and removes the row and the file without the "3" report.
                        if (++tries > 5) {
                            AppRequests.reportHeader(PointEventUtils.getDownloadHeader(this.downloadInfo, "4"));
                            DownloadMessageEvent messageEvent = new DownloadMessageEvent();
                            messageEvent.setPackageName(this.downloadInfo.getPackageName());
                            messageEvent.setStatus(1);
                            EventBus.getDefault().post(messageEvent);
                            this.completeTask(false);
                            return;
                        }
                        // The wait blocks this thread for one second. state is checked again at
                        // the top of the next pass, so a pause or cancel during the wait still
                        // takes effect.
                        SystemClock.sleep(1000);
                    }
                    continue;
                }
                return;
            }

            // Reached only when state was 1 before an attempt started.
            DownloadMessageEvent messageEvent = new DownloadMessageEvent();
            messageEvent.setPackageName(this.downloadInfo.getPackageName());
            messageEvent.setStatus(4);
            EventBus.getDefault().post(messageEvent);
            break;
        }

    }
}
