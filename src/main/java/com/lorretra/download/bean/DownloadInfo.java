/*
 * Mutable bean for one download's state. UpdateTask changes a single instance in place and saves
 * it through DownloadInfoDao after each change, so the same object is both the stored row and the
 * live progress. Every setter is a plain assignment with no checks.
 */
package com.lorretra.download.bean;

/**
 * One row of the download_info table: a download's app, file and progress.
 */
public class DownloadInfo {
    private String appId;
    private String name;
    private String iconUrl;
    private String downloadUrl;
    /**
     * Key for the DAO's lookups, updates and deletes, and the package name that every
     * DownloadMessageEvent for this download carries.
     */
    private String packageName;
    /**
     * Total bytes. It stays 0 until a download's first response sets it from the body length, or
     * from the bytes received when the server gives no length.
     */
    private long fileSize;
    /**
     * Bytes written so far; it is both the Range start and the file seek offset of the next
     * request.
     */
    private long completeSize;
    private String appFrom;
    private String module;
    private String path;    // savepath
    /**
     * UpdateTask sets 2 when the task is set up, 3 while bytes arrive, 4 on pause and 5 when the
     * file is complete.
     */
    private int status;
    private String versionName;
    private String versionCode;
    private int markid;
    private String downloadType;
    private String position;
    private String userName;
    /**
     * pause and cancel replace this with their caller's value, while setup and resume copy it from
     * AppInfo.
     */
    private String downloadFrom;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public long getCompleteSize() {
        return completeSize;
    }

    public void setCompleteSize(long completeSize) {
        this.completeSize = completeSize;
    }

    public String getAppFrom() {
        return appFrom;
    }

    public void setAppFrom(String appFrom) {
        this.appFrom = appFrom;
    }

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public String getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(String versionCode) {
        this.versionCode = versionCode;
    }

    public int getMarkid() {
        return markid;
    }

    public void setMarkid(int markid) {
        this.markid = markid;
    }

    public String getDownloadType() {
        return downloadType;
    }

    public void setDownloadType(String downloadType) {
        this.downloadType = downloadType;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getDownloadFrom() {
        return downloadFrom;
    }

    public void setDownloadFrom(String downloadFrom) {
        this.downloadFrom = downloadFrom;
    }
}
