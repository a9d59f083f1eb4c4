/*
 * Builds the click, download and setup report headers. Each builder creates a header, calls
 * initCommonHeader first for the shared action, channel, MAC and version values from ClientInfo,
 * then copies app and tracking fields from its arguments, an AppInfo or a DownloadInfo,
 * substituting "-1" where a value is unknown. userName and marketVersion are set per builder
 * afterwards, never by initCommonHeader.
 */
package com.lorretra.download.bean;

import app.download.util.ClientInfo;

public class PointEventUtils {

    /**
     * Leaves clickId null and marketVersion unset, unlike the eight-argument overload below.
     */
    public static ClickHeader getClickHeader(String module, String resourceType,
                                             String appName, String appPkgName, String appId, String appFrom, String position) {
        ClickHeader clickHeader = new ClickHeader();
        initCommonHeader(clickHeader);
        clickHeader.module = module;
        clickHeader.resourceType = resourceType;
        clickHeader.appName = appName;
        clickHeader.packageAppName = appPkgName;
        clickHeader.appId = appId;
        clickHeader.appFrom = appFrom;
        clickHeader.position = position;
        return clickHeader;
    }

    /**
     * For reports not tied to a DownloadInfo: every app field is fixed, with "-1" placeholders for
     * position, id, source, progress and URL and the market's own name and package as the app;
     * userName and marketVersion stay null.
     */
    public static DownloadHeader getDownloadHeader(String module, String type) {
        DownloadHeader downloadHeader = new DownloadHeader();
        initCommonHeader(downloadHeader);
        downloadHeader.module = module;
        downloadHeader.position = "-1";
        downloadHeader.appName = "逍遥市场";
        downloadHeader.packageAppName = "com.lorretra.market";
        downloadHeader.appId = "-1";
        downloadHeader.appFrom = "-1";
        downloadHeader.type = type;
        downloadHeader.downloadType = "1";
        downloadHeader.progressOnCancel = "-1";
        downloadHeader.downloadUrl = "-1";
        return downloadHeader;
    }

    /**
     * type is always "2" here and result is never set, unlike the DownloadInfo overload.
     */
    public static SetupHeader getSetupHeader(AppInfo appInfo) {
        SetupHeader setupHeader = new SetupHeader();
        initCommonHeader(setupHeader);
        setupHeader.module = appInfo.getModule();
        setupHeader.position = appInfo.getPosition();
        setupHeader.appName = appInfo.getName();
        setupHeader.packageAppName = appInfo.getPackageName();
        setupHeader.appId = appInfo.getId();
        setupHeader.appFrom = appInfo.getFrom();
        setupHeader.type = "2";

        // An empty user name is reported as the placeholder "-1".
        if (!"".equals(appInfo.getUserName())) {
            setupHeader.userName = appInfo.getUserName();
        } else {
            setupHeader.userName = "-1";
        }

        setupHeader.marketVersion = "2.2.3";//模拟器上报市场版本

        return setupHeader;
    }

    /**
     * Same as the seven-argument overload, plus the click id and a fixed market version.
     */
    public static ClickHeader getClickHeader(String module, String resourceType,
                                             String appName, String appPkgName,
                                             String appId, String appFrom,
                                             String position, String clickId) {
        ClickHeader clickHeader = new ClickHeader();
        initCommonHeader(clickHeader);
        clickHeader.module = module;
        clickHeader.resourceType = resourceType;
        clickHeader.appName = appName;
        clickHeader.packageAppName = appPkgName;
        clickHeader.appId = appId;
        clickHeader.appFrom = appFrom;
        clickHeader.position = position;
        clickHeader.clickId = clickId;

        clickHeader.marketVersion = "2.2.3";//模拟器上报市场版本

        return clickHeader;
    }

    public static DownloadHeader getDownloadHeader(DownloadInfo info, String type) {
        DownloadHeader downloadHeader = new DownloadHeader();
        initCommonHeader(downloadHeader);
        downloadHeader.module = info.getModule();
        downloadHeader.position = info.getPosition();
        downloadHeader.appName = info.getName();
        downloadHeader.packageAppName = info.getPackageName();
        downloadHeader.appId = info.getAppId();
        downloadHeader.appFrom = info.getAppFrom();
        downloadHeader.type = type;
        downloadHeader.downloadType = info.getDownloadType();

        // Type "3" is the only case that reports how far the download got; every other type sends
        // "-1".
        if ("3".equals(type)) {
            int progress;
            // Multiplying before dividing keeps integer precision: completeSize 512 of fileSize
            // 2048 gives 51200 / 2048 = 25. A zero file size is reported as 0 instead of dividing
            // by zero.
            if (info.getFileSize() != 0) {
                progress = (int) ((info.getCompleteSize() * 100) / info.getFileSize());
            } else {
                progress = 0;
            }
            downloadHeader.progressOnCancel = String.valueOf(progress);
        } else {
            downloadHeader.progressOnCancel = "-1";
        }
        downloadHeader.downloadUrl = info.getDownloadUrl();

        // Null and empty user names both become "-1".
        if (info.getUserName() != null && !"".equals(info.getUserName())) {
            downloadHeader.userName = info.getUserName();
        } else {
            downloadHeader.userName = "-1";
        }

        // The DownloadInfo's download source is what goes out as marketVersion.
        downloadHeader.marketVersion = info.getDownloadFrom();//模拟器上报市场版本
        return downloadHeader;
    }

    /**
     * Unlike the AppInfo overload, the caller chooses both type and result.
     */
    public static SetupHeader getSetupHeader(DownloadInfo info, String type, String result) {
        SetupHeader setupHeader = new SetupHeader();
        initCommonHeader(setupHeader);
        setupHeader.module = info.getModule();
        setupHeader.position = info.getPosition();
        setupHeader.appName = info.getName();
        setupHeader.packageAppName = info.getPackageName();
        setupHeader.appId = info.getAppId();
        setupHeader.appFrom = info.getAppFrom();
        setupHeader.type = type;
        setupHeader.result = result;

        if (info.getUserName() != null && !"".equals(info.getUserName())) {
            setupHeader.userName = info.getUserName();
        } else {
            setupHeader.userName = "-1";
        }

        setupHeader.marketVersion = info.getDownloadFrom();//模拟器上报市场版本

        return setupHeader;
    }

    /**
     * Must run before a builder sets its own fields; it fills action with a fixed value and reads
     * channel, MAC and version from ClientInfo at call time, leaving userName and marketVersion to
     * the caller.
     */
    public static void initCommonHeader(CommonHeader commonHeader) {
        commonHeader.action = "postpcmanagementop";
        commonHeader.channelId = ClientInfo.getChannelId();
        commonHeader.mac = ClientInfo.getMac();
        commonHeader.version = ClientInfo.getVersion();
    }
}
