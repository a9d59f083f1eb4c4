/*
 * Carries a package's download or install state between components, both as an in-process EventBus
 * object and as a Parcelable across Binder. UpdateTask fills status, percent, speed and
 * progressText for progress, while PackageInstallReceiver sets only removed for an uninstall.
 */
package com.lorretra.download.event;

import android.os.Parcel;
import android.os.Parcelable;

import app.parcelable.ParcelableCompat;
import app.parcelable.ParcelableCreatorCallbacks;

/**
 * One step of a download or install, posted on EventBus and handed to the market and the launcher
 * through DownloadAidlInterface.
 */
public class DownloadMessageEvent implements Parcelable {
    private String packageName;
    private int status;
    private int percent;
    private String speed;
    private String progressText;
    private String source;
    private boolean removed;

    /**
     * Fields start at their defaults: status 0, percent 0, strings null, removed false.
     */
    public DownloadMessageEvent() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so a new field must be added at
     * the same position in both.
     */
    protected DownloadMessageEvent(Parcel in) {
        packageName = in.readString();
        status = in.readInt();
        percent = in.readInt();
        speed = in.readString();
        progressText = in.readString();
        source = in.readString();
        // A boolean travels as an int, and any non-zero value reads back as true.
        removed = in.readInt() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(packageName);
        dest.writeInt(status);
        dest.writeInt(percent);
        dest.writeString(speed);
        dest.writeString(progressText);
        dest.writeString(source);
        dest.writeInt(removed ? 1 : 0);
    }

    @Override
    public int describeContents() {
        // 0 because the parcel holds no file descriptors.
        return 0;
    }

    /**
     * The ClassLoader given to createFromParcel is not needed, since every field is a String or an
     * int.
     */
    public static final Creator<DownloadMessageEvent> CREATOR = ParcelableCompat.newCreator(
            new ParcelableCreatorCallbacks<DownloadMessageEvent>() {
                @Override
                public DownloadMessageEvent createFromParcel(Parcel in, ClassLoader loader) {
                    return new DownloadMessageEvent(in);
                }

                @Override
                public DownloadMessageEvent[] newArray(int size) {
                    return new DownloadMessageEvent[size];
                }
            });

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getPercent() {
        return percent;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    public String getSpeed() {
        return speed;
    }

    public void setSpeed(String speed) {
        this.speed = speed;
    }

    public String getProgressText() {
        return progressText;
    }

    public void setProgressText(String progressText) {
        this.progressText = progressText;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public boolean isRemoved() {
        return removed;
    }

    public void setRemoved(boolean removed) {
        this.removed = removed;
    }
}
