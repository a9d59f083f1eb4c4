/*
 * Plain data holder for one downloadable app: the listing fields (name, icon, URLs, package, size,
 * version) plus tracking fields (module, position, download type and source, user) that
 * PointEventUtils copies into report headers. All values are strings except createTime and markid.
 * The no-argument constructor keeps the field defaults below, while the Parcel constructor
 * overwrites every field except createTime in a fixed read order.
 */
package com.lorretra.download.bean;

import android.os.Parcel;

public class AppInfo {
    /**
     * Defaults to "-1", the same placeholder the report headers use for an unknown id, so a fresh
     * AppInfo reports "-1" rather than null until setId is called.
     */
    private String id = "-1";   // 应用id
    private String name;    // 应用名字
    private String iconUrl; // 应用icon地址
    private String downloadUrl; // 应用下载地址
    private String description;    // 应用描述
    private String screenshotsUrl;  // 应用的截屏地址
    private String packageName; // 应用的包名
    private String apkSize; // apk大小
    private String downloadTimes;
    private String from;    // 应用的来源

    private String versionName; // 版本名字
    private String versionCode; // 版本号
    /**
     * Taken when the object is built; the Parcel constructor does not read it, so an instance
     * rebuilt from a Parcel carries its own construction time rather than the sender's.
     */
    private long createTime = System.currentTimeMillis(); // 创建任务的时间
    private int markid;

    /**
     * Defaults to "1", matching the downloadType that PointEventUtils sets for download headers
     * not built from a DownloadInfo.
     */
    private String downloadType = "1";// 下载类型
    private String downloadFrom;//市场版本
    /**
     * Defaults to "-1", the placeholder reported when the app has no list position.
     */
    private String position = "-1";
    private String userName;
    private String module;//模块

    public AppInfo() {
    }

    public String getApkSize() {
        return apkSize;
    }

    public long getCreateTime() {
        return createTime;
    }

    public String getDescription() {
        return description;
    }

    public String getDownloadFrom() {
        return downloadFrom;
    }

    public String getDownloadTimes() {
        return downloadTimes;
    }

    public String getDownloadType() {
        return downloadType;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getFrom() {
        return from;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getId() {
        return id;
    }

    public int getMarkid() {
        return markid;
    }

    public String getModule() {
        return module;
    }

    public String getName() {
        return name;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getPosition() {
        return position;
    }

    public String getScreenshotsUrl() {
        return screenshotsUrl;
    }

    public String getUserName() {
        return userName;
    }

    public String getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setApkSize(String apkSize) {
        this.apkSize = apkSize;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDownloadFrom(String downloadFrom) {
        this.downloadFrom = downloadFrom;
    }

    public void setDownloadTimes(String downloadTimes) {
        this.downloadTimes = downloadTimes;
    }

    public void setDownloadType(String downloadType) {
        this.downloadType = downloadType;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setMarkid(int markid) {
        this.markid = markid;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public void setScreenshotsUrl(String screenshotsUrl) {
        this.screenshotsUrl = screenshotsUrl;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setVersionCode(String versionCode) {
        this.versionCode = versionCode;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    @Override
    public String toString() {
        // Only identity and download fields are printed; description, screenshots, version,
        // tracking fields and createTime are left out of the log text.
        return "AppInfo{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", iconUrl='" + iconUrl + '\'' +
                ", downloadUrl='" + downloadUrl + '\'' +
                ", packageName='" + packageName + '\'' +
                ", apkSize='" + apkSize + '\'' +
                ", downloadTimes='" + downloadTimes + '\'' +
                ", from='" + from + '\'' +
                '}';
    }

    /**
     * Parcel values carry no names, so each read must match the order and type the writer used:
     * eighteen values, all strings except markid, which is read as an int between versionCode and
     * downloadType. Reordering any line here shifts every later field.
     */
    protected AppInfo(Parcel in) {
        id = in.readString();
        name = in.readString();
        iconUrl = in.readString();
        downloadUrl = in.readString();
        description = in.readString();
        screenshotsUrl = in.readString();
        packageName = in.readString();
        apkSize = in.readString();
        downloadTimes = in.readString();
        from = in.readString();
        versionName = in.readString();
        versionCode = in.readString();
        markid = in.readInt();
        downloadType = in.readString();
        position = in.readString();
        module = in.readString();
        userName = in.readString();
        downloadFrom = in.readString();
    }

}
